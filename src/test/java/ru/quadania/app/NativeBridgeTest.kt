/*
 * Tests NativeBridge as the page calls it, as well as the WebView settings and the page's
 * microphone requests. Each test works on the shared WebView that AppTest resets. Results are
 * checked through Robolectric-shadowed system services: audio volumes, posted notifications and
 * the Bluetooth LE scanner.
 */
package ru.quadania.app

import android.Manifest
import android.app.NotificationManager
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.Context
import android.media.AudioManager
import android.webkit.PermissionRequest
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import kotlin.math.ceil

class NativeBridgeTest : AppTest() {
  @Test fun pageReachesBridgeAndDestroyGivesNewWebView() {
    val web = WebHost.get(app)
    assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
    assertFalse(web.settings.mediaPlaybackRequiresUserGesture)
    page().setWorkday(true)
    assertTrue(NativeBridge.workday(app))
    WebHost.destroy()
    assertNotSame(web, WebHost.get(app))
  }

  @Test fun versionIs11() = assertEquals(11, page().version())

  @Test fun pageMicrophoneRequestFollowsPermission() {
    var granted: Boolean? = null
    val request = object : PermissionRequest() {
      override fun getOrigin() = null
      override fun getResources() = arrayOf(RESOURCE_AUDIO_CAPTURE)
      override fun grant(r: Array<String>) { granted = true }
      override fun deny() { granted = false }
    }
    val chrome = shadowOf(WebHost.get(app)).webChromeClient
    chrome.onPermissionRequest(request)
    // RECORD_AUDIO is not yet granted, so the request is denied; after the grant, the same request
    // is granted.
    assertEquals(false, granted)
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    chrome.onPermissionRequest(request)
    assertEquals(true, granted)
  }

  @Test fun boostVolumeRaisesOnlyBelowTarget() {
    val am = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    val music = AudioManager.STREAM_MUSIC; val call = AudioManager.STREAM_VOICE_CALL
    am.setStreamVolume(music, 1, 0)
    am.setStreamVolume(call, am.getStreamMaxVolume(call), 0)
    page().boostVolume()
    // Music starts at 1, so it is raised to 80% of max rounded up; for example, with a max of 15
    // that is ceil(12.0) = 12.
    assertEquals(ceil(am.getStreamMaxVolume(music) * 0.8).toInt(), am.getStreamVolume(music))
    // Voice call is already at max, above its target, so it is left unchanged.
    assertEquals(am.getStreamMaxVolume(call), am.getStreamVolume(call))
  }

  @Test fun notifyReplacesLastAndOpensApp() {
    page().notify("a", "1"); page().notify("b", "2")
    val all = shadowOf(app.getSystemService(NotificationManager::class.java)!!).allNotifications
    // Two notify calls leave one notification, so the second replaces the first.
    assertEquals(1, all.size)
    assertEquals("events", all[0].channelId)
    assertEquals(MainActivity::class.java.name, opens(all[0].contentIntent))
  }

  @Test fun scanBeaconsKeepsStrongestPerDeviceAfterSeconds() {
    val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    shadowOf(adapter).setEnabled(true)
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN)
    page().scanBeacons(2, "cb"); idle()
    val cb = shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single()
    // Device 01 reports -50 and later -80; the stronger -50 must be the one kept.
    for ((a, rssi) in listOf("AA:00:00:00:00:01" to -50, "AA:00:00:00:00:02" to -60, "AA:00:00:00:00:01" to -80))
      @Suppress("DEPRECATION") cb.onScanResult(1, ScanResult(adapter.getRemoteDevice(a), null, rssi, 0))
    // The scan lasts 2 s: nothing is sent after 1999 ms, and the callback runs at exactly 2000 ms.
    idle(1999)
    assertEquals(null, lastJs())
    idle(1)
    // The script has the form cb(<json>), so stripping the call around it leaves the JSON array.
    val json = JSONArray(lastJs()!!.removePrefix("cb(").removeSuffix(")"))
    assertEquals(2, json.length())
    // Device 01 comes first because it was seen first.
    assertEquals("AA:00:00:00:00:01", json.getJSONObject(0).getString("address"))
    assertEquals(-50, json.getJSONObject(0).getInt("rssi"))
    assertEquals(-60, json.getJSONObject(1).getInt("rssi"))
  }

  @Test fun scanBeaconsWithBluetoothOffAnswersEmptyAtOnce() {
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN)
    shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(false)
    // With Bluetooth off there is no scanner, so cb([]) runs without waiting for the 5 s.
    page().scanBeacons(5, "cb"); idle()
    assertEquals("cb([])", lastJs())
  }
}
