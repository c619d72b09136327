/*
 * Tests how this phone finds and joins another. This phone is driven through MainActivity and
 * HubService; the other phone is the `other` room of the Phone base class, served on 127.0.0.1.
 * The tests cover the shown QR code and the copied link, this phone's own hotspot ending up in its
 * link, a scanned code that first joins a Wi-Fi, a pasted link that gets refused, and a link
 * opened from outside followed by an invalid one.
 */
package de.valvotix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

import de.valvotix.mobile.stubs.ShadowHotspot;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest extends Phone {
    /** The other phone shares one file and waits for this phone to join; it approves as its user would. */
    Link other(String ssid, String password) throws Exception {
        // The shared file holds the 4 bytes "JPEG"; that size is what approvedByOther expects on
        // screen.
        announce(); other.shares.add(file("bild.jpg", "JPEG"), false);
        return other.link("127.0.0.1", ssid, password);
    }

    void approvedByOther() {
        // Waits until this phone's join request is pending on the other side, approves it, then
        // waits until this phone's follow loop has read the single item, shown as "bild.jpg" with
        // "4 B".
        until(() -> other.pending != null); other.approve(true);
        until(() -> HubService.live.connected && HubService.live.remote.length() == 1);
        assertTrue(screen().contains("bild.jpg\n4 B"));
    }

    @Test public void qrCodeShowsTheChosenAddressAndCopyPutsTheLinkOnTheClipboard() throws Exception {
        HubService live = share(); List<String> addresses = live.addresses();
        // On a host without a local IPv4 address the screen shows the fallback text and the test
        // ends there.
        if (addresses.isEmpty()) { assertTrue(screen().contains("Noch kein lokales WLAN gefunden.")); return; }
        // With several addresses the second one is chosen, so the decoded host must equal
        // addresses.get(1).
        if (addresses.size() > 1) { find(Spinner.class, "").setSelection(1); screen(); }
        // The displayed bitmap is decoded back to text with ZXing and parsed, so the check covers
        // what a scanner would actually read.
        Bitmap bitmap = ((BitmapDrawable) activity.qr.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        Link shown = Link.parse(new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText());
        assertEquals(addresses.get(addresses.size() > 1 ? 1 : 0), shown.host);
        assertEquals(live.room.pin, shown.pin);
        tap("Verbindungslink kopieren");
        assertEquals(shown.uri(), app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test public void ownWifiPutsItsNameAndPasswordIntoTheLinkAndClosesAtTheEnd() throws Exception {
        // The hotspot shadow reports these values when the hotspot starts.
        ShadowHotspot.ssid = "DirectDrop-4711"; ShadowHotspot.passphrase = "geheim-123";
        tap("Dateien bereitstellen"); shadowOf(dialog()).clickOnItem(1); ShadowLooper.idleMainLooper(); grant();
        HubService live = session(); until(() -> !live.ssid.isEmpty());
        assertEquals("Eigenes WLAN offen: DirectDrop-4711", live.status);
        Link link = Link.parse(live.room.link("10.0.0.1", live.ssid, live.password).uri());
        assertEquals("geheim-123", link.password);
        String screen = screen();
        // The hotspot line on screen is required only where the host has local addresses.
        assertTrue(screen, live.addresses().isEmpty() || screen.contains("Eigenes WLAN: DirectDrop-4711"));
        assertTrue(find(android.widget.Button.class, "Eigenes WLAN eröffnen") == null);
        assertEquals(21, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // end posts the hotspot close to the main looper, so the looper is idled before the check.
        live.end(false); ShadowLooper.idleMainLooper();
        assertTrue(ShadowHotspot.closed);
    }

    /** A camera frame of the given text, as the preview delivers it: luminance first. */
    static byte[] frame(String text, int width, int height) throws Exception {
        // Fills a 4:2:0 preview frame: a luminance plane of width × height bytes, black modules 0
        // and white 255, followed by half as many chroma bytes left at zero. For example, 640 ×
        // 480 gives 460800 bytes.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
        byte[] frame = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) frame[y * width + x] = (byte) (matrix.get(x, y) ? 0 : 255);
        return frame;
    }

    @Test public void scannedCodeWithWifiJoinsThatWifiAndConnects() throws Exception {
        Link target = other("DirectDrop-0815", "geheim-456");
        tap("Mit anderem Handy verbinden"); session(); grant();
        Intent opened = shadowOf(activity).peekNextStartedActivityForResult().intent;
        ScanActivity scanner = Robolectric.buildActivity(ScanActivity.class, opened).setup().get();
        SurfaceHolder holder = scanner.preview.getHolder();
        // The fake surface holder does not call its callbacks itself, so surfaceCreated is called
        // by hand.
        for (SurfaceHolder.Callback callback : shadowOf(scanner.preview).getFakeSurfaceHolder().getCallbacks()) callback.surfaceCreated(holder);
        android.hardware.Camera.Size size = scanner.camera.getParameters().getPreviewSize();
        // A code that is not a link of this app must leave the scanner open once decoding is done.
        shadowOf(scanner.camera).invokePreviewCallback(frame("https://example.org", size.width, size.height));
        until(() -> !scanner.decoding);
        assertFalse(scanner.isFinishing());
        shadowOf(scanner.camera).invokePreviewCallback(frame(target.uri(), size.width, size.height));
        until(scanner::isFinishing);
        pick(23, shadowOf(scanner).getResultIntent()); grant();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // joinWifi has registered its network request; the test then reports a fake network as
        // available, which lets the join continue over it.
        until(() -> !shadowOf(connectivity).getNetworkCallbacks().isEmpty());
        shadowOf(connectivity).getNetworkCallbacks().iterator().next().onAvailable(ShadowNetwork.newInstance(7));
        approvedByOther();
        // A non-null network shows the connection went over the joined Wi-Fi.
        assertNotNull(HubService.live.network);
    }

    @Test public void pastedLinkThatTheOtherPhoneRefusesEndsTheAttempt() throws Exception {
        Link target = other("", "");
        tap("Verbindungslink einfügen"); AlertDialog paste = dialog();
        ((EditText) shadowOf(paste).getView()).setText(target.uri());
        paste.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); ShadowLooper.idleMainLooper();
        // The other phone denies, and connect's loop ends on the "denied" answer.
        session(); until(() -> other.pending != null); other.approve(false);
        until(() -> !HubService.live.joining);
        assertEquals("Das andere Handy hat abgelehnt.", status());
    }

    @Test public void openedLinkConnectsAndAnInvalidOneIsRefused() throws Exception {
        Link target = other("", "");
        ActivityController<MainActivity> opened = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(target.uri()))).setup();
        activity = opened.get(); session(); approvedByOther();
        // A code of version 2 is refused with a dialog instead of a connection attempt.
        opened.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("directdropmobile://connect?v=2")));
        assertEquals("Noch nicht möglich", shadowOf(dialog()).getTitle().toString());
        assertEquals("Unbekannte Codeversion.", shadowOf(dialog()).getMessage().toString());
    }
}
