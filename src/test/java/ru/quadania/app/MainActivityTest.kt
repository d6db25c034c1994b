/*
 * Drives MainActivity through Robolectric, launching whatever class the package's launcher intent
 * names. The tests check the start-up path and that a permission grant starts the service again.
 * They check that a second screen takes over the WebView and that a secure flag set from another
 * thread reaches the window. They also check the push-to-talk key handling.
 */
package ru.quadania.app

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.view.KeyEvent
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import kotlin.concurrent.thread

class MainActivityTest : AppTest() {
  private fun launch(): Activity {
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val cls = Class.forName(intent.component!!.className) as Class<Activity>
    // Resolving the class from the launch intent ties the test to the screen the manifest declares
    // as launcher.
    return Robolectric.buildActivity(cls, intent).setup().get()
  }

  @Test fun launcherStartsServiceShowsPageAndAsksForMicrophone() {
    val a = launch()
    assertEquals(ShiftService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    assertSame(WebHost.get(app), shown(a))
    assertEquals("https://hr-app.example/", WebHost.url())
    assertTrue(Manifest.permission.RECORD_AUDIO in shadowOf(a).lastRequestedPermission.requestedPermissions)

    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    // The result is delivered directly as a grant, so MainActivity starts ShiftService a second
    // time, which nextStartedService then sees.
    a.onRequestPermissionsResult(1, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_GRANTED))
    assertNotNull(shadowOf(app).nextStartedService)
    // A second main screen takes the WebView from the first.
    assertSame(WebHost.get(app), shown(launch()))
  }

  @Test fun secureFlagFollowsThePageFromItsThread() {
    val flags = { a: Activity -> a.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE }
    val page = page()
    // setSecure runs off the main thread, as a bridge call would, and idle runs the posted task;
    // the flag is set before launch and reaches the window when MainActivity assigns
    // WebHost.window.
    thread { page.setSecure(true) }.join(); idle()
    val a = launch()
    assertTrue(flags(a) != 0)
    thread { page.setSecure(false) }.join(); idle()
    assertEquals(0, flags(a))
  }

  @Test fun talkKeyTalksWhileHeldAndOtherKeysPass() {
    val a = launch()
    page().setTalkKey("KEYCODE_F1")
    assertTrue(a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1)))
    assertEquals("window.__hrTalk&&window.__hrTalk(true)", lastJs())
    // Running "x" first shows that the repeated key-down below sends no script: lastJs stays "x".
    WebHost.run("x")
    assertTrue(a.dispatchKeyEvent(KeyEvent.changeTimeRepeat(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1), 0, 1)))
    assertEquals("x", lastJs())
    assertTrue(a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F1)))
    assertEquals("window.__hrTalk&&window.__hrTalk(false)", lastJs())
    // A key other than the talk key goes to the default dispatch, which does not consume an
    // unhandled A.
    assertFalse(a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)))
  }
}
