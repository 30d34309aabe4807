/*
 * Declares the history table's columns in the order they appear in its CREATE TABLE statement.
 */
package app.collect.history;

public class HistorySchema extends TableSchema {

    public HistorySchema() {
        super();
        // A Long key maps to INTEGER PRIMARY KEY AUTOINCREMENT, and the String columns all become
        // TEXT.
        addColumn(new ColumnDef("id", Long.class).setPrimaryKey(true).setAutoIncrement(true));
        addColumn(new ColumnDef("testTime", String.class));
        addColumn(new ColumnDef("testType", String.class));
        addColumn(new ColumnDef("testMode", String.class));
        addColumn(new ColumnDef("netClass", String.class));
        addColumn(new ColumnDef("name", String.class));
        addColumn(new ColumnDef("kpis", String.class));
        addColumn(new ColumnDef("kpis_detail", String.class));
    }

    @Override
    public String getTableName() {
        // Must equal the name HistoryCollector sets, since inserts look up the schema by it.
        return "history";
    }
}
