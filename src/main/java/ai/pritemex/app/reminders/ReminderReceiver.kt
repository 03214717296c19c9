package ai.pritemex.app.reminders

import ai.pritemex.app.MainActivity
import ai.pritemex.app.kernel.CowKernel
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Delivers a fired reminder alarm while the app is not on screen: reports the agent's run for the
 *  task when the kernel is running, otherwise posts the reminder as written. */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(
        context: Context,
        intent: Intent,
    ) {
        // While the app is on screen the alarm is used up and nothing is posted.
        if (MainActivity.visible) return
        val at = intent.getLongExtra("at", System.currentTimeMillis())
        val title = intent.getStringExtra("title").orEmpty()
        val body = intent.getStringExtra("body").orEmpty()
        val task = intent.getStringExtra("task").orEmpty()
        val session = intent.getStringExtra("session").orEmpty()
        // goAsync keeps the broadcast alive while the thread waits. finish must run in finally, or
        // the broadcast stays open until the system times it out.
        val result = goAsync()
        Thread(
            {
                try {
                    // The join keeps the process alive until the notice's settle check has run.
                    tell(context, intent, at, title, body, task, session)?.join()
                } catch (_: Throwable) {
                    // Fall back to the plain reminder if reporting the run failed.
                    TaskReminders.show(context, at, title, body, session)?.join()
                } finally {
                    result.finish()
                }
            },
            "cow-reminder",
        ).start()
    }

    @Suppress("ReturnCount")
    private fun tell(
        context: Context,
        intent: Intent,
        at: Long,
        title: String,
        body: String,
        task: String,
        session: String,
    ): Thread? {
        if (task.isEmpty() || !CowKernel.running) return TaskReminders.show(context, at, title, body, session)
        // Passes the alarm time in seconds, one second early, e.g. at = 90500 ms gives 89. If no
        // run arrives in time, the "running" text is posted, falling back to the body.
        val run = CowKernel.awaitRun(task, at / 1000L - 1, WAIT_S) ?: return TaskReminders.show(context, at, title, intent.getStringExtra("running").orEmpty().ifEmpty { body }, session)
        val text =
            if (run.status in DONE) {
                // Empty output falls back to the "done" text.
                clip(run.output).ifEmpty { intent.getStringExtra("done").orEmpty() }
            } else {
                // Any status outside DONE counts as failed. "{error}" is replaced by the run's
                // error.
                intent.getStringExtra("failed").orEmpty().replace("{error}", run.error)
            }
        // Keyed by run id, so each run gets its own notice.
        return Notices.task(context, run.id, title, text, session)
    }

    private fun clip(text: String): String {
        val flat = text.replace(Regex("\\s+"), " ").trim()
        // Whitespace runs become single spaces. 250 characters become the first 200 plus "…".
        return if (flat.length > NOTICE_MAX) flat.take(NOTICE_MAX) + "…" else flat
    }

    private companion object {
        /** Seconds to wait for the kernel to finish the task's run. */
        const val WAIT_S = 45

        /** Longest notice text before it is clipped. */
        const val NOTICE_MAX = 200

        val DONE = setOf("done", "success")
    }
}
