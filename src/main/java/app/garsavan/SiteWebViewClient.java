package app.garsavan;

import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

/**
 * Serves the shell's own pages, decides which links belong to the page and
 * which belong to other apps, and reports page load failures.
 */
final class SiteWebViewClient extends BridgeWebViewClient {
    private final MainActivity activity;

    SiteWebViewClient(Bridge bridge, MainActivity activity) {
        super(bridge);
        this.activity = activity;
    }

    // Requests to https://localhost are served from the bundled "public"
    // assets; everything else goes to the network.
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        if (!"localhost".equals(url.getHost()) || !"https".equals(url.getScheme())) return null;
        return local(url.getPath());
    }

    private WebResourceResponse local(String path) {
        // An empty or root path serves the offline page.
        if (path == null || path.isEmpty() || path.equals("/")) path = "/offline.html";
        // Paths that could climb out of the asset folder are refused.
        if (path.contains("..")) return notFound();
        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        try {
            // Asset paths start with "/", so this reads from the "public" folder. WebView reads
            // and closes the stream.
            InputStream data = activity.getAssets().open("public" + path);
            // no-store makes WebView fetch these pages from assets every time instead of from its
            // cache. Unknown extensions are served as application/octet-stream.
            return new WebResourceResponse(mime == null ? "application/octet-stream" : mime,
                    "utf-8", 200, "OK", Map.of("Cache-Control", "no-store"), data);
        } catch (IOException e) {
            return notFound();
        }
    }

    private static WebResourceResponse notFound() {
        // An empty 404 stops the request from falling through to the network.
        return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found",
                Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Subframe navigations are never intercepted.
        if (!request.isForMainFrame()) return false;
        String url = request.getUrl().toString();
        // Leaving a local page for a remote address goes through retry instead of loading the
        // address directly.
        if (MainActivity.isLocal(view.getUrl()) && !MainActivity.isLocal(url)) {
            activity.retry(view, url);
            return true;
        }
        // Local pages stay in the WebView.
        if (MainActivity.isLocal(url)) return false;
        return switch (Links.classify(url)) {
            case APP -> {
                // Load the in-app address instead when it differs from the link.
                String inApp = Links.inApp(url);
                // Comparing with and without a trailing slash avoids reloading an address that
                // already is the in-app one. A null result keeps the original load.
                if (inApp != null && !inApp.equals(url) && !inApp.equals(url + "/")) {
                    view.loadUrl(inApp);
                    yield true;
                }
                yield false;
            }
            case WEB, EXTERNAL, SCHEME -> {
                activity.openOutside(url);
                yield true;
            }
            // Any other classification cancels the navigation.
            default -> true;
        };
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
        super.onPageCommitVisible(view, url);
        activity.onPageShown(view, url);
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        // Client-side navigation (pushState, replaceState) lands here too and
        // never reaches shouldOverrideUrlLoading.
        super.doUpdateVisitedHistory(view, url, isReload);
        activity.onHistoryChanged(view);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Only a failed main-frame load of a remote page counts.
        if (!request.isForMainFrame()) return;
        // Failures of local pages are ignored, so a broken local page never triggers onPageFailed.
        if (MainActivity.isLocal(request.getUrl().toString())) return;
        // Error codes not listed here are ignored.
        switch (error.getErrorCode()) {
            case ERROR_FAILED_SSL_HANDSHAKE, ERROR_TIMEOUT, ERROR_IO,
                 ERROR_CONNECT, ERROR_HOST_LOOKUP ->
                    activity.onPageFailed(view, request.getUrl());
            case ERROR_UNKNOWN -> {
                // An unknown error only counts when the device is offline.
                if (!activity.isOnline()) {
                    activity.onPageFailed(view, request.getUrl());
                }
            }
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
        // HTTP errors are left to the page.
    }
}
