package com.obsavio.android.container;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.youtube.player.a_2;
import com.google.android.youtube.player.b_2;

import app.core.ApplicationContext;
import util.Logger;
import app.wire.WireFragment;
import youtube.InitializationResult;

/**
 * Player state is kept in fields and applied when the player arrives in b(). Until then, player
 * calls do nothing.
 */
public class VideoFragment extends b_2
 implements a_2.b_2
{
	private WireContainer container = null;
	private String developerKey = null;
	private String videoId = null;
	private boolean autoplay = true;
	private a_2 player = null;

	private String previousAction = null;
	private String endAction = null;
	private String errorAction = null;

	public boolean videoLoaded = false;

	private boolean controlsEnabled = true;

	private void setControlsVisible(boolean value)
	{
		if (player != null)
		{
			player.f((value) ? a_2.e_2.DEFAULT : a_2.e_2.CHROMELESS);
		}
	}

	/**
	 * Fields are set directly rather than through an arguments Bundle, so a fragment the system
	 * recreates starts with defaults.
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
    public void a(a_2.f_2 provider,
                                        InitializationResult result) {

		// A recoverable result shows a dialog (request code 1); any other result is logged and
		// shown as a toast.
		if (result.isUserRecoverable()) {
			result.getErrorDialog(WireFragment.getCurrentActivity(), 1).show();
		} else {
			String message = String.format("There was a error playing this video: %s.", result.toString());
			Logger.error("RWYouTubePlayerFragment", message);
			Toast.makeText(WireFragment.getCurrentActivity(), message, Toast.LENGTH_LONG).show();
		}
    }

    @Override
    public void b(a_2.f_2 provider,
                                        a_2 player, boolean wasRestored) {

		this.player = player;

		// videoId is passed on only when set and the player was not restored.
		if (videoId != null && !wasRestored)
		{
			player.e(videoId);
		}

		player.d(autoplay);
		// Applies the controls setting stored by setControlsEnabled() before the player existed.
		player.f((controlsEnabled) ? a_2.e_2.DEFAULT : a_2.e_2.CHROMELESS);
		player.g(new a_2.c_2() {
			@Override
			public void d() {

			}

			@Override
			public void e(int i) {

			}

			@Override
			public void a(boolean b) {

			}

			@Override
			public void c() {
				runAction(previousAction);
			}

			@Override
			public void b() {
				runAction(endAction);
			}
		});
		player.c(new a_2.d_2() {
			@Override
			public void d() {
				runAction(errorAction);
			}
			@Override
			public void b(String s) {
				Logger.infoFormat("RWYouTubePlayerFragment", "Loaded video %s.", s);
                // Set here and reset by setVideoId(). playVideo() uses it to choose between play()
                // and player.a(videoId).
                videoLoaded=true;
			}

			@Override
			public void c() {
			}

			@Override
			public void f(a_2.a_3 reason) {
				Logger.errorFormat("RWYouTubePlayerFragment", "Error: %s.", reason.toString());
			}

			@Override
			public void a() {
			}

			@Override
			public void e() {

			}
		});
    }

	public void setVideoId(String videoId)
	{
		this.videoId = videoId;
		if (player != null){
			player.e(videoId);
            videoLoaded=false;
        }

	}
    public Boolean isPlaying(){
        if(player!=null){
            return player.isPlaying();
        }
        // false when there is no player yet.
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

    public void playVideo()
    {
        if (player != null)
        {
            if(videoLoaded){
            Logger.info("RWYouTubePlayerFragment","YouTube video is playing.");
            player.play();
            }
            else{
                player.a(videoId);
            }
        }
    }

	void runAction(String action)
	{
		// Null or empty actions do nothing. Exceptions are logged and not rethrown into the player
		// callback.
		if (action != null && !action.isEmpty())
		{
			try
			{
				ApplicationContext.getInstance().getContainer().getActionManager().run(action, container, null);
			}
			catch (Exception ex)
			{
				Logger.errorFormatWithThrowable("RWYouTubePlayerFragment", ex,
					"Error running action %s: %s.",
					action, ex.getMessage());
			}
		}
	}

	public void setControlsEnabled(boolean controlsEnabled) {
		this.controlsEnabled = controlsEnabled;
		setControlsVisible(controlsEnabled);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
	                         ViewGroup group, Bundle saved){
		View v = super.onCreateView(inflater, group, saved);

		// d() is called only with a non-empty key. Without it no player is set and every player
		// call stays a no-op.
		if (developerKey != null && !developerKey.isEmpty())
		{
			d(developerKey, this);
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
			player.b(fullscreen);
		}
	}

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
