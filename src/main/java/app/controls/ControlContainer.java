package app.controls;

import java.util.ArrayList;
import java.util.List;

import app.flow.BaseControl;
import flow.UserAction;
import util.StringUtils;

// Controls that can contain other controls use this
// class as the parent. It defines the children as generic
// BaseControls and validates them along with the container.
public abstract class ControlContainer extends BaseControl
{
	// The child controls for this container.
	protected ArrayList<BaseControl>		children = new ArrayList<BaseControl>();


	@Override
	public String validate(UserAction app, String prefix)
	{
		// Child messages are joined by newlines, and empty ones are dropped. The container's own
		// base messages follow the children on a new line.
		StringBuffer		out = new StringBuffer();
		String					message;
		BaseControl			control;

		// First validate the child controls.
		for (int x=0; x<children.size(); x++)
		{
			control = children.get(x);
			message = control.validate(app,prefix);
			if (!StringUtils.isEmpty(message))
			{
				if (out.length() > 0)
					out.append('\n');
				out.append(message);
			}
		}		// for x++

		message = super.validate(app,prefix);
		if (!StringUtils.isEmpty(message) && out.length() > 0)
			out.append('\n');
		return out.append(message).toString();
	}		// validate



	// Return the list of children of the container.
	public List<BaseControl> getChildren()
	{
		// This returns the backing list itself, so changes made through it change this container's
		// children.
		return children;
	}		// getChildren

}		// class ControlContainer
