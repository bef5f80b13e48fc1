package com.brinetia.mobileclient.screens;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.appmain.MCActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import app.cache.SessionTracer;
import app.cache.StorageLocation;
import app.core2.CaptureSize;
import app.dialog.FullWidthDialogFragment;
import app.drawing.FileStore;
import app.flow.CaptureImageItem;
import app.language.LanguageManager;

import util.ServiceRegistry;
import util.StringUtils;

import session.ErrorCode;
import session.ClientSession;

/**
 * Screen for controlling the process of acquiring or selecting an image and
 * storing it on the device.
 * 
 *
 */
@SuppressLint("Wakelock")
public class CaptureImageScreen extends MCActivity {

    // A static variable to contain the density
    public static double density = 1.0;

    /**
     * Set from the "FileName" extra in onCreate; writeImageToDisk builds the output path from it.
     */
    String           fileName = new String();

    private boolean  flashOn = false;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Stored in the "MyPrefs" file, so the flash choice persists across launches.
     */
    private static String flashPrefKey = "Flash_Light_On_OFF";

    private CaptureSize imageSize = null;
    private CaptureImageItem.ImageSource imageSource = CaptureImageItem.ImageSource.CAMERA;
    private Uri imageUri = null;
    private BitmapFactory.Options decodeOptions = null;

    private ImageView previewView, flashView;

    /**
     * Finds the first supported picture size that has the aspect ratio of the maximum capture size
     * and does not exceed the pixel count of the requested image size.
     *
     * @return the matching size, or null if there is none
     */
    private Camera.Size findClosestPictureSize(List<Camera.Size> supportedSizes) {

        double elementArea;               // holds the pixel count of a supported image size.
        // The product is computed in int before the widening, e.g. 1024 x 768 gives 786432.
        double targetArea = imageSize.getWidth() * imageSize.getHeight();
        
        // Find supported values that are smaller or equal to image size target.   
        Camera.Size element = null;
        // A precision of one significant digit makes the aspect match coarse. 4:3 (1.33) and 5:4
        // (1.25) both round to 1, and 16:9 (1.78) and 3:2 (1.5) both round to 2.
        MathContext precision = new MathContext(1, RoundingMode.HALF_UP);
        BigDecimal targetAspectBd = new BigDecimal(((double) CaptureSize.max.getWidth()) / ((double) CaptureSize.max.getHeight()), precision);
        BigDecimal elementAspectBd;
        
        Iterator<Camera.Size> csit = supportedSizes.iterator();

        // The first match in the camera's list order is returned, not the largest one that fits.
        while (csit.hasNext()) {
            element = csit.next();
            elementAspectBd = new BigDecimal(((double) element.width / (double) element.height), precision);


            // Only a small set of image sources can be used since the overlay can only support image sizes that have the same aspect ratio as the max image dimensions.
            if (0 == elementAspectBd.compareTo(targetAspectBd)) {
                elementArea = (element.width * element.height);

                // under input target pixel count.
                if (elementArea <= targetArea) {
                    break;
                }
            }
            
            // Reset so that a loop that ends without a break returns null.
            element = null;
        }
        
        return element;
    }

    Camera camera;

