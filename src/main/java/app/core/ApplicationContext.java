package app.core;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.Bundle;
import android.os.Environment;

import com.brinetia.mobileclient.appmain.AppMain;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationRequest;
import com.obsavio.android.container.RootView;
import com.obsavio.android.container.WireContainer;
import com.obsavio.android.container.camera.CameraContainer;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;

import app.drawing.FileStore;
import app.drawing.PermissionUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import app.launch.LaunchIntent;
import app.launch.SubRoutineIntent;
import app.location2.LocationListener2;
import com.google.android.gms.location.LocationServices;
import app.nodes.RuntimeManager;
import app.util2.LogWriter;
import app.util2.Logger;
import app.util2.PushRegistration;
import app.wire.AppConfig;
import app.wire.WireFragment;

import app.cache.StorageLocation;

import org.apache.http.protocol.HttpContext;

/**
 * {@code ApplicationContext} is a grab-bag for operational and configuration resources
 * available to the engine and to form developers. A shared instance is available through
 * {@link #getInstance()}.
 * 
 */
public class ApplicationContext implements GoogleApiClient.ConnectionCallbacks,
      GoogleApiClient.OnConnectionFailedListener {

   /**
    * When a text image view is the target of a request, the temporary picture 
    * is stored at this absolute path.
    */
   public static final File tempImageFile =
         new File(FileStore.getDirectory(AppMain.controller, StorageLocation.LOCAL), "temp.png");
   
   /**
    * Absolute path of temporary video file
    */
   public static final File tempVideoFile =
         new File(FileStore.getDirectory(AppMain.controller, StorageLocation.LOCAL), "temp.mp4");

   
   // Context stored through initialize()
   private static Context appContext; 
   
   /**
    * Eager singleton, created when the class loads.
    */
   private static final ApplicationContext instance = new ApplicationContext();

   /**
    * Post-incremented by nextRequestCode(), so the first code handed out is 1.
    */
   private int requestCounter = 1;

   // Stored information about the current container
   private WireContainer currentContainer = null;
   private CameraContainer camera = null;
   private Properties properties = new Properties();
   /**
    * -1 means the value has not been queried yet. getMaxTextureSize() fills it on first use.
    */
   private int maxTextureSize = -1;

   private final HashMap<String, app.launch.LaunchIntent> requestHandlers = new HashMap<String, app.launch.LaunchIntent>();
   private final HashMap<String, app.launch.SubRoutineIntent> resultHandlers = new HashMap<String, app.launch.SubRoutineIntent>();

   private RootView container;
   private String appTag;
   private Map<String, String> extraParams;
   private HttpContext httpContext;
   private RuntimeManager sessionStore;
   private GoogleApiClient googleApiClient;
   private LocationRequest locationRequest;
   private LocationListener2 locationCallback;
   private PushRegistration uploader;
   private boolean logEnabled;

   private boolean suspended = false;


   // inner class to hold information about a media playback
   private class PlaybackEntry {
      /**
       * playAsset() sets player, asset and tag. playUri() sets player, uri and completionListener.
       */
      public MediaPlayer player;
      public AssetFileDescriptor asset;
      public String tag;
      public MediaPlayer.OnCompletionListener completionListener;
      public Uri uri;
   }

   private final List<PlaybackEntry> playbacks = new ArrayList<PlaybackEntry>();

   // see also playAsset() and playUri()
   private final MediaPlayer.OnCompletionListener completionHandler = new MediaPlayer.OnCompletionListener() {
      // Finds the entries whose player shares this player's audio session id and removes them. If
      // several match, the last matching listener wins.
      public void onCompletion(MediaPlayer mp) {
         Logger.debug("ApplicationContext", "Media done playing.");

         // Iterating a copy lets entries be removed from playbacks without a
         // ConcurrentModificationException.
         List<PlaybackEntry> copiedPlaybacks = new ArrayList<PlaybackEntry>();
         MediaPlayer.OnCompletionListener listener = null;

         synchronized(playbacks) {
            for (PlaybackEntry entry : playbacks) {
               copiedPlaybacks.add(entry);
            }

            for (PlaybackEntry entry : copiedPlaybacks) {
               if (entry.player.getAudioSessionId() == mp.getAudioSessionId()) {
                  listener = entry.completionListener;
                  playbacks.remove(entry);
               }
            }

         }

         // The listener runs outside the lock, so it can start or stop playback itself.
         if (listener != null) {
            listener.onCompletion(mp);
         }

         // The player is released after the caller's listener runs.
         mp.release();
      }
   };


   public void recordContainerOpen(WireContainer container) {
      LayoutDebugUtil.recordContainer(container);
   }


   private void queryMaxTextureSize() {
      int[] max = new int[1];
      GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, max, 0);
      maxTextureSize = max[0] != 0 ? max[0] : 2048; // fall back to 2048 when the query yields 0
   }


   /**
    * Stores the given {@code Context} for later use by the engine.
    *
    * @param applicationContext
    */
   public static void initialize(Context applicationContext) {
      storeContext(applicationContext);
   }


   public static Context getContext() {
      return appContext;
   }

   
   public static ApplicationContext getInstance() {
      return instance;
   }


   /**
    * 
    * @param sAlbumName
    * @param type 1 for a picture, 2 for a video
    * @return the file to write, or {@code null} if the directory could not be created or 
    *    the type is unknown
    */
   public static File createCameraFile(String sAlbumName, int type) {
      // A null album name falls back to "CameraRoll".
      if (sAlbumName == null) {
         sAlbumName = "CameraRoll";
      }
      // example {Pictures}/{album}/IMG_20081204_144520.jpg
      File mediaStorageDir = new File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
            sAlbumName);
      
      if (!mediaStorageDir.exists()) {
         if (!mediaStorageDir.mkdirs()) {
            Logger.debug(sAlbumName, "failed to create directory");
            return null;
         }
      }

      // The timestamp has one-second resolution, so two calls within the same second produce the
      // same file name.
      String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
      File mediaFile;
      if (type == 1) {
         mediaFile = new File(mediaStorageDir.getPath() + File.separator +
               "IMG_" + timeStamp + ".jpg");
      } else if (type == 2) {
         mediaFile = new File(mediaStorageDir.getPath() + File.separator +
               "VID_"+ timeStamp + ".mp4");
      } else {
         // The directory may already have been created even when an unknown type returns null.
         return null;
      }

      return mediaFile;
   }
   

   /**
    * Builds the client only once and does not connect it.
    */
   private void ensureApiClient() {
      if (googleApiClient == null) {
         GoogleApiClient.Builder builder =
            new GoogleApiClient.Builder(WireFragment.getCurrentActivity());
         builder = builder.addConnectionCallbacks(this).addOnConnectionFailedListener(this);
         builder = builder.addApi(LocationServices.API);
         googleApiClient = builder.build();
      }
   }
   

   /**
    * Plays the given asset. The playback is tracked until it completes or is stopped.
    * 
    * @param asset
    *    An asset file pointer to the asset to play.
    * @param sTag
    *    Tag by which the playback can be stopped.
    * @throws IOException
    *    if an error occurs during setup.
    */
   public void playAsset(AssetFileDescriptor asset, String sTag) throws IOException {
      final MediaPlayer mp = new MediaPlayer();
      mp.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
      // keep track of the playback so it can be stopped later
      PlaybackEntry mpContainer = new PlaybackEntry();
      mpContainer.player = mp;
      mpContainer.asset = asset;
      mpContainer.tag = sTag;

      synchronized(playbacks) {
         playbacks.add(mpContainer);
      }

      // The shared completion handler removes this entry and releases the player once playback
      // ends.
      mp.setOnCompletionListener(completionHandler);
      try {
         mp.prepare();
      } catch (IOException e) {
         synchronized(playbacks) {
            playbacks.remove(mpContainer);
         }
         mp.release();
         throw e;
      }
      mp.start();
   }


   /**
    * Plays the sound at the given URI. The listener is called once playback completes.
    * 
    * @param soundUri
    * @param oCompleteListener
    */
   public void playUri(Uri soundUri, MediaPlayer.OnCompletionListener oCompleteListener) {
      // create() returns an already prepared player, so start() follows without prepare().
      final MediaPlayer mp = 
            MediaPlayer.create(WireFragment.getCurrentActivity(), soundUri);
      
      if (mp == null) {
         return;
      }
      // keep track of the URI being played & the listener for completion and stopping
      PlaybackEntry mpContainer = new PlaybackEntry();
      mpContainer.player = mp;
      mpContainer.uri = soundUri;
      mpContainer.completionListener = oCompleteListener;

      synchronized(playbacks) {
         playbacks.add(mpContainer);
      }
      
      mp.setOnCompletionListener(completionHandler);
      mp.start();
   }
   

   /**
    * Created from the container that is current at the first call, and reused after that.
    */
   public void dispatchMessage(String message) {
      if (uploader == null) {
         uploader = new PushRegistration(getContainer());
      }
      uploader.register(message);
   }


   /**
    * Adds an associative mapping for an {@code LaunchIntent}. Null or empty keys and
    * null handlers are ignored; a handler registered with an existing key replaces
    * the previous one.
    * 
    * @param key
    *    The name of the {@code LaunchIntent} to look up later.
    * @param handler
    *    An instance of the {@code LaunchIntent} to store in this singleton structure.
    */
   public void registerRequestHandler(String key, LaunchIntent handler) {
      if (key != null && !key.isEmpty()) {
         if (handler != null) {
            requestHandlers.put(key, handler);
         }
      }
   }


   /**
    * Adds an associative mapping for an {@code SubRoutineIntent}. Null or empty keys and
    * null handlers are ignored; a handler registered with an existing key replaces
    * the previous one.
    * 
    * @param key
    *    The name of the {@code SubRoutineIntent} to look up for future notification of 
    *    associated activity completion.
    * @param handler
    *    An instance of the {@code SubRoutineIntent} to store in this singleton structure.
    */
   public void registerResultHandler(String key, SubRoutineIntent handler) {
      if (key != null && !key.isEmpty()) {
         if (handler != null) {
            resultHandlers.put(key, handler);
         }
      }
   }


   public void setContainer(RootView container) {
      this.container = container;
   }


   /**
    * Turns on engine logging. The argument is not used; logging is always enabled.
    * 
    * @param enable
    */
   public void enableLogging(boolean enable) {
      this.logEnabled = true;
   }


   /**
    * Set the application ID.
    * 
    * @param applicationId
    */
   public void setAppTag(String applicationId) {
      appTag = applicationId;
   }


   public void setExtraParams(Map<String, String> extraParams) {
      this.extraParams = extraParams;
   }


   public void setHttpContext(HttpContext context) {
      httpContext = context;
   }


   public void setProperty(String key, String value) {
      properties.put(key, value);
   }


   public void setSessionStore(RuntimeManager store) {
      sessionStore = store;
   }


   /**
    * Asks for an update every 300000 ms, no faster than every 60000 ms, and only after a move of
    * 1000 metres. Each call builds a new client and replaces the previous one. Updates are
    * requested in onConnected() once the connection is up.
    */
   public void startLocationUpdates(LocationListener2 callback) {
      if (googleApiClient != null) {
         if (googleApiClient.isConnected() && locationCallback != null) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, locationCallback);
         }
         googleApiClient.disconnect();
      }
      this.locationCallback = callback;
      locationRequest = new LocationRequest();
      locationRequest.setInterval(5 * 60 * 1000);
      locationRequest.setFastestInterval(60 * 1000);
      locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
      locationRequest.setSmallestDisplacement(1000);

      GoogleApiClient.Builder builder = 
            new GoogleApiClient.Builder(WireFragment.getCurrentActivity());
      builder = builder.addConnectionCallbacks(this).addOnConnectionFailedListener(this);
      builder = builder.addApi(LocationServices.API);
      googleApiClient = builder.build();
      googleApiClient.connect();
   }


   /**
    * Updates are removed only while connected, and the client is left as it is.
    */
   public void stopLocationUpdates() {
      if (googleApiClient != null
            && googleApiClient.isConnected())
      {
         LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, locationCallback);
      }
   }
   

   /**
    * Stops, removes from list & releases all {@code MediaPlayer} instances with the matching tag.
    * @param tag
    */
   public void stopPlaybackByTag(String tag) {
      synchronized(playbacks) {
         ListIterator<PlaybackEntry> iter = playbacks.listIterator();
         while (iter.hasNext()) {
            PlaybackEntry entry = iter.next();
            if (entry.tag != null && entry.tag.equals(tag)) {
               entry.player.stop();
               iter.remove();
               entry.player.release();
            }
         }
      }
   }
   

   /**
    * Finds, stops, removes from list & releases all running 
    * {@code MediaPlayer} instances with the matching Uri.
    * @param soundUri
    */
   public void stopPlaybackByUri(Uri soundUri) {
      synchronized(playbacks) {
         ListIterator<PlaybackEntry> iter = playbacks.listIterator();
         while (iter.hasNext()) {
            PlaybackEntry entry = iter.next();
            // Stops the player only while it is playing, but every matching entry is removed and
            // released.
            if (entry.uri != null && entry.uri.equals(soundUri)) {
               if (entry.player.isPlaying()) {
                  entry.player.stop();
               }
               iter.remove();
               entry.player.release();
            }
         }
      }
   }


   public void stopAllPlayback() {
      synchronized(playbacks) {
         ListIterator<PlaybackEntry> iter = playbacks.listIterator();
         while (iter.hasNext()) {
            PlaybackEntry entry = iter.next();
            if (entry.player.isPlaying()) {
               entry.player.stop();
            }
            iter.remove();
            entry.player.release();
         }
      }
   }


   public void resume() {
      suspended = false;
   }


   public void removeResultHandler(String key) {
      if (resultHandlers.containsKey(key)) {
         resultHandlers.remove(key);
      }
   }


   /**
    * Writes the message to the log when logging is enabled.
    * 
    * @param priority
    * @param tag
    * @param text
    * @param tr
    */
   public void logMessage(int priority, String tag, String text, Throwable tr) {
      if (logEnabled) {
         LogWriter.log(priority, tag, text, tr);
      }
   }


   public void suspend() {
      suspended = true;
   }


   @SuppressLint("MissingPermission")
