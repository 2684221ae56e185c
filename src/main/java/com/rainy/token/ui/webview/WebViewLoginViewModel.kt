package com.rainy.token.ui.webview

import kotlin.text.Regex

/** Keys of the object reported by the probe script. */
private const val SUB2_AUTH_TOKEN_KEY = "auth_token"
/**
 * The probe fills this from the email field of the stored auth_user JSON, or an empty string if
 * that field is missing. It leaves the key out when auth_user is absent or fails to parse.
 */
private const val SUB2_EMAIL_KEY = "email"
/**
 * Present only when a link whose rel includes "icon" has an href.
 */
private const val SUB2_ICON_KEY = "site_icon"
/**
 * The probe always sets this from window.location.origin.
 */
private const val SUB2_ORIGIN_KEY = "origin"
/**
 * Always set, echoing the nonce passed to buildProbeScript.
 */
private const val SUB2_NONCE_KEY = "nonce"

/**
 * Builds JS that reads the auth token and user email from localStorage, the
 * site icon and the page origin, tags the result with [nonce] and reports it
 * as JSON via `AndroidBridge.onProbe`. Errors inside the page are swallowed.
 */
fun buildProbeScript(nonce: String): String = """
(function () {
  try {
    var out = {};
    var t = window.localStorage.getItem('$SUB2_AUTH_TOKEN_KEY');
    if (t) out.$SUB2_AUTH_TOKEN_KEY = t;
    var u = window.localStorage.getItem('auth_user');
    if (u) {
      try { out.$SUB2_EMAIL_KEY = (JSON.parse(u) || {}).email || ''; } catch (e) {}
    }
    var icon = document.querySelector('link[rel~="icon"]');
    if (icon && icon.href) out.$SUB2_ICON_KEY = icon.href;
    out.$SUB2_ORIGIN_KEY = window.location.origin;
    out.$SUB2_NONCE_KEY = '$nonce';
    if (window.AndroidBridge && window.AndroidBridge.onProbe) {
      window.AndroidBridge.onProbe(JSON.stringify(out));
    }
  } catch (e) {}
})();
"""

/** Captures the workspace id from paths of the form `/workspace/<id>/go`. */
internal val OPENCODE_WORKSPACE_REGEX: Regex = Regex("""/workspace/([^/?#]+)/go""")
