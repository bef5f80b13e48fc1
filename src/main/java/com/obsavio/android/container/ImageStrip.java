package com.obsavio.android.container;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.ImageView;

import com.obsavio.android.container.view.WireLayout;

import app.nodes.AttributeManager;
import app.nodes.WireTask;
import app.property.ActionProperty;
import app.property.BooleanProperty;
import app.property.IntegerProperty;
import app.property.ListValidatedProperty;
import app.property.Property;
import app.property.StringProperty;
import app.util2.BitmapLoader;
import app.util2.Logger;
import app.util2.Timers;
import app.wire.WireFragment;

import java.util.Locale;
import java.util.Map;

/**
 * The <code>ImageStrip</code> control displays an animation that is made up of
 * a strip of numbered images. <br>
 * <br>
 * The following attributes apply:
 *
 * <ul>
 * <li>prefix - Prefix of the image file. For example 'cosmo' for cosmo1.png</li>
 * <li>filetype - The file extension to look for.</li>
 * <li>start - The first index in the series.</li>
 * <li>fps - Number of frames per second.</li>
 * <li>playonload - Automatically play when loaded?</li>
 * <li>unloadonplay - Unload the images from memory after playing?</li>
 * </ul>
 *
 */

public class ImageStrip extends WireImage {

    public ImageStrip(Context context) {
        super(context);
    }

    /*
     * FIELDS
     */

    // the animation frames.
    private AnimationDrawable frames;

    // the current frame of the animation.
    private int currentFrame;

    // load state
    private boolean loaded;

    // load state
    private boolean loading;

    // the last frame in the series.
    private int lastFrame;

    // holds the list of bitmaps buffered in memory.
    private SparseArray<Bitmap> bitmaps = new SparseArray<>();

    /**
     * Unloads the buffered frames.
     */
    @Override
    public void refreshDataSource() {
        // Unloading waits in the background until no load is running and any playing animation
        // reaches its last frame.
        FrameUnloadTask unloadTask = new FrameUnloadTask();
        unloadTask.executeOnThreadPool((Void[]) null);
    }

    /**
     * When we rotate the device, we need to make sure the dimensions are set
     * properly.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    @Override
    public void runDeviceRotateAction() {
        // reset
        resetView();

        // When frames are buffered, the still image is the start frame, or the last frame in
        // reverse. Otherwise the current frame is decoded at full size on the calling thread.
        if (isLoaded()) {
            // get the current frame.
            int i = PropertyMap
                    .getInt("start");

            Bitmap image;
            if (PropertyMap.getBoolean("reverse")) {
                image = bitmaps.get(lastFrame);
            } else {
                image = bitmaps.get(i);
            }
            setImageView(image);
        } else {
            Bitmap currentBitmap;
            currentBitmap = loadFrame(currentFrame,
                    BitmapLoader.SampleMode.SAMPLE_FULLSIZE);

            setImageView(currentBitmap);
        }

        super.runDeviceRotateAction();
    }

    /**
     * Plays a sequence of images.
     */
    @Override
    public void loadContainerType(AttributeManager mgr) {
        // Loops only when the "loops" attribute is present and true.
        if ("play".equalsIgnoreCase(mgr.getAttribute("type", this)))
            play(mgr.hasAttribute("loops") && mgr.getBoolean("loops", this));
    }

