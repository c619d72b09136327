package de.valvotix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.robolectric.RuntimeEnvironment;

import de.valvotix.mobile.stubs.FolderProvider;
import de.valvotix.mobile.stubs.Host;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** One phone under test: MainActivity as the user drives it, with the stand-ins installed. */
abstract class Phone {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    File picker, storage;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    final Application app = RuntimeEnvironment.getApplication();

    @Before public void install() throws Exception {
        picker = temp.newFolder("picker"); storage = temp.newFolder("storage"); Host.install(picker, storage);
        controller = Robolectric.buildActivity(MainActivity.class).setup(); activity = controller.get();
    }

    @After public void stop() {
        HubService live = HubService.live; if (live != null) live.end(false); HubService.live = null;
        if (other != null) other.close();
    }

    /** The other phone: a second Room with its own Server on 127.0.0.1, driven as its HubService would. */
    Room other;

    JSONObject ask(String path, JSONObject body) throws Exception { return Link.json(ours(), path, other.id, null, body); }
    static Link ours() throws Exception { return HubService.live.room.link("127.0.0.1", "", ""); }

    JSONObject announce() throws Exception {
        if (other == null) other = new Room(app);
        return new JSONObject().put("link", other.link("127.0.0.1", "", "").uri()).put("name", "Testhandy");
    }

    /** The other phone asks to join; the user taps the given button of "Handy verbinden?". */
    void joins(int button) throws Exception {
        assertEquals("pending", ask("/join", announce()).getString("state"));
        until(() -> dialog() != null && "Handy verbinden?".equals(shadowOf(dialog()).getTitle().toString()));
        dialog().getButton(button).performClick(); ShadowLooper.idleMainLooper();
    }

    /** Both phones paired: this one approved the other, which then trusts it. */
    void paired() throws Exception {
        joins(AlertDialog.BUTTON_POSITIVE);
        assertEquals("accepted", ask("/join", announce()).getString("state")); other.trust(ours());
        until(() -> HubService.live.connected);
    }

    static void until(BooleanSupplier done) {
        long limit = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("Zeit abgelaufen: " + status() + (dialog() == null ? "" : " Dialog: " + shadowOf(dialog()).getMessage()), System.currentTimeMillis() < limit);
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        ShadowLooper.idleMainLooper(900, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    String screen() { ShadowLooper.idleMainLooper(900, java.util.concurrent.TimeUnit.MILLISECONDS); StringBuilder out = new StringBuilder(); collect(activity.getWindow().getDecorView(), out); return out.toString(); }

    static void collect(View view, StringBuilder out) {
        if (view instanceof android.widget.TextView) out.append(((android.widget.TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    void tap(String label) {
        Button button = find(Button.class, label);
        assertTrue("Kein Knopf " + label + " in " + screen(), button != null); button.performClick(); ShadowLooper.idleMainLooper();
    }

    /** The first view of that kind on screen whose text, where it has one, contains label. */
    <T extends View> T find(Class<T> kind, String label) { return find(activity.getWindow().getDecorView(), kind, label); }

    static <T extends View> T find(View view, Class<T> kind, String label) {
        if (kind.isInstance(view) && (!(view instanceof android.widget.TextView) || ((android.widget.TextView) view).getText().toString().contains(label))) return kind.cast(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), kind, label); if (found != null) return found;
        }
        return null;
    }

    static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    /** Grants what the activity asked for and delivers the answer as Android does. */
    void grant() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) return;
        shadowOf(app).grantPermissions(request.requestedPermissions);
        org.robolectric.util.ReflectionHelpers.setField(shadowOf(activity), "lastRequestedPermission", null);
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[request.requestedPermissions.length]);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
        ShadowLooper.idleMainLooper();
    }

    /** Android's part of startForegroundService: creates HubService, then waits for its room. */
    HubService session() {
        grant();
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) Robolectric.buildService(HubService.class, started).create().startCommand(0, 1);
        until(() -> HubService.live != null && HubService.live.room != null);
        return HubService.live;
    }

    /** "Dateien bereitstellen" → same Wi-Fi: a session with its service. */
    HubService share() {
        tap("Dateien bereitstellen"); shadowOf(dialog()).clickOnItem(0); ShadowLooper.idleMainLooper(); return session();
    }

    /** Answers the picker that the activity opened with the given request code. */
    void pick(int code, Intent data) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(code, request.requestCode);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
        ShadowLooper.idleMainLooper();
    }

    Uri file(String path, String content) throws Exception {
        File file = new File(picker, path); file.getParentFile().mkdirs(); Files.writeString(file.toPath(), content);
        return FolderProvider.document(path);
    }

    static String status() { return HubService.live == null ? "" : HubService.live.status; }
}
