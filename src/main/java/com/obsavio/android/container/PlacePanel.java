/*
 * A colour container that passes named-child registration up to its own parent container and
 * re-homes each built child, moving its view out of any previous ViewGroup and giving it this
 * panel's parent as its logical parent. A needsBuildLayout flag, true by default and set again by
 * applyOnLoad(), decides whether buildLayout() runs the base build; either way the layout is then
 * marked as built. The inView flag is only stored and returned.
 */
package com.obsavio.android.container;

import android.content.Context;
import android.view.ViewGroup;

import app.util2.Logger;

import java.util.Map;

public class PlacePanel extends ColorContainer
{
	private boolean inView = false;
	private boolean needsBuildLayout = true;

	public PlacePanel(Context context)
	{
		super(context);
	}

	public boolean isInView()
	{
		return inView;
	}

	public boolean isNeedsBuildLayout()
	{
		return needsBuildLayout;
	}

	@Override
	public void buildLayout()
	{
		// When the flag is false the base build is skipped but the layout is still reported as
		// built.
		if (isNeedsBuildLayout())
			super.buildLayout();
		
		setLayoutBuilt(true);
	}

	@Override
	public void applyOnLoad(Map<String, String> defaultValues)
	{
		// Replaces the inherited loading of children: it only flags that the next buildLayout()
		// must build.
		setNeedsBuildLayout(true);
	}

	public void setInView(boolean inView)
	{
		this.inView = inView;
	}

	public void setNeedsBuildLayout(boolean needsBuildLayout)
	{
		this.needsBuildLayout = needsBuildLayout;
	}

	@Override
	public void registerNamedChild(String name, WireContainer container)
	{
		WireContainer parent = getParentContainer();
		
		// An unparented panel has nowhere to register the name, so the request is logged and
		// dropped.
		if (parent == null)
		{
			Logger.errorFormat("PlacePanel", "Couldn't set state %s for container %s.  This PlacePanel isn't parented.", name, container);
			return;
		}
		
		parent.registerNamedChild(name, container);
	}

	@Override
	public void onChildBuilt(WireContainer container)
	{
		//remove existing view from old parent
		if (container.getParent() != null)
			((ViewGroup)container.getParent()).removeView(container);
		
		addMissingChildViews();
		// The child's logical parent becomes this panel's parent container, the same container
		// that receives its named registration.
		container.setParent(getParentContainer());
	}
}
