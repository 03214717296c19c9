package ai.pritemex.app.files

import android.content.Context
import android.content.Intent
import android.net.Uri

// Inbound handoff: a file arrives when the app is picked under "Open with"
// (ACTION_VIEW with a content:// URI) or "Send to" (ACTION_SEND /
// ACTION_SEND_MULTIPLE). The intent is held here until someone takes it.
object SharedIntake {

  // Called whenever a new intent has been held.
  @Volatile
  var onArrive: (() -> Unit)? = null

  // The last arrived intent, not yet taken. Volatile and not persisted.
  @Volatile
  private var pending: Intent? = null

  @Synchronized
  fun receive(intent: Intent?) {
    if (intent == null) return
    val action = intent.action
    val supported = (action == Intent.ACTION_VIEW && intent.data?.scheme == "content") ||
        action == Intent.ACTION_SEND || action == Intent.ACTION_SEND_MULTIPLE
    if (!supported) return
    // FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY means the system is replaying this
    // intent from the recents list, not a live user action.
    val fromHistory = (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0
    // An intent replayed from recents is dropped, so reopening the app does not deliver the file
    // again.
    if (!fromHistory) {
      pending = intent
      onArrive?.invoke()
    }
  }

  // Only a content:// URI served by a third-party provider is accepted; URIs
  // pointing at this app's own providers are rejected.
  fun readable(uri: Uri, context: Context): Boolean {
    if (uri.scheme != "content") return false
    val authority = uri.authority ?: return false
    val provider = authority.substringAfterLast('@')
    if (provider.startsWith(context.packageName + ".")) return false
    val info = context.packageManager.resolveContentProvider(provider, 0)
    // An authority that resolves to no provider is accepted.
    return info?.packageName != context.packageName
  }

  // Take the held intent and clear the slot, synchronized with receive so a new arrival is not
  // cleared unread.
  @Synchronized
  fun take(): Intent? {
    // Only the newest intent is held, because each receive overwrites the slot.
    val intent = pending
    pending = null
    return intent
  }
}
