/*
 * Installs this folder's stand-ins for the device parts that Robolectric lacks: the Android
 * keystore provider. The app's main code does not know them.
 */
package de.valvotix.mobile.stubs;

public final class Host {
    private Host() { }

    public static void install() {
    }
}
