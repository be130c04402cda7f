/*
 * Runs one scenario under Robolectric, chosen by system properties. With "call" left at "camera",
 * it opens CameraActivity twice, first with CAMERA granted and then denied. For each run it
 * reports any permission request, whether a CameraPreview was added, and whether the camera
 * started previewing. For any other call, it builds a Host over the files named in "media" and
 * "image", sends the call through Host.call and prints the latest toast. It then prints the
 * answer: a byte array as its size, a JPEG check and decoded dimensions (optionally saved to
 * "out"), a list element by element, and anything else as it is.
 */
package com.pelvinex.image_man.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.view.ViewGroup;

import com.pelvinex.image_man.R;
import com.pelvinex.image_man.camera.CameraActivity;
import com.pelvinex.image_man.camera.CameraPreview;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: under Robolectric as the Android host, it sends one call on "image_man" (or opens
 * CameraActivity) and prints what came back. The options are system properties; see README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        // "call" defaults to "camera", so a run with no properties exercises only the camera
        // activity path.
        String call = System.getProperty("call", "camera");
        if (call.equals("camera")) {
            openCamera(true);
            // Each run sets the permission itself before building its activity, so this run's
            // denial overrides the grant made for the first run.
            openCamera(false);
            return;
        }
        List<File> media = new ArrayList<>();
        // "media" is a comma-separated path list; an absent property splits into one empty string,
        // which the isEmpty check skips, as it does empty entries such as the middle of "a,,b".
        for (String path : System.getProperty("media", "").split(",")) {
            if (!path.isEmpty()) {
                media.add(new File(path));
            }
        }
        File image = null;
        // The "image" file is added to the store and also given to the host as the photo the
        // camera shoots and the picker picks.
        if (System.getProperty("image") != null) {
            image = new File(System.getProperty("image"));
            media.add(image);
        }
        Host host = new Host(media);
        host.image = image;
        // Boolean.getBoolean is true only when the "deny" property equals "true", ignoring case.
        host.deny = Boolean.getBoolean("deny");
        host.cancel = System.getProperty("cancel", "");
        // get_thumb takes a map whose "id" comes from Integer.getInteger, which is null when "id"
        // is absent or not a number; every other call passes the raw "args" string, which may be
        // null.
        Object arguments = call.equals("get_thumb")
                ? Collections.singletonMap("id", Integer.getInteger("id")) : System.getProperty("args");
        System.out.println("call " + call + " " + arguments);
        Object answer;
        try {
            answer = host.call(call, arguments);
        } catch (Exception e) {
            // An exception thrown while the call plays out is printed as the answer instead of
            // ending the run.
            answer = "error: " + e;
        }
        // A denied permission or missing storage can end a call with a toast and no answer, so the
        // latest toast is printed alongside whatever came back.
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        if (answer instanceof byte[]) {
            byte[] bytes = (byte[]) answer;
            BitmapFactory.Options size = new BitmapFactory.Options();
            // With inJustDecodeBounds, decodeByteArray returns no bitmap but fills outWidth and
            // outHeight, which are -1 when the bytes cannot be decoded.
            size.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, size);
            // JPEG data starts with the marker bytes 0xFF 0xD8; the length check keeps an empty or
            // one-byte answer from throwing.
            boolean jpeg = bytes.length > 1 && bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xD8;
            System.out.println("answer: " + bytes.length + " bytes, " + (jpeg ? "JPEG " : "not a JPEG, ")
                    + size.outWidth + "x" + size.outHeight);
            if (System.getProperty("out") != null) {
                // Files.write creates the file or truncates an existing one before writing.
                Files.write(Path.of(System.getProperty("out")), bytes);
                System.out.println("saved to " + System.getProperty("out"));
            }
        } else if (answer instanceof List) {
            // take_from_album_all answers a list of maps, one per image, each printed on its own
            // line.
            System.out.println("answer: a list of " + ((List<?>) answer).size());
            for (Object map : (List<?>) answer) {
                System.out.println(map);
            }
        } else {
            System.out.println("answer: " + answer);
        }
    }

    /** Opens CameraActivity as a host app would, the CAMERA permission held or denied. */
    private static void openCamera(boolean granted) {
        Application app = RuntimeEnvironment.getApplication();
        if (granted) {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        } else {
            shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        }
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        System.out.println("CameraActivity, CAMERA " + (granted ? "granted" : "denied"));
        // A recorded request means the activity lacked CAMERA; answering it as denied leaves that
        // run without a preview.
        if (shadowOf(activity).getLastRequestedPermission() != null) {
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            System.out.println("  permission requested: "
                    + String.join(",", shadowOf(activity).getLastRequestedPermission().requestedPermissions));
            Host.answerPermissions(activity, false);
        }
        ViewGroup frame = activity.findViewById(R.id.camera_preview);
        // The preview counts as added only when the frame's first child is a CameraPreview.
        boolean added = frame.getChildCount() > 0 && frame.getChildAt(0) instanceof CameraPreview;
        System.out.println("  preview added: " + added);
        if (added) {
            // showSurface fires the surface callbacks as the window would; the camera read back is
            // null when Camera.open failed in surfaceCreated.
            Camera camera = Host.showSurface((CameraPreview) frame.getChildAt(0));
            System.out.println("  camera started: " + (camera != null && shadowOf(camera).isPreviewing()));
        }
    }
}
