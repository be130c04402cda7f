/*
 * Exposes a Flutter method channel named "image_man" that lets Dart take a photo, pick one image,
 * list the images in the media store, or fetch a thumbnail. The photo and album calls first
 * register a one-shot broadcast receiver on the current activity. They then start
 * SystemCameraActivity with a type and the caller's JSON options. When the matching broadcast
 * arrives, the listener answers the Dart call: for a single image it decodes the file, corrects
 * its EXIF rotation, JPEG-compresses it and returns the bytes. The thumbnail call runs on a worker
 * thread and posts its reply back to the UI thread. Every handler uses the activity, so
 * onAttachedToActivity must have run first.
 */
package com.pelvinex.image_man;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.pelvinex.image_man.system_camera.SystemCameraActivity;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageManPlugin implements FlutterPlugin, MethodCallHandler, ActivityAware {
  private final static String TAG = ImageManPlugin.class.getCanonicalName();

  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private MethodChannel channel;
  /**
   * Set on attach and on reattach after a config change, and cleared on detach. Receivers,
   * intents, content queries and UI posting all go through it.
   */
  private Activity activity;

  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    // The channel name "image_man" must match the name used on the Dart side, or calls never reach
    // onMethodCall.
    channel = new MethodChannel(flutterPluginBinding.getFlutterEngine().getDartExecutor(), "image_man");
    channel.setMethodCallHandler(this);
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
    // take_photo and take_from_album expect their arguments to be a JSON string. get_thumb expects
    // a map that holds an integer "id".
    switch (call.method) {
      case "take_photo":     // 拍照
        takePhoto((String) call.arguments, result);
        break;
      case "take_from_album":   // 获取任意一张图片
        takeFromAlbum((String) call.arguments, result);
        break;
      case "take_from_album_all":  // 获取所有图片
        getAlbumAll(result);
        break;
      case "get_thumb":  // 获取缩略图
        // The value is unboxed to int, so "id" must be present and numeric.
        final int id = call.argument("id");
        // Fetching and encoding the thumbnail touches the content provider, so it runs off the UI
        // thread. The reply goes back through runOnUiThread because Flutter channel results are
        // answered on the platform thread.
        Thread thread = new Thread(){
          @Override
          public void run() {
            final byte[] res = getThumb(id);
            activity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                result.success(res);
              }
            });
          }
        };
        thread.start();
        break;
      default:
        // Unknown method names answer notImplemented, so the Dart future fails instead of waiting
        // forever.
        result.notImplemented();
    }
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    // Detaching the handler stops calls from arriving after the engine is gone.
    channel.setMethodCallHandler(null);
  }

  @Override
  public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
    activity = binding.getActivity();
  }

  @Override
  public void onDetachedFromActivity() {
    activity = null;
  }

  @Override
  public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
    activity = binding.getActivity();
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {}

  // 调用系统相机拍照
  private void takePhoto(
          final String options,
          final Result result) {
    // The receiver is registered before the activity starts, so the result broadcast cannot arrive
    // before anyone is listening. RECEIVER_NOT_EXPORTED, together with the package-scoped intent
    // the sender uses, limits it to broadcasts from this app.
    IntentFilter filter = new IntentFilter();
    filter.addAction(SystemCameraActivity.OPTION_RESULT_FILTER_ACTION);
    final SystemCameraActivity.OperationResultReceiver receiver = new SystemCameraActivity.OperationResultReceiver();
    receiver.setListener(new SystemCameraActivity.OperationResultListener() {
      @Override
      public void onTakePhotoResult(String path) {
        // Unregistering first makes the receiver one-shot. Each later take_photo call registers
        // its own receiver and listener.
        activity.unregisterReceiver(receiver);  // 移除广播
        // 拍照
        double ratio = 1.0;
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        // readPictureDegree returns 0, 90, 180 or 270, and rotateBitmap produces an upright copy.
        // For example, a 4000x3000 photo tagged ROTATE_90 becomes 3000x4000.
        bitmap = rotateBitmap(readPictureDegree(path), bitmap);
        try {
          JSONObject jsonObject = new JSONObject(options);
          // If "ratio" is missing or is not a number, the exception is logged and ratio stays at
          // 1.0.
          ratio = jsonObject.getDouble("ratio");
        } catch (JSONException e) {
          e.printStackTrace();
        }
        // quality is ceil(ratio * 100): ratio 0.5 gives 50, ratio 0.333 gives 34 (the ceiling of
        // 33.3), and the default 1.0 gives 100.
        int quality = (int)Math.ceil(ratio * 100);    // 计算图片压缩率
        // compression recycles the bitmap it is given, so the rotated bitmap must not be used
        // after this line.
        byte[] res = compression(bitmap, quality);
        result.success(res);
      }

      @Override
      public void onAlbumResult(String path) {}
      @Override
      public void onAlbumAll(List<Map> maps) {}
    });
    ContextCompat.registerReceiver(activity, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    Intent intent = new Intent(activity, SystemCameraActivity.class);
    // The type extra tells SystemCameraActivity which flow to run. It is echoed back in the
    // broadcast, so the receiver calls the matching listener method.
    intent.putExtra("type", SystemCameraActivity.Type.K_TAKE_PHOTO);
    // The same JSON string is read twice: SystemCameraActivity reads "needCrop" from it, and the
    // listener above reads "ratio".
    intent.putExtra("options", options);
    activity.startActivity(intent);
  }

  // 从相册获取一张图片
  private void takeFromAlbum(String options, final Result result) {
    IntentFilter filter = new IntentFilter();
    filter.addAction(SystemCameraActivity.OPTION_RESULT_FILTER_ACTION);
    final SystemCameraActivity.OperationResultReceiver receiver = new SystemCameraActivity.OperationResultReceiver();
    receiver.setListener(new SystemCameraActivity.OperationResultListener() {
      @Override
      public void onAlbumResult(String path) {
        // This is the same one-shot pattern as takePhoto. The path received may be the original
        // file, a copy in the cache, or the cropped file.
        activity.unregisterReceiver(receiver);
        // 相册中选取的图片
        double ratio = 1.0;
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        bitmap = rotateBitmap(readPictureDegree(path), bitmap);
        try {
          JSONObject jsonObject = new JSONObject(options);
          ratio = jsonObject.getDouble("ratio");
        } catch (JSONException e) {
          e.printStackTrace();
        }
        int quality = (int)Math.ceil(ratio * 100);    // 计算图片压缩率
        byte[] res = compression(bitmap, quality);
        result.success(res);
      }
      @Override
      public void onTakePhotoResult(String path) {}
      @Override
      public void onAlbumAll(List<Map> maps) { }
    });
    ContextCompat.registerReceiver(activity, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    Intent intent = new Intent(activity, SystemCameraActivity.class);
    intent.putExtra("type", SystemCameraActivity.Type.K_ALBUM_SINGLE);
    intent.putExtra("options", options);
    activity.startActivity(intent);
  }

  // 获取所有的图片数据
  private void getAlbumAll(
          final Result result) {
    IntentFilter filter = new IntentFilter();
    filter.addAction(SystemCameraActivity.OPTION_RESULT_FILTER_ACTION);
    final SystemCameraActivity.OperationResultReceiver receiver = new SystemCameraActivity.OperationResultReceiver();
    receiver.setListener(new SystemCameraActivity.OperationResultListener() {
      @Override
      public void onAlbumAll(List<Map> maps) {
        // An empty store answers an empty list.
        result.success(maps);
        activity.unregisterReceiver(receiver);  // 移除广播
      }

      @Override
      public void onTakePhotoResult(String path) { }

      @Override
      public void onAlbumResult(String path) {}
    });
    ContextCompat.registerReceiver(activity, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    Intent intent = new Intent(activity, SystemCameraActivity.class);
    // No options extra is sent, because the list flow reads none.
    intent.putExtra("type", SystemCameraActivity.Type.K_ALBUM_ALL);
    activity.startActivity(intent);
  }

  // 获取缩略图
  private byte[] getThumb(int id) {
    // Asks the media store for the MINI_KIND thumbnail of the image with this _ID, which is the
    // same id that take_from_album_all returns.
    Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(activity.getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, null);
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
    try {
      // 进行清理操作
      stream.flush();
      stream.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    // toByteArray still works after close, because closing a ByteArrayOutputStream has no effect.
    byte[] res = stream.toByteArray();
    bitmap.recycle();
    stream.reset();
    return res;
  }

  // 压缩
  private byte[] compression(Bitmap bitmap, int quality) {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    // This method takes ownership of the bitmap and recycles it after encoding, so callers must
    // pass a bitmap they no longer need.
    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
    try {
      // 进行清理操作
      stream.flush();
      stream.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    byte[] res = stream.toByteArray();
    bitmap.recycle();
    return res;
  }

  private Bitmap rotateBitmap(int angle,Bitmap inBitmap) {
    //根据旋转角度，生成旋转矩阵
    Matrix matrix = new Matrix();
    matrix.postRotate(angle);
    // createBitmap applies the rotation and moves the result back into positive coordinates, so
    // width and height swap for 90 and 270 degrees. filter=true smooths the resampling.
    return Bitmap.createBitmap(inBitmap, 0, 0,
            inBitmap.getWidth(), inBitmap.getHeight(), matrix, true);
  }

  //获取图片旋转角度
  private int readPictureDegree(String path) {
    // Only the three pure-rotation orientation values map to angles. NORMAL, the flip and
    // transpose values, and a file whose EXIF cannot be read all give 0.
    int degree = 0;
    //与相册中的图片进行适配，是图片的方向角度正确
    try {
      ExifInterface exifInterface = new ExifInterface(path);
      int orientation = exifInterface.getAttributeInt(
              ExifInterface.TAG_ORIENTATION,
              ExifInterface.ORIENTATION_NORMAL);
      switch (orientation) {
        case ExifInterface.ORIENTATION_ROTATE_90:
          degree = 90;
          break;

        case ExifInterface.ORIENTATION_ROTATE_180:
          degree = 180;
          break;
        case ExifInterface.ORIENTATION_ROTATE_270:
          degree = 270;
          break;
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    return degree;
  }
}
