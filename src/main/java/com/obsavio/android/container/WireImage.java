/*
 * Shows one image inside a layout container: a load path (a local source file, a file or content
 * URI, a cached or downloaded HTTP URL, an authenticated download, an asset, or base64 text)
 * produces a bitmap and stores it in pendingBitmap through setImageView(Bitmap), then queues a
 * layout. Nothing is drawn at load time. A later buildLayout takes the staged bitmap, sizes it
 * with computeSize, maps it onto the ImageView through a matrix and marks the container built.
 * needsLoad, pendingBitmap, retryCount and suppressed are shared between the loaders and
 * buildLayout. A change must first go through markDirty (from accept, loadAttributes, rotation or
 * applyOnLoad) so that the next buildLayout starts a load instead of just syncing sizes.
 */
package com.obsavio.android.container;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;

import app.core.ApplicationContext;
import app.datasource.DataSource;
import app.nodes.WireTask;
import app.property.Property;
import app.property.StringProperty;
import app.util2.AssetResolver;
import app.util2.BitmapLoader;
import app.util2.DisplayUtil;
import app.util2.FileUtils;
import app.util2.Logger;
import app.web.CacheElement;
import app.web.CacheManager;
import app.web.HttpConnection;
import app.wire.WireFragment;
import com.obsavio.android.container.view.WireLayout;
import util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

/**
 * Container that shows an image loaded from a source file, a URL, an asset or base64 data.
 * The image is sized from the height/width (or lheight/lwidth in landscape) attributes; with
 * "contain" set, an image sized by one dimension is kept within the parent's bounds.
 *
 * The `onload` action is run once an image has been loaded.
 */
public class WireImage extends WireContainer {
    /**
     * Receives download messages for one URL and holds the image only weakly, so a pending
     * download does not keep a discarded image alive. what 0 only logs, 1 logs the Exception
     * carried in obj, and 2 reads the finished file back.
     */
    static class ImageHandler extends Handler {
        private final String url;
        private final WeakReference<WireImage> imageRef;

