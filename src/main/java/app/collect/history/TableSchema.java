/*
 * Describes one table as an ordered list of column definitions and builds the SQL for it.
 * Subclasses name the table and add columns in their constructors; createTable joins the columns
 * into a CREATE TABLE statement, and recreateTable drops the table first. Equality and hashing use
 * only the table name, so a set of schemas keeps one per table.
 */
package app.collect.history;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public abstract class TableSchema {

    public abstract String getTableName();

    private List<ColumnDef> columns = new ArrayList<>();
    private ColumnDef idColumn = null;


    protected void addColumn(ColumnDef colDef) {
        columns.add(colDef);
        // idColumn keeps only the first primary key column of Integer or Long type; later ones
        // are ignored.
        if (idColumn == null && colDef.isPrimaryKey() && (colDef.getType() == Integer.class || colDef.getType() == Long.class)) {
            idColumn = colDef;
        }
    }

    /**
     * For HistorySchema this builds CREATE TABLE history (id INTEGER PRIMARY KEY AUTOINCREMENT,
     * testTime TEXT, ...); with no IF NOT EXISTS, running it on an existing table throws.
     */
    public void createTable(SQLiteDatabase db) {
        String tableName = getTableName();
        List<ColumnDef> columns = getColumns();
        StringBuilder builder = new StringBuilder("CREATE TABLE ");
        builder.append(tableName).append(" (");
        for (int i = 0; i < columns.size(); i++) {
            ColumnDef colDef = columns.get(i);
            String colName = colDef.getName();
            String colType = colDef.getSqlType();
            builder.append(colName).append(" ").append(colType);
            if (colDef.isPrimaryKey()) {
                builder.append(" PRIMARY KEY");
                // AUTOINCREMENT is added only for Integer or Long keys, so a String key marked
                // autoIncrement gets a plain PRIMARY KEY.
                if (colDef.isAutoIncrement() && (colDef.getType() == Integer.class || colDef.getType() == Long.class)) {
                    builder.append(" AUTOINCREMENT");
                }
            }
            if (i != columns.size() - 1) {
                builder.append(", ");
            }
        }
        builder.append(")");
        db.execSQL(builder.toString());
    }

    /**
     * The versions are ignored, and dropping first keeps the create from meeting an existing
     * table.
     */
    public void recreateTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + getTableName());
        this.createTable(db);
    }

    public List<ColumnDef> getColumns() {
        return this.columns;
    }

    /** One schema per table, however often a collector declares it. */
    @Override
    public boolean equals(Object other) {
        return other instanceof TableSchema && getTableName().equals(((TableSchema) other).getTableName());
    }

    @Override
    public int hashCode() {
        // Hashes the same name that equals compares, so getTableName must return a fixed non-null
        // value.
        return getTableName().hashCode();
    }
}
