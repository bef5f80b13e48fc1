package app.nodes;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import app.core.ApplicationContext;
import app.util2.FileUtils;
import app.util2.Logger;
import app.wire.WireFragment;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Caches typefaces by exact, case-sensitive name for the life of the process. "serif" and "SERIF"
 * are loaded and stored separately.
 */
public class TypefaceManager {
    private static final Hashtable<String, Typeface> typefaces = new Hashtable<>();

    /**
     * Tries name.ttf, then name.otf, from the app's assets. Returns false if neither loads, so the
     * caller falls back to a system font.
     */
    private static boolean loadAssetTypeface(String fontName) {
        boolean success = true;
        Typeface typeface = null;

        String ttfFilename = fontName + ".ttf";
        AssetManager mngr = WireFragment.getCurrentActivity().getAssets();
        try {
        /*
         * First, see if the font can be loaded as a TTF; if not, try loading it as
         * an OTF.  If the font was found in either format, add it to the internal
         * type map so it can be properly retrieved in the future.
         */
            try {
                typeface = Typeface.createFromAsset(mngr, ttfFilename);
            } catch (RuntimeException e) {
                // A missing asset throws instead of returning null.
                typeface = null;
            }
            if (typeface != null)
                typefaces.put(fontName, typeface);
            else {
                String otfFilename = fontName + ".otf";
                typeface = Typeface.createFromAsset(mngr, otfFilename);
                if (typeface != null)
                    typefaces.put(fontName, typeface);
            }
        } catch (Exception e) {
            success = false;
            Logger.errorFormat("Typefaces", "Couldn't find font file for typeface %s.", fontName);
        }

        // If the typeface could not be found in the asset manager, let the caller know so it can
        // attempt to load a system one as a fallback (instead).
        if (null == typeface) success = false;

        return success;
    }

    /**
     * The three generic names match case-insensitively. Any other name is passed to the platform
     * as a family name.
     */
    private static void createSystemTypeface(String fontName) {
        Typeface typeface;

        // Otherwise, it must be a system font.
        if (fontName.equalsIgnoreCase("MONOSPACE"))
            typeface = Typeface.MONOSPACE;
        else if (fontName.equalsIgnoreCase("SERIF"))
            typeface = Typeface.SERIF;
        else if (fontName.equalsIgnoreCase("SANS_SERIF"))
            typeface = Typeface.SANS_SERIF;
        else
            typeface = Typeface.create(fontName, Typeface.NORMAL);

        typefaces.put(fontName, typeface);
    }

    /**
     * Copies the font named by fontName through FileUtils into the cache directory, creates the
     * typeface from that file, then deletes the file. Only an IOException falls back to a system
     * font; other exceptions reach the caller, and nothing is cached.
     */
    private static void downloadTypeface(String fontName) {
        Typeface typeface;
        // Load the font through a temporary file.
        File fontFile = new File(FileUtils.cacheDir + File.separator + fontName);
        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = FileUtils.getInstance().openStream(fontName, ApplicationContext.getInstance().getContainer());

            if (null == in) throw new IOException("Font file for " + fontName + " not found.");

            fontFile.getParentFile().mkdirs();

            out = new FileOutputStream(fontFile);
            FileUtils.copyStream(in, out);

            typeface = Typeface.createFromFile(fontFile);

            typefaces.put(fontName, typeface);

            if (fontFile.exists()) fontFile.delete();
        } catch (IOException ioe) {
            createSystemTypeface(fontName);
        } finally {
            closeQuietly(in);
            closeQuietly(out);
            // If a temp file was created, clean it up.
            if (fontFile.exists()) fontFile.delete();
        }
    }

    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * The whole lookup holds the cache lock, so concurrent requests for one name load it only
     * once.
     */
    public static Typeface getTypeface(String fontName) {
        synchronized (typefaces) {
            if (!typefaces.containsKey(fontName)) {
                // "Roboto" is looked up in assets, then as a system font; "fonts/Roboto.ttf" is
                // opened as a file.
                if (fontName.indexOf('.') == -1) { // fontName is an asset or a system font
                    if (!loadAssetTypeface(fontName)) createSystemTypeface(fontName);
                } else { // fontName is a file name
                    downloadTypeface(fontName);
                }
            }

            return typefaces.get(fontName);
        }
    }
}
