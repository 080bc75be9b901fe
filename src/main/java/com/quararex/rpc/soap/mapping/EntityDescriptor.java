/*
 * Builds a reflection map of an entity class from its getX, setX and addX methods, then reads,
 * writes and appends field values by name. The constructor groups accessors under the name after
 * the prefix and checks that they agree in type. It then re-inserts the fields in ascending
 * annotation index so that iteration follows that order. The get, set and add operations require a
 * receiver of exactly the described class, and EntitySerializer walks mFieldDescriptors directly.
 */
package com.quararex.rpc.soap.mapping;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class EntityDescriptor {
	/**
	 * Maps the accessor name minus its prefix, case kept (getUserName gives UserName), to its
	 * descriptor; after construction, iteration follows sorted index order.
	 */
	LinkedHashMap<String, FieldDescriptor> mFieldDescriptors;
	Class mClass;


	public EntityDescriptor(Class cls) throws EntityDescriptorException {
		mFieldDescriptors = new LinkedHashMap<String, FieldDescriptor>();
		mClass = cls;

		Method[] methods = cls.getDeclaredMethods();
		for (Method m : methods) {
			if (m.getDeclaringClass() != cls) {
				continue;
			}
			String name = m.getName();
			// A getter must take no arguments; its return type fixes the field type unless a
			// setter seen earlier already did, in which case the two must match.
			if (name.startsWith("get")) {
				String fieldName = name.substring("get".length());
				if (fieldName.length() <= 0) {
					continue;
				}
				Class[] paramsType = m.getParameterTypes();
				if (paramsType == null || paramsType.length > 0) {
					continue;
				}
				Class returnType = m.getReturnType();
				com.quararex.rpc.soap.annotation.Field modifier = (com.quararex.rpc.soap.annotation.Field) m
						.getAnnotation(com.quararex.rpc.soap.annotation.Field.class);
				// Unsupported types are skipped silently, so such a field never appears, unless the
				// getter marks a list (e.g. a List of nested entities).
				if (!MappingPolicy.isSupportedType(returnType) && (modifier == null || !modifier.list())) {
					continue;
				}

				// The modifier check comes after the type filter, so a private or static accessor
				// of a supported type fails the whole class instead of being skipped.
				int modif = m.getModifiers();
				if (!Modifier.isPublic(modif) || Modifier.isStatic(modif)) {
					throw new EntityDescriptorException(
							"Invalid Language Modifier " + name);
				}
				FieldDescriptor descriptor = mFieldDescriptors.get(fieldName);
				if (descriptor == null) {
					descriptor = new FieldDescriptor();
					mFieldDescriptors.put(fieldName, descriptor);
				}
				if (descriptor.getter != null) {
					throw new EntityDescriptorException(
							"Duplicate Field Getter " + name);
				}
				// Getter and setter may be met in either order; whichever comes first sets type,
				// and the other must equal it by identity, so int and Integer count as different.
				if (descriptor.type != null && descriptor.type != returnType) {
					throw new EntityDescriptorException(
							"Invalid Field Getter Type " + name);
				}
				if (descriptor.type == null) {
					descriptor.type = returnType;
				}
				// Only the getter reads the annotation, so a field without an annotated getter
				// keeps index 0 and is never a list.
				if (modifier != null) {
					descriptor.index = modifier.index();
					descriptor.list = modifier.list();
				}
				descriptor.getter = m;
			}
			if (name.startsWith("set")) {
				String fieldName = name.substring("set".length());
				if (fieldName.length() <= 0) {
					continue;
				}
				Class[] paramsType = m.getParameterTypes();
				if (paramsType == null || paramsType.length != 1) {
					continue;
				}
				Class paramType = paramsType[0];
				if (!MappingPolicy.isSupportedType(paramType)) {
					continue;
				}

				int modif = m.getModifiers();
				if (!Modifier.isPublic(modif) || Modifier.isStatic(modif)) {
					throw new EntityDescriptorException(
							"Invalid Language Modifier " + name);
				}
				FieldDescriptor descriptor = mFieldDescriptors.get(fieldName);
				if (descriptor == null) {
					descriptor = new FieldDescriptor();
					mFieldDescriptors.put(fieldName, descriptor);
				}
				if (descriptor.setter != null) {
					throw new EntityDescriptorException(
							"Duplicate Field Setter " + name);
				}
				if (descriptor.type != null && descriptor.type != paramType) {
					throw new EntityDescriptorException(
							"Invalid Field Setter Type " + name);
				}
				if (descriptor.type == null) {
					descriptor.type = paramType;
				}
				descriptor.setter = m;
			}
			// An adder appends one element; its parameter type becomes elementType, which addField
			// checks to decide whether to convert the value.
			if (name.startsWith("add")) {
				String fieldName = name.substring("add".length());
				if (fieldName.length() <= 0) {
					continue;
				}
				Class[] paramsType = m.getParameterTypes();
				if (paramsType == null || paramsType.length != 1) {
					continue;
				}
				Class paramType = paramsType[0];
				// Adders take plain types and entity classes (nested entities of a list).
				if (paramType.isPrimitive()) {
					continue;
				}

				int modif = m.getModifiers();
				if (!Modifier.isPublic(modif) || Modifier.isStatic(modif)) {
					throw new EntityDescriptorException(
							"Invalid Language Modifier " + name);
				}
				FieldDescriptor descriptor = mFieldDescriptors.get(fieldName);
				if (descriptor == null) {
					descriptor = new FieldDescriptor();
					mFieldDescriptors.put(fieldName, descriptor);
				}
				// A second one-argument adder for the same name throws, so overloads such as
				// addItem(String) and addItem(Item) cannot coexist.
				if (descriptor.adder != null) {
					throw new EntityDescriptorException(
							"Duplicate Field Setter " + name);
				}
				if (descriptor.elementType == null) {
					descriptor.elementType = paramType;
				}
				descriptor.adder = m;
			}
		}

		// 注册字段排序
		Set<Map.Entry<String, FieldDescriptor>> entrys = mFieldDescriptors
				.entrySet();
		Object[] entryArray = entrys.toArray();
		// Object sorting is stable, so equal indexes keep insertion order; indexes A=2, B=0, C=0,
		// inserted as A, B, C, end up as B, C, A.
		Arrays.sort(entryArray, new Comparator<Object>() {
			public int compare(Object o1, Object o2) {
				@SuppressWarnings("unchecked") Map.Entry<String, FieldDescriptor> entry1 = (Map.Entry<String, FieldDescriptor>) o1;
				@SuppressWarnings("unchecked") Map.Entry<String, FieldDescriptor> entry2 = (Map.Entry<String, FieldDescriptor>) o2;
				int v1 = entry1.getValue().index;
				int v2 = entry2.getValue().index;
				// Comparing instead of subtracting keeps extreme values such as Integer.MIN_VALUE
				// against 1 from overflowing into the wrong sign.
				return v1 == v2 ? 0 : (v1 < v2 ? -1 : 1);
			}
		});
		// LinkedHashMap iterates in insertion order, so clearing and re-putting in sorted order is
		// what makes serialize emit fields by index.
		mFieldDescriptors.clear();
		for (Object o : entryArray) {
			@SuppressWarnings("unchecked") Map.Entry<String, FieldDescriptor> en = (Map.Entry<String, FieldDescriptor>) o;
			mFieldDescriptors.put(en.getKey(), en.getValue());
		}
	}

	public Class getEntityClass() {
		return mClass;
	}

	/**
	 * An IllegalAccessException is only printed and yields null, while an exception thrown inside
	 * the getter comes out wrapped in InvocationTargetException.
	 */
	public Object getField(Object receiver, String name)
			throws ClassNotFoundException, NoSuchFieldException,
			IllegalArgumentException, InvocationTargetException {
		assertObject(receiver);
		Method getter = getGetter(name);
		if (getter == null) {
			throw new NoSuchFieldException("No Such Getter " + name);
		}
		Object o = null;
		try {
			o = getter.invoke(receiver);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return o;
	}

	/**
	 * Converts value to the field type with MappingPolicy.toType before invoking; a
	 * ClassCastException raised there is rethrown as IllegalArgumentException naming the field.
	 */
	public void setField(Object receiver, String name, Object value)
			throws ClassNotFoundException, NoSuchFieldException,
			IllegalArgumentException, InvocationTargetException {
		assertObject(receiver);
		Method setter = getSetter(name);
		if (setter == null) {
			throw new NoSuchFieldException("No Such Setter " + name);
		}
		Class type = getType(name);
		try {
			Object v = MappingPolicy.toType(value, type);
			setter.invoke(receiver, v);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (ClassCastException e) {
			e.printStackTrace();
			throw new IllegalArgumentException("Illegal Argument Cast " + name);
		}
	}

	public void addField(Object receiver, String name, Object value)
			throws ClassNotFoundException, NoSuchFieldException,
			IllegalArgumentException, InvocationTargetException {
		assertObject(receiver);
		Method adder = getAdder(name);
		if (adder == null) {
			throw new NoSuchFieldException("No Such Setter " + name);
		}
		Class type = mFieldDescriptors.get(name).elementType;
		try {
			// Plain values are converted to the adder's type; an entity is handed over as it is.
			Object v = MappingPolicy.isSupportedType(type) ? MappingPolicy.toType(value, type) : value;
			adder.invoke(receiver, v);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (ClassCastException e) {
			e.printStackTrace();
			throw new IllegalArgumentException("Illegal Argument Cast " + name);
		}
	}

	/**
	 * Class.newInstance needs an accessible no-argument constructor; unserialize relies on this
	 * for every element it rebuilds.
	 */
	public Object newEntity() throws IllegalAccessException,
			InstantiationException {
		Object entity = mClass.newInstance();
		return entity;
	}

	public boolean hasField(String name) {
		return mFieldDescriptors.containsKey(name);
	}

	public boolean isListField(String name) {
		FieldDescriptor fd = mFieldDescriptors.get(name);
		return fd == null ? false : fd.list;
	}

	public FieldDescriptor getFieldDescriptor(String name) {
		FieldDescriptor fd = mFieldDescriptors.get(name);
		return fd == null ? null : fd;
	}

	/**
	 * The class must be exactly mClass: a subclass instance throws ClassNotFoundException and a
	 * null receiver throws NullPointerException, so this never returns false.
	 */
	protected boolean assertObject(Object obj) throws ClassNotFoundException {
		if (obj.getClass() != mClass) {
			throw new ClassNotFoundException();
		}
		return true;
	}

	/**
	 * Returns null both for an unknown name and for a field that lacks this accessor, such as a
	 * setter-only field.
	 */
	protected Method getGetter(String name) {
		return !mFieldDescriptors.containsKey(name) ? null : mFieldDescriptors
				.get(name).getter;
	}

	protected Method getSetter(String name) {
		return !mFieldDescriptors.containsKey(name) ? null : mFieldDescriptors
				.get(name).setter;
	}

	protected Method getAdder(String name) {
		return !mFieldDescriptors.containsKey(name) ? null : mFieldDescriptors
				.get(name).adder;
	}

	protected Class getType(String name) {
		return !mFieldDescriptors.containsKey(name) ? null : mFieldDescriptors
				.get(name).type;
	}
}
