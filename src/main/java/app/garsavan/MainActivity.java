package app.garsavan;

import android.Manifest;
import android.app.role.RoleManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.SystemBarStyle;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.WindowCompat;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.Logger;

import java.util.Objects;
import java.util.Set;

import org.json.JSONObject;

/**
 * Hosts the Garsavan web application in the Capacitor WebView, with its own
 * handling of links, permissions, back navigation, theming and the bundled
 * offline page.
 */
public class MainActivity extends BridgeActivity {

    /** Log tag shared with {@link SiteWebViewClient} and the other helpers. */
    static final String TAG = "Garsavan";

    /** Host and address of the bundled offline page. */
    static final String LOCAL_HOST = "localhost";
    static final String OFFLINE_URL = "https://" + LOCAL_HOST + "/offline.html";

    /**
     * Origins allowed to use the microphone and location inside the WebView.
     * The comparison runs on an exact, normalized origin.
     */
    static final Set<String> SITE_ORIGINS =
            Set.of("https://app.workspace.example");

    /** Hosts allowed to show inside the app; anything else goes to the browser. */
    static final Set<String> APP_ORIGINS =
            Set.of("https://app.workspace.example", "https://hub.workspace.example", "https://demo.workspace.example");

    private final FilePicker filePicker = new FilePicker(this);

    private final Downloads downloads = new Downloads(this);

    private final AssistantLaunch assistantLaunch = new AssistantLaunch();

    /**
     * A non-null value means a role request is in flight.
     */
    private JavaScriptReplyProxy assistantReply;

    /**
     * Returned to the page with the status once the role request ends.
     */
    private int assistantReplyId;

    /** When this activity was created, for the splash time limit. */
    private long launchedAt;

    /** The dismissable splash stays until a page is visible, with a safe ceiling. */
    private static final long SPLASH_LIMIT_MS = 4_000;

    /** The address whose load failed; passed to the recovery page. */
    private String failedUrl;

    private OnBackPressedCallback back;

    /** Set once onCreate has finished setting up the WebView. */
    private boolean ready;

    /** Last time back was pressed on the root page rather than going back in the WebView. */
    private long lastExitPrompt;

    /** Holds the on-screen splash until the page has something to show behind it. */
    private boolean pageShown;

    /** The last external URL handed off, to not open the same link twice. */
    private String lastOutside;

    /** When the last external hand-off happened (repeats inside this window are duplicates). */
    private long lastOutsideAt;

    /** Reply for the page's pending notification request. */
    private JavaScriptReplyProxy pushReply;

    /** The location prompt's only outstanding answer. */
    private GeolocationPermissions.Callback locationCallback;

    /**
     * Passed back with locationCallback when the permission result arrives.
     */
    private String locationOrigin;

    /**
     * The only request waiting on the system microphone dialog.
     */
    private PermissionRequest microphoneRequest;

    /** Custom Tab theme from the page; {@code null} until a theme is applied. */
    private Boolean tabLight = null;

    /**
     * Read only after applyTheme has set tabLight.
     */
    private int tabColor = 0xFF3A3632;

    /**
     * Trusted only when the origin is listed, matches the page now shown in the WebView, and asks
     * for audio capture alone; a request for audio plus video is refused whole.
     */
    private boolean trustedMicrophone(PermissionRequest request) {
        if (bridge == null || bridge.getWebView() == null) return false;
        var page = Uri.parse(Objects.toString(bridge.getWebView().getUrl(), ""));
        var origin = request.getOrigin().toString().replaceAll("/+$", "");
        return SITE_ORIGINS.contains(origin)
                && origin.equals(page.getScheme() + "://" + page.getAuthority())
                && request.getResources().length == 1
                && PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(request.getResources()[0]);
    }

    void requestMicrophone(PermissionRequest request) {
        // Handled on the UI thread.
        runOnUiThread(() -> {
            // Only one microphone request waits on the system dialog at a time; a second one is
            // denied, not queued.
            if (!trustedMicrophone(request) || microphoneRequest != null) {
                request.deny();
                return;
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED) {
                finishMicrophone(request, true);
                return;
            }
            microphoneRequest = request;
            microphonePermission.launch(Manifest.permission.RECORD_AUDIO);
        });
    }

