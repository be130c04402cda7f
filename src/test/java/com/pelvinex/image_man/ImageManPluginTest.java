/*
 * Tests ImageManPlugin through the example Host, which sends each call on "image_man" and plays
 * the system camera, picker and cropper until an answer comes or the bridge activity finishes. It
 * checks that photos come back as JPEG turned by their EXIF angle and cropped square when asked,
 * and that quality follows the ratio. It also checks that cancelling, denial or missing storage
 * end without an answer, how the album listing and thumbnails are shaped, and that a reattached
 * activity is used after a configuration change.
 */
package com.pelvinex.image_man;

import static com.pelvinex.image_man.example.Host.NOT_IMPLEMENTED;
import static com.pelvinex.image_man.example.Host.NO_ANSWER;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.pelvinex.image_man.example.Host;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImageManPluginTest {
    /**
     * Arguments go as JSON strings; CROP asks for the cropper after the photo, NO_CROP skips it.
     */
    private static final String CROP = "{\"ratio\":0.5,\"needCrop\":true}";
    private static final String NO_CROP = "{\"ratio\":0.5,\"needCrop\":false}";

    @Test
    public void unknownMethodIsNotImplemented() throws Exception {
        // A method name the plugin does not handle answers notImplemented.
        assertEquals(NOT_IMPLEMENTED, new Host(List.of()).call("take_video", null));
    }

    @Test
    public void takePhotoReturnsTheJpegTurnedByItsExifAngleAndCropsWhenAsked() throws Exception {
        Host host = new Host(List.of());
        // A 40x20 image tagged ROTATE_90 comes back 20x40 because the turn swaps the sides; with
        // crop, the host's cropper cuts the centred square of the smaller side, giving 20x20.
        host.image = jpeg("DCIM/a.jpg", 40, 20, ExifInterface.ORIENTATION_ROTATE_90);
        assertJpeg(20, 40, host.call("take_photo", NO_CROP));
        assertJpeg(20, 20, host.call("take_photo", CROP));
        // ROTATE_270 swaps the sides as well, while ROTATE_180 keeps 40x20.
        host.image = jpeg("DCIM/b.jpg", 40, 20, ExifInterface.ORIENTATION_ROTATE_270);
        assertJpeg(20, 40, host.call("take_photo", NO_CROP));
        host.image = jpeg("DCIM/c.jpg", 40, 20, ExifInterface.ORIENTATION_ROTATE_180);
        assertJpeg(40, 20, host.call("take_photo", NO_CROP));
    }

    @Test
    public void takeFromAlbumReturnsThePickedJpegTurnedAndCroppedWhenAsked() throws Exception {
        File image = jpeg("Camera/a.jpg", 40, 20, ExifInterface.ORIENTATION_ROTATE_90);
        // The bytes are kept so the last assertion can show that turning and cropping did not
        // rewrite the picked file.
        byte[] original = Files.readAllBytes(image.toPath());
        Host host = new Host(List.of(image));
        host.image = image;
        assertJpeg(20, 40, host.call("take_from_album", NO_CROP));
        assertJpeg(20, 20, host.call("take_from_album", CROP));
        assertArrayEquals("the picked file stays", original, Files.readAllBytes(image.toPath()));

        // A picker whose URI has no file path behind it, here a FileProvider's.
        File shared = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "shared.jpg");
        Files.copy(image.toPath(), shared.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Setting picked makes the host's picker answer this URI in place of a MediaStore one; the
        // copy lies in the public Pictures folder that Host set up.
        host.picked = FileProvider.getUriForFile(host.activity, "com.pelvinex.image_man.provider", shared);
        assertJpeg(20, 40, host.call("take_from_album", NO_CROP));
    }

    @Test
    public void qualityIsTheRatioRoundedUpAnd100WithoutIt() throws Exception {
        Host host = new Host(List.of());
        host.image = jpeg("DCIM/a.jpg", 40, 20, ExifInterface.ORIENTATION_NORMAL);
        // Ratio 0.1 must give a smaller JPEG than 1.0; the third call, without a ratio, must match
        // ratio 1.0 byte for byte.
        byte[] low = (byte[]) host.call("take_photo", "{\"ratio\":0.1,\"needCrop\":false}");
        byte[] full = (byte[]) host.call("take_photo", "{\"ratio\":1.0,\"needCrop\":false}");
        assertTrue(low.length < full.length);
        assertArrayEquals(full, (byte[]) host.call("take_photo", "{\"needCrop\":false}"));
    }

    @Test
    public void cancelDenialOrNoStorageFinishWithoutAnswer() throws Exception {
        File image = jpeg("Camera/a.jpg", 40, 20, ExifInterface.ORIENTATION_NORMAL);
        Host denied = new Host(List.of(image));
        denied.deny = true;
        // With deny set, the host answers the bridge's permission request as denied, so the call
        // finishes with no answer and this toast.
        assertEquals(NO_ANSWER, denied.call("take_from_album_all", null));
        assertEquals("无法获取相关权限，请尝试打开应用设置页给予权限", ShadowToast.getTextOfLatestToast());

        Host host = new Host(List.of(image));
        host.image = image;
        // Cancelling the camera or the cropper leaves take_photo unanswered, just as cancelling
        // the picker does for take_from_album.
        for (String app : new String[] {"camera", "crop"}) {
            host.cancel = app;
            assertEquals(app, NO_ANSWER, host.call("take_photo", CROP));
        }
        host.cancel = "picker";
        assertEquals(NO_ANSWER, host.call("take_from_album", CROP));

        // The storage state stays removed for this host; each new Host remounts it in its
        // constructor.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        host.cancel = "";
        assertEquals(NO_ANSWER, host.call("take_photo", NO_CROP));
        assertEquals("请确认已经插入SD卡", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void takeFromAlbumAllListsEveryImageWithItsAlbum() throws Exception {
        File a = jpeg("Camera/a.jpg", 40, 20, ExifInterface.ORIENTATION_NORMAL);
        File b = jpeg("Screenshots/b.jpg", 40, 20, ExifInterface.ORIENTATION_NORMAL);
        // The store is given the common media folder, the grandparent of a.jpg, and walks Camera
        // and Screenshots in sorted order; that gives ids 1 and 2, with album names taken from the
        // parent folders.
        List<?> images = (List<?>) new Host(List.of(a.getParentFile().getParentFile())).call("take_from_album_all", null);
        assertEquals(Map.of("path", a.getPath(), "id", 1, "album", "Camera"), images.get(0));
        assertEquals(Map.of("path", b.getPath(), "id", 2, "album", "Screenshots"), images.get(1));
        assertEquals(2, images.size());
    }

    @Test
    public void takeFromAlbumAllOnAnEmptyStoreAnswersAnEmptyList() throws Exception {
        // An empty store answers an empty list, not null and not NO_ANSWER.
        assertEquals(List.of(), new Host(List.of()).call("take_from_album_all", null));
    }

    @Test
    public void callsAfterAConfigurationChangeUseTheRecreatedActivity() throws Exception {
        Host host = new Host(List.of());
        // After detach and reattach, the call must start its activity from Recreated, so exactly
        // one start is counted there.
        Recreated recreated = Robolectric.buildActivity(Recreated.class).setup().get();
        host.plugin.onDetachedFromActivityForConfigChanges();
        host.plugin.onReattachedToActivityForConfigChanges(new ActivityPluginBinding(recreated));
        host.call("take_from_album_all", null);
        assertEquals(1, recreated.started);
    }

    /** The host activity after a configuration change; it counts the activities it starts. */
    public static class Recreated extends Activity {
        /**
         * Counts only starts made through startActivity(Intent).
         */
        int started;

        @Override
        public void startActivity(Intent intent) {
            started++;
            super.startActivity(intent);
        }
    }

    @Test
    public void getThumbReturnsTheMiniKindThumbnail() throws Exception {
        Host host = new Host(List.of(jpeg("Camera/a.jpg", 1024, 768, ExifInterface.ORIENTATION_NORMAL)));
        // The 1024x768 image is the store's only one, so it has id 1, and its thumbnail comes back
        // at 512x384, half of each side.
        assertJpeg(512, 384, host.call("get_thumb", Collections.singletonMap("id", 1)));
    }

    /** A JPEG of noise at path in a media folder, with the given EXIF orientation. */
    private static File jpeg(String path, int width, int height, int orientation) throws IOException {
        // Every image goes under one "media" folder in Robolectric's temp directory, so the album
        // folders of a test share a parent.
        File file = new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("media").toFile(), path);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < width * height; i++) {
            // Opaque pixels whose colours vary with the index keep the JPEG from compressing to
            // almost nothing, so quality changes show in the byte count.
            bitmap.setPixel(i % width, i / width, 0xFF000000 | (i * 0x9E3779B1 >>> 8));
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // The orientation tag is written after compressing, into the saved file's EXIF data.
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file;
    }

    private static void assertJpeg(int width, int height, Object answer) {
        byte[] bytes = (byte[]) answer;
        // The first two bytes, read as one big-endian number, must be 0xFFD8; the masks undo the
        // sign extension of Java bytes.
        assertEquals(0xFFD8, (bytes[0] & 0xFF) << 8 | bytes[1] & 0xFF);
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, size);
        // Comparing "WxH" strings reports both sides in a single failure message.
        assertEquals(width + "x" + height, size.outWidth + "x" + size.outHeight);
    }
}
