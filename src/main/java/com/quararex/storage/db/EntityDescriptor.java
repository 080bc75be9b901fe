package com.quararex.storage.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.quararex.storage.db.annotation.Entity;
import com.quararex.storage.db.annotation.FieldAnnotationReader;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps one entity class to a table: each public getX/setX pair of a MappingPolicy type becomes
 * column X, kept in Field.index order. The table is the @Entity table name, or else the simple
 * class name. Primary keys come from @Field(primaryKey=true) and from @Entity(primaryKey=...).
 * A primitive getter (int, long, ...) maps through its boxed type; since it cannot be null, its
 * default value (0, false) counts as unset and is stored as NULL, and NULL reads back as the
 * default.
 */
public class EntityDescriptor {
	LinkedHashMap<String, FieldDescriptor> mFieldDescriptors;
	Class mClass;
	String mTableName;

	public EntityDescriptor(Class cls) throws EntityDescriptorException {
		mFieldDescriptors = new LinkedHashMap<String, FieldDescriptor>();
		mClass = cls;

		Entity entity = ((Class<?>) cls).getAnnotation(Entity.class);
		mTableName = (entity == null || entity.table().length() <= 0) ? cls.getSimpleName()
				: entity.table();

		Method[] methods = cls.getDeclaredMethods();
		for (Method m : methods) {
			String name = m.getName();
			boolean isGetter = name.startsWith("get");
			if (!isGetter && !name.startsWith("set")) {
				continue;
			}
			String fieldName = name.substring(3);
			if (fieldName.length() <= 0) {
				continue;
			}
			Class[] paramsType = m.getParameterTypes();
			if (paramsType.length != (isGetter ? 0 : 1)) {
				continue;
			}
			Class type = boxed(isGetter ? m.getReturnType() : paramsType[0]);
			// Unsupported types are skipped silently, so such a field never appears.
			if (!MappingPolicy.isSupportedType(type)) {
				continue;
			}
			int modif = m.getModifiers();
			if (!Modifier.isPublic(modif) || Modifier.isStatic(modif)) {
				throw new EntityDescriptorException("Invalid Language Modifier " + name);
			}
			FieldDescriptor descriptor = mFieldDescriptors.get(fieldName);
			if (descriptor == null) {
				descriptor = new FieldDescriptor();
				mFieldDescriptors.put(fieldName, descriptor);
			}
			if ((isGetter ? descriptor.getter : descriptor.setter) != null) {
				throw new EntityDescriptorException("Duplicate Field Accessor " + name);
			}
			if (descriptor.type != null && descriptor.type != type) {
				throw new EntityDescriptorException("Invalid Field Type " + name);
			}
			descriptor.type = type;
			if (isGetter) {
				descriptor.getter = m;
			} else {
				descriptor.setter = m;
			}
		}

		// A column needs both accessors: the getter writes it and the setter reads it back.
		FieldAnnotationReader fieldReader = FieldAnnotationReader.newFieldAnnotationReader();
		String[] keys = entity == null ? new String[0] : entity.primaryKey().fields();
		Iterator<FieldDescriptor> it = mFieldDescriptors.values().iterator();
		while (it.hasNext()) {
			FieldDescriptor fd = it.next();
			if (fd.getter == null || fd.setter == null) {
				it.remove();
				continue;
			}
			// @Field first: it also resets primaryKey, so the @Entity keys are applied after it.
			fieldReader.read(fd, fd.getter);
			for (String key : keys) {
				FieldAnnotationReader.newPrimaryKeyReader(key, false).read(fd, fd.getter);
			}
		}
		if (mFieldDescriptors.isEmpty()) {
			throw new EntityDescriptorException("No Field In " + cls.getName());
		}

		// Stable sort by index; equal indexes keep the order getDeclaredMethods returned.
		List<Map.Entry<String, FieldDescriptor>> entries = new ArrayList<Map.Entry<String, FieldDescriptor>>(
				mFieldDescriptors.entrySet());
		Collections.sort(entries, new Comparator<Map.Entry<String, FieldDescriptor>>() {
			public int compare(Map.Entry<String, FieldDescriptor> e1, Map.Entry<String, FieldDescriptor> e2) {
				int v1 = e1.getValue().index;
				int v2 = e2.getValue().index;
				return v1 == v2 ? 0 : (v1 < v2 ? -1 : 1);
			}
		});
		mFieldDescriptors = new LinkedHashMap<String, FieldDescriptor>();
		for (Map.Entry<String, FieldDescriptor> en : entries) {
			mFieldDescriptors.put(en.getKey(), en.getValue());
		}
	}

	public String getTableName() {
		return mTableName;
	}

