/*
 * Describes one column of an SQLiteTable as its name, a data type and an optional constraint, and
 * renders it as SQL.
 */
package me.imid.common.database;

/**
 * One column of an SQLiteTable: its name, an optional constraint and its type.
 */
public class ColumnsDefinition {

    /**
     * Each name is written into the SQL as it stands, so UNIQUE gives "UNIQUE" and NULL gives
     * "NULL".
     */
    public static enum Constraint {
        UNIQUE, NULL
    }

    public static enum DataType {
        TEXT
    }

    private final String mColumnName;
    private final Constraint mConstraint;
    private final DataType mDataType;

    /**
     * @param constraint null for no constraint
     */
    public ColumnsDefinition(String columnName, Constraint constraint, DataType dataType) {
        mColumnName = columnName;
        mConstraint = constraint;
        mDataType = dataType;
    }

    /**
     * The column's part of CREATE TABLE, e.g. "mongo_id TEXT UNIQUE".
     */
    String toSql() {
        // Example: a column json with type TEXT and no constraint yields "json TEXT".
        String sql = mColumnName + " " + mDataType.name();
        if (mConstraint != null) {
            sql += " " + mConstraint.name();
        }
        return sql;
    }
}
