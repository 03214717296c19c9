package ai.pritemex.app

import ai.pritemex.app.files.SharedIntake
import ai.pritemex.app.reminders.NotificationTaps
import ai.pritemex.app.reminders.TaskReminders

import android.content.Intent
import android.os.Bundle

import com.facebook.react.ReactActivity

class MainActivity : ReactActivity() {

  override fun getMainComponentName(): String = "PriteMex"

  /**
   * The React host is up after super.onCreate, so a shared file can be announced to JS; the
   * stored reminder plan is armed again.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    receive(intent)
    TaskReminders.restore(this)
  }

  /** launchMode singleTask: a tap or a share while the activity runs arrives here. */
  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    setIntent(intent)
    receive(intent)
  }

  override fun onResume() {
    super.onResume()
    visible = true
  }

  override fun onPause() {
    visible = false
    super.onPause()
  }

  private fun receive(intent: Intent?) {
    NotificationTaps.receive(intent)
    SharedIntake.receive(intent)
  }

  companion object {
    /** True while the activity is in the foreground; notices and reminders stay quiet then. */
    @Volatile
    var visible = false
      private set
  }
}
