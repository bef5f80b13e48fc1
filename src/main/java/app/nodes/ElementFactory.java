/*
 * Turns tag names from a layout description into runtime objects: createElement maps a name to an
 * Action subclass and registers it with the given ActionManager, while createView maps a name to a
 * WireContainer bound to the root view. Both lookups compare names case-insensitively in a fixed
 * if-else chain, so the first matching entry decides the class. An unknown name is logged and
 * raised as WireException instead of yielding null. createView then expands the attribute values
 * against the supplied params and hands the substituted map to the container's new
 * AttributeManager.
 */
package app.nodes;

import android.app.Activity;

import app.action.Action;
import app.action.ActionManager;
import app.action.AlertAction;
import app.action.AlphaTag;
import app.action.AnalyticsTag;
import app.action.AssignTag;
import app.action.CaptureTag;
import app.action.ContainerShowAction;
import app.action.CreateAction;
import app.action.DeleteAction;
import app.action.DeleteAppFileAction;
import app.action.DownloadAction;
import app.action.ElseAction;
import app.action.IfConditionalAction;
import app.action.LaunchAction;
import app.action.LoadAction;
import app.action.LogAction;
import app.action.LogMetricAction;
import app.action.LoopAction;
import app.action.NotificationAction;
import app.action.PlayAction;
import app.action.PlayStripAction;
import app.action.PurchaseAction;
import app.action.ReplaceAction;
import app.action.RestoreAction;
import app.action.RotateAction;
import app.action.ScaleTag;
import app.action.ScrollTag;
import app.action.SendMailAction;
import app.action.SetTag;
import app.action.ShowKeyboardAction;
import app.action.SoundAction;
import app.action.SubscribeAction;
import app.action.SyncAction;
import app.action.TerminateAction;
import app.action.TranslateAction;
import app.action.UnloadAction;
import app.action.VideoControlAction;
import app.ads.AdContainer;
import app.googlemap.GoogleMapContainer;
import app.googlemap.MapAnnotation;
import app.collection.CollectionContainer;
import app.util2.Logger;
import app.web.HttpRuntimeException;
import app.wire.WireFragment;

