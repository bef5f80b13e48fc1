/*
 * Dispatches on the `action` attribute to play a sound, stop one, or record from the microphone
 * into a file under the storage directory. Playing and stopping resolve the source through
 * AssetResolver, then app assets, then the external files directory, and hand the result to
 * ApplicationContext. One static MediaRecorder is shared by all instances, so a new recording or
 * any `stop` ends whatever recording is active. A static muted flag suppresses only `play`. The
 * action completes in a finally block on every path.
 */
package app.action;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;

import app.core.ApplicationContext;
import app.util2.AssetResolver;
import app.util2.FileUtils;
import app.util2.Logger;
import app.wire.WireFragment;
import com.obsavio.android.container.WireContainer;
import util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Plays and stops sounds, and records audio to a file.
 * <p>
 * Attributes:
 * <ul>
 * <li><b>source</b> - source file - required for `play` action
 * <li><b>file</b> - destination file, if recording
 * <li><b>type</b> - file extension
 * <li><b>action</b> - can be `play`, `stop`, or `record`
 * </ul>
 *
 */
public class SoundAction extends Action {

	/**
	 * Set by startRecording and cleared by stopRecording or by a failed prepare. While it is
	 * non-null, a `stop` action stops the recording instead of a sound.
	 */
	private static MediaRecorder recorder;
	public static boolean muted = false;

	/**
	 * Passed to playUri. When playback ends, it runs the `onstop` action, if one is set, against
	 * this action's container and logs any failure.
	 */
	MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			String onStopAction = getProperty("onstop");
			if (!StringUtils.isEmpty(onStopAction)) {
				try {
					getActionManager().runActionByNameWithTarget(onStopAction, container, container.getVariables(), container);
				} catch (Exception e) {
					Logger.errorWithThrowable("Sound", e, "Error in executing onStopAction for Sound ");
				}
			}
		}
	};

	public SoundAction(ActionManager actionManager, Action parent, Map<String, String> properties) {
		super(actionManager, parent, properties);
	}

	@Override
	public void execute(WireContainer activeContainer) {
		try {
			mergeAttributes();
			String actionType = getProperty("action");
			String source = getProperty("source");
			String soundType = getProperty("type");
			String targetFileName = getProperty("file");
			// The target path is built for every action type. With `type` set, both source and
			// target get it as an extension; for example, source `dong` with type `wav` gives
			// `dong.wav`.
			String targetFile = FileUtils.getStorageDirectory() + File.separator + targetFileName;

			if (soundType != null) {
				source = String.format("%s.%s", source, soundType);
				targetFile = String.format("%s.%s", targetFile, soundType);
			}

			File outputFile = new File(targetFile);
			// Action names match case-insensitively. Muting skips play but not stop or record.
			if ("play".equalsIgnoreCase(actionType)) {
				if (!muted) {
					playSound(source);
				}
			}
			else if ("stop".equalsIgnoreCase(actionType)) {
				// A `stop` ends the active recording if there is one, and only otherwise stops the
				// named sound.
				if (recorder != null) {
					stopRecording();
				}
				else {
					stopSound(source);
				}
			}
			else if ("record".equalsIgnoreCase(actionType)) {
				try {
					startRecording(outputFile);
				}
				catch (IOException e) {
					Logger.errorFormatWithThrowable("Sound", e, "Error opening recording to file %s: %s.", targetFileName, e.getMessage());
				}
			}
			else {
				Logger.errorFormat("Sound", "Sound action %s is not supported.", actionType);
			}
		}
		finally {
			complete(activeContainer);
		}
	}

	public static boolean setMuted(boolean muted) {
		SoundAction.muted = muted;

		return muted;
	}

	private static void startRecording(File outputFile) throws IOException {
		// Any recording already running is stopped first, so at most one recorder exists.
		if (recorder != null) {
			stopRecording();
		}
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		// Output is 3GPP with AAC audio. The source, format, encoder and file are set in the order
		// MediaRecorder requires before prepare.
		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		recorder.setOutputFile(outputFile.toString());

		try {
			recorder.prepare();
		}
		catch (IOException e) {
			// A failed prepare releases the recorder and clears the field before rethrowing, so a
			// later `stop` won't try to stop an unprepared recorder.
			recorder.release();
			recorder = null;
			throw e;
		}
		recorder.start();
	}

	private static void stopRecording() {
		// Precondition: recorder is non-null. Both callers check this before calling.
		recorder.stop();
		recorder.reset();
		recorder.release();

		recorder = null;
	}

	private void stopSound(String sourceFileName) {
		// Mirrors playSound's lookup: the resolved path first, then the asset, then the external
		// files directory.
		String internalPath = new AssetResolver().resolvePath(sourceFileName, toRootContainer(container));

		if (internalPath == null) {
			try {
				// See if it's an asset first.
				AssetFileDescriptor fd = openSoundAsset(sourceFileName);
				// Asset playback is stopped by the source name, which matches the tag playSound
				// passes to playAsset. The descriptor only tests that the asset exists, and it is
				// closed afterwards.
				ApplicationContext.getInstance().stopPlaybackByTag(sourceFileName);
				if (fd != null) {
					fd.close();
				}
			}
			catch (IOException e) {
				// Now try the external files directory.
				stopUri(toFileUri(new File(ApplicationContext.getContext().getExternalFilesDir(null).toString() + File.separator + sourceFileName).toString()));
			}
		}
		else {
			stopUri(toFileUri(internalPath));
		}
	}

	private void stopUri(Uri sourceFile) {
		ApplicationContext.getInstance().stopPlaybackByUri(sourceFile);
	}

	/**
	 * Play a sound from a path.
	 * <p>
	 * The path is resolved against the root container first, then tried as an asset, then as a file in the
	 * external files directory.
	 *
	 * @param sourceFilePath a simple filename ('dong.wav')
	 */
	private void playSound(final String sourceFilePath) {
		String internalPath = new AssetResolver().resolvePath(sourceFilePath, toRootContainer(container));

		if (internalPath == null) {
			try {
				// See if it's an asset first.
				AssetFileDescriptor fd = openSoundAsset(sourceFilePath);
				// An asset that opens is played from its descriptor, tagged with its name so
				// stopSound can find it.
				ApplicationContext.getInstance().playAsset(fd, sourceFilePath);
			}
			catch (IOException e) {
				// Now try the external files directory.
				playUri(toFileUri(new File(ApplicationContext.getContext().getExternalFilesDir(null).toString() + File.separator + sourceFilePath).toString()));
			}
		}
		else {
			playUri(toFileUri(internalPath));
		}
	}

	private void playUri(Uri sourceFileUri) {
		// toFileUri returns null for a missing file, and has already logged that, so nothing is
		// played.
		if (sourceFileUri != null) {
			ApplicationContext.getInstance().playUri(sourceFileUri, completionListener);
		}
	}

	private Uri toFileUri(String sourceFilePath) {
		File tempFile = new File(sourceFilePath);
		if (!tempFile.exists()) {
			Logger.error("Sound", "Sound source file `" + sourceFilePath + "` not found.");
			return null;
		}

		return Uri.fromFile(tempFile);
	}

	private AssetFileDescriptor openSoundAsset(String sourceFilePath) throws IOException {
		// openFd throws an IOException for a missing asset. Callers treat that as the cue to try
		// the external files directory.
		AssetFileDescriptor fd = WireFragment.getCurrentActivity().getAssets().openFd(sourceFilePath);
		if (fd == null) {
			Logger.error("Sound", "Sound source file `" + sourceFilePath + "` not found.");
		}

		return fd;
	}
}
