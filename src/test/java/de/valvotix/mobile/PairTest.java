package de.valvotix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PairTest extends Phone {
    @Test public void refusingAPhoneDeniesItForTheSession() throws Exception {
        share(); joins(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("denied", ask("/join", announce()).getString("state"));
        assertEquals("Anfrage abgelehnt.", status());
    }

    @Test public void endingTellsTheOtherPhoneAndReturnsHome() throws Exception {
        share(); paired(); boolean[] told = {false}; other.onRemoteEnd = () -> told[0] = true;
        tap("Verbindung beenden"); until(() -> told[0]);
        assertTrue(HubService.live == null && screen().contains("Direkt von Handy zu Handy · ohne Konto"));
    }
}
