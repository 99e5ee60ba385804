/*
 * Stand-in for the support library's JobIntentService (it comes only in the support-compat AAR, and
 * hands work to JobScheduler, which Robolectric never runs): enqueueWork starts the service, which
 * hands each intent to onHandleWork.
 */
package android.support.v4.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.NonNull;

public abstract class JobIntentService extends Service {
    public static void enqueueWork(@NonNull Context context, @NonNull Class<?> cls, int jobId, @NonNull Intent work) {
        // jobId is ignored, and onHandleWork then runs on the main thread, unlike the real class's
        // background thread.
        context.startService(new Intent(work).setClass(context, cls));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onHandleWork(intent);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    protected abstract void onHandleWork(@NonNull Intent intent);
}