        public ImageHandler(String url, WireImage wireImage) {
            this.url = url;
            this.imageRef = new WeakReference<WireImage>(wireImage);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Logger.debug("Image", "Downloading image: " + url);
                    break;
                case 1:
                    Exception ex = (Exception) msg.obj;
                    Logger.errorFormatWithThrowable("Image", ex, "Error handling image: %s.", ex.getMessage());
                    break;
                case 2:
                    WireImage image = imageRef.get();
                    if (image != null) {
                        // The bitmap is not taken from the message: it is reloaded from the cache
                        // path stored for url, so it also goes through loadBitmap's sizing and
                        // decodeBitmap's scaling.
                        Bitmap bitmap = image.loadBitmap(CacheManager.getInstance().getCachedPath(url));
                        if (bitmap != null) {
                            // The bitmap is only staged here, and onload runs before it is shown;
                            // queueLayout lets a later buildLayout display it.
                            image.setImageView(bitmap);
                            image.runOnLoadAction();
                            Logger.verbose("Image", "Image " + image.getName() + " setting downloaded drawable: " + url);
                            image.queueLayout();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Same message protocol as ImageHandler, except that for what 2 obj carries the downloaded
     * file's path, which is decoded directly with no cache lookup or scaling.
     */
    static class AuthImageHandler extends Handler {
        private final String url;
        private final WeakReference<WireImage> imageRef;

        public AuthImageHandler(String url, WireImage wireImage) {
            this.url = url;
            this.imageRef = new WeakReference<WireImage>(wireImage);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Logger.debug("Image", "Downloading image: " + url);
                    break;
                case 1:
                    Exception ex = (Exception) msg.obj;
                    Logger.errorFormatWithThrowable("Image", ex, "Error handling authenticated image: %s.", ex.getMessage());
                    break;
                case 2:
                    WireImage image = imageRef.get();
                    if (image != null) {
                        String path = (String) msg.obj;
                        if (path != null) {
                            // Decoded at full size; computeSize later fits it to the declared
                            // height and width through the image matrix.
                            image.setImageView(BitmapFactory.decodeFile(path));
                            image.runOnLoadAction();
                            Logger.verbose("Image", "Image " + image.getName() + " setting autbenticated downloaded drawable: " + url);
                            image.queueLayout();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * ImageView view currently rendering this WireImage.
     */
    ImageView imageView;

    /**
     * Raw size strings, copied from the attributes in buildLayout just before computeSize reads
     * them; lheight and lwidth below are their landscape counterparts.
     */
    private String height;
    private String width;
    /**
     * Set by markDirty; buildLayout starts a load only while this is true and no bitmap is staged.
     * The main load path clears it once a load has been started.
     */
    private boolean needsLoad;
    /**
     * One-shot callback: it is run and cleared either after a staged bitmap is shown in
     * buildLayout or when loadSource finds nothing to load.
     */
    private Runnable loadedCallback;
    /**
     * From the "contain" attribute: in computeSize it clamps a one-dimension size to the parent,
     * and in decodeBitmap it skips all scaling.
     */
    private boolean contain;

    // values
    private String url, asset, fullpath, alt;
    /**
     * Besides setSource, this field is also written by loadUrl for file URIs and by buildLayout
     * from widesource, fullpath or alt.
     */
    public String source;

    private String lheight, lwidth;
    /**
     * Handoff slot between a loader, which may run on a background task, and buildLayout, which
     * shows the bitmap and then clears the slot.
     */
    private Bitmap pendingBitmap;
    private boolean urlPending = false;
    /**
     * Counts layouts re-queued while the image view has no size. Values 0 through 3 each re-queue,
     * so a staged bitmap waits at most four extra passes before it is sized anyway.
     */
    private int retryCount = 0;
    /**
     * Pixel bounds of the last bitmap passed to computeSize. Once this is set, the width and
     * height setters remap the matrix to every new size.
     */
    private RectF imageRect;

    /**
     * While true, buildLayout starts no source or fullpath loads and does not show a staged
     * bitmap. It is set by refreshDataSource and the "suppress" attribute, and cleared by
     * unsuppress and by an argument-less applyOnLoad.
     */
    boolean suppressed = false;

    private boolean isLocalOrContentUri(String asset) {
        if (StringUtils.isEmpty(asset)) {
            return false;
        } else {
            return asset.startsWith("file:///") || asset.startsWith("content://");
        }
    }

    /**
     * The image view is created from WireFragment.activity, not from the given context. It is the
     * first child, so buildLayout can re-add the container's children after it to draw them on
     * top.
     */
    public WireImage(Context context) {
        super(context);
        // create a blank view
        imageView = new ImageView(WireFragment.activity);
        addView(imageView);
    }

    /**
     * The provider attribute names a data source on the root view; if none is found, the thrown
     * exception is caught by loadUrl. The response is written to a cache file named by the URL's
     * hash in hex, e.g. hash 255 gives "ff.dat" and hash -1 gives "ffffffff.dat".
     */
    private void loadAuthenticated(String path, BitmapLoader loader, String provider) throws Exception {
        DataSource dataSource = getRootView().getDataSourceByName(provider);
        if (dataSource == null) {
            throw new Exception(String.format("Authentication datasource %s could not be found.", provider));
        } else {
            String cachePath = FileUtils.getInstance().getCacheDirectory().getCanonicalPath()
                    + File.separator + Integer.toHexString(path.hashCode()) + ".dat";
            dataSource.getProvider().sendRequestWithHandler(path, cachePath, null, null,
                    new AuthImageHandler(path, this));
        }
    }

    /**
     * Returns pixels. An empty value gives the parent's layout height through dpToPx. "N%" takes a
     * share of the parent's layout height (the root view's when there is no parent container).
     * Otherwise it reads a number with an optional "px" suffix, rounds it and converts it with
     * dpToPx, so "12.6px" becomes dpToPx(13), just as "12.6" does.
     */
    private int parseHeight(String value) {
        int height = 0;

        if (value == null || value.trim().isEmpty()) {
            if (getParentContainer() == null || getParentContainer().getLayoutParams() == null) {
                return 0;
            }

            return DisplayUtil.dpToPx(getParentContainer().getLayoutParams().height);
        }

        // indexOf > 0 requires at least one character before '%', and the substring assumes '%' is
        // last: "50%" gives 50.0.
        if (value.indexOf('%') > 0) {
            double percent = Double.valueOf(value.substring(0, value.length() - 1));
            View parent;
            if (getParentContainer() == null) {
                parent = getRootView();
            } else {
                parent = getParentContainer();
            }
            if (parent.getLayoutParams() == null) {
                Logger.errorFormat("Image", "Couldn't get parent container's layout params for percentage height: %s", getPath());
                return 0;
            } else {
                // With a parent height of 800, "50%" gives 400 pixels and no dpToPx. Android's
                // MATCH_PARENT is -1, and 50% of it truncates to 0, which triggers the fallback to
                // this view's own height.
                height = (int) ((parent.getLayoutParams().height * (((float) percent) / 100.0)));
                if (height == 0) {
                    height = (int) ((getLayoutParams().height * (((float) percent) / 100.0)));
                }
            }
        } else {
            if (value.indexOf("px") > 0) {
                value = value.substring(0, value.length() - 2);
            }

            try {
                // Adding 0.5 before truncating rounds positive values: 12.4 becomes 12 and 12.6
                // becomes 13. Text that is not a number becomes a RuntimeException naming the
                // node.
                height = DisplayUtil.dpToPx((int) (Float.parseFloat(value) + 0.5f));
            } catch (NumberFormatException e) {
                throw new RuntimeException(String.format("Invalid height string `%s` for image `%s`: %s.", value, getWireNode(), e.getMessage()));
            }
        }

        return height;
    }

	/**
	 * Returns the smaller of the two view-to-bitmap ratios, so scaling by it fits both dimensions
	 * and keeps the aspect ratio: a 200x100 view and a 400x400 bitmap give min(0.5, 0.25) = 0.25,
	 * that is 100x100. The image view must already have layout params.
	 */
	private float computeScale(Bitmap bmpNewImage) {
        if (bmpNewImage == null) {
            return 1;
        }
        // yScale holds the width ratio and xScale the height ratio; only the smaller is returned,
        // so the naming does not affect the result.
        float yScale = (float) this.imageView.getLayoutParams().width / bmpNewImage.getWidth();
        float xScale = (float) this.imageView.getLayoutParams().height / bmpNewImage.getHeight();
        return xScale < yScale ? xScale:
                       yScale;
	}

    /**
     * Same rules as parseHeight, but a percentage has no root-view fallback: without a parent
     * container or its layout params it logs and returns 0.
     */
    private int parseWidth(String value) {
        int width = 0;
        if (value == null || value.trim().isEmpty()) {
            if (getParentContainer() == null || getParentContainer().getLayoutParams() == null) {
                return width;
            }
            return DisplayUtil.dpToPx(getParentContainer().getLayoutParams().width);
        } else if (value.indexOf('%') > 0) {
            double percent = Double.valueOf(value.substring(0, value.length() - 1));
            if (getParentContainer() != null && getParentContainer().getLayoutParams() != null) {
                width = (int) ((getParentContainer().getLayoutParams().width * (((float) percent) / 100.0)));
                if (width == 0) {
                    width = (int) ((getLayoutParams().width * (((float) percent) / 100.0)));
                }
            } else {
                Logger.errorFormat("Image", "Couldn't get parent container's layout params for percentage width: %s", getPath());
                return 0;
            }
        } else {
            if (value.indexOf("px") > 0) {
                value = value.substring(0, value.length() - 2);
            }

            try {
                width = DisplayUtil.dpToPx((int) (Float.parseFloat(value) + 0.5f));
            } catch (NumberFormatException e) {
                throw new RuntimeException(String.format("Invalid width string `%s` for image `%s`: %s.", value, this.getWireNode(), e.getMessage()));
            }
        }

        return width;
    }

    /**
     * Both sides must be non-zero; negative layout constants such as MATCH_PARENT count as sized
     * here.
     */
    private boolean hasExplicitSize() {
        if (this.imageView.getLayoutParams() == null) {
            return false;
        } else {
            return this.imageView.getLayoutParams().height != 0 && this.imageView.getLayoutParams().width != 0;
        }
    }

    /**
     * Decodes the asset on the thread pool at the container's layout size converted from pixels to
     * dp, stages the result, and then queues a layout so that buildLayout shows it.
     */
    private void loadAsset() {
        if (asset != null && !(asset.trim() == null) && !asset.trim().isEmpty()) {
            new WireTask<Void, Void, Void>() {
                @Override
                public void onResult(Void v) {
                    WireImage.this.queueLayout();
                }

                @Override
                public Void runInBackground(Void... params) {
                    // The container's layout params are read from the background task, so they
                    // must already exist when the task runs.
                    BitmapLoader loader = new BitmapLoader(DisplayUtil.pxToDp(WireImage.this.getLayoutParams().width), DisplayUtil.pxToDp(WireImage.this.getLayoutParams().height));
                    loader.load(WireImage.this.asset);
                    WireImage.this.setImageView(loader.getScaledBitmap(new BitmapLoader.ScaleMode(2)));
                    return null;
                }
            }.executeOnThreadPool(new Void[0]);
        }
    }

    /**
     * Dispatches by URI scheme. A file URI is rerouted to loadSource. A content URI is decoded and
     * scaled synchronously on the calling thread. Anything else goes through the HTTP cache, an
     * authenticated download or a plain download.
     */
    private void loadUrl(String imageUrl) {
        final ImageHandler handler = new ImageHandler(imageUrl, this);
        if(imageUrl != null && !imageUrl.trim().isEmpty()) {
            BitmapLoader loader = new BitmapLoader(this.getLayoutParams().width, this.getLayoutParams().height);
            Uri uri = Uri.parse(imageUrl);
            if(uri != null && "file".equalsIgnoreCase(uri.getScheme())) {
                this.source = uri.getPath();
                this.loadSource();
            } else if(uri != null && "content".equalsIgnoreCase(uri.getScheme())) {
                loader.loadUri(uri);
                // The content-URI bitmap goes through scaleBitmap, which sizes it from layout
                // params, attributes or the parent.
                this.setImageView(this.scaleBitmap(loader.getBitmap()));
                this.needsLoad = false;
                this.queueLayout();
            } else {
                // The HTTP path needs the url field to be set, not only the imageUrl argument.
                if (this.url != null && this.url.length() > 0) {
                    CacheManager cacheManager = ((WireFragment) WireFragment.getCurrentFragment()).getEngine();

                    try {
                        // The setting is in seconds and is stored as milliseconds: "60" gives
                        // 60000, and a missing value gives 0. Text that is not a number throws,
                        // and the catch below handles it.
                        String durationSetting = ApplicationContext.getInstance().getProperty("urlcacheduration");
                        int cacheDuration;
                        if (durationSetting == null) {
                            cacheDuration = 0;
                        } else {
                            cacheDuration = Integer.valueOf(durationSetting) * 1000;
                        }
                        // A fresh cache entry is decoded from disk right away; if it does not
                        // decode, it is purged and downloaded again. An expired entry is
                        // downloaded again. In both cases onload and a layout are triggered here,
                        // before any download started above has finished, and ImageHandler runs
                        // onload again when that download completes.
                        if (cacheManager.isCached(imageUrl)) {
                            CacheElement element = new CacheElement(imageUrl, cacheDuration);
                            if (!element.isExpired()) {
                                // A suppressed image skips reading the fresh cache entry but still
                                // runs onload below.
                                if (!this.suppressed) {
                                    loader.load(cacheManager.getCachedPath(imageUrl));
                                    Bitmap bitmap = loader.getBitmap();

                                    // A null bitmap is also staged; buildLayout treats a null
                                    // pendingBitmap as nothing loaded.
                                    this.setImageView(bitmap);
                                    if (bitmap == null) {
                                        cacheManager.purgeFromDisk(imageUrl);
                                        new HttpConnection(handler).getStream(imageUrl, cacheDuration);
                                    }
                                }
                            } else {
                                new HttpConnection(handler).getStream(imageUrl, cacheDuration);
                            }

                            this.runOnLoadAction();
                            this.queueLayout();
                        } else if (this.getAttributeManager().has("authenticate")) {
                            this.loadAuthenticated(imageUrl, loader, this.getAttributeManager().get("authenticate", this));
                        } else {
                            new HttpConnection(handler).getStream(imageUrl, cacheDuration);
                        }
                    } catch (Exception e) {
                        Logger.warnFormatWithThrowable("Image", e, "Image load failed: %s.", e.getMessage());
                        // setUrl with the current url restores the url attribute, clears source,
                        // asset and urlPending, and starts no new load by itself.
                        this.setUrl(this.url);
                    }
                }
            }
        }
    }

    /**
     * Decodes source through loadBitmap on the thread pool and stages the result, which is null on
     * failure, then queues a layout. With no source it still runs and clears the loaded callback,
     * so a caller waiting through setImageLoaded is called even when there is nothing to load.
     */
    private void loadSource() {
        if (this.source != null && !(this.source.trim() == null) && !this.source.trim().isEmpty()) {
            (new WireTask<Void, Void, Void>() {
                @Override
                public void onResult(Void v) {
                    WireImage.this.queueLayout();
                }

                @Override
                public Void runInBackground(Void... params) {
                    Bitmap bitmap = WireImage.this.loadBitmap(WireImage.this.source);
                    if (bitmap == null) {
                        Logger.errorFormat("Image", "Couldn't decode bitmap: %s", WireImage.this.source);
                    }

                    WireImage.this.setImageView(bitmap);
                    return null;
                }
            }).executeOnThreadPool(new Void[]{null});
        } else if (loadedCallback != null) {
            loadedCallback.run();
            loadedCallback = null;
        }

    }

    /**
     * FILL scales each axis on its own, so a 100x50 bitmap mapped to 200x200 is stretched 2x
     * horizontally and 4x vertically. imageRect must be set before this is called.
     */
    private void applyMatrix(int width, int height) {
        Matrix matrix = imageView.getImageMatrix();
        RectF dst = new RectF(0,0,width, height);
        matrix.setRectToRect(this.imageRect, dst, Matrix.ScaleToFit.FILL);
        imageView.setImageMatrix(matrix);
    }

    /**
     * Both flags are needed: needsLoad makes buildLayout start a load, and the unbuilt flag makes
     * the container get laid out again.
     */
    private void markDirty() {
        needsLoad = true;
        setLayoutBuilt(false);
    }

    /**
     * Replaces the image view, evicts the image from the memory cache and suppresses loading.
     */
    @Override
    public void refreshDataSource() {
        // Only when not already suppressed: the old view and its image are replaced by a blank
        // ImageView, and the memory-cache entry is evicted. That entry is keyed by url, or else by
        // the resolved source path (the raw source when resolution fails). Suppression is then set
        // on both the field and the attribute, so no load starts until unsuppress or applyOnLoad
        // clears it.
        super.refreshDataSource();
        if(!suppressed) {
            this.removeView(imageView);
            imageView = null;
            imageView = new ImageView(WireFragment.activity);
            this.addView(imageView);
            if (this.url != null) {
                CacheManager.getInstance().evictFromMemory(this.url);
            } else if (source != null) {
                String path = new AssetResolver().resolve(source, getRootView());
                if (path == null) {
                    CacheManager.getInstance().evictFromMemory(source);
                } else {
                    CacheManager.getInstance().evictFromMemory(path);
                }
            }
            this.suppressed = true;
            getAttributeManager().set("suppress", "yes");
            this.markDirty();
            this.setLayoutBuilt(false);
        }
    }

    /**
     * Picks the landscape pair when either of its members is set; both values are replaced, so an
     * unset landscape value becomes null. Both sizes set: used as given. Height only: width
     * follows the aspect ratio (200 pixels of height on a 400x300 bitmap gives width (int)266.67 =
     * 266). Width only: the reverse. Neither: the bitmap's pixel size is passed through dpToPx.
     * The method also sets imageRect, the matrix and MATRIX scale type as side effects.
     */
    Point computeSize(Bitmap bmpNewImage) {
        if (bmpNewImage == null) {
            return null;
        }
        Point size = new Point();
        String h = this.height;
        String w = this.width;
        if (DisplayUtil.isLandscape() && (this.lwidth != null || this.lheight != null)) {
            h = this.lheight;
            w = this.lwidth;
        }

        boolean hasHeight = h != null;
        boolean hasWidth = w != null;
        // Both values are parsed even when null, which makes them return the parent's size; the
        // branches below only use a value whose attribute was present.
        int heightInPixels = this.parseHeight(h);
        int widthInPixels = this.parseWidth(w);
        if (hasHeight && hasWidth) {
            size.x = widthInPixels;
            size.y = heightInPixels;
        } else if (hasHeight && !hasWidth) {
            double scale = heightInPixels / (double) bmpNewImage.getHeight();
            size.x = (int) (bmpNewImage.getWidth() * scale);
            size.y = heightInPixels;
            // With contain, a too-wide result is refitted to the parent's width: a 400x100 bitmap
            // at height 200 gives width 800, and with a parent 600 wide it becomes 600x150.
            if (contain) {
                if (size.x > this.getParentWidth()) {
                    scale = this.getParentWidth() / (double) bmpNewImage.getWidth();
                    size.x = getParentWidth();
                    size.y = (int) (bmpNewImage.getHeight() * scale);
                }
            }
        } else if (hasWidth && !hasHeight) {
            size.x = widthInPixels;
            double scale = widthInPixels / (double) bmpNewImage.getWidth();
            size.y = (int) (bmpNewImage.getHeight() * scale);
            // With contain, a too-tall result is refitted to the parent's height: width 300 on a
            // 100x400 bitmap gives height 1200, and with a parent 600 high it becomes 150x600.
            if (contain) {
                if (size.y > this.getParentHeight()) {
                    scale = this.getParentHeight() / (double) bmpNewImage.getHeight();
                    size.y = getParentHeight();
                    size.x = (int) (bmpNewImage.getWidth() * scale);
                }
            }
        } else {
            size.x = DisplayUtil.dpToPx(bmpNewImage.getWidth());
            size.y = DisplayUtil.dpToPx(bmpNewImage.getHeight());
        }
        // compute the image rect
        imageRect = new RectF(0,0,bmpNewImage.getWidth(), bmpNewImage.getHeight());

        applyMatrix(size.x, size.y);
        this.imageView.setScaleType(ImageView.ScaleType.MATRIX);

        return size;
    }

    /**
     * Marked dirty before the base rotate action, so the rebuild reloads with the landscape sizes
     * and widesource.
     */
    @Override
    public void runDeviceRotateAction() {
        markDirty();
        super.runDeviceRotateAction();
    }

    /**
     * Runs the "onload" event, if any is provided.
     */
    void runOnLoadAction() {
        // The attribute is read on each call, so a value set later by accept or applyOnLoad takes
        // effect. An empty action does nothing, and a failing action is logged, not rethrown.
        String loadAction = getAttributeManager().get("onload", this);
        if(loadAction != null) {
            try {
                if(!loadAction.isEmpty())
                    getRootView().getActionManager().runActionByName(loadAction, this, getVariables());
            } catch(Exception ex) {
                Logger.errorFormat("Image", "Error running 'onload' action (" + loadAction + "): " + ex.getMessage(), ex);
            }
        }
    }

    public boolean isContain() {
        return contain;
    }

    /**
     * Chooses how the loaded bitmap is scaled. If the loader holds nothing, it first tries
     * loadAsset(source). contain or no size returns the bitmap unscaled; both sizes use
     * getSizedBitmap. Width only caps the height at the parent's and picks a scale mode from
     * valign, and height only caps the width at the parent's and picks one from align. Returns
     * null only when every decode fails.
     */
    Bitmap decodeBitmap(int widthInDp, int heightInDp, BitmapLoader loader) {
        Bitmap bitmap;
        if (loader.getBitmap() == null) {
            loader.setBitmap(loader.loadAsset(source));
        }
        if (contain) {
            bitmap = loader.getBitmap();
        } else if (widthInDp > 0 && heightInDp > 0) {
            bitmap = loader.getSizedBitmap();
        } else if (widthInDp > 0) {
            loader.setMaxHeight(getParentHeight());
            if (this.getAttributeManager().has("valign")) {
                String align = this.getAttributeManager().get("valign", this);
                if ("top".equals(align)) {
                    bitmap = loader.getScaledBitmap(new BitmapLoader.ScaleMode(32));
                } else if ("bottom".equals(align)) {
                    bitmap = loader.getScaledBitmap(new BitmapLoader.ScaleMode(16));
                } else {
                    bitmap = loader.getScaledBitmap(new BitmapLoader.ScaleMode(48));
                }
            } else {
                bitmap = loader.getScaledBitmap(new BitmapLoader.ScaleMode(48));
            }
        } else if (heightInDp > 0) {
            loader.setMaxWidth(getParentWidth());
            if (this.getAttributeManager().has("align")) {
                String align = this.getAttributeManager().get("align", this);
                if ("right".equals(align)) {
                    bitmap = loader.getScaledBitmap(new BitmapLoader.ScaleMode(1));
                } else if ("center".equals(align)) {
                    bitmap = loader.getScaledBitmap(new BitmapLoader.ScaleMode(3));
                } else {
                    bitmap = loader.getScaledBitmap(new BitmapLoader.ScaleMode(2));
                }
            } else {
                bitmap = loader.getScaledBitmap(new BitmapLoader.ScaleMode(2));
            }
        } else {
            // return the bitmap unmodified
            bitmap = loader.getBitmap();
        }
        // As a last resort the source stream is decoded without any scaling; the stream is closed
        // even if decoding throws.
        if (bitmap == null) {
            InputStream in = FileUtils.getInstance().openStream(this.source, getRootView());
            try {
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                FileUtils.closeQuietly(in);
            }
        }
        if (bitmap == null) {
            // if we get here, we've failed miserably.
            return null;
        }
        Logger.verboseFormat("Image", "Bitmap is %dx%d for %s.", bitmap.getWidth(), bitmap.getHeight(), this.getPath());
        return bitmap;
    }

    @Override
    public void accept(String name, String value) {
        markDirty();
        if (name.equalsIgnoreCase("URL")) {
            setUrl(value);
            setLayoutBuilt(false);
            queueLayout();
        } else if (name.equalsIgnoreCase("base64source")) {
            setBase64source(value);
            setLayoutBuilt(false);
            queueLayout();
        } else if (name.equalsIgnoreCase("source")) {
            setSource(value);
            setLayoutBuilt(false);
            queueLayout();
        } else if (name.equalsIgnoreCase("asset")) {
            if (value.startsWith("/")) {
                setAsset(value);
            } else if (isLocalOrContentUri(value)) {
                setUrl(value);
            } else {
                setAsset(Environment
                        .getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_PICTURES)
                        + "/" + value);
            }
            setLayoutBuilt(false);
            queueLayout();
        } else if (name.equalsIgnoreCase("onload")) {
            getAttributeManager().set("onload", value);
        } else {
            super.accept(name, value);
        }
    }

    /**
     * Target size in pixels: the container's layout size when non-zero, else the parsed width and
     * height attributes, and when both are still 0 the parent's layout size. The bitmap is then
     * put into a loader and scaled by decodeBitmap.
     */
    Bitmap scaleBitmap(Bitmap bitmap) {
        int width = 0;
        int height = 0;

        if (getLayoutParams().width != 0) {
            width = getLayoutParams().width;
        } else if (getAttributeManager().has("width") || DisplayUtil.isLandscape() && getAttributeManager().has("lwidth")) {
            width = parseWidth(getAttributeManager().get("width", this));
        }

        if (getLayoutParams().height != 0) {
            height = getLayoutParams().height;
        } else if (getAttributeManager().has("height") || DisplayUtil.isLandscape() && getAttributeManager().has("lheight")) {
            height = parseHeight(getAttributeManager().get("height", this));
        }

        if (height == 0 && width == 0 && getParentContainer() != null && getParentContainer().getLayoutParams() != null) {
            width = getParentContainer().getLayoutParams().width;
            height = getParentContainer().getLayoutParams().height;
        }

        BitmapLoader scaler = new BitmapLoader(width, height);
        scaler.setBitmap(bitmap);

        return decodeBitmap(width, height, scaler);
    }

    /**
     * Default load: goes through the bitmap cache and samples at full size.
     */
    Bitmap loadBitmap(String path) {
        return loadBitmap(path, BitmapLoader.CacheMode.USE_CACHE, BitmapLoader.SampleMode.SAMPLE_FULLSIZE);
    }

    /**
     * The loader is sized to the parent when no attribute size applies, but decodeBitmap still
     * gets the attribute-derived values. With both at 0 it returns the loaded bitmap unscaled,
     * unless contain is set, which returns it unscaled anyway.
     */
    Bitmap loadBitmap(String path, BitmapLoader.CacheMode cacheMode, BitmapLoader.SampleMode sampleMode) {
        int width = 0;
        int height = 0;

        // the sizes are only parsed from the attributes when no layout size is set yet
        if (this.getLayoutParams().width == 0
                && (this.getAttributeManager().has("width") || DisplayUtil.isLandscape() && this.getAttributeManager().has("lwidth"))) {
            width = this.parseWidth(this.getAttributeManager().get("width", this));
        }

        if (this.getLayoutParams().height == 0
                && (this.getAttributeManager().has("height") || DisplayUtil.isLandscape() && this.getAttributeManager().has("lheight"))) {
            height = this.parseHeight(this.getAttributeManager().get("height", this));
        }

        int loaderWidth = width;
        int loaderHeight = height;
        // Unlike scaleBitmap, this dereferences getParentContainer() directly, so a parent
        // container is required here.
        if (height == 0 && width == 0 && getParentContainer().getLayoutParams() != null) {
            loaderWidth = getParentContainer().getLayoutParams().width;
            loaderHeight = getParentContainer().getLayoutParams().height;
        }

        BitmapLoader scaler = new BitmapLoader(loaderWidth, loaderHeight);
        // A path the asset resolver maps, or an existing file, is loaded without caching. Any
        // other path goes through loadCached with the caller's cache mode, for example a URL cache
        // key.
        String assetPath = new AssetResolver().resolve(path, this.getRootView());
        if(assetPath == null) {
            if(new File(path).exists()) {
                scaler.loadWithOptions(path, BitmapLoader.CacheMode.DO_NOT_CACHE, sampleMode);
            } else {
                scaler.loadCached(path, cacheMode, sampleMode);
            }
        } else {
            scaler.loadWithOptions(assetPath, BitmapLoader.CacheMode.DO_NOT_CACHE, sampleMode);
        }

        // scale the image against the proper dimensions and return it
        return decodeBitmap(width,height,scaler);
    }

    /**
     * Registers the base64png and base64jpg properties and loads the image attributes
     * (alt source, source, url, full path, asset, contain and suppress).
     */
    @Override
    public void loadAttributes() {
        // The base64png and base64jpg properties encode what the ImageView currently renders,
        // after matrix scaling, clipping and size, rather than the source bitmap. They return ""
        // when there is no image view.
        super.loadAttributes();
        PropertyMap.add(new StringProperty("base64png", Property.Access.ReadOnly) {
            @Override
            public String getValue() {
                if (WireImage.this.imageView == null) {
                    return "";
                } else {
                    // The drawing cache must be enabled and built before getDrawingCache; the
                    // bitmap is taken from it before caching is turned off again. For PNG the
                    // quality value of 100 has no effect, since PNG is lossless.
                    WireImage.this.imageView.setDrawingCacheEnabled(true);
                    WireImage.this.imageView.buildDrawingCache(true);
                    Bitmap b = Bitmap.createBitmap(WireImage.this.imageView.getDrawingCache());
                    WireImage.this.imageView.setDrawingCacheEnabled(false); // clear drawing cache
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    b.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    byte[] byteArray = baos.toByteArray();
                    return Base64.encodeToString(byteArray, Base64.NO_WRAP);
                }
            }
        });
        PropertyMap.add(new StringProperty("base64jpg", Property.Access.ReadOnly) {
            @Override
            public String getValue() {
                if (WireImage.this.imageView == null) {
                    return "";
                } else {
                    WireImage.this.imageView.setDrawingCacheEnabled(true);
                    WireImage.this.imageView.buildDrawingCache(true);
                    Bitmap b = Bitmap.createBitmap(WireImage.this.imageView.getDrawingCache());
                    WireImage.this.imageView.setDrawingCacheEnabled(false); // clear drawing cache

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    b.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    byte[] byteArray = baos.toByteArray();
                    return Base64.encodeToString(byteArray, Base64.NO_WRAP);
                }
            }
        });

        alt = getAttributeManager().get("altsource", this);
        source = getAttributeManager().get("source", this);
        url = getAttributeManager().get("url", this);
        fullpath = getAttributeManager().get("fullpath", this);

        // The asset goes through accept so the same path rules apply. setAsset there clears the
        // source and url just read above, so an asset attribute takes precedence over both.
        if(getAttributeManager().get("asset", this) != null)
            accept("asset", getAttributeManager().get("asset", this));

        contain = getAttributeManager().getBoolean("contain", this);
        suppressed = getAttributeManager().getBoolean("suppress", this);
        // Marked dirty so that the first buildLayout after the attributes are loaded starts a
        // load.
        markDirty();
    }


    /**
     * Each load path ends by queueing a layout, so the staged bitmap is picked up by a later
     * buildLayout pass.
     */
    synchronized void queueLayout() {
        ApplicationContext.getInstance().getSessionStore().queueLayout(this);
    }

    @Override
    public void buildLayout() {
        // Three states: a staged bitmap is sized and shown; otherwise needsLoad starts a load;
        // otherwise an image already shown only syncs the container size with it.
        super.buildLayout();

        // In landscape, widesource replaces source on every build.
        if (DisplayUtil.isLandscape()) {
            if (getAttributeManager().has("widesource")) {
                source = getAttributeManager().get("widesource", this);
            }
        }

        // A parent with a border-corner drawable passes on its border and corner settings.
        // Otherwise the image's own attributes apply, and their values are truncated to whole dp
        // before conversion: "4.7" gives dpToPx(4).
        if(getParentContainer().hasBorderCornerDrawable) {
            setHasBorderCornerDrawable(true);
            setBorderColor(getParentContainer().getBorderColor());
            setCornerRadius(getParentContainer().getCornerRadius());
            setBorderWidth(getParentContainer().getBorderWidth());
        } else {
            // apply border color/corner radius if present
            if(this.hasAttribute("bordercolor")) {
                setBorderColor(parseColor(this.getAttribute("bordercolor"), 0));
            }

            if(this.hasAttribute("cornerradius")) {
                setCornerRadius(DisplayUtil.dpToPx((int) Float.parseFloat(this.getAttribute("cornerradius"))));
            }

            if(this.hasAttribute("borderwidth")) {
                setBorderWidth(DisplayUtil.dpToPx((int) Float.parseFloat(this.getAttribute("borderwidth"))));
            }
        }

        // assetthumb is used as the url only when no url is set, and only on the load that a later
        // needsLoad pass starts.
        if (this.url == null || this.url.isEmpty()) {
            if (this.hasAttribute("assetthumb")) {
                // set a url to load
                this.url = this.getAttribute("assetthumb");
            }
        }

        if(pendingBitmap != null) {
            if(!suppressed) {
                // Re-queues while the image view has no size yet and returns without marking the
                // layout built. The counter is reset to 0 each time a new load starts.
                if (!this.hasExplicitSize() && this.retryCount <= 3) {
                    // the size is not known yet, so retry the layout up to 3 times
                    this.retryCount++;
                    ApplicationContext.getInstance().getSessionStore().queueLayout(this);
                    return;
                }
                // Sizes are read again from the attributes on each display, so that attribute
                // changes since the last load apply.
                this.height = this.getAttributeManager().get("height", this);
                this.width = this.getAttributeManager().get("width", this);
                this.lheight = this.getAttributeManager().get("lheight", this);
                this.lwidth = this.getAttributeManager().get("lwidth", this);
                Point size = this.computeSize(this.pendingBitmap);
                // The superclass setters are used so that the overrides do not also write to the
                // image view's current params and remap the matrix; the view gets new params on
                // the next line.
                super.setHeightInPixels(size.y);
                super.setWidthInPixels(size.x);
                this.imageView.setLayoutParams(new WireLayout.LayoutParams(size.x, size.y));
                // A corner radius wraps the image in a transparent, zero-elevation CardView for
                // rounded clipping, and FIT_XY replaces the MATRIX scale type set by computeSize.
                // removeAllViews also detaches the container's children, which the loop below
                // re-adds.
                if(getCornerRadius() > 0) {
                    removeAllViews();
                    CardView card = new CardView(WireFragment.activity);
                    card.setRadius(getCornerRadius());
                    card.setCardElevation(0);
                    card.setCardBackgroundColor(Color.TRANSPARENT);

                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    // Android throws IllegalStateException when adding a view that still has a
                    // parent, so the image view is detached first.
                    if (imageView.getParent() instanceof ViewGroup) {
                        ((ViewGroup) imageView.getParent()).removeView(imageView);
                    }
                    card.addView(imageView);
                    card.setLayoutParams(new WireLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    this.addView(card);
                }
                imageView.setAdjustViewBounds(false);
                imageView.setImageBitmap(this.pendingBitmap);
                // Cleared so that later builds do not redisplay it; a new load must stage another
                // bitmap.
                pendingBitmap = null;
                // re-add our children so they appear above the image
                for (WireContainer container : this.children) {
                    this.removeView(container);
                    this.addView(container);
                    ApplicationContext.getInstance().getSessionStore().finishContainer(container);
                }
            }

            // Also reached when suppressed: the container is marked built and the callback runs,
            // but the bitmap stays staged, so it is shown on the first build after suppression is
            // lifted, before any reload.
            Logger.infoFormat("Image", "Image %s is built.", this.getPath());
            setLayoutBuilt(true);
            if (loadedCallback != null) {
                loadedCallback.run();
                loadedCallback = null;
            }
        } else if (needsLoad) {
            // set the layout of this container to zero size so the automatic container
            // layout engine does not engage before our bitmap is loaded and resized.
            setLayoutParams(new WireLayout.LayoutParams(0, 0));
            // Nothing to load: alt becomes the source, or null, in which case loadSource only
            // fires the loaded callback. needsLoad stays true here, so each later build repeats
            // this step.
            if (source == null || source.trim().isEmpty()) {
                if (url == null || url.trim().isEmpty()) {
                    if (asset == null || asset.trim().isEmpty()) {
                        if (fullpath == null || fullpath.trim().isEmpty()) {
                            source = !StringUtils.isEmpty(alt) ? alt : null;
                            if(!suppressed)
                                loadSource();
                            retryCount = 0;
                            return;
                        }
                    }
                }
            }

            // Priority is source, then fullpath, then url, then asset. Suppression blocks only the
            // source and fullpath loads; url and asset still load.
            try {
                if (source != null) {
                    if(!suppressed)
                        loadSource();
                } else if (fullpath != null) {
                    this.source = fullpath;
                    if(!suppressed)
                        loadSource();
                } else if (url != null) {
                    urlPending = true;
                    loadUrl(url);
                } else if (asset != null) {
                    loadAsset();
                }
                needsLoad = false;
            } catch(RejectedExecutionException ree) {
                Logger.warn("Image", "Overran the task queue - resubmitting for later.");
                ApplicationContext.getInstance().getSessionStore().queueLayout(this);
                return;
            }
            // reset the retry count since we need to re-resize
            retryCount = 0;
        } else if (imageView.getDrawable() != null && imageView.getLayoutParams() != null) {
            this.setHeightInPixels(imageView.getLayoutParams().height);
            this.setWidthInPixels(imageView.getLayoutParams().width);
            setLayoutBuilt(true);
        }
    }

    /**
     * Does not mark the image dirty, so a reload waits for the next markDirty; a bitmap that is
     * already staged is shown on the next build.
     */
    public void unsuppress() {
        suppressed = false;
        getAttributeManager().set("suppress", "no");
    }

    public String getAlt() {
        return alt;
    }

    public String getFullpath() {
        return fullpath;
    }

    public ImageView getImageView() {
        return imageView;
    }

    String getSource() {
        return source;
    }

    String getUrl() {
        return url;
    }

    @Override
    public void applyOnLoad(Map<String, String> argumentMap) {
       if(argumentMap.containsKey("url")) {
           String url = argumentMap.get("url");
           if(url.isEmpty()) {
               // An empty url reapplies the current one; when that is null, setUrl does nothing.
               this.setUrl(this.url);
           } else {
               this.setUrl(url);
           }
            markDirty();
        } else if (argumentMap.containsKey("source")) {
           String source = argumentMap.get("source");
           if(source.isEmpty()) {
               Logger.warn("Image", "Empty source attribute passed in to <load>.");
               return;
           }
            setSource(source);
            markDirty();
        } else if (argumentMap.containsKey("asset")) {
           String asset = argumentMap.get("asset");
           if(asset.isEmpty()) {
               Logger.warn("Image", "Empty asset attribute passed in to <load>.");
               return;
           }
            if (asset.startsWith("/")) {
                setAsset(asset);
            } else {
                setAsset(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + asset);
            }
            markDirty();
        } else if(argumentMap.containsKey("onload")) {
           String onload = argumentMap.get("onload");
           if(onload.isEmpty()) {
               Logger.warn("Image", "Empty onload attribute passed in to <load>.");
               return;
           }
            this.getAttributeManager().set("onload",onload);
        } else if(suppressed) {
            suppressed = false;
            getAttributeManager().getAttributes().put("suppress", "no");
            markDirty();
        }
    }

    @Override
    public void applyLayoutSize(String height, String width, String lheight, String lwidth) {
        // Same landscape rule as computeSize: if either landscape value is set, both replace the
        // portrait pair.
        if (DisplayUtil.isLandscape() && (lwidth != null || lheight != null)) {
            height = lheight;
            width = lwidth;
        }
        applySize(height, width);
    }

    public void setAlt(String alt) {
        this.alt = alt;
    }

    /**
     * The attribute map and the fields are kept in step: setting an asset removes any source and
     * url from both.
     */
    void setAsset(String asset) {
        getAttributeManager().set("asset", asset);
        getAttributeManager().getAttributes().remove("source");
        getAttributeManager().getAttributes().remove("url");
        this.asset = asset;
        this.source = null;
        this.url = null;
    }

    /**
     * Decodes a base64 image, scales it to fit the image view and keeps it for the next layout.
     */
    void setBase64source(String base64source) {
        // Malformed base64 text makes Base64.decode throw IllegalArgumentException, which is not
        // caught here. Bytes that are not an image make decodeByteArray return null, which is
        // logged and ignored.
        byte[] decodedString = Base64.decode(base64source.getBytes(), Base64.DEFAULT);
        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        if (decodedByte == null) {
            Logger.warn("Image", "Invalid bitmap passed.");
            return;
        }
        // Fits the image to the image view's current layout size, e.g. a 200x100 view and a
        // 400x400 image give 100x100, and writes that size back to the view's params. A zero-sized
        // view gives scale 0, so createScaledBitmap throws and the error is logged.
        float scale = computeScale(decodedByte);
        imageView.getLayoutParams().width = (int)(decodedByte.getWidth() * scale);
        imageView.getLayoutParams().height = (int)(decodedByte.getHeight() * scale);
        try {
            decodedByte = Bitmap.createScaledBitmap(decodedByte,
                    (int)(decodedByte.getWidth() * scale),
                    (int)(decodedByte.getHeight() * scale), true);
            // Staged directly; the layout that accept queues then shows it.
            pendingBitmap = decodedByte;
        } catch (Exception e) {
            Logger.errorWithThrowable("Image", e, "Failed to create scaled bitmap from base64 image");
        }
    }

    public void setFullpath(String fullpath) {
        this.fullpath = fullpath;
    }

    /**
     * Keeps the image view's height, and the matrix once an image rect exists, in step with the
     * container's height.
     */
    @Override
    public void setHeightInPixels(int height) {
        imageView.getLayoutParams().height = height;

        if (imageRect != null) {
            applyMatrix(imageView.getLayoutParams().width, height);
        }

        super.setHeightInPixels(height);
    }

    /**
     * Only the latest callback is kept; it runs once and is then cleared.
     */
    public void setImageLoaded(Runnable loadedCallback) {
        this.loadedCallback = loadedCallback;
    }

    /**
     * Only stores the bitmap; it is shown at the next buildLayout.
     */
    void setImageView(Bitmap bitmap) {
        this.pendingBitmap = bitmap;
    }

    /**
     * A null source is ignored and leaves all state unchanged. Otherwise url and asset are cleared
     * from both the attributes and the fields.
     */
    void setSource(String source) {
        if (source == null) {
            return;
        }
        getAttributeManager().set("source", source);
        getAttributeManager().getAttributes().remove("url");
        getAttributeManager().getAttributes().remove("asset");
        this.source = source;
        this.url = null;
        this.asset = null;
    }

    /**
     * A null url is ignored. Otherwise source and asset are cleared, and urlPending is reset until
     * buildLayout starts the next URL load.
     */
    void setUrl(String url) {
        if (url == null) {
            return;
        }
        getAttributeManager().set("url", url);
        getAttributeManager().getAttributes().remove("source");
        getAttributeManager().getAttributes().remove("asset");
        this.url = url;
        this.source = null;
        this.asset = null;
        this.urlPending = false;
    }

    @Override
    public void setWidthInPixels(int width) {
        imageView.getLayoutParams().width = width;

        if (imageRect != null) {
            applyMatrix(width, imageView.getLayoutParams().height);
        }

        super.setWidthInPixels(width);
    }

    @Override
    public String getProperty(String name) {
        String value = super.getProperty(name);
        if (value != null) {
            return value;
        }

        return super.getProperty(name);
    }

    /**
     * Only replaces the field; the view is not added to or removed from this container's
     * hierarchy.
     */
    public void setImageView(ImageView imageView) {
        this.imageView = imageView;
    }

}
