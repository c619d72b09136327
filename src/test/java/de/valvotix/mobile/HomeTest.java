package de.valvotix.mobile;

import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Test public void homeScreenShowsTitleStatusAndButtonsAndBackLeaves() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String screen = Screen.text(activity);
        for (String shown : new String[]{"Einfach rüberschicken.", "Direkt von Handy zu Handy · ohne Konto",
                "Dateien bereitstellen", "Mit anderem Handy verbinden", "Verbindungslink einfügen", "Downloads öffnen"})
            assertTrue(shown, screen.contains(shown));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
