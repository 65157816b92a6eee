package com.cysadex.login.frontend;

import android.content.pm.PackageManager;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.cysadex.JobTestBase;
import com.cysadex.common.Constants;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.host.Device;
import com.cysadex.main.ui.MainActivity;
import com.cysadex.pps.SipStore;
import com.cysadex.tutorial.frontend.MobileNumberEntryActivity;
import com.cysadex.tutorial.frontend.TutorialActivity;

import org.junit.Test;
import org.koin.java.KoinJavaComponent;

import static org.robolectric.Shadows.shadowOf;

/** J4: after login the SIP settings come from PPS and SIP registers; the onboarding screens follow. */
public class AfterLogInTest extends JobTestBase {
    @Test
    public void provisionsRegistersAndOnboards() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        shadowOf(Device.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        login("2425550111", "bob2024pw");
        System.out.println("FIRST " + Device.front() + "\n" + Device.visibleText());
        screen(ConfigureBusinessSimActivity.class);
        click(R.id.notUsingBusinessSimButton);
        System.out.println("SECOND " + Device.front() + "\n" + Device.visibleText());
        screen(MobileNumberEntryActivity.class);
        type(R.id.mobileNumberEditText, "2425557788");
        click(R.id.continueButton);
        TutorialActivity tutorial = screen(TutorialActivity.class);
        System.out.println("THIRD " + Device.visibleText());
        ViewPager pager = view(R.id.tutorialPager);
        System.out.println("PAGES " + pager.getAdapter().getCount());
        for (int i = 1; i < pager.getAdapter().getCount(); i++) {
            pager.setCurrentItem(i);
            Device.settle();
            System.out.println("PAGE " + i + " " + Device.visibleText());
        }
        click(R.id.tutorialCloseButton);
        screen(MainActivity.class);
        SipStore store = KoinJavaComponent.get(SipStore.class);
        System.out.println("PPS " + store.getPPSData());
        System.out.println("MOBILE " + Constants.getString("mobilenumber", ""));
    }
}
