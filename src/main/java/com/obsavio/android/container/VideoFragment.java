/*
 * Wraps the YouTube player fragment for a WireContainer: newInstance() stores the container,
 * developer key, video id and autoplay flag, onCreateView() starts initialization when a key is
 * present, and onInitializationSuccess() stores the player, cues the video and attaches playback
 * and state listeners. Those listeners run named actions through the application's action manager
 * with the container as target. Play, pause, fullscreen, control and video-id calls act on the
 * stored player.
 */
package com.obsavio.android.container;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;

import app.core.ApplicationContext;
import app.util2.Logger;
import app.wire.WireFragment;

/**
 * Player state is kept in fields and applied when the player arrives in onInitializationSuccess(). Until then, player
 * calls do nothing.
 */
public class VideoFragment extends YouTubePlayerFragment
 implements YouTubePlayer.OnInitializedListener
{
	private WireContainer container = null;
	private String developerKey = null;
	private String videoId = null;
	private boolean autoplay = true;
	private YouTubePlayer player = null;

	private String previousAction = null;
	private String endAction = null;
	private String errorAction = null;

	/**
	 * Tells playVideo() whether the current video can simply resume or must be loaded first.
	 */
	public boolean videoLoaded = false;

	/**
	 * Kept so a value set before the player exists is applied in onInitializationSuccess().
	 */
	private boolean controlsEnabled = true;

	private void setControlsVisible(boolean value)
	{
		if (player != null)
		{
			player.setPlayerStyle((value) ? YouTubePlayer.PlayerStyle.DEFAULT : YouTubePlayer.PlayerStyle.CHROMELESS);
		}
	}

	/**
	 * Fields are set directly on the new instance, so this must be used before the view is created
	 * for onCreateView() to see the key.
	 */
	public static VideoFragment newInstance(WireContainer container, String developerKey, String videoId, boolean autoPlay)
	{
		VideoFragment fragment = new VideoFragment();
		fragment.container = container;
		fragment.developerKey = developerKey;
		fragment.videoId = videoId;
		fragment.autoplay = autoPlay;
		return fragment;
	}

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider,
                                        YouTubeInitializationResult result) {

		// Recoverable failures show the library's error dialog, with request code 1; others are
		// logged and shown as a long toast.
		if (result.isUserRecoverable()) {
			result.getErrorDialog(WireFragment.getCurrentActivity(), 1).show();
		} else {
			String message = String.format("There was a error playing this video: %s.", result.toString());
			Logger.error("RWYouTubePlayerFragment", message);
			Toast.makeText(WireFragment.getCurrentActivity(), message, Toast.LENGTH_LONG).show();
		}
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider,
                                        YouTubePlayer player, boolean wasRestored) {

		this.player = player;

		// A restored player keeps its own state, so the video is cued only on a fresh start.
		if (videoId != null && !wasRestored)
		{
			player.cueVideo(videoId);
		}

		player.setShowFullscreenButton(autoplay);
		// Applies the stored control setting, since an earlier setControlsEnabled() had no player
		// to change.
		player.setPlayerStyle((controlsEnabled) ? YouTubePlayer.PlayerStyle.DEFAULT : YouTubePlayer.PlayerStyle.CHROMELESS);
		player.setPlaybackEventListener(new YouTubePlayer.PlaybackEventListener() {
			@Override
			public void onStopped() {

			}

			@Override
			public void onSeekTo(int i) {

			}

			@Override
			public void onBuffering(boolean b) {

			}

			@Override
			public void onPlaying() {
				runAction(previousAction);
			}

			@Override
			public void onPaused() {
				runAction(endAction);
			}
		});
		player.setPlayerStateChangeListener(new YouTubePlayer.PlayerStateChangeListener() {
			@Override
			public void onVideoEnded() {
				runAction(errorAction);
			}
			@Override
			public void onLoaded(String s) {
				Logger.infoFormat("RWYouTubePlayerFragment", "Loaded video %s.", s);
                // Set here and reset by setVideoId(). playVideo() uses it to choose between play()
                // and player.loadVideo(videoId).
                videoLoaded=true;
			}

			@Override
			public void onLoading() {
			}

			@Override
			public void onError(YouTubePlayer.ErrorReason reason) {
				Logger.errorFormat("RWYouTubePlayerFragment", "Error: %s.", reason.toString());
			}

			@Override
			public void onAdStarted() {
			}

			@Override
			public void onVideoStarted() {

			}
		});
    }

	/**
	 * Before initialization the id is only stored and cued later; afterwards it is cued at once
	 * and marked as not loaded.
	 */
	public void setVideoId(String videoId)
	{
		this.videoId = videoId;
		if (player != null){
			player.cueVideo(videoId);
            videoLoaded=false;
        }

	}
    /**
     * Reports false while no player exists.
     */
    public Boolean isPlaying(){
        if(player!=null){
            return player.isPlaying();
        }
        return false;
    }

    public void pauseVideo()
    {
		if (player != null)
		{
        Logger.info("RWYouTubePlayerFragment","YouTube video is pausing.");
        player.pause();

		}
    }

    /**
     * A loaded video resumes with play(); otherwise loadVideo() loads the stored id, and its
     * onLoaded callback then sets videoLoaded.
     */
    public void playVideo()
    {
        if (player != null)
        {
            if(videoLoaded){
            Logger.info("RWYouTubePlayerFragment","YouTube video is playing.");
            player.play();
            }
            else{
                player.loadVideo(videoId);
            }
        }
    }

	/**
	 * Null or empty names are skipped, and exceptions are logged rather than rethrown, so a
	 * failing action does not escape the player callback.
	 */
	void runAction(String action)
	{
		if (action != null && !action.isEmpty())
		{
			try
			{
				ApplicationContext.getInstance().getContainer().getActionManager().runActionByName(action, container, null);
			}
			catch (Exception ex)
			{
				Logger.errorFormatWithThrowable("RWYouTubePlayerFragment", ex,
					"Error running action %s: %s.",
					action, ex.getMessage());
			}
		}
	}

	/**
	 * Stores the value and applies it now if the player already exists.
	 */
	public void setControlsEnabled(boolean controlsEnabled) {
		this.controlsEnabled = controlsEnabled;
		setControlsVisible(controlsEnabled);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
	                         ViewGroup group, Bundle saved){
		View v = super.onCreateView(inflater, group, saved);

		// initialize() is called only with a non-empty key. Without it no player is set and every player
		// call stays a no-op.
		if (developerKey != null && !developerKey.isEmpty())
		{
			initialize(developerKey, this);
		}
		else
		{
			Logger.error("RWYouTubePlayerFragment", "YouTube developer key was not set.");
		}

		return v;
	}

	public void setFullscreen(boolean fullscreen) {
		if (player != null)
		{
			Logger.info("RWYouTubePlayerFragment","YouTube video is going fullscreen.");
			player.setFullscreen(fullscreen);
		}
	}

	/**
	 * Action names are read only when listener events fire, so they may be set before or after
	 * initialization.
	 */
	public void setErrorAction(String errorAction)
	{
		this.errorAction = errorAction;
	}

	public void setEndAction(String endAction)
	{
		this.endAction = endAction;
	}

	public void setPreviousAction(String previousAction)
	{
		this.previousAction = previousAction;
	}
}
