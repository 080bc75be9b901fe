/*
 * Runtime annotation on methods, holding one column's settings: index, key, unique and
 * autoIncrement flags, default value and comment, each with a zero, false or empty default.
 */
package com.quararex.storage.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

//ORMapping annotation  
@Target({ElementType.METHOD})  
@Retention(RetentionPolicy.RUNTIME)  
public @interface Field {
	int index() default 0;
	boolean primaryKey() default false;
	boolean unique() default false;
	boolean autoIncrement() default false;
	String defaultValue() default "";
	String comment() default "";
}
