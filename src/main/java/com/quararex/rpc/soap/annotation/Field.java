/*
 * Runtime marker read from entity getters: index orders the field when serialized, and list marks
 * it as holding nested entities added one at a time.
 */
package com.quararex.rpc.soap.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * rpc实体类中标识字段编号
 *
 */
@Retention(value=RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface Field {
	public int index() default 0;
	public boolean list() default false;
	public String comment() default "";
}
