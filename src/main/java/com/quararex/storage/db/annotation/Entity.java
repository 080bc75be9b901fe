package com.quararex.storage.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

//ORMapping annotation  
@Target({ElementType.TYPE})  
@Retention(RetentionPolicy.RUNTIME) 
public @interface Entity {
	// Table name
	String table() default "";
	
	// Main key
	PrimaryKey primaryKey() default @PrimaryKey;
	
	// Index
    Index[] indexes() default {};
}
