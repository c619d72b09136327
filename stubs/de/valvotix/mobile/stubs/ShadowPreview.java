/*
 * Stand-in for the camera preview's surface: Robolectric's SurfaceView holder hands out no Surface,
 * so this one gives a Surface that is not yet valid, as a device does before the preview is shown.
 * The run then delivers surfaceCreated through the holder's callbacks.
 */
package de.valvotix.mobile.stubs;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowPreview extends ShadowSurfaceView {
    final Surface surface = new Surface();
    final FakeSurfaceHolder holder = new FakeSurfaceHolder() { @Override public Surface getSurface() { return surface; } };

    @Implementation protected SurfaceHolder getHolder() { return holder; }
    @Override public FakeSurfaceHolder getFakeSurfaceHolder() { return holder; }
}
