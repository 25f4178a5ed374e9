package app.garsavan;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start, not a test: plays Android and the device (the WebView package), starts
 * MainActivity with a MAIN intent, or a VIEW intent for -Dlink=..., and prints what it loaded and
 * showed. Run only when named: mvn test -Dtest=Launch [-Dlink=https://...].
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /** The device's WebView package, whose version Capacitor's Bridge reads when it starts. */
    static void deviceWebView() {
        var webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.200";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    /** The launcher's intent, or Android's VIEW intent for a link. */
    static Intent intent(String link) {
        return link == null || link.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }

    @Test
    public void start() {
        deviceWebView();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent(System.getProperty("link")))
                .setup().get();
        WebView webView = activity.getBridge().getWebView();
        System.out.println("Loaded: " + shadowOf(webView).getLastLoadedUrl());
        var dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog alert && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(alert).getTitle());
        }
    }
}