import com.obsavio.android.container.ChartContainer;
import com.obsavio.android.container.ColorContainer;
import com.obsavio.android.container.ContainerException;
import com.obsavio.android.container.DashboardWireContainer;
import com.obsavio.android.container.DateTimeContainer;
import com.obsavio.android.container.DropDown;
import com.obsavio.android.container.ImageStrip;
import com.obsavio.android.container.IncludeContainer;
import com.obsavio.android.container.ListPanel;
import com.obsavio.android.container.PagedContainer;
import com.obsavio.android.container.ProgressContainer;
import com.obsavio.android.container.ProgressWireContainer;
import com.obsavio.android.container.RichTextView;
import com.obsavio.android.container.RootView;
import com.obsavio.android.container.ScratchContainer;
import com.obsavio.android.container.TableContainer;
import com.obsavio.android.container.TextContainer;
import com.obsavio.android.container.VideoContainer;
import com.obsavio.android.container.VideoPlayerView;
import com.obsavio.android.container.WebWireContainer;
import com.obsavio.android.container.WireContainer;
import com.obsavio.android.container.WireImage;
import com.obsavio.android.container.WirePager;
import com.obsavio.android.container.TableSource;
import com.obsavio.android.container.camera.CameraContainer;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ElementFactory {

	/**
	 * Root view shared by every container this factory creates; each new container gets it as its
	 * root and as the first argument of its AttributeManager.
	 */
	private final RootView container;
	private Properties properties = new Properties();
	
	public ElementFactory(RootView container) throws java.io.IOException {
		this.container = container;
	}

	/**
	 * Returns a new, registered action whose class depends only on name; parent and atts are
	 * passed to its constructor unchanged. Several names share a class: both "action" and "anim"
	 * yield a plain Action, and both "vidcontrol" and "videocontrol" yield a VideoControlAction,
	 * so only the stored action type records which spelling was used.
	 */
	private Action createActionElement(ActionManager actionManager, Action parent, String name, Map<String, String> atts)
			throws WireException {
		// Stays null only when no branch matches, which the check after the chain turns into an
		// exception.
		Action trigger = null;
		if ( "action".equalsIgnoreCase(name))
			trigger = new Action(actionManager, parent, atts);
		else if ( "anim".equalsIgnoreCase(name))
			trigger = new Action(actionManager, parent, atts);
		else if ( "alert".equalsIgnoreCase(name))
			trigger = new AlertAction(actionManager, parent, atts);
		else if ( "alpha".equalsIgnoreCase(name))
			trigger = new AlphaTag(actionManager, parent, atts);
		else if ( "assign".equalsIgnoreCase(name))
			trigger = new AssignTag(actionManager, parent, atts);
		else if ( "analytics".equalsIgnoreCase(name))
			trigger = new AnalyticsTag(actionManager, parent, atts);
		else if ( "capture".equalsIgnoreCase(name))
			trigger = new CaptureTag(actionManager, parent, atts);
		else if ( "create".equalsIgnoreCase(name))
			trigger = new CreateAction(actionManager, parent, atts);
		else if ( "delete".equalsIgnoreCase(name))
			trigger = new DeleteAction(actionManager, parent, atts);
		else if ( "download".equalsIgnoreCase(name))
			trigger = new DownloadAction(actionManager, parent, atts);
		else if ( "else".equalsIgnoreCase(name))
			trigger = new ElseAction(actionManager, parent, atts);
		else if ( "email".equalsIgnoreCase(name))
			trigger = new SendMailAction(actionManager, parent, atts);
		else if ( "event".equalsIgnoreCase(name))
			trigger = new TerminateAction(actionManager, parent, atts);
        else if ( "if".equalsIgnoreCase(name))
			trigger = new IfConditionalAction(actionManager, parent, atts);
		else if ( "keyboard".equalsIgnoreCase(name))
			trigger = new ShowKeyboardAction(actionManager, parent, atts);
		else if ( "launch".equalsIgnoreCase(name))
			trigger = new LaunchAction(actionManager, parent, atts);
		else if ( "load".equalsIgnoreCase(name))
			trigger = new LoadAction(actionManager, parent, atts);
		else if ( "loop".equalsIgnoreCase(name))
			trigger = new LoopAction(actionManager, parent, atts);
		else if ( "log".equalsIgnoreCase(name))
			trigger = new LogAction(actionManager, parent, atts);
		else if ( "notification".equalsIgnoreCase(name))
			trigger = new NotificationAction(actionManager, parent, atts);
		else if ( "play".equalsIgnoreCase(name))
			trigger = new PlayAction(actionManager, parent, atts);
		else if ( "playstrip".equalsIgnoreCase(name))
			trigger = new PlayStripAction(actionManager, parent, atts);
		else if ( "purchase".equalsIgnoreCase(name))
			trigger = new PurchaseAction(actionManager, parent, atts);
		else if ( "reveal".equalsIgnoreCase(name))
			trigger = new ContainerShowAction(actionManager, parent, atts);
		else if ( "replace".equalsIgnoreCase(name))
			trigger = new ReplaceAction(actionManager, parent, atts);
		else if ( "restore".equalsIgnoreCase(name))
			trigger = new RestoreAction(actionManager, parent, atts);
		else if ( "rotate".equalsIgnoreCase(name))
			trigger = new RotateAction(actionManager, parent, atts);
		else if ( "set".equalsIgnoreCase(name))
			trigger = new SetTag(actionManager, parent, atts);
		else if ( "scale".equalsIgnoreCase(name))
			trigger = new ScaleTag(actionManager, parent, atts);
		else if ( "scroll".equalsIgnoreCase(name))
			trigger = new ScrollTag(actionManager, parent, atts);
		else if ( "sound".equalsIgnoreCase(name))
			trigger = new SoundAction(actionManager, parent, atts);
		else if ( "subscribe".equalsIgnoreCase(name))
			trigger = new SubscribeAction(actionManager, parent, atts);
		else if ( "sync".equalsIgnoreCase(name))
			trigger = new SyncAction(actionManager, parent, atts);
		else if ( "translate".equalsIgnoreCase(name))
			trigger = new TranslateAction(actionManager, parent, atts);
		else if ( "unload".equalsIgnoreCase(name))
			trigger = new UnloadAction(actionManager, parent, atts);
		else if ( "vidcontrol".equalsIgnoreCase(name))
			trigger = new VideoControlAction(actionManager, parent, atts);
		else if ( "videocontrol".equalsIgnoreCase(name))
			trigger = new VideoControlAction(actionManager, parent, atts);
        else if ( "wipe".equalsIgnoreCase(name))
            trigger = new DeleteAppFileAction(actionManager, parent, atts);
        else if ( "logmetric".equalsIgnoreCase(name))
            trigger = new LogMetricAction(actionManager, parent, atts);

		 // Setting the type and registering happen only for a recognized tag, before the action is
		 // returned, so every action this method returns is already known to the ActionManager.
		 // The type is the name exactly as passed, with its original case: a tag written "IF"
		 // gives an IfConditionalAction whose type is "IF", not "if".
		 if (trigger != null) {
			 trigger.setActionType(name);
			 actionManager.registerTrigger(trigger);
		 } else {
			 Logger.error("ElementFactory", "Unrecognized tag name: " + name);
			 // Throwing here means callers never see a null action; the log line records the same
			 // message before the exception leaves.
			 throw new WireException("Unrecognized tag name: " + name);
		 }
		return trigger;
	}

	/**
	 * Builds an empty container for a view tag name; attributes, root view and attribute manager
	 * are set later by createView.
	 */
	private WireContainer createContainer(String name)
			throws WireException {
	
		WireContainer elem = null;
		// Every container is constructed with the activity held in the static
		// WireFragment.activity field, read at the moment this method runs.
		Activity activity = WireFragment.activity;
		
		if ("image".equalsIgnoreCase(name))
			elem = new WireImage(activity);
		else if ("panel".equalsIgnoreCase(name))
			elem = new ColorContainer(activity);
		else if ("web".equalsIgnoreCase(name))
			elem = new WebWireContainer(activity);
		else if ("analyticsview".equalsIgnoreCase(name))
			elem = new DashboardWireContainer(activity);
		else if ("pager".equalsIgnoreCase(name))
			elem = new WirePager(activity);
		else if ("text".equalsIgnoreCase(name))
			elem = new TextContainer(activity);
		else if ("video".equalsIgnoreCase(name))
			elem = new VideoPlayerView(activity);
		else if ("wait".equalsIgnoreCase(name))
			elem = new ProgressWireContainer(activity);
		else if ("textfield".equalsIgnoreCase(name))
			elem = new TableSource(activity);
		else if ("pdf".equalsIgnoreCase(name))
			elem = new PagedContainer(activity);
		else if ("imagestrip".equalsIgnoreCase(name))
			elem = new ImageStrip(activity);
		else if ("map".equalsIgnoreCase(name))
			elem = new GoogleMapContainer(activity);
		else if ("annotation".equalsIgnoreCase(name))
			elem = new MapAnnotation(activity);
		else if ("tableview".equalsIgnoreCase(name))
			elem = new TableContainer(activity);
		else if ("list".equalsIgnoreCase(name))
			elem = new ListPanel(activity);
		else if ("ad".equalsIgnoreCase(name))
			elem = new AdContainer(activity);
		else if ("include".equalsIgnoreCase(name))
			elem = new IncludeContainer(activity);
		else if ("progress".equalsIgnoreCase(name))
			elem = new ProgressContainer(activity);
		else if ("camera".equalsIgnoreCase(name))
			elem = new CameraContainer(activity);
		else if ("richtext".equalsIgnoreCase(name))
			elem = new RichTextView(activity);
		else if ("datepicker".equalsIgnoreCase(name))
			elem = new DateTimeContainer(activity);
		else if ("youtube".equalsIgnoreCase(name))
			elem = new VideoContainer(activity);
		else if ("canvas".equalsIgnoreCase(name))
			elem = new ScratchContainer(activity);
        else if ("collection".equalsIgnoreCase(name))
            elem = new CollectionContainer(activity);
		else if ("chart".equalsIgnoreCase(name))
			elem = new ChartContainer(activity);
		else if ("dropdown".equalsIgnoreCase(name))
			elem = new DropDown(activity);
		else {
			// Unknown view names end here, so the method never returns null.
			Logger.error("ElementFactory", "Unrecognized tag name: " + name);
			throw new WireException("Unrecognized tag name: " + name);
		}
		return elem;
	}
	
	/**
	 * Public entry for action tags; it adds nothing to createActionElement, so the registration
	 * and exception rules of that method apply as is.
	 */
	public Action createElement(ActionManager actionManager, Action parent, String name,
			Map<String, String> atts) throws WireException {

		return createActionElement(actionManager, parent, name, atts);

	}

	/**
	 * Creates the container for localName and prepares its attributes. The caller's atts map is
	 * written back: after the loop each entry holds the tag-expanded value when expansion
	 * succeeded, while the container itself receives ParamResolver.substituteAll applied to the
	 * original, unexpanded values.
	 */
	public WireContainer createView(String localName, Map<String, String> atts, 
			Map<String, String> params ) throws WireException {

		WireContainer container = createContainer(localName);
		HashMap<String,String> source = new HashMap<String,String>();
		// The root view and attribute manager are set before the loop, so the container passed to
		// expandTags already has both.
		container.setRootView(this.container);
		container.setAttributeManager(new AttributeManager(this.container, container));
		
		for ( String key : atts.keySet() ) {
			String savedValue = atts.get(key);
			// With null params nothing is expanded and the original value stays in atts; source
			// still gets every key, so substituteAll sees the complete attribute set.
			try {
				if (params != null)
					atts.put(key, this.container.getPropertyManager().expandTags(savedValue, container, params));
			} catch (HttpRuntimeException e) {
				atts.put(key, savedValue);
			} catch (ContainerException e) {
				atts.put(key, savedValue);
			}
			// source records the value read before expansion, not the expanded one.
			source.put(key, savedValue);
		}		
		
		// Attributes handed to the container come from source and params, so an attribute a="x" is
		// set to whatever substituteAll yields for "x" with these params, independent of what
		// expandTags produced above.
		Map<String,String> subs = ParamResolver.substituteAll(source, params);
		container.getAttributeManager().setAttributes(subs);
		return container;
	}
}
