package android.support.v4.app;

import android.app.Notification;
import android.content.Context;

/**
 * Stand-in for the support library's NotificationCompat (r7 lacks the channel builder): its
 * Builder hands each call on to the framework's Notification.Builder.
 */
public class NotificationCompat {

    public static class Builder {
        private final Notification.Builder builder;

        /**
         * The framework's Notification.Builder(Context, String) needs API 26, so this stub fails
         * on older releases, unlike the support library's Builder, which also works below API 26.
         */
        public Builder(final Context context, final String channelId) {
            builder = new Notification.Builder(context, channelId);
        }

        public Builder setContentTitle(final CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(final CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public Builder setCategory(final String category) {
            builder.setCategory(category);
            return this;
        }

        public Builder setSmallIcon(final int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public Builder setTicker(final CharSequence ticker) {
            builder.setTicker(ticker);
            return this;
        }

        public Builder setOnlyAlertOnce(final boolean onlyAlertOnce) {
            builder.setOnlyAlertOnce(onlyAlertOnce);
            return this;
        }

        public Builder setOngoing(final boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        public Builder setShowWhen(final boolean show) {
            builder.setShowWhen(show);
            return this;
        }

        public Builder setProgress(final int max, final int progress, final boolean indeterminate) {
            builder.setProgress(max, progress, indeterminate);
            return this;
        }

        public Notification build() {
            return builder.build();
        }
    }
}
