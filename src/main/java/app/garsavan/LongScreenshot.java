package app.garsavan;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.CancellationSignal;
import android.view.ScrollCaptureCallback;
import android.view.ScrollCaptureSession;
import android.view.Surface;
import android.view.Window;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Long screenshots of the page: the largest visible scrolling element is found in the DOM,
 * scrolled step by step through scrollTop, and each step is copied from the window with
 * PixelCopy onto the capture surface.
 */
final class LongScreenshot implements ScrollCaptureCallback {

  private final Window window;
  private final WebView webView;
  private LongScreenshot(Window window, WebView webView) { this.window = window; this.webView = webView; }

  static void install(Window window, WebView webView) {
    webView.setScrollCaptureCallback(new LongScreenshot(window, webView));
  }

  private final android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
  private final Rect bounds = new Rect();
  /**
   * Set by the search and used by every later callback of the session to turn CSS pixels into view
   * pixels.
   */
  private float scale = 1f;

  /** The largest scrolling region of the page in view pixels, or empty. */
  @Override
  public void onScrollCaptureSearch(CancellationSignal signal,
      java.util.function.Consumer<Rect> candidates) {
    webView.evaluateJavascript(FIND, result -> {
      Rect region = new Rect();
      if (result != null) {
        try {
          if (result.startsWith("{")) {
            JSONObject box = new JSONObject(result);
            scale = (float) Math.max(0.5, box.getDouble("scale")); // CSS → device px
            // Rounding inward keeps the region inside the element's box. For example, left 10.3
            // CSS px at scale 2.625 gives 27.04, which rounds up to 28.
            region.set(
                (int) Math.ceil(box.getDouble("left") * scale),
                (int) Math.ceil(box.getDouble("top") * scale),
                (int) Math.floor(box.getDouble("right") * scale),
                (int) Math.floor(box.getDouble("bottom") * scale));
            // A region that misses the view or is under MIN_HEIGHT view pixels is offered empty,
            // so no scroll capture is proposed.
            if (!region.intersect(0, 0, webView.getWidth(), webView.getHeight())
                || region.height() < MIN_HEIGHT) region.setEmpty();
          }
        } catch (JSONException unreadable) {
          region.setEmpty();
        }
      }
      // The offered region is kept for image requests and for locating pixels in copy.
      bounds.set(region);
      candidates.accept(region);
    });
  }

  private double startTop; // the scroll position at the start, which the frames measure against
  private long frames;

  @Override
  public void onScrollCaptureStart(ScrollCaptureSession session, CancellationSignal signal,
      Runnable ready) {
    // smooth scrolling is switched off so the read position is the applied one, and the
    // position is remembered so the end can restore it
    webView.evaluateJavascript(START, result -> {
      // This is NaN when the search found no element, since START then returns null.
      startTop = number(result);
      ready.run();
    });
  }

  @Override
  public void onScrollCaptureImageRequest(ScrollCaptureSession session, CancellationSignal signal,
      Rect requested, java.util.function.Consumer<Rect> accepted) {
    // requested.top is relative to the start position: scroll the element there, then deliver
    // the part of the request that the landed position actually shows
    double target = Math.max(0, startTop + requested.top / scale);
    webView.evaluateJavascript(String.format(java.util.Locale.US, SCROLL, target), result -> {
      if (signal.isCanceled()) return;
      // the landed position may differ from the requested one at the ends of the scroller
      double landed = number(result == null ? null :
          result.startsWith("[") ? result.substring(1, result.length() - 1) : result);
      // The landed offset from the start in view pixels. For example, (780 - 400) * 2.625 = 997.5
      // rounds to 998.
      int offset = (int) Math.round((landed - startTop) * scale);
      Rect delivered = new Rect(requested);
      // Rows are limited to what the landed position shows, from offset to offset + region height.
      // A clipped bottom row marks the end of the scroller.
      if (Double.isNaN(landed) || !delivered.intersect(
          requested.left, offset, requested.right, offset + bounds.height())) {
        accepted.accept(new Rect()); // past the end: nothing to hand over this frame
        return;
      }
      // the pixels lag the scroll: copy only after the next frame has been committed
      long mark = ++frames;
      webView.postVisualStateCallback(mark, new WebView.VisualStateCallback() {
        @Override public void onComplete(long didComplete) {
          webView.getViewTreeObserver().registerFrameCommitCallback(
              () -> handler.post(() -> copy(session, signal, delivered, offset, accepted)));
          webView.invalidate(); // request the next frame even if WebView has no new pixels
        }
      });
    });
  }

