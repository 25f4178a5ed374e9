package app.garsavan;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.provider.MediaStore;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.view.WindowCompat;
import androidx.webkit.WebSettingsCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static app.garsavan.Device.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** One test a job of shared/JOBS.md, each through MainActivity as Android starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.Features.class, Device.Compat.class, Device.Settings.class},
        instrumentedPackages = "androidx.webkit")
public class JobsTest {
    static final String LIVE = "https://app.workspace.example/";
    static final String DEMO = "https://demo.workspace.example/";

    @Test
    public void mainLaunch() {
        environment("demo");
        context().getSharedPreferences("garsavan-appearance", Context.MODE_PRIVATE).edit()
                .putString("theme", "light").putString("canvas", "#FAF7F0").commit();
        MainActivity activity = launch();
        WebView web = web(activity);
        assertEquals(DEMO, shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getWebViewClient() instanceof SiteWebViewClient);
        assertTrue(shadowOf(web).getWebChromeClient() instanceof SiteChromeClient);
        assertTrue(shadowOf(web).getDownloadListener() instanceof Downloads);
        assertEquals(WebSettingsCompat.WEB_AUTHENTICATION_SUPPORT_FOR_APP, Settings.webAuthentication);
        assertNotNull(Compat.listeners.get("GarsavanNative"));
        assertTrue(ReflectionHelpers.getField(ReflectionHelpers.getField(web, "mListenerInfo"),
                "mScrollCaptureCallback") instanceof LongScreenshot);
        var controls = WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView());
        assertTrue(controls.isAppearanceLightStatusBars());
        assertEquals(0xFFFAF7F0, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
        // The splash holds the first frame until a page shows.
        var content = activity.findViewById(android.R.id.content).getViewTreeObserver();
        assertTrue(content.dispatchOnPreDraw());
        shadowOf(web).getWebViewClient().onPageCommitVisible(web, DEMO);
        assertFalse(content.dispatchOnPreDraw());
    }

