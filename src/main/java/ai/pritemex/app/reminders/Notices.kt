/*
 * Builds and posts high-priority notifications for replies and task reminders, and records in
 * shared preferences when a posted one did not stay visible. reply and task pick a channel and
 * derive the id from the key's hashCode, then hand off to post. post returns the checker thread so
 * callers can join it, or null when nothing was posted. The checker sets a shared dropped flag
 * that takeDropped reads and clears.
 */
package ai.pritemex.app.reminders

import ai.pritemex.app.R
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * Posts a notice as a heads-up banner on an `IMPORTANCE_HIGH` channel, then re-checks from a
 * background thread after a short settle delay and flags it as dropped if the system did not keep it.
 */
object Notices {
    private const val PREFS = "cow_notices"
    private const val DROPPED = "dropped"
    private const val REPLY_CHANNEL = "replies"
    private const val SETTLE_MS = 1500L

    /**
     * Keys with equal hashCodes get the same id, so the later notice replaces the earlier one on
     * this channel.
     */
    fun reply(
        context: Context,
        key: String,
        title: String,
        body: String,
        session: String,
    ) = post(context, REPLY_CHANNEL, R.string.reply_channel, Notification.CATEGORY_MESSAGE, key.hashCode(), title, body, session)

    fun task(
        context: Context,
        key: String,
        title: String,
        body: String,
        session: String,
    ) = post(context, TaskReminders.CHANNEL, R.string.reminder_channel, Notification.CATEGORY_REMINDER, key.hashCode(), title, body, session)

    fun post(
        context: Context,
        channelId: String,
        channelName: Int,
        category: String,
        id: Int,
        title: String,
        body: String,
        session: String,
    ): Thread? {
        val manager = NotificationManagerCompat.from(context)
        if (!manager.areNotificationsEnabled()) return null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Recreating a channel the user has lowered does not raise its importance again, which
            // is why kept re-reads it.
            val channel = NotificationChannel(channelId, context.getString(channelName), NotificationManager.IMPORTANCE_HIGH)
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
        val open = context.packageManager.getLaunchIntentForPackage(context.packageName)
        // With no launch intent, tap is null and the notice opens nothing when tapped.
        val tap = open?.let {
            // The request code mixes channel and id, so each notice keeps its own PendingIntent,
            // and FLAG_UPDATE_CURRENT refreshes the session extra on a repost.
            PendingIntent.getActivity(
                context,
                "$channelId:$id".hashCode(),
                NotificationTaps.open(it, session),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        }
        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title.ifBlank { context.getString(R.string.app_name) })
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(category)
            .setAutoCancel(true)
            .setContentIntent(tap)
            .build()
        try {
            manager.notify(channelId, id, notification)
        } catch (_: SecurityException) {
            // A rejected post starts no checker, so it never sets the dropped flag.
            return null
        }
        return Thread(
            {
                // The delay gives the system time to list or remove the notice before it is
                // checked.
                Thread.sleep(SETTLE_MS)
                if (!kept(context, channelId, id)) {
                    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(DROPPED, true).apply()
                }
            },
            "cow-notice",
        ).also(Thread::start)
    }

    /** Whether a posted notice was dropped since the last call; clears the flag. */
    fun takeDropped(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val dropped = prefs.getBoolean(DROPPED, false)
        if (dropped) prefs.edit().remove(DROPPED).apply()
        return dropped
    }

    /** Whether the posted notice is still active and its channel is not below default importance. */
    private fun kept(context: Context, channelId: String, id: Int): Boolean {
        // Without a manager the notice counts as kept, so the flag stays unset.
        val nm = context.getSystemService(NotificationManager::class.java) ?: return true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // An active notice on a channel below default importance still counts as dropped; a
            // missing channel falls through to the active check.
            nm.getNotificationChannel(channelId)?.let { if (it.importance < NotificationManager.IMPORTANCE_DEFAULT) return false }
        }
        // The match uses id and tag together, as notify did. A notice tapped or dismissed within
        // the delay is also missing and counts as dropped.
        return nm.activeNotifications.any { it.id == id && it.tag == channelId }
    }
}
