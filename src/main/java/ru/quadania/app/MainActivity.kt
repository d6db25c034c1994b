/*
 * Hosts the shared WebView as the launcher screen and passes permission results and hardware keys
 * on to the service and the page. onCreate starts ShiftService and moves the WebView out of any
 * earlier parent into this window. It registers the window with WebHost so the secure flag
 * applies. All permissions are asked for in one batch. onDestroy clears WebHost.window only if no
 * newer screen has already replaced it.
 */
package ru.quadania.app

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.ViewGroup

/**
 * The launcher screen: starts the shift service and shows the shared WebView full-screen.
 */
class MainActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    ShiftService.start(this)
    val wv = WebHost.get(this)
    // The one WebView may still sit in an earlier MainActivity's view tree.
    (wv.parent as? ViewGroup)?.removeView(wv)
    setContentView(wv)
    // A non-null url means the service or an earlier screen already loaded the page, so the page's
    // current navigation is kept rather than reloaded.
    if (wv.url == null) wv.loadUrl("https://hr-app.example/")
    WebHost.window = window

    val want = mutableListOf(Manifest.permission.RECORD_AUDIO)
    if (Build.VERSION.SDK_INT >= 33) want += Manifest.permission.POST_NOTIFICATIONS
    want += BeaconScanner.PERMISSION
    // Audio, notifications on API 33 and later, and the beacon-scan permission all go in one
    // request under one request code.
    requestPermissions(want.toTypedArray(), PERMISSIONS)
  }

  override fun onRequestPermissionsResult(code: Int, permissions: Array<out String>, results: IntArray) {
    super.onRequestPermissionsResult(code, permissions, results)
    // Started again so that ShiftService.onStartCommand adds the microphone foreground type.
    val mic = permissions.indexOf(Manifest.permission.RECORD_AUDIO)
    if (mic >= 0 && results.getOrNull(mic) == PackageManager.PERMISSION_GRANTED) ShiftService.start(this)
  }

  // Push-to-talk: the page's key talks while held and is consumed; other keys go on as before.
  override fun dispatchKeyEvent(e: KeyEvent): Boolean {
    if (WebHost.talkKey == KeyEvent.KEYCODE_UNKNOWN || e.keyCode != WebHost.talkKey) return super.dispatchKeyEvent(e)
    // With repeatCount 0, only the first press starts talking; auto-repeated downs are still
    // consumed but send nothing.
    if (e.action == KeyEvent.ACTION_DOWN && e.repeatCount == 0) WebHost.run("window.__hrTalk&&window.__hrTalk(true)")
    else if (e.action == KeyEvent.ACTION_UP) WebHost.run("window.__hrTalk&&window.__hrTalk(false)")
    return true
  }

  override fun onDestroy() {
    if (WebHost.window == window) WebHost.window = null
    super.onDestroy()
  }

  companion object { private const val PERMISSIONS = 1 }
}
