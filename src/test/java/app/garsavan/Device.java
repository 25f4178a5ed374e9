package app.garsavan;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.ScriptHandler;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's and the WebView's part for the tests: starts MainActivity as the launcher does,
 * stands in for androidx.webkit's Chromium side, sends page messages and answers system prompts.
 * Test classes take it with {@code @Config(shadows = {Device.Features.class, Device.Compat.class,
 * Device.Settings.class}, instrumentedPackages = "androidx.webkit")}.
 */
final class Device {
    private Device() {}

    /** The Chromium WebView has every androidx.webkit feature. */
    @Implements(WebViewFeature.class)
    public static class Features {
        @Implementation
        protected static boolean isFeatureSupported(String feature) {
            return true;
        }
    }

    /** Records the page channels and document-start scripts that the app installs. */
    @Implements(WebViewCompat.class)
    public static class Compat {
        static final Map<String, WebViewCompat.WebMessageListener> listeners = new HashMap<>();
        static final Map<String, Set<String>> scripts = new HashMap<>();

        @Implementation
        protected static void addWebMessageListener(WebView view, String name, Set<String> origins,
                WebViewCompat.WebMessageListener listener) {
            listeners.put(name, listener);
        }

        @Implementation
        protected static ScriptHandler addDocumentStartJavaScript(WebView view, String script,
                Set<String> origins) {
            scripts.put(script, origins);
            return null;
        }
    }

    /** Records the passkey setting. */
    @Implements(WebSettingsCompat.class)
    public static class Settings {
        static int webAuthentication = -1;

        @Implementation
        protected static void setWebAuthenticationSupport(WebSettings settings, int support) {
            webAuthentication = support;
        }
    }

    /** The page's end of the channel: what the app posted back. */
    static final class Replies extends JavaScriptReplyProxy {
        final List<String> posted = new ArrayList<>();

        @Override
        public void postMessage(String message) {
            posted.add(message);
        }

        @Override
        public void postMessage(byte[] message) {}
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Stores the environment, as a previous launch's choice did. */
    static void environment(String value) {
        context().getSharedPreferences("garsavan", Context.MODE_PRIVATE).edit()
                .putString("environment", value).commit();
    }

    /** Starts MainActivity as Android does for {@code intent}. */
    static ActivityController<MainActivity> start(Intent intent) {
        // A device has been up a while: its uptime is well past the app's time windows.
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMinutes(1));
        // Each test has a new cache folder; a device keeps one, which FileProvider caches.
        ReflectionHelpers.<Map<?, ?>>getStaticField(androidx.core.content.FileProvider.class, "sCache").clear();
        Launch.deviceWebView();
        Compat.listeners.clear();
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static MainActivity launch() {
        return start(Launch.intent(null)).get();
    }

    /** Starts as a returning user would: the environment chosen and notifications allowed. */
    static MainActivity returning(String environment, Intent intent) {
        environment(environment);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        return start(intent).get();
    }

    static MainActivity returning(String environment) {
        return returning(environment, Launch.intent(null));
    }

    static WebView web(MainActivity activity) {
        return activity.getBridge().getWebView();
    }

    /** Sends one page message from the main frame of the page now shown. */
    static Replies send(MainActivity activity, String json) {
        var replies = new Replies();
        WebView web = web(activity);
        Compat.listeners.get("GarsavanNative").onPostMessage(web, new WebMessageCompat(json),
                Uri.parse(String.valueOf(web.getUrl())), true, replies);
        idle();
        return replies;
    }

    /** Shows {@code url} in the WebView as a committed navigation would, adding it to history. */
    static void show(MainActivity activity, String url) {
        WebView web = web(activity);
        shadowOf(web).pushEntryToHistory(url);
        shadowOf(web).getWebViewClient().onPageCommitVisible(web, url);
    }

    /** Answers the script the app ran last with {@code result}, as the page would. */
    static void evaluated(MainActivity activity, String result) {
        shadowOf(web(activity)).getLastEvaluatedJavascriptCallback().onReceiveValue(result);
        idle();
    }

    /** Answers the system permission prompt now open. */
    static void answer(MainActivity activity, boolean granted) {
        var request = shadowOf(activity).getLastRequestedPermission();
        if (granted) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // As Android does when the prompt closes: the next request may prompt again.
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
    }

    /** A main-frame WebView request for {@code url}. */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
