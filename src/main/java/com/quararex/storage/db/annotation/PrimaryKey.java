package com.quararex.storage.db.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

// PrimaryKey annotation  
@Retention(RetentionPolicy.RUNTIME)  
public @interface PrimaryKey {
	// In order to make the fields a key field
	String[] fields() default {};
}
