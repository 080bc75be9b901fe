/*
 * Converts values among nine boxed types (String, Long, Integer, Double, Float, Short, Boolean,
 * Byte, Character), names a SQL column type for each, and moves them in and out of Android
 * ContentValues. Each toX converter returns null for null input. It maps the other eight boxed
 * types by cast or comparison, then falls back to parsing toString(), and throws
 * ClassCastException when parsing fails. toType picks a converter by class, putContentValues
 * stores by runtime class, and getContentValues reads back through ContentValues getters or
 * toType.
 */
package com.quararex.storage.db;

import android.content.ContentValues;

public class MappingPolicy {
	/**
	 * Classes are compared by identity, so primitive classes such as long.class give false here.
	 */
	public static boolean isGenericType(Class<?> klass) {
		return klass == String.class 
				|| klass == Long.class
				|| klass == Integer.class
				|| klass == Double.class 
				|| klass == Float.class 
				|| klass == Short.class 
				|| klass == Boolean.class 
				|| klass == Byte.class
				|| klass == Character.class;
	}
	
	/**
	 * Accepts exactly the same nine classes as isGenericType.
	 */
	public static boolean isSupportedType(Class<?> klass) {
		return klass == String.class
				|| klass == Long.class
				|| klass == Integer.class
				|| klass == Double.class 
				|| klass == Float.class 
				|| klass == Short.class 
				|| klass == Boolean.class 
				|| klass == Byte.class
				|| klass == Character.class;
	}
	
	/**
	 * Several classes share a name: Long and Integer give INTEGER, and Short, Byte and Character
	 * all give SHORT.
	 */
	public static String getDatabaseType(Class<?> klass) {
		if (klass == String.class) {
			return "TEXT";
		} else if (klass == Long.class
				|| klass == Integer.class) {
			return "INTEGER";
		} else if (klass == Double.class) {
			return "DOUBLE";
		} else if (klass == Float.class) {
			return "FLOAT";
		} else if (klass == Short.class) {
			return "SHORT";
		} else if (klass == Boolean.class) {
			return "BOOLEAN";
		} else if (klass == Byte.class) {
			return "SHORT";
		} else if (klass == Character.class) {
			return "SHORT";
		}
		// Reached for any other class, primitives included, so callers get null instead of an
		// exception.
		return null;
	}
	
	/**
	 * Returns Object so it fits the same shape as the other converters used by toType.
	 */
	public static Object toString(Object o) throws ClassCastException {
		if (o == null) {
			return null;
		}
		return o.toString();
	}
	
