/*
 * The camera's life follows the preview surface. surfaceCreated opens and configures it, while
 * surfaceDestroyed and onPause release it. onResume reopens it when the surface outlived the
 * pause. Preview frames reach onPreviewFrame, which hands at most one at a time to a background
 * decode. The decoding flag gates this, and the done flag keeps a second successful decode from
 * delivering a result again.
 */
package com.cyrovio.mailapp.qrcode.activity;

import android.content.Intent;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.cyrovio.mailapp.activity.K9Activity;
import com.cyrovio.mailapp.qrcode.decoding.QrCodeDecoder;
import com.google.zxing.Result;

/**
 * Scans a code with the back camera: the preview fills the screen and its frames are decoded one
 * at a time until one holds a code. The text goes back to the caller as the "result" extra with
 * RESULT_OK; back returns RESULT_CANCELED.
 */
public class CaptureActivity extends K9Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private Camera camera;
    private SurfaceView preview;
    /**
     * True from the hand-off of a frame until its decode reports back on the UI thread; frames
     * arriving meanwhile are dropped.
     */
    private boolean decoding;
    private boolean done;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        preview = new SurfaceView(this);
        root.addView(preview, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        preview.getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Camera.open() returns null on a device without a back-facing camera, so the screen
            // closes at once.
            camera = Camera.open();
            if (camera == null) {
                finish();
                return;
            }
            Camera.Parameters parameters = camera.getParameters();
            // NV21 keeps the luminance plane first, which is what QrCodeDecoder's byte-array
            // decode reads.
            parameters.setPreviewFormat(ImageFormat.NV21);
            if (parameters.getSupportedFocusModes() != null
                    && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            camera.setParameters(parameters);
            // Turns only the on-screen preview to portrait; the frame bytes handed to the decoder
            // keep the sensor's orientation.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            Log.w("k9", "Camera not available: " + e.getMessage());
            releaseCamera();
            finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera cam) {
        if (decoding || done || cam == null) {
            return;
        }
        // Read on the UI thread and captured, because the background decode needs the frame's
        // width and height.
        final Camera.Size size = cam.getParameters().getPreviewSize();
        decoding = true;
        new AsyncTask<Void, Void, Result>() {
            @Override
            protected Result doInBackground(Void... params) {
                return QrCodeDecoder.decode(data, size.width, size.height);
            }

            @Override
            protected void onPostExecute(Result result) {
                // Cleared before the result check, so a frame with no code lets the next frame
                // through.
                decoding = false;
                if (result != null && !done) {
                    done = true;
                    Intent intent = new Intent();
                    intent.putExtra("result", result.getText());
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        }.execute();
    }

    @Override
    protected void onPause() {
        // Freed on every pause because the camera is held exclusively while open.
        releaseCamera();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        SurfaceHolder holder = preview.getHolder();
        // Reopens only when the camera was released and the surface is still valid; otherwise the
        // holder's surfaceCreated callback opens it later.
        if (camera == null && holder.getSurface() != null && holder.getSurface().isValid()) {
            surfaceCreated(holder);
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            // The callback is removed first so that no frame is delivered for a camera being
            // released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
