package com.pelvinex.image_man.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceHolder;

import com.pelvinex.image_man.ImageManPlugin;
import com.pelvinex.image_man.camera.CameraPreview;
import com.pelvinex.image_man.stubs.MediaStoreProvider;
import com.pelvinex.image_man.stubs.SystemApps;
import com.pelvinex.image_man.system_camera.SystemCameraActivity;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part under Robolectric: a host Activity with the real ImageManPlugin attached through
 * the Flutter stand-in, and the user and the system apps around the bridge activity.
 */
public class Host {
    public static final Object NO_ANSWER = "no answer came";
    public static final Object NOT_IMPLEMENTED = "notImplemented";

    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final FlutterEngine engine = new FlutterEngine();
    public final MediaStoreProvider store;
    public final ImageManPlugin plugin = new ImageManPlugin();
    /** What the camera shoots and the picker picks. */
    public File image;
    /** When set, the picker answers this URI instead of image's in the store, as other pickers do. */
    public Uri picked;
    /** The user denies the permission request. */
    public boolean deny;
    /** "camera", "picker" or "crop": that app is cancelled. */
    public String cancel = "";
    private Activity bridge;
    /** One storage for the JVM, as on a device: FileProvider keeps the roots that it read first. */
    private static Path storage;

    public Host(List<File> media) throws IOException {
        // Mounted external storage whose public folders lie in it, as on a device.
        if (storage == null) {
            storage = Files.createTempDirectory("storage");
            Files.createDirectory(storage.resolve(Environment.DIRECTORY_PICTURES));
        }
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        store = MediaStoreProvider.install(media);
        plugin.onAttachedToEngine(new FlutterPluginBinding(engine));
        plugin.onAttachedToActivity(new ActivityPluginBinding(activity));
    }

    /** Sends a call on "image_man" as the Dart side would and plays the rest until it is answered. */
    public Object call(String method, Object arguments) throws Exception {
        Object[] answer = {NO_ANSWER};
        bridge = null;
        engine.getDartExecutor().send("image_man", new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer[0] = result;
            }

            @Override
            public void notImplemented() {
                answer[0] = NOT_IMPLEMENTED;
            }
        });
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (answer[0] != NO_ANSWER || bridge != null && bridge.isFinishing()) {
                break;
            }
            if (!playNextActivity()) {
                Thread.sleep(10);
            }
        }
        return answer[0];
    }

    /** Plays the activity started last: the bridge, or the system app it asked for. */
    private boolean playNextActivity() throws IOException {
        Intent request = shadowOf(activity.getApplication()).getNextStartedActivity();
        if (request == null) {
            return false;
        }
        if (request.getComponent() != null) {
            bridge = Robolectric.buildActivity(SystemCameraActivity.class, request).setup().get();
            answerPermissions(bridge, !deny);
            return true;
        }
        ContentResolver resolver = bridge.getContentResolver();
        String app = MediaStore.ACTION_IMAGE_CAPTURE.equals(request.getAction()) ? "camera"
                : Intent.ACTION_PICK.equals(request.getAction()) ? "picker" : "crop";
        if (app.equals(cancel)) {
            shadowOf(bridge).receiveResult(request, Activity.RESULT_CANCELED, null);
            return true;
        }
        Intent data = app.equals("camera") ? SystemApps.camera(resolver, request, image)
                : app.equals("picker") ? (picked != null ? new Intent().setData(picked) : SystemApps.picker(store, image))
                : SystemApps.cropper(resolver, request);
        shadowOf(bridge).receiveResult(request, Activity.RESULT_OK, data);
        return true;
    }

    /** Answers the activity's permission request, if it made one, as the user would. */
    public static void answerPermissions(Activity activity, boolean grant) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked == null) {
            return;
        }
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        }
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
    }

    /** Makes the preview's surface exist, as the window would, and returns the camera it opened. */
    public static Camera showSurface(CameraPreview preview) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return ReflectionHelpers.getField(preview, "camera");
    }
}
