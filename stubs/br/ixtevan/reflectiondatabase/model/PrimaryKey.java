/* Replacement for the unserved library br.ixtevan.reflectiondatabase: the primary key field annotation. */
package br.ixtevan.reflectiondatabase.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Class : PrimaryKey
 * <p>
 * Description : Marks the field of a DaoModel that is the primary key of its table
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
