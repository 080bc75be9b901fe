/*
 * Converts values between String and the eight boxed primitive types, and maps those types to
 * database column type names; it holds no state. toType picks one of the to* converters from the
 * target class. Each converter returns null for null input and passes a value of the target type
 * through unchanged. It converts the other wrapper types with Java's own widening or narrowing
 * rules, so values can be truncated or wrap around. For any other object it parses toString(), and
 * if that fails it prints the stack trace and throws a new ClassCastException with no cause
 * attached.
 */
package com.quararex.rpc.soap.mapping;

/**
 * 对象的映射转换  ，中间层 注意 ， 在使用时 请注意原始类型如何避免错转传型
 */
public class MappingPolicy {

	/**
	 * Matches by class identity against the nine wrapper-and-String classes, so primitive class
	 * objects such as int.class and all subclasses return false.
	 */
	public static boolean isGenericType(Class clz) {
		if (clz == String.class || clz == Long.class || clz == Integer.class
				|| clz == Double.class || clz == Float.class
				|| clz == Short.class || clz == Boolean.class
				|| clz == Byte.class || clz == Character.class)
			return true;
		return false;

	}

	/**
	 * Accepts exactly the same nine classes as isGenericType, but the two checks are separate
	 * code, so changing one does not change the other.
	 */
	public static boolean isSupportedType(Class clz) {
		if (clz == String.class || clz == Long.class || clz == Integer.class
				|| clz == Double.class || clz == Float.class
				|| clz == Short.class || clz == Boolean.class
				|| clz == Byte.class || clz == Character.class)
			return true;
		return false;
	}

	/**
	 * Long and Integer both map to "INTEGER", and Short, Byte and Character all map to "SHORT";
	 * any other class, including primitive ones such as long.class, yields null.
	 */
	public static String getDatabaseType(Class clz){
        if (clz == String.class) {
        	 return "TEXT";
        }else if (clz == Long.class) {
        	 return "INTEGER";
        }else if (clz == Integer.class) {
        	 return "INTEGER";
        }else if (clz == Double.class) {
        	 return "DOUBLE";
        }else if (clz == Float.class) {
	    	return "FLOAT";
        }else if (clz == Short.class) {
        	return "SHORT";
        }else if (clz == Boolean.class) {
		    return "BOOLEAN";
        }else if (clz == Byte.class) {
		    return "SHORT";
        }else if (clz == Character.class) {
			return "SHORT";
        }        
        return null;
    }

	/**
	 * The return type is Object, but a non-null result is always a String.
	 */
	public static Object toString(Object value) throws ClassCastException {
		if (value == null) {
			return null;
		}
		return value.toString();
	}

	/**
	 * Floating inputs are truncated toward zero, so 3.9 gives 3 and -3.9 gives -3.
	 */
	public static Object toLong(Object value) throws ClassCastException {

		if (value == null) {
			return (Long) null;
		} else if (value instanceof Long) {
			return (Long) value;
		} else if (value instanceof Integer) {
			return (Long) (((Integer) value).longValue());
		} else if (value instanceof Double) {
			return (Long) (((Double) value).longValue());
		} else if (value instanceof Float) {
			return (Long) (((Float) value).longValue());
		}else if (value instanceof Short) {
			return (Long) (((Short) value).longValue());
		}else if(value instanceof Boolean ){
			// true maps to 1 and false to 0, the same encoding every numeric converter here uses
			// for Boolean.
			return (Long)((long) (((Boolean)value) ? 1 : 0));
		}else if(value instanceof Byte ){
			return (Long)(((Byte)value).longValue());
		}else if(value instanceof Character ){
			// A Character converts to its UTF-16 code unit, so 'A' gives 65.
			return (Long)((long) ((Character) value).charValue());
		}else {
			// The string must be a plain integer: "12" parses, while "12.5" makes parseLong fail
			// and ends in ClassCastException.
			try {
				return (Long) Long.parseLong(value.toString());
			} catch (Exception e) {
				e.printStackTrace();
				throw new java.lang.ClassCastException("Cast to Long Failed");
			}
		}
	}

