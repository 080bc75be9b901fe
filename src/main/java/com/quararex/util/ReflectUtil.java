/*
 * Wraps reflection lookups so that each returns null, or the caller's default, instead of
 * throwing. It finds classes by full name or by simple name among a class's declared nested
 * classes, reads public static field values, and finds public methods by signature. Exceptions are
 * printed and swallowed.
 */
package com.quararex.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * ReflectUtil <br>
 * Java Reflection，反射。反射通俗来说是根据名字获得类信息去使用类。
 * 
 * 
 */
public class ReflectUtil {
	
	/**
	 * getClass
	 * @param clsName
	 * @return
	 */
	public static Class getClass(final String clsName) {
		try {
			Class ret = Class.forName(clsName);
			return ret;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * getClass
	 * @param parent
	 * @param cls
	 * @return
	 */
	public static Class getClass(final Class parent, final String cls) {
		try {
			// getDeclaredClasses lists only classes declared directly in parent, so the first
			// nested class with a matching simple name is returned; deeper nesting is not
			// searched.
			final Class[] inners = parent.getDeclaredClasses();
			
			for (Class inner : inners) {
				String name = inner.getSimpleName();
				if (name.equals(cls)) {
					return inner;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}	
	
	/**
	 * getStaticField
	 * @param cls
	 * @param fieldName
	 * @return
	 */
	public static Object getStaticField(final Class cls, final String fieldName) {
		try {
			final Field f = cls.getField(fieldName);
			if (f == null) {
				return null;
			}
			
			int modifiers = f.getModifiers();
			// getField also returns public instance fields; these are rejected because f.get(null)
			// needs no object only for static fields.
			if (!Modifier.isStatic(modifiers)) {
				return null;
			}
			
			Object value = f.get(null);
			return value;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * getStaticField
	 * @param cls
	 * @param fieldName
	 * @param defValue
	 * @return
	 */
	public static <Type> Type getStaticField(final Class cls, final String fieldName, final Type defValue) {
		try {
			final Field f = cls.getField(fieldName);
			if (f == null) {
				return defValue;
			}
			
			int modifiers = f.getModifiers();
			if (!Modifier.isStatic(modifiers)) {
				return defValue;
			}
			
			Object value = f.get(null);
			// The cast is unchecked, so a value of another type passes here and fails only where
			// the caller uses it as Type.
			return (Type) value;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return defValue;
	}
	
	/**
	 * getMethod
	 * @param cls
	 * @param methodName
	 * @param args
	 * @return
	 */
	public static Method getMethod(final Class cls, final String methodName, Class ...args) {
		try {
			final Method m = cls.getMethod(methodName, args);
			return m;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
}
