/* Replacement for the unserved library br.ixtevan.reflectiondatabase: the comparisons of a where clause. */
package br.ixtevan.reflectiondatabase.model;

/**
 * Class : WHERE_COMPARATION
 * <p>
 * Description : Comparison between a column and a value in Select.where
 */
public enum WHERE_COMPARATION {
    EQUAL("="),
    LESS_EQUAL("<="),
    MORE_EQUAL(">=");

    private final String operator;

    WHERE_COMPARATION(String operator) {
        this.operator = operator;
    }

    /*
     * Public methods
     */

    /**
     * @return the SQL operator of the comparison
     */
    public String getOperator() {
        return operator;
    }
}
