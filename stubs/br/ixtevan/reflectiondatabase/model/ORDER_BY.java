/* Replacement for the unserved library br.ixtevan.reflectiondatabase: the sort directions of Select.orderBy. */
package br.ixtevan.reflectiondatabase.model;

/**
 * Class : ORDER_BY
 * <p>
 * Description : Sort direction of a column in Select.orderBy
 */
public enum ORDER_BY {
    DESCENDING("DESC");

    private final String keyword;

    ORDER_BY(String keyword) {
        this.keyword = keyword;
    }

    /*
     * Public methods
     */

    /**
     * @return the SQL keyword of the direction
     */
    public String getKeyword() {
        return keyword;
    }
}
