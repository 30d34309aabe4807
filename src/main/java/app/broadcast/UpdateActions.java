/*
 * Holds two action-name strings as static fields that other code reads by name.
 */
package app.broadcast;

public class UpdateActions {
    public static String XML_UPDATED_ACTION = "com.ruili.android.action.xml_updated";
    public static String CHANGSUO_NEEDSET_ACTION = "com.ruili.android.action.changsuo_needset";
}
