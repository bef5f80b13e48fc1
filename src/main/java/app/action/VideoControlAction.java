/*
 * Plays or stops a VideoPlayerView chosen by the "target" path, or uses the container passed to
 * execute when no target is given. For "play", an optional "seekto" value is set first. Then, on
 * the UI thread, the "file" value is played if present, otherwise the "url". "stop" calls
 * stopVideo directly on the calling thread. A missing or other "type", or a target that isn't a
 * VideoPlayerView, only logs a warning. complete runs in the finally block right after play is
 * posted, not when playback ends.
 */
package app.action;

import app.util2.Logger;
import app.wire.WireFragment;
import com.obsavio.android.container.VideoPlayerView;
import com.obsavio.android.container.WireContainer;

import java.util.Map;

/**
 * <videocontrol> action implementation.
 *
 */
public class VideoControlAction extends Action
{
    public VideoControlAction(ActionManager mgr, Action parent, Map<String, String> attributes)
    {
        super(mgr, parent, attributes);
    }


    @Override
    public void execute(WireContainer container)
    {
        try
        {
            mergeAttributes();

            // These values are resolved against the container passed to execute. They are final so
            // the UI-thread runnable below can capture them.
            final String file = this.properties.getValue("file", container);
            final String url = this.properties.getValue("url", container);
            final String control = this.properties.getValue("type", container);

            String targetAttr = this.properties.getValue("target", container);
            WireContainer targetContainer;

            if (targetAttr == null)
            {
                targetContainer = container;
            }
            else
            {
                // If the lookup gives null, the instanceof checks below fail and the warning
                // branches run instead.
                targetContainer = container.findContainerByPath(targetAttr);
            }

            // Calling equalsIgnoreCase on the constant handles a null type, which falls through to
            // the final warning.
            if ("play".equalsIgnoreCase(control))
            {
                if (targetContainer instanceof VideoPlayerView)
                {
                    final VideoPlayerView player = (VideoPlayerView) targetContainer;

                    if (getProperties().hasValue("seekto"))
                    {
                        // The seek position is stored before playback is posted, so the player
                        // already holds it when play starts.
                        player.setSeekToValue(getProperties().getInt("seekto", container));
                    }
                    WireFragment.getCurrentActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Play the local file if that attribute was given, otherwise the
                            // parameter is the URI
                            if (file != null)
                            {
                                // When both "file" and "url" are given, the file is played and the
                                // url is ignored.
                                player.playFile(file);
                            }
                            else if (url != null)
                            {
                                player.playUri(url);
                            }
                            else
                            {
                                Logger.warn("Videocontrol", "The videocontrol tag was given"
                                                             + " nothing to play.");
                            }
                        }
                    });
                }
                else
                {
                    Logger.warnFormat("Videocontrol", "The target container (%s) was not a <video> tag.", targetContainer);
                }
            }
            else if ("stop".equalsIgnoreCase(control))
            {
                if (targetContainer instanceof VideoPlayerView)
                {
                    VideoPlayerView vpv = (VideoPlayerView)targetContainer;
                    // Unlike play, stop is not posted to the UI thread; it runs on whatever thread
                    // called execute.
                    vpv.stopVideo();
                }
                else
                {
                    Logger.warnFormat("Videocontrol", "The target container (%s) was not a <video> tag.", targetContainer);
                }
            }
            else
            {
                Logger.warn("Videocontrol", "No `type` was provided to the `videocontrol` tag."
                                             + "  No event is being triggered.");
            }
        }
        finally
        {
            // complete regardless of success or failure
            complete(container);
        }
    }
}
