/*
 * Starts ShiftService through Robolectric and checks its foreground notification, its wake lock
 * and the page it loads. It then checks what happens when the task is swiped away. Off a workday,
 * the swipe releases the lock, stops the service and destroys the WebView, leaving no URL. On a
 * workday, all three stay.
 */
package ru.quadania.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

class ShiftServiceTest : AppTest() {
  /**
   * startCommand(0, 1) passes flags 0 and start id 1 to onStartCommand after onCreate.
   */
  private fun start() = Robolectric.buildService(ShiftService::class.java).create().startCommand(0, 1).get()

  @Test fun notificationOpensTalkAndAppWhileLocksHeldAndPageLoaded() {
    val n = shadowOf(start()).lastForegroundNotification
    assertEquals(TalkActivity::class.java.name, opens(n.contentIntent))
    assertEquals(listOf("Говорить", "Открыть приложение"), n.actions.map { it.title })
    assertEquals(TalkActivity::class.java.name, opens(n.actions[0].actionIntent))
    assertEquals(MainActivity::class.java.name, opens(n.actions[1].actionIntent))
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
    assertEquals("https://hr-app.example/", WebHost.url())
  }

  @Test fun swipeOffShiftTearsDown() {
    val s = start()
    s.onTaskRemoved(null)
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    assertTrue(shadowOf(s).isStoppedBySelf)
    assertNull(WebHost.url())
  }

  @Test fun swipeOnShiftKeepsAll() {
    val s = start()
    page().setWorkday(true)
    s.onTaskRemoved(null)
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
    assertFalse(shadowOf(s).isStoppedBySelf)
    assertEquals("https://hr-app.example/", WebHost.url())
  }
}
