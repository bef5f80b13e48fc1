/*
 * Shows or hides the soft keyboard for the container named by the `target` attribute, according to
 * its `visible` attribute. The work is posted to the front of the layout queue, while complete
 * runs in finally right after posting, so the action finishes before the keyboard changes. A
 * missing target logs a warning and completes without posting.
 */
package app.action;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import app.core.ApplicationContext;
import app.nodes.LayoutTask;
import app.util2.Logger;
import com.obsavio.android.container.WireContainer;
import com.obsavio.android.container.TableSource;

import java.util.Map;

public class ShowKeyboardAction extends Action
{
	public ShowKeyboardAction(ActionManager actionManager, Action parent, Map<String, String> attributes)
	{
		super(actionManager, parent, attributes);
	}

	@Override
	public void execute(final WireContainer container)
	{
		this.mergeAttributes();

		try
		{
			final WireContainer target = this.getTargetContainer();

			// If we can't find the target, the keyboard won't show/hide -- there's
			// nothing to do here.
			if (target == null)
			{
				Logger.warnFormat(
					"Keyboard",
					"Target container %s couldn't be found.",
					this.getProperties().getString("target", container));

				return;
			}

			// The keyboard is shown or hidden from the layout queue.
			ApplicationContext.getInstance().getSessionStore().postActionFront(
				new LayoutTask(target)
					{
					@Override
					protected void execute()
					{
						InputMethodManager imm = (InputMethodManager) ShowKeyboardAction.this.container.getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);

						// `visible` is resolved against the target, not the container the action
						// ran on.
						if (ShowKeyboardAction.this.getProperties().getBoolean("visible", target))
						{
							// For a TableSource the keyboard is shown for its inner text view
							// after giving it focus; other targets are used directly, and hiding
							// uses the target's window token.
							if (target instanceof TableSource)
							{
								TableSource field = (TableSource) target;
								field.getTextView().requestFocus();
								imm.showSoftInput(field.getTextView(), InputMethodManager.SHOW_FORCED);
							}
							else
								imm.showSoftInput(target, InputMethodManager.SHOW_FORCED);
						}
						else
							imm.hideSoftInputFromWindow(target.getWindowToken(), 0);
					}
				});
		}
		finally
		{
			this.complete(container);
		}
	}
}
