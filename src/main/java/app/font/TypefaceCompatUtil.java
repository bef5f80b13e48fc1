/*
 * Static helpers that get font bytes out of raw resources, streams and content URIs.
 * createFromResourcesBuffer chains createTempFontFile, copyResourceToFile (which goes through
 * writeStreamToFile) and mapFile, then deletes the temp file, while createFromUriBuffer maps a
 * content URI's descriptor directly. Mapping is always read-only over the whole file, and most
 * failures come back as null or false.
 */
package app.font;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.StrictMode;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class TypefaceCompatUtil {

    /**
     * A null argument is ignored and an IOException on close is dropped, so it can sit in finally
     * blocks without replacing an earlier result or exception.
     */
    public static void closeQuietly(final Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            }
            catch (IOException ex) {}
        }
    }
    
    public static ByteBuffer createFromResourcesBuffer(final Context context, final Resources resources, final int n) {
        final File tempFontFile = createTempFontFile(context);
        if (tempFontFile == null) {
            return null;
        }
        try {
            if (!copyResourceToFile(tempFontFile, resources, n)) {
                return null;
            }
            final ByteBuffer mapFile = mapFile(tempFontFile);
            return mapFile;
        }
        finally {
            // The temp file is deleted once mapping has been tried, whether or not the copy or the
            // mapping worked.
            tempFontFile.delete();
        }
    }
    
    public static boolean copyResourceToFile(final File file, final Resources resources, final int n) {
        InputStream openRawResource = null;
        try {
            // The stream is closed in finally even if writing fails; writeStreamToFile itself
            // never closes its input.
            openRawResource = resources.openRawResource(n);
            return writeStreamToFile(file, openRawResource);
        }
        finally {
            closeQuietly(openRawResource);
        }
    }
    
    public static boolean writeStreamToFile(final File file, final InputStream inputStream) {
        // Relaxes StrictMode so the disk writes below are not flagged on the calling thread; the
        // finally block restores the previous policy.
        final StrictMode.ThreadPolicy allowThreadDiskWrites = StrictMode.allowThreadDiskWrites();
        FileOutputStream outputStream = null;
        try {
            // The false flag truncates the file instead of appending, so any old contents are
            // replaced.
            outputStream = new FileOutputStream(file, false);
            final byte[] array = new byte[1024];
            while (true) {
                // Copies in 1024-byte chunks until read returns -1 at end of stream.
                final int read = inputStream.read(array);
                if (read == -1) {
                    break;
                }
                outputStream.write(array, 0, read);
            }
            return true;
        }
        catch (IOException ex) {
            // An IOException is logged and turned into false; the output stream is still closed in
            // finally.
            Log.e("TypefaceCompatUtil", "Error copying resource contents to temp file: " + ex.getMessage());
            return false;
        }
        finally {
            closeQuietly(outputStream);
            StrictMode.setThreadPolicy(allowThreadDiskWrites);
        }
    }
    
    public static File createTempFontFile(final Context context) {
        final File cacheDir = context.getCacheDir();
        if (cacheDir == null) {
            return null;
        }
        // The name prefix includes process and thread ids so threads creating temp fonts at the
        // same time do not pick the same names.
        final StringBuilder sb = new StringBuilder();
        sb.append(".font");
        sb.append(Process.myPid());
        sb.append("-");
        sb.append(Process.myTid());
        sb.append("-");
        final String string = sb.toString();
        // Tries suffixes 0 to 99, e.g. pid 1234 and tid 5678 give .font1234-5678-0 first.
        // createNewFile returns false when the name exists, so the next suffix is tried. After 100
        // misses or IOExceptions the result is null.
        for (int i = 0; i < 100; ++i) {
            final File file = new File(cacheDir, string + i);
            try {
                if (file.createNewFile()) {
                    return file;
                }
                continue;
            }
            catch (IOException ex) {}
        }
        return null;
    }
    
    public static ByteBuffer createFromUriBuffer(final Context context, final CancellationSignal cancellationSignal, final Uri uri) {
        final ContentResolver contentResolver = context.getContentResolver();
        // Try-with-resources closes the descriptor and the stream on every path; the cancellation
        // signal is passed to the resolver.
        try (final ParcelFileDescriptor open = contentResolver.openFileDescriptor(uri, "r", cancellationSignal)) {
            // The resolver can return null, which is passed through as null.
            if (open == null) {
                return null;
            }
            try (final FileInputStream fileInputStream = new FileInputStream(open.getFileDescriptor())) {
                final FileChannel channel = fileInputStream.getChannel();
                final MappedByteBuffer map = channel.map(FileChannel.MapMode.READ_ONLY, 0L, channel.size());
                return map;
            }
        }
        catch (IOException ex) {
            return null;
        }
    }
    
    private static ByteBuffer mapFile(final File file) {
        try (final FileInputStream inputStream = new FileInputStream(file)) {
            final FileChannel channel = inputStream.getChannel();
            return channel.map(FileChannel.MapMode.READ_ONLY, 0L, channel.size());
        }
        catch (IOException ex) {
            return null;
        }
    }
}
