package com.cysadex.global.frontend;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.common.MailboxId;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.engine.notifications.MissedCallIntent;
import com.cysadex.log.Logger;
import com.cysadex.login.frontend.StartLoginActivity;
import com.cysadex.util.StartupTracker;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Splash screen activity. This activity is the first activity that is displayed after launching the app.
 */
public class SplashScreenActivity extends StartLoginActivity {
    public static final String EXTRA_MAKE_IMMEDIATE_CALL = "make_immediate_call";

    private static final Logger log = new Logger(SplashScreenActivity.class);

    // This defines whether we show the splash screen as normal.
    private static boolean sShouldDisplaySplashScreen = true;

    /**
     * Static, so it lasts for the whole process rather than one activity instance. The startup
     * event and StartupTracker registration run once per process, not on every recreation.
     */
    private static boolean sApplicationLaunch = true;

    private Timer splashScreenTimer;

    public SplashScreenActivity() {
        super(StartLoginActivity.Type.SPLASHSCREEN);
    }

    /**
     * Works out which tab to open from the received intent, and records the
     * first launch of the app.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent receivedIntent = getIntent();

        Uri data = receivedIntent.getData();
        String action = receivedIntent.getAction();
        // Order matters. VIEW or DIAL on a tel URI only opens the dialler. CALL also asks for an
        // immediate call, but not when the intent is relaunched from recents, so reopening the app
        // from history does not dial again.
        if ((data != null) &&
            ("tel".equals(data.getScheme())) &&
            (Intent.ACTION_VIEW.equals(action) || Intent.ACTION_DIAL.equals(action))) {
            // User clicked on a telephone number, we want to give them a dialler.
            tabToOpen = TabEnum.DIALER;
        }
        else if ((data != null) &&
                 ("tel".equals(data.getScheme())) &&
                 (Intent.ACTION_CALL.equals(action)) &&
                 ((receivedIntent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)) {
            // User clicked on a telephone number, we want to give them a dialler. And start calling to that number immediately.
            tabToOpen = TabEnum.DIALER;
            // The extra is added to this activity's own intent, so later code that reads
            // getIntent() sees it.
            receivedIntent.putExtra(EXTRA_MAKE_IMMEDIATE_CALL, true);
        }
        else if ((data != null) &&
                 ("smsto".equals(data.getScheme())) &&
                 (Intent.ACTION_SENDTO.equals(action))) {
            // User clicked to compose a message to a contact, so open the chat tab.
            tabToOpen = TabEnum.CHAT;
        }
        else {
            // Null when the extra is absent.
            tabToOpen = (TabEnum) receivedIntent.getSerializableExtra("com.cysadex.cp.Cable_Bahamas_Ltd_5126.TabId");
        }

        if (sApplicationLaunch) {
            log.i("Starting app");
            sApplicationLaunch = false;

            AnalyticsAgent.logEvent("Startup");

            // Register the time when the app was first launched
            StartupTracker.registerStartup(this);
        }
    }

    private void showNativeCallLog() {
        // First, clear the missed call notification.
        MissedCallIntent.get().clear(this, MailboxId.get());

        // Now start up the call log to show the missed call.
        startActivity(new Intent().setAction(Intent.ACTION_VIEW)
                                  .setType("vnd.android.cursor.dir/calls")
                                  .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Called whenever the activity returns to foreground.
     * Checks for a dynamic link, if enabled, before moving on.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // onResume runs on every return to the foreground, so the link lookup repeats each time.
        // Both the success and failure paths end in showSplashOrNextActivity, so moving on waits
        // for the lookup. The listeners are scoped to this activity.
        if (brandingUtils.isDynamicLinksEnabled()) {
            FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent())
                    .addOnSuccessListener(this, pendingDynamicLinkData -> handleSuccessfulDynamicLink(pendingDynamicLinkData))
                    .addOnFailureListener(this, e -> {
                        log.e(e, "App opened via magic but retrieving url failed");
                        showSplashOrNextActivity();
                    });
        } else {
            showSplashOrNextActivity();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (splashScreenTimer != null) {
            splashScreenTimer.cancel();
            splashScreenTimer = null;
        }
    }

    private void handleSuccessfulDynamicLink(PendingDynamicLinkData pendingDynamicLinkData) {
        // A null result means no dynamic link came with the intent. The flow still continues
        // below.
        if (pendingDynamicLinkData != null) {
            Uri url = pendingDynamicLinkData.getLink();
            if (url != null) {
                log.i("App opened via magic link, URL = " + url.toString());
                fetchUrlParams(url);
                log.i("App opened via magic link, androidKey = " + dynamicCdapId +
                        ", subscriber = " + dynamicSubscriber);
            } else {
                log.i("App opened via magic link but link was empty");
            }
        }
        showSplashOrNextActivity();
    }

    private void showSplashOrNextActivity() {
        Intent intent = getIntent();
        log.logUserClickedNotification(intent);
        // The static flag is cleared before the splash is shown, so it appears once per process.
        // Later resumes go straight to the next activity.
        if (sShouldDisplaySplashScreen) {
            sShouldDisplaySplashScreen = false;
            log.i("Displaying splash screen for intent: ", intent);
            displaySplashScreen();
        } else {
            launchNextActivity();
        }
    }

    private void displaySplashScreen() {
        // The task cancels its own timer, so the timer thread ends after a single run.
        // launchNextActivity is posted back to the UI thread because the task runs on the timer
        // thread.
        Timer timer = new Timer("splashScreenTimer");
        splashScreenTimer = timer;
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                log.i("Timer popped, move to next Activity");
                timer.cancel();
                runOnUiThread(() -> {
                    if (splashScreenTimer == timer) {
                        splashScreenTimer = null;
                        launchNextActivity();
                    }
                });
            }
        };
        log.i("Display splash screen for 2 seconds");

        setContentView(R.layout.splash_screen_activity);

        View splashScreenLayout = findViewById(R.id.splash_screen);
        splashScreenLayout.setVisibility(View.VISIBLE);
        // 2000 ms, matching the log line above.
        timer.schedule(timerTask, 2000L);
    }

    // The back button is ignored on the splash screen.
    @Override
    public void onBackPressed() {
    }

    // We do not need to create any options menu on the splash screen.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }
}
