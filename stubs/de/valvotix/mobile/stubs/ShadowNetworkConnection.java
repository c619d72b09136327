/*
 * Stand-in for a joined Wi-Fi network: Robolectric's Network can't open connections, so requests
 * bound to a Network go out the host's own way (here: to this machine).
 */
package de.valvotix.mobile.stubs;

import android.net.Network;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

@Implements(Network.class)
public class ShadowNetworkConnection extends ShadowNetwork {
    @Implementation protected URLConnection openConnection(URL url) throws IOException { return url.openConnection(Proxy.NO_PROXY); }
}
