/*
 * Plays one video full screen and returns the playback position to the caller as the activity
 * result. onCreate reads the source and options from intent extras: "filename" is tried before
 * "uri", followed by controls, loop, seek, id and background. onPrepared then applies the options
 * and starts playback. Back, end of playback, or dismissing an error dialog all go through
 * finishWithResult. It reports the source, current position, duration and id.
 */
package com.brinetia.mobileclient.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

public class VideoPlayback extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
	private boolean showControls = false;
	private VideoView videoView;
	private MediaController mediaController;
	private boolean loop = false;
	private int seekPosition = 0;
	private int id = 0;
	private Uri uri;
	private String filename;
	
	private int backgroundColor = Color.BLACK;

	/**
	 * Exactly one source extra is returned: "uri" when the video came from a URI, otherwise
	 * "filename", which is null if neither was supplied. The "seek" value lets a caller pass it
	 * back to resume at the same point.
	 */
	private void finishWithResult(int code, Intent i) {
		if (this.uri!=null)
			i.putExtra("uri", this.uri.toString());

		else
			i.putExtra("filename", this.filename);

		i.putExtra("seek",videoView.getCurrentPosition());
		i.putExtra("duration",videoView.getDuration());

		i.putExtra("id",this.id);
		setResult(code,i);

		finish();
	}
	private void finishWithResult( int resultCode) {
		finishWithResult(resultCode, new Intent());
	}

	private void showPlaybackError( 
			int what, int extra) {
		// Display the error.
		CharSequence errorMsg = "Unknown error";
		// Set the error message to something more descriptive.
		switch (what) {
		// Only the general MEDIA_ERROR_UNKNOWN code is broken down by its extra. For example, what
		// = MEDIA_ERROR_UNKNOWN with extra = MEDIA_ERROR_IO gives the file-or-network message. Any
		// other what keeps "Unknown error".
		case MediaPlayer.MEDIA_ERROR_UNKNOWN:
			switch (extra) {
			case MediaPlayer.MEDIA_ERROR_IO:
				// File or network related operation errors.
				errorMsg = "File or network related operation error.";
				break;
			case MediaPlayer.MEDIA_ERROR_MALFORMED:
				// Bitstream is not conforming to the related coding
				// standard or file spec.
				errorMsg = "Bitstream is not conforming to the related coding standard or file spec.";
				break;
			case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
				// Some operation takes too long to complete.
				errorMsg = "Some operation took too long to complete.";
				break;
			case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
				// Bitstream is conforming to the related coding standard or file spec, but
				// the media framework does not support the feature.
				errorMsg = "Bitstream is conforming to the related coding standard or file spec, but the media framework does not support it.";
				break;
			default:
				errorMsg = "Unknown playback error.";
				break;
			}
			break;
		default:
			break;
		}
		// Show the dialog to the user.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(errorMsg).setTitle (
			"Can't Play Video").setPositiveButton("OK",
			// Configure an OnClickListener for the Ok button.
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int whichButton) {
					// Closing the dialog ends the activity with RESULT_CANCELED, unlike a normal
					// finish, and still reports the position.
					finishWithResult(Activity.RESULT_CANCELED);
				}
			});
		AlertDialog alert = dialog.create();
		alert.show();
	}
	@Override
	public void onBackPressed() {
		finishWithResult(Activity.RESULT_OK);
	}
	@Override
	public void onCompletion(MediaPlayer mp) {
		finishWithResult(Activity.RESULT_OK);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Build layout so that video view is centered
		RelativeLayout layout = new RelativeLayout(this);
		videoView = new VideoView(this);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, 
				RelativeLayout.LayoutParams.FILL_PARENT);
		layout.addView(videoView,layoutParams);
		
		// Center video view
		RelativeLayout.LayoutParams videoLayoutParams = (RelativeLayout.LayoutParams)videoView.getLayoutParams();
		videoLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		setContentView(layout);
		
		mediaController = new MediaController(this);
		mediaController.setAnchorView(videoView);
		videoView.setMediaController(mediaController);

		videoView.setOnPreparedListener(this);

		videoView.setOnErrorListener(this);
		
		Intent intent = getIntent();
		// If both extras are present, the file path wins. If neither is present, no source is set.
		if(intent.hasExtra("filename")){
			this.filename = intent.getStringExtra("filename");				
			videoView.setVideoPath(this.filename);
		} else if (intent.hasExtra("uri")){
			this.uri = Uri.parse(intent.getStringExtra("uri"));
			videoView.setVideoURI(this.uri);
		}
		showControls = intent.getBooleanExtra("controls", false);
		loop = intent.getBooleanExtra("loop", false);
		seekPosition = intent.getIntExtra("seek",0);
		id = intent.getIntExtra("id",  0);
		backgroundColor = intent.getIntExtra("background",  Color.BLACK);
		layout.setBackgroundColor(backgroundColor);
		
	}
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		showPlaybackError(what,extra);
		// Returning true marks the error as handled, so the player does not go on to call
		// onCompletion and the dialog decides how the activity ends.
		return true;
	}
	@Override
	public void onPrepared(MediaPlayer mp) {
		if (showControls)
			mediaController.show(0);
		// The completion listener is attached only when not looping, so a looping video ends only
		// through back or an error.
		if (loop) 
			mp.setLooping(true);
		else
			videoView.setOnCompletionListener(this);
		// A seek of 0, the default, starts from the beginning. A positive value such as 15000
		// starts playback and then jumps to 15000 ms.
		if(seekPosition > 0){
			mp.start();
			mp.seekTo(seekPosition);
		}
		else
			mp.start();		
		
	}
}
