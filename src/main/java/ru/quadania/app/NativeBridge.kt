/*
 * Exposes native operations to the page's JavaScript: storing the on-shift flag, raising stream
 * volumes, passing secure-mode and talk-key settings to WebHost, relaying talk state and beacon
 * scans, and posting a message notification. JavascriptInterface calls arrive on a WebView
 * background thread, so work that touches UI or listeners is posted to the main looper through the
 * shared handler. The companion's workday() reads the same preference key that setWorkday writes.
 */
package ru.quadania.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import androidx.core.app.NotificationCompat
import kotlin.math.ceil

/**
 * Methods exposed to the web app's JavaScript through @JavascriptInterface.
 */
@Suppress("DEPRECATION")
class NativeBridge(private val ctx: Context) {
  private val main = Handler(Looper.getMainLooper())

  // Stores whether the user is currently on shift.
  @JavascriptInterface fun setWorkday(on: Boolean) {
    // apply() writes asynchronously; ShiftService.onTaskRemoved later reads this flag through
    // workday() to decide whether to shut down.
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(WORKDAY, on).apply()
  }

  // Raise MEDIA + VOICE CALL volume to at least 80% of max.
  @JavascriptInterface fun boostVolume() {
    val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    for (stream in intArrayOf(AudioManager.STREAM_MUSIC, AudioManager.STREAM_VOICE_CALL)) {
      // Each stream has its own try, so a failure on one stream still lets the other be raised.
      try {
        val max = am.getStreamMaxVolume(stream)
        // Rounds up: a max of 15 gives 12, and a max of 7 gives ceil(5.6) = 6. Volume is only ever
        // raised, never lowered, and flag 0 shows no volume UI.
        val target = ceil(max * 0.8).toInt()
        if (am.getStreamVolume(stream) < target) am.setStreamVolume(stream, target, 0)
      } catch (e: Exception) { /* ignore */ }
    }
  }

  @JavascriptInterface fun setSecure(on: Boolean) {
    WebHost.setSecure(on)
  }

  // Push-to-talk key code, handed to WebHost.
  @JavascriptInterface fun setTalkKey(code: String) {
    WebHost.setTalkKey(code)
  }

  // Bridge-reported talk state → main thread → whatever UI is currently showing.
  @JavascriptInterface fun talkState(state: String) {
    // The listener is read when the post runs, so if no screen has registered one, the state is
    // dropped.
    main.post { WebHost.talkListener?.invoke(state) }
  }

  @JavascriptInterface fun scanBeacons(seconds: Int, callback: String) {
    main.post { BeaconScanner.start(ctx, seconds, callback) }
  }

  @JavascriptInterface
  fun notify(title: String, body: String) {
    val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    nm.createNotificationChannel(
      NotificationChannel(EVENTS, "Сообщения и уведомления", NotificationManager.IMPORTANCE_HIGH)
    )
    // Request code 2 keeps this PendingIntent apart from ShiftService's codes 0 and 1.
    val open = PendingIntent.getActivity(
      ctx, 2, Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    // Title is cut to 80 characters and body to 200.
    val n = NotificationCompat.Builder(ctx, EVENTS)
      .setSmallIcon(R.drawable.ic_stat)
      .setContentTitle(title.take(80)).setContentText(body.take(200))
      .setAutoCancel(true).setContentIntent(open)
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .build()
    // The fixed EVENT_ID means each new message replaces the previous notification instead of
    // stacking.
    try { nm.notify(EVENT_ID, n) } catch (e: SecurityException) { /* POST_NOTIFICATIONS not granted */ }
  }

  @JavascriptInterface fun version(): Int = BuildConfig.VERSION_CODE

  companion object {
    /**
     * EVENT_ID 20 differs from ShiftService's foreground ID 10, so messages never replace the
     * ongoing shift notification.
     */
    const val PREFS = "hr"; const val WORKDAY = "workday"; const val EVENTS = "events"; const val EVENT_ID = 20
    fun workday(c: Context): Boolean =
      c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(WORKDAY, false)
  }
}
