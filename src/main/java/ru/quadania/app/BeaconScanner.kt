/*
 * Runs a timed Bluetooth LE scan and reports the result to the page as a JavaScript call through
 * WebHost.run. start picks the scanner only when the adapter is on and the scan permission is
 * granted. Readings collect in a map keyed by device address while the scan runs. A main-thread
 * timer then stops the scan, serializes the map and calls the page.
 */
package ru.quadania.app

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject

/**
 * Bluetooth LE scan for the page: after `seconds`, runs callback([{"address", "rssi"}, …]) with
 * each device's strongest RSSI. When no scan can start, the callback gets [] at once.
 */
@SuppressLint("MissingPermission")
object BeaconScanner {
  // The runtime permission that a scan needs: BLUETOOTH_SCAN from API 31, location before it.
  val PERMISSION = if (Build.VERSION.SDK_INT >= 31) Manifest.permission.BLUETOOTH_SCAN else Manifest.permission.ACCESS_FINE_LOCATION

  fun start(ctx: Context, seconds: Int, callback: String) {
    val adapter = (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter
    val scanner = adapter?.takeIf { it.isEnabled && ctx.checkSelfPermission(PERMISSION) == PackageManager.PERMISSION_GRANTED }
      ?.bluetoothLeScanner
    if (scanner == null) { WebHost.run("$callback([])"); return }

    val seen = LinkedHashMap<String, Int>()
    val cb = object : ScanCallback() {
      override fun onScanResult(type: Int, r: ScanResult) {
        val a = r.device.address
        // Keeps the strongest reading per address: readings of -50 and then -80 for one device
        // leave -50.
        seen[a] = maxOf(r.rssi, seen[a] ?: Int.MIN_VALUE)
      }
    }
    scanner.startScan(cb)
    Handler(Looper.getMainLooper()).postDelayed({
      try { scanner.stopScan(cb) } catch (e: Exception) { /* Bluetooth turned off meanwhile */ }
      // LinkedHashMap keeps first-seen order, so the array lists devices in the order they first
      // appeared.
      val json = JSONArray(seen.map { (a, rssi) -> JSONObject().put("address", a).put("rssi", rssi) })
      WebHost.run("$callback($json)")
    }, seconds * 1000L)
  }
}
