/*
 * Drives MainActivity through Robolectric as Android would, one test per job, with Device's
 * helpers doing the platform's part. Each test first stores any preferences, then starts the
 * activity with launch, returning or start, then acts on it through the WebView's clients, page
 * messages posted to the "GarsavanNative" listener, or answers to system prompts. Replies to page
 * messages come back in a Device.Replies, and evaluated answers the script the activity ran last,
 * so it has to follow the call that ran that script. Device.Compat's maps and Device.Settings are
 * static, so they carry across tests in one process; start clears only the listeners.
 */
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
import android.os.CancellationSignal;
import android.provider.MediaStore;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.view.WindowCompat;
import androidx.webkit.WebSettingsCompat;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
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
    // The pages the activity loads for the stored environments "live" and "demo"; both end in "/",
    // so LIVE + "doc/1" is a full page URL.
    static final String LIVE = "https://app.workspace.example/";
    static final String DEMO = "https://demo.workspace.example/";

    @Test
    public void mainLaunch() {
        environment("demo");
        // Appearance is read from its own preferences file at launch: theme "light" gives light
        // status bar icons, and canvas "#FAF7F0" becomes the decor background 0xFFFAF7F0, the same
        // colour with full alpha added.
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
        // The scroll capture callback is read from the View's internal listener record, where the
        // WebView's setScrollCaptureCallback stores it.
        assertTrue(ReflectionHelpers.getField(ReflectionHelpers.getField(web, "mListenerInfo"),
                "mScrollCaptureCallback") instanceof LongScreenshot);
        var controls = WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView());
        assertTrue(controls.isAppearanceLightStatusBars());
        assertEquals(0xFFFAF7F0, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
        // The splash holds the first frame until a page shows.
        var content = activity.findViewById(android.R.id.content).getViewTreeObserver();
        // dispatchOnPreDraw returns true when a listener cancels the draw, so true here means the
        // frame is held, and false after the page commits means drawing goes ahead.
        assertTrue(content.dispatchOnPreDraw());
        shadowOf(web).getWebViewClient().onPageCommitVisible(web, DEMO);
        assertFalse(content.dispatchOnPreDraw());
    }

    @Test
    public void firstLaunch() {
        MainActivity activity = launch();
        // With no environment stored the first launch asks for one: a two-item list where item 0
        // stores "live" and loads LIVE.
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
        // The first page committed after the choice clears the WebView's history.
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
        // The page asks to switch; nothing is stored or loaded until the confirmation dialog's
        // positive button is clicked.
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
        // The return link's "to" parameter is decoded and resolved against the live origin:
        // "%2Fdoc%2F1" becomes LIVE + "doc/1".
        assertEquals(LIVE + "doc/1", shadowOf(web(activity)).getLastLoadedUrl());
        // While running, a workspace link is first offered to the page's router.
        activity.onNewIntent(Launch.intent(LIVE + "doc/2"));
        // The new link reaches the page as a JSON string literal, so its slashes are escaped.
        assertTrue(shadowOf(web(activity)).getLastEvaluatedJavascript().contains("garsavanRoute(\"https:\\/\\/app.workspace.example\\/doc\\/2\")"));
        // The page answering "false" means its router did not take the link, so the activity loads
        // it in the WebView itself.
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
        // Scheme and host match without regard to case, so the upper-case return link is still
        // rewritten to LIVE + "x".
        assertTrue(client.shouldOverrideUrlLoading(web, request("HTTPS://APP.workspace.example/return?to=%2Fx")));
        assertEquals(LIVE + "x", shadowOf(web).getLastLoadedUrl());
        // Returning false leaves the hub address to the WebView; the bare workspace.example
        // address is instead opened in a Custom Tab, which the session extra shows.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://hub.workspace.example/")));
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://workspace.example/pricing")));
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("https://workspace.example/pricing"), tab.getData());
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));
        // An "open" message with a mailto link starts an outside activity for it.
        send(activity, "{\"type\":\"open\",\"url\":\"mailto:team@workspace.example\"}");
        assertEquals("mailto", shadowOf(activity).getNextStartedActivity().getData().getScheme());
        // A javascript: URL is consumed and starts nothing.
        assertTrue(client.shouldOverrideUrlLoading(web, request("javascript:alert(1)")));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void offline() throws Exception {
        MainActivity activity = returning("live");
        WebView web = web(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        show(activity, LIVE + "doc/1");
        // A host-lookup error on the page just shown loads the offline page with the failed URL
        // percent-encoded in "to" and "offline=1" added, and hides the WebView (alpha 0) until
        // that page commits.
        client.onReceivedError(web, request(LIVE + "doc/1"), error(WebViewClient.ERROR_HOST_LOOKUP));
        String offline = "https://localhost/offline.html?to=https%3A%2F%2Fapp.workspace.example%2Fdoc%2F1";
        assertEquals(offline + "&offline=1", shadowOf(web).getLastLoadedUrl());
        assertEquals(0f, web.getAlpha(), 0f);
        // The offline page is served by shouldInterceptRequest itself as uncached HTML that
        // includes a Retry control.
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
        // Each back press first runs window.garsavanBack in the page, and the answer decides the
        // rest.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("window.garsavanBack"));
        // "true": the page handled back itself, so the WebView stays on doc/1.
        evaluated(activity, "true");
        assertEquals(LIVE + "doc/1", web.getUrl());
        activity.getOnBackPressedDispatcher().onBackPressed();
        // "false": the WebView steps back through its history to LIVE.
        evaluated(activity, "false");
        assertEquals(LIVE, web.getUrl());
        activity.getOnBackPressedDispatcher().onBackPressed();
        // With no history left, the first press only shows the press-back-again toast; the next
        // press within the test finishes the activity.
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
        // An audio capture request from the live origin on a call page leads to a RECORD_AUDIO
        // system prompt.
        var request = new Permission("https://app.workspace.example/", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        shadowOf(web(activity)).getWebChromeClient().onPermissionRequest(request);
        idle();
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        answer(activity, true);
        // Once Android grants it, the page's request is granted exactly the resource it asked for.
        assertEquals(List.of(PermissionRequest.RESOURCE_AUDIO_CAPTURE), request.granted);
    }

    @Test
    public void location() {
        MainActivity activity = returning("live");
        var answers = new ArrayList<String>();
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(origin + " " + allow);
        // Location from the live origin asks for coarse location only.
        shadowOf(web(activity)).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://app.workspace.example", callback);
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        answer(activity, true);
        shadowOf(web(activity)).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://other.example", callback);
        // After that grant, the live origin is allowed and another origin is refused, each
        // answered through the same callback.
        assertEquals(List.of("https://app.workspace.example true", "https://other.example false"), answers);
    }

    @Test
    public void fileChooser() {
        MainActivity activity = returning("live");
        var chosen = new ArrayList<Uri[]>();
        assertTrue(shadowOf(web(activity)).getWebChromeClient().onShowFileChooser(
                web(activity), chosen::add, new Chooser(WebChromeClient.FileChooserParams.MODE_OPEN, "image/*")));
        // An image-only accept list opens Android's photo picker.
        var picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.intent.getAction());
        Uri photo = Uri.parse("content://media/picker/0/photo/1");
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(photo));
        // The single picked photo reaches the page's callback as a one-element array.
        assertArrayEquals(new Uri[] {photo}, chosen.get(0));
        // Any other request is Capacitor's.
        shadowOf(web(activity)).getWebChromeClient().onShowFileChooser(
                web(activity), chosen::add, new Chooser(WebChromeClient.FileChooserParams.MODE_OPEN, "application/pdf"));
        var other = shadowOf(activity).getNextStartedActivityForResult();
        // A PDF request never opens the photo picker; other may be null when nothing is started
        // for result.
        assertNotEquals(MediaStore.ACTION_PICK_IMAGES, other == null ? null : other.intent.getAction());
    }

    @Test
    public void downloads() {
        MainActivity activity = returning("live");
        shadowOf(web(activity)).getDownloadListener().onDownloadStart(LIVE + "files/7", "Agent",
                "attachment; filename=\"report.pdf\"", "application/pdf", 10);
        var request = shadowOf(shadowOf(activity.getSystemService(DownloadManager.class)).getRequest(0));
        assertEquals(Uri.parse(LIVE + "files/7"), request.getUri());
        // The Content-Disposition file name becomes the DownloadManager destination in the public
        // Download folder.
        assertTrue(request.getDestination().getPath().endsWith("/Download/report.pdf"));
        var resolver = shadowOf(activity.getContentResolver());
        // Fixes the id the fake resolver gives the next insert, so the MediaStore row gets the URI
        // registered below and its stream is captured in written.
        resolver.setNextDatabaseIdForInserts(0);
        var written = new ByteArrayOutputStream();
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1"), written);
        // The base64 data in "save" is decoded and written whole; the asserts expect "hello" in
        // the file and "notes.txt" as the row's display name.
        send(activity, "{\"type\":\"save\",\"name\":\"notes.txt\",\"mime\":\"text/plain\",\"data\":\"aGVsbG8=\"}");
        assertEquals("hello", written.toString());
        assertEquals("notes.txt", resolver.getInsertStatements().get(0).getContentValues()
                .getAsString(MediaStore.Downloads.DISPLAY_NAME));
        // Data that yields no file ends in the failure toast before any MediaStore insert, so the
        // insert count stays at 1.
        send(activity, "{\"type\":\"save\",\"name\":\"bad.txt\",\"mime\":\"text/plain\",\"data\":\"A\"}");
        assertEquals("The file could not be saved.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, resolver.getInsertStatements().size());
    }

    @Test
    public void share() throws Exception {
        MainActivity activity = returning("live");
        send(activity, "{\"type\":\"share\",\"text\":\"Look\",\"url\":\"" + LIVE + "doc/1\",\"files\":["
                + "{\"name\":\"a.png\",\"mime\":\"image/png\",\"data\":\"AQI=\"},"
                + "{\"name\":\"a.png\",\"mime\":\"image/jpeg\",\"data\":\"AwQ=\"}]}");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, shared.getAction());
        assertEquals("image/*", shared.getType());
        assertEquals("Look\n" + LIVE + "doc/1", shared.getStringExtra(Intent.EXTRA_TEXT));
        var files = shared.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
        // Shared files are offered through the app's FileProvider, written first to the cache's
        // shared folder; a.png there holds the first file's bytes {1, 2}.
        assertEquals("app.garsavan.fileprovider", files.get(1).getAuthority());
        assertArrayEquals(new byte[] {1, 2}, java.nio.file.Files.readAllBytes(
                new java.io.File(activity.getCacheDir(), "shared/a.png").toPath()));
        // Eleven files go past the limit of ten: a toast is shown and no chooser is started.
        send(activity, "{\"type\":\"share\",\"files\":[{},{},{},{},{},{},{},{},{},{},{}]}");
        assertEquals("Share up to 10 files at a time.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void copy() {
        MainActivity activity = returning("live");
        send(activity, "{\"type\":\"copy\",\"text\":\"Invite code 42\"}");
        assertEquals("Invite code 42", activity.getSystemService(ClipboardManager.class)
                .getPrimaryClip().getItemAt(0).getText());
    }

    @Test
    public void theme() {
        MainActivity activity = returning("live");
        // A light theme with a canvas gives light navigation bar icons, sets the decor and WebView
        // backgrounds to 0xFF102030, and stores the canvas for the next launch.
        send(activity, "{\"type\":\"theme\",\"theme\":\"light\",\"canvas\":\"#102030\"}");
        assertTrue(WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView())
                .isAppearanceLightNavigationBars());
        assertEquals(0xFF102030, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
        assertEquals(0xFF102030, shadowOf(web(activity)).getBackgroundColor());
        assertEquals("#102030", context().getSharedPreferences("garsavan-appearance", Context.MODE_PRIVATE)
                .getString("canvas", null));
        send(activity, "{\"type\":\"open\",\"url\":\"https://elsewhere.example/\"}");
        // The stored canvas also colours the toolbar of Custom Tabs opened later.
        assertEquals(0xFF102030, shadowOf(activity).getNextStartedActivity()
                .getIntExtra("android.support.customtabs.extra.TOOLBAR_COLOR", 0));
        // "oled" with no canvas gives the WebView a black background.
        send(activity, "{\"type\":\"theme\",\"theme\":\"oled\"}");
        assertEquals(0xFF000000, shadowOf(web(activity)).getBackgroundColor());
    }

    @Test
    public void error() {
        MainActivity activity = returning("live");
        // A page "error" message is shown as a toast with its text unchanged.
        send(activity, "{\"type\":\"error\",\"message\":\"Quota reached\"}");
        assertEquals("Quota reached", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void haptics() throws Exception {
        MainActivity activity = returning("live");
        // Haptics keeps a static field from one test to the next; setting it to 0 keeps earlier
        // sends from changing this result.
        ReflectionHelpers.setStaticField(Haptics.class, "last", 0L);
        send(activity, "{\"type\":\"haptic\",\"kind\":\"oneshot\",\"ms\":200,\"amplitude\":999}");
        var vibrator = activity.getSystemService(android.os.VibratorManager.class).getDefaultVibrator();
        // The requested 200 ms with amplitude 999 runs as a 60 ms vibration.
        assertEquals(60, shadowOf(vibrator).getMilliseconds());
        var caps = new JSONObject(send(activity, "{\"type\":\"haptic-caps\"}").posted.get(0));
        assertEquals("haptic-caps", caps.getString("type"));
        // The caps reply reports the SDK level this test runs on, 35 here.
        assertEquals(35, caps.getInt("sdk"));
    }

    @Test
    public void notifications() throws Exception {
        environment("live");
        // Environment stored but notifications not granted, so launching brings up the
        // notification prompt.
        MainActivity activity = launch();
        // The first launch's prompt, granted with no page request waiting, tells the page.
        answer(activity, true);
        // A grant with no page request waiting is told to the page through an evaluated script.
        assertTrue(shadowOf(web(activity)).getLastEvaluatedJavascript().contains("garsavan-push-allowed"));
        var status = new JSONObject(send(activity, "{\"type\":\"push-status\"}").posted.get(0));
        assertEquals("granted", status.getString("permission"));
        // "push-status" reports the permission as granted along with a non-empty token, and the
        // "garsavan" channel exists by then.
        assertFalse(status.getString("token").isEmpty());
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel("garsavan"));
        // Turned off again, "push-enable" asks first.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // With permission withdrawn, "push-enable" replies nothing until the prompt is answered;
        // the reply after the grant equals the earlier status.
        var replies = send(activity, "{\"type\":\"push-enable\"}");
        assertEquals(List.of(), replies.posted);
        answer(activity, true);
        assertEquals(status.toString(), replies.posted.get(0));
        show(activity, DEMO);
        // On the demo page push is reported "unavailable", with no token field.
        assertEquals("{\"type\":\"push-status\",\"permission\":\"unavailable\"}",
                send(activity, "{\"type\":\"push-status\"}").posted.get(0));
    }

    @Test
    public void assistant() throws Exception {
        MainActivity activity = returning("live", new Intent(Intent.ACTION_ASSIST));
        // The assist launch is swapped for a MAIN intent and the page is asked to run
        // GarsavanAssistant.ready().
        assertEquals(Intent.ACTION_MAIN, activity.getIntent().getAction());
        assertEquals("window.GarsavanAssistant?.ready()", shadowOf(web(activity)).getLastEvaluatedJavascript());
        show(activity, LIVE + "doc/1");
        // Only the first "assistant-ready" on the live page gets "assistant-open"; the pending
        // launch is used up, so the second gets no reply.
        assertEquals(List.of("{\"type\":\"assistant-open\"}"), send(activity, "{\"type\":\"assistant-ready\"}").posted);
        assertEquals(List.of(), send(activity, "{\"type\":\"assistant-ready\"}").posted);
        shadowOf(activity.getSystemService(android.app.role.RoleManager.class))
                .addAvailableRole(android.app.role.RoleManager.ROLE_ASSISTANT);
        // With the assistant role available, "assistant-enable" starts the role request, and the
        // reply after its result echoes id 3.
        var replies = send(activity, "{\"type\":\"assistant-enable\",\"id\":3}");
        var role = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(role.intent, Activity.RESULT_OK, null);
        assertEquals("{\"type\":\"assistant-status\",\"id\":3,\"available\":true,\"selected\":false}", replies.posted.get(0));
    }

    @Test
    public void longScreenshot() {
        MainActivity activity = returning("live");
        WebView web = web(activity);
        // The device's layout: Robolectric's WebView keeps no frame of its own.
        ReflectionHelpers.setField(web, "mRight", 1080);
        ReflectionHelpers.setField(web, "mBottom", 1920);
        var capture = (android.view.ScrollCaptureCallback) ReflectionHelpers.getField(
                ReflectionHelpers.getField(web, "mListenerInfo"), "mScrollCaptureCallback");
        var offered = new ArrayList<android.graphics.Rect>();
        capture.onScrollCaptureSearch(new CancellationSignal(), offered::add);
        // The page reports its scroll area in CSS pixels with a scale of 2, so the offered rect is
        // doubled: top 10 becomes 20, right 100 becomes 200, bottom 200 becomes 400.
        evaluated(activity, "{\"left\":0,\"top\":10,\"right\":100,\"bottom\":200,\"scale\":2}");
        assertEquals(new android.graphics.Rect(0, 20, 200, 400), offered.get(0));
        var session = new android.view.ScrollCaptureSession(new android.view.Surface(new android.graphics.SurfaceTexture(0)), offered.get(0), new android.graphics.Point());
        var started = new ArrayList<String>();
        capture.onScrollCaptureStart(session, new CancellationSignal(), () -> started.add("ready"));
        // The page answers the start script with 120.
        evaluated(activity, "120");
        capture.onScrollCaptureImageRequest(session, new CancellationSignal(), new android.graphics.Rect(0, 100, 200, 300), r -> {});
        // 170.0 is 120 plus the requested top of 100 divided by the scale of 2.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("c.el.scrollTop=170.0"));
        capture.onScrollCaptureEnd(() -> started.add("ended"));
        // Ending the capture restores the scroll position saved at start, then calls the end
        // callback after the start callback.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("c.el.scrollTop=c.start"));
        assertEquals(List.of("ready", "ended"), started);
    }

    @Test
    public void pageHelpers() {
        returning("live");
        // The page helper that defines navigator.share is installed as a document-start script for
        // MainActivity.APP_ORIGINS only.
        assertTrue(Compat.scripts.entrySet().stream().anyMatch(script -> script.getKey().contains("navigator.share")
                && script.getValue().equals(MainActivity.APP_ORIGINS)));
    }

    // A WebView error carrying only a code, with a description built from that code.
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
        /**
         * Null until grant is called; deny only sets denied.
         */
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
        /**
         * Builds the intent from the first accept type only.
         */
        public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType(accept[0]); }
    }
}
