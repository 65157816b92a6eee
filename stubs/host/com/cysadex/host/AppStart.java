package com.cysadex.host;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.cysadex.global.frontend.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;

/**
 * The app's start on its host: Robolectric creates the App, which starts Koin, its receivers and
 * AppService; the launcher opens SplashScreenActivity, which routes to the first screen. Prints that
 * screen's text and saves a picture of it.
 */
@RunWith(DeviceRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Stands.up();
        Device.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(Device.app(), SplashScreenActivity.class)));
        Device.waitFor(() -> !(Device.front() instanceof SplashScreenActivity), 15000);
        Activity screen = Device.front();
        File picture = new File("target/start-screen.png");
        Device.screenshot(picture);
        System.out.println("== Screen: " + (screen == null ? "none" : screen.getClass().getName()));
        System.out.println(Device.visibleText());
        System.out.println("== Picture: " + picture.getPath());
        Device.shutdown();
    }
}
