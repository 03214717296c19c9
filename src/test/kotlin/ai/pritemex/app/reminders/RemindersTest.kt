/*
 * Tests CowDevice's reminder and notice methods against Robolectric's alarm and notification
 * services. plan builds reminders at given minute offsets from now, all for session s-garden. The
 * tests schedule them, fire the next alarm and pause the launched activity so that the app counts
 * as not visible. They then read the posted notifications and the session handed back after a tap.
 */
package ai.pritemex.app.reminders

import ai.pritemex.app.CowDeviceModule
import ai.pritemex.app.MainActivity
import ai.pritemex.app.call
import ai.pritemex.app.fireNextAlarm
import ai.pritemex.app.js
import ai.pritemex.app.launch
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import com.facebook.react.bridge.Arguments
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class RemindersTest {
  private val main = launch()
  private val app = RuntimeEnvironment.getApplication()
  private val device = js<CowDeviceModule>("CowDevice")
  private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
  private val notifications = app.getSystemService(NotificationManager::class.java)

  private fun plan(vararg minutesAhead: Int) = Arguments.createArray().apply {
    minutesAhead.forEach { ahead ->
      pushMap(Arguments.createMap().apply {
        // Minutes become milliseconds from now. A negative offset gives a time already past.
        putDouble("at", (System.currentTimeMillis() + ahead * 60_000L).toDouble())
        putString("title", "Water the plants")
        putString("body", "in $ahead minutes")
        putString("session", "s-garden")
      })
    }
  }

  @Test
  fun scheduleRemindersArmsTheFutureItemsReplacesThePlanAndIsRestoredOnStart() {
    // Allowing exact alarms lets the check below expect an exact window.
    ShadowAlarmManager.setCanScheduleExactAlarms(true)
    // Resolves with the number of items given (4), but only the three in the future are armed.
    assertEquals(4, call { device.scheduleReminders(plan(5, -5, 10, 20), it) }.value)
    assertEquals(3, alarms.scheduledAlarms.size)
    call { device.scheduleReminders(plan(30), it) }
    // A new plan replaces the old one: only the single 30-minute alarm is left, and it is exact.
    assertEquals(listOf(ShadowAlarmManager.WINDOW_EXACT), alarms.scheduledAlarms.map { it.windowLengthMs })
    // Cancelling every alarm by hand leaves the stored plan with nothing armed.
    alarms.scheduledAlarms.forEach { app.getSystemService(AlarmManager::class.java).cancel(it.operation) }
    launch()
    // Launching again re-arms the stored plan's one item.
    assertEquals(1, alarms.scheduledAlarms.size)
  }

  @Test
  fun firedReminderIsPostedOnlyWhileTheAppIsNotVisibleAndItsTapOpensMainActivity() {
    call { device.scheduleReminders(plan(5), it) }
    // While the activity is resumed, a fired reminder posts nothing. The 500 ms wait is short
    // because nothing is expected.
    assertTrue(fireNextAlarm(waitMs = 500).isEmpty())
    main.pause()
    val notice = fireNextAlarm().single()
    assertEquals(listOf(TaskReminders.CHANNEL, "Water the plants", "in 5 minutes"),
      listOf(notice.channelId, notice.extras.getString(Notification.EXTRA_TITLE), notice.extras.getString(Notification.EXTRA_TEXT)))
    val tap = shadowOf(notice.contentIntent).savedIntent
    assertEquals(MainActivity::class.java.name, tap.component!!.className)
    // Delivering the tap intent to the activity hands over the session once. The second take gives
    // null.
    main.newIntent(tap).resume()
    assertEquals("s-garden", call(device::takeNotificationTap).value)
    assertEquals(null, call(device::takeNotificationTap).value)
  }

  @Test
  fun noticeIsPostedOnItsKindsChannelOnlyWhileTheAppIsNotVisible() {
    // The activity is still resumed here, so this notice must not be posted.
    call { device.notice("reply", "k1", "Cow", "Done.", "s1", it) }
    assertTrue(shadowOf(notifications).allNotifications.isEmpty())
    main.pause()
    call { device.notice("task", "k1", "Backup", "Finished.", "s1", it) }
    call { device.notice("reply", "k2", "Cow", "Done.", "s1", it) }
    // Kind "task" goes to TaskReminders.CHANNEL and kind "reply" to "replies". Each test gets its
    // own notification shadow, so exactly these two are posted.
    assertEquals(mapOf(TaskReminders.CHANNEL to "Backup", "replies" to "Cow"),
      shadowOf(notifications).allNotifications.associate { it.channelId to it.extras.getString(Notification.EXTRA_TITLE) })
  }

  @Test
  fun takeDroppedNoticeIsTrueOnceAfterANoticeTheSystemDidNotKeep() {
    main.pause()
    // The replies channel is created beforehand at low importance. The notice posted on it is then
    // expected to count as dropped.
    notifications.createNotificationChannel(NotificationChannel("replies", "Replies", NotificationManager.IMPORTANCE_LOW))
    call { device.notice("reply", "k1", "Cow", "Done.", "s1", it) }
    val end = System.currentTimeMillis() + 3_000
    var dropped = false
    // Polls for up to 3 s, because the drop is reported some time after notice settles.
    while (!dropped && System.currentTimeMillis() < end) dropped = call(device::takeDroppedNotice).value as Boolean
    assertTrue(dropped)
    // Taking the flag clears it, so a second take gives false.
    assertFalse(call(device::takeDroppedNotice).value as Boolean)
  }
}
