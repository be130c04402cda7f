// Stand-in for the Android system's media provider (authority "media"), which Robolectric does not
// have: it lists the image files it is given and hands a file back for a thumbnail.
package com.pelvinex.image_man.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;

public class MediaStoreProvider extends ContentProvider {
    private static final String[] COLUMNS = {MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};

    /** The images in store order: an image's _ID is its index plus one. */
    private final List<File> images = new ArrayList<>();

    /** Registers a store for authority "media" holding these images; a folder adds its images. */
    public static MediaStoreProvider install(List<File> files) {
        MediaStoreProvider store = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        for (File file : files) {
            store.add(file);
        }
        return store;
    }

    private void add(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            if (file.getName().matches("(?i).*\\.(jpe?g|png|webp|gif|bmp)") && !images.contains(file.getAbsoluteFile())) {
                images.add(file.getAbsoluteFile());
            }
            return;
        }
        Arrays.sort(children);
        for (File child : children) {
            add(child);
        }
    }

    /** The content URI of an image of the store, as the picker answers it. */
    public Uri uriOf(File image) {
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                images.indexOf(image.getAbsoluteFile()) + 1);
    }

    private File imageOf(Uri uri) throws FileNotFoundException {
        long id = ContentUris.parseId(uri);
        if (id < 1 || id > images.size()) {
            throw new FileNotFoundException(uri.toString());
        }
        return images.get((int) id - 1);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // This stub ignores selection, selection arguments and sort order, whereas the real media
        // provider filters and sorts by them.
        MatrixCursor cursor = new MatrixCursor(projection == null ? COLUMNS : projection);
        boolean one = !uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        for (int i = 0; i < images.size(); i++) {
            if (one && ContentUris.parseId(uri) != i + 1) {
                continue;
            }
            File image = images.get(i);
            MatrixCursor.RowBuilder row = cursor.newRow();
            row.add(MediaStore.Images.Media._ID, i + 1);
            row.add(MediaStore.Images.Media.DATA, image.getPath());
            row.add(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, image.getParentFile().getName());
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // This stub types every image "image/jpeg", PNG and GIF included, while the real provider
        // reports each file's own MIME type.
        return "image/jpeg";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(imageOf(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserting throws in this stub, whereas the real media provider accepts new images.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
