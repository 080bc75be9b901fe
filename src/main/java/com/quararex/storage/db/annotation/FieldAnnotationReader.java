package com.quararex.storage.db.annotation;

import com.quararex.storage.db.FieldDescriptor;

import java.lang.reflect.Method;

public abstract class FieldAnnotationReader {
	
	/**
	 * Field annotation reader, read parameters in the @Field annotation
	 */
	public static FieldAnnotationReader newFieldAnnotationReader() {
		return new FieldAnnotationReader() {
			@Override
			public boolean read(FieldDescriptor field, Method method) {
				// A method without @Field still returns true and leaves the descriptor unchanged.
				Field annoField = method.getAnnotation(Field.class);
				if (annoField != null) {
					field.index = annoField.index();
					field.primaryKey = annoField.primaryKey();
					field.unique = annoField.unique();
					field.autoIncrement = annoField.autoIncrement();
					field.defaultValue = annoField.defaultValue();
					field.comment = annoField.comment();
				}
				return true;
			}
		};
	}
	
	/**
	 * Primary key reader, marks the field whose getter name matches the given key as primary key
	 * @param PrimaryKey name of the primary key field
	 * @param autoIncrement whether the primary key is auto-incremented
	 */
	public static FieldAnnotationReader newPrimaryKeyReader(final String PrimaryKey, final boolean autoIncrement) {
		return new FieldAnnotationReader() {
			
			@Override
			public boolean read(FieldDescriptor field, Method method) {
				String name = method.getName();
				// Only getters named get<Name> are considered. A method named just "get" or not
				// starting with "get" is reported as false.
				if (!name.startsWith("get")) {
					return false;
				}
				
				String p = name.substring("get".length());
				if (p.length() <= 0) {
					return false;
				}
				
				// The match ignores case, so key "id" marks both getId and getID. Non-matching
				// getters keep their existing flags.
				if (p.equalsIgnoreCase(PrimaryKey)) {
					field.primaryKey = true;
					field.autoIncrement = autoIncrement;
				}
				
				return true;
			}
		};
	}
	
	/**
	 * Read annotation field parameters
	 * @param field
	 * @param method
	 * @return if there is error, return false, otherwise, return true.
	 */
	public abstract boolean read(FieldDescriptor field, Method method);
}