	public static Object toInteger(Object value) throws ClassCastException {
		if (value == null) {
			return (Integer) null;
		} else if (value instanceof Integer) {
			return (Integer) (value);
		} else if (value instanceof Long) {
			// intValue keeps only the low 32 bits, so a Long of 4294967297 (2^32 + 1) becomes 1.
			return (Integer) (((Long) value).intValue());
		} else if (value instanceof Double) {
			return (Integer) (((Double) value).intValue());
		} else if (value instanceof Float) {
			return (Integer) (((Float) value).intValue());
		}else if (value instanceof Short) {
			return (Integer) (((Short) value).intValue());
		}else if(value instanceof Boolean ){
			return (Integer) (((Boolean)value) ? 1 : 0);
		}else if(value instanceof Byte ){
			return (Integer)(((Byte)value).intValue());
		}else if(value instanceof Character ){
			return (Integer)((Integer) (int)((Character) value).charValue());
		}else {
			try {
				return (Integer) Integer.parseInt(value.toString());
			} catch (Exception e) {
				e.printStackTrace();
				throw new java.lang.ClassCastException("Cast to Integer Failed");
			}
		}
	}

	/**
	 * Integral inputs widen exactly except very large Longs, which round to the nearest double.
	 */
	public static Object toDouble(Object value) throws ClassCastException {
		if (value == null) {
			return (Double) null;
		} else if (value instanceof Double) {
			return (Double) (value);
		} else if (value instanceof Long) {
			return (Double) (((Long) value).doubleValue());
		} else if (value instanceof Integer) {
			return (Double) (((Integer) value).doubleValue());
		} else if (value instanceof Float) {
			return (Double) (((Float) value).doubleValue());
		}else if (value instanceof Short) {
			return (Double) (((Short) value).doubleValue());
		}else if(value instanceof Boolean ){
			// Non-numeric strings such as "abc" fail parseDouble and end in ClassCastException.
			return (Double) ((double) (((Boolean)value) ? 1 : 0));
		}else if(value instanceof Byte ){
			return (Double)(((Byte)value).doubleValue());
		}else if(value instanceof Character ){
			return (Double)((double) (int)((Character) value).charValue());
		}else {
			try {
				return (Double) Double.parseDouble(value.toString());
			} catch (Exception e) {
				e.printStackTrace();
				throw new java.lang.ClassCastException("Cast to Double Failed");
			}
		}
	}

	public static Object toFloat(Object value) throws ClassCastException {
		if (value == null) {
			return (Float) null;
		} else if (value instanceof Float) {
			return (Float) (value);
		} else if (value instanceof Long) {
			return (Float) (((Long) value).floatValue());
		} else if (value instanceof Integer) {
			return (Float) (((Integer) value).floatValue());
		} else if (value instanceof Double) {
			// Narrowing a Double to float can lose precision, and values beyond float range become
			// infinity.
			return (Float) (((Double) value).floatValue());
		}else if (value instanceof Short) {
			return (Float) (((Short) value).floatValue());
		}else if(value instanceof Boolean ){
			return (Float) ((float) (((Boolean)value) ? 1 : 0));
		}else if(value instanceof Byte ){
			return (Float)(((Byte)value).floatValue());
		}else if(value instanceof Character ){
			return (Float)((float) (int)((Character) value).charValue());
		}else {
			try {
				return (Float) Float.parseFloat(value.toString());
			} catch (Exception e) {
				e.printStackTrace();
				throw new java.lang.ClassCastException("Cast to Float Failed");
			}
		}
	}
    
	/**
	 * Integral inputs keep their low 16 bits, so an Integer of 70000 becomes 70000 - 65536 = 4464.
	 */
	public static Object toShort(Object value) throws ClassCastException {
		if (value == null) {
			return (Short) null;
		} else if (value instanceof Short) {
			return (Short) (value);
		} else if (value instanceof Long) {
			return (Short) (((Long) value).shortValue());
		} else if (value instanceof Integer) {
			return (Short) (((Integer) value).shortValue());
		} else if (value instanceof Double) {
			return (Short) (((Double) value).shortValue());
		}  else if (value instanceof Float) {
			return (Short) (((Float) value).shortValue());
		}else if(value instanceof Boolean ){
			return (value!=null&&((Boolean)value)) ? (Short)(short)1 : (Short)(short)0;
		}else if(value instanceof Byte ){
			return (Short)(((Byte)value).shortValue());
		}else if(value instanceof Character ){
			return (Short)((Short) (short) ((Character) value).charValue());
		}else {
			try {
				return (Short) Short.parseShort(value.toString());
			} catch (Exception e) {
				e.printStackTrace();
				throw new java.lang.ClassCastException("Cast to Short Failed");
			}
		}

	}
	
