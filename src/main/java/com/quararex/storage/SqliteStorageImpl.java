/*
 * Maps plain entity objects to SQLite tables through per-class descriptors that are registered by
 * simple class name. Callers register entity classes and then call open, which creates or upgrades
 * the database through the inner helper using every registered descriptor; after that they run
 * CRUD calls. Each CRUD method finds the descriptor from the argument's runtime class and turns
 * the object's values into ContentValues. For conditions, createSelection builds an equality WHERE
 * clause from those values. Most failures are printed and reported as null or -1 rather than
 * thrown.
 */
package com.quararex.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quararex.storage.db.EntityDescriptor;
import com.quararex.storage.db.EntityDescriptorException;
import com.quararex.storage.db.MappingPolicy;
import com.quararex.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SqliteStorageImpl extends SqliteStorage {
    private Context mCtx = null;
    private String mDbName;
    private int mVersion;
    private SQLiteDatabase mDB;
    private DBOpenHelper mDBOpenHelper;
    /**
     * Keyed by Class.getSimpleName, so two entity classes with the same simple name in different
     * packages share one slot, and the second one cannot be registered.
     */
    private Map<String, EntityDescriptor> mEntityDescriptors = new HashMap<String, EntityDescriptor>();

    public SqliteStorageImpl(Context ctx, String dbName, int version) {
        super();
        mCtx = ctx;
        mDbName = dbName;
        mVersion = version;
        // Must follow the two assignments above, because the helper's constructor passes the outer
        // mDbName and mVersion to SQLiteOpenHelper, which would otherwise see null and 0.
        mDBOpenHelper = new DBOpenHelper(mCtx);
    }

    /* ------------- 注册表 ------ */

    public boolean register( Class tableClass )
    {
        boolean result = false;
        // A class whose simple name is already present returns false without building a new
        // descriptor, so an existing descriptor is never replaced.
        if (mEntityDescriptors.containsKey(tableClass.getSimpleName()))
            return false;
        
        // A descriptor that fails to build is logged, the map stays unchanged, and the result is
        // false. Register before open(), since onCreate reads this map when the database is
        // opened; classes added later get no table until the next open.
        try {
            EntityDescriptor ed = new EntityDescriptor(tableClass);
            mEntityDescriptors.put(tableClass.getSimpleName(), ed);
            return true;
        } catch (EntityDescriptorException e) {
            e.printStackTrace();
        } 
        
        return result;
    }

    public boolean isRegistered( Class tableClass )
    {
        return mEntityDescriptors.containsKey(tableClass.getSimpleName());
    }

    public EntityDescriptor getEntityDescriptor( String className )
    {
        /** 仅仅支持 SimpleClassName */
        if (!mEntityDescriptors.containsKey(className))
            return null;
        else
            return mEntityDescriptors.get(className);
    }

    /* --------- open/close --------- */

    public void open() {
        // Cleared first so that if getWritableDatabase throws, isOpen reports false instead of
        // keeping a stale handle; getWritableDatabase runs onCreate or onUpgrade as needed, then
        // onOpen.
        mDB = null;
        mDB = mDBOpenHelper.getWritableDatabase();
    }

    public boolean isOpen() {
        return mDB != null && mDB.isOpen();
    }

    public void close() {
        // The handle is kept after closing, but isOpen still turns false because it also checks
        // mDB.isOpen().
        if (mDB != null)
            mDB.close();
    }

    public SQLiteDatabase getDatabase() {
        return mDB;
    }

    /* ------- CRUD ---------------------- */

    public <Entity>List<Entity> query(Entity cond, boolean distinct) {
        // Returns null when the database is closed, when the class is not registered, or when any
        // exception occurs; an empty list means the query ran but matched nothing.
        if (!isOpen())
            return null;

        String entityClassName = cond.getClass().getSimpleName();
        EntityDescriptor ed = getEntityDescriptor(entityClassName);
        if (ed == null) {
            return null;
        }

        String table = ed.getTableName();
        Cursor cursor = null;

        try {
            // A condition that yields no values gives a null selection, and then SQLite returns
            // every row of the table.
            Map.Entry<String, String[]> selection = createSelection(ed, cond);
            cursor = mDB.query(
                    distinct, table,
                    null,
                    selection.getKey(), selection.getValue(),
                    null, null, null, null);

            List<Entity> result = new ArrayList<Entity>();

            if (cursor == null || !cursor.moveToFirst()) {
                return result;
            }

            // Builds one entity per row; a row whose entity cannot be instantiated is logged and
            // skipped, so the list may be shorter than the cursor.
            do {
                Entity entity = null;
                try {
                    entity = (Entity) ed.newEntity(cursor);
                    result.add(entity);
                } catch (InstantiationException e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());

            return result;

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            // Also runs on the early empty-result return, so the cursor is closed on every path.
            if (cursor != null)
                cursor.close();
        }

        return null;
    }

    public <Entity>Entity query(Entity cond) {
        // Always queries with DISTINCT and keeps only the first row; null stands for no match as
        // well as for every failure of the list query.
        List<Entity> list = query(cond, true);
        if (list == null || list.size() <= 0)
            return null;
        else
            return list.get(0);
    }

    public <Entity>long insert(Entity obj) {
        // Stays -1 when the database is closed, the class is unregistered or the insert throws;
        // otherwise it holds the new row ID from insertOrThrow.
        long insertedId = -1;

        if (!isOpen())
            return insertedId;

        String entityClassName = obj.getClass().getSimpleName();
        EntityDescriptor ed = getEntityDescriptor(entityClassName);
        if (ed == null)
            return insertedId;

        String table = ed.getTableName();

        try {
            ContentValues values = ed.toContentValues(obj, false);
            insertedId = mDB.insertOrThrow(table, null, values);

        } catch (SQLException e) {
            e.printStackTrace();

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        return insertedId;
    }

    public <Entity>long update(Entity obj, Entity cond) {
        long affected = -1;

        if (!isOpen())
            return affected;

        // Both arguments need the exact same runtime class because one descriptor serves the
        // values and the condition; a subclass instance gets -1.
        if (obj.getClass() != cond.getClass())
            return affected;

        String entityClassName = obj.getClass().getSimpleName();
        EntityDescriptor ed = getEntityDescriptor(entityClassName);
        if (ed == null)
            return affected;

        String table = ed.getTableName();
        try {
            Map.Entry<String, String[]> selection = createSelection(ed, cond);
            ContentValues values = ed.toContentValues(obj, false);
            // Returns the number of rows changed; an empty condition updates every row.
            affected = mDB.update(table, values, selection.getKey(), selection.getValue());

        } catch (Exception e) {
            e.printStackTrace();
        }

        return affected;
    }
    
    public <Entity>long replace(Entity obj) {
        long insertedId = -1;

        if (!isOpen()) {
            return insertedId;
        }

        String entityClassName = obj.getClass().getSimpleName();
        EntityDescriptor ed = getEntityDescriptor(entityClassName);
        if (ed == null) {
            return insertedId;
        }

        String table = ed.getTableName();

        try {
            ContentValues values = ed.toContentValues(obj, false);
            // replaceOrThrow inserts the row, or on a uniqueness conflict deletes the old row and
            // inserts this one; the result is the new row ID, or -1 on failure.
            insertedId = mDB.replaceOrThrow(table, null, values);

        } catch (SQLException e) {
            e.printStackTrace();

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        return insertedId;
    }

    public <Entity>long delete(Entity cond) {
        long affected = -1;

        if (!isOpen())
            return affected;

        String entityClassName = cond.getClass().getSimpleName();
        EntityDescriptor ed = getEntityDescriptor(entityClassName);
        if (ed == null)
            return affected;

        String table = ed.getTableName();

        try {
            Map.Entry<String, String[]> selection = createSelection(ed, cond);
            // Returns the number of deleted rows; with an empty condition the null where clause
            // deletes every row of the table.
            affected = mDB.delete(table, selection.getKey(), selection.getValue());

        } catch (ClassNotFoundException e) {
            e.printStackTrace();

        }
        return affected;
    }

    /* ----------- internal class ------ */

    public class DBOpenHelper extends SQLiteOpenHelper
    {
        public DBOpenHelper( Context ctx )
        {
            // Name and version come from the outer instance, so the version given to the outer
            // constructor decides when onUpgrade runs.
            super(ctx, mDbName, null, mVersion);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                // Runs each registered descriptor's create statement; the first failing statement
                // ends the loop and is only logged, so later tables are not created in that call.
                Set<Map.Entry<String,EntityDescriptor>> entrys = mEntityDescriptors.entrySet();
                for (Map.Entry<String,EntityDescriptor> entry : entrys) {
                    String sql = entry.getValue().getCreateStatement();
                    db.execSQL(sql);
                }
            }
            catch( SQLException e ){
                e.printStackTrace();
            }
            catch( Exception e ){
                e.printStackTrace();
            }
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
            // Reruns the create statements on every open. Because SQLiteOpenHelper calls onOpen
            // after onUpgrade, this recreates tables dropped there and adds tables registered
            // since the database was first created.
            onCreate(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            try {
                Set<Map.Entry<String,EntityDescriptor>> entrys = mEntityDescriptors.entrySet();
                // Drops the tables of registered classes only, so their rows are lost on a version
                // change; the tables come back through onOpen.
                for (Map.Entry<String,EntityDescriptor> entry : entrys) {
                    String sql = entry.getValue().getDropStatement();
                    db.execSQL(sql);
                }
            }
            catch( SQLException e ){
                e.printStackTrace();
            }
            catch( Exception e ){
                e.printStackTrace();
            }
        }
    }

    /* ------ utils ---- */
    public static Map.Entry<String, String[]> createSelection( EntityDescriptor ed, Object cond )
    throws ClassNotFoundException {
        // Each entry of the ContentValues built from cond becomes one equality test.
        ContentValues values = ed.toContentValues(cond, false);
        if (values.size() <= 0) {
            return new Pair<String, String[]>(null, null);
        }
        
        String sql = "";
        String[] selectedArgs = new String[values.size()];
        int index = 0;
        
        Set<Map.Entry<String,Object>> entrys = values.valueSet();
        // Example: values name="a" and flag=true give "name=? AND flag=? " with the args "a" and
        // MappingPolicy.toLong(true) as a string. The order follows valueSet iteration, but each
        // key and its argument are added in the same step, so they stay aligned.
        for (Map.Entry<String,Object> entry : entrys) {        
            Object value = entry.getValue();
            selectedArgs[index++] = (value instanceof Boolean ? MappingPolicy.toLong(value) : value).toString();
            sql += entry.getKey() + "=? ";
            // index was already incremented for the current entry, so AND follows every entry
            // except the last.
            if (index < values.size())
                sql += "AND ";
        }
        
        return new Pair<String, String[]>(sql, selectedArgs);
    }

}
