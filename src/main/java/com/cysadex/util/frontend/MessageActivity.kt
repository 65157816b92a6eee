package com.cysadex.util.frontend

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

/**
 * Displays a simple dialog with title, message text, and a single button
 * ("OK").
 *
 * Intent extras map to the arguments to {@link start} (and are read only by
 * {@link onCreate}). Clicking the button "finish()"es the activity.
 */
class MessageActivity : AppCompatActivity() {

    companion object {
        const val TITLE = "TITLE"
        const val MESSAGE = "MESSAGE"

        /**
         * Starts a dialog in its own Activity.
         *
         * @param context current context
         * @param title dialog's title
         * @param message dialog's message
         */
        fun start(context: Context, title: String, message: String) {
            val i = Intent().apply {
                setClass(context, MessageActivity::class.java)
                putExtra(TITLE, title)
                putExtra(MESSAGE, message)
            }

            // No task flags are set, so when context is an Activity the dialog activity joins the
            // caller's task.
            context.startActivity(i)
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // Both extras are required; !! throws if the activity was started without them, so launch
        // it through start().
        val title = intent.getStringExtra(TITLE)!!
        val message = intent.getStringExtra(MESSAGE)!!

        MessageDialog()
            .setClickListener(object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface, i: Int) {
                    // The OK button finishes the host, so this activity lives only as long as the
                    // dialog.
                    finish()
                }
            })
            .setTitle(title)
            .setMessage(message)
            .show(supportFragmentManager, MessageDialog.TAG)
    }
}
