/*
 * Checks that a problem report sent from the login screen, before any login, goes to the email app
 * the user picks. Two email apps are registered so that a chooser list appears. The test walks
 * through the signup screen to login, writes a report and picks the second app. It then inspects
 * the intent handed out of the app: its target package, one non-empty attached file and non-empty
 * body text.
 */
package com.cysadex.settings.frontend;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.Menu;
import android.widget.ListView;

import com.cysadex.JobTestBase;
import com.cysadex.common.frontend.MaxToolbar;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.host.Device;
import com.cysadex.login.frontend.IncomingOutgoingSignupActivity;
import com.cysadex.login.frontend.LoginActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ErrorReportEmailTest extends JobTestBase {
    /**
     * Registers a package whose Compose activity accepts SENDTO intents with the mailto scheme in
     * the default category, so it is found when mailto handlers are queried.
     */
    static void installEmailApp(String pkg) {
        ShadowPackageManager pm = shadowOf(Device.app().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        pm.installPackage(info);
        ComponentName compose = new ComponentName(pkg, pkg + ".Compose");
        pm.addActivityIfNotPresent(compose);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("mailto");
        pm.addIntentFilterForActivity(compose, filter);
    }

    @Test
    public void reportFromTheLoginScreenIsHandedToTheChosenEmailApp() {
        installEmailApp("org.mail.first");
        // Two apps give the chooser two rows, and that count is checked below.
        installEmailApp("org.mail.second");
        start();
        click(R.id.loginButton);
        // Permissions asked for on the way to the login screen are granted.
        Device.answerPermissions(true);
        screen(IncomingOutgoingSignupActivity.class);
        click(R.id.incomingView);
        click(R.id.outgoingView);
        click(R.id.acceptButton);
        screen(LoginActivity.class);
        // The diagnostics link on the login screen opens the report screen without a logged-in
        // account.
        click(R.id.submitDiagsLink);
        screen(ReportAProblemActivity.class);

        type(R.id.reportAProblemText, "Cannot log in");
        Menu menu = ((MaxToolbar) view(R.id.reportAProblemToolbar)).getMenu();
        // The send action is fired through the toolbar's menu rather than by tapping a view.
        menu.performIdentifierAction(R.id.report_a_problem_send, 0);
        // Waits up to 20 s for the app picker, which must be the latest dialog, an AlertDialog
        // that has a list.
        assertTrue(Device.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null, 20000));
        ListView apps = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(2, apps.getCount());
        // Position 1 picks the second row; the package checked below shows which app that row
        // belongs to.
        apps.performItemClick(apps.getChildAt(1), 1, apps.getItemIdAtPosition(1));
        Device.settle();

        // Among the intents the app handed on, the first SEND_MULTIPLE one is the email; if there
        // is none, the failure message lists them all.
        Intent email = Device.elsewhere().stream().filter(i -> Intent.ACTION_SEND_MULTIPLE.equals(i.getAction()))
                .findFirst().orElseThrow(() -> new AssertionError("handed on: " + Device.elsewhere()));
        assertEquals("org.mail.second", email.getComponent().getPackageName());
        ArrayList<Uri> files = email.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, files.size());
        // The attachment must exist on disk with some content; its path is the failure message.
        assertTrue(files.get(0).getPath(), new java.io.File(files.get(0).getPath()).length() > 0);
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT), email.getStringExtra(Intent.EXTRA_TEXT).length() > 0);
    }
}
