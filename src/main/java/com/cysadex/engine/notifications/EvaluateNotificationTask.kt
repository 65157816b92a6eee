/*
 * Evaluates a tracker on a background thread, then on the main thread posts its notification under
 * the tracker's id, or clears that id when nothing should be sent; finished or cancelled, the task
 * hands itself back to the tracker.
 */
package com.cysadex.engine.notifications

import android.app.Notification
import android.os.AsyncTask

class EvaluateNotificationTask(
    private val tracker: AbstractNotificationTracker,
    private val controller: NotificationController) : AsyncTask<Void, Void, Void?>() {
    private var id: NotificationID? = null
    private var notification: Notification? = null

    override fun doInBackground(vararg voids: Void?): Void? {
        tracker.evaluate()

        id = tracker.id
        // When not sending, notification stays null, so onPostExecute clears the id.
        if (tracker.shouldSend()) {
            notification = tracker.notification
        }

        return null
    }

    override fun onPostExecute(aVoid: Void?) {
        if (notification != null) {
            controller.setNotification(id!!, notification!!)
        } else {
            controller.clearNotification(id!!)
        }

        tracker.disposeEvaluationTask(this)
    }

    override fun onCancelled() {
        tracker.disposeEvaluationTask(this)
    }
}
