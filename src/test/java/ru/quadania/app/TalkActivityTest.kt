/*
 * Tests TalkActivity, which keeps asking the page to start talking until the page reports its talk
 * state. open grants the microphone and loads a URL before building the screen. The screen's
 * content is a group whose first child is the label and whose next two children are buttons. Tests
 * cover the missing-microphone case, the repeated trigger and a 12 s timeout whose message depends
 * on the loaded URL. They also cover both buttons and a 120 s cap.
 */
package ru.quadania.app

import android.Manifest
import android.app.Activity
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class TalkActivityTest : AppTest() {
  private val trigger = "window.__hrTalk&&window.__hrTalk(true)"

  private fun open(url: String = "https://hr-app.example/"): Activity {
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    WebHost.get(app).loadUrl(url)
    return Robolectric.buildActivity(TalkActivity::class.java).setup().get()
  }

  private fun view(a: Activity, i: Int) = (shown(a) as ViewGroup).getChildAt(i)
  private fun label(a: Activity) = (view(a, 0) as TextView).text.toString()

  @Test fun withoutMicrophoneTellsSoAndSendsNothing() {
    val a = Robolectric.buildActivity(TalkActivity::class.java).setup().get()
    assertTrue(label(a).startsWith("Нет доступа к микрофону"))
    idle(2000)
    assertNull(lastJs())
  }

  @Test fun triggersUntilStateHeardThenShowsIt() {
    val a = open()
    assertEquals(trigger, lastJs())
    // After 1.5 s the trigger has been sent again, overwriting "x".
    WebHost.run("x"); idle(1500)
    assertEquals(trigger, lastJs())
    page().talkState("speaking"); idle()
    assertEquals("Говорите — вас слышат", label(a))
    // Once the state is heard, 15 s pass with no further trigger, so "x" stays last.
    WebHost.run("x"); idle(15000)
    assertEquals("x", lastJs())
    assertEquals("Говорите — вас слышат", label(a))
  }

  @Test fun unheardFor12sExplainsBySignInPage() {
    val a = open()
    idle(12000)
    assertTrue(label(a).startsWith("Не удалось начать передачу"))
    val b = open("https://hr-app.example/login")
    idle(12000)
    assertTrue(label(b).startsWith("Нужно войти"))
  }

  @Test fun buttonsAndCap() {
    val a = open()
    (view(a, 1) as Button).performClick()
    assertTrue(a.isFinishing)
    val b = open()
    (view(b, 2) as Button).performClick()
    assertEquals(MainActivity::class.java.name, shadowOf(b).nextStartedActivity.component!!.className)
    val c = open()
    // With no input, the screen finishes by itself after 120 s.
    idle(120_000)
    assertTrue(c.isFinishing)
  }
}
