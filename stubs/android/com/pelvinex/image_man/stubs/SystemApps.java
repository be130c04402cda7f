// Stand-ins for the Android system's camera app, gallery picker and cropper, which Robolectric does
// not have. Each does its app's work on the given image and returns the data Intent it answers.
package com.pelvinex.image_man.stubs;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

public final class SystemApps {
    private SystemApps() {}

    /** The camera app: writes the image file to the request's EXTRA_OUTPUT. */
    public static Intent camera(ContentResolver resolver, Intent request, File image) throws IOException {
        try (OutputStream out = resolver.openOutputStream(request.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class))) {
            Files.copy(image.toPath(), out);
        }
        return null;
    }

    /** The gallery picker: answers the image's MediaStore URI. */
    public static Intent picker(MediaStoreProvider store, File image) {
        return new Intent().setData(store.uriOf(image));
    }

    /** The cropper: writes a centred square crop of its input, as JPEG, to EXTRA_OUTPUT. */
    public static Intent cropper(ContentResolver resolver, Intent request) throws IOException {
        Bitmap in;
        try (InputStream stream = resolver.openInputStream(request.getData())) {
            in = BitmapFactory.decodeStream(stream);
        }
        int side = Math.min(in.getWidth(), in.getHeight());
        Bitmap crop = Bitmap.createBitmap(in, (in.getWidth() - side) / 2, (in.getHeight() - side) / 2, side, side);
        Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        try (OutputStream out = resolver.openOutputStream(output)) {
            crop.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return new Intent().setData(output);
    }
}
