/*
 * Reports the app's notification state to the page as push-status JSON messages and, once
 * notifications are allowed, adds a Firebase registration token. allowed combines the runtime
 * notification permission, which exists only from Android 13, with the app-level notification
 * switch. status picks a reply from that result, and send builds and posts each reply.
 */
package app.garsavan;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.webkit.JavaScriptReplyProxy;

import com.getcapacitor.Logger;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports on notification permission, and furnishes the page with the
 * device's registration token once that is allowed.
 */
final class Push {
    private Push() {
    }

    /**
     * Below API 33 there is no runtime permission to check, so only the app-level switch decides.
     */
    static boolean allowed(Context context) {
        boolean system = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
        return system && NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * Answers the page about this device's notification permission — and,
     * once that is granted, its push token. When Firebase isn't available,
     * the answer is "unavailable".
     */
    static void status(MainActivity activity, JavaScriptReplyProxy replyProxy, boolean requested) {
        // requested tells whether the user was just asked. If so, a refusal reads as denied;
        // otherwise it reads as prompt, so the page can still offer to ask.
        if (!allowed(activity)) {
            send(replyProxy, requested ? "denied" : "prompt", null);
            return;
        }
        GarsavanMessagingService.channel(activity);
        try {
            // The reply is posted later, when the token task completes. A failed task still
            // reports granted, just without a token. getInstance throws IllegalStateException when
            // Firebase isn't initialised, and that is reported as unavailable.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task ->
                    send(replyProxy, "granted",
                            task.isSuccessful() ? task.getResult() : null));
        } catch (IllegalStateException e) {
            Logger.warn("Garsavan", "Firebase isn't set up in this build; no notifications");
            send(replyProxy, "unavailable", null);
        }
    }

    private static void send(JavaScriptReplyProxy replyProxy, String permission, String token) {
        try {
            JSONObject status = new JSONObject().put("type", "push-status").put("permission", permission);
            if (token != null) status.put("token", token);
            replyProxy.postMessage(status.toString());
        } catch (JSONException e) {
            Logger.error("Garsavan", "Couldn't answer the page about notifications", e);
        }
    }
}
