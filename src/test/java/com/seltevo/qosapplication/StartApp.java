package com.seltevo.qosapplication;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start: runs the app under Robolectric from its launcher activity until the main screen is
 * up, writes target/start.png and prints the texts on screen. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Device.standIn(Boolean.getBoolean("guests"));
        Device.grantPermissions();
        Activity screen = Device.launch();
        File png = new File("target/start.png");
        Device.screenshot(screen, png);
        System.out.println("== " + screen.getClass().getSimpleName() + " (" + png + ") ==");
        System.out.print(Device.texts(screen));
    }
}
