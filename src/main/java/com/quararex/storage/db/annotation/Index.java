package com.quararex.storage.db.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

// Index annotation  
@Retention(RetentionPolicy.RUNTIME)  
public @interface Index {
	// Index name
	String name();
	
	// Index fields
	String[] fields();
	
	// Unique index
	boolean unique() default false;
}
