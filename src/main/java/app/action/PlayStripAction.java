/*
 * Resolves the target and, if it is an ImageStrip, starts playback with the "loops" attribute; any
 * other or missing target is only logged. The action completes at once either way, without waiting
 * for the strip to finish.
 */
package app.action;

import com.obsavio.android.container.ImageStrip;
import com.obsavio.android.container.WireContainer;

import app.util2.Logger;

import java.util.Map;

/**
 * The <code><playstrip></code> tag.
 * Plays the specified <code><imagestrip></code>.
 * 
 */
public class PlayStripAction extends Action {
	
	public PlayStripAction(ActionManager am, Action p, Map<String,String> a) {
		super(am, p, a);
	}
	
	@Override
	public void execute(WireContainer wc) {
		mergeAttributes();
		
		WireContainer dp = resolveTarget(wc);
		
		if (!(dp instanceof ImageStrip)) {
			// A null target from a failed lookup also lands here and is logged with a null path.
			Logger.errorFormat("PlayStrip", "Target of a <playstrip> tag must be an <imagestrip> tag.  Container received: %s.", dp == null ? null : dp.getPath());
		} else {
			
			Boolean loops = this.properties.getBoolean("loops", dp);
			((ImageStrip)dp).play(loops);
			
		}
		
		complete(wc);
	}
}
