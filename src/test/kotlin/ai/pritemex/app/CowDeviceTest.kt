/*
 * Exercises the CowDevice module against device state faked through Robolectric shadows: location
 * fixes and a geocoder, calendar and contact rows kept in SystemProvider tables, battery, power,
 * network, ringer and storage figures, and the messaging app. Field initializers run again for
 * every test. Each test therefore launches MainActivity before the module is fetched from its
 * React context, and it installs a fresh calendar provider. Calls go through call or JsPromise,
 * which run the main looper until the module settles the promise. The test then compares the
 * resolved map or list, or the rejection code.
 */
package ai.pritemex.app

import android.content.ContentValues
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.BatteryManager
import android.os.Environment
import android.os.Looper
import android.os.PowerManager
import android.provider.CalendarContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Organization
import android.provider.ContactsContract.CommonDataKinds.Phone
import com.facebook.react.bridge.Arguments
import java.time.Duration
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs

/** The geocoder service, which Robolectric lacks: every place is on Ring 1 in Vienna. */
@Implements(Geocoder::class)
class ShadowViennaGeocoder {
  /**
   * Calls the listener at once with a single address whose first line is the value currentLocation
   * is expected to report as its address; the coordinates and the max count are ignored.
   */
  @Implementation
  fun getFromLocation(latitude: Double, longitude: Double, max: Int, listener: Geocoder.GeocodeListener) =
    listener.onGeocode(mutableListOf(Address(Locale.ROOT).apply { setAddressLine(0, "Ring 1, Vienna") }))

  companion object {
    // JvmStatic because Geocoder.isPresent is a static method; returning true makes it report a
    // geocoder under Robolectric.
    @JvmStatic
    @Implementation
    fun isPresent() = true
  }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowViennaGeocoder::class])
class CowDeviceTest {
  /**
   * Launching comes first because the React context exists only after MainActivity is set up, and
   * the js lookup below reads that context.
   */
  private val activity = launch().get()
  private val app = RuntimeEnvironment.getApplication()
  private val device = js<CowDeviceModule>("CowDevice")

  @Test
  fun constantsGiveTheManifestVersionAndTheInstaller() {
    assertEquals(mapOf("appVersion" to "1.0.0", "installer" to ""), device.getConstants())
  }

  // ── Location ──

  private val locations = app.getSystemService(LocationManager::class.java)

  /**
   * Builds a fix that is age milliseconds old by wall clock; for example, age 600_000 sets its
   * time ten minutes before now. Accuracy comes back to JS as 12.0.
   */
  private fun fix(provider: String, age: Long) = Location(provider).apply {
    latitude = 48.2
    longitude = 16.37
    accuracy = 12f
    altitude = 170.0
    time = System.currentTimeMillis() - age
  }

  @Test
  fun currentLocationGivesARecentFixWithItsAddress() {
    // GPS is on and its fix is one second old, so the module is expected to answer from that fix
    // and add the geocoded address.
    shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    shadowOf(locations).simulateLocation(fix(LocationManager.GPS_PROVIDER, 1_000))
    val found = call(device::currentLocation).map
    assertEquals(listOf(48.2, 16.37, 12.0, 170.0, "Ring 1, Vienna"),
      listOf("latitude", "longitude", "accuracy", "altitude", "address").map { found[it] })
  }

  @Test
  fun currentLocationAsksTheProvidersForAFreshFixWhenTheLastIsOld() {
    shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
    shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    shadowOf(locations).simulateLocation(fix(LocationManager.GPS_PROVIDER, 600_000))
    // Moves the main looper clock ten minutes on after the old fix is stored, so the fix is old
    // whichever clock the module uses to measure its age.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10))
    val promise = JsPromise().also(device::currentLocation)
    // Running the looper lets the module register its location request before the fresh fix is
    // simulated.
    shadowOf(Looper.getMainLooper()).idle()
    val fresh = fix(LocationManager.GPS_PROVIDER, 0)
    shadowOf(locations).simulateLocation(fresh)
    assertEquals(fresh.time.toDouble(), promise.await().map["time"])
  }

