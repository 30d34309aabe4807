/*
 * Describes one table column by its name, Java type and key flags, which TableSchema turns into
 * one column clause of a CREATE TABLE statement.
 */
package app.collect.history;

public class ColumnDef {
    private String name;
    private Class<?> type;
    private boolean primaryKey = false;
    private boolean autoIncrement = false;

    public ColumnDef(String name, Class<?> type) {
        this.name = name;
        this.type = type;
    }

    /**
     * Both setters return this, so a definition can be built in one chained expression, as
     * HistorySchema does.
     */
    public ColumnDef setAutoIncrement(boolean autoIncrement) {
        this.autoIncrement = autoIncrement;
        return this;
    }

    public ColumnDef setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
        return this;
    }

    public String getName() {
        return this.name;
    }

    public Class<?> getType() {
        return this.type;
    }

    /**
     * Maps the Java type to a SQLite type name; for example Long gives INTEGER, and any type not
     * listed, such as Boolean, falls back to TEXT.
     */
    public String getSqlType() {
        Class<?> type = this.getType();
        if (type == Integer.class || type == Long.class) {
            return "INTEGER";
        } else if (type == Float.class || type == Double.class) {
            return "REAL";
        } else if (type == String.class) {
            return "TEXT";
        } else if (type == byte[].class) {
            return "BLOB";
        } else {
            return "TEXT";
        }
    }

    public boolean isAutoIncrement() {
        return autoIncrement;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    /**
     * Equality is by name only, so same-named columns of different types are equal, and a column
     * with a null name equals nothing.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ColumnDef && this.name != null) {
            return this.name.equals(((ColumnDef) obj).getName());
        }
        return false;
    }
}
