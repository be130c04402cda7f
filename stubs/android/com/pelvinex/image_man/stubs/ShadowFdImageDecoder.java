// Stand-in for the device's native image decoder where Robolectric's legacy graphics lack it:
// ContentResolver.loadThumbnail decodes what a provider opens, by its file descriptor, at a sample
// size. This one reads the descriptor as a stream, which Robolectric's decoder handles, and gives
// the sampled size as the device's decoder does (each side divided by the sample size, at least 1).
package com.pelvinex.image_man.stubs;

import android.graphics.ImageDecoder;
import android.util.Size;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = ImageDecoder.class, isInAndroidSdk = false)
public class ShadowFdImageDecoder extends ShadowImageDecoder {
    private static final Map<Long, Size> SIZES = new ConcurrentHashMap<>();

    @Implementation
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
            ImageDecoder.Source source) {
        ImageDecoder decoder = ImageDecoder_nCreateInputStream(new FileInputStream(fd), new byte[8192], source);
        if (decoder != null) {
            SIZES.put(ReflectionHelpers.getField(decoder, "mNativePtr"), new Size(
                    ReflectionHelpers.getField(decoder, "mWidth"), ReflectionHelpers.getField(decoder, "mHeight")));
        }
        return decoder;
    }

    @Implementation
    protected static Size nGetSampledSize(long nativePtr, int sampleSize) {
        Size size = SIZES.get(nativePtr);
        return new Size(Math.max(1, size.getWidth() / sampleSize), Math.max(1, size.getHeight() / sampleSize));
    }
}