    /**
     * Loads this container's attributes, with extra parameters for
     * configuring the animation.
     */
    @Override
    public void loadAttributes() {

        // Prefix of the image file. For example 'cosmo' for cosmo1.png
        this.PropertyMap.add(new StringProperty("prefix", Property.Access.ReadWrite, "") {
            @Override
            public void setValue(String value) {
                super.setValue(value);
                // A new prefix restarts at the start frame and drops the buffered frames of the
                // old series.
                currentFrame = ImageStrip.this.PropertyMap.getInt("start");
                ImageStrip.this.refreshDataSource();
            }
        });


        // Frames per second: default 24, allowed 1–30. Frame duration is 1000 / fps in whole
        // milliseconds, e.g. 24 gives 41 ms and 30 gives 33 ms.
        this.PropertyMap.add(new IntegerProperty(
                "fps",
                Property.Access.ReadWrite,
                24,
                1,
                30));

        this.PropertyMap.add(new BooleanProperty("playonload", Property.Access.ReadOnly, false));
        this.PropertyMap.add(new BooleanProperty("unloadonplay", Property.Access.ReadOnly, false));

        this.PropertyMap.add(new BooleanProperty("suppress", Property.Access.ReadOnly, false));

        // Default 1, range 0–99999. The largest value still fits the five-digit padded file name.
        this.PropertyMap.add(new IntegerProperty("start", Property.Access.ReadWrite, 1, 0, 99999));
        this.PropertyMap.add(new ListValidatedProperty<FileType>("filetype", Property.Access.ReadWrite, FileType.PNG, FileType.values()) {
            @Override
            public void setValue(FileType value) {
                super.setValue(value);
                ImageStrip.this.refreshDataSource();
            }
        });

        this.PropertyMap.add(new BooleanProperty("contain", Property.Access.ReadWrite, false));
        this.PropertyMap.add(new BooleanProperty("reverse", Property.Access.ReadWrite, false));

        this.PropertyMap.add(new ActionProperty("onfinish", Property.Access.ReadOnly, this));
        this.PropertyMap.add(new ActionProperty("onload", Property.Access.ReadOnly, this));


        super.loadAttributes();

        // start from the first frame in the series.
        this.currentFrame = this.PropertyMap.getInt("start");

        suppressed = false;
    }

    /**
     * Builds the ImageStrip view, starts loading the frames in the background
     * if needed and sizes the view to the current frame.
     */
    @Override
    public void buildLayout() {
        // A load starts only when nothing is loaded or buffered and "suppress" is off. The current
        // frame is then decoded synchronously to size the view. Without a prefix no frame exists
        // and the size is left unchanged.
        super.buildLayout();

        // do we need to load the frames?
        if (!this.isLoaded() && this.bitmaps.size() == 0 && !PropertyMap.getBoolean("suppress")) {
            // start loading the frames in the background.
            this.loadFrames();
        }

        Bitmap currentBitmap = this.loadFrame(this.currentFrame, BitmapLoader.SampleMode.SAMPLE_FULLSIZE);
        if (currentBitmap == null)
            return;

        // With "suppress" on, frames are not loaded, so this still frame is what is shown.
        if (!this.isLoaded() && PropertyMap.getBoolean("suppress")) {
            this.imageView.setImageBitmap(currentBitmap);
            this.imageView.setBackgroundDrawable(null);
        }

        Point pixelSize = computeSize(currentBitmap);

        // set the height on the wire node.
        setHeightInPixels(pixelSize.y);
        setWidthInPixels(pixelSize.x);

        this.imageView.setLayoutParams(new WireLayout.LayoutParams(pixelSize.x, pixelSize.y));
        this.imageView.setAdjustViewBounds(false);
    }

    /**
     * Need to do this so that we can load the viewable bitmap and also any
     * attributes.
     */
    @Override
    public void applyOnLoad(Map<String, String> options) {
        // Options are applied through accept before loading, so a new prefix or filetype is used.
        // The call then blocks until the load task completes, unless a load is already running.
        super.applyOnLoad(options);

        for (String key : options.keySet()) {
            this.accept(key, options.get(key));
        }
        // Setting a prefix or filetype queued the unload of the old frames, so they no longer
        // count as loaded and the load below reads the new series.
        if (options.containsKey("prefix") || options.containsKey("filetype"))
            this.setLoaded(false);

        if (!this.isLoading()) {
            // load the frames and wait until they are loaded
            FrameLoadTask loadTask = new FrameLoadTask();
            loadTask.executeOnThreadPool(new Void[]{null});
            loadTask.awaitCompletion();
        }

        // make sure we set the image when we're done loading the other
        // attributes.
        if (this.PropertyMap.getBoolean("playonload")) {
            this.currentFrame = this.PropertyMap.getInt("start");
        }
    }