  private void copy(ScrollCaptureSession session, CancellationSignal signal, Rect delivered,
      int offset, java.util.function.Consumer<Rect> accepted) {
    if (signal.isCanceled()) return;
    int[] at = new int[2];
    webView.getLocationInWindow(at);
    // The view row showing delivered.top. For example, bounds.top 120 with delivered.top 1050 and
    // offset 998 gives 172.
    int inView = bounds.top + (delivered.top - offset);
    // PixelCopy takes window coordinates, so the view's offset in the window is added.
    Rect source = new Rect(at[0] + bounds.left, at[1] + inView,
        at[0] + bounds.left + delivered.width(), at[1] + inView + delivered.height());
    Bitmap buffer = Bitmap.createBitmap(
        delivered.width(), delivered.height(), Bitmap.Config.ARGB_8888);
    // The result arrives on the main-thread handler.
    android.view.PixelCopy.request(window, source, buffer, copied -> {
      if (copied != android.view.PixelCopy.SUCCESS || signal.isCanceled()) {
        buffer.recycle();
        accepted.accept(new Rect()); // nothing written to the surface
        return;
      }
      Surface surface = session.getSurface();
      // unlockCanvasAndPost runs in finally, so the surface is released even if drawing throws.
      Canvas canvas = surface.lockHardwareCanvas();
      try {
        // clear what the surface held before drawing the new copy
        canvas.drawColor(Color.TRANSPARENT, android.graphics.PorterDuff.Mode.CLEAR);
        canvas.drawBitmap(buffer, 0, 0, null);
      } finally {
        surface.unlockCanvasAndPost(canvas);
      }
      buffer.recycle();
      accepted.accept(delivered);
    }, handler);
  }

  /**
   * The session is over: the remembered scroll position and the page's own scrollBehavior
   * come back, and the marks go.
   */
  @Override
  public void onScrollCaptureEnd(Runnable reported) {
    // The script runs without waiting for its result, and the end is reported at once.
    webView.evaluateJavascript(END, null);
    reported.run();
  }

  /**
   * Wrapping the value in brackets lets a bare number be read. "null" or anything unreadable gives
   * NaN.
   */
  private static double number(String json) {
    if (json == null) return Double.NaN;
    try { return new org.json.JSONArray("[" + json + "]").getDouble(0); }
    catch (JSONException unreadable) { return Double.NaN; }
  }

  private static final int MIN_HEIGHT = 200;

  /** Finds the largest visible scrolling element and its unobstructed box in CSS pixels, or null. */
  private static final String FIND = "(function(){" +
      "var d=document,vw=innerWidth,vh=innerHeight,top=d.scrollingElement,best=null,area=0;" +
      "var all=[top].concat(Array.prototype.slice.call(d.querySelectorAll('body *')));" +
      "function box(el){var r=el===top?{left:0,top:0,right:vw,bottom:vh}:el.getBoundingClientRect();" +
      "return {l:Math.max(r.left,0),t:Math.max(r.top,0),r:Math.min(r.right,vw),b:Math.min(r.bottom,vh)};}" +
      "function inside(el,x,y){var h=d.elementFromPoint(x,y);return !!h&&(h===el||el.contains(h));}" +
      "for(var i=0;i<all.length;i++){var el=all[i];if(!el||el.scrollHeight-el.clientHeight<2)continue;" +
      "if(el!==top){var o=getComputedStyle(el).overflowY;if(o!=='auto'&&o!=='scroll')continue;}" +
      "var b=box(el),w=b.r-b.l,h=b.b-b.t;if(w<=0||h<=0||!inside(el,(b.l+b.r)/2,(b.t+b.b)/2))continue;" +
      "if(w*h>area){area=w*h;best=el;}}" +
      "if(!best||area<vw*vh*0.25)return null;" +
      // trim rows at the top and bottom edges that other elements cover
      "var root=d.documentElement;root.classList.add('garsavan-capture');" +
      "var b=box(best),xs=[0.25,0.5,0.75].map(function(f){return b.l+(b.r-b.l)*f;});" +
      "function clear(y){return xs.every(function(x){return inside(best,x,y);});}" +
      "var t=b.t,e=b.b;while(t<e&&!clear(t+1))t+=2;while(e>t&&!clear(e-1))e-=2;" +
      "root.classList.remove('garsavan-capture');" +
      "window.__garsavanCapture={el:best};" +
      "return {left:b.l,top:t,right:b.r,bottom:e,scale:devicePixelRatio||1};" +
      "})()";

  /**
   * Returns null when FIND stored no element. The garsavan-capture class stays on the root until
   * END.
   */
  private static final String START =
      "(function(){var c=window.__garsavanCapture;if(!c)return null;" +
      "document.documentElement.classList.add('garsavan-capture');" +
      "c.behavior=c.el.style.scrollBehavior;c.el.style.scrollBehavior='auto';" +
      "c.start=c.el.scrollTop;return c.start;})()";

  /** One scrollTop write, read back. */
  private static final String SCROLL =
      "(function(){var c=window.__garsavanCapture;if(!c)return null;" +
      "c.el.scrollTop=%s;return [c.el.scrollTop];})()";

  /** Back to the start position and the page's own scrolling rules; safe to run twice. */
  private static final String END =
      "(function(){var c=window.__garsavanCapture;" +
      "document.documentElement.classList.remove('garsavan-capture');if(!c)return;if(c.start!==undefined)" +
      "c.el.scrollTop=c.start;c.el.style.scrollBehavior=c.behavior||'';delete window.__garsavanCapture;})()";
}