	/**
	 * Any nonzero number is true. Because the comparison unboxes, -0.0 counts as zero and NaN
	 * counts as true.
	 */
	public static Object toBoolean(Object value) throws ClassCastException {
		if (value == null) {
			return (Boolean) null;
		} else if (value instanceof Boolean) {
			return (Boolean) (value);
		} else if (value instanceof Long) {
			return (((Long) value) == 0 ? false : true);
		} else if (value instanceof Integer) {
			return (((Integer) value) == 0 ? false : true);
		} else if (value instanceof Double) {
			return (((Double) value) == 0 ? false : true);
		} else if (value instanceof Float) {
			return (((Float) value) == 0 ? false : true);
		}else if(value instanceof Short ){
			return (((Short) value) == 0 ? false : true);
		}else if(value instanceof Byte ){
			return (((Byte) value) == 0 ? false : true);
		}else if(value instanceof Character ){
			return (((Character) value) == 0 ? false : true);
		}else {
			try {
				// The words "true" and "false" are matched case-insensitively first, so "TRUE"
				// gives true. Otherwise the string must parse as a number: "0.0" gives false and
				// "2" gives true.
				String str=value.toString();
				if(str.equalsIgnoreCase("true"))
					return Boolean.TRUE; 
				if(str.equalsIgnoreCase("false"))
					return Boolean.FALSE; 
				Double it = Double.parseDouble(str);
				return (it == 0 ? Boolean.FALSE : Boolean.TRUE);
			} catch (Exception e) {
				e.printStackTrace();
				throw new java.lang.ClassCastException("Cast to Boolean Failed");
			}
		}

	}
    
	/**
	 * Integral inputs keep their low 8 bits, so 300 becomes 300 - 256 = 44.
	 */
	public static Object toByte(Object value) throws ClassCastException {
		if (value == null) {
			return (Byte) null;
		} else if (value instanceof Byte) {
			return (Byte) (value);
		} else if (value instanceof Long) {
			return (Byte) (((Long) value).byteValue());
		} else if (value instanceof Integer) {
			return (Byte) (((Integer) value).byteValue());
		} else if (value instanceof Double) {
			return (Byte) (((Double) value).byteValue());
		} else if (value instanceof Float) {
			return (Byte) (((Float) value).byteValue());
		}else if(value instanceof Short ){
			return (Byte) (((Short) value).byteValue());
		}else if(value instanceof Boolean ){
			return (value!=null&&((Boolean)value)) ? (Byte)(byte)1 : (Byte)(byte)0;
		}else if(value instanceof Character ){
			return (Byte)((Byte) (byte) ((Character) value).charValue()) ;
		}else {
			try {
				return (Byte) Byte.parseByte(value.toString());
			} catch (Exception e) {
				e.printStackTrace();
				throw new java.lang.ClassCastException("Cast to Byte Failed");
			}
		}

	}
	
	/**
	 * Numbers become the character with that code unit, after being cut to 16 bits.
	 */
	public static Object toCharacter(Object value) throws ClassCastException {
		if (value == null) {
			return (Character) null;
		} else if (value instanceof Character) {
			return (Character) (value);
		} else if (value instanceof Long) {
			return (char) (short) (((Long) value).shortValue());
		} else if (value instanceof Integer) {
			return (char) (short) (((Integer) value).shortValue());
		} else if (value instanceof Double) {
			return (char) (short) (((Double) value).shortValue());
		}  else if (value instanceof Float) {
			return (char) (short) (((Float) value).shortValue());
		}else if (value instanceof Short) {
			return (char) (short) (((Short) value).shortValue());	

		}else if(value instanceof Boolean ){
			return (Character) (((Boolean)value) ? (char)(short)1 : (char)(short)0);
		}else if(value instanceof Byte ){
			return (char) (byte) ((Byte) value).shortValue();
		}else {
			try {
				String str=null;
				// Only the first character of the string is kept: "hello" gives 'h', and an empty
				// string gives null rather than an exception.
				return ((str=value.toString()).length()<=0)?null:(Character)str.charAt(0);
			} catch (Exception e) {
				e.printStackTrace();
				throw new java.lang.ClassCastException("Cast to Character Failed");
			}
		}

	}
    
	/**
	 * Dispatches by class identity, so only the nine wrapper-and-String classes are accepted;
	 * anything else, including primitive class objects, throws ClassCastException naming the
	 * class.
	 */
	public static Object toType(Object obj,Class clz)throws ClassCastException{
	    if(clz==String.class) return toString(obj);
	    else if (clz==Long.class) return toLong(obj);
	    else if (clz==Integer.class) return  toInteger(obj);
	    else if (clz==Double.class) return  toDouble(obj);
	    else if (clz==Float.class) return  toFloat(obj);
	    else if (clz==Short.class) return  toShort(obj);
	    else if (clz==Boolean.class) return  toBoolean(obj);
	    else if (clz==Byte.class) return  toByte(obj);
	    else if (clz==Character.class) return  toCharacter(obj);	    
	    else
	        throw new java.lang.ClassCastException("Cast to "+clz.toString()+"Failed");
	}
}
