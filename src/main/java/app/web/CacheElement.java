package app.web;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import app.util2.FileUtils;
import app.util2.Logger;

/**
 * This class is an individual cache entry.  Just a wrapper for a set of bytes, so as to allow
 * the same bytes to be represented in multiple formats.
 * @see CacheManager
 *
 */
public class CacheElement {

	/**
	 * The number of milliseconds which this element can remain in the cache
	 */
	private final long maxAge;

    /**
     * The element data
     */
    private byte [] data;

    /**
     * The time the data was last changed
     */
    private long timestamp;

    /**
     * The file
     */
    private final File file;

    /**
     * The url represented by this object, if there is one.
     */
    private String url;

    /**
     * Wipes the elements data to free up data.  Can be useful to call for large amounts of data that are rarely accessed.  This method removes the bytes copied in memory to service requests more quickly, forcing the bytes to load from disk.
     * @see CacheElement#getBitmap()
     * @see CacheElement#getText()
     * @see CacheElement#getInputStream()
     */
    public void releaseData() {
        this.data = null;
    }

    /**
     * Returns the cached data as a bitmap
     * @return the cached data, returned as a Bitmap
     */
    public Bitmap getBitmap() {
        if (data == null) {
            try {
                this.loadFromFile();
            } catch (IOException e) {
                Logger.error("CacheElement", "Error loading from cache.");
            }
        }

        // Keep a local reference, since large data is released from memory before decoding.
        byte[] bytes = data;
        if (bytes == null) {
            return null;
        }

        // 204800 bytes is 200 KiB. Larger images are dropped from memory after each decode, so the
        // next call reads them from disk again.
        if (bytes.length > 204800) {
            this.releaseData();
        }

        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Gets the element name (for debugging).  This is a unique identifier as well as a valid filename to store the element.
     */
    public String getName () {
        return file.getName();
    }

    /**
     * Returns the cached data as an <code>InputStream</code>
     * @return the cached data
     */
    public InputStream getInputStream() {
        // Reloads from disk after releaseData, and returns null only if that load fails.
        if (data == null) {
            try {
                this.loadFromFile();
            } catch (IOException e) {
                Logger.error("CacheElement", "Error loading from cache.");
            }
        }
        if (data == null) {
            return null;
        }
        return new ByteArrayInputStream (data);
    }

    /**
     * Returns the cached data as a <code>String</code>
     * @return the cached data as text
     */
    public String getText () {
        if (data == null) {
            try {
                this.loadFromFile();
            } catch (IOException e) {
                Logger.error("CacheElement", "Error loading from cache.");
            }
        }
        if (data == null) {
            return null;
        }

        // Decodes with the platform default charset.
        return new String (data);
    }

    /**
     * Whether or not this element is expired
     * @return true if expired, false otherwise
     */
    public boolean isExpired() {
        // A negative max age never expires. Otherwise the element expires once it is older than
        // maxAge ms: timestamp 10000, now 70001 and maxAge 60000 give 60001 > 60000, so it is
        // expired. A max age of 0 expires after one millisecond.
        if (maxAge < 0) {
            return false;
        }
        return ((System.currentTimeMillis() - timestamp) > maxAge);
    }

    /**
     * Attempts to load the contents of the cache file
     * for this element from disk, throwing an <code>IOException</code> if
     * load failed.  @see FileUtils#getCacheFile(String)
     * @throws IOException
     */
    public void loadFromFile () throws IOException {
        // When the data is already in memory, the file is not read again and the timestamp is
        // kept.
        if (data != null) {
            return;
        }

        // A missing file or a directory is logged, not thrown, and data stays null.
        if (file.exists() == false || file.isDirectory() == true) {
            Logger.warn("CacheElement", "Invalid cache file: " + file.getAbsolutePath());
            return;
        }
        else {
            InputStream s = new FileInputStream(file);
            readStream(s);
            // Age then counts from this load, not from the file's modification time.
            timestamp = System.currentTimeMillis();
        }
    }

    /**
     * Deletes this element from disk
     */
    public void deleteFile () {
        data = null;
        this.releaseData();

        if (file.exists() == true) {
            file.delete();
        }
        timestamp = 0;
    }

    /**
     * Reads the whole stream into this element's data and closes the stream.
     * @param stream the stream to read
     * @throws IOException
     */
    public void readStream(InputStream stream) throws IOException {
        ByteArrayOutputStream byteStream = null;

        try {
            byteStream = new ByteArrayOutputStream ();

            final byte[] readBuffer = new byte[1024];
            int i;
            // read returns -1 at end of stream. Chunks of up to 1024 bytes are appended until
            // then.
            while ((i = stream.read(readBuffer)) >= 0) {
                byteStream.write(readBuffer, 0, i);
            }
            byteStream.flush();
            // data is replaced only after the whole stream is read, so a read failure leaves the
            // previous bytes in place.
            data = byteStream.toByteArray();

            timestamp = System.currentTimeMillis();
        } catch (FileNotFoundException e) {
            Logger.errorFormat("CacheElement", "Couldn't write to cache directory (" + file.getParent() + "): " + e.getMessage(), e);
        } finally {
            // Both streams are closed even when reading fails, so the caller's stream cannot be
            // reused.
            if (byteStream != null) {
                byteStream.close();
            }

            if (stream != null) {
                stream.close();
            }
        }
    }

    /**
     * Sets the data for this element, and writes the data to disk if the max age is positive.
     * @param s the data
     */
    public void setData(byte [] s) {
        this.data = s;

        // Don't write cache to file if max age isn't positive.
        if (maxAge > 0) {
            saveToFile();
        }
    }

    /**
     * Writes this element's data to its cache file, logging any failure.
     */
    public void saveToFile() {
        try {
            // Opening truncates any existing file, so a failed write can leave it empty or
            // partial. data must be non-null here.
            FileOutputStream out = new FileOutputStream (file);
            try {
                out.write(data);
            } finally {
                out.close();
            }
        } catch (FileNotFoundException e) {
            Logger.errorFormat("CacheElement", "Couldn't write to cache directory (" + file.getParent() + "): " + e.getMessage(), e);
        } catch (IOException e) {
            Logger.errorFormat("CacheElement", "Error writing cache file (" + file.getName() + "): " + e.getMessage(), e);
        }
    }

    /**
     * Constructs a new <code>CacheElement</code> instance
     * @param url the url for the cache data
     * @param maxAge the maximum duration for which the cache is valid
     */
    public CacheElement (String url, long maxAge) {
        this.maxAge = maxAge;
        timestamp = 0;
        file = FileUtils.getInstance().getCacheFile(url);
        this.url = url;

        // lastModified is 0 when the file does not exist yet.
        timestamp = file.lastModified();
    }

    /**
     * Used for files found on disk. url stays null.
     */
    public CacheElement (File inputFile, long maxAge) {
        this.maxAge = maxAge;
        timestamp = inputFile.lastModified();
        file = inputFile;
    }
}
