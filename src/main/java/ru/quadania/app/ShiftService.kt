/*
 * Runs the shift as a foreground service. onCreate creates a low-importance channel, enters the
 * foreground with an ongoing notification, holds a partial wake lock and a high-performance Wi-Fi
 * lock, and loads the start page into WebHost's WebView if it has none. onStartCommand re-enters
 * the foreground on every start and asks to be restarted. When the task is swiped away,
 * NativeBridge's workday flag decides: off-shift, the service releases its locks, removes the
 * notification, stops itself and destroys the WebView; on-shift, it keeps running.
 */
package ru.quadania.app

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat

/**
 * Foreground service owning the single WebView. It keeps the JS context alive across
 * app-close/background and holds a PARTIAL wake lock + Wi-Fi lock for the shift.
 * Foreground type = microphone + media playback when the mic is granted (API30+),
 * else media playback.
 */
class ShiftService : Service() {
  /**
   * Null means this instance holds no lock. stayAwake only creates a lock when the field is null,
   * and letSleep resets it.
   */
  private var wakeLock: PowerManager.WakeLock? = null
  private var wifiLock: WifiManager.WifiLock? = null

  override fun onBind(i: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    nm.createNotificationChannel(
      NotificationChannel(CHANNEL, "Связь во время смены", NotificationManager.IMPORTANCE_LOW)
    )
    // foreground() runs first because a service started with startForegroundService must call
    // startForeground promptly.
    foreground()
    stayAwake()
    val wv = WebHost.get(this)
    // A null URL means nothing has loaded yet. This avoids reloading a page that TalkActivity or
    // an earlier run already started.
    if (wv.url == null) wv.loadUrl("https://hr-app.example/")
  }

  @SuppressLint("WakelockTimeout")
  private fun stayAwake() {
    try {
      if (wakeLock == null) {
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        // Non-reference-counted, so one release frees the lock however often it was acquired. It
        // is acquired with no timeout, which is why the lint warning is suppressed.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "hr:shift")
          .apply { setReferenceCounted(false); acquire() }
      }
      if (wifiLock == null) {
        val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "hr:shift")
          .apply { setReferenceCounted(false); acquire() }
      }
    } catch (e: Exception) { /* best-effort */ }
  }

  // Release the keep-awake locks (on destroy, or when the task is removed off-shift).
  private fun letSleep() {
    // Releases are guarded by isHeld and exceptions are swallowed, so the fields are always
    // cleared afterwards.
    try { wakeLock?.let { if (it.isHeld) it.release() } ; wifiLock?.let { if (it.isHeld) it.release() } } catch (e: Exception) {}
    wakeLock = null; wifiLock = null
  }

  override fun onDestroy() { letSleep(); super.onDestroy() }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // The notification is rebuilt and the foreground type recomputed on every start, including
    // sticky restarts.
    foreground()
    return START_STICKY // restart automatically if the OS kills us
  }

  // User swiped away: if off-shift, tear down the service, locks and WebView;
  // on-shift, keep running.
  override fun onTaskRemoved(rootIntent: Intent?) {
    // workday defaults to false, so if the page never set it, a swipe tears everything down.
    if (!NativeBridge.workday(this)) {
      letSleep()
      stopForeground(STOP_FOREGROUND_REMOVE)
      stopSelf()
      WebHost.destroy()
    }
    super.onTaskRemoved(rootIntent)
  }

  private fun foreground() {
    val note = notification()
    if (Build.VERSION.SDK_INT >= 29) {
      val mic = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
      val playback = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
      // The microphone type is used only on API 30+ with the permission granted. On API 29,
      // playback alone is used.
      val type = if (Build.VERSION.SDK_INT >= 30 && WebHost.micGranted(this)) mic or playback else playback
      // If starting with the combined type throws, it retries with playback only. A second failure
      // is ignored.
      try { startForeground(ID, note, type) } catch (e: Exception) {
        try { startForeground(ID, note, playback) } catch (e2: Exception) {}
      }
    } else startForeground(ID, note)
  }

  private fun notification(): Notification {
    val open = PendingIntent.getActivity(
      this, 0, Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    val talkIntent = PendingIntent.getActivity(
      this, 1, Intent(this, TalkActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    // Tapping the notification body and the "Говорить" action both open TalkActivity. Only the
    // second action opens MainActivity.
    return NotificationCompat.Builder(this, CHANNEL)
      .setSmallIcon(R.drawable.ic_stat)
      .setContentTitle("HR Management на связи")
      .setContentText("Нажмите, чтобы говорить в каналы")
      .setOngoing(true).setOnlyAlertOnce(true)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setContentIntent(talkIntent)
      .addAction(0, "Говорить", talkIntent)
      .addAction(0, "Открыть приложение", open)
      .build()
  }

  companion object {
    /**
     * ID 10 identifies the ongoing notification, separate from NativeBridge's message ID 20.
     */
    private const val CHANNEL = "shift"; private const val ID = 10
    fun start(c: Context) {
      // Any exception from the start request is swallowed, so callers get no sign that the service
      // failed to start.
      try { c.startForegroundService(Intent(c, ShiftService::class.java)) } catch (e: Exception) {}
    }
  }
}
