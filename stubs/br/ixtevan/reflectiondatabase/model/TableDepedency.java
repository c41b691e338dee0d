/* Replacement for the unserved library br.ixtevan.reflectiondatabase: the dependency (child rows) field annotation. */
package br.ixtevan.reflectiondatabase.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Class : TableDepedency
 * <p>
 * Description : Marks a field holding child rows, a List of a DaoModel class or a single DaoModel.
 * value is the column of the child's table that holds the parent's primary key.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface TableDepedency {
    String value();
}