    /**
     * Waits while the frames are loading or the animation has not reached its
     * last frame. This method is called as a task in the background.
     */
    void animateFrames() {
        if (this.frames == null || this.frames.getNumberOfFrames() <= 0) {
            while (isLoading()) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    Logger.error("ImageStrip", "Interrupted.");
                }
            }
            return;
        }

        synchronized (this.frames) {
            while (isLoading() || (isLoaded() && this.frames.getCurrent() != this.frames.getFrame(this.frames.getNumberOfFrames() - 1))) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    // The interrupt is only logged. The loop keeps waiting and the interrupt flag
                    // stays cleared.
                    Logger.error("ImageStrip", "Interrupted.");
                }
            }
        }
    }

    /**
     * @param frameNumber
     * @return a bitmap for the provided frame number.
     */
    Bitmap loadFrame(int frameNumber, BitmapLoader.SampleMode sampleMode) {
        Bitmap currentBitmap = null;
        String prefix = this.getProperty("prefix");
        if (prefix == null || prefix.isEmpty()) {
            return null;
        }

        String fileExtension = this.getProperty("filetype");
        // Lowercasing with Locale.US keeps the extension independent of the device locale.
        String fname = String.format(Locale.US, "%s%d.%s", prefix, frameNumber, fileExtension.toLowerCase(Locale.US));
        String fname2 = String.format(Locale.US, "%s%05d.%s", prefix, frameNumber, fileExtension.toLowerCase(Locale.US));

        BitmapLoader.CacheMode cacheMode = BitmapLoader.CacheMode.DO_NOT_CACHE;

        currentBitmap = this.loadBitmap(fname, cacheMode, sampleMode);
        if (currentBitmap == null) {
            // check for padded numbers
            currentBitmap = this.loadBitmap(fname2, cacheMode, sampleMode);
        }

        return currentBitmap;
    }

    /**
     * Synchronized so flags written by the load task are seen on other threads.
     */
    synchronized boolean isLoaded() {
        return this.loaded;
    }

    synchronized boolean isLoading() {
        return this.loading;
    }

    /**
     * Builds the {@link AnimationDrawable}.
     */
    void buildAnimation() {
        if (TextUtils.isEmpty(this.getProperty("prefix"))) {
            Logger.error("ImageStrip", "The <imagestrip> tag requires the `prefix` attribute to be set.");
            return;
        }

        this.frames = new AnimationDrawable();

        synchronized (this.frames) {
            int frameDuration = 1000 / (Integer) this.PropertyMap.getInt("fps");

            int startFrame = this.PropertyMap.getInt("start");

            if (this.PropertyMap.getBoolean("reverse") == true) {
                // we make this run backwards
                for (int frame = this.lastFrame; frame >= startFrame; frame--) {
                    this.addFrame(frame, frameDuration);
                }
            } else {
                for (int frame = startFrame; frame <= this.lastFrame; frame++) {
                    this.addFrame(frame, frameDuration);
                }
            }

            // replace the existing image view before showing the animation.
            this.resetView();

            // Clears the bitmap so only the animated background is visible.
            this.imageView.setImageBitmap(null);

            this.imageView.setBackgroundDrawable(this.frames);
        }
    }

    synchronized void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    synchronized void setLoading(boolean loading) {
        this.loading = loading;
    }

    /**
     * Adds a new frame to the animation.
     *
     * @param frame
     * @param duration
     */
    void addFrame(int frame, int duration) {
        Bitmap frameBitmap = this.bitmaps.get(frame);

        if (frameBitmap != null) {
            BitmapDrawable bitmapDrawable = new BitmapDrawable(WireFragment.getCurrentActivity().getResources(), frameBitmap);
            this.frames.addFrame(bitmapDrawable, duration);
        } else {
            Logger.warnFormat("ImageStrip", "Couldn't load frame %d: null bitmap found in frames buffer.", frame);
        }
    }

    /**
     * Loads all of the frames into memory as {@link Bitmap}s.
     */
    void loadFrames() {
        if (this.isLoaded() == true) {
            return;
        }

        FrameLoadTask loadTask = new FrameLoadTask();
        loadTask.executeOnThreadPool((Void[]) null);
    }

    /**
     * Plays the animation. If this is called before the animation is finished
     * loading, this only logs a warning.
     */
    public void play(boolean loops) {
        if (!this.isLoaded() || this.isLoading()) {
            Logger.warnFormat("ImageStrip", "Tried to play an imagestrip that hadn't been loaded yet: %s", this.getPath());
            return;
        }

        Logger.infoFormat("ImageStrip", "Playing imagestrip: %s", this.getPath());

        // rebuild the frames.
        this.buildAnimation();

        this.frames.setOneShot(!loops);
        this.frames.start();

        // do we need to run an onfinish action?
        if (this.PropertyMap.getValue("onfinish") != null) {
            /*
             * Start a background thread to keep track of when the animation is
             * done playing and then run the onfinish action.
             */
            FrameAnimationTask playingTask = new FrameAnimationTask();
            playingTask.executeOnThreadPool(new Void[0]);
        }

        // do we need to unload the frames now?
        if (this.PropertyMap.getBoolean("unloadonplay")) {
            FrameUnloadTask unloadTask = new FrameUnloadTask();
            unloadTask.executeOnThreadPool((Void[]) null);
        }
    }

    /**
     * Returns this view back to a blank slate so that it can redraw itself.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    void resetView() {
        this.removeAllViews();
        this.imageView = null;
        this.imageView = new ImageView(WireFragment.getCurrentActivity());
        this.imageView.setLayoutParams(new WireLayout.LayoutParams(WireLayout.LayoutParams.MATCH_PARENT, WireLayout.LayoutParams.MATCH_PARENT));

        this.addView(this.imageView);
    }

    /**
     * Loads the frames in the background.
     */
    class FrameLoadTask extends WireTask<Void, Void, Void> {

        // whether another task was loading the frames when this one ran.
        private volatile boolean busy;

        @Override
        protected Void runInBackground(Void... params) {
            synchronized (ImageStrip.this) {
                if (ImageStrip.this.isLoaded() || ImageStrip.this.isLoading()) {
                    busy = ImageStrip.this.isLoading();
                    return null;
                }
                ImageStrip.this.setLoading(true);
            }

            Bitmap currentBitmap;

            // initialize the bitmaps
            ImageStrip.this.bitmaps = new SparseArray<Bitmap>();

            int startFrame = ImageStrip.this.PropertyMap.getInt("start");

            Timers.Timer2 timer = Timers.start("Loading imagestrip %s frames...", ImageStrip.this.getPath());
            // get the current frame.
            int currentFrame = startFrame;

            // MATCH_PARENT and WRAP_CONTENT are negative, so their product stays small and frames
            // load at full size.
            int area = 0;
            if (ImageStrip.this.getLayoutParams() != null) {
                area = ImageStrip.this.getLayoutParams().height * ImageStrip.this.getLayoutParams().width;
            }


            synchronized (ImageStrip.this.bitmaps) {

                while (true) {

                    BitmapLoader.SampleMode sampleMode = BitmapLoader.SampleMode.SAMPLE_FULLSIZE;
                    // Above 25,000 pixels, e.g. 200 × 200 = 40,000, frames are sampled at half
                    // size. Once a frame is decoded at full size, its area decides.
                    if (area > 100 * 250) {
                        sampleMode = BitmapLoader.SampleMode.SAMPLE_HALFSIZE;
                    }

                    currentBitmap = ImageStrip.this.loadFrame(currentFrame, sampleMode);

                    // have we exceeded the last frame number?
                    if (currentBitmap == null) {
                        ImageStrip.this.lastFrame = currentFrame - 1;
                        break;
                    }


                    Logger.infoFormat("ImageStrip", "Loaded frame number %d at %dw x %dh.", currentFrame, currentBitmap.getWidth(), currentBitmap.getHeight());

                    if (ImageStrip.this.bitmaps != null) {
                        ImageStrip.this.bitmaps.append(currentFrame, currentBitmap);
                    }

                    if (sampleMode == BitmapLoader.SampleMode.SAMPLE_FULLSIZE) {
                        area = currentBitmap.getWidth() * currentBitmap.getHeight();
                    }

                    currentFrame++;

                }

                // The first and last frames are reloaded at full size, because they serve as still
                // images before and after playing.
                ImageStrip.this.bitmaps.put(startFrame, ImageStrip.this.loadFrame(startFrame, BitmapLoader.SampleMode.SAMPLE_FULLSIZE));
                currentBitmap = ImageStrip.this.loadFrame(ImageStrip.this.lastFrame, BitmapLoader.SampleMode.SAMPLE_FULLSIZE);
                ImageStrip.this.bitmaps.put(ImageStrip.this.lastFrame, currentBitmap);
            }

            timer.stop();
            return null;
        }

        /**
         * The flags are set before running onload and play, because play refuses to start while
         * not loaded or still loading.
         */
        @Override
        protected void onResult(Void result) {
            if (busy) {
                return;
            }

            // mark the load as complete
            setLoaded(true);
            setLoading(false);

            ((ActionProperty) PropertyMap.get("onload")).executeAction();



            int startFrame = ImageStrip.this.PropertyMap.getInt("start");


            if (ImageStrip.this.PropertyMap
                    .getBoolean("playonload") == true) {
                // With playonload, currentFrame becomes the frame the one-shot animation ends on.
                // Without it, it becomes the frame the animation starts on.
                currentFrame = ImageStrip.this.PropertyMap
                        .getBoolean("reverse") ? startFrame : ImageStrip.this.lastFrame;

                ImageStrip.this.play(false);
            } else {
                currentFrame = ImageStrip.this.PropertyMap
                        .getBoolean("reverse") ? ImageStrip.this.lastFrame : startFrame;

                // Loaded is already true, so this resizes the view without starting another load.
                ImageStrip.this.buildLayout();


                Bitmap currentBitmap = bitmaps.get(currentFrame);
                if (currentBitmap != null) {
                    ImageStrip.this.imageView.setImageBitmap(currentBitmap);
                } else {
                    Logger.infoFormat("ImageStrip", "Couldn't load placeholder frame %d after loading animation.", currentFrame);
                }

            }
        }
    }

    /**
     * Waits for the animation to finish in the background, then runs onfinish.
     */
    class FrameAnimationTask extends WireTask<Void, Void, Void> {

        @Override
        protected Void runInBackground(Void... params) {
            animateFrames();
            return null;
        }

        @Override
        public void onResult(Void dummy) {
            ((ActionProperty) ImageStrip.this.PropertyMap.get("onfinish")).executeAction();
        }
    }

    /**
     * Unloads a set of images: the frames buffered when the task was made. A load that starts
     * later replaces the buffer, and its frames are kept.
     */
    class FrameUnloadTask extends WireTask<Void, Void, Void> {

        private final SparseArray<Bitmap> buffered = bitmaps;

        @Override
        protected Void runInBackground(Void... params) {
            animateFrames();

            return null;
        }

        @Override
        protected void onResult(Void result) {
            if (ImageStrip.this.bitmaps != buffered) {
                return;
            }

            if (ImageStrip.this.isLoaded()) {
                Logger.infoFormat("ImageStrip", "Unloading animation for imagestrip %s.", ImageStrip.this.getPath());
                ImageStrip.this.frames = null;

                // figure out the last frame we're on.
                int lastFrame = Math.max(ImageStrip.this.lastFrame, ImageStrip.this.PropertyMap.getInt("start"));
                ImageStrip.this.resetView();

                if (ImageStrip.this.PropertyMap.getBoolean("reverse")) {
                    ImageStrip.this.currentFrame = ImageStrip.this.PropertyMap.getInt("start");
                } else {
                    ImageStrip.this.currentFrame = lastFrame;
                }

                // Get the current bitmap as the view image
                Bitmap currentBitmap = bitmaps.get(ImageStrip.this.currentFrame);

                if (currentBitmap != null) {
                    ImageStrip.this.imageView.setImageBitmap(currentBitmap);
                } else {
                    Logger.warnFormat("ImageStrip", "Couldn't load placeholder frame %d after unloading animation.", ImageStrip.this.currentFrame);
                }

                // drop the buffered bitmaps.
                synchronized (ImageStrip.this.bitmaps) {
                    ImageStrip.this.bitmaps = new SparseArray<>();
                }
                ImageStrip.this.lastFrame = 0;
            }

            ImageStrip.this.setLoaded(false);
        }
    }

    /**
     * The constant names, lowercased, are used as file extensions.
     */
    protected enum FileType {
        JPG, PNG
    }
}
