package app.web;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import app.core.ApplicationContext;
import app.util2.FileUtils;
import app.util2.Logger;

/**
 * Process-wide cache of CacheElements keyed by cache file name, as FileUtils derives it from each
 * url. Entries are loaded from disk when the manager is created and again on lookup.
 */
public class CacheManager {

    private static CacheManager instance;

    private long purgeAge;
    /**
     * The key is the cache file name. findElement and putElement agree only because both use that
     * name.
     */
    private final HashMap <String, CacheElement> elements;

    private synchronized CacheElement findElement (String url) {
        File file = FileUtils.getInstance().getCacheFile(url);
        return elements.get(file.getName());
    }

    
    public static synchronized CacheManager getInstance () {
        if (instance == null) {
            instance = new CacheManager ();
        }
        return instance;
    }

    private CacheManager() {
        elements = new HashMap <String, CacheElement> ();

        String dur = ApplicationContext.getInstance().getProperty("urlcachepurgeduration");

        purgeAge = 0;

        try {
            // The property is in seconds: "3600" gives 3600000 ms. A missing or non-numeric value
            // leaves purgeAge at 0, and loadFile then treats every file older than 0 ms as expired
            // and deletes it. A negative value keeps files forever.
            purgeAge = Long.valueOf(dur) * 1000; // to ms
            Logger.info("CacheManager", "Purging disk cache older than " + dur + " s old.");
        } catch (NumberFormatException e) {
            Logger.errorFormat("CacheManager", "Invalid value specified for 'urlcachepurgeduration' in the Brightlane configuration file: " + dur, e);
        }

        // Runs on the first getInstance and reads every unexpired cache file into memory.
        loadDiskCache ();
    }

    private void loadDiskCache () {
        File [] files = FileUtils.getInstance().getCacheDirectory().listFiles();

        for (File file : files) {
            try {
                loadFile(file);
            } catch (FileNotFoundException e) {
                Logger.warn("CacheManager", "Tried to load a file from disk that didn't exist (" + file.getAbsolutePath() + ").  This shouldn't happen.");
            }
        }
    }

    private void loadFile (File file) throws FileNotFoundException {
        if (file.exists() == false) {
            throw new FileNotFoundException(file.getAbsolutePath());
        }

        // Only files ending in .cache are cache entries. Other files are left untouched.
        if (!file.getName().endsWith(".cache")) {
            Logger.debug("CacheManager", "Ignoring file " + file.getName());
            return;
        }

        CacheElement element = new CacheElement (file, purgeAge);

        // Expiry compares purgeAge with the file's modification time.
        if (element.isExpired() == false) {
            Logger.debug("CacheManager", "Loading cache from disk: " + element.getName());

            try {
                // Reading resets the element's timestamp to now.
                element.loadFromFile();
                putElement (element);
            } catch (IOException e) {
                Logger.errorFormat("CacheManager", "Error loading cache file: " + element.getName() + ".  " + e.getMessage(), e);
            }
        }
        else {
            Logger.debug("CacheManager", "Eww, old cache: " + element.getName() + ".  I'm'a delete it, okay?");
            element.deleteFile();  // tests whether file exists.
        }
    }

    private synchronized void putElement (CacheElement element) {
        Logger.debug("CacheManager", "Storing element: " + element.getName());
        elements.put (element.getName(), element);
    }

    /**
     * Removes the cached data for the specified url from memory, but leaves the data in the cache on disk.
     * 
     * @param url the url for the cache data to remove from memory
     */
    public void evictFromMemory(String url)
    {
        // isCached may load the file from disk only for it to be released here.
        if (this.isCached(url)) {
            Logger.debugFormat("CacheManager", "Dumping url from memory: %s.", url);
            CacheElement element = findElement(url);

            if (element != null) {

                // The entry stays in the map. getBitmap reloads it from disk, but getCachedString
                // and getCachedStream return null until it is reloaded.
                element.releaseData();
            }
        }
    }

    /**
     * Returns the bitmap for the specified url
     * @param url the url to fetch the bitmap from
     * @return a bitmap object created from the bytes of the url element, or null if the url was not cached.
     */
    public Bitmap getCachedBitmap (String url) {
		if (!this.isCached(url)) {
			return null;
		}

		Logger.debug("CacheManager", "Getting url bitmap cache from memory: " + url);
		return findElement(url).getBitmap();
	}
	
