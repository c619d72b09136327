/*
 * Shows a full-screen camera preview and scans frames for a QR code that Link.parse accepts. On
 * success it finishes with RESULT_OK and the text in the "link" extra. Camera frames arrive on the
 * preview callback, and one at a time they are copied and decoded on a single background thread.
 * The UI thread records the first valid result. The decoding and finished flags gate this flow.
 * The camera is opened when the surface appears or when the activity resumes, and it is released
 * on pause, surface loss or failure.
 */
package de.valvotix.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public final class ScanActivity extends Activity implements SurfaceHolder.Callback {
    /**
     * decoding lets only one frame be in flight; finished stops further work once a result is
     * delivered or the activity is destroyed.
     */
    Camera camera; SurfaceView preview; volatile boolean decoding = false, finished = false;
    final ExecutorService decoder = Executors.newSingleThreadExecutor();

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Keeps the display awake while the user lines up the code.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        LinearLayout rootLayout = new LinearLayout(this); rootLayout.setOrientation(LinearLayout.VERTICAL); rootLayout.setBackgroundColor(0xFF111B25);
        TextView title = new TextView(this); title.setText("QR-Code am anderen Handy scannen"); title.setTextSize(22); title.setTextColor(0xFF7DE2CD); title.setPadding(22,30,22,20); rootLayout.addView(title);
        // Height 0 with weight 1 lets the preview take all space left by the title, hint and
        // button.
        preview = new SurfaceView(this); rootLayout.addView(preview, new LinearLayout.LayoutParams(-1, 0, 1));
        TextView hint = new TextView(this); hint.setText("Den vollständigen QR-Code ins Kamerabild halten."); hint.setTextColor(Color.WHITE); hint.setPadding(22,20,22,20); rootLayout.addView(hint);
        Button back = new Button(this); back.setText("Zurück"); back.setOnClickListener(view -> finish()); rootLayout.addView(back);
        setContentView(rootLayout); preview.getHolder().addCallback(this);
    }

    @Override public void surfaceCreated(SurfaceHolder holder) {
        // Picks the preview size with the smallest summed width and height difference from
        // 1280x720. Example: 1920x1080 scores 640+360=1000 while 1280x960 scores 240, so 1280x960
        // wins.
        try { camera = Camera.open(); Camera.Parameters parameters = camera.getParameters(); Camera.Size best = parameters.getSupportedPreviewSizes().get(0); int bestDistance = Integer.MAX_VALUE; for (Camera.Size size : parameters.getSupportedPreviewSizes()) { int distance = Math.abs(size.width - 1280) + Math.abs(size.height - 720); if (distance < bestDistance) { best = size; bestDistance = distance; } }
            parameters.setPreviewSize(best.width, best.height); List<String> modes = parameters.getSupportedFocusModes(); if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            // The 90° rotation shows the landscape sensor image upright in portrait; every preview
            // frame is handed to decode.
            camera.setParameters(parameters); camera.setDisplayOrientation(90); camera.setPreviewDisplay(holder); camera.setPreviewCallback((data, hardware) -> decode(data, hardware)); camera.startPreview();
        } catch (Exception exception) { release(); new AlertDialog.Builder(this).setTitle("Kamera nicht verfügbar").setMessage("Du kannst stattdessen in der App den Verbindungslink einfügen.").setPositiveButton("OK", (dialog, button) -> finish()).setOnCancelListener(dialog -> finish()).show(); }
    }

    void decode(byte[] data, Camera hardware) {
        // The frame is cloned so the background task owns its bytes regardless of what happens to
        // the callback's array.
        if (decoding || finished) return; decoding = true; Camera.Size size = hardware.getParameters().getPreviewSize(); byte[] copy = data.clone();
        // Only the leading width×height luminance bytes of the frame are read, which is enough for
        // the QR reader.
        try { decoder.execute(() -> { try { PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(copy, size.width, size.height, 0, 0, size.width, size.height, false);
            QRCodeReader reader = new QRCodeReader(); Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class); hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            // Link.parse throwing discards text that isn't a valid link, so the scan simply
            // continues with later frames.
            String text = reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints).getText(); Link.parse(text); runOnUiThread(() -> { if (!finished) { finished = true; setResult(RESULT_OK, new Intent().putExtra("link", text)); finish(); } });
        } catch (Exception ignored) { } finally { decoding = false; } }); }
        catch (RejectedExecutionException ignored) { decoding = false; }
    }
    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
    @Override public void surfaceDestroyed(SurfaceHolder holder) { release(); }
    /**
     * The callback is cleared before stopping so no frame reaches decode from a released camera;
     * the null check makes repeated calls harmless.
     */
    void release() { if (camera != null) { camera.setPreviewCallback(null); camera.stopPreview(); camera.release(); camera = null; } }
    @Override protected void onPause() { super.onPause(); release(); }
    /**
     * A surface kept alive across pause won't fire surfaceCreated again, so the camera is reopened
     * here when the surface is still valid.
     */
    @Override protected void onResume() { super.onResume(); if (preview != null && camera == null && preview.getHolder().getSurface().isValid()) surfaceCreated(preview.getHolder()); }
    /**
     * Setting finished first keeps a decode finishing late from posting a result after
     * destruction.
     */
    @Override protected void onDestroy() { finished = true; decoder.shutdownNow(); super.onDestroy(); }
}
