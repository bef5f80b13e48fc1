package com.obsavio.android.container;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.VideoView;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.screens.VideoPlayback;
import util.ServiceRegistry;
import util.StringUtils;
import app.util2.AssetResolver;
import app.util2.FileUtils;
import app.util2.Logger;
import app.wire.WireFragment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class VideoPlayerView extends WireContainer implements MediaPlayer.OnCompletionListener  {
	
	private FrameLayout videoContainer;
	private VideoView videoView;
	private ImageButton fullscreenButton;
	
	private boolean showControls = false;
	private MediaController mediaController = null;
	private boolean fullscreen;
	private int seekToValue = 0; 
	
	private static int nextRequestCode = 0;
	/**
	 * Maps each fullscreen launch id to the player waiting for it; an entry is removed only when a
	 * result carrying that id arrives.
	 */
	private static Map<Integer,VideoPlayerView> pendingPlayers = new HashMap<Integer,VideoPlayerView>();
	
	public VideoPlayerView(Context context) {
		super(context);
	}

	
	// this layout is meant to be a local video player in wire
	private void buildPlayerLayout() {
		// Removes the previous container so repeated play calls don't stack players.
		removeView(videoContainer);
				
		videoView = new VideoView(WireFragment.activity);
		videoContainer = new FrameLayout(WireFragment.activity);
		fullscreenButton = new ImageButton(WireFragment.activity);
		
		int gravity = Gravity.TOP | Gravity.RIGHT;
		FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.FILL_HORIZONTAL | Gravity.CENTER_VERTICAL);
		// Takes the width from this view's layout params, so they must be set before playing.
		FrameLayout.LayoutParams videoViewParams = new FrameLayout.LayoutParams(getLayoutParams().width, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.FILL_HORIZONTAL | Gravity.CENTER_VERTICAL);
		FrameLayout.LayoutParams fullscreenButtonParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, gravity);
				
		videoContainer.setLayoutParams(containerParams);		
		videoContainer.addView(videoView, videoViewParams);
		videoContainer.addView(fullscreenButton, fullscreenButtonParams);
		
		// The button starts hidden; the listener below shows it only while the controller is
		// attached.
		fullscreenButton.setVisibility( fullscreen? VISIBLE : INVISIBLE );
		fullscreenButton.setImageResource(R.drawable.ic_fullscreen_white_24dp);
		fullscreenButton.setBackgroundResource(R.drawable.rounded_background);
		
		addView(videoContainer);
		
		if( getAttributeManager().has("controls")) {
			showControls = getAttributeManager().getBoolean("controls",  this);
		}
		
		mediaController = new MediaController(WireFragment.activity);
		mediaController.setAnchorView(videoView);
		// We need to show the fullscreen button whenever the media controller is visible
		mediaController.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			
			@Override
			public void onViewDetachedFromWindow(View view) {
				fullscreenButton.setVisibility( View.INVISIBLE );
			}
			
			@Override
			public void onViewAttachedToWindow(View view) {
				if( fullscreen ) {
					fullscreenButton.setVisibility( View.VISIBLE );
				}
			}
		});
		
		// The controller is attached only while enabled; setEnabled toggles it later.
		if( enabled ) {
			videoView.setMediaController(mediaController);
		}
	}
	
	/**
	 * 
	 * @param assetFileName
	 * @return the path to a copy of the asset in the files directory, or null if it could not be copied
	 */
	private String copyAssetToFiles(String assetFileName) {
		String path = null;
		String assetPath = assetFileName;
		try {
			// When the assets hold a folder named after the app token, the file is looked up
			// inside it; a failed listing is logged and the plain name is used.
			if( WireFragment.getCurrentActivity().getAssets().list(this.getRootView().getAppToken()).length>0 ){
			    //This is a folder
				assetPath = this.getRootView().getAppToken() + File.separator +assetFileName;
			}
		} catch (Exception e) {
			ServiceRegistry.logger.logError(1, "Error in copyToFiles",e);
		}
		
		try {
			  String targetPath = FileUtils.getFilesPath() + File.separator + assetFileName;
			 
			  File targetFile = new File(targetPath);
			  // An existing copy is reused as is, without comparing it to the asset.
			  if( targetFile.exists() ) {
				  return targetPath;
			  }
			  
			  InputStream in = WireFragment.getCurrentActivity().getAssets().open(assetPath);
			  
			  File targetParent = new File(targetPath).getParentFile();
			  targetParent.mkdirs();
			  
			  File outFolder = new File(targetPath);
			  
			  outFolder.createNewFile();
			  
			  FileOutputStream out = new FileOutputStream(outFolder);
			  
			  path = targetPath;
			  // copyStream closes both streams and reports a failed copy by returning false.
			  if( !FileUtils.copyStream(in, out) ) {
				  outFolder.delete();
				  path = null;
			  }
			} catch (FileNotFoundException e) {
				path = null;
			} catch (IOException e) {
				Logger.errorFormatWithThrowable("Video", e, "Error copying an asset to the files/ directory: %s.", e.getMessage());
				path = null;
			  }
		return path;
	}
	
	/**
	 * Gets the value of the specified attribute and determines whether it is yes.
	 */
	private boolean isAttributeEnabled(String attributeName) {
		String value = getAttributeManager().getString(attributeName, this);
		if( StringUtils.isEmpty(value) ) {
			return false;
		}
		// Only "yes", in any case, counts; "true" or "1" are treated as off.
		return value.equalsIgnoreCase("yes");
	}
	
	public static void dispatchActivityResult(Intent data) {
		// A result without an "id" falls back to 0, which matches the first launch id ever issued.
		int reqId = data.getIntExtra("id", 0);
		
		if( !pendingPlayers.containsKey(reqId) ) {
			return;
		}
		
		VideoPlayerView player = pendingPlayers.get(reqId);
		player.resumePlayback(data);
		
		pendingPlayers.remove(Integer.valueOf(reqId));
	}
	
	private void resumePlayback(Intent data) {
		int duration = data.getIntExtra("duration", 0);
		// The seek defaults to the duration, so playback resumes only when both extras are present
		// and seek is below duration; otherwise it counts as finished.
		int currentTime = data.getIntExtra("seek", duration);
		
		if( currentTime >= duration ) {
			//video was finished, don't resume playback
			finishPlayback();
			return;
		}
		
		// seek value is kept in seconds
		setSeekToValue(currentTime / 1000);
		
		// A filename wins over a uri; with neither, no new source is set and nothing plays.
		if( data.hasExtra("filename") ) {
			String fileName = data.getStringExtra("filename");
			videoView.setVideoPath(fileName);
		} else if( data.hasExtra("uri") ) {
			Uri uri = Uri.parse(data.getStringExtra("uri"));
			videoView.setVideoURI(uri);
		}
	}
	
	/**
	 * Ends playback: removes the video and runs the onstop action, if one is set.
	 */
	private void finishPlayback() {
		this.markInteraction();
		removeView(videoContainer);
		String action = getAttributeManager().getString("onstop", this);
		if( !StringUtils.isEmpty(action) ) {
			try {
				getRootView().getActionManager().runActionByNameWithTarget(action, this, getVariables(), this);
			}catch(Exception ex) {
				ServiceRegistry.logger.logError(1, "Error in Executing OnStop Action ", ex);
			}
		}
	}
	

	
	/**
	 * Plays the specified filename. If it can't be resolved, it is copied from the assets to the files directory first.
	 * @param fileName
	 */
	public void playFile(String fileName) {
		this.markInteraction();
		fullscreen = isAttributeEnabled("fullscreen");
		
		
		buildPlayerLayout();
		configurePlayer();
		
		String resolved = new AssetResolver().resolve(fileName, this.getRootView());
		// A name that cannot be resolved is tried as a bundled asset.
		if( resolved == null ) {
			resolved = copyAssetToFiles(fileName);
		}
		
		if( resolved == null ) {
			Logger.infoFormat("Video", "Couldn't find file: %s", fileName);
			return;
		}
		
		final String finalResolved = resolved;
		fullscreenButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				launchFullscreen("filename", finalResolved);
			}
		});
		
		videoView.setVideoPath(resolved);
		
		videoView.requestFocus();
		videoView.start();
	}
	
	private void configurePlayer() {
		final String loop = getAttributeManager().getString("loop", this);
		// need to set the on prepared handler here so we can configure loop at the same time
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer mp) {
				if( showControls ) {
					// A timeout of 0 keeps the controller visible until it is hidden explicitly.
					mediaController.show(0);
				}
				
				if( !StringUtils.isEmpty(loop) && loop.equalsIgnoreCase("yes") ) {
					mp.setLooping(true);
				}else {
					// Only non-looping playback registers for completion, so a looping video never
					// reaches finishPlayback.
					videoView.setOnCompletionListener(VideoPlayerView.this);
				}
				
				// Starting is deferred until the seek completes so playback does not begin from
				// the start first.
				if( seekToValue > 0 ) {
					mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
						
						@Override
						public void onSeekComplete(MediaPlayer mp) {
							mp.start();	
						}
					});
					videoView.seekTo(seekToValue * 1000);
				} else {
					mp.start();
				}
				
			}
		});
	}
	
	/**
	 * Starts the full screen video player.
	 * @param key filename or uri
	 * @param value filename or uri string
	 */
	private void launchFullscreen(String key, String value) {				
		Intent intent = new Intent(WireFragment.activity, VideoPlayback.class);
		intent.putExtra(key, value);
		intent.putExtra("loop", isAttributeEnabled("loop"));
		intent.putExtra("controls", isAttributeEnabled("controls"));
		if( hasAttribute("background")) {
			intent.putExtra("background", getAttributeManager().getValue("background",this));
		}
		// The position is read before stopPlayback, in milliseconds, so the fullscreen player can
		// continue from it.
		intent.putExtra("seek", videoView.getCurrentPosition() );
		videoView.stopPlayback();
		// Every launch uses the same activity request code; the "id" extra is what tells players
		// apart.
		pendingPlayers.put(Integer.valueOf(nextRequestCode), this);
		intent.putExtra("id", nextRequestCode);
		nextRequestCode++;
		WireFragment.getCurrentFragment().startActivityForResult(intent, 61441);
	}
	
	/**
	 * Plays the specified URL once the video is prepared.
	 * @param url the URL of the video to play
	 */
	public void playUri(final String url) {
		this.markInteraction();
		
		fullscreen = isAttributeEnabled("fullscreen");
		buildPlayerLayout();
		configurePlayer();
		fullscreenButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				launchFullscreen("uri", url);			
			}
		});
		Uri vidUri = Uri.parse(url);
		videoView.setVideoURI(vidUri);
	}
		
	@Override
	public void applyState() {
		
	}
	@Override
	public void loadAttributes() {
		super.loadAttributes();
	}

	@Override
	public void buildLayout() {
		super.buildLayout();
		setLayoutBuilt(true);
	}

	public VideoView getVideoView() {
		return videoView;
	}

	@Override
	public void applyOnLoad(Map<String, String> attribs) {
		// "file" takes precedence when both "file" and "url" are given.
		if( attribs.containsKey("file") ) {
			playFile( attribs.get("file") );
		}
		else if( attribs.containsKey("url") ) {
			playUri( attribs.get("url"));
		}
	}

	public void setVideoView(VideoView videoView) {
		this.videoView = videoView;
	}


	/**
	 * As soon as the movie completes, the media controller is hidden,
	 * the player is reset and playback is finished.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		mediaController.hide();
		mp.stop();
		mp.reset();
		// Cleared so the next prepare starts from the beginning.
		seekToValue = 0;
		finishPlayback();
	}


	public void stopVideo() {
		// Before any play call there is no video view, so nothing stops and onstop does not run.
		if( videoView != null ) {
			videoView.stopPlayback();
			finishPlayback();
		}
	}
	
	/**
	 * In addition to the inherited actions, attaches or detaches the media controller of the video.
	 */
	@Override
	public void setEnabled(boolean enabled){
		// Before the layout is built both are null and only the inherited state changes.
		if (mediaController != null && videoView != null) {
			if (enabled) {
				videoView.setMediaController(mediaController);
			} else {
				videoView.setMediaController(null);
			}
		}
		super.setEnabled(enabled);
	}


	public void setSeekToValue(int seekToValue) {
		this.seekToValue = seekToValue;
	}
}
