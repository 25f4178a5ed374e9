package app.garsavan;

import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.Locale;

/**
 * Answers the page's image file requests with Android's photo picker.
 */
final class FilePicker {
    private final ActivityResultLauncher<PickVisualMediaRequest> single;
    private final ActivityResultLauncher<PickVisualMediaRequest> multiple;

    /** The page's callback still waiting on the picker. */
    private ValueCallback<Uri[]> waiting;

    /** Registers the picker's launchers, so it has to be created before the activity starts. */
    FilePicker(ComponentActivity activity) {
        single = activity.registerForActivityResult(new ActivityResultContracts.PickVisualMedia(),
                uri -> answer(uri == null ? null : new Uri[] {uri}));
        multiple = activity.registerForActivityResult(new ActivityResultContracts.PickMultipleVisualMedia(),
                uris -> answer(uris.isEmpty() ? null : uris.toArray(new Uri[0])));
    }

    /** Whether any accept type names images, as a MIME type or as an image file extension. */
    static boolean acceptsImages(String[] acceptTypes) {
        for (String type : acceptTypes) {
            String accept = type.trim().toLowerCase(Locale.ROOT);
            String mime = accept.startsWith(".")
                    ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(accept.substring(1))
                    : accept;
            if (mime != null && mime.startsWith("image/")) return true;
        }
        return false;
    }

    /**
     * Opens the picker for one image, or several when the page allows it. A pick still waiting is
     * answered with {@code null} first, so every callback gets exactly one answer.
     */
    boolean pick(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
        answer(null);
        waiting = callback;
        var request = new PickVisualMediaRequest.Builder()
                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                .build();
        if (params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
            multiple.launch(request);
        } else {
            single.launch(request);
        }
        return true;
    }

    private void answer(Uri[] chosen) {
        var callback = waiting;
        waiting = null;
        if (callback != null) callback.onReceiveValue(chosen);
    }
}
