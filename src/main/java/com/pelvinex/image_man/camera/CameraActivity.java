/*
 * Shows a full-screen camera preview once the CAMERA permission is held. onCreate hides the bars,
 * sets the layout, and then either adds a CameraPreview to the camera_preview frame or requests
 * the permission. onRequestPermissionsResult adds the preview when request code 100 comes back
 * granted.
 */
package com.pelvinex.image_man.camera;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.pelvinex.image_man.R;
import com.pelvinex.image_man.screen.ScreenUtil;

public class CameraActivity extends Activity {
    private final static String TAG = CameraActivity.class.getCanonicalName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenUtil.noBars(this);
        setContentView(R.layout.activity_camera);
        if (this.permission()) {
            this.initSurfaceView();
        }
    }

    // 获取必要的权限
    private boolean permission() {
        boolean granted = true;
        // Below API 23, permissions are granted at install time, so granted stays true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                granted = false;
                // shouldShowRequestPermissionRationale is false both on the first request and
                // after "don't ask again", so the toast appears in both cases.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    // 如果没有被提示可以永久拒绝，则显示提示被拒绝权限
                    Toast.makeText(this, "无法获取相机权限，请打开应用设置页面，开启相机权限", Toast.LENGTH_LONG).show();
                }
                // 获取相机权限
                requestPermissions(new String[] {Manifest.permission.CAMERA}, 100);
            }
        }
        return granted;
    }

    // 初始化预览组件
    private void initSurfaceView() {
        // Each call adds another preview to the frame. That is why only one path, either onCreate
        // or the permission result, runs it.
        CameraPreview cameraPreview = new CameraPreview(this);
        FrameLayout frameLayout = findViewById(R.id.camera_preview);
        frameLayout.addView(cameraPreview);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 100 is the request code passed by permission() above.
        if (requestCode == 100) {
            // 授权之后需要执行的操作
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_DENIED) {
                this.initSurfaceView();
            }
        }
    }

}