	/**
	 * IF NOT EXISTS, because the storage runs it on every open. A single auto-increment key is
	 * declared on its column, any other key set as a PRIMARY KEY table constraint.
	 */
	public String getCreateStatement() {
		StringBuilder columns = new StringBuilder();
		StringBuilder keys = new StringBuilder();
		int keyCount = 0;
		for (Map.Entry<String, FieldDescriptor> en : mFieldDescriptors.entrySet()) {
			if (en.getValue().primaryKey) {
				keys.append(keyCount++ > 0 ? ", " : "").append(en.getKey());
			}
		}
		for (Map.Entry<String, FieldDescriptor> en : mFieldDescriptors.entrySet()) {
			FieldDescriptor fd = en.getValue();
			columns.append(columns.length() > 0 ? ", " : "").append(en.getKey()).append(' ')
					.append(MappingPolicy.getDatabaseType(fd.type));
			if (fd.primaryKey && fd.autoIncrement && keyCount == 1) {
				columns.append(" PRIMARY KEY AUTOINCREMENT");
				keyCount = 0;
			}
			if (fd.unique) {
				columns.append(" UNIQUE");
			}
			if (fd.defaultValue != null && fd.defaultValue.length() > 0) {
				columns.append(" DEFAULT ").append(DatabaseUtils.sqlEscapeString(fd.defaultValue));
			}
		}
		if (keyCount > 0) {
			columns.append(", PRIMARY KEY (").append(keys).append(')');
		}
		return "CREATE TABLE IF NOT EXISTS " + mTableName + " (" + columns + ")";
	}

	public String getDropStatement() {
		return "DROP TABLE IF EXISTS " + mTableName;
	}

	/**
	 * Reads every column through its getter. With includeUnset false, null values (and primitives
	 * at their default) are left out, so a condition entity keeps only the fields it set.
	 * The object's class must be exactly the described class.
	 */
	public ContentValues toContentValues(Object obj, boolean includeUnset)
			throws ClassNotFoundException {
		if (obj.getClass() != mClass) {
			throw new ClassNotFoundException(obj.getClass().getName());
		}
		ContentValues values = new ContentValues();
		for (Map.Entry<String, FieldDescriptor> en : mFieldDescriptors.entrySet()) {
			FieldDescriptor fd = en.getValue();
			Object value;
			try {
				value = fd.getter.invoke(obj);
			} catch (Exception e) {
				throw new IllegalArgumentException("Getter Failed " + fd.getter.getName(), e);
			}
			if (!includeUnset && (value == null || (fd.getter.getReturnType().isPrimitive()
					&& value.equals(MappingPolicy.toType(0, fd.type))))) {
				continue;
			}
			MappingPolicy.putContentValues(values, en.getKey(), value);
		}
		return values;
	}

	/**
	 * Builds an entity from the cursor's current row. Missing or NULL columns leave the field as
	 * the constructor set it; a value that cannot be converted fails the row.
	 */
	public Object newEntity(Cursor cursor) throws InstantiationException {
		Object entity;
		try {
			entity = mClass.newInstance();
		} catch (IllegalAccessException e) {
			throw new InstantiationException("Cannot Access Constructor " + mClass.getName());
		}
		for (Map.Entry<String, FieldDescriptor> en : mFieldDescriptors.entrySet()) {
			FieldDescriptor fd = en.getValue();
			int col = cursor.getColumnIndex(en.getKey());
			if (col < 0 || cursor.isNull(col)) {
				continue;
			}
			Object raw;
			switch (cursor.getType(col)) {
			case Cursor.FIELD_TYPE_INTEGER:
				raw = cursor.getLong(col);
				break;
			case Cursor.FIELD_TYPE_FLOAT:
				raw = cursor.getDouble(col);
				break;
			default:
				raw = cursor.getString(col);
			}
			try {
				fd.setter.invoke(entity, MappingPolicy.toType(raw, fd.type));
			} catch (Exception e) {
				InstantiationException ie = new InstantiationException("Cannot Set " + en.getKey());
				ie.initCause(e);
				throw ie;
			}
		}
		return entity;
	}

	/**
	 * The boxed class of a primitive, so MappingPolicy (boxed types only) can handle it.
	 */
	private static Class boxed(Class type) {
		if (type == int.class) return Integer.class;
		if (type == long.class) return Long.class;
		if (type == double.class) return Double.class;
		if (type == float.class) return Float.class;
		if (type == short.class) return Short.class;
		if (type == boolean.class) return Boolean.class;
		if (type == byte.class) return Byte.class;
		if (type == char.class) return Character.class;
		return type;
	}
}
