/*
 * Builds a CREATE TABLE statement from an always-present _id key plus the columns added, in the
 * order they were added.
 */
package me.imid.common.database;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * A table with an autoincrement _id primary key and the columns added to it.
 */
public class SQLiteTable {

    private final String mTableName;
    private final ArrayList<ColumnsDefinition> mColumns = new ArrayList<ColumnsDefinition>();

    public SQLiteTable(String tableName) {
        mTableName = tableName;
    }

    /**
     * Returns this, so definitions can be chained as DataProvider does for the news table.
     */
    public SQLiteTable addColumn(ColumnsDefinition column) {
        mColumns.add(column);
        return this;
    }

    /**
     * Creates the table unless it already exists.
     */
    public void create(SQLiteDatabase db) {
        // Example: a table news with columns mongo_id TEXT UNIQUE and _json TEXT gives "CREATE
        // TABLE IF NOT EXISTS news (_id INTEGER PRIMARY KEY AUTOINCREMENT, mongo_id TEXT UNIQUE,
        // _json TEXT)".
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(mTableName)
                .append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (ColumnsDefinition column : mColumns) {
            sql.append(", ").append(column.toSql());
        }
        db.execSQL(sql.append(")").toString());
    }
}
