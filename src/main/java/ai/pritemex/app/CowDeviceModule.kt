/*
 * A React Native bridge module, registered as "CowDevice", that gives JavaScript location fixes
 * with a best-effort address, calendar reads and inserts, contact search, a device status
 * snapshot, reminder scheduling, SMS composing and notification hand-offs. Content-provider
 * queries, geocoding and result building run on one single-thread executor, so those tasks run one
 * at a time in the order they were queued. Location requests start on the main looper and pass
 * from currentLocation through tryProviders and fixFrom to resolve, which builds the answer on
 * that executor. invalidate shuts the executor down, and resolve checks for that before queuing.
 */
package ai.pritemex.app

import ai.pritemex.app.reminders.NotificationTaps
import ai.pritemex.app.reminders.Notices
import ai.pritemex.app.reminders.TaskReminders
import android.content.ActivityNotFoundException
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.StatFs
import android.provider.CalendarContract
import android.provider.ContactsContract
import androidx.core.location.LocationManagerCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

class CowDeviceModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {

  override fun getName() = "CowDevice"

  /**
   * Location requests and their timeouts are posted here, and the pre-API-30 listener is also
   * delivered on this looper.
   */
  private val main = Handler(Looper.getMainLooper())
  /**
   * One thread serves every queued task, so a slow geocode (up to GEOCODE_TIMEOUT_MS, 5 s) holds
   * back calendar and contact work queued behind it.
   */
  private val worker = Executors.newSingleThreadExecutor()

  /**
   * Each lookup is wrapped in runCatching, so an unreadable package record or installer query
   * gives an empty string instead of an exception.
   */
  override fun getConstants(): Map<String, Any> {
    val context = reactApplicationContext
    val manager = context.packageManager
    val version = runCatching {
      manager.getPackageInfo(context.packageName, 0).versionName
    }.getOrNull()
    val source = runCatching {
      // API 30 and later read the installer from getInstallSourceInfo; older releases use the
      // deprecated getInstallerPackageName.
      if (Build.VERSION.SDK_INT >= 30) {
        manager.getInstallSourceInfo(context.packageName).installingPackageName
      } else {
        @Suppress("DEPRECATION")
        manager.getInstallerPackageName(context.packageName)
      }
    }.getOrNull()
    return mapOf("appVersion" to (version ?: ""), "installer" to (source ?: ""))
  }

  // ── Location ──────────────────────────────────────────────────────────────

