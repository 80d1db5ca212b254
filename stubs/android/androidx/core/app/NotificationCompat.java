// Stand-in for androidx.core's NotificationCompat (an AAR not served here): hands on to the
// platform's Notification.Builder.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.drawable.Icon;

public final class NotificationCompat {
    public static final class Action {
        final Notification.Action action;

        public Action(int icon, CharSequence title, PendingIntent intent) {
            // Resolves icon in the android package, so only platform drawables show; androidx
            // resolves it in the app's own package.
            this.action = new Notification.Action.Builder(Icon.createWithResource("android", icon), title, intent).build();
        }
    }

    public static final class Builder {
        private final Notification.Builder builder;

        public Builder(Context context, String channelId) {
            this.builder = new Notification.Builder(context, channelId);
        }

        public Builder setContentTitle(CharSequence title) {
            this.builder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            this.builder.setContentText(text);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            this.builder.setSmallIcon(icon);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            this.builder.setContentIntent(intent);
            return this;
        }

        public Builder addAction(Action action) {
            this.builder.addAction(action.action);
            return this;
        }

        public Builder setOngoing(boolean ongoing) {
            this.builder.setOngoing(ongoing);
            return this;
        }

        @SuppressWarnings("deprecation")
        public Builder setPriority(int priority) {
            this.builder.setPriority(priority);
            return this;
        }

        public Notification build() {
            return this.builder.build();
        }
    }
}
