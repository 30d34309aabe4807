/*
 * Runs a SQLite-backed record store on one background thread: open() starts a single-thread
 * executor whose first task opens the database, and inserts, queries and the closing task queue
 * behind it in submission order. Subclasses supply the database name, version, table schemas and
 * the mapping from a cursor row to a record, and setTableName picks which declared schema inserts
 * use. Deletes run on the caller's thread, under the same lock as the closing step. open() must be
 * called before inserting or querying.
 */
package app.collect.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.monitor.net.NetInfo;
import app.net.Logger;
import app.speedtest.model.TestSettings;
import app.task.TaskResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public abstract class DatabaseCache {

    /**
     * Shared by every instance and subclass; constructors add to it through declareSchemas, and
     * TableSchema equality by table name keeps repeated declarations from piling up.
     */
    private static final Set<TableSchema> schemas = new HashSet<>();
    /**
     * Also static, so the buffer name of the most recently constructed cache is the tag for all
     * log lines.
     */
    private static String tag = "CollectionBuffer";
    private String tableName = "";
    /**
     * Set and cleared on the executor and read on callers' threads, so it is volatile.
     */
    private volatile SQLiteDatabase database;
    private ExecutorService executor;
    private SchemaOpenHelper dbHelper;

    public DatabaseCache(Context context) {
        tag = getBufferName();
        // declareSchemas runs inside the superclass constructor, before subclass field
        // initializers, so an implementation can rely only on the set it is given.
        CacheConfig config = new CacheConfig(getVersion(), getDbName(), declareSchemas(schemas));
        dbHelper = new SchemaOpenHelper(context, config);
    }

    public abstract Set<TableSchema> declareSchemas(Set<TableSchema> schemas);

    /**
     * Returns null when no declared schema has the current table name, as before setTableName is
     * called, while tableName is still empty.
     */
    private TableSchema findSchema() {
        for (TableSchema schema : schemas) {
            if (schema.getTableName().equals(tableName)) {
                return schema;
            }
        }
        return null;
    }

    public abstract RecordBase parseRecord(Cursor cursor);

    /**
     * The future yields 0 when no schema matches, otherwise the row id from insert, which is -1 if
     * SQLite fails; with no prior open() the executor is null and this throws
     * NullPointerException.
     */
    public Future<Long> insertRecord(RecordBase record) {
        Callable<Long> callable = () -> {
            Long rowID = 0L;
            TableSchema schema = findSchema();
            if (schema == null) {
                return rowID;
            }
            ContentValues values = new ContentValues();
            for (ColumnDef def : schema.getColumns()) {
                // The primary key is left out so SQLite assigns it, and every other column gets
                // the record's value or an empty string.
                if (!def.isPrimaryKey()) {
                    values.put(def.getName(), record.getValue(def.getName(), ""));
                }
            }
            rowID = database.insert(tableName, null, values);
            // Trimming after each insert keeps the table at about 300 rows.
            trimRecords();
            return rowID;
        };
        return executor.submit(callable);
    }

    public abstract Future<Long> submitRecord(TaskResult result, NetInfo netInfo, TestSettings settings);

    public synchronized void clearHistory() {
        if(database == null){
            return;
        }
        database.delete(tableName, null, null);
        Logger.info(tag, "delAllHistoryRecords");
    }

    public void setTableName(String name) {
        this.tableName = name;
    }

    /**
     * An empty id deletes every row of the type; a null id throws at isEmpty.
     */
    public synchronized void deleteRecords(String type, String id) {
        if (database == null) {
            return;
        }
        String whereClause = "testType=?";
        String[] whereArgs = new String[]{String.valueOf(type)};
        if (!id.isEmpty()) {
            whereClause += " AND id=?";
            whereArgs = new String[]{String.valueOf(type), id};
        }
        database.delete(tableName, whereClause, whereArgs);
        Logger.info(tag, "deleteIdHistory " + id);
    }


    /**
     * Keeps at most 300 rows: with 305 rows it walks the first 5 the unordered query returns and
     * deletes by each one's testTime, which also removes any other row sharing that time.
     */
    public void trimRecords() {
        if (database == null) {
            return;
        }
        Cursor cursor = database.query(tableName, null, null, null, null, null, null);
        int needDeleteEntry = 0;
        if (cursor.getCount() > 300) {
            needDeleteEntry = cursor.getCount() - 300;
        }
        if (needDeleteEntry > 0) {
            int deletedEntry = 0;
            while (cursor.moveToNext() && (deletedEntry != needDeleteEntry)) {
                deletedEntry++;
                String time = CursorUtils.getStringOrDefault(cursor, "testTime", "");
                database.delete(tableName, "testTime=?", new String[]{String.valueOf(time)});
            }
        }
        cursor.close();
    }

    /**
     * Blocks the caller until the executor finishes, so a query right after open() waits for the
     * database to open. Rows come newest first by text order of testTime; null when open() was
     * never called, after close(), or when the query throws.
     */
    public List<? extends RecordBase> queryRecords() {
        if (executor == null) {
            return null;
        }
        Callable<List<RecordBase>> callable = new Callable<List<RecordBase>>() {
            @Override
            public List<RecordBase> call() {
                List<RecordBase> records = new ArrayList<RecordBase>();
                Cursor cursor = database.query(tableName, null, null, null, null, null, "testTime DESC");

                while (cursor.moveToNext()) {
                    RecordBase record = parseRecord(cursor);
                    records.add(record);
                }
                cursor.close();
                return records;
            }
        };
        try {
            Future<List<RecordBase>> future = executor.submit(callable);
            return future.get();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public abstract String getDbName();

    public abstract int getVersion();

    public abstract String getBufferName();

    /**
     * Each call makes a new executor; the open task is queued first so every later task sees a
     * writable database, which SchemaOpenHelper may create or upgrade at this point.
     */
    public void open() {
        Logger.info(tag, "start");
        executor = Executors.newSingleThreadExecutor();
        Callable<SQLiteDatabase> callable = new Callable<SQLiteDatabase>() {
            @Override
            public SQLiteDatabase call() {
                database = dbHelper.getWritableDatabase();
                return database;
            }
        };
        executor.submit(callable);
    }

    /**
     * The database closes on the executor, after the tasks already queued, and is then cleared so
     * later deletes do nothing; the lock keeps a delete from running while it closes. A new
     * executor is created on the next open().
     */
    public void close() {
        Logger.info(tag, "stop");
        executor.submit(() -> {
            synchronized (this) {
                dbHelper.close();
                database = null;
            }
        });
        // shutdown lets queued tasks, including the close, finish, but later submits are rejected
        // until open() runs again.
        executor.shutdown();
    }
}
