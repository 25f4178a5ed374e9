package app.garsavan;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;

/**
 * Receives the workspace's push notifications; Firebase shows them in the app's channel, which the
 * manifest names as the default. Public, as Android creates it from the manifest.
 */
public final class GarsavanMessagingService extends FirebaseMessagingService {

    /** The app's notification channel, also the manifest's default_notification_channel_id. */
    static final String CHANNEL = "garsavan";

    /** Creates the notification channel; creating it again changes nothing. */
    static void channel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        var notifications = context.getSystemService(NotificationManager.class);
        if (notifications == null) return;
        notifications.createNotificationChannel(
                new NotificationChannel(CHANNEL, "Garsavan", NotificationManager.IMPORTANCE_DEFAULT));
    }
}