	/**
	 * Floating inputs are truncated toward zero, so Double 3.9 gives 3L and -3.9 gives -3L, and
	 * Boolean true gives 1L.
	 */
	public static Object toLong(Object o) throws ClassCastException {
		if (o == null) {
			return null;
		} else if (o instanceof Long) {
			return o;
		} else if (o instanceof Integer) {
			return (long) ((Integer) o).intValue();
		} else if (o instanceof Double) {
			return (long) ((Double) o).doubleValue();
		} else if (o instanceof Float) {
			return (long) ((Float) o).floatValue();
		} else if (o instanceof Short) {
			return (long) ((Short) o).shortValue();
		} else if (o instanceof Boolean) {
			return ((Boolean) o) ? (long) 1 : (long) 0;
		} else if (o instanceof Byte) {
			return (long) ((Byte) o).byteValue();
		} else if (o instanceof Character) {
			return (long) ((Character) o).charValue();
		}
		
		// Any other type is parsed from its text, so "42" gives 42L, while "4.2" fails here and
		// ends in the ClassCastException below.
		try {
			return Long.parseLong(o.toString());
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		throw new ClassCastException("Cast to Long Failed");
	}
	
	/**
	 * Long inputs keep only their low 32 bits, so 4294967297L gives 1, while Double and Float
	 * inputs outside the int range clamp to Integer.MIN_VALUE or MAX_VALUE.
	 */
	public static Object toInteger(Object o) throws ClassCastException {
		if (o == null) {
			return null;
		} else if (o instanceof Integer) {
			return o;
		} else if (o instanceof Long) {
			return (int) ((Long) o).longValue();
		} else if (o instanceof Double) {
			return (int) ((Double) o).doubleValue();
		} else if (o instanceof Float) {
			return (int) ((Float) o).floatValue();
		} else if (o instanceof Short) {
			return (int) ((Short) o).shortValue();
		} else if (o instanceof Boolean) {
			return ((Boolean) o) ? 1 : 0;
		} else if (o instanceof Byte) {
			return (int) ((Byte) o).byteValue();
		} else if (o instanceof Character) {
			return (int) ((Character) o).charValue();
		}
		
		try {
			return Integer.parseInt(o.toString());
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		throw new ClassCastException("Cast to Integer Failed");
	}
	
	/**
	 * Every numeric input widens to double, and Character gives its code, so 'A' gives 65.0.
	 */
	public static Object toDouble(Object o) throws ClassCastException {
		if (o == null) {
			return null;
		} else if (o instanceof Double) {
			return o;
		} else if (o instanceof Long) {
			return ((Long) o).doubleValue();
		} else if (o instanceof Integer) {
			return ((Integer) o).doubleValue();
		} else if (o instanceof Float) {
			return ((Float) o).doubleValue();
		} else if (o instanceof Short) {
			return ((Short) o).doubleValue();
		} else if (o instanceof Boolean) {
			return ((Boolean) o) ? (double) 1 : (double) 0;
		} else if (o instanceof Byte) {
			return ((Byte) o).doubleValue();
		} else if (o instanceof Character) {
			return (double) ((Character) o).charValue();
		}
		
		try {
			return Double.parseDouble(o.toString());
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		throw new ClassCastException("Cast to Double Failed");
	}
	
	/**
	 * Long and Double inputs can lose precision, since float holds only 24 bits of mantissa.
	 */
	public static Object toFloat(Object o) throws ClassCastException {
		if (o == null) {
			return null;
		} else if (o instanceof Float) {
			return o;
		} else if (o instanceof Long) {
			return ((Long) o).floatValue();
		} else if (o instanceof Integer) {
			return ((Integer) o).floatValue();
		} else if (o instanceof Double) {
			return ((Double) o).floatValue();
		} else if (o instanceof Short) {
			return ((Short) o).floatValue();
		} else if (o instanceof Boolean) {
			return ((Boolean) o) ? (float) 1 : (float) 0;
		} else if (o instanceof Byte) {
			return ((Byte) o).floatValue();
		} else if (o instanceof Character) {
			return (float) ((Character) o).charValue();
		}
		
		try {
			return Float.parseFloat(o.toString());
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		throw new ClassCastException("Cast to Float Failed");
	}
	
	/**
	 * Narrowing keeps only the low 16 bits, so Integer 70000 gives 4464 (70000 - 65536), and
	 * Double 70000.0 goes through int first with the same result.
	 */
	public static Object toShort(Object o) throws ClassCastException {
		if (o == null) {
			return null;
		} else if (o instanceof Short) {
			return o;
		} else if (o instanceof Long) {
			return ((Long) o).shortValue();
		} else if (o instanceof Integer) {
			return ((Integer) o).shortValue();
		} else if (o instanceof Double) {
			return ((Double) o).shortValue();
		} else if (o instanceof Float) {
			return ((Float) o).shortValue();
		} else if (o instanceof Boolean) {
			return ((Boolean) o) ? (short) 1 : (short) 0;
		} else if (o instanceof Byte) {
			return ((Byte) o).shortValue();
		} else if (o instanceof Character) {
			return (short) ((Character) o).charValue();
		}
		
		try {
			return Short.parseShort(o.toString());
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		throw new ClassCastException("Cast to Short Failed");
	}
	
	/**
	 * Numbers count as true when not zero, so Double NaN gives true, because NaN != 0 holds.
	 */
	public static Object toBoolean(Object o) throws ClassCastException {
		if (o == null) {
			return null;
		} else if (o instanceof Boolean) {
			return o;
		} else if (o instanceof Long) {
			return ((Long) o).longValue() != 0;
		} else if (o instanceof Integer) {
			return ((Integer) o).intValue() != 0;
		} else if (o instanceof Double) {
			return ((Double) o).doubleValue() != 0;
		} else if (o instanceof Float) {
			return ((Float) o).floatValue() != 0;
		} else if (o instanceof Short) {
			return ((Short) o).shortValue() != 0;
		} else if (o instanceof Byte) {
			return ((Byte) o).byteValue() != 0;
		} else if (o instanceof Character) {
			return ((Character) o).charValue() != 0;
		}
		
		try {
			String strObj = o.toString();
			// Text is checked case-insensitively for true and false before any numeric parse, so
			// "TRUE" gives true.
			if (strObj.equalsIgnoreCase("true")) {
				return true;
			} else if (strObj.equalsIgnoreCase("false")) {
				return false;
			}
			
			// Other text is read as a number, so "0.0" gives false, "2" gives true, and "yes"
			// fails and ends in the exception.
			Double value = Double.parseDouble(strObj);
			if (value.doubleValue() != 0) {
				return true;
			} else {
				return false;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		throw new ClassCastException("Cast to Boolean Failed");
	}
	
	/**
	 * Only the low 8 bits survive, so Integer 200 gives -56, and a Character above 127 wraps the
	 * same way.
	 */
	public static Object toByte(Object o) throws ClassCastException {
		if (o == null) {
			return null;
		} else if (o instanceof Byte) {
			return o;
		} else if (o instanceof Long) {
			return ((Long) o).byteValue();
		} else if (o instanceof Integer) {
			return ((Integer) o).byteValue();
		} else if (o instanceof Double) {
			return ((Double) o).byteValue();
		} else if (o instanceof Float) {
			return ((Float) o).byteValue();
		} else if (o instanceof Short) {
			return ((Short) o).byteValue();
		} else if (o instanceof Boolean) {
			return ((Boolean) o) ? (byte) 1 : (byte) 0;
		} else if (o instanceof Character) {
			return (byte) ((Character) o).charValue();
		}
		
		try {
			return Byte.parseByte(o.toString());
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		throw new ClassCastException("Cast to Byte Failed");
	}
	
	public static Object toCharacter(Object o) throws ClassCastException {
		if (o == null) {
			return null;
		} else if (o instanceof Character) {
			return o;
		} else if (o instanceof Long) {
			return (char) ((Long) o).shortValue();
		} else if (o instanceof Integer) {
			return (char) ((Integer) o).shortValue();
		} else if (o instanceof Double) {
			return (char) ((Double) o).shortValue();
		} else if (o instanceof Float) {
			return (char) ((Float) o).shortValue();
		} else if (o instanceof Short) {
			return (char) ((Short) o).shortValue();
		} else if (o instanceof Boolean) {
			return ((Boolean) o) ? (char) 1 : (char) 0;
		} else if (o instanceof Byte) {
			return (char) ((Byte) o).shortValue();
		}
		
		// Any other object gives the first character of its text, so "xyz" gives 'x'.
		try {
			String strObj = o.toString();
			// An empty string gives null instead of an exception.
			if (strObj.length() <= 0) {
				return null;
			} else {
				return strObj.charAt(0);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		// Reached only when toString() itself throws, because the branches above return in every
		// other case.
		throw new ClassCastException("Cast to Character Failed");
	}
	
	/**
	 * A null value still gives null for each of the nine classes, because every converter checks
	 * for null first.
	 */
	public static Object toType(Object o, Class<?> klass) throws ClassCastException {
		if (klass == String.class) {
			return toString(o);
		} else if (klass == Long.class) {
			return toLong(o);
		} else if (klass == Integer.class) {
			return toInteger(o);
		} else if (klass == Double.class) {
			return toDouble(o);
		} else if (klass == Float.class) {
			return toFloat(o);
		} else if (klass == Short.class) {
			return toShort(o);
		} else if (klass == Boolean.class) {
			return toBoolean(o);
		} else if (klass == Byte.class) {
			return toByte(o);
		} else if (klass == Character.class) {
			return toCharacter(o);
		}
		
		// Any class outside the nine ends here, and a null klass throws NullPointerException when
		// the message is built.
		throw new ClassCastException("Cast to " + klass.toString() + "Failed");
	}
	
	/**
	 * Dispatch is on the exact runtime class, so a null value becomes an SQL NULL through putNull.
	 */
	public static void putContentValues(ContentValues cv, String key, Object value) {
		if (value == null) {
			cv.putNull(key);
		} else if (value.getClass() == String.class) {
			cv.put(key, (String) value);
		} else if (value.getClass() == Long.class) {
			cv.put(key, (Long) value);
		} else if (value.getClass() == Integer.class) {
			cv.put(key, (Integer) value);
		} else if (value.getClass() == Double.class) {
			cv.put(key, (Double) value);
		} else if (value.getClass() == Float.class) {
			cv.put(key, (Float) value);
		} else if (value.getClass() == Short.class) {
			cv.put(key, (Short) value);
		} else if (value.getClass() == Boolean.class) {
			cv.put(key, (Boolean) value);
		} else if (value.getClass() == Byte.class) {
			cv.put(key, (Byte) value);
		} else if (value.getClass() == Character.class) {
			// Character has no ContentValues overload, so its code is stored as a Short, and 'A'
			// is stored as 65.
			cv.put(key, (short) (char) (Character) value);
		} else {
			// Any other type is rejected, with an empty message.
			throw new ClassCastException("");
		}
	}
	
	/**
	 * Reads use the ContentValues getAs* methods, which convert the stored value themselves and
	 * can give null for a missing key.
	 */
	public static Object getContentValues(ContentValues cv, String key, Class<?> targetClass) {
		if (targetClass == String.class) {
			return cv.getAsString(key);
		} else if (targetClass == Long.class) {
			return cv.getAsLong(key);
		} else if (targetClass == Integer.class) {
			return cv.getAsInteger(key);
		} else if (targetClass == Double.class) {
			return cv.getAsDouble(key);
		} else if (targetClass == Float.class) {
			return cv.getAsFloat(key);
		} else if (targetClass == Short.class) {
			return cv.getAsShort(key);
		} else if (targetClass == Byte.class) {
			return cv.getAsByte(key);
		} else if (targetClass == Boolean.class) {
			return cv.getAsBoolean(key);
		} else {
			// Character (stored as its code) and any other target are converted through toType.
			return toType(cv.get(key), targetClass);
		}
	}
}