	/**
     * Returns the local cache path for the specified url.
     * @param url the url to fetch the path from
     * @return the local path, or null if the url was not cached.
     */
    public String getCachedPath (String url) {
		if (!this.isCached(url)) {
			return null;
		}
		
		Logger.debug("CacheManager", "Getting url bitmap cache from memory: " + url);
		// The path comes from FileUtils, not from the stored element.
		return FileUtils.getInstance().getCachePath(url);
	}

    /**
     * Returns a InputStream to the cache file
     * @param url the url to fetch the stream from
     * @return the InputStream from the cache file, or null if there is no cache file
     */
    public InputStream getCachedStream (String url) {

		if (!this.isCached(url)) {
			return null;
		}

		Logger.debug("CacheManager", "Getting url i.s. cache from memory: " + url);
		return findElement(url).getInputStream();
	}

    /**
     * Returns the cached data from the specified url
     * @param url the url to fetch the data from
     * @return a <code>String</code> representation of the bytes of the cached url, or null if the cache did not exist
     */
    public String getCachedString (String url) {
		if (!this.isCached(url)) {
			return null;
		}

		Logger.debug("CacheManager", "Fetching url cache from memory: " + url);
		return findElement(url).getText();
	}

	/**
	 * This has a side effect: a file on disk that is not yet in memory is loaded through loadFile.
	 */
	public synchronized boolean isCached(String url) {
        if (url == null) {
            return false;
        }

        File file = FileUtils.getInstance().getCacheFile(url);

        if (elements.containsKey(file.getName()) == false) {
            if (file.exists() == false) {
                return false;
            }
            try {
                loadFile(file);
            } catch (FileNotFoundException e) {
                return false;
            }
        }
        return elements.containsKey(file.getName());
    }

    /**
     * Removes a file from disk and from memory
     * @param url the url to evict
     */
    public synchronized void purgeFromDisk(String url)
    {
        if (this.isCached(url)) {
            Logger.debugFormat("CacheManager", "Purging url from disk: %s.", url);
            CacheElement element = findElement(url);

            if (element != null) {
                // Deletes the file and clears the data before the map entry is dropped.
                element.deleteFile();
                elements.remove(element.getName());
            }

        }
    }

    /**
	 * Stores a <code>Bitmap</code> in the cache, compressed as PNG.
	 * @param url the url to associate with the cache data
	 * @param maxAge the maximum duration for which the data is valid
	 * @param bitmap the data to cache
	 */
    public synchronized void putBitmap(String url, long maxAge, Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }

        Logger.debug("CacheManager", "Storing object for key: " + url);

        CacheElement element = new CacheElement(url, maxAge);
        ByteArrayOutputStream out = new ByteArrayOutputStream ();
        try {
			// PNG is lossless, so the quality argument 100 is ignored. setData writes to disk only
			// when maxAge is positive.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			element.setData(out.toByteArray());
		} finally {
			try {
				// Closing a ByteArrayOutputStream has no effect. The catch only satisfies the
				// checked exception.
				out.close();
			} catch (IOException e) {
				Logger.warnFormatWithThrowable("CacheManager", e, "Couldn't close byte array output stream: %s.  This is probably a programmer error.", e.getMessage());
			}
		}
		// Replaces any entry with the same cache file name.
		putElement (element);
    }

    /**
	 * Stores an <code>InputStream</code> in the cache based on
	 * the specified url
	 * @param url the url to associate with the cache data
	 * @param maxAge the maximum duration for which the data is valid
	 * @param stream the data to cache
	 */
    public synchronized void putStream(String url, long maxAge, InputStream stream) throws IOException {
        Logger.debug("CacheManager", "Storing i.s. for url: " + url);
        CacheElement element = new CacheElement(url, maxAge);
        // This closes the caller's stream. An IOException here propagates and nothing is stored.
        element.readStream(stream);
        // Writes to disk regardless of maxAge, unlike setData.
        element.saveToFile();

        putElement(element);
    }

}
