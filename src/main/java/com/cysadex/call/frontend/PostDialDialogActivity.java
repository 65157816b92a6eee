/*
 * Asks the user whether to send extra tones after a call is dialled and, on confirmation, hands
 * the request to AppService. onCreate shows the single managed dialog, and onCreateDialog builds
 * it from the dial string extra. Closing the dialog in any way finishes the activity.
 */
package com.cysadex.call.frontend;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import com.cysadex.engine.AppService;
import com.cysadex.log.Logger;

public class PostDialDialogActivity extends Activity
{
	private static final Logger log = new Logger(PostDialDialogActivity.class);

	public static final String EXTRA_DIAL_STRING = "dial string";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		log.d("Dial string: ", intent.getStringExtra(EXTRA_DIAL_STRING));
		showDialog(1);
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args)
	{
		if (id == 1)
		{
			final String post_dial_chars = getIntent().getStringExtra(EXTRA_DIAL_STRING);
			AlertDialog d = new AlertDialog.Builder(this)
				.setTitle("Send these tones?")
				.setMessage(post_dial_chars)
				.setNegativeButton(android.R.string.cancel,
						(dialog, which) -> dialog.dismiss())
				.setPositiveButton(android.R.string.ok, (dialog, which) -> {
					// All extras of the launching intent are forwarded, so the service receives
					// the same dial string shown here.
					PostDialDialogActivity.this.startService(new Intent(PostDialDialogActivity.this, AppService.class)
							.setAction("com.cysadex.cp.Cable_Bahamas_Ltd_5126.call.action.CONTINUE_POSTDIAL")
							.putExtras(PostDialDialogActivity.this.getIntent()));
					dialog.dismiss();
				})
				.create();
			// Both buttons dismiss, so OK, Cancel or a back press all end the activity.
			d.setOnDismissListener(dialog -> finish());
			return d;
		}
		return super.onCreateDialog(id, args);
	}
}