    byte[] pictureData;
    
    Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] imageData, Camera paramCamera) {
            // After a picture the preview stays stopped until "Restart Camera" restarts it.
            pictureData = imageData;
            // can only enable the OK button once a photo has been taken.
            okButton.setEnabled(true);
            // can't take more photos once a photo has been taken.
            captureButton.setEnabled(false);
        }
    };

    Camera.PictureCallback noopPictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] imageData, Camera paramCamera) {
        }
    };

    LinearLayout previewLayout;
    Camera.Parameters cameraParameters;

    Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
        }
    };

    Button okButton;

    Button cancelButton;

    Button captureButton;

    private void applyPictureSize() {
        if (imageSize != null) {
            List<Camera.Size> supportedSizes = camera.getParameters().getSupportedPictureSizes();

            // Camera.Size compares by width and height, so contains finds an equal size even
            // though this is a new object.
            Camera.Size targetSize = camera.new Size(imageSize.getWidth(), imageSize.getHeight());

            if (supportedSizes.contains(targetSize)) {
                ServiceRegistry.logger.logError(3, "Picture Size bieng modified as" + targetSize.width + "x" + targetSize.height, null);
            }
            else {
                // If the target is not supported find the next smaller supported size. With none,
                // the camera keeps its current picture size.
                targetSize = findClosestPictureSize(supportedSizes);
                ServiceRegistry.logger.logError(3, "Picture Size not supported. Getting close match  ", null);
            }
            // This only changes the pending parameters. They reach the camera at the next
            // setParameters call.
            if (targetSize != null) {
                cameraParameters.setPictureSize(targetSize.width, targetSize.height);
            }
        }
    }

    private void applyCameraRotation() {
        int rotation = getCameraOrientation();
        // The same angle is used for the saved JPEG and for the preview display.
        cameraParameters.setRotation(rotation);
        camera.setDisplayOrientation(rotation);
    }

    private void applyFlashMode(boolean flashOn) {
        if (flashOn) {
            cameraParameters.setFlashMode (Camera.Parameters.FLASH_MODE_ON);
        }
        else {
            cameraParameters.setFlashMode (Camera.Parameters.FLASH_MODE_OFF);
        }

        // Quality is set again here because setParameters pushes every pending parameter,
        // including the picture size.
        cameraParameters.setJpegQuality(80);

        camera.setParameters(cameraParameters);
    }

    /********************/
    /* Core Handlers    */
    /********************/
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.equals(okButton)) {
                // The camera is released before saving. The photo bytes are already held in
                // pictureData.
                releaseCamera();
                saveImageInBackground();
            }
            else if (v.equals(cancelButton)) {
                releaseCamera();
                // Result 2 means cancelled; a gallery pick that did not succeed reports the same
                // code.
                setResult(2);
                finish();
            }
            else if (v.equals(captureButton)) {
                // The button is disabled first so a second tap cannot call takePicture again
                // before pictureCallback has run.
                captureButton.setEnabled(false);
                // Only the JPEG callback keeps data; the raw callback is a no-op.
                camera.takePicture(shutterCallback, noopPictureCallback, pictureCallback);
            }
        }
    };

    /*******************************/
    /*  Helper Callback Methods    */
    /*******************************/

  /**
   * Helper method to retrieve camera rotation degree by device's current orientation
   * 
   * @return camera rotation degrees
   */
  private int getCameraOrientation()
  {
      int degrees = 0;
      int rotation = 0;
      Camera.CameraInfo info = new Camera.CameraInfo();
      Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, info);

      rotation = getDeviceRotation();

      switch (rotation)
      {
      case Surface.ROTATION_0:
          degrees = 0;
          break;
      case Surface.ROTATION_90:
          degrees = 90;
          break;
      case Surface.ROTATION_180:
          degrees = 180;
          break;
      case Surface.ROTATION_270:
          degrees = 270;
          break;
      }

      // Adding 360 keeps the result non-negative. With a sensor orientation of 90: ROTATION_0
      // gives 90, and ROTATION_270 gives (90 - 270 + 360) % 360 = 180.
      return (info.orientation - degrees + 360) % 360;
  }

  /**
   * Get the current device rotation.
   * 
   * @return int the rotation value. The rotation is headed clockwise.
   */
  private int getDeviceRotation()
  {
      // This uses AppMain.currentActivity rather than this screen, so that activity must be set.
      WindowManager windowManager = ( WindowManager ) AppMain.currentActivity.getSystemService(Context.WINDOW_SERVICE);
      Display display = windowManager.getDefaultDisplay();
      return display.getRotation();
  }

  /**
   * Surface that shows the camera preview.
   * 
   */
  class PreviewSurface extends SurfaceView implements SurfaceHolder.Callback {

    SurfaceHolder holder;

    PreviewSurface(Context context) {
        super(context);
        holder = getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    //---------------------------|
    //--INTERFACE IMPLEMENTCODE--|
    //---------------------------|
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            cameraParameters.setJpegQuality(80);
            // Call for continuous focus
            setContinuousFocus();
            applyPictureSize();
            // On any failure the camera is released and set to null. Later surface callbacks then
            // fail into their own catch.
            camera.setPreviewDisplay(holder);
            captureButton.setEnabled(pictureData == null);

        } catch (Exception ex) {
            ServiceRegistry.logger.logError(1, getClass().getName() + ": Error setting up camera surface", ex);
            closeCamera();
            captureButton.setEnabled(false);
        }

    }

    //---------------------------|
    //--INTERFACE IMPLEMENTCODE--|
    //---------------------------|
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        try {
            // Rotation is recomputed on every surface change, before the preview starts.
            applyCameraRotation();
            camera.setParameters(cameraParameters);
            camera.startPreview();
        } catch (Exception ex) {
            closeCamera();
        }
    }

    //---------------------------|
    //--INTERFACE IMPLEMENTCODE--|
    //---------------------------|
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
  }

  /**
   * Helper method to fetch the Image from the device gallery.
   * The result is handled in {@code onActivityResult}.
   *
   */
  private void pickImageFromGallery() {
      // Pick image from Gallery

      Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
      // Request code 2 is the one onActivityResult checks for.
      startActivityForResult (photoPickerIntent, 2);
  }

  /**
   * Loads the selected image and scales it down to fit the requested image size, keeping its aspect ratio.
   *
   * @return the bitmap, or null if it could not be loaded
   */
  private Bitmap loadResizedBitmap(){
      try {
          if (imageSize != null && imageUri != null) {

              int targetHeight = imageSize.getHeight();
              int targetWidth = imageSize.getWidth();

              InputStream imageStream = getContentResolver().openInputStream(imageUri);
              // Decoding fills outWidth and outHeight in decodeOptions. Those options are only
              // created in setupViews for CAMERA_ROLL.
              Bitmap bmp = BitmapFactory.decodeStream(imageStream, null, decodeOptions);
              imageStream.close();

              int ht = decodeOptions.outHeight;
              int wt = decodeOptions.outWidth;

              // An image that already fits inside the target is returned unscaled.
              if (ht <= targetHeight && wt <= targetWidth) {
                  return bmp;
              }

              int bmpHeight;
              int bmpWidth;

              if (wt > targetWidth) {
                  bmpWidth = targetWidth;
                  // Width is fitted first and then height. Target 1024 x 768 with an image of 4000
                  // x 3000 gives 1024 x 768. The division truncates.
                  bmpHeight = targetWidth * ht / wt;
              } else {
                  bmpWidth = wt;
                  bmpHeight = ht;
              }

              // A tall image is fitted by height. Target 1024 x 768 with an image of 1000 x 2000
              // gives 384 x 768.
              if (bmpHeight > targetHeight) {
                  bmpWidth = targetHeight * wt / ht;
                  bmpHeight = targetHeight;
              }

              String msg = String.format(Locale.US, "Original Image is %d X %d . Target is %d X %d .", wt, ht, bmpWidth, bmpHeight);
              ServiceRegistry.logger.logError(3, msg, null);
              // Scaling is done without filtering.
              return Bitmap.createScaledBitmap(bmp, bmpWidth, bmpHeight, false);
          }
      }
      catch (Exception e) {
          AppMain.controller.appState.setError(ErrorCode.UnknownError, e.getMessage());
          ServiceRegistry.logger.logError(1, "Error in resizeImageBasedOnSelection", e);
          AppMain.controller.logger.traceFormatted(SessionTracer.TraceCategory.File, "Error in resizeImageBasedOnSelection : %s", e.getMessage());

      }
      // Null when imageSize or imageUri is unset, or after a failure that was reported above.
      return null;
  }

  /**
   * Writes the image to disk in the background, then sets the result and finishes the screen.
   * 
   */
  private void saveImageInBackground() {

      new AsyncTask<Void, Void, Boolean>(){
          ProgressDialog progressDialog = null;

          @Override
          protected void onPreExecute() {
              // The dialog is shown on the UI thread before the write starts in the background.
              progressDialog = ProgressDialog.show(CaptureImageScreen.this, null, null);
              progressDialog.setContentView(new ProgressBar(CaptureImageScreen.this));
          }

          @Override
          protected Boolean doInBackground(Void... params) {
              return writeImageToDisk();
          }

          @Override
          protected void onPostExecute(Boolean rc) {
              if (progressDialog != null && progressDialog.isShowing()) {
                  progressDialog.dismiss();
              }
              // Result 1 means saved and 3 means the write failed; the screen finishes in both
              // cases.
              if (rc) {
                  setResult(1);
              }
              else {
                  setResult(3);
              }
              finish();
          }
      }.execute();
  }

    /**
    * this method will update the flash light icon depending on whether {@code status} is true or false 
    * 
    */
  private void updateFlashIcon(boolean status) {
      if(status){
          flashView.setImageResource(R.drawable.flashlight_on_foreground);
      }else{
          flashView.setImageResource(R.drawable.flashlight_off_foreground);
      }

  }

    /**
    * this method will check if the device supports continuous focus when taking photos, if it is supported, then we set that focus mode.
    * 
    */
  private void setContinuousFocus()
  {
      if (cameraParameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
          cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
      }
  }

    /**
    * Inflates the layout and sets up the buttons and image views.
    * 
    */
  private void setupViews()
  {
      Button button;
      RelativeLayout controlBar;

      // setupViews runs again on every configuration change. The buttons are rebound to the new
      // views, so OK starts disabled again.
      setTheme(android.R.style.Theme_Black);

      // Inflate the layout
      setContentView(R.layout.image);

      controlBar = (RelativeLayout) findViewById(R.id.innerBar);

      //--OK
      button = (Button) findViewById(R.id.ok);
      button.setText(LanguageManager.getString(0, "OK"));
      okButton = button;//--for later reference...
      okButton.setEnabled(false);// set the button to disabled on initial view setup

      //--CANCEL
      button = (Button) findViewById(R.id.cancel);
      button.setText(LanguageManager.getString(0, "Cancel"));
      cancelButton = button;//--for later reference...

      okButton.setOnClickListener(clickListener);
      cancelButton.setOnClickListener(clickListener);

      //--CAPTURE
      button = (Button) findViewById(R.id.captureImage);
      button.setText("Snapshot");
      button.setOnClickListener(clickListener);
      captureButton = button;//--for later reference...

      //--PREVIEW
      previewView = (ImageView) findViewById(R.id.preview);
      //--FLASHLIGHT
      flashView = (ImageView) findViewById(R.id.flashLight);

      // In gallery mode the camera controls are hidden and the chosen image is shown instead.
      if (imageSource == CaptureImageItem.ImageSource.CAMERA_ROLL) {
          controlBar.setVisibility(View.GONE);
          previewView.setVisibility(View.VISIBLE);

          // Init Options.
          decodeOptions = new BitmapFactory.Options();
      }
  }

    /**
    * this method will show the preview of the camera on the device's screen
    * 
    */
  private void setupPreview()
  {
      //--frame for image being picked up by the camera
      PreviewSurface preview = new PreviewSurface(AppMain.appContext);

      //--here is where the preview comes from
      preview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

      preview.setPadding(5, 5, 5, 5);

      previewLayout = (LinearLayout) findViewById(R.id.previewLayout);

      // Old children are removed first because this runs on every onResume and configuration
      // change; otherwise preview surfaces would pile up.
      previewLayout.removeAllViews();
      previewLayout.addView(preview);
      preview.requestLayout();
  }

    /**
    * this method will release the camera if there is one
    * 
    */
  public void releaseCamera()
  {        
      // The field is cleared so a second release call does nothing.
      if(camera != null){
          camera.release();
          camera = null;
      }
  }

    /**
    * this method will load the image needed based on the uri passed to it.
    * 
    */
  public Bitmap loadBitmapFromUri(Uri uri){
      Bitmap bitmap = null;
      try {
          // The image is loaded at full size for the preview only; any failure gives null.
          bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
      }
      catch (Exception e){
          return null;
      }
      return bitmap;
  }

    /**
    * this method will release the Camera if there is one and set the camera variable to null
    * 
    */
  public void closeCamera(){
      if(camera != null){
          camera.release();
          camera = null;
      }
  }
  /**
   * {@inheritDoc}
   * 
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // From the gallery
      if (resultCode == RESULT_OK && requestCode == 2) {
          Bitmap bitmap = loadBitmapFromUri(data.getData());
          previewView.setImageBitmap(bitmap);
          // imageUri must be set before the save starts, because loadResizedBitmap reads it.
          imageUri = data.getData();
          saveImageInBackground();
      }
      else {
          // Any other result, or any other request code, is treated as a cancel.
          setResult(2);
          finish();
      }
  }

  private boolean writeImageToDisk()
  {
      ClientSession session = ServiceRegistry.logger.getClientSession();
      // The path comes from the logger's session and fileName in LOCAL storage.
      File imageFile = new File(FileStore.getFullPath (session, fileName, StorageLocation.LOCAL));
      //--create the folders here...
      File parent = imageFile.getParentFile();

      if (!parent.exists()) {
          // The result of mkdirs is not checked; a folder that could not be made shows up as
          // FileNotFoundException below.
          parent.mkdirs();
      }

      try {
          FileOutputStream fout = new FileOutputStream(imageFile);
          try {
              if (imageSource == CaptureImageItem.ImageSource.CAMERA_ROLL) {
                  Bitmap bitmap = loadResizedBitmap();
                  if (bitmap == null) { fout.close(); imageFile.delete(); return false ; }
                  // Gallery images are re-encoded at quality 70, while camera shots were already
                  // taken as JPEG at quality 80.
                  bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fout);
                  bitmap.recycle();
              } else {
                  // Camera bytes are already JPEG and are written unchanged.
                  fout.write(pictureData, 0, pictureData.length);
              }
              fout.close();
              return true;
          }
          catch (IOException ex) {
              ServiceRegistry.logger.logError(1, getClass().getName() +": Error writing Image file to disk", ex);
              try { fout.close(); } catch (IOException ignored) { }
              imageFile.delete();
              return false;
          }
      } catch (FileNotFoundException ex) {
          ServiceRegistry.logger.logError(1, getClass().getName() + ":FileNotFoundException writeImageToDisk ", ex);
          return false;
      }
  }

  /**
   * {@inheritDoc}
   * 
   */
  @Override
  public void onBackPressed()
  {
      // Back reports RESULT_OK, which differs from the 1, 2 and 3 codes used elsewhere.
      setResult(RESULT_OK);
      finish();
      super.onBackPressed();
  }

  /**
   * {@inheritDoc}
   * 
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
      if (camera != null) {
          // The preview is stopped before its views are removed and rebuilt.
          camera.stopPreview();
      }
      ViewGroup parent = (ViewGroup) findViewById(R.id.camera_container);
      parent.removeAllViews();
      super.onConfigurationChanged(newConfig);
      setupViews();
      if (pictureData != null) {
          okButton.setEnabled(true);
          captureButton.setEnabled(false);
      }
      // The flash icon is restored from the field, since the new views start without it.
      updateFlashIcon(flashOn);
      setupPreview();
  }

  /**
   * {@inheritDoc}
   * 
   */
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
      super.onCreate(savedInstanceState);

      // requestWindowFeature has to be called before setContentView, which runs in setupViews.
      requestWindowFeature(Window.FEATURE_NO_TITLE);

      getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

      prefs = getApplicationContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
      prefsEditor = prefs.edit();
      // get saved value
      flashOn = prefs.getBoolean(flashPrefKey, false);

      // The extras bundle must be present, and "FileName" is expected.
      Bundle b = getIntent().getExtras();
      fileName = b.getString("FileName");
      String sImageSize = b.getString("ImageSize", null);
      if (!StringUtils.isEmpty(sImageSize)) {
          // valueOf throws for any name that is not in the enum.
          imageSize = CaptureSize.valueOf(sImageSize);
      }
      String sImageSource = b.getString("ImageSource", null);
      if (!StringUtils.isEmpty(sImageSource)) {
          imageSource = CaptureImageItem.ImageSource.valueOf(sImageSource);
      }

      //
      // Get the Density of the current display.
      //
      density = getResources().getDisplayMetrics().density;

      setupViews();

      // In gallery mode the picker opens at once. The camera is only opened in onResume for
      // CAMERA.
      if (imageSource == CaptureImageItem.ImageSource.CAMERA_ROLL) {
          pickImageFromGallery();
      }

      updateFlashIcon(flashOn);
  }

  /**
   * {@inheritDoc}
   * 
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    // Ids 0 and 1 must match the cases in onOptionsItemSelected.
    menu.add(0, 0, 0, "Restart Camera");
    menu.add(0, 1, 0, "About");
    return true;
  }

  /**
   * {@inheritDoc}
   * 
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
        // Only runs when the screen is destroyed without finish having been called.
        if(!isFinishing())
        {
            setResult(9999);
            AppMain.controller.cancelAllRequests = true;
            if(AppMain.wakeLock != null && AppMain.wakeLock.isHeld()){
                AppMain.wakeLock.release();               
            }
            if(AppMain.inactivityTimer != null){
                AppMain.inactivityTimer.stopTimer();
            }
          // This spins on the calling thread until the background thread ends.
          while(AppMain.inactivityTimer != null && AppMain.inactivityTimer.isAlive()) {
                // wait until the thread has ended
            }
            finish();
        }
  }

  /**
   * {@inheritDoc}
   * 
   */
  @Override
  public boolean onOptionsItemSelected (MenuItem item)
  {
      //--MENU
      switch (item.getItemId()) {
          //--RESTART CAMERA
          case (0):
              // This discards the last shot and restarts the preview; it needs an open camera.
              camera.startPreview();
              okButton.setEnabled(false);
              captureButton.setEnabled(true);
              pictureData = null;
              break;

          //--ABOUT
          case (1):

              Fragment about = new FullWidthDialogFragment();

              if (about.isAdded()) {
                  getSupportFragmentManager().beginTransaction().show(about).commit();
              }
              else
                  getSupportFragmentManager().beginTransaction().add(about, "AboutDialog").commit();
              break;
      }
      // The superclass is called for every item, including the two handled here.
      return super.onOptionsItemSelected(item);
  }

  /**
   * {@inheritDoc}
   * 
   */
  @Override
  public void onPause() {
    super.onPause();
    // The camera is released on every pause and opened again in onResume.
    closeCamera();
  }

  /**
   * {@inheritDoc}
   * 
   */
  @Override
  public void onResume() {
    super.onResume();
    if (imageSource == CaptureImageItem.ImageSource.CAMERA) {
        // Camera.open() opens the first back-facing camera and gives null when there is none.
        camera = Camera.open();
        cameraParameters = camera.getParameters();
        // applyFlashMode also pushes the parameters, so the flash state is applied before the
        // preview is set up.
        applyFlashMode(flashOn);
        setupPreview();
        // The check runs after the camera is opened, so a pending finish request releases it
        // again.
        requestFinishIfNeeded();
    }
  }

  /**
   * {@inheritDoc}
   * 
   */
  @Override
  public void onUserInteraction() {
    if (AppMain.inactivityTimer != null) {
            // super.onUserInteraction is only reached when a background thread exists.
            AppMain.inactivityTimer.touch();
      super.onUserInteraction();
   }
  }

  /**
   * {@inheritDoc}
   * 
   */
  @Override
  public void requestFinishIfNeeded() {
    if (AppMain.finishRequested) {
      closeCamera();
    }
    super.requestFinishIfNeeded();
  }

  /**
  * this method will be called when the flash light is pressed. It checks if it is turned on or off and then update the
  * flash light "icon" as well as alter the flash setting.
  * Values are saved to tell the device if the flash should be turned on the next time the camera is turned on.
  * 
  */
  public void flashLightOnOff(View flashLight){

     if(!flashOn){
        flashView.setImageResource(R.drawable.flashlight_on_foreground);
        flashOn = true;
        prefsEditor.putBoolean(flashPrefKey, flashOn);
        // commit writes synchronously, so the choice is saved before the camera is reconfigured.
        prefsEditor.commit();
        applyFlashMode(flashOn);
     }else{
        flashView.setImageResource(R.drawable.flashlight_off_foreground);
      flashOn = false;
        prefsEditor.putBoolean(flashPrefKey, flashOn);
        prefsEditor.commit();
      applyFlashMode(flashOn);
     }

  }

}
