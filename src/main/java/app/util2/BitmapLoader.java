/*
 * Decodes bitmaps from file paths, app assets (with a FileUtils stream as fallback) or content
 * URIs, and can read and store results through CacheManager. In automatic mode it picks a decode
 * sample size from the instance's width and height bounds and the device's maximum texture size.
 * Every loader writes the shared bitmap and sourcePath fields, and automatic sampling reads
 * maxWidth and maxHeight, so set the bounds through the constructor or setters before loading.
 * getScaledBitmap and getSizedBitmap then resize the loaded bitmap. scaleBitmap also overwrites
 * the bounds with its computed size, which changes any later automatic load.
 */
package app.util2;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;

import app.core.ApplicationContext;
import app.web.CacheManager;
import app.wire.WireFragment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class BitmapLoader {
    private String sourcePath;
    private Bitmap bitmap = null;
    private int maxHeight = -1;
    private int maxWidth = -1;

    /**
     * Read once when the class loads; a value of zero or less turns off every texture-size clamp
     * in this class.
     */
    private static final int maxTextureSize = ApplicationContext.getInstance().getMaxTextureSize();

    public enum SampleMode {SAMPLE_AUTO, SAMPLE_FULLSIZE, SAMPLE_HALFSIZE}

    public enum CacheMode {DO_NOT_CACHE, USE_CACHE}

    private int sampleSize = 1;


    public static class ScaleMode {

        private final int flags;

        public ScaleMode(int flags)
        {
            this.flags = flags;
        }

        /**
         * Low four bits of the flags; for flags 0x21 this gives 1.
         */
        public int getHorizontalAlign()
        {
            return flags & 0x0F;
        }

        /**
         * Bits four to seven, kept in place rather than shifted; for flags 0x21 this gives 0x20,
         * so the vertical values compared in scaleBitmap are 16, 32 and 48.
         */
        public int getVerticalAlign()
        {
            return flags & 0xF0;
        }

        @Override
        public boolean equals(Object other)
        {
            return other instanceof ScaleMode && ((ScaleMode)other).flags == flags;
        }
    }


    public BitmapLoader(int maxWidth, int maxHeight)
    {
        setMaxHeight(maxHeight);
        setMaxWidth(maxWidth);
    }

    public BitmapLoader()
    {
    }

    // ========================================================================================

    private static int computeSampleSize(BitmapFactory.Options options,
                                         int maxWidth, int maxHeight) {
        // Needs options filled by a bounds-only decode. The texture factor doubles until both
        // divided sides fit: with a 2048 limit, a 5000x3000 source tries 2 (2500 is still too
        // wide) and stops at 4 (1250x750).
        final int sourceHeight = options.outHeight;
        final int targetHeight = maxHeight;
        final int sourceWidth = options.outWidth;
        final int targetWidth = maxWidth;

        // If there's no width or height, don't bother doing any math about it.
        if (targetWidth == 0 && targetHeight == 0)
            return 1;

        // If the phone's max texture size will render this image impossible, downsample it first.
        int maxTextureResizeFactor = 1;
        if (maxTextureSize > 0) {
            if (sourceWidth > maxTextureSize || sourceHeight > maxTextureSize) {
                do {
                    maxTextureResizeFactor = maxTextureResizeFactor * 2;
                }
                while (sourceWidth / maxTextureResizeFactor > maxTextureSize
                        || sourceHeight / maxTextureResizeFactor > maxTextureSize);
            }
        }

        // Derive the sample size from the ratios of the source to the target dimensions
        int sampleSize = 1;
        // Example: a 4000x3000 source with 1000x1000 bounds gives height ratio 3 and width ratio
        // 4, so 3 is chosen. A zero target side divides to infinity, rounds to Integer.MAX_VALUE
        // and never wins the minimum. With the default -1 bounds both ratios are negative, so the
        // final max keeps the texture factor.
        if (sourceHeight > targetHeight || sourceWidth > targetWidth) {

            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) sourceHeight
                    / (float) targetHeight);
            final int widthRatio = Math.round((float) sourceWidth
                    / (float) targetWidth);

            // Choose the smallest ratio as inSampleSize value, this will guarantee a final image
            // with both dimensions larger than or equal to the requested height and width.
            sampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;

        }

        // We'll take the larger of the "Texture-safe" downsample factor and the calculated downsample factor.
        sampleSize = Math.max(sampleSize, maxTextureResizeFactor);
        // BitmapFactory rounds a sample size that is not a power of two down to one, so 3 decodes
        // like 2.
        return sampleSize;
    }

    /**
     * Reached only when at least one alignment is nonzero; if both are nonzero, neither branch
     * runs and the bitmap is stretched to the current bounds. Example with horizontal align 0: a
     * 400x300 bitmap and 200x100 bounds give scaled height 100*2+1 = 201, so 400x201. Both crop
     * sides then differ from it, the crop ratio 2 is above 1, and the width becomes
     * (int)(100*1.333) = 133, giving 133x100.
     */
    private Bitmap scaleBitmap(Bitmap sizedBitmap, ScaleMode mode) {
        int scaledWidth = getMaxWidth();
        int scaledHeight = getMaxHeight();
        int cropWidth = getMaxWidth();
        int cropHeight = getMaxHeight();

        if (mode.getHorizontalAlign() == 0) {
            // No horizontal alignment: the bitmap's width is kept.
            int sizedBitmapWidth = sizedBitmap.getWidth();
            // calculate the height to scale the image based on its width
            scaledHeight = (int) (getMaxHeight()
                    * ((float) sizedBitmap.getWidth() / getMaxWidth()) + 1);

            // Clamp case: a 400x100 bitmap with 200x100 bounds computes 201, clamps to 100 and
            // makes cropHeight equal, so the final crop step is skipped and 400x100 is returned.
            if (scaledHeight > sizedBitmap.getHeight()) {
                // clamp to the bitmap's height
                scaledHeight = sizedBitmap.getHeight();
                cropHeight = scaledHeight;
                scaledWidth = sizedBitmapWidth;

            } else {
                scaledWidth = sizedBitmapWidth;
            }
        } else if (mode.getVerticalAlign() == 0) {
            // No vertical alignment: the bitmap's height is kept.
            int sizedBitmapHeight = sizedBitmap.getHeight();
            scaledWidth = (int) (getMaxWidth()
                    * ((float) sizedBitmap.getHeight() / getMaxHeight()) + 1);
            if (scaledWidth > sizedBitmap.getWidth()) {
                // clamp to the bitmap's width
                scaledWidth = sizedBitmap.getWidth();
                cropWidth = scaledWidth;
                scaledHeight = sizedBitmapHeight;
            } else {
                scaledHeight = sizedBitmapHeight;
            }
        }

        // Crop offsets are computed below but not applied.
        if (mode.getHorizontalAlign() == 2) {
            // no offset for this alignment
        } else if (mode.getHorizontalAlign() == 1) {
            if (sizedBitmap.getWidth() > scaledWidth) {
                int widthDiff = (sizedBitmap.getWidth() - scaledWidth);
            }
        } else if (mode.getHorizontalAlign() == 3) {
            if (sizedBitmap.getWidth() > scaledWidth) {
                int w = (sizedBitmap.getWidth() - scaledWidth) / 2;
            }
        }

        if (mode.getVerticalAlign() == 32) {
            // no offset for this alignment
        } else if (mode.getVerticalAlign() == 16) {
            if (sizedBitmap.getHeight() > scaledHeight) {
                int heightDiff = (sizedBitmap.getHeight() - scaledHeight);
            }
        } else if (mode.getVerticalAlign() == 48) {
            if (sizedBitmap.getHeight() > scaledHeight) {
                int h = (sizedBitmap.getHeight() - scaledHeight) / 2;
            }
        }

        // The computed size replaces the loader's bounds through the texture clamp, so later
        // automatic decodes and getSizedBitmap use it.
        setMaxWidth(scaledWidth);
        setMaxHeight(scaledHeight);

        // Taken from the input bitmap before scaling, so the crop's derived side keeps the
        // source's aspect ratio.
        float widthToHeightRatio = (float) sizedBitmap.getWidth() / sizedBitmap.getHeight();

        Bitmap resizedbitmap1 = Bitmap.createScaledBitmap(sizedBitmap, getMaxWidth(), getMaxHeight(), true);
        // Runs only when both crop sides are positive and both differ from the scaled size; each
        // clamp branch makes one side equal and so skips it.
        if (cropHeight != scaledHeight && cropHeight > 0 && cropWidth != scaledWidth && cropWidth > 0) {
            float cropRatio = (float) cropWidth / (float) cropHeight;
            // keep the shorter crop side and derive the other one from the bitmap's aspect ratio.
            if (cropRatio > 1) {
                cropWidth = (int) ((float) cropHeight * widthToHeightRatio);
            } else
                cropHeight = (int) ((float) cropWidth / widthToHeightRatio);

            resizedbitmap1 = Bitmap.createScaledBitmap(resizedbitmap1, cropWidth, cropHeight, true);
        }

        return resizedbitmap1;
    }


    /**
     * File-path counterpart of decodeAsset. Only SAMPLE_AUTO does the bounds pass, which fills
     * options.outWidth and outHeight and reads the current bounds. Returns null when the file
     * can't be decoded.
     */
    private Bitmap decodeSampled(String path, SampleMode sampleMode) {
        // First decode with inJustDecodeBounds=true to check dimensions
        sourcePath = path;
        final BitmapFactory.Options options = new BitmapFactory.Options();


        switch (sampleMode) {
            case SAMPLE_AUTO:
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                // Calculate inSampleSize
                sampleSize = computeSampleSize(options, getMaxWidth(), getMaxHeight());
                break;
            case SAMPLE_HALFSIZE:
                sampleSize = 2;
                break;
            case SAMPLE_FULLSIZE:
                sampleSize = 1;
                break;
        }

        options.inSampleSize = sampleSize;
        // Must be cleared, or the second decode would again return only dimensions and no bitmap.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    // ========================================================================================

    int getMaxHeight() {
        return maxHeight;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Returns null before any successful load. If both alignments are zero, the stored bitmap
     * itself is returned; otherwise a new scaled bitmap is made and the bounds are rewritten.
     */
    public Bitmap getScaledBitmap(ScaleMode scaleMode) {
        if (bitmap == null) {
            return null;
        }

        if (scaleMode.getHorizontalAlign() == 0 && scaleMode.getVerticalAlign() == 0) {
            //nothing to do
            return bitmap;
        }

        return scaleBitmap(bitmap, scaleMode);

    }

    // ========================================================================================

    public Bitmap loadAsset(String sourcePath) {
        return decodeAsset(sourcePath, SampleMode.SAMPLE_AUTO, WireFragment.getCurrentActivity());
    }

    Bitmap loadAssetWithMode(String sourcePath, SampleMode sampleMode)
    {
        return decodeAsset(sourcePath, sampleMode, WireFragment.getCurrentActivity());
    }

    Bitmap decodeAsset(String path, SampleMode sampleMode, Activity androidContext)
    {
        if (path == null)
            return null;
        sourcePath = path;
        try {
            // First decode with inJustDecodeBounds=true to check dimensions
            final Rect zero = new Rect(-1, -1, -1, -1);

            final BitmapFactory.Options options = new BitmapFactory.Options();
            InputStream input;

            // Assets are tried first; on IOException the path goes to FileUtils, whose own
            // IOException reaches the outer catch and yields null.
            try {
                input = androidContext.getAssets().open(sourcePath);
            } catch (IOException e1) {
                input = FileUtils.getInstance().openStream(sourcePath);
            }


            switch (sampleMode) {
                case SAMPLE_AUTO:
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(input, zero, options);
                    // Calculate inSampleSize
                    sampleSize = computeSampleSize(options, getMaxWidth(), getMaxHeight());
                    break;
                case SAMPLE_HALFSIZE:
                    sampleSize = 2;
                    break;
                case SAMPLE_FULLSIZE:
                    sampleSize = 1;
                    break;
            }

            options.inSampleSize = sampleSize;
            options.inJustDecodeBounds = false;

            // The bounds pass has consumed the stream, so it is closed and the source is opened
            // again for the pixel decode; this also happens in the fixed modes, where nothing was
            // read.
            FileUtils.closeQuietly(input);

            try {
                input = androidContext.getAssets().open(sourcePath);
            } catch (IOException e) {
                input = FileUtils.getInstance().openStream(sourcePath);
            }
            try {
                return BitmapFactory.decodeStream(input, zero, options);
            } finally {
                FileUtils.closeQuietly(input);
            }
        } catch (IOException ex) {
            Logger.errorFormat("RWBitmap", "Error sampling bitmap from asset: " + sourcePath, ex);
            return null;
        }
    }

    int getMaxWidth() {
        return maxWidth;
    }

    /**
     * Stretches to the current bounds without filtering, so both must be positive;
     * Bitmap.createScaledBitmap rejects sizes of zero or less, including the default -1.
     */
    public Bitmap getSizedBitmap() {
        if(bitmap != null)
            return Bitmap.createScaledBitmap(bitmap, maxWidth, maxHeight, false);
        else
            return bitmap;
    }

    // ========================================================================================

    public void loadCached(String path, CacheMode cacheMode, SampleMode sampleMode) {
        // A cache hit skips decoding and sampling entirely; a miss goes through the asset path, so
        // assets are tried before FileUtils.
        sourcePath = path;

        // See if we have it saved in the cache.
        if (CacheManager.getInstance().isCached(path))
            bitmap = CacheManager.getInstance().getCachedBitmap(path);
        else {
            bitmap = loadAssetWithMode(path, sampleMode);
            if (cacheMode == CacheMode.USE_CACHE)
                CacheManager.getInstance().putBitmap(path, 999999999L, bitmap);
        }
    }

    /**
     * Decodes at full size with no sampling; a null URI or a FileNotFoundException leaves the
     * previous bitmap in place.
     */
    public void loadUri(Uri path) {
        if(path == null)
        	Logger.error("RWBitmap", "Tried to load a null content URI.");
        else {
	        sourcePath = path.toString();
	        try {
				InputStream stream = WireFragment.getCurrentActivity().getContentResolver().openInputStream(path);
				try {
					bitmap = BitmapFactory.decodeStream(stream);
				} finally {
					FileUtils.closeQuietly(stream);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
        }
    }


    // ========================================================================================

    public void load(String sourcePath) {
        loadWithOptions(sourcePath, CacheMode.USE_CACHE, SampleMode.SAMPLE_AUTO);
    }

    /**
     * Like loadCached, but decodes from a file path, and only a non-null result is logged and
     * cached.
     */
    public void loadWithOptions(String path, CacheMode cacheMode, SampleMode sampleMode) {
        sourcePath = path;
        // See if we have it saved in the cache.
        if (CacheManager.getInstance().isCached(path))
            bitmap = CacheManager.getInstance().getCachedBitmap(path);
        else {
            bitmap = decodeSampled(path, sampleMode);

            if (bitmap != null) {
                Logger.verboseFormat("RWBitmap", "Sourced bitmap %s (%s) is %dx%d.  I am %dx%d.",
                        sourcePath, sampleMode, bitmap.getWidth(), bitmap.getHeight(), getMaxWidth(), getMaxHeight());

                if (cacheMode == CacheMode.USE_CACHE)
                    CacheManager.getInstance().putBitmap(path, 999999999L, bitmap);
            }
        }
    }


    /**
     * Example with a 2048 limit: 4096 is stored as 2048 with a warning, while values within the
     * limit, including 0 and -1, are stored as given.
     */
    public void setMaxHeight(int maxHeight) {
        int newMaxHeight = maxHeight;
        if (maxTextureSize > 0 && maxHeight > maxTextureSize) {
            newMaxHeight = maxTextureSize;
            Logger.warnFormat("RWBitmap", "Image height %d is greater than this device's maximum texture size (%d).  Lowering it for you.", maxHeight, maxTextureSize);
        }
        this.maxHeight = newMaxHeight;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setMaxWidth(int maxWidth) {
        int newMaxWidth = maxWidth;
        if (maxTextureSize > 0 && maxWidth > maxTextureSize) {
            newMaxWidth = maxTextureSize;
            Logger.warnFormat("RWBitmap", "Image width %d is greater than this device's maximum texture size (%d).  Lowering it for you.", maxWidth, maxTextureSize);
        }
        this.maxWidth = newMaxWidth;
    }
}
