package androidx.core.app;

import android.content.Context;
import android.os.Process;

/**
 * Stand-in for androidx.core's ActivityCompat, which is not served here: only the permission
 * check the SDK calls, answered by the context itself.
 */
public class ActivityCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