  @ReactMethod
  fun currentLocation(promise: Promise) {
    val lm = reactApplicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    if (!LocationManagerCompat.isLocationEnabled(lm)) {
      promise.reject("location_off", "Location is turned off")
      return
    }
    // Keeps PROVIDERS order (fused on API 31+, then network, then GPS), dropping any the device
    // lacks or has disabled; the list may end up empty.
    val usable = PROVIDERS.filter { lm.allProviders.contains(it) && lm.isProviderEnabled(it) }
    // A recent last-known fix answers immediately; otherwise each provider is
    // asked for a fresh one, falling back to the stale fix.
    val recent = try {
      // Takes the newest cached fix by timestamp; without location permission getLastKnownLocation
      // throws, which ends the call with permission_denied.
      usable.mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time }
    } catch (e: SecurityException) {
      promise.reject("permission_denied", e.message, e)
      return
    }
    // Example: a fix 90 s old is under RECENT_MS (120 s) and is returned at once; one 3 minutes
    // old is kept only as the fallback.
    if (recent != null && System.currentTimeMillis() - recent.time < RECENT_MS) {
      resolve(recent, promise)
      return
    }
    // With an empty provider list tryProviders ends straight away, returning the stale fix or
    // rejecting with no_fix.
    tryProviders(lm, usable, 0, recent, promise)
  }

  /**
   * Tries providers one at a time in list order and moves on only when the current one ends with
   * neither a fix nor a denial; a denial stops the chain. Once the list runs out, the stale fix
   * from currentLocation is returned if there was one.
   */
  private fun tryProviders(
    lm: LocationManager,
    providers: List<String>,
    index: Int,
    stale: Location?,
    promise: Promise,
  ) {
    if (index >= providers.size) {
      if (stale != null) {
        resolve(stale, promise)
      } else {
        promise.reject("no_fix", "No location fix")
      }
      return
    }
    // The callback may run on the worker thread or the main looper, so the next step is started
    // from whichever thread finished the previous provider.
    fixFrom(lm, providers[index]) { location, denial ->
      when {
        denial != null -> promise.reject("permission_denied", denial.message, denial)
        location != null -> resolve(location, promise)
        else -> tryProviders(lm, providers, index + 1, stale, promise)
      }
    }
  }

  /**
   * Reports one request's end through done at most once: settled lets only the first of fix,
   * timeout or error through, so a fix arriving after the timeout is ignored and the timeout
   * firing after a fix does nothing.
   */
  private fun fixFrom(
    lm: LocationManager,
    provider: String,
    done: (Location?, SecurityException?) -> Unit,
  ) {
    val settled = AtomicBoolean(false)
    val finish: (Location?, SecurityException?) -> Unit = { location, denial ->
      if (settled.compareAndSet(false, true)) done(location, denial)
    }
    main.post {
      try {
        if (Build.VERSION.SDK_INT >= 30) {
          val signal = CancellationSignal()
          // getCurrentLocation hands its result, possibly null when no fix is found, to the worker
          // executor; a null result moves on to the next provider.
          lm.getCurrentLocation(provider, signal, worker) { finish(it, null) }
          // After FIX_TIMEOUT_MS (10 s) the request is cancelled and ends as no fix.
          main.postDelayed({ signal.cancel(); finish(null, null) }, FIX_TIMEOUT_MS)
        } else {
          // Before API 30 the status and provider callbacks have no default body, so each is
          // written out; only a fix finishes the request.
          val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) = finish(location, null)
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {}
          }
          lm.requestSingleUpdate(provider, listener, Looper.getMainLooper())
          // The timeout also detaches the listener, so a late update is neither delivered nor
          // counted.
          main.postDelayed({ lm.removeUpdates(listener); finish(null, null) }, FIX_TIMEOUT_MS)
        }
      } catch (denial: SecurityException) {
        finish(null, denial)
      } catch (e: IllegalArgumentException) {
        // An unknown provider raises IllegalArgumentException; it is treated as no fix, so the
        // next provider is tried.
        finish(null, null)
      }
    }
  }

  private fun resolve(location: Location, promise: Promise) {
    // After invalidate the worker takes no task; a fix or timeout still pending on the main
    // looper is then dropped, as the bridge it would answer is gone.
    if (worker.isShutdown) return
    // Built on the worker because address() can block for up to GEOCODE_TIMEOUT_MS; accuracy and
    // altitude keys are left out when the fix lacks them, and time is the fix's epoch
    // milliseconds.
    worker.execute {
      val out: WritableMap = Arguments.createMap()
      out.putDouble("latitude", location.latitude)
      out.putDouble("longitude", location.longitude)
      if (location.hasAccuracy()) out.putDouble("accuracy", location.accuracy.toDouble())
      if (location.hasAltitude()) out.putDouble("altitude", location.altitude)
      out.putDouble("time", location.time.toDouble())
      address(location)?.let { out.putString("address", it) }
      promise.resolve(out)
    }
  }

  // Address resolution is best-effort: any failure just leaves the address out.
  private fun address(location: Location): String? {
    if (!Geocoder.isPresent()) return null
    val geocoder = Geocoder(reactApplicationContext, Locale.getDefault())
    return try {
      // From API 33 the lookup is asynchronous; the latch waits up to 5 s, and after a timeout or
      // onError the result stays null, so no address is added.
      val found = if (Build.VERSION.SDK_INT >= 33) {
        var result: List<Address?>? = null
        val done = CountDownLatch(1)
        geocoder.getFromLocation(location.latitude, location.longitude, 1,
          object : Geocoder.GeocodeListener {
            override fun onGeocode(addresses: MutableList<Address?>) {
              result = addresses
              done.countDown()
            }

            override fun onError(errorMessage: String?) {
              done.countDown()
            }
          })
        done.await(GEOCODE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        result
      } else {
        @Suppress("DEPRECATION")
        geocoder.getFromLocation(location.latitude, location.longitude, 1)
      }
      // Only the first address returned is described.
      found?.firstOrNull()?.let(::describe)
    } catch (e: Exception) {
      null
    }
  }

  // The full line when the geocoder offers one; otherwise the distinct
  // non-blank parts joined by spaces.
  private fun describe(a: Address): String? {
    // Example: locality and adminArea that are both the same city name appear once, since distinct
    // drops the repeat; if every part is blank the result is null.
    a.getAddressLine(0)?.takeIf { it.isNotBlank() }?.let { return it }
    return listOf(a.countryName, a.adminArea, a.locality, a.subLocality,
      a.thoroughfare, a.featureName)
      .filterNotNull()
      .filter { it.isNotBlank() }
      .distinct()
      .joinToString(" ")
      .takeIf { it.isNotBlank() }
  }

  // ── Calendar ──────────────────────────────────────────────────────────────

  @ReactMethod
  fun calendarEvents(start: Double, end: Double, promise: Promise) {
    // Queries event instances, which expand recurring events, over the requested range widened by
    // DAY_MS on each side; rows in the widened margins are returned too, not trimmed back to start
    // and end.
    worker.execute {
      val out = Arguments.createArray()
      try {
        val uri = CalendarContract.Instances.CONTENT_URI.buildUpon().apply {
          ContentUris.appendId(this, start.toLong() - DAY_MS)
          ContentUris.appendId(this, end.toLong() + DAY_MS)
        }.build()
        val columns = arrayOf(
          CalendarContract.Instances.TITLE,
          CalendarContract.Instances.BEGIN,
          CalendarContract.Instances.END,
          CalendarContract.Instances.ALL_DAY,
          CalendarContract.Instances.EVENT_LOCATION,
          CalendarContract.Instances.DESCRIPTION,
          CalendarContract.Instances.CALENDAR_DISPLAY_NAME,
        )
        resolver().query(uri, columns, "${CalendarContract.Instances.VISIBLE} = 1", null,
          "${CalendarContract.Instances.BEGIN} ASC")?.use { cursor ->
          while (cursor.moveToNext() && out.size() < MAX_EVENTS) {
            // Cursor indexes follow the columns array: 0 title, 1 begin, 2 end, 3 all-day, 4
            // location, 5 description, 6 calendar name.
            val allDay = cursor.getInt(3) == 1
            val row: WritableMap = Arguments.createMap()
            row.putString("title", cursor.getString(0) ?: "")
            // All-day begin and end are moved from UTC midnight to local midnight of the same
            // date, so the calendar date matches the one stored.
            row.putDouble("start", (if (allDay) utcDayToLocal(cursor.getLong(1)) else cursor.getLong(1)).toDouble())
            row.putDouble("end", (if (allDay) utcDayToLocal(cursor.getLong(2)) else cursor.getLong(2)).toDouble())
            row.putBoolean("allDay", allDay)
            row.putString("location", cursor.getString(4) ?: "")
            row.putString("notes", cursor.getString(5) ?: "")
            row.putString("calendar", cursor.getString(6) ?: "")
            out.pushMap(row)
          }
        }
        promise.resolve(out)
      } catch (e: SecurityException) {
        promise.reject("permission_denied", e.message, e)
      } catch (e: Exception) {
        promise.reject("failed", e.message, e)
      }
    }
  }

  // All-day events are stored at UTC midnight. Take the date in UTC and
  // return local midnight of that same date.
  private fun utcDayToLocal(ms: Long): Long {
    // clear() zeroes the time fields, so only year, month and day carry over. Example: in a UTC+2
    // zone a UTC-midnight value maps to local midnight of that date, 2 hours earlier in epoch
    // terms.
    val d = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = ms }
    return Calendar.getInstance().apply {
      clear()
      set(d.get(Calendar.YEAR), d.get(Calendar.MONTH), d.get(Calendar.DAY_OF_MONTH))
    }.timeInMillis
  }

  /**
   * The inverse of utcDayToLocal: takes the local calendar date of ms and returns UTC midnight of
   * it. Example: in a UTC-5 zone local midnight is 05:00 UTC, and the result is 5 hours earlier.
   */
  private fun localDayToUtc(ms: Long): Long {
    val d = Calendar.getInstance().apply { timeInMillis = ms }
    return Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
      clear()
      set(d.get(Calendar.YEAR), d.get(Calendar.MONTH), d.get(Calendar.DAY_OF_MONTH))
    }.timeInMillis
  }

  @ReactMethod
  fun createCalendarEvent(event: ReadableMap, promise: Promise) {
    // Inserts into the calendar writableCalendar picks; a missing start or end key makes the read
    // throw, which ends as failed.
    worker.execute {
      try {
        val target = writableCalendar() ?: run {
          promise.reject("no_calendar", "No calendar events can be added to")
          return@execute
        }
        val calendarId = target.first
        // allDay is false when the key is absent.
        val allDay = event.hasKey("allDay") && event.getBoolean("allDay")
        val start = event.getDouble("start").toLong()
        val end = event.getDouble("end").toLong()
        val values = ContentValues().apply {
          put(CalendarContract.Events.CALENDAR_ID, calendarId)
          put(CalendarContract.Events.TITLE, event.getString("title"))
          // All-day events are stored at UTC midnight with the UTC time zone, matching what
          // utcDayToLocal expects when they are read back.
          put(CalendarContract.Events.DTSTART, if (allDay) localDayToUtc(start) else start)
          put(CalendarContract.Events.DTEND, if (allDay) localDayToUtc(end) else end)
          put(CalendarContract.Events.ALL_DAY, if (allDay) 1 else 0)
          put(CalendarContract.Events.EVENT_TIMEZONE,
            if (allDay) "UTC" else TimeZone.getDefault().id)
          if (event.hasKey("location")) {
            put(CalendarContract.Events.EVENT_LOCATION, event.getString("location"))
          }
          if (event.hasKey("notes")) {
            put(CalendarContract.Events.DESCRIPTION, event.getString("notes"))
          }
        }
        // A null insert result means the provider refused the row.
        val created = resolver().insert(CalendarContract.Events.CONTENT_URI, values) ?: run {
          promise.reject("failed", "The calendar did not take the event")
          return@execute
        }
        // The new event id is the last path segment of the returned URI.
        val eventId = ContentUris.parseId(created)
        // Adds one alert reminder set that many minutes before the start.
        if (event.hasKey("reminderMinutes")) {
          resolver().insert(CalendarContract.Reminders.CONTENT_URI, ContentValues().apply {
            put(CalendarContract.Reminders.EVENT_ID, eventId)
            put(CalendarContract.Reminders.MINUTES, event.getInt("reminderMinutes"))
            put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT)
          })
        }
        // Resolves with the new id as a string and the display name of the calendar used.
        promise.resolve(Arguments.createMap().apply {
          putString("id", eventId.toString())
          putString("calendar", target.second)
        })
      } catch (e: SecurityException) {
        promise.reject("permission_denied", e.message, e)
      } catch (e: Exception) {
        promise.reject("failed", e.message, e)
      }
    }
  }

  /**
   * Picks the calendar to write to: visible and with at least contributor access, primary
   * calendars first, then lowest id. Returns null when none qualifies or the query gives no
   * cursor.
   */
  private fun writableCalendar(): Pair<Long, String>? {
    val cursor = resolver().query(
      CalendarContract.Calendars.CONTENT_URI,
      arrayOf(CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME),
      "${CalendarContract.Calendars.VISIBLE} = 1 AND " +
        "${CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL} >= " +
        "${CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR}",
      null,
      "${CalendarContract.Calendars.IS_PRIMARY} DESC, ${CalendarContract.Calendars._ID} ASC",
    ) ?: return null
    cursor.use {
      if (it.moveToFirst()) return it.getLong(0) to (it.getString(1) ?: "")
    }
    return null
  }

  // ── Contacts ──────────────────────────────────────────────────────────────

  private class Person(val name: String) {
    /**
     * Phones and emails are (value, label) pairs kept in row order; organization keeps the first
     * non-empty company seen.
     */
    val phones = mutableListOf<Pair<String, String>>()
    val emails = mutableListOf<Pair<String, String>>()
    var organization = ""
  }

  @ReactMethod
  fun searchContacts(query: String, limit: Double, promise: Promise) {
    // Two queries: the filter URI finds matching contacts, keeping the first limit in provider
    // order; then one Data query loads phones, emails and organizations for those contacts.
    worker.execute {
      try {
        val people = linkedMapOf<Long, Person>()
        val filter = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI,
          Uri.encode(query))
        resolver().query(filter, arrayOf(
          ContactsContract.Contacts._ID,
          ContactsContract.Contacts.DISPLAY_NAME_PRIMARY,
        ), null, null, null)?.use { cursor ->
          while (cursor.moveToNext() && people.size < limit.toInt()) {
            // The linked map keeps provider order; a repeated id replaces the entry without adding
            // to the count.
            people[cursor.getLong(0)] = Person(cursor.getString(1) ?: "")
          }
        }
        if (people.isNotEmpty()) {
          // Contact ids are numbers read from the provider, so they are written into the
          // selection, while the MIME types are bound as arguments.
          val selection = "${ContactsContract.Data.CONTACT_ID} IN " +
            "(${people.keys.joinToString(",")}) AND ${ContactsContract.Data.MIMETYPE} IN (?, ?, ?)"
          val args = arrayOf(
            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
            ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
            ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
          )
          val resources = reactApplicationContext.resources
          resolver().query(ContactsContract.Data.CONTENT_URI, arrayOf(
            ContactsContract.Data.CONTACT_ID,
            ContactsContract.Data.MIMETYPE,
            ContactsContract.Data.DATA1,
            ContactsContract.Data.DATA2,
            ContactsContract.Data.DATA3,
          ), selection, args, null)?.use { cursor ->
            while (cursor.moveToNext()) {
              // Rows for contacts outside the kept set are skipped.
              val person = people[cursor.getLong(0)] ?: continue
              val value = cursor.getString(2)?.trim() ?: ""
              if (value.isEmpty()) continue
              // DATA2 holds the type, read as 0 when null, and DATA3 the custom label;
              // getTypeLabel uses that label for custom types and a localized name otherwise.
              val type = if (cursor.isNull(3)) 0 else cursor.getInt(3)
              val label = cursor.getString(4)
              when (cursor.getString(1)) {
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE ->
                  person.phones.add(value to ContactsContract.CommonDataKinds.Phone
                    .getTypeLabel(resources, type, label).toString())
                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE ->
                  person.emails.add(value to ContactsContract.CommonDataKinds.Email
                    .getTypeLabel(resources, type, label).toString())
                else ->
                  if (person.organization.isEmpty()) person.organization = value
              }
            }
          }
        }
        // Output follows the order of the first query.
        val out = Arguments.createArray()
        for (person in people.values) {
          out.pushMap(Arguments.createMap().apply {
            putString("name", person.name)
            putArray("phones", labelled(person.phones))
            putArray("emails", labelled(person.emails))
            putString("organization", person.organization)
          })
        }
        promise.resolve(out)
      } catch (e: SecurityException) {
        promise.reject("permission_denied", e.message, e)
      } catch (e: Exception) {
        promise.reject("failed", e.message, e)
      }
    }
  }

  /**
   * Turns (value, label) pairs into an array of {value, label} maps, keeping their order.
   */
  private fun labelled(values: List<Pair<String, String>>): WritableArray {
    val out = Arguments.createArray()
    for ((value, label) in values) {
      out.pushMap(Arguments.createMap().apply {
        putString("value", value)
        putString("label", label)
      })
    }
    return out
  }

  // ── Device state ──────────────────────────────────────────────────────────

  @ReactMethod
  fun deviceStatus(promise: Promise) {
    // Runs on the calling thread; any exception from a system service ends as failed.
    try {
      val context = reactApplicationContext
      val out: WritableMap = Arguments.createMap()

      val battery = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
      // A capacity outside 0..100, as reported when the property is unsupported, leaves the
      // battery key out.
      val level = battery.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
      if (level in 0..100) out.putInt("battery", level)
      out.putBoolean("charging", battery.isCharging)

      val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager
      out.putBoolean("powerSaving", power.isPowerSaveMode)

      val connectivity =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
      val active = connectivity.activeNetwork
      val capabilities = connectivity.getNetworkCapabilities(active)
      // The first match wins: a VPN that also reports Wi-Fi transport is reported as wifi.
      out.putString("network", when {
        capabilities == null -> "none"
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
        else -> "other"
      })
      // The metered key is present only when there is an active network.
      if (capabilities != null) out.putBoolean("metered", connectivity.isActiveNetworkMetered)

      val stat = StatFs(Environment.getDataDirectory().path)
      // Free and total bytes of the data partition, sent as doubles.
      out.putDouble("storageFree", stat.availableBytes.toDouble())
      out.putDouble("storageTotal", stat.totalBytes.toDouble())

      val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
      // Any ringer mode other than silent or vibrate is reported as normal.
      out.putString("ringer", when (audio.ringerMode) {
        AudioManager.RINGER_MODE_SILENT -> "silent"
        AudioManager.RINGER_MODE_VIBRATE -> "vibrate"
        else -> "normal"
      })

      out.putString("model", "${Build.MANUFACTURER} ${Build.MODEL}")
      out.putString("system", "Android ${Build.VERSION.RELEASE}")

      promise.resolve(out)
    } catch (e: Exception) {
      promise.reject("failed", e.message, e)
    }
  }

  // ── Task list ─────────────────────────────────────────────────────────────

  // Replaces the whole reminder schedule at once, keeping at most 50 entries.
  @ReactMethod
  fun scheduleReminders(items: ReadableArray, promise: Promise) {
    try {
      val entries = JSONArray()
      // Reads at most TaskReminders.MAX items; null entries are skipped without taking the place
      // of a later item, so the stored count can be lower than the input size.
      for (i in 0 until minOf(items.size(), TaskReminders.MAX)) {
        val map = items.getMap(i) ?: continue
        val entry = JSONObject()
        // "at" is truncated to whole milliseconds.
        entry.put("at", map.getDouble("at").toLong())
        entry.put("title", map.getString("title") ?: "")
        entry.put("body", map.getString("body") ?: "")
        // Agent attribution and the session ride along on each entry.
        // Agent keys and "session" are copied only when present, so absent keys stay absent
        // instead of becoming empty strings.
        for (key in TaskReminders.AGENT_KEYS + TaskReminders.SESSION) {
          if (map.hasKey(key)) entry.put(key, map.getString(key) ?: "")
        }
        entries.put(entry)
      }
      TaskReminders.replace(reactApplicationContext, entries)
      // Resolves with the number of entries handed to TaskReminders.replace.
      promise.resolve(entries.length())
    } catch (e: Exception) {
      promise.reject("failed", e.message, e)
    }
  }

  // ── Messaging and window-level notices ────────────────────────────────────

  // Opens the default messaging app pre-filled; the user reviews and sends,
  // so no SMS permission is needed.
  @ReactMethod
  fun composeSms(number: String, body: String, promise: Promise) {
    // The number goes into an smsto URI and the text into the sms_body extra.
    val intent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", number, null))
      .putExtra("sms_body", body)
    val activity = reactApplicationContext.currentActivity
    try {
      if (activity != null) {
        activity.startActivity(intent)
      } else {
        // With no current Activity the intent is started from the application context, which needs
        // FLAG_ACTIVITY_NEW_TASK.
        reactApplicationContext.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      }
      // Resolves once the messaging app is opened, not when a message is sent; only a missing app
      // is caught.
      promise.resolve(null)
    } catch (e: ActivityNotFoundException) {
      promise.reject("no_app", e.message, e)
    }
  }

  // A system notification about an agent event, posted only while the Activity
  // is not visible: a task notice for kind "task", a reply notice otherwise.
  @ReactMethod
  fun notice(kind: String, key: String, title: String, body: String, session: String,
    promise: Promise) {
    if (!MainActivity.visible) {
      if (kind == "task") {
        Notices.task(reactApplicationContext, key, title, body, session)
      } else {
        Notices.reply(reactApplicationContext, key, title, body, session)
      }
    }
    // Resolves whether or not a notice was posted.
    promise.resolve(null)
  }

  @ReactMethod
  fun takeNotificationTap(promise: Promise) {
    promise.resolve(NotificationTaps.take())
  }

  // Hands over the dropped notice kept by Notices, if any.
  @ReactMethod
  fun takeDroppedNotice(promise: Promise) {
    promise.resolve(Notices.takeDropped(reactApplicationContext))
  }

  private fun resolver() = reactApplicationContext.contentResolver

  /**
   * shutdown lets queued tasks run but takes no new ones, which resolve checks through isShutdown.
   */
  override fun invalidate() {
    worker.shutdown()
    super.invalidate()
  }

  companion object {
    private const val DAY_MS = 86_400_000L
    private const val MAX_EVENTS = 200
    private const val FIX_TIMEOUT_MS = 10_000L
    private const val GEOCODE_TIMEOUT_MS = 5_000L
    private const val RECENT_MS = 120_000L
    /**
     * FUSED_PROVIDER exists only from API 31, so it is added only there; list order sets the order
     * in which providers are tried.
     */
    private val PROVIDERS = listOfNotNull(
      if (Build.VERSION.SDK_INT >= 31) LocationManager.FUSED_PROVIDER else null,
      LocationManager.NETWORK_PROVIDER,
      LocationManager.GPS_PROVIDER,
    )
  }
}
