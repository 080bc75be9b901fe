/*
 * Holds reflection and column metadata for one entity field as public mutable fields with
 * defaults; isValid accepts every instance by returning true.
 */
package com.quararex.storage.db;

import java.lang.reflect.Method;

public class FieldDescriptor {
    public Class type = null;
    public int index = 0;
    public boolean primaryKey = false;
    public boolean autoIncrement = false;
    public boolean unique = false;
    public String defaultValue = null;
    public String comment = null;

    public Method getter = null;
    public Method setter = null;

    public boolean isValid()
    {
        return true;
    }

}
