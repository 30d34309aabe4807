/*
 * Stores test results as rows of the history table in collector.db: submitRecord turns a result
 * into a HistoryRecord and queues its insert, and parseRecord rebuilds a record from a queried
 * row.
 */
package app.collect.history;

import android.content.Context;
import android.database.Cursor;

import app.monitor.net.NetInfo;
import app.speedtest.model.TestSettings;
import app.task.TaskResult;

import java.util.Set;
import java.util.concurrent.Future;

public class HistoryCollector extends DatabaseCache {

    /**
     * False by default, so kpis_detail holds the status text until setEnabled(true) switches it to
     * the JSON summary.
     */
    private boolean enabled = false;

    public HistoryCollector(Context context) {
        super(context);
        // Must match HistorySchema's table name, or findSchema returns null and inserts store
        // nothing.
        setTableName("history");
    }

    @Override
    public RecordBase parseRecord(Cursor cursor) {
        RecordBase record = new HistoryRecord();
        record.putValue("id", CursorUtils.getStringOrDefault(cursor, "id", ""));
        record.putValue("testTime", CursorUtils.getStringOrDefault(cursor, "testTime", ""));
        record.putValue("testType", CursorUtils.getStringOrDefault(cursor, "testType", ""));
        record.putValue("testMode", CursorUtils.getStringOrDefault(cursor, "testMode", ""));
        // Unlike the other columns, a missing netClass falls back to a fixed label instead of an
        // empty string.
        record.putValue("netClass", CursorUtils.getStringOrDefault(cursor, "netClass", "未知"));
        record.putValue("name", CursorUtils.getStringOrDefault(cursor, "name", ""));
        record.putValue("kpis", CursorUtils.getStringOrDefault(cursor, "kpis", ""));
        record.putValue("kpis_detail", CursorUtils.getStringOrDefault(cursor, "kpis_detail", ""));
        return record;
    }

    @Override
    public Set<TableSchema> declareSchemas(Set<TableSchema> schemas) {
        schemas.add(new HistorySchema());
        return schemas;
    }

    @Override
    public Future<Long> submitRecord(TaskResult result, NetInfo netInfo, TestSettings settings) {
        return insertRecord(new HistoryRecord(result, netInfo, settings, enabled));
    }

    public void setEnabled(boolean enable) {
        this.enabled = enable;
    }

    @Override
    public String getDbName() {
        return "collector.db";
    }

    @Override
    public int getVersion() {
        // Raising this makes SchemaOpenHelper drop and recreate the table, discarding the stored
        // history.
        return 3;
    }

    @Override
    public String getBufferName() {
        return "CollectionBuffer";
    }
}
