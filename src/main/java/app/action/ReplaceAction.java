/*
 * Replaces one container with another through a FlipAnimation started on the UI thread. The
 * container being replaced comes from the 'target' attribute, resolved from the action's own
 * container, or else is the input container. The replacement is resolved from the input container.
 * Each failed lookup logs a warning and completes at once, so a failed lookup does not leave the
 * action pending.
 */
package app.action;

import com.obsavio.android.container.WireContainer;

import app.util2.Logger;
import app.wire.WireFragment;
import view.flip.FlipAnimation;

import java.util.Map;

public class ReplaceAction extends Action {


    public ReplaceAction(ActionManager actionManager, Action parent, Map<String, String> parameters) {
        super(actionManager, parent, parameters);

    }

    @Override
    public void execute(final WireContainer input) {
        final WireContainer w;

        if (this.getProperties().hasAttribute("target")) {
            String targetName = this.getProperties().getAttribute("target", input);
            w = this.container.findContainerByPath(targetName);

            if (w == null) {
                Logger.warn("Replace", "Target container '" + targetName + "' not found.");
                complete(input);
                return;
            }
        } else {
            w = input;
        }

        // When input is null nothing runs, and complete is called directly.
        if (input != null) {
            if (!this.getProperties().hasAttribute("replacement")) {
                Logger.warn("Replace", "The 'replace' tag requires a 'replacement' attribute.");
                complete(input);
                return;
            }

            String replacementName = this.properties.getAttribute("replacement", input);
            final WireContainer replacementContainer = input.findContainerByPath(replacementName);

            if (replacementContainer == null) {
                Logger.warn("Replace", "Replacement container '" + replacementName + "' was not found.");
                complete(input);
                return;
            }

            // 'time' is read as a float and truncated to int for FlipAnimation, so 1.9 becomes 1.
            // The Runnable handed to FlipAnimation is what completes the action on this path.
            float time = this.getProperties().getFloat("time", this.container);
            final FlipAnimation flipAnim = new FlipAnimation(w, replacementContainer, (int)time, new Runnable() {
                public void run() {
                    ReplaceAction.this.complete(input);
                }
            });
            WireFragment.getCurrentActivity().runOnUiThread(new Runnable() {
                public void run() {
                    flipAnim.startFlip();
                }
            });
        } else {
            complete(input);
        }
    }
}
