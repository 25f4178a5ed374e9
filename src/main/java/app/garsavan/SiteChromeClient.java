/*
 * Routes the WebView's permission and file-chooser callbacks. Microphone requests, their
 * cancellation and geolocation prompts go straight to the activity. File choosing is split between
 * the app's own picker and the chooser inherited from Capacitor.
 */
package app.garsavan;

import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;

/**
 * Hands the page's access requests to the activity.
 */
final class SiteChromeClient extends BridgeWebChromeClient {
    private final FilePicker filePicker;
    private final MainActivity activity;

    SiteChromeClient(Bridge bridge, FilePicker filePicker, MainActivity activity) {
        super(bridge);
        this.filePicker = filePicker;
        this.activity = activity;
    }

    /**
     * Every web permission request goes to requestMicrophone, whatever resources it asks for.
     */
    @Override
    public void onPermissionRequest(PermissionRequest request) {
        activity.requestMicrophone(request);
    }

    @Override
    public void onPermissionRequestCanceled(PermissionRequest request) {
        activity.cancelMicrophone(request);
    }

    /**
     * Origin and callback pass through unchanged; the activity answers the page by invoking the
     * callback.
     */
    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        activity.requestLocation(origin, callback);
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
        // Image requests without capture go to the app's own picker; every
        // other request goes to Capacitor's.
        if (params.isCaptureEnabled() || !FilePicker.acceptsImages(params.getAcceptTypes())) {
            // Capture requests, and accept lists that FilePicker doesn't treat as images, use the
            // inherited handler.
            return super.onShowFileChooser(view, callback, params);
        }
        return filePicker.pick(callback, params);
    }
}
