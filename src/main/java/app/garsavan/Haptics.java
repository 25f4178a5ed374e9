package app.garsavan;

import android.content.Context;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.SystemClock;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.Settings;
import android.view.HapticFeedbackConstants;
import android.webkit.WebView;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Host side of the web client's haptics: plays the commands the page sends and reports what this
 * device supports.
 *
 * <p>"feedback" runs an Android haptic feedback constant through
 * {@code View.performHapticFeedback}, but only on releases that have the constant. "primitive",
 * "effect" and "oneshot" build a {@link VibrationEffect} and only play while the system's touch
 * feedback setting is on.
 */
final class Haptics {

  private Haptics() {}

  /** Feedback name -> HapticFeedbackConstants value. */
  private static final Map<String, Integer> FEEDBACK = new LinkedHashMap<>();
  /** Feedback name -> API level that added it. */
  private static final Map<String, Integer> FEEDBACK_SINCE = new LinkedHashMap<>();

  /**
   * Keeps both maps filled with the same keys in the same order. caps lists feedback names in this
   * registration order.
   */
  private static void feedback(String name, int constant, int since) {
    FEEDBACK.put(name, constant);
    FEEDBACK_SINCE.put(name, since);
  }

  static {
    // The last argument is the API level that added the constant. play and caps use it to skip a
    // name on older releases, so a new entry needs its correct level.
    feedback("CLOCK_TICK", HapticFeedbackConstants.CLOCK_TICK, 21);
    feedback("KEYBOARD_TAP", HapticFeedbackConstants.KEYBOARD_TAP, 21);
    feedback("VIRTUAL_KEY", HapticFeedbackConstants.VIRTUAL_KEY, 21);
    feedback("CONTEXT_CLICK", HapticFeedbackConstants.CONTEXT_CLICK, 23);
    feedback("TEXT_HANDLE_MOVE", HapticFeedbackConstants.TEXT_HANDLE_MOVE, 27);
    feedback("CONFIRM", HapticFeedbackConstants.CONFIRM, 30);
    feedback("REJECT", HapticFeedbackConstants.REJECT, 30);
    feedback("GESTURE_START", HapticFeedbackConstants.GESTURE_START, 30);
    feedback("SEGMENT_TICK", HapticFeedbackConstants.SEGMENT_TICK, 34);
    feedback("SEGMENT_FREQUENT_TICK", HapticFeedbackConstants.SEGMENT_FREQUENT_TICK, 34);
  }

  /** The default vibrator, or null if there is none. */
  private static Vibrator vibrator(Context context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      VibratorManager manager =
          (VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
      return manager == null ? null : manager.getDefaultVibrator();
    }
    return (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
  }

  /** Whether the system's touch feedback setting is on (on when unset). */
  private static boolean systemHapticsOn(Context context) {
    // A missing setting defaults to 1, so an unset value counts as on. Any non-zero value is on.
    return Settings.System.getInt(
            context.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 1)
        != 0;
  }

  /** The composition primitive for a name, or -1 if unknown. */
  private static int primitive(String name) {
    // Callers treat any negative result as unknown, so every real primitive id must be
    // non-negative. "CLICK" and "TICK" here are composition primitives, not the predefined effects
    // of the same name.
    switch (name) {
      case "CLICK":
        return VibrationEffect.Composition.PRIMITIVE_CLICK;
      case "TICK":
        return VibrationEffect.Composition.PRIMITIVE_TICK;
      case "LOW_TICK":
        return VibrationEffect.Composition.PRIMITIVE_LOW_TICK;
      case "THUD":
        return VibrationEffect.Composition.PRIMITIVE_THUD;
      default:
        return -1;
    }
  }

  /** The predefined effect for a name, or -1 if unknown. */
  private static int effect(String name) {
    switch (name) {
      case "CLICK":
        return VibrationEffect.EFFECT_CLICK;
      case "DOUBLE_CLICK":
        return VibrationEffect.EFFECT_DOUBLE_CLICK;
      case "TICK":
        return VibrationEffect.EFFECT_TICK;
      case "HEAVY_CLICK": // API 29
        return VibrationEffect.EFFECT_HEAVY_CLICK;
      default:
        return -1;
    }
  }

  /** Minimum gap between two played commands; closer ones are dropped. */
  static final long MIN_GAP_MS = 12;

  /**
   * The uptime of the last accepted command. It is set before the command is checked, so a command
   * that then does nothing still blocks the next one within the gap. For example, commands at 100
   * and 108 ms drop the second, and one at 112 ms plays.
   */
  private static long last = 0;

  /** Plays one command sent by the page. */
  static void play(MainActivity activity, WebView webView, JSONObject command) {
    long now = SystemClock.uptimeMillis();
    if (now - last < MIN_GAP_MS) return;
    last = now;

    String kind = command.optString("kind");
    if ("feedback".equals(kind)) {
      String name = command.optString("constant");
      Integer constant = FEEDBACK.get(name);
      // Both maps share keys, so since is non-null whenever constant is. The && stops an unknown
      // name from unboxing a null since.
      Integer since = FEEDBACK_SINCE.get(name);
      // a constant newer than this device is skipped
      if (constant != null && Build.VERSION.SDK_INT >= since) {
        webView.post(() -> webView.performHapticFeedback(constant)); // on the UI thread
      }
      return;
    }
    // Only the VibrationEffect kinds are gated by the touch feedback setting. VibrationEffect
    // itself needs API 26.
    if (!systemHapticsOn(activity) || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    Vibrator vibrator = vibrator(activity);
    if (vibrator == null || !vibrator.hasVibrator()) return;

    VibrationEffect built = null;
    if ("primitive".equals(kind) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      int primitive = primitive(command.optString("primitive"));
      // The page's scale is clamped to 0..1, so 1.7 plays as 1 and -0.2 as 0. A missing value
      // plays at 0.5.
      float scale = (float) Math.max(0, Math.min(1, command.optDouble("scale", 0.5)));
      if (primitive >= 0 && vibrator.areAllPrimitivesSupported(primitive)) {
        built = VibrationEffect.startComposition().addPrimitive(primitive, scale).compose();
      }
    } else if ("effect".equals(kind) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      int id = effect(command.optString("effect"));
      if (id >= 0) built = VibrationEffect.createPredefined(id);
    } else if ("oneshot".equals(kind)) {
      // Duration is clamped to 1..60 ms, so 0 becomes 1 and 200 becomes 60. createOneShot rejects
      // amplitudes outside 1..255 unless DEFAULT_AMPLITUDE is used. Without amplitude control the
      // page's amplitude is ignored.
      long ms = Math.max(1, Math.min(60, command.optLong("ms", 8)));
      int amp = vibrator.hasAmplitudeControl()
          ? Math.max(1, Math.min(255, command.optInt("amplitude", 80)))
          : VibrationEffect.DEFAULT_AMPLITUDE;
      built = VibrationEffect.createOneShot(ms, amp);
    }
    if (built == null) return;

    // VibrationAttributes exists from API 33. Older releases take AudioAttributes.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // a short response to touch
      vibrator.vibrate(built,
          VibrationAttributes.createForUsage(VibrationAttributes.USAGE_TOUCH));
    } else {
      vibrator.vibrate(built,
          new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION).build());
    }
  }

