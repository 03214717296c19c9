package ai.pritemex.app.reminders

import android.content.Intent

/** Routes a notification tap to the session that owns the message, so a reply notice opens its own conversation.
 *  The session rides the tap intent; the screen drains it once it exists. */
object NotificationTaps {
    private const val EXTRA = "ai.pritemex.app.SESSION"

    /**
     * Volatile so that a session written by receive is seen by take on another thread.
     */
    @Volatile
    private var session: String? = null

    /** Carry [session] on the tap that opens the app. */
    fun open(intent: Intent, session: String): Intent = intent.putExtra(EXTRA, session)

    /** Remember the session a tapped notice points at; missing or blank means a bare open, so leave any pending jump alone. */
    @Synchronized
    fun receive(intent: Intent?) {
        // A missing or empty session returns early and leaves any pending jump in place.
        val id = intent?.getStringExtra(EXTRA)?.takeIf { it.isNotEmpty() } ?: return
        session = id
        // Removing the extra means the same intent, received again, does not queue the jump a
        // second time.
        intent.removeExtra(EXTRA)
    }

    /** The session a tap wants opened, consumed once; synchronized with receive so no new tap is reset unread. */
    @Synchronized
    fun take(): String? = session.also { session = null }
}
