/*
 * Tests CameraActivity under Robolectric. With CAMERA already granted, it asks for nothing, runs
 * full screen, and its CameraPreview previews the camera once the surface exists, then releases it
 * on destroy. Without the permission, it shows a toast and requests CAMERA; a denial adds no
 * preview, and a later grant adds one.
 */
package com.pelvinex.image_man.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.pelvinex.image_man.R;
import com.pelvinex.image_man.example.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    @Test
    public void withCameraPermissionThePreviewShowsTheCameraFullScreen() {
        // The grant comes before the activity is built because the activity checks the permission
        // during setup, as the null request below shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        CameraPreview preview = (CameraPreview) ((ViewGroup) activity.findViewById(R.id.camera_preview)).getChildAt(0);
        Camera camera = Host.showSurface(preview);
        assertTrue(shadowOf(camera).isPreviewing());
        // Calling surfaceDestroyed directly plays the surface going away; the shadow camera must
        // then report released.
        preview.surfaceDestroyed(preview.getHolder());
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void withoutItAToastAndARequestThenThePreviewOnceGranted() {
        // Nothing is granted here, so setup shows the toast and requests CAMERA.
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        ViewGroup frame = activity.findViewById(R.id.camera_preview);
        assertEquals("无法获取相机权限，请打开应用设置页面，开启相机权限", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new String[] {Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The denial leaves the frame empty; answering the same request with a grant then adds the
        // preview, so the activity reacts to the result and not only to setup.
        Host.answerPermissions(activity, false);
        assertEquals(0, frame.getChildCount());
        Host.answerPermissions(activity, true);
        assertTrue(frame.getChildAt(0) instanceof CameraPreview);
    }
}