  @Test
  fun currentLocationRejectsWhenLocationIsOffOrNoFixComes() {
    shadowOf(locations).setLocationEnabled(false)
    assertEquals("location_off", call(device::currentLocation).code)
    shadowOf(locations).setLocationEnabled(true)
    val promise = JsPromise().also(device::currentLocation)
    // No fix is ever simulated; four steps of 11 seconds move the looper clock 44 seconds, past
    // the point where the module gives up with no_fix.
    repeat(4) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11)) }
    assertEquals("no_fix", promise.await().code)
  }

  // ── Calendar ──

  private val calendar = SystemProvider.install(CalendarContract.AUTHORITY)

  /**
   * Every value is stored as its string, so SQLite applies the column's type affinity; the
   * returned uri ends with the new row id.
   */
  private fun row(uri: Uri, vararg values: Pair<String, Any>) =
    app.contentResolver.insert(uri, ContentValues().apply { values.forEach { (k, v) -> put(k, v.toString()) } })

  @Test
  fun calendarEventsListsVisibleInstancesInOrderWithAllDayAtLocalMidnight() {
    // Tokyo is nine hours ahead of UTC, so an all-day event stored from utcMay2 has to be moved to
    // local midnight, as the last assertion expects.
    TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))
    val instances = Uri.parse("content://${CalendarContract.AUTHORITY}/instances")
    val utcMay2 = 1_777_680_000_000L
    row(instances, "title" to "Standup", "begin" to utcMay2 + 9 * 3_600_000, "end" to utcMay2 + 10 * 3_600_000,
      "allDay" to 0, "calendar_displayName" to "Work", "visible" to 1)
    row(instances, "title" to "Holiday", "begin" to utcMay2, "end" to utcMay2 + 86_400_000, "allDay" to 1,
      "eventLocation" to "Home", "description" to "off", "calendar_displayName" to "Personal", "visible" to 1)
    // This row overlaps the window but has visible 0, so it is expected to be left out.
    row(instances, "title" to "Hidden", "begin" to utcMay2, "end" to utcMay2, "allDay" to 0, "visible" to 0)
    val events = call { device.calendarEvents(utcMay2.toDouble(), (utcMay2 + 86_400_000).toDouble(), it) }.list
    val midnight = Calendar.getInstance().apply { clear(); set(2026, Calendar.MAY, 2) }.timeInMillis.toDouble()
    // Holiday sorts first because it begins at utcMay2 and Standup begins nine hours later.
    assertEquals(listOf("Holiday", "Standup"), events.map { (it as Map<*, *>)["title"] })
    // allDay reaches JS as a boolean, the end keeps the one-day length from the converted start,
    // and eventLocation, description and calendar_displayName come back as location, notes and
    // calendar.
    assertEquals(mapOf("title" to "Holiday", "start" to midnight, "end" to midnight + 86_400_000, "allDay" to true,
      "location" to "Home", "notes" to "off", "calendar" to "Personal"), events[0])
  }

  /**
   * reminderMinutes is left out when reminder is null, so the module sees an event with no
   * reminder.
   */
  private fun event(reminder: Int?) = Arguments.createMap().apply {
    putString("title", "Dentist")
    putDouble("start", 1_777_712_400_000.0)
    putDouble("end", 1_777_716_000_000.0)
    reminder?.let { putInt("reminderMinutes", it) }
  }

  @Test
  fun createCalendarEventGoesIntoThePrimaryWritableCalendarWithItsReminder() {
    val calendars = CalendarContract.Calendars.CONTENT_URI
    // In CalendarContract, access level 200 means read and 700 means owner. Calendar 1 is primary
    // but read-only, 2 is writable but not primary, and 3 is both, so the event must land in 3,
    // Personal.
    row(calendars, "_id" to 1, "calendar_displayName" to "Holidays", "visible" to 1, "calendar_access_level" to 200, "isPrimary" to 1)
    row(calendars, "_id" to 2, "calendar_displayName" to "Work", "visible" to 1, "calendar_access_level" to 700, "isPrimary" to 0)
    row(calendars, "_id" to 3, "calendar_displayName" to "Personal", "visible" to 1, "calendar_access_level" to 700, "isPrimary" to 1)
    val created = call { device.createCalendarEvent(event(15), it) }.map
    assertEquals("Personal", created["calendar"])
    val reminders = app.contentResolver.query(CalendarContract.Reminders.CONTENT_URI, arrayOf("event_id", "minutes"), null, null, null)!!
    // The reminder row must point at the created event: the id JS receives is compared with
    // event_id read back as a string, and minutes must be 15.
    reminders.use { it.moveToFirst(); assertEquals(created["id"] to 15, it.getString(0) to it.getInt(1)) }
    app.contentResolver.query(CalendarContract.Events.CONTENT_URI, arrayOf("calendar_id", "title"), null, null, null)!!
      .use { it.moveToFirst(); assertEquals(3 to "Dentist", it.getInt(0) to it.getString(1)) }
  }

  @Test
  fun createCalendarEventWithoutAWritableCalendarRejects() {
    // The only calendar is read-only at level 200, so there is nowhere to write.
    row(CalendarContract.Calendars.CONTENT_URI, "calendar_displayName" to "Holidays", "visible" to 1, "calendar_access_level" to 200)
    assertEquals("no_calendar", call { device.createCalendarEvent(event(null), it) }.code)
  }

  // ── Contacts ──

  @Test
  fun searchContactsGivesLabelledPhonesAndEmailsAndTheOrganization() {
    SystemProvider.install("com.android.contacts")
    val contacts = Uri.parse("content://com.android.contacts/contacts")
    val data = Uri.parse("content://com.android.contacts/data")
    row(contacts, "_id" to 1, "display_name" to "Ada Lovelace")
    // Both names contain Ada, so the name filter matches two contacts; only the first one has data
    // rows.
    row(contacts, "_id" to 2, "display_name" to "Adam Smith")
    row(data, "contact_id" to 1, "mimetype" to Phone.CONTENT_ITEM_TYPE, "data1" to "+44 20 1", "data2" to Phone.TYPE_MOBILE)
    // data2 0 is the custom type, whose label is taken from data3, so this email is labelled Lab;
    // the mobile phone type yields Mobile.
    row(data, "contact_id" to 1, "mimetype" to Email.CONTENT_ITEM_TYPE, "data1" to "ada@engine.org", "data2" to 0, "data3" to "Lab")
    row(data, "contact_id" to 1, "mimetype" to Organization.CONTENT_ITEM_TYPE, "data1" to "Analytical Engines")
    assertEquals(listOf(mapOf("name" to "Ada Lovelace", "phones" to listOf(mapOf("value" to "+44 20 1", "label" to "Mobile")),
      "emails" to listOf(mapOf("value" to "ada@engine.org", "label" to "Lab")), "organization" to "Analytical Engines")),
      call { device.searchContacts("Ada", 1.0, it) }.list)
    // A limit of 5.0 returns both matches, so it was the limit of 1.0 that cut the earlier result
    // to one contact.
    assertEquals(2, call { device.searchContacts("Ada", 5.0, it) }.list.size)
  }

  // ── Device state ──

  @Test
  fun deviceStatusReportsWhatTheDeviceReports() {
    shadowOf(app.getSystemService(BatteryManager::class.java)).apply {
      setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 76)
      setIsCharging(true)
    }
    shadowOf(app.getSystemService(PowerManager::class.java)).setIsPowerSaveMode(true)
    val connectivity = app.getSystemService(ConnectivityManager::class.java)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork,
      ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
    app.getSystemService(AudioManager::class.java).ringerMode = AudioManager.RINGER_MODE_VIBRATE
    // registerStats takes total, free and available blocks. storageFree must be the 250 available
    // blocks rather than the 300 free ones: 250 × 4096 = 1,024,000 bytes. storageTotal is 1000 ×
    // 4096 = 4,096,000 bytes.
    ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 300, 250)
    val status = call(device::deviceStatus).map
    // metered is dropped before the comparison, so its value is not pinned; model and system are
    // what Robolectric's build reports.
    assertEquals(mapOf("battery" to 76, "charging" to true, "powerSaving" to true, "network" to "wifi",
      "storageFree" to 250 * 4096.0, "storageTotal" to 1000 * 4096.0, "ringer" to "vibrate",
      "model" to "robolectric robolectric", "system" to "Android 15"), status - "metered")
  }

  // ── Messaging ──

  @Test
  fun composeSmsOpensTheMessagingAppOrRejectsWithoutOne() {
    call { device.composeSms("+43 1 234", "On my way", it) }
    val sms = shadowOf(activity).nextStartedActivity
    assertEquals(Intent.ACTION_SENDTO to "smsto:+43 1 234", sms.action to Uri.decode(sms.data.toString()))
    assertEquals("On my way", sms.getStringExtra("sms_body"))
    // From here on Robolectric starts only activities that resolve, and nothing handles smsto, so
    // the same call must reject with no_app.
    shadowOf(app).checkActivities(true)
    assertEquals("no_app", call { device.composeSms("+43 1 234", "On my way", it) }.code)
  }
}