    void cancelMicrophone(PermissionRequest request) {
        // Cleared only if it is the request still waiting; any other request leaves it alone.
        if (microphoneRequest == request) microphoneRequest = null;
    }

    private void finishMicrophone(PermissionRequest request, boolean allowed) {
        // Checked again after the system dialog, because the page may have navigated away while it
        // was open.
        if (allowed && trustedMicrophone(request)) {
            request.grant(new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE});
            return;
        }
        request.deny();
    }

    private final ActivityResultLauncher<Intent> assistantRole =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), ignored -> {
                // Cleared before the reply, so the status call sees no request in flight and a new
                // one can start.
                var reply = assistantReply;
                assistantReply = null;
                if (reply != null) assistantStatus(reply, assistantReplyId);
            });

    private final ActivityResultLauncher<String> notificationPermission =
            registerForActivityResult(
                    new ActivityResultContracts.RequestPermission(),
                    allowed -> {
                        // A pending page request gets its status reply first; only without one
                        // does a grant raise the page event.
                        if (pushReply != null) {
                            Push.status(this, pushReply, true);
                            pushReply = null;
                        } else if (allowed && bridge != null) {
                            bridge.getWebView()
                                    .evaluateJavascript(
                                            "window.dispatchEvent(new Event('garsavan-push-allowed'))",
                                            null);
                        }
                    });

    private final ActivityResultLauncher<String> locationPermission =
            registerForActivityResult(
                    new ActivityResultContracts.RequestPermission(),
                    allowed -> {
                        if (locationCallback != null) {
                            locationCallback.invoke(locationOrigin, allowed, false);
                            locationCallback = null;
                        }
                    });

    private final ActivityResultLauncher<String> microphonePermission =
            registerForActivityResult(
                    new ActivityResultContracts.RequestPermission(),
                    allowed -> {
                        // Cleared before finishing, so a request arriving during finishMicrophone
                        // is not refused as a duplicate.
                        var request = microphoneRequest;
                        microphoneRequest = null;
                        if (request != null) finishMicrophone(request, allowed);
                    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The splash screen must be installed before super.onCreate.
        var splash = SplashScreen.installSplashScreen(this);
        EdgeToEdge.enable(
                this, SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT),
                SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT));
        launchedAt = android.os.SystemClock.uptimeMillis();
        // Runs before super.onCreate, so an assistant launch is already swapped for a plain
        // ACTION_MAIN intent and siteLink below finds no link in it.
        acceptAssistant(getIntent(), savedInstanceState != null);
        super.onCreate(savedInstanceState);
        var appearance = getSharedPreferences("garsavan-appearance", MODE_PRIVATE);
        applyTheme(
                appearance.getString("theme", "dark"),
                appearance.getString("canvas", "#3a3632"));
        // The splash stays until a page is shown or 4000 ms of uptime have passed since launch,
        // whichever comes first.
        splash.setKeepOnScreenCondition(
                () -> !pageShown && android.os.SystemClock.uptimeMillis() - launchedAt < SPLASH_LIMIT_MS);
        // Without a bridge nothing else is set up and ready stays false.
        if (bridge == null) return;

        WebView webView = bridge.getWebView();
        bridge.setWebViewClient(new SiteWebViewClient(bridge, this));
        webView.setWebChromeClient(new SiteChromeClient(bridge, filePicker, this));
        webView.setDownloadListener(downloads);
        enablePasskeys(webView);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        PageChannel.install(this, webView, downloads);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            LongScreenshot.install(getWindow(), webView);
        }

        // The page gets to handle back itself (e.g. closing its own modals);
        // when it does not, the app goes back its own way.
        back = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                bridge.getWebView()
                        .evaluateJavascript(
                                "(function(){try{return !!(window.garsavanBack&&window.garsavanBack());}"
                                        + "catch(e){return false;}})()",
                                result -> {
                                    // The script result arrives as JSON text, so only the string
                                    // "true" counts as handled; a missing handler, a thrown error
                                    // or a falsy return falls back to the app's own back.
                                    if (!"true".equals(result)) goBack();
                                });
            }
        };
        getOnBackPressedDispatcher().addCallback(this, back);

        // A launch link wins over a restored page; without either, the
        // chosen environment's home page loads.
        Uri launchLink = savedInstanceState == null ? siteLink(getIntent()) : null;
        String restoredPage =
                savedInstanceState == null
                        ? null
                        : Links.inApp(savedInstanceState.getString(SAVED_PAGE));
        // A launch link wins over a restored page; both null means the environment's home page.
        String start = launchLink == null ? restoredPage : Links.inApp(launchLink.toString());
        SharedPreferences defaults = getSharedPreferences("garsavan", MODE_PRIVATE);
        String environment = defaults.getString("environment", "live");
        webView.loadUrl(
                start != null
                        ? start
                        : "demo".equals(environment)
                                ? "https://demo.workspace.example/"
                                : "https://app.workspace.example/");

        // First launch only: once chosen, the preference is not asked again.
        if (start == null && !defaults.contains("environment")) {
            new android.app.AlertDialog.Builder(this)
                    .setTitle("Choose Garsavan Environment")
                    .setItems(
                            new String[] {"Live · Your Real Workspace", "Demo · Simulated Product"},
                            (ignored, choice) -> selectEnvironment(choice == 1 ? "demo" : "live", false))
                    .setCancelable(false)
                    .show();
        }
        ready = true;
    }

    /** Stores the chosen environment and loads its home page, optionally after a confirmation. */
    void selectEnvironment(String value, boolean confirm) {
        // Any value other than "live" or "demo" is ignored.
        if (!value.equals("live") && !value.equals("demo")) return;
        Runnable change = () -> {
            getSharedPreferences("garsavan", MODE_PRIVATE).edit().putString("environment", value).apply();
            if (bridge != null) {
                WebView web = bridge.getWebView();
                web.stopLoading();
                // Set before the load, so onPageShown clears the history once the new home page
                // appears.
                clearEnvironmentHistory = true;
                web.loadUrl(value.equals("demo") ? "https://demo.workspace.example/" : "https://app.workspace.example/");
            }
        };
        runOnUiThread(
                () -> {
                    if (!confirm) {
                        change.run();
                        return;
                    }
                    new android.app.AlertDialog.Builder(this)
                            .setTitle(value.equals("demo") ? "Switch to Demo?" : "Switch to Live?")
                            .setMessage(
                                    value.equals("demo")
                                            ? "Demo uses simulated data. Your Live account stays separate."
                                            : "Live uses your real account, models and workspace.")
                            .setPositiveButton("Switch", (dialog, action) -> change.run())
                            .setNegativeButton("Cancel", null)
                            .show();
                });
    }

    /** Bundle key of the page restored after the activity is re-created. */
    private static final String SAVED_PAGE = "garsavan.page";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        String page = bridge == null ? null : bridge.getWebView().getUrl();
        // Only in-app pages outside the API are restored.
        if (page != null && Links.inApp(page) != null && !page.contains("/api/")) {
            outState.putString(SAVED_PAGE, page);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        inForeground = true;
        askForNotificationsOnce();
        notifyAssistant();
    }

    void requestLocation(String origin, GeolocationPermissions.Callback answer) {
        // A null origin becomes "", which is not listed, so it is denied.
        String normalized = origin == null ? "" : origin.replaceAll("/+$", "");
        if (!SITE_ORIGINS.contains(normalized)) {
            answer.invoke(origin, false, false);
            return;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            answer.invoke(origin, true, false);
            return;
        }
        // A prompt still waiting is answered "no" before it is replaced, so every callback gets
        // exactly one answer.
        if (locationCallback != null) locationCallback.invoke(locationOrigin, false, false);
        locationCallback = answer;
        locationOrigin = origin;
        locationPermission.launch(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Whether this activity has already considered asking for notifications. */
    private boolean askedForNotifications;

    private void askForNotificationsOnce() {
        // No prompt until an environment is stored, and never for demo; onPageShown calls again
        // after the first choice.
        boolean chosenLive =
                getSharedPreferences("garsavan", MODE_PRIVATE).contains("environment")
                        && !"demo"
                                .equals(
                                        getSharedPreferences("garsavan", MODE_PRIVATE)
                                                .getString("environment", "live"));
        // Below API 33, notifications need no runtime permission.
        if (!chosenLive || askedForNotifications || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }
        // Returns before setting the flag, so a permission granted now is checked again on each
        // resume.
        if (Push.allowed(this)) return;
        askedForNotifications = true;
        var prefs = getSharedPreferences("garsavan", MODE_PRIVATE);
        if (prefs.getBoolean("asked_notifications", false)) {
            // Asked once before; not again.
            return;
        }
        // Written before the dialog is launched, so the prompt counts as asked even if the process
        // dies while it is open.
        prefs.edit().putBoolean("asked_notifications", true).apply();
        notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS);
    }

    @Override
    public void onPause() {
        // Cleared before super.onPause, so nothing reads the flag as true during pausing.
        inForeground = false;
        super.onPause();
    }

    void enableNotifications(JavaScriptReplyProxy result) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !Push.allowed(this)) {
            pushReply = result;
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS);
            return;
        }
        Push.status(this, result, true);
    }

    /** Handles assistant launches and site links arriving at the running activity. */
    @Override
    protected void onNewIntent(Intent intent) {
        // The assistant launch hands super the replacement MAIN intent, so the bridge never acts
        // on the assistant action; this path runs even before ready is set.
        if (acceptAssistant(intent, false)) {
            super.onNewIntent(getIntent());
            notifyAssistant();
            return;
        }
        super.onNewIntent(intent);
        // Links that arrive before onCreate has finished, or when it returned early without a
        // bridge, are ignored.
        if (!ready) return;
        setIntent(intent);
        Uri link = siteLink(intent);
        if (link != null) openInApp(link.toString());
    }

    private boolean acceptAssistant(Intent intent, boolean restored) {
        if (intent == null
                || !assistantLaunch.request(
                        intent.getAction(), restored || (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0,
                        android.os.SystemClock.elapsedRealtime())) {
            return false;
        }
        setIntent(new Intent(this, MainActivity.class).setAction(Intent.ACTION_MAIN));
        return true;
    }

    private void notifyAssistant() {
        if (bridge != null && bridge.getWebView() != null) {
            bridge.getWebView().evaluateJavascript("window.GarsavanAssistant?.ready()", null);
        }
    }

    void assistantReady(WebView view, JavaScriptReplyProxy reply) {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;
        // The assistant opens only on the live workspace.
        boolean liveWorkspace = Links.isWorkspace(view.getUrl()) && view.getUrl().startsWith("https://app.workspace.example/");
        if (assistantLaunch.take(
                inForeground, liveWorkspace, android.os.SystemClock.elapsedRealtime())) {
            reply.postMessage("{\"type\":\"assistant-open\"}");
        }
    }

    void assistantStatus(JavaScriptReplyProxy reply, int id) {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;
        boolean available;
        boolean selected;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10+ reports the assistant through its role.
            var roles = getSystemService(RoleManager.class);
            available = roles != null && roles.isRoleAvailable(RoleManager.ROLE_ASSISTANT);
            selected = available && roles.isRoleHeld(RoleManager.ROLE_ASSISTANT);
        } else {
            // Older versions keep the chosen assistant in secure settings.
            available = new Intent(Settings.ACTION_VOICE_INPUT_SETTINGS).resolveActivity(getPackageManager()) != null;
            // Before Android 10 the assistant is kept as a flattened component name; a missing
            // value gives "", which unflattens to null and so counts as not selected.
            var current = android.content.ComponentName.unflattenFromString(
                    Objects.toString(Settings.Secure.getString(getContentResolver(),
                            "assistant"), ""));
            selected = current != null && getPackageName().equals(current.getPackageName());
        }
        // Only an int and two booleans are inserted, so no JSON quoting is needed.
        reply.postMessage(
                "{\"type\":\"assistant-status\",\"id\":" + id +
                        ",\"available\":" + available + ",\"selected\":" + selected + "}");
    }

    void chooseAssistant(JavaScriptReplyProxy reply, int id) {
        // One role request at a time, and only while in the foreground.
        if (!inForeground || assistantReply != null) {
            assistantStatus(reply, id);
            return;
        }
        Intent intent = new Intent(Settings.ACTION_VOICE_INPUT_SETTINGS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            var roles = getSystemService(RoleManager.class);
            if (roles == null || !roles.isRoleAvailable(RoleManager.ROLE_ASSISTANT)) {
                assistantStatus(reply, id);
                return;
            }
            // When the role is already held, the voice input settings screen opens instead, so
            // another assistant can be chosen.
            if (!roles.isRoleHeld(RoleManager.ROLE_ASSISTANT)) {
                intent = roles.createRequestRoleIntent(RoleManager.ROLE_ASSISTANT);
            }
        }
        // Stored before launch; the result callback replies with this id.
        assistantReply = reply;
        assistantReplyId = id;
        try {
            assistantRole.launch(intent);
        } catch (android.content.ActivityNotFoundException | SecurityException e) {
            // Cleared on failure, so later requests are not refused as busy.
            assistantReply = null;
            assistantStatus(reply, id);
            Toast.makeText(this, "Open Android's Default Apps settings to select an assistant.", Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Opens an in-app address, letting an open workspace route to it without
     * a reload; otherwise the address is loaded.
     */
    void openInApp(String link) {
        String target = Links.inApp(link);
        if (target == null) return;
        WebView webView = bridge.getWebView();
        String current = webView.getUrl();
        if (current != null && Links.isWorkspace(current) && Links.isWorkspace(target)) {
            webView.evaluateJavascript(
                    "(function(){try{return !!(window.garsavanRoute&&window.garsavanRoute("
                            + JSONObject.quote(target)
                            + "));}catch(e){return false;}})()",
                    result -> {
                        // Loaded normally unless the page reports that it routed the address
                        // itself.
                        if (!"true".equals(result)) webView.loadUrl(target);
                    });
            return;
        }
        webView.loadUrl(target);
    }

    /** Puts a non-Garsavan web address in the browser rather than dropping its tap. */
    void openOutside(String link) {
        var kind = Links.classify(link);
        if (kind == Links.Kind.APP) {
            openInApp(link);
            return;
        }
        // Blocked links are dropped with no feedback.
        if (kind == Links.Kind.BLOCKED) return;

        long now = android.os.SystemClock.uptimeMillis();
        // The same link tapped again within 1500 ms is dropped; a different link always passes.
        if (link.equals(lastOutside) && now - lastOutsideAt < OUTSIDE_REPEAT_MS) {
            return;
        }
        lastOutside = link;
        lastOutsideAt = now;

        var uri = Uri.parse(link);
        if (kind == Links.Kind.SCHEME) {
            try {
                startActivity(
                        new Intent(Intent.ACTION_VIEW, uri)
                                .addCategory(Intent.CATEGORY_BROWSABLE));
            } catch (android.content.ActivityNotFoundException e) {
                Toast.makeText(this, R.string.no_app_for_link, Toast.LENGTH_SHORT).show();
            }
            return;
        }

        // A Custom Tab themed like the page, in the Custom Tabs provider if
        // there is one, else in the default browser.
        var light =
                Objects.requireNonNullElse(
                        tabLight,
                        (getResources().getConfiguration().uiMode
                                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                                != android.content.res.Configuration.UI_MODE_NIGHT_YES);
        var intent =
                new CustomTabsIntent.Builder()
                        .setShowTitle(true)
                        .setShareState(CustomTabsIntent.SHARE_STATE_ON)
                        .setColorScheme(
                                light
                                        ? CustomTabsIntent.COLOR_SCHEME_LIGHT
                                        : CustomTabsIntent.COLOR_SCHEME_DARK)
                        .setDefaultColorSchemeParams(
                                new CustomTabColorSchemeParams.Builder()
                                        .setToolbarColor(tabLight != null ? tabColor : light ? 0xFFFAF7F0 : 0xFF3A3632)
                                        .setNavigationBarColor(tabLight != null ? tabColor : light ? 0xFFFAF7F0 : 0xFF3A3632)
                                        .build())
                        .build();
        // Prefers the Custom Tabs provider; without one, the default browser is pinned instead.
        String browser = CustomTabsClient.getPackageName(this, null);
        if (browser == null) browser = defaultBrowser();
        // With no browser found, no package is set and Android resolves the link itself.
        if (browser != null) intent.intent.setPackage(browser);
        try {
            intent.launchUrl(this, uri);
        } catch (android.content.ActivityNotFoundException | SecurityException e) {
            Logger.warn(TAG, "No browser for a link: " + e.getMessage());
            Toast.makeText(this, R.string.no_browser, Toast.LENGTH_SHORT).show();
        }
    }

    private String defaultBrowser() {
        // The probe address only finds the app that handles web links; it is never opened.
        var probe = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        var chosen = getPackageManager().resolveActivity(probe, PackageManager.MATCH_DEFAULT_ONLY);
        if (chosen != null
                && chosen.activityInfo != null
                && !"android".equals(chosen.activityInfo.packageName)
                && !getPackageName().equals(chosen.activityInfo.packageName)) {
            return chosen.activityInfo.packageName;
        }
        // The "ask every time" resolver is no good to skip a chooser with,
        // but if it is all there is, at least try the first real app.
        for (var candidate : getPackageManager().queryIntentActivities(probe, 0)) {
            if (candidate.activityInfo != null
                    && !getPackageName().equals(candidate.activityInfo.packageName)) {
                return candidate.activityInfo.packageName;
            }
        }
        return null;
    }

    /**
     * Applies the page's theme to the system bars, the window background and
     * Custom Tabs, and stores it for the next launch.
     */
    void applyTheme(String theme, String canvas) {
        boolean light = "light".equals(theme);
        int argb;
        try {
            argb = Color.parseColor(canvas);
        } catch (IllegalArgumentException | StringIndexOutOfBoundsException unused) {
            // An unparsable or empty canvas falls back to the theme's own colour.
            argb = light ? 0xFFFAF7F0 : "oled".equals(theme) ? 0xFF000000 : 0xFF3A3632;
        }
        // Alpha is forced opaque: "#80102030" becomes 0xFF102030 and is stored as "#102030".
        int color = argb | 0xFF000000;
        tabLight = light;
        tabColor = color;
        getSharedPreferences("garsavan-appearance", MODE_PRIVATE)
                .edit()
                .putString("theme", light ? "light" : "oled".equals(theme) ? "oled" : "dark")
                .putString("canvas", String.format(java.util.Locale.ROOT, "#%06X", color & 0xFFFFFF))
                .apply();
        // Window and view calls must run on the UI thread.
        runOnUiThread(
                () -> {
                    var controls = WindowCompat.getInsetsController(
                            getWindow(), getWindow().getDecorView());
                    controls.setAppearanceLightStatusBars(light);
                    controls.setAppearanceLightNavigationBars(light);
                    getWindow().getDecorView().setBackgroundColor(color);
                    if (bridge != null) bridge.getWebView().setBackgroundColor(color);
                });
    }

    /** The in-app part of a launch {@code intent}, or {@code null}. */
    static Uri siteLink(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return null;
        // An intent replayed from recents is not treated as a fresh link.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) return null;
        Uri uri = intent.getData();
        return uri != null && isSite(uri) && Links.inApp(uri.toString()) != null ? uri : null;
    }

    /** Accepts only an exact HTTPS origin, never a prefix-shaped lookalike. */
    static boolean isSite(Uri uri) {
        return "https".equals(uri.getScheme())
                && APP_ORIGINS.contains("https://" + uri.getHost());
    }

    /** Whether a URL is served from the bundled local origin. */
    static boolean isLocal(String url) {
        // The trailing slash keeps a host that only starts with "localhost" from matching.
        return url != null && url.startsWith("https://" + LOCAL_HOST + "/");
    }

    /** Turns on WebAuthn (passkeys) in the WebView where it is supported. */
    private static void enablePasskeys(WebView view) {
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_AUTHENTICATION)) {
            WebSettingsCompat.setWebAuthenticationSupport(
                    view.getSettings(), WebSettingsCompat.WEB_AUTHENTICATION_SUPPORT_FOR_APP);
            Logger.info(TAG, "Passkeys: on");
            return;
        }
        Logger.warn(TAG, "Passkeys: this Android System WebView is too old");
    }

    /** Set on an environment switch, so the next page clears the history. */
    private boolean clearEnvironmentHistory;

    /** Whether the offline page is loading after a failed navigation. */
    private boolean offlinePending;

    void onPageShown(WebView view, String url) {
        // Cleared on the first non-local page after a switch, so back cannot return to the
        // previous environment; the environment is stored by then, so notifications may now be
        // asked for.
        if (clearEnvironmentHistory && !isLocal(url)) {
            // History of the previous environment is dropped.
            view.clearHistory();
            clearEnvironmentHistory = false;
            askForNotificationsOnce();
        }
        // While the offline page is pending, a non-local page, such as the failed one, does not
        // reveal the view; only the local offline page ends the pending state.
        if (offlinePending && !isLocal(url)) return;
        offlinePending = false;
        pageShown = true;
        view.setAlpha(1f);
    }

    /** Show the bundled recovery document, hiding the request's error page. */
    void onPageFailed(WebView view, Uri failed) {
        // Alpha 0 hides the WebView's own error page until the offline page is shown; the 3000 ms
        // timer shows the view again either way.
        failedUrl = failed.toString();
        offlinePending = true;
        view.setAlpha(0f);
        // Show the view again if the offline page has not appeared by then.
        view.postDelayed(
                () -> {
                    offlinePending = false;
                    view.setAlpha(1f);
                },
                3_000);
        // The failed address is encoded as one query value; "&offline=1" is added only when no
        // network offers internet.
        view.loadUrl(
                OFFLINE_URL + "?to=" + Uri.encode(failedUrl) + (isOnline() ? "" : "&offline=1"));
    }

    /** Repeat the request that failed, leaving the recovery page out of history. */
    void retry(WebView view, String target) {
        var history = view.copyBackForwardList();
        int current = history.getCurrentIndex();
        // Returns to the existing entry for the same document, fragments ignored, instead of
        // loading a second copy.
        if (current > 0 && sameDocument(history.getItemAtIndex(current - 1).getUrl(), target)) {
            view.goBack();
            return;
        }
        view.loadUrl(target);
    }

    /**
     * Goes back in the WebView, stepping over local offline entries. At the
     * root, a second press within {@link #EXIT_CONFIRM_MS} closes the activity.
     */
    private void goBack() {
        WebView web = bridge.getWebView();
        var history = web.copyBackForwardList();
        // Example: history [A, offline, offline] with the current index at 2 starts the search at
        // 0 and lands on A with goBackOrForward(-2). Local entries are skipped only when the
        // current page is itself local.
        int index = history.getCurrentIndex() - 1;
        var current = history.getCurrentIndex() >= 0 ? history.getItemAtIndex(history.getCurrentIndex()) : null;
        if (current != null && isLocal(current.getUrl())) {
            index = history.getCurrentIndex() - 2;
            while (index >= 0 && isLocal(history.getItemAtIndex(index).getUrl())) index--;
        }
        if (index >= 0) {
            web.goBackOrForward(index - history.getCurrentIndex());
            return;
        }
        long now = android.os.SystemClock.uptimeMillis();
        // A second press at root within 2000 ms closes the activity; otherwise the press only
        // shows the hint.
        if (now - lastExitPrompt < EXIT_CONFIRM_MS) {
            finish();
            return;
        }
        lastExitPrompt = now;
        Toast.makeText(this, R.string.press_back_again, Toast.LENGTH_SHORT).show();
    }

    /** Cooldown for repeat external-link taps, ms. */
    private static final long OUTSIDE_REPEAT_MS = 1_500;

    private static final long EXIT_CONFIRM_MS = 2_000;

    private static boolean sameDocument(String current, String requested) {
        return current != null
                && requested != null
                && stripFragment(current).equals(stripFragment(requested));
    }

    /**
     * Static and volatile, so it is shared by every instance and can be read from other threads.
     */
    static volatile boolean inForeground;

    private static String stripFragment(String url) {
        int idx = url.indexOf('#');
        return idx < 0 ? url : url.substring(0, idx);
    }

    /** Whether the active network offers internet access. */
    boolean isOnline() {
        var connectivity = getSystemService(android.net.ConnectivityManager.class);
        var network = connectivity == null ? null : connectivity.getActiveNetwork();
        var capabilities = network == null ? null : connectivity.getNetworkCapabilities(network);
        // Only the INTERNET capability is checked, not whether the connection was validated.
        return capabilities != null
                && capabilities.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /** The URL the current offline state was triggered by, or {@code null}. */
    String failedUrl() {
        return failedUrl;
    }

    void onHistoryChanged(WebView view) {}
}
