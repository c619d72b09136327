package de.valvotix.mobile;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Reads and taps what the screen shows. */
final class Screen {
    static String text(Activity activity) {
        StringBuilder out = new StringBuilder(); collect(activity.getWindow().getDecorView(), out); return out.toString();
    }

    static void collect(View view, StringBuilder out) {
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }
}
