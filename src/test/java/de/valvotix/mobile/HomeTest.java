/*
 * Tests the home screen: its title, subtitle and buttons are shown. Back leaves the app when no
 * session runs and keeps it running once a session exists.
 */
package de.valvotix.mobile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends Phone {
    void back() {
        // A full back press needs a key down and a key up.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test public void homeScreenShowsTitleStatusAndButtonsAndBackLeaves() {
        String screen = screen();
        for (String shown : new String[]{"Einfach rüberschicken.", "Direkt von Handy zu Handy · ohne Konto",
                "Dateien bereitstellen", "Mit anderem Handy verbinden", "Verbindungslink einfügen", "Downloads öffnen"})
            assertTrue(shown, screen.contains(shown));
        back();
        assertTrue(activity.isFinishing());
    }

    @Test public void backWithSessionKeepsTheAppRunning() {
        share(); back();
        assertFalse(activity.isFinishing());
    }
}
