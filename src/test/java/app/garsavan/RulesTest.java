/*
 * Drives MainActivity under Robolectric, with the shadows named in @Config standing in for device
 * features, compat checks and settings, to pin down the rules the app's jobs rely on and the cases
 * they refuse. Helpers from Device and JobsTest start or return an activity, show pages, send page
 * messages, idle the looper, answer dialogs and build requests and errors, so each test reads as a
 * short scenario. Static helpers such as Links, PageChannel, Downloads and FilePicker are checked
 * directly with fixed inputs and expected outputs. Each test builds its own activity.
 */
package app.garsavan;

import android.content.Intent;
import android.os.VibrationEffect;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static app.garsavan.Device.*;
import static app.garsavan.JobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The rules the jobs rest on, and their refusals. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.Features.class, Device.Compat.class, Device.Settings.class},
        instrumentedPackages = "androidx.webkit")
public class RulesTest {

    @Test
    public void links() {
        // Host case is not significant: an http link with an uppercased app host still counts as
        // APP.
        assertEquals(Links.Kind.APP, Links.classify("http://HUB.workspace.example/x"));
        assertEquals(Links.Kind.WEB, Links.classify("https://demo.workspace.example/developers/api/keys"));
        assertEquals(Links.Kind.WEB, Links.classify("https://www.workspace.example/"));
        // A host that merely starts with the app host but ends in another domain is EXTERNAL, so
        // the match is on the whole host, not a prefix.
        assertEquals(Links.Kind.EXTERNAL, Links.classify("https://app.workspace.example.evil.example/"));
        assertEquals(Links.Kind.SCHEME, Links.classify("tel:+100"));
        // A scheme with no slashes, and intent: links, are blocked outright rather than parsed.
        assertEquals(Links.Kind.BLOCKED, Links.classify("https:app.workspace.example"));
        assertEquals(Links.Kind.BLOCKED, Links.classify("intent://x#Intent;end"));
        // A protocol-relative target, one with dot segments, or no target at all each fall back to
        // the LIVE root.
        assertEquals(LIVE, Links.inApp("https://app.workspace.example/return?to=%2F%2Fevil.example"));
        assertEquals(LIVE, Links.inApp("https://app.workspace.example/return?to=%2Fa%2F..%2Fb"));
        assertEquals(LIVE, Links.inApp("https://app.workspace.example/return"));
        // A demo link keeps its target, moved onto the DEMO base, even when it arrived over http.
        assertEquals(DEMO + "return?to=%2Fa", Links.inApp("http://demo.workspace.example/return?to=%2Fa"));
        assertNull(Links.inApp("https://workspace.example/"));
        // Only live pages other than signin count as workspace pages; the same path on the demo
        // host does not.
        assertTrue(Links.isWorkspace(LIVE + "doc/1"));
        assertFalse(Links.isWorkspace(LIVE + "signin"));
        assertFalse(Links.isWorkspace(DEMO + "doc/1"));
    }

    @Test
    public void restoredAndReplayedLinks() {
        // A deep link is not reloaded when the activity is recreated: the restored activity loads
        // the LIVE root instead.
        var controller = start(Launch.intent(LIVE + "api/export"));
        controller.recreate();
        assertEquals(LIVE, shadowOf(web(controller.get())).getLastLoadedUrl());
        // An intent replayed from recents carries FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY and also
        // opens the root, not the stale link.
        var replayed = Launch.intent(LIVE + "doc/1").addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        assertEquals(LIVE, shadowOf(web(start(replayed).get())).getLastLoadedUrl());
    }

