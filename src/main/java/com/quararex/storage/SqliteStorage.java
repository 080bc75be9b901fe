/*
 * Declares the storage contract: access to the database plus generic query, insert, update,
 * replace and delete of entity objects, where each condition is itself an entity value.
 */
package com.quararex.storage;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

public abstract class SqliteStorage {

    public abstract SQLiteDatabase getDatabase();

    public abstract <Entity>List<Entity> query(Entity cond, boolean distinct);

    public abstract <Entity>Entity query(Entity cond);

    public abstract <Entity>long insert(Entity obj);

    public abstract <Entity>long update(Entity obj, Entity cond);
    
    public abstract <Entity>long replace(Entity obj);

    public abstract <Entity>long delete(Entity cond);

}
