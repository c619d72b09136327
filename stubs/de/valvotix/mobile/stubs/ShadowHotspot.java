/*
 * Stand-in for the phone's local-only hotspot: Robolectric's WifiManager does nothing for
 * startLocalOnlyHotspot, so this shadow starts one with the SSID and passphrase that the run sets
 * and hands its reservation to the callback.
 */
package de.valvotix.mobile.stubs;

import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(WifiManager.class)
public class ShadowHotspot extends ShadowWifiManager {
    public static String ssid = "", passphrase = "";
    public static boolean closed;
    @RealObject WifiManager real;

    @Implementation protected void startLocalOnlyHotspot(WifiManager.LocalOnlyHotspotCallback callback, Handler handler) {
        closed = false;
        SoftApConfiguration config = new SoftApConfiguration.Builder().setSsid(ssid)
                .setPassphrase(passphrase, SoftApConfiguration.SECURITY_TYPE_WPA2_PSK).build();
        WifiManager.LocalOnlyHotspotReservation reservation = ReflectionHelpers.callConstructor(
                WifiManager.LocalOnlyHotspotReservation.class,
                ClassParameter.from(WifiManager.class, real),
                ClassParameter.from(SoftApConfiguration.class, config));
        handler.post(() -> callback.onStarted(reservation));
    }

    @Implementation protected void stopLocalOnlyHotspot() { closed = true; }
}
