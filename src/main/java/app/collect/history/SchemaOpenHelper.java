/*
 * Lets SQLiteOpenHelper open the database under the config's name and version, creating every
 * configured table on a new database and rebuilding each one when the stored version is older.
 */
package app.collect.history;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SchemaOpenHelper extends SQLiteOpenHelper {

    private CacheConfig config;

    public SchemaOpenHelper(Context context, CacheConfig config) {
        super(context, config.getName(), null, config.getVersion());
        this.config = config;
    }

    private void createTables(SQLiteDatabase db) {
        for (TableSchema schema : config.getSchemas()) {
            schema.createTable(db);
        }
    }

    private void upgradeTables(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (TableSchema schema : config.getSchemas()) {
            schema.recreateTable(db, oldVersion, newVersion);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        upgradeTables(db, oldVersion, newVersion);
    }
}
