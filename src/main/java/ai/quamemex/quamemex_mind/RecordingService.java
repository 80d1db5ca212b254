/*
 * Foreground service that keeps an ongoing low-priority notification up while it runs and shuts
 * itself down when it receives its own stop action. onCreate registers the notification channel,
 * and onStartCommand's builder refers to it by the same id, so the channel exists before anything
 * is posted. Each start without the stop action posts notification 1001. Tapping the notification
 * reopens the app's launch activity, and its stop button sends the stop action back to this same
 * service through a PendingIntent.
 */
package ai.quamemex.quamemex_mind;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import kotlin.jvm.internal.Intrinsics;

public final class RecordingService extends Service {

    @Override
    public final IBinder onBind(Intent intent) {
        // Binding is not offered, so clients can only start this service.
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        NotificationChannel channel = new NotificationChannel(
                "recording_channel",
                "录音服务",
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("Sample App 录音进行中");
        channel.setShowBadge(false);
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(channel);
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as a sticky service can receive when the system restarts it, gives a null
        // action and falls through to posting the notification again.
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            // Interning lets == compare by content, because the string literal on the next line is
            // interned as well.
            String intern = action.intern();
            if (intern != null && intern == "ai.quamemex.quamemex_mind.RECORDING_STOP") {
                // STOP_FOREGROUND_REMOVE leaves the foreground state and removes the notification.
                stopForeground(STOP_FOREGROUND_REMOVE);
                stopSelf();
                // START_STICKY here has no effect on the stop itself, since stopSelf has already
                // asked the service to end.
                return START_STICKY;
            }
        }

        // Keep the service in the foreground with an ongoing notification and a stop action
        Intent stopIntent = new Intent(this, RecordingService.class);
        stopIntent.setAction("ai.quamemex.quamemex_mind.RECORDING_STOP");
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across starts and
        // refreshes its extras. FLAG_IMMUTABLE keeps the holder from altering the intent.
        PendingIntent stopPending = PendingIntent.getService(
                this, 0, stopIntent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent contentIntent = PendingIntent.getActivity(
                this, 0, launchIntent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "recording_channel");
        builder.setContentTitle("正在录音");
        builder.setContentText("点击返回 Sample App");
        builder.setSmallIcon(android.R.drawable.ic_btn_speak_now);
        builder.setContentIntent(contentIntent);
        builder.addAction(
                new NotificationCompat.Action(android.R.drawable.ic_media_pause, "停止", stopPending)
        );
        builder.setOngoing(true);
        builder.setPriority(Notification.PRIORITY_LOW);

        Notification notification = builder.build();
        Intrinsics.checkNotNullExpressionValue(notification, "build(...)");
        // Reposting with the same id 1001 replaces the existing notification rather than adding a
        // second one.
        startForeground(1001, notification);
        return START_STICKY;
    }
}