public Location getLastLocation() {
      ensureApiClient();
      if (!googleApiClient.isConnected()) {
         googleApiClient.connect();
         return null;
      }
      return LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
   }


   public RootView getContainer() {
      return container;
   }


   @Override
   public void onConnectionSuspended(int i) {
   }


   public String getAppTag() {
      return appTag;
   }


   @Override
   @SuppressLint("MissingPermission")
public void onConnected(Bundle hint) {
      // Updates are requested only with fine-location permission, a connected client and a
      // pending request. Otherwise nothing is requested and nothing retries.
      if (PermissionUtil.hasPermission(WireFragment.getCurrentActivity(),
         Manifest.permission.ACCESS_FINE_LOCATION) && googleApiClient.isConnected()
         && locationRequest != null)
      {
         LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient,
            locationRequest, locationCallback);
      }
   }


   public app.launch.LaunchIntent getRequestHandler(String key) {
      if (requestHandlers.containsKey(key)) {
         return requestHandlers.get(key);
      }
      return null;
   }


   public HttpContext getHttpContext() {
      return httpContext;
   }


   /**
    * @return the value of the maximum texture size from glGetIntegerv()
    */
   public int getMaxTextureSize() {
      if (maxTextureSize == -1) {
         queryMaxTextureSize();
      }
      return maxTextureSize;
   }

   public Properties getProperties() {
      return properties;
   }


   @Override
   public void onConnectionFailed(ConnectionResult result) {
   }


   /**
    * Retrieve the value stored for {@code key}. If no value is found, returns 
    * {@code null}.
    * 
    * @param key
    *    Key of the property.
    * 
    * @return the value stored for the key.
    */
   public String getProperty(String key) {
   	// Every read is logged at warn level.
   	Logger.warn("ApplicationContext", "GET PROP: " + key + " = " +properties.get(key));
      return (String) properties.get(key);
   }


   public RuntimeManager getSessionStore() {
      return sessionStore;
   }


   public SubRoutineIntent getResultHandler(String key) {
      if (resultHandlers.containsKey(key)) {
         return resultHandlers.get(key);
      }
      return null;
   }

	public int nextRequestCode () {
      return requestCounter++;
   }


   /**
    * Delivers the activity result to the correct handler
    * @param name
    *    The ename of the {@code SubRoutineIntent}
    * @param requestCode
    *    The request code for the Launched activity
    * @param resultCode 
    *    The integer result code returned by the child activity
    *    through its setResult().
    * @param data 
    *    An Intent, which can return result data to the caller
    *    (various data can be attached to Intent "extras").
    * @return
    *    true if a handler was called
    */
   public boolean dispatchActivityResult(String name, int requestCode, int resultCode, Intent data) {
      boolean handled = false;

      // Request code 1200 is reserved for result handlers, which are looked up by name. Other
      // codes go to the first request handler with the same code. HashMap order is unspecified, so
      // handlers sharing a code are picked arbitrarily.
      if (requestCode == 1200) {
         if (resultHandlers.containsKey(name)) {
            resultHandlers.get(name).onActivityResult(resultCode, data);
            handled = true;
         }
      } else {	 							
         for (LaunchIntent handler : requestHandlers.values()) {
            if (requestCode == handler.getRequestCode()) {
               handler.onActivityResult(resultCode, data);
               return true;
            }
         }
      }

      return handled;
   }


   /** Check if the a network connection is available */
   public boolean isNetworkAvailable() {
      ConnectivityManager cm = (ConnectivityManager) 
            getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
      return cm != null
            && cm.getActiveNetworkInfo() != null
            && cm.getActiveNetworkInfo().isConnected();
   }


   /**
    * @see #suspend()
    */
   public boolean isSuspended() {
      return suspended;
   }


   public void configure() {
      // The applicationId property is set before AppConfig.load() runs.
      properties.setProperty("applicationId", "applicationTokenId");
      AppConfig.load();
   }


   private static void storeContext(Context applicationContext) {
      appContext = applicationContext;
   }

}
