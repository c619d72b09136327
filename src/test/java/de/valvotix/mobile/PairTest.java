/*
 * Tests pairing from the side that is asked. The other phone joins this one; refusing or
 * cancelling the question makes its next join answer "denied". An /end from the other phone ends
 * this session, and ending here tells the other phone; both return to the home screen.
 */
package de.valvotix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PairTest extends Phone {
    @Test public void refusingAPhoneDeniesItForTheSession() throws Exception {
        // After the negative answer, a further join from the same phone is still denied for the
        // session.
        share(); joins(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("denied", ask("/join", announce()).getString("state"));
        assertEquals("Anfrage abgelehnt.", status());
    }

    @Test public void cancellingTheQuestionRefusesToo() throws Exception {
        share(); assertEquals("pending", ask("/join", announce()).getString("state"));
        until(() -> dialog() != null && "Handy verbinden?".equals(shadowOf(dialog()).getTitle().toString()));
        // Cancelling the question counts as a refusal.
        dialog().cancel(); ShadowLooper.idleMainLooper();
        assertEquals("denied", ask("/join", announce()).getString("state"));
    }

    @Test public void whenTheOtherPhoneEndsThisOneEndsToo() throws Exception {
        // The other phone's /end makes this service call end without telling the peer back, which
        // clears live.
        share(); paired(); Link.json(other.peer, "/end", other.id, null, new JSONObject());
        until(() -> HubService.live == null);
        assertTrue(screen().contains("Direkt von Handy zu Handy · ohne Konto"));
    }

    @Test public void endingTellsTheOtherPhoneAndReturnsHome() throws Exception {
        share(); paired(); boolean[] told = {false}; other.onRemoteEnd = () -> told[0] = true;
        // Tapping the end button sends /end, which runs the other room's onRemoteEnd.
        tap("Verbindung beenden"); until(() -> told[0]);
        assertTrue(HubService.live == null && screen().contains("Direkt von Handy zu Handy · ohne Konto"));
    }
}
