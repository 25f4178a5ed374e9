package app.garsavan;

import android.app.DownloadManager;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.getcapacitor.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Puts the page's files in the public Downloads folder: WebView downloads through Android's
 * DownloadManager, and the page helper's "save" messages written directly.
 */
final class Downloads implements DownloadListener {
    /** The longest file name kept before its extension, in characters. */
    private static final int MAX_STEM = 120;

    /** The longest extension kept, its dot included. */
    private static final int MAX_EXTENSION = 16;

    private final MainActivity activity;

    Downloads(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * An http(s) download goes to DownloadManager with the page's cookies and user agent. blob:
     * links are left to the page helper (garsavan-page.js), which sends a "save" message instead.
     */
    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                String mimetype, long contentLength) {
        if (!URLUtil.isHttpUrl(url) && !URLUtil.isHttpsUrl(url)) return;
        String name = safeName(URLUtil.guessFileName(url, contentDisposition, mimetype), mimetype);
        var request = new DownloadManager.Request(Uri.parse(url))
                .setMimeType(mimetype)
                .addRequestHeader("User-Agent", userAgent)
                .setTitle(name)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
        String cookies = CookieManager.getInstance().getCookie(url);
        if (cookies != null) request.addRequestHeader("Cookie", cookies);
        var manager = activity.getSystemService(DownloadManager.class);
        if (manager == null) {
            toast("The file could not be downloaded.");
            return;
        }
        try {
            manager.enqueue(request);
        } catch (SecurityException e) {
            // Before Android 10, DownloadManager refuses Downloads without WRITE_EXTERNAL_STORAGE.
            toast("The file could not be downloaded.");
            return;
        }
        toast("Downloading " + name);
    }

    /** Writes the page's file into Downloads: MediaStore from API 29, the folder itself before. */
    void save(String name, String mime, byte[] bytes) {
        String file = safeName(name, mime);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                var values = new ContentValues();
                values.put(MediaStore.Downloads.DISPLAY_NAME, file);
                values.put(MediaStore.Downloads.MIME_TYPE, mime.isEmpty() ? "application/octet-stream" : mime);
                var resolver = activity.getContentResolver();
                Uri item = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (item == null) throw new IOException("Downloads refused " + file);
                try (OutputStream out = resolver.openOutputStream(item)) {
                    if (out == null) throw new IOException("No stream for " + item);
                    out.write(bytes);
                }
            } else {
                File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("No " + folder);
                // An existing file of that name is kept: the new one gets a number in front.
                File target = new File(folder, file);
                for (int n = 1; target.exists(); n++) target = new File(folder, n + "-" + file);
                try (OutputStream out = new FileOutputStream(target)) {
                    out.write(bytes);
                }
            }
            toast("Saved " + file + " to Downloads.");
        } catch (IOException e) {
            Logger.error("Garsavan", "Saving a file failed", e);
            toast("The file could not be saved.");
        }
    }

    /** A short toast, shown on the UI thread. */
    void toast(String message) {
        activity.runOnUiThread(() -> Toast.makeText(activity, message, Toast.LENGTH_SHORT).show());
    }

    /**
     * A file name fit for Downloads and the share cache: path separators, control and reserved
     * characters become "_", leading dots and spaces go, the length is bounded, and a name with no
     * extension gets the MIME type's. The same input always gives the same name.
     */
    static String safeName(String name, String mime) {
        String safe = (name == null ? "" : name)
                .replaceAll("[\\p{Cntrl}/\\\\:*?\"<>|]", "_")
                .replaceFirst("^[.\\s]+", "")
                .trim();
        int dot = safe.lastIndexOf('.');
        String stem = dot < 0 ? safe : safe.substring(0, dot);
        String extension = dot < 0 ? "" : safe.substring(dot);
        if (stem.isEmpty()) stem = "download";
        if (extension.length() < 2) {
            String known = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
            extension = known == null ? "" : "." + known;
        }
        return stem.substring(0, Math.min(stem.length(), MAX_STEM))
                + extension.substring(0, Math.min(extension.length(), MAX_EXTENSION));
    }
}
