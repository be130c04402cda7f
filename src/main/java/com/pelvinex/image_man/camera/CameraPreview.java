/*
 * A SurfaceView that registers itself as its own holder callback. When the surface is created, it
 * opens the default camera and starts previewing into it; when the surface is destroyed, it stops
 * and releases that camera.
 */
package com.pelvinex.image_man.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Camera preview. The camera is opened when the surface exists and released when it goes.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private final static String TAG = CameraPreview.class.getCanonicalName();

    /**
     * Null until surfaceCreated opens a camera, and null again after surfaceDestroyed releases it.
     */
    private Camera camera;

    public CameraPreview(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera = Camera.open();
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            // A failure is only logged: camera may stay null, or hold an opened camera whose
            // preview never started, which surfaceDestroyed still releases.
            Log.e(TAG, "无法打开相机预览", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The null check covers a surface destroyed after Camera.open failed.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
