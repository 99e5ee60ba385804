/* Stand-in for the support library's ActivityCompat (support-compat AAR): the permission check only. */
package android.support.v4.app;

import android.content.Context;
import android.os.Process;
import android.support.annotation.NonNull;

public class ActivityCompat {
    public static int checkSelfPermission(@NonNull Context context, @NonNull String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
