/*
 * Stand-in for the phone that starts the app: launches MainActivity under Robolectric (the Android
 * host here) with the stand-ins of this folder installed, prints what the screen shows and saves a
 * screenshot to target/screen.png. Run it with the start command in README.md.
 */
package de.valvotix.mobile.stubs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.valvotix.mobile.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class Start {
    @Test public void start() throws Exception {
        Host.install(new File("target/picker"), new File("target/storage"));
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(1233, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2673, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1233, 2673);
        print(screen);
        Bitmap bitmap = Bitmap.createBitmap(1233, 2673, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Screenshot: target/screen.png");
    }

    static void print(View view) {
        if (view instanceof TextView) System.out.println("| " + ((TextView) view).getText());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
