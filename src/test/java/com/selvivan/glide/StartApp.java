package com.selvivan.glide;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.selvivan.glide.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubs.server.StubServer;

/**
 * The start command (see the README): starts the stubs/ server, launches the app from its
 * launcher screen and follows the screens it opens; with -Dglide.login and -Dglide.password it
 * signs in on the login screen as a user would. Prints the screen reached (activity and visible
 * texts) and saves it as target/screens/&lt;activity&gt;.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        System.out.println("stub server: " + StubServer.start().baseUrl());
        Screens.createProviders();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.selvivan.glide", SplashActivity.class.getName());
        Activity screen = Screens.open(launcher);
        screen = follow(screen);

        String login = System.getProperty("glide.login");
        if (login != null && screen.findViewById(R.id.account_email) != null) {
            ((EditText) screen.findViewById(R.id.account_email)).setText(login);
            ((EditText) screen.findViewById(R.id.account_password)).setText(System.getProperty("glide.password", ""));
            ((Button) screen.findViewById(R.id.account_button_valid)).performClick();
            screen = follow(screen);
        }

        File png = Screens.screenshot(screen, new File("target/screens/" + screen.getClass().getSimpleName() + ".png"));
        System.out.println("screen: " + screen.getClass().getName());
        for (String text : Screens.textsOnScreen(screen)) {
            System.out.println("  " + text);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    /**
     * Opens the screen the current one starts (of several started together, the last is on top,
     * as Android shows it), and so on until no screen is started within 5 s.
     */
    private static Activity follow(Activity screen) {
        for (int step = 0; step < 10; step++) {
            List<Intent> started = new ArrayList<>();
            Screens.waitFor(() -> started.addAll(Screens.startedIntents()) && started.get(started.size() - 1).getComponent() != null, 5000);
            if (started.isEmpty() || started.get(started.size() - 1).getComponent() == null) {
                return screen;
            }
            screen = Screens.open(started.get(started.size() - 1));
        }
        return screen;
    }
}
