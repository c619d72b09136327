/*
 * Builds the whole screen in code from the state of the running HubService instance in
 * HubService.live. With no instance it offers to share files, scan a code or paste a link. Once a
 * room exists it shows a QR code of the connection link, this phone's shared items, the other
 * phone's items as checkboxes, and download controls. The poll runnable runs only between onResume
 * and onPause. It compares a state key every 800 ms and calls render only when the key changes.
 * Service-dependent actions go through start, and picker, scanner and permission results come back
 * through request codes 21 to 24 and 9.
 */
package de.valvotix.mobile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Opaque ARGB colours shared by every view that render creates.
     */
    final int BG = 0xFF101723, CARD = 0xFF1C2838, TEXT = 0xFFEEF4FF,
            MUTED = 0xFFAEBED2, ACCENT = 0xFF64E5C3;
    /**
     * Bound to the main looper, so poll ticks, awaitReady retries and delayed renders all touch
     * views on the UI thread.
     */
    final Handler ui = new Handler(Looper.getMainLooper());
    LinearLayout body;
    TextView status;
    ImageView qr;
    /**
     * rendered is the last state key drawn, and setting it to "" makes the next poll tick rebuild.
     * qrLink is the link currently shown as a QR code, which the copy button reads. prompted is
     * the pending-request id already shown, so each request gets one dialog.
     */
    String rendered = "", qrLink = "", prompted = "";
    /**
     * Ids of remote items the user ticked. It lives outside the views so the ticks survive
     * rebuilds, and it is cleared when the connection is ended.
     */
    final Set<String> selected = new HashSet<>();
    /**
     * Download selection that contains a folder, held while the target-folder picker is open and
     * consumed by request code 24.
     */
    List<JSONObject> waiting = new ArrayList<>();
    /**
     * Local address encoded in the QR code. It persists across renders and falls back to the first
     * offered address when it is no longer in the list.
     */
    String chosenAddress = "";
    /**
     * Single action to run after the permission dialog with request code 9 returns.
     */
    Runnable permissionAction;
    /**
     * True between onResume and onPause, and poll stops rescheduling itself when it is false.
     */
    boolean visible;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(BG);
        if (Build.VERSION.SDK_INT >= 33) {
            // On API 33 and later, back sends the task to the background while a session exists
            // instead of finishing the activity.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, () -> {
                if (HubService.live != null) moveTaskToBack(true); else finish();
            });
        }
        // render runs before the launch data is handled, so body and status exist when connectText
        // opens dialogs.
        render();
        if (getIntent().getData() != null) connectText(getIntent().getData().toString());
    }

    @Override protected void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls return this newest launch intent.
        super.onNewIntent(intent); setIntent(intent);
        if (intent.getData() != null) connectText(intent.getData().toString());
    }

    /**
     * Each resume starts one poll chain immediately, and onPause removes any queued tick so
     * resuming never runs two chains.
     */
    @Override protected void onResume() { super.onResume(); visible = true; ui.post(poll); }
    @Override protected void onPause() { visible = false; ui.removeCallbacks(poll); super.onPause(); }

    final Runnable poll = new Runnable() { @Override public void run() {
        // Also stops a tick that was already queued when the activity became hidden.
        if (!visible) return;
        HubService live = HubService.live;
        // Status text updates every tick without a rebuild, because it is not part of the key.
        if (status != null) status.setText(live == null ? "Direkt von Handy zu Handy · ohne Konto" : live.status);
        // Rebuild only when visible state changes.
        String key = live == null ? "home" : (
                (live.room == null ? "starting" : live.room.id) + '|' + live.busy + '|' +
                live.connected + '|' + live.joining + '|' + live.ssid + '|' + live.remote + '|' +
                ownCount(live) + '|' + live.addresses());
        if (!key.equals(rendered)) { rendered = key; render(); }
        // The dialog appears once per pending id. Confirming, rejecting and cancelling each call
        // approve, and cancelling counts as a rejection.
        if (live != null && live.room != null && live.room.pending != null &&
                !live.room.pending.id.equals(prompted)) {
            prompted = live.room.pending.id;
            new AlertDialog.Builder(MainActivity.this).setTitle("Handy verbinden?")
                    .setMessage(live.room.pendingName + " möchte deine ausgewählten Dateien sehen und eigene Dateien bereitstellen.")
                    .setPositiveButton("Verbinden", (dialog, which) -> live.approve(true))
                    .setNegativeButton("Ablehnen", (dialog, which) -> live.approve(false))
                    .setOnCancelListener(dialog -> live.approve(false)).show();
        }
        // Reschedules itself. The chain ends at the visible check or through removeCallbacks in
        // onPause.
        ui.postDelayed(this, 800);
    }};

    /**
     * Number of entries in the own catalog's "items" array. A missing room or any JSON error
     * yields 0, so callers treat failures as an empty share.
     */
    int ownCount(HubService live) {
        try { return live.room == null ? 0 : live.room.shares.catalog().getJSONArray("items").length(); }
        catch (Exception e) { return 0; }
    }

    /**
     * Converts dp to pixels, so 20 dp at density 2.75 rounds to 55 px.
     */
    int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * Solid fill with corner radius given in dp.
     */
    GradientDrawable box(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color);
        drawable.setCornerRadius(dp(radius)); return drawable;
    }
    /**
     * The size is in sp, and the vertical padding of 6 dp spaces stacked lines.
     */
    TextView text(String value, int size, int color) {
        TextView view = new TextView(this); view.setText(value); view.setTextSize(size);
        view.setTextColor(color); view.setPadding(0, dp(6), 0, dp(6)); return view;
    }
    /**
     * Full-width (-1), wrap-height (-2) button. A primary button gets accent fill with dark text.
     * Exceptions thrown by the action become an error dialog instead of escaping the click
     * handler.
     */
    Button button(String value, boolean primary, Runnable action) {
        Button button = new Button(this); button.setText(value); button.setTextSize(16);
        button.setAllCaps(false); button.setTextColor(primary ? BG : TEXT);
        button.setBackground(box(primary ? ACCENT : CARD, 14)); button.setMinHeight(dp(54));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(9); button.setLayoutParams(params);
        button.setPadding(dp(12), dp(10), dp(12), dp(10));
        button.setOnClickListener(v -> { try { action.run(); } catch (Exception e) { error(e); } });
        return button;
    }

    /**
     * Discards the old view tree and builds a new one, reassigning status and body. The body shows
     * one of three states: no service, service with room, or service still preparing its room.
     */
    void render() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20), dp(18), dp(20), dp(12)); root.setBackgroundColor(BG);
        // Adds the system bar insets to the base padding each time insets are applied, so the top
        // and bottom content stays clear of the system bars.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(dp(20), dp(18) + insets.getSystemWindowInsetTop(), dp(20),
                    dp(12) + insets.getSystemWindowInsetBottom());
            return insets;
        });
        root.addView(text("DIRECT DROP  /  MOBILE", 13, ACCENT));
        root.addView(text("Einfach rüberschicken.", 28, TEXT));
        status = text("", 14, MUTED); HubService live = HubService.live;
        status.setText(live == null ? "Direkt von Handy zu Handy · ohne Konto" : live.status);
        root.addView(status);

        ScrollView scroller = new ScrollView(this); scroller.setFillViewport(false);
        // Zero height with weight 1 lets the scroller take the remaining space, keeping the end
        // button added later to root pinned below it.
        root.addView(scroller, new LinearLayout.LayoutParams(-1, 0, 1));
        body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(0, dp(8), 0, dp(16)); scroller.addView(body);
        if (live == null) {
            body.addView(text("Deine Dateien. Nur für diesen Moment.", 19, TEXT));
            body.addView(text("Im selben WLAN oder mit einem eigenen Handy-Hotspot. Ohne PC, Internet oder Notizen.", 15, MUTED));
            // Choice 0 starts the session and then opens the file picker. Choice 1 first obtains
            // Wi‑Fi permissions, then starts the session, opens the hotspot and picks files.
            body.addView(button("↑  Dateien bereitstellen", true, () ->
                    new AlertDialog.Builder(this).setTitle("Wie möchtest du verbinden?")
                            .setItems(new String[]{"Wir sind im selben WLAN", "Eigenes WLAN eröffnen"}, (dialog, choice) -> {
                                if (choice == 0) start(this::pickFiles); else wifiPermission(() ->
                                        start(() -> { HubService.live.openHotspot(); pickFiles(); }));
                            }).show()));
            body.addView(button("⌁  Mit anderem Handy verbinden", false, this::scan));
            body.addView(button("Verbindungslink einfügen", false, this::paste));
        } else if (live.room != null) {
            Room room = live.room;
            // The pairing section is shown only while neither connected nor joining.
            if (!(live.connected || live.joining)) {
                body.addView(text("Anderes Handy verbinden", 20, TEXT));
                List<String> addresses = live.addresses();
                // Keeps the user's address if still offered, otherwise takes the first one. With
                // no addresses it becomes "", which leads to the no-WLAN message.
                if (!addresses.contains(chosenAddress)) chosenAddress = addresses.isEmpty() ? "" : addresses.get(0);
                if (!chosenAddress.isEmpty()) try {
                    // The link carries the address, ssid and password. Its URI is both encoded in
                    // the QR code and stored for copying.
                    String value = room.link(chosenAddress, live.ssid, live.password).uri();
                    qr = new ImageView(this); qr.setContentDescription("QR-Code für diese Sitzung");
                    qr.setBackground(box(0xFFFFFFFF, 16)); qr.setPadding(dp(12), dp(12), dp(12), dp(12));
                    qr.setImageBitmap(qr(value));
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(265));
                    params.gravity = Gravity.CENTER; params.topMargin = dp(12);
                    body.addView(qr, params); qrLink = value;
                    body.addView(text(live.ssid.isEmpty() ?
                            "Am anderen Handy „Verbinden“ wählen und diesen Code scannen." :
                            "Eigenes WLAN: " + live.ssid + "\nCode scannen und die WLAN-Verbindung bestätigen.", 15, MUTED));
                    // Only shown for more than one address. setSelection fires onItemSelected with
                    // the current address, and the equality check stops that from triggering an
                    // endless render loop.
                    if (addresses.size() > 1) {
                        Spinner selector = new Spinner(this);
                        selector.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, addresses));
                        selector.setSelection(addresses.indexOf(chosenAddress));
                        selector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                String next = addresses.get(position);
                                if (!next.equals(chosenAddress)) { chosenAddress = next; render(); }
                            }
                            @Override public void onNothingSelected(AdapterView<?> parent) { }
                        });
                        body.addView(selector);
                    }
                    body.addView(button("Verbindungslink kopieren", false, () -> {
                        getSystemService(ClipboardManager.class)
                                .setPrimaryClip(ClipData.newPlainText("Direct Drop Mobile", qrLink));
                        Toast.makeText(this, "Link kopiert", Toast.LENGTH_SHORT).show();
                    }));
                } catch (Exception e) {
                    body.addView(text("QR-Code nicht verfügbar: " + e.getMessage(), 14, MUTED));
                } else body.addView(text("Noch kein lokales WLAN gefunden. WLAN verbinden oder eigenen Hotspot eröffnen.", 15, MUTED));
                body.addView(button("QR-Code des anderen Handys scannen", false, this::scan));
                body.addView(button("Verbindungslink einfügen", false, this::paste));
                // The hotspot button appears only while no ssid is set.
                if (live.ssid.isEmpty()) body.addView(button("Eigenes WLAN eröffnen", false,
                        () -> wifiPermission(live::openHotspot)));
            }
            body.addView(text("Von mir bereitgestellt", 20, TEXT));
            try {
                JSONArray items = room.shares.catalog().getJSONArray("items");
                if (items.length() == 0) body.addView(text("Nur ausgewählte Dateien werden freigegeben.", 14, MUTED));
                // Shows at most 100 own entries. A JSON error stops the listing silently.
                for (int i = 0; i < Math.min(items.length(), 100); i++) {
                    JSONObject item = items.getJSONObject(i);
                    body.addView(text((item.optBoolean("folder") ? "▣  " : "↥  ") + item.getString("name") +
                            " · " + Downloads.size(item.getLong("size")), 15, TEXT));
                }
            } catch (Exception ignored) { }
            body.addView(button("＋ Dateien auswählen", true, this::pickFiles));
            body.addView(button("＋ Ganzen Ordner auswählen", false, this::pickFolder));
            // Setting rendered to "" makes the next poll tick redraw the emptied list.
            if (ownCount(live) > 0) body.addView(button("Freigabe leeren", false, () -> {
                room.shares.clear(); rendered = "";
            }));
            if (live.connected) {
                body.addView(text("Vom anderen Handy", 20, TEXT));
                if (live.remote.length() == 0) body.addView(text("Das andere Handy hat noch nichts bereitgestellt.", 14, MUTED));
                // Shows at most 200 remote entries. Each has its own try, so a malformed entry is
                // skipped without hiding the rest.
                for (int i = 0; i < Math.min(live.remote.length(), 200); i++) try {
                    JSONObject item = live.remote.getJSONObject(i); String id = item.getString("id");
                    CheckBox choice = new CheckBox(this);
                    choice.setText((item.optBoolean("folder") ? "Ordner: " : "") + item.getString("name") +
                            "\n" + Downloads.size(item.getLong("size")));
                    choice.setTextColor(TEXT); choice.setTextSize(16);
                    choice.setMinHeight(dp(58)); choice.setButtonTintList(android.content.res.ColorStateList.valueOf(ACCENT));
                    // Restores the tick from selected, since a rebuild creates fresh checkboxes.
                    choice.setChecked(selected.contains(id));
                    choice.setOnCheckedChangeListener((view, checked) -> {
                        if (checked) selected.add(id); else selected.remove(id);
                    });
                    body.addView(choice);
                } catch (Exception ignored) { }
                body.addView(button("↓  Auswahl herunterladen / fortsetzen", true, this::download));
            }
            // While a transfer is busy, shows an indeterminate bar and a pause button.
            if (live.busy) {
                ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
                progress.setIndeterminate(true); body.addView(progress);
                body.addView(button("Download pausieren", false, live::pause));
            }
            body.addView(button("Verbindung prüfen", false, live::retry));
        } else body.addView(text("Geschützte lokale Sitzung wird vorbereitet …", 16, MUTED));
        // Added to root rather than body, so it stays visible outside the scroll area. The
        // selection is cleared, and a render 300 ms later draws from whatever HubService.live then
        // holds.
        if (live != null) root.addView(button("Verbindung beenden", false, () -> {
            live.end(true); selected.clear(); rendered = ""; ui.postDelayed(this::render, 300);
        }));
        // Present in every state. If no app handles the view-downloads intent, a toast gives the
        // folder path instead.
        body.addView(button("Downloads öffnen", false, () -> {
            try {
                startActivity(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS));
            } catch (Exception e) {
                Toast.makeText(this, "Dateimanager → Downloads → ValvoTixMobile", Toast.LENGTH_LONG).show();
            }
        }));
        setContentView(root);
    }

    /**
     * ZXing encodes a 720×720 matrix with a 2-module margin, and each set module becomes a black
     * pixel. RGB_565 is enough for pure black and white.
     */
    Bitmap qr(String value) throws Exception {
        com.google.zxing.common.BitMatrix matrix = new com.google.zxing.qrcode.QRCodeWriter().encode(
                value, com.google.zxing.BarcodeFormat.QR_CODE, 720, 720,
                Map.of(com.google.zxing.EncodeHintType.MARGIN, 2));
        Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.RGB_565);
        for (int y = 0; y < matrix.getHeight(); y++) for (int x = 0; x < matrix.getWidth(); x++)
            bitmap.setPixel(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
        return bitmap;
    }

    /**
     * Requests only permissions not yet granted. When none are missing, the action runs
     * immediately and permissionAction is left untouched.
     */
    void permissions(String[] requested, Runnable action) {
        List<String> missing = new ArrayList<>();
        for (String permission : requested)
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) missing.add(permission);
        if (missing.isEmpty()) { action.run(); return; }
        permissionAction = action;
        requestPermissions(missing.toArray(new String[0]), 9);
    }

    /**
     * API 33 and later needs NEARBY_WIFI_DEVICES for Wi‑Fi work, while older versions need the
     * location permissions instead.
     */
    void wifiPermission(Runnable action) {
        permissions(Build.VERSION.SDK_INT >= 33
                ? new String[]{Manifest.permission.NEARBY_WIFI_DEVICES}
                : new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION}, action);
    }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        if (code != 9) return;
        Runnable action = permissionAction; permissionAction = null;
        // An empty results array, as from an interrupted request, counts as denied.
        boolean granted = results.length > 0;
        for (int result : results) granted &= result == PackageManager.PERMISSION_GRANTED;
        // A denied notification permission alone does not block the action.
        boolean notificationsOnlyDenied = permissions.length == 1 &&
                permissions[0].equals(Manifest.permission.POST_NOTIFICATIONS) && action != null;
        // && binds tighter than ||, so the dialog shows when denial is not notification-only, or
        // when no action is stored. For example, a denied POST_NOTIFICATIONS with a stored action
        // still runs that action.
        if (!granted && !notificationsOnlyDenied || action == null)
            new AlertDialog.Builder(this).setTitle("Berechtigung fehlt")
                    .setMessage("Für diese Funktion bitte die angefragte Berechtigung erlauben. " +
                            "Bereits gesperrte Berechtigungen findest du unter Android-Einstellungen → " +
                            "Apps → Direct Drop Mobile → Berechtigungen.")
                    .setPositiveButton("OK", null).show();
        else action.run();
    }

    /**
     * Runs the action directly once a room exists. Otherwise it starts the foreground service and
     * waits for the room, first asking for notification permission on API 33 and later.
     */
    void start(Runnable action) {
        if (HubService.live != null && HubService.live.room != null) { action.run(); return; }
        Runnable startupCommand = () -> {
            startForegroundService(new Intent(this, HubService.class));
            awaitReady(action, 0);
        };
        if (Build.VERSION.SDK_INT >= 33)
            permissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, startupCommand);
        else startupCommand.run();
    }

    /**
     * Retries every 250 ms up to 40 times, which is about 10 seconds. On success it forces a
     * render so the session screen appears before the action runs.
     */
    void awaitReady(Runnable action, int attempt) {
        HubService live = HubService.live;
        if (live != null && live.room != null) { rendered = ""; render(); action.run(); return; }
        if (attempt < 40) ui.postDelayed(() -> awaitReady(action, attempt + 1), 250);
        else new AlertDialog.Builder(this).setMessage("Sitzung konnte nicht starten. Bitte App erneut öffnen.")
                .setPositiveButton("OK", null).show();
    }

    void pickFiles() {
        if (HubService.live == null) return;
        // Request code 21 allows selecting several files of any type.
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*")
                .addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), 21);
    }
    /**
     * Request code 22 selects one folder tree to share.
     */
    void pickFolder() { if (HubService.live != null) startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 22); }
    /**
     * Ensures a session first, then camera permission, then opens the scanner under request code
     * 23.
     */
    void scan() { start(() -> permissions(new String[]{Manifest.permission.CAMERA}, () ->
            startActivityForResult(new Intent(this, ScanActivity.class), 23))); }
    void paste() {
        EditText input = new EditText(this); input.setHint("directdropmobile://connect?…");
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        new AlertDialog.Builder(this).setTitle("Verbindungslink").setView(input)
                .setPositiveButton("Verbinden", (d, w) -> connectText(input.getText().toString()))
                .setNegativeButton("Zurück", null).show();
    }
    /**
     * Link.parse failures surface through error. A link with an ssid needs Wi‑Fi permission before
     * the session starts and connects.
     */
    void connectText(String value) {
        try {
            Link link = Link.parse(value);
            Runnable connect = () -> start(() -> HubService.live.connect(link));
            if (link.ssid.isEmpty()) connect.run(); else wifiPermission(connect);
        } catch (Exception e) { error(e); }
    }

    /**
     * Ignored while a transfer is busy. It collects the selected remote items in remote order. If
     * any is a folder, a target tree must be picked first. Otherwise it downloads with an empty
     * target string.
     */
    void download() {
        HubService live = HubService.live; if (live == null || live.busy) return;
        List<JSONObject> chosen = new ArrayList<>(); boolean folder = false;
        for (int i = 0; i < live.remote.length(); i++) try {
            JSONObject item = live.remote.getJSONObject(i);
            if (selected.contains(item.getString("id"))) { chosen.add(item); folder |= item.optBoolean("folder"); }
        } catch (Exception ignored) { }
        if (chosen.isEmpty()) { Toast.makeText(this, "Zuerst Dateien auswählen", Toast.LENGTH_SHORT).show(); return; }
        if (folder) {
            waiting = chosen;
            Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            // The last chosen target tree is saved under "tree" and offered as the picker's
            // starting location.
            String remembered = getPreferences(MODE_PRIVATE).getString("tree", "");
            if (!remembered.isEmpty()) picker.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(remembered));
            startActivityForResult(picker, 24);
        } else live.download(chosen, "");
    }

    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // Cancelled pickers change nothing, so waiting keeps its items.
        if (result != RESULT_OK || data == null) return;
        try {
            // The scanner result is handled before the live check, because connectText starts the
            // session itself.
            if (code == 23) { connectText(data.getStringExtra("link")); return; }
            HubService live = HubService.live; if (live == null) return;
            if (code == 21) {
                List<Uri> uris = new ArrayList<>();
                // Multiple selections arrive as ClipData, and a single one arrives as getData.
                if (data.getClipData() != null) for (int i = 0; i < data.getClipData().getItemCount(); i++)
                    uris.add(data.getClipData().getItemAt(i).getUri());
                else if (data.getData() != null) uris.add(data.getData());
                // Persists read access for each file before handing the list over as non-folders.
                for (Uri uri : uris) persist(uri, false); live.add(uris, false);
            } else if (code == 22) {
                Uri folder = data.getData(); persist(folder, false); live.add(List.of(folder), true);
            } else if (code == 24) {
                // The download target needs write access as well. waiting is replaced after
                // hand-off so the next folder download starts empty.
                Uri target = data.getData(); persist(target, true);
                getPreferences(MODE_PRIVATE).edit().putString("tree", target.toString()).apply();
                live.download(waiting, target.toString()); waiting = new ArrayList<>();
            }
        } catch (Exception e) { error(e); }
    }
    /**
     * If the grant cannot be persisted, the flow continues and only a toast warns that access may
     * end on restart.
     */
    void persist(Uri uri, boolean write) {
        try { getContentResolver().takePersistableUriPermission(uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | (write ? Intent.FLAG_GRANT_WRITE_URI_PERMISSION : 0)); }
        catch (SecurityException ignored) {
            Toast.makeText(this, "Speicherzugriff gilt möglicherweise nur bis zum App-Neustart.", Toast.LENGTH_LONG).show();
        }
    }
    /**
     * The dialog text comes from HubService.message for the given exception.
     */
    void error(Exception exception) {
        new AlertDialog.Builder(this).setTitle("Noch nicht möglich").setMessage(HubService.message(exception))
                .setPositiveButton("OK", null).show();
    }
    /**
     * Mirrors the API 33 back callback for older versions.
     */
    @Override public void onBackPressed() {
        if (HubService.live != null) moveTaskToBack(true); else super.onBackPressed();
    }
}
