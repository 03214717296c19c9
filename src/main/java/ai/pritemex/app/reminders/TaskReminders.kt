package ai.pritemex.app.reminders

import ai.pritemex.app.R
import android.app.AlarmManager
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import org.json.JSONArray
import org.json.JSONObject

/** Keeps the agent's reminder plan as alarms: stores a copy of the plan and re-arms it on restore. */
object TaskReminders {
    private const val PREFS = "cow_reminders"
    private const val KEY = "items"
    const val CHANNEL = "reminders"
    private const val ACTION = "ai.pritemex.app.REMINDER"
    const val MAX = 50
    const val SESSION = "session"

    /** Agent fields carried on the alarm besides title, body, time and session. */
    val AGENT_KEYS = listOf("task", "done", "failed", "running")

    /** Swap the whole plan: disarm what we hold, then replace and arm by index. */
    fun replace(
        context: Context,
        items: JSONArray,
    ) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // An unreadable stored plan counts as empty, so no old alarm is cancelled.
        val old = runCatching { JSONArray(prefs.getString(KEY, "[]")) }.getOrDefault(JSONArray())
        val alarms = alarms(context)
        for (i in 0 until old.length()) {
            // Pins are matched by action, component and request code, with extras ignored. So an
            // empty intent finds the pin for each old index, and FLAG_NO_CREATE returns null where
            // none exists.
            val pin = pending(context, i, null, PendingIntent.FLAG_NO_CREATE)
            if (pin != null) alarms.cancel(pin)
        }
        // The write happens asynchronously. Arming uses items directly, so it does not wait for
        // the write.
        prefs.edit().putString(KEY, items.toString()).apply()
        arm(context, items)
    }

    /** Re-arm from the remembered plan. */
    fun restore(context: Context) {
        // With no stored plan there is nothing to re-arm.
        val remembered = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null) ?: return
        // A corrupt plan is ignored and nothing is armed.
        runCatching { arm(context, JSONArray(remembered)) }
    }

    /** Arm up to [MAX] future items by index and return how many were armed. A pin is keyed by the
     *  item's place, so re-setting one moves the same alarm and never doubles. */
    @Suppress("UnspecifiedImmutableFlag")
    private fun arm(
        context: Context,
        items: JSONArray,
    ): Int {
        val alarms = alarms(context)
        val now = System.currentTimeMillis()
        // From Android S on, exact alarms need permission. Without it the inexact call may fire
        // late.
        val exact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarms.canScheduleExactAlarms()
        var armed = 0
        // Items past MAX are stored but never armed.
        val held = minOf(items.length(), MAX)
        for (i in 0 until held) {
            val item = items.optJSONObject(i) ?: continue
            val at = item.optLong("at")
            // Past items are skipped, and so are items with a missing time, which reads as 0.
            if (at <= now) continue
            // FLAG_UPDATE_CURRENT replaces the extras on this index's pin with the new item.
            val pin = pending(context, i, item, PendingIntent.FLAG_UPDATE_CURRENT) ?: continue
            if (exact) alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pin) else {
                alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pin)
            }
            armed += 1
        }
        return armed
    }

    /** The pin for one position, stamped with the item it arms so delivery needs nothing else. */
    private fun pending(
        context: Context,
        index: Int,
        item: JSONObject?,
        flags: Int,
    ): PendingIntent? {
        val intent =
            Intent(context, ReminderReceiver::class.java)
                .setAction(ACTION)
        if (item != null) {
            intent
                .putExtra("title", item.optString("title"))
                .putExtra("body", item.optString("body"))
                .putExtra("at", item.optLong("at"))
                .putExtra("session", item.optString(SESSION))
            // The agent's fields travel with the alarm so delivery can act on them.
            for (key in AGENT_KEYS) intent.putExtra(key, item.optString(key))
        }
        // The request code is the item's index, so position alone identifies the alarm.
        return PendingIntent.getBroadcast(context, index, intent, PendingIntent.FLAG_IMMUTABLE or flags)
    }

    private fun alarms(context: Context) = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    /** Posts a reminder as written, keyed by its time and title. */
    fun show(
        context: Context,
        at: Long,
        title: String,
        body: String,
        session: String,
    ): Thread? = Notices.post(context, CHANNEL, R.string.reminder_channel, Notification.CATEGORY_REMINDER, (at / 1000 xor title.hashCode().toLong()).toInt(), title, body, session)
}
