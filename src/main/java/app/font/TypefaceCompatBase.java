/*
 * Builds Typeface objects from font bytes by copying an input stream or a raw resource into a
 * temporary cache file, loading that file with Typeface.createFromFile and then deleting it. It
 * also picks, from an array of candidate fonts, the one closest to a requested style given as bit
 * flags. findBestFont adapts FontInfo to the private FontStyleSource accessor so the generic
 * matcher can read weight and italic. Creating and filling the temp files is left to
 * TypefaceCompatUtil.
 */
package app.font;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.CancellationSignal;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;

import androidx.core.provider.FontsContractCompat;
import androidx.core.content.res.FontResourcesParserCompat;

class TypefaceCompatBase
{
    private ConcurrentHashMap<Long, FontResourcesParserCompat.FontFamilyFilesResourceEntry> typefaceCache;
    
    TypefaceCompatBase() {
        typefaceCache = new ConcurrentHashMap<>();
    }
    
    // Lower score is a closer match: weight distance counts double, an italic mismatch adds one.
    private static <T> T findBestMatch(final T[] array, final int n, final FontStyleSource<T> fontStyleSource) {
        // Bit 0 of n picks the target weight (set means 700, clear means 400), and bit 1 asks for
        // italic. For n = 3 the target is 700 italic, so a weight 600 upright font scores 100*2+1
        // = 201 and a weight 700 italic font scores 0.
        int n2;
        if ((n & 0x1) == 0x0) {
            n2 = 400;
        }
        else {
            n2 = 700;
        }
        final boolean b = (n & 0x2) != 0x0;
        T t = null;
        int n3 = Integer.MAX_VALUE;
        for (int length = array.length, i = 0; i < length; ++i) {
            final T obj = array[i];
            final int n4 = (int)(Math.abs(fontStyleSource.getWeight(obj) - n2) * 2L + ((fontStyleSource.isItalic(obj) == b) ? 0 : 1));
            // The strict comparison keeps the earlier element on a tie; an empty array leaves t
            // null, which is returned.
            if (t == null || n3 > n4) {
                t = obj;
                n3 = n4;
            }
        }
        return t;
    }
    
    /**
     * Returns null if no temp file can be made, the copy fails or loading throws a
     * RuntimeException.
     */
    protected Typeface createFromInputStream(final Context context, final InputStream inputStream) {
        final File tempFontFile = TypefaceCompatUtil.createTempFontFile(context);
        if (tempFontFile == null) {
            return null;
        }
        boolean success;
        try {
            success = TypefaceCompatUtil.writeStreamToFile(tempFontFile, inputStream);
            if (!success) {
                return null;
            }
            return Typeface.createFromFile(tempFontFile.getPath());
        }
        catch (RuntimeException ex) {
            return null;
        }
        finally {
            // Runs on every path after the file exists, success included, so no temp font is left
            // in the cache directory.
            tempFontFile.delete();
        }
    }
    
    /**
     * Same flow as createFromInputStream, but the bytes come from the raw resource with id n.
     */
    public Typeface createFromResourcesFontFile(final Context context, final Resources resources, final int n, final String s, final int n2) {
        final File tempFontFile = TypefaceCompatUtil.createTempFontFile(context);
        if (tempFontFile == null) {
            return null;
        }
        boolean copyResourceToFile;
        try {
            copyResourceToFile = TypefaceCompatUtil.copyResourceToFile(tempFontFile, resources, n);
            if (!copyResourceToFile) {
                return null;
            }
            return Typeface.createFromFile(tempFontFile.getPath());
        }
        catch (RuntimeException ex) {
            return null;
        }
        finally {
            tempFontFile.delete();
        }
    }
    
    /**
     * Returns the entry with the lowest score from findBestMatch for style bits n, or null for an
     * empty array.
     */
    protected FontsContractCompat.FontInfo findBestFont(final FontsContractCompat.FontInfo[] array, final int n) {
        return findBestMatch(array, n, new FontStyleSource<FontsContractCompat.FontInfo>() {
            @Override
            public int getWeight(final FontsContractCompat.FontInfo fontStyleFile) {
                return fontStyleFile.getWeight();
            }
            
            @Override
            public boolean isItalic(final FontsContractCompat.FontInfo fontStyleFile) {
                return fontStyleFile.isItalic();
            }
        });
    }
    
    public Typeface createFromFontInfo(final Context context, final FontResourcesParserCompat.FontFamilyFilesResourceEntry fontInfo, final Resources resources, final int n) {
        throw null;
    }
    
    public Typeface createFromFontFamily(final Context context, final CancellationSignal cancellationSignal, final FontsContractCompat.FontInfo[] array, final int n) {
        throw null;
    }
    
    /**
     * Lets findBestMatch read weight and italic from any element type without a shared base class.
     */
    private interface FontStyleSource<T>
    {
        int getWeight(final T p0);
        
        boolean isItalic(final T p0);
    }
}
