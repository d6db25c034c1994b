package ru.quadania.app

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Minimal hands-free talk screen: a status line, a big "Стоп" button and an
 * "Открыть приложение" button. Shown over the lock screen and turns the screen on.
 *
 * The talking itself happens in the web page; this Activity drives the page over the bridge
 * and shows the state the page reports back.
 */
@Suppress("DEPRECATION")
class TalkActivity : Activity() {
  private val handler = Handler(Looper.getMainLooper())
  private lateinit var status: TextView
  /**
   * Set by show(). It stops the trigger loop and suppresses the 12s failure message.
   */
  private var heard = false

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Show over the lock screen and wake the display.
    if (Build.VERSION.SDK_INT >= 27) {
      setShowWhenLocked(true); setTurnScreenOn(true)
    } else {
      window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
    }
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

    status = TextView(this).apply {
      setTextColor(Color.WHITE); textSize = 22f; setGravity(Gravity.CENTER); text = "Подключаюсь…"
    }
    val stop = Button(this).apply {
      text = "Стоп"; textSize = 22f
      setOnClickListener { finish() }
    }
    val open = Button(this).apply {
      text = "Открыть приложение"; textSize = 16f
      setOnClickListener { startActivity(Intent(this@TalkActivity, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); finish() }
    }
    val pad = (24 * resources.displayMetrics.density).toInt()
    val col = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; setPadding(pad, pad, pad, pad)
      addView(status, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
      addView(stop, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (96 * resources.displayMetrics.density).toInt()))
      addView(open, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (56 * resources.displayMetrics.density).toInt()))
    }
    setContentView(col)

    // Without microphone permission there is nothing to send; tell the user to grant it in the app.
    if (!WebHost.micGranted(this)) {
      status.text = "Нет доступа к микрофону.\nОткройте приложение и разрешите микрофон."
      // Returning here means no listener, trigger loop or timeouts are set up.
      return
    }

    // The page reports each talk state transition through the bridge; it drives the label.
    WebHost.talkListener = { s -> show(s) }
    WebHost.get(this).let { if (it.url == null) it.loadUrl("https://hr-app.example/") }

    // Re-fire the talk trigger every 1.5s until the page reports a state (heard) or we finish.
    val engage = object : Runnable {
      override fun run() {
        if (heard || isFinishing) return
        // The && guard makes this a no-op until the page defines __hrTalk, so early attempts while
        // loading do nothing.
        WebHost.run("window.__hrTalk&&window.__hrTalk(true)")
        // With no reply, the loop keeps going past the 12s message, up to about 80 attempts before
        // the 120s finish.
        handler.postDelayed(this, 1500)
      }
    }
    handler.post(engage)

    // If no state was reported after 12s, explain why: not signed in, or talking could not start.
    handler.postDelayed({
      // A null URL counts as not on a sign-in page and gives the generic failure text.
      if (!heard) status.text = if (WebHost.url()?.let { it.contains("/login") || it.contains("/set-pin") || it.contains("/register") } == true)
        "Нужно войти в приложение.\nОткройте его и войдите." else "Не удалось начать передачу.\nОткройте приложение и проверьте связь."
    }, 12000)

    handler.postDelayed({ finish() }, 120_000) // safety: never keep the screen lit forever
  }

  private fun show(s: String) {
    // Any reported state counts as heard, including an error.
    heard = true
    status.text = when {
      s == "speaking" -> "Говорите — вас слышат"
      s == "idle" -> "Передача остановлена"
      // Error text after the prefix is shown as-is, and unknown states are shown raw.
      s.startsWith("error:") -> s.removePrefix("error:")
      else -> s
    }
  }

  override fun onDestroy() {
    // Clears the trigger loop and both timeouts so none of them run after destruction.
    handler.removeCallbacksAndMessages(null)
    WebHost.talkListener = null
    // Sent even if talking never started. The guard keeps it harmless when __hrTalk is undefined.
    WebHost.run("window.__hrTalk&&window.__hrTalk(false)") // stop talking when the screen closes
    super.onDestroy()
  }
}
