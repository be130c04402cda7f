/*
 * Runs the system camera, the cropper or the gallery on the plugin's behalf, then reports the
 * outcome in an app-scoped broadcast and finishes. The "type" extra chooses the flow in onCreate.
 * Permissions are checked first; if any is missing, onRequestPermissionsResult restarts the same
 * flow. Camera and single-album picks finish in onActivityResult, optionally after a crop step,
 * and broadcast a file path. The list flow queries the media store directly and broadcasts a list
 * of maps. OperationResultReceiver passes each broadcast to the listener method that matches its
 * echoed type.
 */
package com.pelvinex.image_man.system_camera;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemCameraActivity extends Activity {
    private final static String TAG = SystemCameraActivity.class.getCanonicalName();

    /**
     * Both the sender here and the plugin's IntentFilter use this action, so they must share this
     * constant.
     */
    public static final String OPTION_RESULT_FILTER_ACTION = "com.pelvinex.image_man.system_camera.result";  // 系统相机返回的意图值类型
    /**
     * These three codes tell the camera, crop and album results apart in onActivityResult.
     */
    public static final int CAMERA_REQUEST_CODE = 12138;           // 相机调用的意图类型
    public static final int CROP_REQUEST_CODE = 12139;             // 裁剪调用的意图类型
    public static final int ALBUM_REQUEST_CODE = 12137;            // 通过相册获取图片的意图类型

    /**
     * This is the output target for both the camera and the cropper. For album picks it is a new
     * file in Pictures.
     */
    private File tempFile;

    /**
     * Read from the launching intent. It chooses the flow to retry after permissions are granted
     * and is echoed into every result broadcast.
     */
    private Type type;

    public enum Type {
        K_TAKE_PHOTO,
        K_ALBUM_SINGLE,
        K_ALBUM_ALL
    }

    // 调用系统相机需要的参数
    private JSONObject takePhotoOptions;
    // 从相册中获取一张需要的参数
    private JSONObject albumOptions;

    // 调用系统相机获取权限：相机、读取、写入
    String[] permissions;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = this.getIntent();
        // A null type matches none of the branches below, so nothing is started.
        this.type = (Type) intent.getSerializableExtra("type");
        // 先进行相机和存储的权限校验
        if (type == Type.K_TAKE_PHOTO) {
            // 是调用拍照
            String options = intent.getStringExtra("options");
            try {
                // If the options string fails to parse, the exception is logged and no flow
                // starts.
                this.takePhotoOptions = new JSONObject(options);   // 解析
                if (this.permission()) {
                    this.takePhoto();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (type == Type.K_ALBUM_SINGLE) {
            String options = intent.getStringExtra("options");
            try {
                this.albumOptions = new JSONObject(options);    // 解析
                if (this.permission()) {
                    this.getPicFromAlbum();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (type == Type.K_ALBUM_ALL) {
            // The list flow parses no options.
            if(this.permission()) {
                this.getAlbumAll();
            }
        }
    }


    private void takePhoto() {
        // 判断SD卡是否插入
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            //存储在sd卡的自定义目录下
            File imgFilePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            // mkdir creates only the last directory level.
            if (!imgFilePath.exists()) {
                //若此目录不存在，则创建目录
                if (imgFilePath.mkdir()) {
                    Log.e(TAG, "");
                }
            }
            //拍照后创建图片文件，将拍到的图片保存在该文件里
            tempFile = new File(imgFilePath, System.currentTimeMillis() + ".jpg");
            Log.e(TAG, "照片路径:" + tempFile.getPath());
        } else {
            // When external storage is not mounted, nothing is broadcast and the activity
            // finishes.
            Toast.makeText(SystemCameraActivity.this, "请确认已经插入SD卡", Toast.LENGTH_LONG).show();
            this.finish();
            return;
        }
        //Android 7.0以后不能直接将拍照所得的路径回传给onActivityResult，需要借助 FileProvider.getUriForFile
        //所以将拍照的路径放到intent中
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri imageUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            //大于等于版本24（7.0）的场合
            //注意参数3和AndroidManifest.xml中的provider中的authorities属性的值必须一致
            imageUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", tempFile);//通过FileProvider创建一个content类型的Uri
        } else {
            imageUri = Uri.fromFile(tempFile);
        }
        //指定存储路径，这样就可以保存原图了
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        // The camera writes the full image into tempFile. Its result intent carries no image, so
        // onActivityResult relies on tempFile.
        startActivityForResult(intent, CAMERA_REQUEST_CODE);
    }

    // 从相册中获取一张图片
    private void getPicFromAlbum() {
        // ACTION_PICK returns the chosen image's content URI as the data of the result intent.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, ALBUM_REQUEST_CODE);
    }

    // 获取必要的权限
    private boolean permission() {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // All three permissions are checked for every flow, including the list.
            this.permissions = new String[] {
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            for (String permission : permissions) {
                if (checkSelfPermission(permission) == PackageManager.PERMISSION_DENIED) {
                    granted = false;
                    // A permanently denied permission is only logged here. It still goes into the
                    // request below and comes back denied.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                        // 如果没有被提示可以永久拒绝，则记录被拒绝的权限
                        Log.e(TAG, "勾选不再提示的权限: " + permission);
                    }
                }
            }
            // 获取相机和存储权限
            if (!granted) {
                // The whole array is requested under code 100, including permissions already
                // granted.
                requestPermissions(permissions, 100);
            }
        }
        // When this returns false, the flow waits for onRequestPermissionsResult.
        return granted;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) {
            // 查看是否都已经有权限
            boolean allGranted = true;
            // An empty grantResults array, which happens when the request is interrupted, leaves
            // allGranted true and runs the action.
            for (int granted : grantResults) {
                // One denial is enough: the user sees a toast and the activity finishes without
                // sending any broadcast.
                if (granted == PackageManager.PERMISSION_DENIED) {
                    allGranted = false;
                    break;
                }
            }
            if (allGranted) {
                // 授权之后需要执行的操作
                if (this.type == Type.K_TAKE_PHOTO) {
                    this.takePhoto();
                } else if (this.type == Type.K_ALBUM_ALL) {
                    this.getAlbumAll();
                } else if (this.type == Type.K_ALBUM_SINGLE) {
                    this.getPicFromAlbum();
                }
            } else {
                // 给用户提示
                Toast.makeText(
                        SystemCameraActivity.this,
                        "无法获取相关权限，请尝试打开应用设置页给予权限",
                        Toast.LENGTH_SHORT
                ).show();
                this.finish();
            }
        }
    }

    // 裁剪图片
    private void cropPhoto(Uri uri) {
        // The crop reads from uri with read and write access granted and writes a JPEG into
        // tempFile. With return-data set to false, the result is the file, not a bitmap in the
        // result intent.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setDataAndType(uri, "image/*");// uri是已经选择的图片Uri
        intent.putExtra("crop", true);// 设置可裁剪
        intent.putExtra("scale", true);// 支持缩放
        intent.putExtra("return-data", false);// 设置是否将数据保留在Bitmap中返回
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));    //将剪切的图片保存到目标Uri中
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);  // no face detection
        startActivityForResult(intent, CROP_REQUEST_CODE);
    }

    // 获取所有的图片
    private void getAlbumAll() {
        // 获取的都是Map类型
        List<Map> images = new ArrayList<>();
        // Queries every column of every external image, with no selection and no sort order, so
        // the list comes back in whatever order the provider returns.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null);
        // A null result finishes without any broadcast. An empty one sends an empty list.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // DATA holds the file path. getColumnIndexOrThrow throws if the column is absent.
                String data = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                String album = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                // _ID is the value that get_thumb later takes as "id".
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                Map<String, Object> image = new HashMap<>();
                image.put("path", data);
                image.put("id", id);
                image.put("album", album);
                images.add(image);
            }
            cursor.close();
            // 调用发送广播
            Intent intent = new Intent(OPTION_RESULT_FILTER_ACTION);
            // setPackage limits delivery to receivers in this app.
            intent.setPackage(this.getPackageName());
            intent.putExtra("type", this.type);
            // An ArrayList of HashMaps is Serializable, so the whole list travels as a single
            // extra.
            intent.putExtra("res", (Serializable) images);
            this.sendBroadcast(intent);
            this.finish();  // 执行完通知图片之后直接关闭页面
        } else {
            this.finish();
        }
    }


    // 操作后的结果监听者
    public interface OperationResultListener {
        // 拍照的返回结果
        void onTakePhotoResult(String path);

        // 获取相册中单张图片的路径
        void onAlbumResult(String path);

        // 获取相册中所有的图片
        void onAlbumAll(List<Map> maps);

    }
    // 这个是接收操作结果的广播
    public static class OperationResultReceiver extends BroadcastReceiver {
        /**
         * The plugin sets the listener before registering the receiver, and onReceive calls it
         * without a null check.
         */
        OperationResultListener listener;

        public void setListener(OperationResultListener listener) {
            this.listener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // path is null for list broadcasts, which carry their data in "res".
                String path = intent.getStringExtra("path");              // 获取保存的路径
                if (intent.getSerializableExtra("type") == Type.K_TAKE_PHOTO) {
                    this.listener.onTakePhotoResult(path);
                } else if (intent.getSerializableExtra("type") == Type.K_ALBUM_SINGLE) {
                    this.listener.onAlbumResult(path);
                } else if (intent.getSerializableExtra("type") == Type.K_ALBUM_ALL){
                    this.listener.onAlbumAll((List<Map>)intent.getSerializableExtra("res"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // 系统相机、裁剪和相册的回调
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // If the camera is cancelled, resultCode is not OK and none of the first three branches
        // match, so the final else finishes without a broadcast.
        if (requestCode == CAMERA_REQUEST_CODE && resultCode == RESULT_OK) {
            // 是拍照的请求，且成功拍摄到图片
            try {
                // 判断是否需要裁剪
                boolean needCrop = this.takePhotoOptions.getBoolean("needCrop");
                if (needCrop) {
                    // 需要进行裁剪
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        //大于等于版本24（7.0）的场合
                        //注意参数3和AndroidManifest.xml中的provider中的authorities属性的值必须一致
                        this.cropPhoto(FileProvider.getUriForFile(this, getPackageName() + ".provider", tempFile));//通过FileProvider创建一个content类型的Uri
                    } else {
                        Uri output = Uri.fromFile(tempFile);
                        this.cropPhoto(output);
                    }
                } else {
                    // 不需要进行裁剪，直接通知
                    Intent intent = new Intent(OPTION_RESULT_FILTER_ACTION);
                    intent.setPackage(getPackageName());
                    // Without cropping, the path sent is the camera's file in Pictures.
                    intent.putExtra("path", tempFile.getAbsolutePath());
                    intent.putExtra("type", this.type);
                    this.sendBroadcast(intent);
                    this.finish();  // 结束当前页面
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (requestCode == CROP_REQUEST_CODE) {
            // 是裁剪图片后的回调
            if (data != null && resultCode == RESULT_OK) {
                // 调用发送广播
                Intent intent = new Intent(OPTION_RESULT_FILTER_ACTION);
                intent.setPackage(getPackageName());
                // For both the camera and album flows, tempFile holds the crop output.
                intent.putExtra("path", tempFile.getAbsolutePath());
                intent.putExtra("type", this.type);
                this.sendBroadcast(intent);
            }
            this.finish();  // 直接关闭当前页面
        } else if (requestCode == ALBUM_REQUEST_CODE) {
            // 是从相册中选择图片的结果
            if (resultCode == RESULT_OK) {
                // The picked content URI is resolved to a file path through the DATA column. If
                // the query returns no cursor, the URI's own path is used. If it gives no path, the
                // picked image is copied to a file in the cache.
                Uri imgUri = data.getData();
                String path;
                Cursor cursor = getContentResolver().query(imgUri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                if (cursor == null) {
                    path = imgUri.getPath();
                } else {
                    // If the DATA column is missing (index below 0) or the cursor is empty, path
                    // stays null and the cache copy below runs.
                    int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    path = cursor.moveToFirst() && index >= 0 ? cursor.getString(index) : null;
                    cursor.close();
                }
                if (path == null) {
                    // The copy goes into the app's cache directory and is named by the current
                    // time in milliseconds.
                    File copy = new File(getCacheDir(), System.currentTimeMillis() + ".jpg");
                    try (InputStream in = getContentResolver().openInputStream(imgUri);
                         OutputStream out = new FileOutputStream(copy)) {
                        byte[] buffer = new byte[8192];
                        int n;
                        // read returns -1 at end of stream, so the loop stops there.
                        while ((n = in.read(buffer)) > 0) {
                            out.write(buffer, 0, n);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    path = copy.getAbsolutePath();
                }
                // The crop output goes to tempFile, a new file in Pictures, so the picked file stays.
                tempFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), System.currentTimeMillis() + ".jpg");
                // 还是需要获取参数看是否需要裁剪
                try {
                    boolean needCrop = this.albumOptions.getBoolean("needCrop");
                    if (needCrop) {
                        // The crop reads the picked URI itself, not the resolved path. Its result
                        // is reported through the CROP_REQUEST_CODE branch.
                        this.cropPhoto(imgUri);
                    } else {
                        // 不需要裁剪，直接将数据进行返回
                        Intent intent = new Intent(OPTION_RESULT_FILTER_ACTION);
                        intent.setPackage(getPackageName());
                        // Without cropping, the path sent is the resolved file path or the cache
                        // copy.
                        intent.putExtra("path", path);
                        intent.putExtra("type", this.type);
                        this.sendBroadcast(intent);
                        this.finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // A cancelled pick finishes without sending a broadcast.
                this.finish();
            }
        } else {
            // This branch catches any other request code and a cancelled camera.
            this.finish();
        }
    }
}
