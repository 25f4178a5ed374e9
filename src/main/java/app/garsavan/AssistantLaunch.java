package app.garsavan;

import android.content.Intent;

/**
 * Remembers an assistant launch until the page says it is ready to open the assistant. Times are
 * {@code SystemClock.elapsedRealtime()}.
 */
final class AssistantLaunch {

    /** How long an assistant launch waits for the page's "assistant-ready", ms. */
    static final long OPEN_WINDOW_MS = 10_000;

    /** When the pending assistant launch arrived; {@code null} when none is pending. */
    private Long pendingAt;

    /**
     * Whether {@code action} is an assistant launch, which the caller swaps for a plain MAIN
     * intent. A stale one (restored, or replayed from recents) opens nothing; a fresh one replaces
     * any older one still pending.
     */
    boolean request(String action, boolean stale, long now) {
        if (!Intent.ACTION_ASSIST.equals(action)) return false;
        if (!stale) pendingAt = now;
        return true;
    }

    /**
     * Uses up the pending launch when it is still inside the window and the app is in the
     * foreground on the live workspace; an expired launch is dropped, any other stays pending for a
     * later "assistant-ready".
     */
    boolean take(boolean inForeground, boolean liveWorkspace, long now) {
        if (pendingAt == null) return false;
        if (now - pendingAt > OPEN_WINDOW_MS) {
            pendingAt = null;
            return false;
        }
        if (!inForeground || !liveWorkspace) return false;
        pendingAt = null;
        return true;
    }
}
