package co.raldevio.workspace;

import android.graphics.ImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

/**
 * Android's part: Robolectric's pure-Java image decoder lacks the file-descriptor entry point that
 * ContentResolver.loadThumbnail reaches on SDK 31 and later; it is read as a stream instead.
 */
@Implements(value = ImageDecoder.class, isInAndroidSdk = false)
public class ThumbnailDecoder extends ShadowImageDecoder {
    @Implementation(minSdk = 31)
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean animated, ImageDecoder.Source src)
            throws IOException {
        return nCreate(new FileInputStream(fd), new byte[16384], animated, src);
    }
}
