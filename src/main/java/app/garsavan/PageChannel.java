/*
 * Connects the WebView page to native code through one web message listener. install reads a
 * helper script from the app's assets, registers the listener for the app's origins and injects
 * the script at document start, and does all of this only when the WebView supports both features.
 * Each main-frame message is a JSON object whose type picks a branch in handle. A branch either
 * acts here (sharing, copying) or hands off to the activity, Downloads, Haptics or Push, and
 * answers through the reply proxy where the page waits for a result. File data arrives as Base64
 * and is bounded both by message length and by its estimated decoded size.
 */
package app.garsavan;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebView;

import androidx.core.content.FileProvider;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page talks to the app through one message channel. Each thing the page
 * can ask for natively — saving a file, sharing something, copying text,
 * applying the workspace theme, haptics, notifications, the assistant — is a
 * message type here.
 */
final class PageChannel {
    /** The largest file, in bytes, the app saves or shares. Base64 is about
     * 4/3 the size of the bytes it carries, so a message is capped a little
     * above that. */
    static final int MAX_FILE_BYTES = 20 * 1024 * 1024;
    /**
     * Integer division comes first: 20971520 / 3 = 6990506, and times 4 that is 27962024 Base64
     * characters. Adding 65536 characters of room for the JSON around the data gives 28027560 in
     * all.
     */
    static final int MAX_MESSAGE_CHARS = MAX_FILE_BYTES / 3 * 4 + 64 * 1024;
    /**
     * Past this count, share refuses the whole message rather than taking the first ten.
     */
    static final int MAX_SHARED_FILES = 10;

    private PageChannel() {
    }

    /**
     * If either feature is missing, nothing is registered, so the page gets neither the helpers
     * nor any native handling.
     */
    static void install(MainActivity activity, WebView webView, Downloads downloads) {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
                || !WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            Logger.warn("Garsavan", "This WebView can't run the page helpers; blob"
                    + " downloads and sharing are off");
            return;
        }

