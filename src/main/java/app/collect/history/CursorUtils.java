package app.collect.history;

import android.database.Cursor;

public class CursorUtils {
    /**
     * 从数据库查询中获取某列的值
     *
     * @param cursor       数据库查询结果
     * @param columnName   列名
     * @param defaultValue 默认值
     * @return 返回某列的值
     */
    public static String getStringOrDefault(Cursor cursor, String columnName, String defaultValue) {
        // getColumnIndex returns -1 for an unknown column. A present column holding NULL yields
        // null, not the default.
        int index = cursor.getColumnIndex(columnName);
        // 如果字段存在
        if (index != -1) {
            return cursor.getString(index);
        }
        // 如果字段不存在，返回默认值
        return defaultValue;
    }
}
