/*
 * Base class for the Robolectric tests: each test starts with no WebView, and helpers read what
 * the page would see. page returns the NativeBridge registered on the WebView. lastJs returns the
 * last script run through WebHost.run. idle advances the main looper clock so delayed posts fire.
 */
package ru.quadania.app

import android.app.Activity
import android.app.Application
import android.app.PendingIntent
import android.os.Looper
import android.view.ViewGroup
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Shared set-up: a fresh WebView each test, and the page's part played through the bridge. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
  val app: Application get() = RuntimeEnvironment.getApplication()

  /**
   * WebHost is a process-wide object, so without this a WebView and its loaded URL would carry
   * over from one test to the next.
   */
  @Before fun freshWebView() = WebHost.destroy()

  /** The object that the page finds under the bridge's JavaScript name. */
  fun page() = shadowOf(WebHost.get(app)).getJavascriptInterface(WebHost.BRIDGE) as NativeBridge

  fun lastJs(): String? = shadowOf(WebHost.get(app)).lastEvaluatedJavascript

  /** The view that an activity shows, and the screen that a PendingIntent opens. */
  fun shown(a: Activity) = a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
  fun opens(p: PendingIntent) = shadowOf(p).savedIntent.component!!.className

  fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
}
