package app.garsavan;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Sorts links by where they open: inside the app, as an own web page, externally, as a handled
 * scheme, or not at all.
 */
final class Links {

  private Links() {}

  static final String DEMO_ORIGIN = "https://demo.workspace.example";

  static final String ORIGIN = "https://app.workspace.example"; // the workspace

  /** Hosts that open inside the app. */
  static final java.util.Set<String> APP_HOSTS = java.util.Set.of(
      "app.workspace.example", "hub.workspace.example", "demo.workspace.example");

  /** Own hosts that open as web pages. */
  static final java.util.Set<String> WEB_HOSTS = java.util.Set.of("workspace.example", "www.workspace.example");

  /** Pages on the workspace origin that are not workspace pages. */
  private static final Pattern OWN_PAGES = Pattern.compile(
      "/(signin|signup|recover|account|return|connect|album)(/.*)?");

  /** Developer docs on the app hosts, opened as web pages. */
  private static final Pattern DEVELOPER_DOCS = Pattern.compile(
      "/developers/?|/developers/(api|client|registry|sdks|reference|mcp|organizations)(/.*)?");

  /** A return target: a path on the same origin, never protocol-relative, from a limited
      character set. */
  private static final Pattern RETURN_TO =
      Pattern.compile("/(?!/)[A-Za-z0-9/_.?=&%#~+,:@!*'()-]*");

  private static final java.util.Set<String> SCHEMES =
      java.util.Set.of("mailto", "tel", "sms", "geo");

  static enum Kind { APP, WEB, EXTERNAL, SCHEME, BLOCKED }

  /**
   * Null, empty, unparsable or scheme-less input is BLOCKED. Hosts are matched exactly after
   * lowercasing, so a subdomain of an app host is EXTERNAL. http is accepted like https.
   */
  static Kind classify(String uri) {
    URI parsed = parse(uri);
    if (parsed == null || parsed.getScheme() == null) return Kind.BLOCKED;
    String scheme = parsed.getScheme().toLowerCase(Locale.ROOT);
    if (!scheme.equals("https") && !scheme.equals("http")) {
      if (SCHEMES.contains(scheme)) return Kind.SCHEME;
      return Kind.BLOCKED;
    }
    String host = parsed.getHost() == null ? "" : parsed.getHost().toLowerCase(Locale.ROOT);
    if (host.isEmpty()) return Kind.BLOCKED; // https:foo.com is not an URL
    if (APP_HOSTS.contains(host))
      return (host.equals("app.workspace.example") || host.equals("demo.workspace.example") || host.equals("hub.workspace.example"))
          && DEVELOPER_DOCS.matcher(parsed.getPath() == null ? "/" : parsed.getPath()).matches()
          ? Kind.WEB
          : Kind.APP;
    if (WEB_HOSTS.contains(host)) return Kind.WEB;
    return Kind.EXTERNAL;
  }

  /**
   * The https URL to load inside the app for an app link, rebuilt from its parts, or null if the
   * link is not an app link. /return on the workspace unwraps its ?to= target, and falls back to
   * the workspace root when that target is missing or not acceptable.
   */
  static String inApp(String uri) {
    // A classified APP link has parsed and has a non-empty host, so parsed and getHost() below are
    // non-null.
    if (classify(uri) != Kind.APP) return null;
    URI parsed = parse(uri);
    String host = parsed.getHost().toLowerCase(Locale.ROOT);
    String path = parsed.getRawPath() == null || parsed.getRawPath().isEmpty()
        ? "/" : parsed.getRawPath();
    String query = parsed.getRawQuery() == null ? "" : "?" + parsed.getRawQuery();
    String fragment = parsed.getRawFragment() == null ? "" : "#" + parsed.getRawFragment();
    String origin = "https://" + host;
    // /return: a relative ?to= is unwrapped to its target, anything else lands on the workspace
    if (origin.equals(ORIGIN) && (path.equals("/return") || path.startsWith("/return/"))) {
      String aim = param(parsed.getRawQuery(), "to");
      // to=%2Fdoc%2F1 decodes to /doc/1 and yields ORIGIN + "/doc/1". to=//other, to=/a/../b and
      // to=a+b (decoded to a space) all land on ORIGIN + "/".
      return aim != null && RETURN_TO.matcher(aim).matches() && !aim.contains("..")
          ? ORIGIN + aim : ORIGIN + "/";
    }
    return "https://" + host + path + query + fragment;
  }

  /** One decoded query value, or null if missing or malformed. */
  private static String param(String query, String name) {
    if (query == null) return null;
    // The first pair whose raw key equals the name wins. A pair without '=' or with an empty key
    // is skipped.
    for (String pair : query.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0 && pair.substring(0, eq).equals(name))
        try {
          return java.net.URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
        } catch (java.io.UnsupportedEncodingException | IllegalArgumentException malformed) {
          return null; // a malformed escape is no link, not a crash
        }
    }
    return null;
  }

  /** Whether the link is a workspace page on the main origin. */
  static boolean isWorkspace(String uri) {
    URI parsed = parse(uri);
    return parsed != null
        && classify(uri) == Kind.APP
        && ("https://" + parsed.getHost().toLowerCase(Locale.ROOT)).equals(ORIGIN)
        && !OWN_PAGES.matcher(parsed.getRawPath() == null ? "" : parsed.getRawPath()).matches();
  }

  private static URI parse(String s) {
    try {
      // Surrounding whitespace is trimmed before parsing.
      return (s == null || s.isEmpty()) ? null : new URI(s.trim());
    } catch (URISyntaxException invalid) {
      return null;
    }
  }
}
