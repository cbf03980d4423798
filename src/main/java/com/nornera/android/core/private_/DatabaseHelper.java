/*
 * Wraps SQLiteOpenHelper around one SQLiteDatabase handle that callers use through thin query,
 * insert, update, delete and transaction methods. The handle is set in two ways. open() asks the
 * base class for a writable database. The onCreate, onUpgrade and onDowngrade callbacks store the
 * database they are given before passing this helper to the registered listener, so the listener
 * can run its SQL through the helper during creation or migration. Most wrappers check the handle
 * for null and return a neutral value (a null cursor, -1, or 0) instead of throwing; countRows and
 * getDatabaseSize use the handle without that check.
 */
package com.nornera.android.core.private_;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

public class DatabaseHelper extends SQLiteOpenHelper
{

    private SQLiteDatabase database;
    /**
     * Schema version given to the base constructor, kept so getVersion can report it, for example
     * in the trim statistics.
     */
    private final int version;
    /**
     * Receives the lifecycle callbacks. The base class fires them from within getWritableDatabase,
     * so a listener set after the first open misses creation.
     */
    private DatabaseListener listener;

    DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version){
        super(context, name, factory, version);
        this.version = version;
    }

    public int getVersion()
    {
        return this.version;
    }

    @Override
    public String getDatabaseName()
    {
        return super.getDatabaseName();
    }

    /**
     * Length in bytes of the database file at the open handle's path, not a sum of row sizes.
     */
    public long getDatabaseSize()
    {
        File file = new File(this.database.getPath());
        return file.length();
    }

    void setListener(DatabaseListener listener)
    {
        this.listener = listener;
    }

    /**
     * The base class creates or migrates the database here when needed, which triggers the
     * callbacks below; returns this for chaining.
     */
    public DatabaseHelper open()
    {
        this.database = this.getWritableDatabase();
        return this;
    }

    public SQLiteDatabase getDatabase()
    {
        return this.database;
    }

    public Cursor rawQuery(String sql)
    {
        return rawQuery(sql, null);
    }

    /**
     * Returns null when no handle has been opened; parameters bind to the ? placeholders in sql.
     */
    Cursor rawQuery(String sql, String[] parameters)
    {
        Cursor c = null;

        if(this.database != null)
        {
            c = this.database.rawQuery(sql, parameters);
        }

        return c;
    }

    public Cursor queryTable(String tableName)
    {
        return this.query(tableName, null, null, null, null, null, null, null);
    }

    /**
     * Passes straight to SQLiteDatabase.query, where null arguments mean no filter, grouping,
     * ordering or limit; queryTable relies on this to read every row and column.
     */
    public Cursor query(
            String table,
            String[] columns,
            String selection,
            String[] selectionArgs,
            String groupBy,
            String having,
            String orderBy,
            String limit)
    {
        Cursor c = null;
        if(this.database != null)
        {
            c = this.database.query(
                    table,
                    columns,
                    selection,
                    selectionArgs,
                    groupBy,
                    having,
                    orderBy,
                    limit);
        }

        return c;
    }

    public Cursor query(
            String table,
            String[] columns,
            String selection,
            String[] selectionArgs,
            String groupBy,
            String having,
            String orderBy)
    {
        return this.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
    }


    /**
     * Returns the number of rows deleted, or -1 with no handle; a null whereClause deletes every
     * row, which deleteAll relies on.
     */
    public int deleteRows(String table, String whereClause, String[] whereArgs)
    {
        int count = -1;

        if(this.database != null)
        {
            count = this.database.delete(table, whereClause, whereArgs);
        }
        return count;
    }

    public int deleteAll(String table)
    {
        return deleteRows(table, null, null);
    }


    /**
     * Each transaction call does nothing without a handle; with one, ending a transaction that was
     * not marked successful rolls it back.
     */
    public void beginTransaction()
    {
        if(this.database != null)
        {
            this.database.beginTransaction();
        }
    }

    public void setTransactionSuccessful()
    {
        if(this.database != null)
        {
            this.database.setTransactionSuccessful();
        }
    }

    public void endTransaction()
    {
        if(this.database != null)
        {
            this.database.endTransaction();
        }
    }


    /**
     * Returns the new row id, or -1 when no handle is open; SQLiteDatabase.insert also returns -1
     * when the insert fails.
     */
    public long insertRow(String table, ContentValues values)
    {
        long id = -1;
        if(this.database != null)
            id = this.database.insert(table, null, values);
        return id;
    }

    public void execSql(String sql)
    {
        if(this.database != null)
            this.database.execSQL(sql);
    }

    /**
     * Returns the first column of a single-value query as a long, or 0 with no handle.
     */
    public long queryForLong(String query)
    {
        long result = 0;
        if(database != null)
        {
            result = DatabaseUtils.longForQuery(database, query, null);
        }
        return result;
    }

    /**
     * False both before the first open and after closeDatabase; DatabaseManager uses it to decide
     * whether an idle close is needed.
     */
    public boolean isOpen()
    {
        return database != null && database.isOpen();
    }

    public void closeDatabase()
    {
        if (database != null)
        {
            database.close();
        }
    }


    public long countRows(String table)
    {
        return DatabaseUtils.queryNumEntries(database, table);
    }

    /**
     * Returns the number of rows changed, or -1 when no handle is open.
     */
    public int updateRows(String table, ContentValues values, String whereClause, String[] whereArgs)
    {
        int rowCount = -1;
        if(database != null)
        {
            rowCount = database.update(table, values, whereClause, whereArgs);
        }
        return rowCount;
    }

    /**
     * Stores the database before notifying the listener, because this runs inside
     * getWritableDatabase before open() assigns the field, and the listener's SQL goes through
     * this helper.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        this.database = db;

        if(listener != null)
        {
            listener.onCreate(this);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        this.database = db;

        if(listener != null)
        {
            listener.onUpgrade(this, oldVersion, newVersion);
        }
    }

    /**
     * Overriding this replaces the base class behavior of throwing on a downgrade, so a lower
     * version reaches the listener like an upgrade.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        this.database = db;

        if(listener != null)
        {
            listener.onDowngrade(this, oldVersion, newVersion);
        }
    }
}