  /**
   * Reports this device's haptic capabilities to the page: the system setting, the available
   * feedback constants, primitives and effects, and a per-feature support map.
   */
  static JSONObject caps(MainActivity activity) throws JSONException {
    JSONObject caps = new JSONObject();
    caps.put("type", "haptic-caps");
    caps.put("sdk", Build.VERSION.SDK_INT);
    caps.put("enabled", systemHapticsOn(activity)); // the system touch feedback setting

    JSONObject support = new JSONObject(); // "feature:NAME" -> "yes" | "no" | "unknown"

    JSONArray feedback = new JSONArray();
    for (Map.Entry<String, Integer> entry : FEEDBACK_SINCE.entrySet()) {
      // A feedback name is never reported "yes". It is "unknown" when its constant exists and "no"
      // when it does not.
      boolean exists = Build.VERSION.SDK_INT >= entry.getValue();
      if (exists) feedback.put(entry.getKey());
      // a constant that exists may still play nothing on this device
      support.put("feedback:" + entry.getKey(), exists ? "unknown" : "no");
    }
    caps.put("feedback", feedback);

    Vibrator vibrator = vibrator(activity);
    boolean hasVibrator = vibrator != null && vibrator.hasVibrator();
    caps.put("vibrator", hasVibrator);
    caps.put("amplitude",
        hasVibrator && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && vibrator.hasAmplitudeControl());

    JSONArray primitives = new JSONArray();
    if (hasVibrator && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      String[] every = {"TICK", "LOW_TICK", "CLICK", "THUD"};
      for (String name : every) {
        int id = primitive(name);
        boolean newer = "LOW_TICK".equals(name) || "THUD".equals(name);
        // these two are only queried from API 31 on
        boolean yes = !(Build.VERSION.SDK_INT < Build.VERSION_CODES.S && newer)
            && vibrator.areAllPrimitivesSupported(id);
        if (yes) primitives.put(name);
        support.put("primitive:" + name, yes ? "yes" : "no");
      }
    }
    caps.put("primitives", primitives);

    JSONArray effects = new JSONArray();
    // areAllEffectsSupported needs API 30, so below that no effect is listed and no effect: key is
    // written.
    if (hasVibrator && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      String[] every = {"TICK", "CLICK", "HEAVY_CLICK", "DOUBLE_CLICK"};
      for (String name : every) {
        int supported = vibrator.areAllEffectsSupported(effect(name)); // YES/NO/UNKNOWN
        if (supported == Vibrator.VIBRATION_EFFECT_SUPPORT_YES) effects.put(name);
        support.put("effect:" + name, supported == Vibrator.VIBRATION_EFFECT_SUPPORT_YES ? "yes"
            : supported == Vibrator.VIBRATION_EFFECT_SUPPORT_NO ? "no" : "unknown");
      }
    }
    caps.put("effects", effects);
    caps.put("support", support);
    return caps;
  }
}
