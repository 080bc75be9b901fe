/*
 * One field's accessors and types, filled by EntityDescriptor's scan; getter and setter share
 * type, and the adder sets elementType.
 */
package com.quararex.rpc.soap.mapping;

import java.lang.reflect.Method;

public class FieldDescriptor {
	public Class type;
	int index;
	boolean list;
	public Class elementType;
	public Method getter;
	public Method setter;
	public Method adder;
	
	public FieldDescriptor() {
		index = 0;
		list = false;
		getter = null;
		setter = null;
		adder = null;
		type = null;
		elementType = null;
	}
}
