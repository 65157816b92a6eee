/*
 * Runs the rating screen: onCreate puts the brand name into the title and body text, builds a
 * RatingFragmentManager and a RatingResponseHandler over it, removes fragments left from a
 * recreated instance, then adds the question fragments. The fragment manager's bundle of fragment
 * references is saved in onSaveInstanceState and passed back to clearFragments on recreation, so
 * rotating does not stack a second set of questions. Opening the screen cancels the rating
 * notification and binds AppService once to mark the notification as interacted with. Submitting
 * saves the comment, sends the responses, binds AppService once more to mark feedback as sent, and
 * then either asks for a store review or finishes.
 */
package com.cysadex.rating.frontend;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.AppService;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.rating.RatingNotificationGenerator;

public class RatingActivity extends AppCompatActivity
{

  private RatingFragmentManager fragmentManager;
  private RatingResponseHandler responseHandler;

  private static final String FRAGMENTS_BUNDLE = "fragments bundle";


  public RatingFragmentManager getRatingFragmentManager()
  {
    return fragmentManager;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_rating);

    TextView titleView = (TextView) findViewById(R.id.rating_activity_title_text);
    TextView bodyView = (TextView) findViewById(R.id.rating_activity_body_3);

    //initialize the title and body to contain the brand name.
    String brandName = this.getString(R.string.BRAND_NAME);
    String titleString = this.getString(R.string.rating_activity_title, brandName);
    String bodyString = this.getString(R.string.rating_activity_body_3,brandName);
    titleView.setText(titleString);
    bodyView.setText(bodyString);


    fragmentManager = new RatingFragmentManager(this);
    responseHandler = new RatingResponseHandler(fragmentManager);
    // Only a recreated activity has a saved state; by then super.onCreate has already restored the
    // old fragments, and without removing them the new set from establishFragments would be added
    // on top.
    if(savedInstanceState != null) {
      // clear fragment transactions from recreating activity
      Bundle fragmentBundle = savedInstanceState.getBundle(FRAGMENTS_BUNDLE);
      fragmentManager.clearFragments(fragmentBundle);
    }
    fragmentManager.establishFragments();

    NotificationManagerCompat.from(this).cancel(RatingNotificationGenerator.NOTIFICATION_RATING_ID);

    // Notify NotificationChecker that the user has interacted with the rating notification or dialog
    Intent appServiceIntent = new Intent(this, AppService.class);
    // The connection unbinds in its first onServiceConnected, so each onCreate, including one
    // after rotation, produces exactly one setNotifInteractedWith call.
    bindService(appServiceIntent, mNotifInteractedWithConnection, Context.BIND_AUTO_CREATE);
  }

  protected void onSaveInstanceState(Bundle outState){
    Bundle ratingFragmentsBundle = fragmentManager.getFragmentsBundle();
    // Stores the references recorded by the last establishFragments under FRAGMENTS_BUNDLE so that
    // onCreate can hand them to clearFragments.
    outState.putBundle(FRAGMENTS_BUNDLE, ratingFragmentsBundle);
    super.onSaveInstanceState(outState);
  }

  public void onCloseButtonPressed(View view){
    finish();
  }

  public void onSubmitButtonPressed(View view){
    EditText commentBox = (EditText) findViewById(R.id.ratingCommentTextBox);
    String comment = commentBox.getText().toString();

    // saves the comment
    responseHandler.saveComment(comment);
    // sends the responses
    responseHandler.sendResponse();
    Intent stopRequestIntent = new Intent(this, AppService.class);
    // Bound through the application context, the same context the connection unbinds with, because
    // finish() runs right after this and the binding has to outlive this activity.
    getApplicationContext().bindService(stopRequestIntent, mFeedbackSentConnection, Context.BIND_AUTO_CREATE);

    if (responseHandler.promptForPlayStore()) {
      AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
      alertDialogBuilder.setMessage(R.string.play_store_feedback_request).setTitle(R.string.play_store_feedback_request_title)
          .setPositiveButton(R.string.global_OK, (dialog, id) -> {
            Intent goToMarket = new Intent(Intent.ACTION_VIEW);
            goToMarket.setData(Uri.parse("market://details?id=" + getPackageName()));
            // Restricts the view intent to the Play Store app instead of letting the system pick
            // any handler for the market link.
            goToMarket.setPackage("com.android.vending");
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(goToMarket);
            finish();
      }).setNegativeButton(R.string.global_Cancel, (dialog, id) -> {
        finish();
      });
      // With cancelling off, back or an outside touch cannot dismiss the dialog, so it ends only
      // through one of the two buttons, and both of them call finish().
      alertDialogBuilder.setCancelable(false);

      AlertDialog alertDialog = alertDialogBuilder.create();

      alertDialog.show();
    } else {
      finish();
    }

  }

  /**
   * One-shot connection: it flags feedback as sent on the service's notification checker, then
   * unbinds through the application context that created the binding.
   */
  private final ServiceConnection mFeedbackSentConnection = new ServiceConnection() {
    public void onServiceConnected(ComponentName className, IBinder binder) {
      LocalBinderInterface localBinderInterface = (LocalBinderInterface)binder;
      localBinderInterface.getNotificationChecker().setFeedbackSent();
      getApplicationContext().unbindService(mFeedbackSentConnection);
    }

    public void onServiceDisconnected(ComponentName className) {
      // Ignore
    }
  };

  /**
   * Service connection to notify app service that the user has interacted with the rating
   * notification or dialog
   */
  private final ServiceConnection mNotifInteractedWithConnection = new ServiceConnection() {
    public void onServiceConnected(ComponentName className,
                                   IBinder binder) {
      LocalBinderInterface localBinderInterface = (LocalBinderInterface)binder;
      localBinderInterface.getNotificationChecker().setNotifInteractedWith();
      // Unbinds through the activity, the context that bound in onCreate, so the binding lasts
      // only for this single call.
      RatingActivity.this.unbindService(mNotifInteractedWithConnection);
    }

    public void onServiceDisconnected(ComponentName className) {
      // Ignore
    }
  };

}