        // The helpers are injected so they exist before the page's own
        // scripts run.
        String script;
        // The asset is read fully into memory in 8 KB chunks and decoded as UTF-8. If it can't be
        // opened, install returns before registering the listener, so the channel stays off.
        try (InputStream in = activity.getAssets().open("garsavan-page.js")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) != -1; ) out.write(chunk, 0, n);
            script = out.toString(StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            Logger.error("Garsavan", "garsavan-page.js is missing", e);
            return;
        }
        WebViewCompat.addWebMessageListener(webView, "GarsavanNative", MainActivity.APP_ORIGINS,
                (view, message, sourceOrigin, isMainFrame, replyProxy) -> {
                    // Messages from subframes are dropped, so only the top-level page of an
                    // allowed origin can drive native actions. Messages without string data are
                    // ignored as well.
                    if (!isMainFrame) return;
                    if (message.getData() == null) return;
                    handle(activity, downloads, message.getData(), view, replyProxy);
                });
        WebViewCompat.addDocumentStartJavaScript(webView, script, MainActivity.APP_ORIGINS);
    }

    /** One message from the page. Runs on the UI thread. */
    private static void handle(MainActivity activity, Downloads downloads,
                               String text, WebView view, JavaScriptReplyProxy replyProxy) {
        // Oversized messages are refused before parsing.
        if (text.length() > MAX_MESSAGE_CHARS) {
            downloads.toast("That's too large to save or share from the app.");
            return;
        }
        // JSON parse errors, a files entry that isn't an object, and oversized or malformed Base64
        // from decode all end in the catch below.
        try {
            JSONObject message = new JSONObject(text);
            // optString gives an empty string for a missing type, which falls through to the
            // default branch and is ignored.
            switch (message.optString("type")) {
                // Name and mime default to empty strings. The data is decoded here, so a payload
                // that is too large throws before Downloads is reached.
                case "save" -> downloads.save(message.optString("name"),
                        message.optString("mime"), decode(message.optString("data"),
                                MAX_FILE_BYTES));
                case "share" -> share(activity, downloads, message);
                case "open" -> activity.openOutside(message.optString("url"));
                case "copy" -> copy(activity, message.optString("text"));
                case "assistant-status", "assistant-enable", "assistant-ready" -> {
                    if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER))
                        return;
                    // The assistant is offered only on the workspace host. If the current URL
                    // lacks that prefix or Links.isWorkspace rejects it, the reply says
                    // unavailable and echoes the request id, which optInt makes 0 when the message
                    // had none.
                    String currentUrl = view.getUrl();
                    if (currentUrl == null
                            || !currentUrl.startsWith("https://app.workspace.example/")
                            || !Links.isWorkspace(currentUrl)) {
                        replyProxy.postMessage("{\"type\":\"assistant-status\",\"id\":"
                                + message.optInt("id")
                                + ",\"available\":false,\"selected\":false}");
                        return;
                    }
                    // The three assistant types share the host check above and differ only in
                    // which activity method answers.
                    if (message.optString("type").equals("assistant-enable")) {
                        activity.chooseAssistant(replyProxy, message.optInt("id"));
                    } else if (message.optString("type").equals("assistant-ready")) {
                        activity.assistantReady(view, replyProxy);
                    } else {
                        activity.assistantStatus(replyProxy, message.optInt("id"));
                    }
                }
                case "environment" ->
                        activity.selectEnvironment(message.optString("environment"), true);
                case "theme" ->
                        activity.applyTheme(message.optString("theme"), message.optString("canvas"));
                case "error" -> downloads.toast(message.optString("message", "Something went wrong."));
                case "haptic" -> Haptics.play(activity, view, message);
                case "haptic-caps" -> {
                    try {
                        replyProxy.postMessage(Haptics.caps(activity).toString());
                    } catch (JSONException e) {
                        Logger.error("Garsavan", "Haptic capabilities unavailable", e);
                    }
                }
                case "push-status" -> {
                    String currentUrl = view.getUrl();
                    // On the demo host notifications are reported unavailable without asking Push.
                    // Elsewhere requested is false, so a missing permission reads as prompt rather
                    // than denied.
                    if (currentUrl != null && currentUrl.startsWith("https://demo.workspace.example/")) {
                        replyProxy.postMessage("{\"type\":\"push-status\",\"permission\":\"unavailable\"}");
                    } else {
                        Push.status(activity, replyProxy, false);
                    }
                }
                // Enabling goes through the activity. The demo host gets the same unavailable
                // reply as push-status.
                case "push-enable" -> {
                    String currentUrl = view.getUrl();
                    if (currentUrl != null && currentUrl.startsWith("https://demo.workspace.example/")) {
                        replyProxy.postMessage("{\"type\":\"push-status\",\"permission\":\"unavailable\"}");
                    } else {
                        activity.enableNotifications(replyProxy);
                    }
                }
                default -> {
                    // Unknown message types are ignored.
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            // Whatever the message type, a parse failure or bad file data is logged and shown to
            // the user with one toast.
            Logger.error("Garsavan", "Bad message from the page", e);
            downloads.toast("The file could not be saved.");
        }
    }

    /**
     * Decoded size is estimated from the text length before decoding, at 3 bytes per 4 characters.
     * A 28000000-character string estimates to 21000000 bytes, which is over 20971520, so it
     * throws without allocating the decoded array. Using long keeps the multiplication from
     * overflowing. Base64.decode also throws IllegalArgumentException on malformed input.
     */
    static byte[] decode(String base64, int maximumBytes) {
        long bytes = base64.length() / 4L * 3L;
        if (bytes > maximumBytes) throw new IllegalArgumentException("file too large");
        return Base64.decode(base64, Base64.DEFAULT);
    }

    /** Opens the share sheet for a title, some text, and any number of files. */
    private static void share(MainActivity activity, Downloads downloads, JSONObject message)
            throws JSONException {
        // Missing fields come back as empty strings. The URL becomes the text when there is no
        // text; otherwise it is appended on its own line, so text "Look" plus a URL gives "Look",
        // a newline, then the URL.
        String title = message.optString("title");
        String text = message.optString("text");
        String url = message.optString("url");
        if (text.isEmpty()) text = url;
        else if (!url.isEmpty()) text = text + "\n" + url;

        JSONArray files = message.optJSONArray("files");
        // More than ten files refuses the share before anything is written.
        if (files != null && files.length() > MAX_SHARED_FILES) {
            downloads.toast("Share up to " + MAX_SHARED_FILES + " files at a time.");
            return;
        }
        ArrayList<Uri> attachments = new ArrayList<>();
        String mime = null;
        if (files != null && files.length() > 0) {
            // The folder under the cache is emptied first, so it holds only the current share's
            // files. deleteContents removes entries directly inside it and does not recurse.
            File directory = new File(activity.getCacheDir(), "shared");
            deleteContents(directory);
            if (!directory.isDirectory() && !directory.mkdirs()) {
                downloads.toast("The file could not be shared.");
                return;
            }
            for (int index = 0; index < files.length(); index++) {
                // getJSONObject throws JSONException for an entry that isn't an object, and
                // handle's catch reports it.
                JSONObject file = files.getJSONObject(index);
                String fileMime = file.optString("mime", "application/octet-stream");
                // A file whose safe name an earlier file of this share already took gets its index
                // in front, so each file keeps its own path.
                File out = new File(directory, Downloads.safeName(file.optString("name"), fileMime));
                // If two files both map to report.pdf, the second one, at index 1, is written as
                // 1-report.pdf.
                if (out.exists()) out = new File(directory, index + "-" + out.getName());
                // A failed write stops the share; files already written stay until the next share
                // empties the folder.
                try (OutputStream stream = new FileOutputStream(out)) {
                    stream.write(decode(file.optString("data"), MAX_FILE_BYTES));
                } catch (IOException e) {
                    Logger.error("Garsavan", "Sharing a file failed", e);
                    downloads.toast("The file could not be shared.");
                    return;
                }
                // The authority is the package name plus .fileprovider. The provider's configured
                // paths must cover this folder, or getUriForFile throws.
                attachments.add(FileProvider.getUriForFile(activity,
                        activity.getPackageName() + ".fileprovider", out));
                if (mime == null || mime.equals(fileMime)) mime = fileMime;
                else mime = fileMime.split("/")[0].equals(mime.split("/")[0])
                        ? mime.split("/")[0] + "/*" : "*/*";
            }
        }

        Intent intent;
        // No files sends plain text; one file uses ACTION_SEND with a single stream; more than one
        // uses ACTION_SEND_MULTIPLE with the list.
        if (attachments.isEmpty()) {
            intent = new Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, text);
        } else if (attachments.size() == 1) {
            intent = new Intent(Intent.ACTION_SEND)
                    .setType(mime)
                    .putExtra(Intent.EXTRA_STREAM, attachments.get(0));
        } else {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE)
                    .setType(mime)
                    .putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
        }
        if (!attachments.isEmpty()) {
            // Each attachment goes into the clip, the first through newRawUri and the rest as
            // added items.
            ClipData clip = ClipData.newRawUri("", attachments.get(0));
            for (int index = 1; index < attachments.size(); index++) {
                clip.addItem(new ClipData.Item(attachments.get(index)));
            }
            // The read grant applies to the URIs in the clip.
            intent.setClipData(clip);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // When files are shared, the text travels along as EXTRA_TEXT only if it isn't empty.
            if (!text.isEmpty()) intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        // The title is set as both subject and title, since receiving apps read one or the other.
        if (!title.isEmpty()) {
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
            intent.putExtra(Intent.EXTRA_TITLE, title);
        }
        // Going through createChooser shows the system chooser even when only one app could take
        // the intent.
        activity.startActivity(Intent.createChooser(intent, null));
    }

    private static void copy(MainActivity activity, String text) {
        // Without a clipboard service nothing is copied, and the page isn't told.
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        if (clipboard != null) clipboard.setPrimaryClip(ClipData.newPlainText("Garsavan", text));
    }

    /**
     * listFiles returns null when the folder doesn't exist yet, as on the first share.
     */
    private static void deleteContents(File directory) {
        File[] files = directory.listFiles();
        if (files == null) return;
        for (File file : files) file.delete();
    }
}
