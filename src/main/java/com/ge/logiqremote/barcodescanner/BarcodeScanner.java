/*
 * Opens the camera while the activity is resumed and streams preview frames to a QR reader until
 * one decodes. The preview starts only when both the camera and the preview surface exist;
 * onResume and surfaceCreated each check for the other, so whichever comes second starts it.
 * onPause stops the frames and releases the camera, and the next onResume opens it again.
 */
package com.ge.logiqremote.barcodescanner;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.ge.logiqremote.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * Shows the "prompt" extra over the camera preview and decodes each preview frame as a QR code.
 * The first code found is returned as the "barcode" extra with RESULT_OK. Back leaves without a
 * result.
 */
public class BarcodeScanner extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private final QRCodeReader reader = new QRCodeReader();
    private SurfaceHolder holder;
    /**
     * Tracks the surface between its callbacks, since it may be created before or after the camera
     * opens.
     */
    private boolean surfaceReady = false;
    private Camera camera;
    private Camera.Size previewSize;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.barcode_scanner);

        ((TextView)findViewById(R.id.scanPrompt)).setText(getIntent().getStringExtra("prompt"));
        holder = ((SurfaceView)findViewById(R.id.scanPreview)).getHolder();
        holder.addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            camera = Camera.open();
        } catch (RuntimeException ex) {
            Log.e("BarcodeScanner", "camera unavailable", ex);
            // Without a camera nothing can be scanned; setResult is never called, so the caller
            // gets RESULT_CANCELED.
            finish();
            return;
        }
        // Read once per resume; every frame is assumed to have this size.
        previewSize = camera.getParameters().getPreviewSize();
        camera.setPreviewCallback(this);
        if (surfaceReady) {
            startPreview();
        }
    }

    @Override
    protected void onPause() {
        if (camera != null) {
            // The callback is removed before stopping, so no frame arrives for a released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException ex) {
            Log.e("BarcodeScanner", "preview failed", ex);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        surfaceReady = true;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        surfaceReady = false;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // Frames can still arrive after finish() until onPause removes the callback; this keeps a
        // later frame from replacing the result.
        if (isFinishing()) {
            return;
        }
        // The Y plane that leads an NV21 frame is the luminance the reader needs
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data,
                previewSize.width, previewSize.height, 0, 0, previewSize.width, previewSize.height, false);
        try {
            // Any ReaderException, whether no code was found or it failed its checks, just waits
            // for the next frame.
            String text = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
            setResult(RESULT_OK, new Intent().putExtra("barcode", text));
            finish();
        } catch (ReaderException ex) {
            // No code in this frame
        } finally {
            // Resets the reader so state from one frame does not carry into the next.
            reader.reset();
        }
    }
}