    @Test
    public void firstLaunch() {
        MainActivity activity = launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Choose Garsavan Environment", shadowOf(dialog).getTitle());
        assertEquals(2, shadowOf(dialog).getItems().length);
        shadowOf(dialog).clickOnItem(0);
        idle();
        assertEquals("live", context().getSharedPreferences("garsavan", Context.MODE_PRIVATE)
                .getString("environment", null));
        WebView web = web(activity);
        assertEquals(LIVE, shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onPageCommitVisible(web, LIVE);
        assertTrue(shadowOf(web).wasClearHistoryCalled());
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Asked once: a later resume doesn't ask again.
        answer(activity, false);
        while (shadowOf(activity).getNextStartedActivity() != null) continue;
        activity.onResume();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void environmentSwitch() {
        MainActivity activity = returning("live");
        send(activity, "{\"type\":\"environment\",\"environment\":\"demo\"}");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Switch to Demo?", shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("demo", context().getSharedPreferences("garsavan", Context.MODE_PRIVATE)
                .getString("environment", null));
        assertEquals(DEMO, shadowOf(web(activity)).getLastLoadedUrl());
    }

    @Test
    public void siteLinks() {
        var controller = start(Launch.intent("https://app.workspace.example/return?to=%2Fdoc%2F1"));
        MainActivity activity = controller.get();
        assertEquals(LIVE + "doc/1", shadowOf(web(activity)).getLastLoadedUrl());
        // While running, a workspace link is first offered to the page's router.
        activity.onNewIntent(Launch.intent(LIVE + "doc/2"));
        assertTrue(shadowOf(web(activity)).getLastEvaluatedJavascript().contains("garsavanRoute(\"https:\\/\\/app.workspace.example\\/doc\\/2\")"));
        evaluated(activity, "false");
        assertEquals(LIVE + "doc/2", shadowOf(web(activity)).getLastLoadedUrl());
        // Re-created, it shows the same page.
        controller.recreate();
        assertEquals(LIVE + "doc/2", shadowOf(web(controller.get())).getLastLoadedUrl());
    }

    @Test
    public void linkRouting() {
        MainActivity activity = returning("live");
        WebView web = web(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(web, request("HTTPS://APP.workspace.example/return?to=%2Fx")));
        assertEquals(LIVE + "x", shadowOf(web).getLastLoadedUrl());
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://hub.workspace.example/")));
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://workspace.example/pricing")));
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("https://workspace.example/pricing"), tab.getData());
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://workspace.example/pricing")));
        assertNull(shadowOf(activity).getNextStartedActivity());
        send(activity, "{\"type\":\"open\",\"url\":\"mailto:team@workspace.example\"}");
        assertEquals("mailto", shadowOf(activity).getNextStartedActivity().getData().getScheme());
        assertTrue(client.shouldOverrideUrlLoading(web, request("javascript:alert(1)")));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void offline() throws Exception {
        MainActivity activity = returning("live");
        WebView web = web(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        show(activity, LIVE + "doc/1");
        client.onReceivedError(web, request(LIVE + "doc/1"), error(WebViewClient.ERROR_HOST_LOOKUP));
        String offline = "https://localhost/offline.html?to=https%3A%2F%2Fapp.workspace.example%2Fdoc%2F1";
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(offline));
        assertEquals(0f, web.getAlpha(), 0f);
        var page = client.shouldInterceptRequest(web, request(offline));
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        assertEquals("no-store", page.getResponseHeaders().get("Cache-Control"));
        assertTrue(new String(page.getData().readAllBytes()).contains("Retry"));
        show(activity, offline);
        assertEquals(1f, web.getAlpha(), 0f);
        // Retry goes back to the page's entry rather than loading it again.
        assertTrue(client.shouldOverrideUrlLoading(web, request(LIVE + "doc/1")));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
    }

    @Test
    public void back() {
        MainActivity activity = returning("live");
        WebView web = web(activity);
        show(activity, LIVE);
        show(activity, LIVE + "doc/1");
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("window.garsavanBack"));
        evaluated(activity, "true");
        assertEquals(LIVE + "doc/1", web.getUrl());
        activity.getOnBackPressedDispatcher().onBackPressed();
        evaluated(activity, "false");
        assertEquals(LIVE, web.getUrl());
        activity.getOnBackPressedDispatcher().onBackPressed();
        evaluated(activity, "null");
        assertEquals(activity.getString(R.string.press_back_again), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.getOnBackPressedDispatcher().onBackPressed();
        evaluated(activity, "false");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void microphone() {
        MainActivity activity = returning("live");
        show(activity, LIVE + "call");
        var request = new Permission("https://app.workspace.example/", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        shadowOf(web(activity)).getWebChromeClient().onPermissionRequest(request);
        idle();
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        answer(activity, true);
        assertEquals(List.of(PermissionRequest.RESOURCE_AUDIO_CAPTURE), request.granted);
    }

    @Test
    public void location() {
        MainActivity activity = returning("live");
        var answers = new ArrayList<String>();
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(origin + " " + allow);
        shadowOf(web(activity)).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://app.workspace.example", callback);
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        answer(activity, true);
        shadowOf(web(activity)).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://other.example", callback);
        assertEquals(List.of("https://app.workspace.example true", "https://other.example false"), answers);
    }

    @Test
    public void fileChooser() {
        MainActivity activity = returning("live");
        var chosen = new ArrayList<Uri[]>();
        assertTrue(shadowOf(web(activity)).getWebChromeClient().onShowFileChooser(
                web(activity), chosen::add, new Chooser(WebChromeClient.FileChooserParams.MODE_OPEN, "image/*")));
        var picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.intent.getAction());
        Uri photo = Uri.parse("content://media/picker/0/photo/1");
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[] {photo}, chosen.get(0));
        // Any other request is Capacitor's.
        shadowOf(web(activity)).getWebChromeClient().onShowFileChooser(
                web(activity), chosen::add, new Chooser(WebChromeClient.FileChooserParams.MODE_OPEN, "application/pdf"));
        var other = shadowOf(activity).getNextStartedActivityForResult();
        assertNotEquals(MediaStore.ACTION_PICK_IMAGES, other == null ? null : other.intent.getAction());
    }

    static android.webkit.WebResourceError error(int code) {
        return new android.webkit.WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return "error " + code; }
        };
    }

    /** A WebView permission request, recording its answer. */
    static final class Permission extends PermissionRequest {
        final String origin;
        final String[] resources;
        List<String> granted;
        boolean denied;

        Permission(String origin, String... resources) {
            this.origin = origin;
            this.resources = resources;
        }

        public Uri getOrigin() { return Uri.parse(origin); }
        public String[] getResources() { return resources; }
        public void grant(String[] resources) { granted = List.of(resources); }
        public void deny() { denied = true; }
    }

    /** The WebView's file chooser parameters. */
    static final class Chooser extends WebChromeClient.FileChooserParams {
        final int mode;
        final String[] accept;

        Chooser(int mode, String... accept) {
            this.mode = mode;
            this.accept = accept;
        }

        public int getMode() { return mode; }
        public String[] getAcceptTypes() { return accept; }
        public boolean isCaptureEnabled() { return false; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
        public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType(accept[0]); }
    }
}