    @Test
    public void outsideLinks() {
        MainActivity activity = returning("live");
        // With activity checking on, Robolectric throws when no activity resolves the intent, so
        // the geo link ends in the no-app toast and starts nothing.
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.openOutside("geo:0,0?q=office");
        assertEquals(activity.getString(R.string.no_app_for_link), ShadowToast.getTextOfLatestToast());
        shadowOf(activity.getApplication()).checkActivities(false);
        // Three opens of one link: the second, straight after the first, is dropped; the third,
        // 1.5 s later, goes through, so exactly two activities are queued.
        activity.openOutside("https://elsewhere.example/");
        activity.openOutside("https://elsewhere.example/");
        ShadowSystemClock.advanceBy(Duration.ofMillis(1_500));
        activity.openOutside("https://elsewhere.example/");
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void messageBounds() {
        // "AAAA" decodes to 3 bytes, within a limit of 3; eight characters decode to 6 bytes, over
        // a limit of 5, and throw.
        assertEquals(3, PageChannel.decode("AAAA", 3).length);
        assertThrows(IllegalArgumentException.class, () -> PageChannel.decode("AAAAAAAA", 5));
        MainActivity activity = returning("live");
        // One character over MAX_MESSAGE_CHARS is refused before parsing, with a toast.
        send(activity, "x".repeat(PageChannel.MAX_MESSAGE_CHARS + 1));
        assertEquals("That's too large to save or share from the app.", ShadowToast.getTextOfLatestToast());
        send(activity, "{\"type\":\"share\",\"files\":[{\"name\":\"a.png\",\"mime\":\"image/png\",\"data\":\"AQ==\"},"
                + "{\"name\":\"a.txt\",\"mime\":\"text/plain\",\"data\":\"AQ==\"}]}");
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("*/*", shared.getType());
        // A single file keeps its own type and is sent with ACTION_SEND.
        send(activity, "{\"type\":\"share\",\"files\":[{\"name\":\"a.txt\",\"mime\":\"text/plain\",\"data\":\"AQ==\"}]}");
        shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("text/plain", shared.getType());
    }

    @Test
    public void hapticGapAndClamping() throws Exception {
        MainActivity activity = returning("live");
        var vibrator = shadowOf(activity.getSystemService(android.os.VibratorManager.class).getDefaultVibrator());
        vibrator.setSupportedPrimitives(List.of(VibrationEffect.Composition.PRIMITIVE_CLICK));
        // Clears the static time of the last effect so effects from earlier tests don't block this
        // one.
        ReflectionHelpers.setStaticField(Haptics.class, "last", 0L);
        // A scale of 1.7 is clamped down to 1.
        Haptics.play(activity, web(activity), new JSONObject("{\"kind\":\"primitive\",\"primitive\":\"CLICK\",\"scale\":1.7}"));
        assertEquals(1f, vibrator.getPrimitiveSegmentsInPrimitiveEffects().get(0).scale, 0f);
        // Only 11 ms after the click, the 30 ms oneshot is dropped by the gap between effects.
        ShadowSystemClock.advanceBy(Duration.ofMillis(11));
        Haptics.play(activity, web(activity), new JSONObject("{\"kind\":\"oneshot\",\"ms\":30}"));
        assertNotEquals(30, vibrator.getMilliseconds());
        // At 23 ms the gap has passed, and a 0 ms oneshot is raised to the 1 ms minimum.
        ShadowSystemClock.advanceBy(Duration.ofMillis(12));
        Haptics.play(activity, web(activity), new JSONObject("{\"kind\":\"oneshot\",\"ms\":0}"));
        assertEquals(1, vibrator.getMilliseconds());
    }

    @Test
    public void fileNamesAndTypes() {
        // Separators and the colon become underscores, so the name cannot leave the download
        // folder.
        assertEquals("_a_b_c.txt", Downloads.safeName("../a/b:c.txt", "text/plain"));
        // A name that is blank or only dots becomes "download" with the extension taken from the
        // MIME type.
        assertEquals("download.png", Downloads.safeName(" ..", "image/png"));
        // A 300-character base is cut to 120 characters and the extension is kept.
        assertEquals(120 + ".pdf".length(), Downloads.safeName("n".repeat(300) + ".pdf", "application/pdf").length());
        // Any image MIME type or image extension, in any case, counts; an empty list or one of
        // blanks and other extensions does not.
        assertTrue(FilePicker.acceptsImages(new String[] {"application/pdf", "image/png"}));
        assertTrue(FilePicker.acceptsImages(new String[] {".JPG"}));
        assertFalse(FilePicker.acceptsImages(new String[] {"", ".pdf"}));
        assertFalse(FilePicker.acceptsImages(new String[0]));
    }

    @Test
    public void assistantWindow() {
        var launch = new AssistantLaunch();
        // Only ACTION_ASSIST is accepted; a request made with true is answered at once and leaves
        // nothing for take.
        assertFalse(launch.request(Intent.ACTION_MAIN, false, 0));
        assertTrue(launch.request(Intent.ACTION_ASSIST, true, 0));
        assertFalse(launch.take(true, true, 1));
        launch.request(Intent.ACTION_ASSIST, false, 0);
        // take succeeds only with both flags true and no later than OPEN_WINDOW_MS, and only once
        // per request.
        assertFalse(launch.take(false, true, 1));
        assertFalse(launch.take(true, false, 1));
        assertTrue(launch.take(true, true, AssistantLaunch.OPEN_WINDOW_MS));
        assertFalse(launch.take(true, true, AssistantLaunch.OPEN_WINDOW_MS));
        launch.request(Intent.ACTION_ASSIST, false, 0);
        // A take after the window fails and also drops the request, so a later in-window take
        // fails too.
        assertFalse(launch.take(true, true, AssistantLaunch.OPEN_WINDOW_MS + 1));
        assertFalse(launch.take(true, true, 1));
    }

    @Test
    public void microphoneAndLocationChecks() {
        MainActivity activity = returning("live");
        show(activity, LIVE + "call");
        var both = new Permission(LIVE, PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        var other = new Permission(DEMO, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        var first = new Permission(LIVE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        var second = new Permission(LIVE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        for (var request : List.of(both, other, first, second)) activity.requestMicrophone(request);
        idle();
        // Audio with video, a request from an origin other than the shown page, and a second
        // request while one is pending are each denied; only the first waits for an answer.
        assertTrue(both.denied && other.denied && second.denied && !first.denied);
        activity.cancelMicrophone(first);
        var third = new Permission(LIVE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        activity.requestMicrophone(third);
        idle();
        show(activity, DEMO);
        answer(activity, true);
        // After the page moves to another origin, a granting answer still denies the waiting
        // request, and the cancelled one is never answered.
        assertTrue(third.denied && first.granted == null);
        var answers = new ArrayList<String>();
        // The same origin with or without a trailing slash shares one prompt, and one refusal
        // reaches both callbacks in order.
        activity.requestLocation("https://app.workspace.example/", (origin, allow, retain) -> answers.add("first " + allow));
        activity.requestLocation("https://app.workspace.example", (origin, allow, retain) -> answers.add("second " + allow));
        answer(activity, false);
        assertEquals(List.of("first false", "second false"), answers);
    }

    @Test
    public void offlineAndBackWalks() {
        MainActivity activity = returning("live");
        WebView web = web(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        var connectivity = activity.getSystemService(android.net.ConnectivityManager.class);
        var internet = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet);
        show(activity, LIVE + "a");
        // Online, an unknown error is the page's; a timeout shows the offline page without offline=1.
        client.onReceivedError(web, request(LIVE + "b"), error(WebViewClient.ERROR_UNKNOWN));
        // The load stays on the LIVE root: an unknown error does not switch to the offline page.
        assertEquals(LIVE, shadowOf(web).getLastLoadedUrl());
        client.onReceivedError(web, request(LIVE + "b"), error(WebViewClient.ERROR_TIMEOUT));
        // The failed target travels URL-encoded in the to parameter.
        String offline = "https://localhost/offline.html?to=https%3A%2F%2Fapp.workspace.example%2Fb";
        assertEquals(offline, shadowOf(web).getLastLoadedUrl());
        // Two history entries for the offline page, one with a fragment, so back must skip both.
        show(activity, offline);
        show(activity, offline + "#again");
        // Retry loads a target that has no entry of its own.
        assertTrue(client.shouldOverrideUrlLoading(web, request(LIVE + "b")));
        assertEquals(LIVE + "b", shadowOf(web).getLastLoadedUrl());
        // Back from the offline entries lands on the page before them.
        activity.getOnBackPressedDispatcher().onBackPressed();
        evaluated(activity, "false");
        // Back skips both offline entries and lands on the page shown before the failure.
        assertEquals(LIVE + "a", web.getUrl());
    }

    @Test
    public void localServerRefusals() {
        MainActivity activity = returning("live");
        WebView web = web(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A path escaping the served folder and a missing file both get 404; the root is served as
        // HTML; requests to the app host are not intercepted.
        assertEquals(404, client.shouldInterceptRequest(web, request("https://localhost/../capacitor.config.json")).getStatusCode());
        assertEquals(404, client.shouldInterceptRequest(web, request("https://localhost/missing.html")).getStatusCode());
        assertEquals("text/html", client.shouldInterceptRequest(web, request("https://localhost/")).getMimeType());
        assertNull(client.shouldInterceptRequest(web, request(LIVE + "offline.html")));
    }
}
