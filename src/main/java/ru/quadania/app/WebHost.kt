/*
 * Keeps one lazily built WebView in a process-wide object, so the service, the screens and the
 * bridge all reach the same page. get builds it on first use. destroy drops it, so the next get
 * builds a new one. run and url do nothing or give null while no WebView exists. The secure flag
 * is stored and applied to the window on the main thread whenever either of them changes.
 */
package ru.quadania.app

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.Window
import android.view.WindowManager
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Owns the single WebView that the service and both activities share, and the page-set state
 * (secure flag, push-to-talk key) that the main screen applies.
 */
@SuppressLint("StaticFieldLeak", "SetJavaScriptEnabled")
object WebHost {
  // The page reaches NativeBridge as window.NativeBridge.
  const val BRIDGE = "NativeBridge"
  private val main = Handler(Looper.getMainLooper())
  private var web: WebView? = null
  @Volatile private var secure = false
  // Bridge calls set this from a background thread; MainActivity reads it on the main thread.
  @Volatile var talkKey = KeyEvent.KEYCODE_UNKNOWN; private set
  var talkListener: ((String) -> Unit)? = null

  // The main screen's window, which shows the page; it gets the current secure setting.
  var window: Window? = null
    set(w) { field = w; applySecure() }

  /**
   * The WebView is built on the application context, so it holds no reference to the activity that
   * first asked for it.
   */
  fun get(c: Context): WebView = web ?: WebView(c.applicationContext).apply {
    val app = c.applicationContext
    settings.javaScriptEnabled = true
    settings.domStorageEnabled = true
    settings.mediaPlaybackRequiresUserGesture = false
    // The page's own navigation (/login, /set-pin, …) stays in this WebView.
    webViewClient = WebViewClient()
    webChromeClient = object : WebChromeClient() {
      override fun onPermissionRequest(r: PermissionRequest) {
        // Grants every resource the page asked for once RECORD_AUDIO is held, and otherwise denies
        // the whole request.
        if (micGranted(app)) r.grant(r.resources) else r.deny()
      }
    }
    addJavascriptInterface(NativeBridge(app), BRIDGE)
    web = this
  }

  fun run(js: String) { web?.evaluateJavascript(js, null) }

  fun url(): String? = web?.url

  fun destroy() { web?.destroy(); web = null }

  fun micGranted(c: Context): Boolean =
    c.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

  /**
   * The flag may be set from a bridge call on a background thread; the window flags are changed
   * only in the task posted to the main thread.
   */
  fun setSecure(on: Boolean) { secure = on; main.post { applySecure() } }

  private fun applySecure() {
    window?.run { if (secure) addFlags(WindowManager.LayoutParams.FLAG_SECURE) else clearFlags(WindowManager.LayoutParams.FLAG_SECURE) }
  }

  // "KEYCODE_F1" or "131"; anything else gives KEYCODE_UNKNOWN, which turns push-to-talk off.
  fun setTalkKey(code: String) { talkKey = KeyEvent.keyCodeFromString(code) }
}
