package com.obsavio.android.container;

import android.content.Context;
import android.graphics.Color;

import app.core.ApplicationContext;
import app.property.ColorProperty;
import app.property.FloatProperty;
import app.property.Property;
import app.property.StringProperty;
import app.util2.DisplayUtil;
import util.ShapeDrawable2;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Background colour is a read-write property; changing it also rebuilds any shape drawable so
 * corner radius and border survive the colour change.
 */
public class ColorContainer extends WireContainer
{
	public ColorContainer(Context context)
	{
		super(context);
	}
	
	
	@Override
	public void refreshDataSource()
	{
		super.refreshDataSource();
		
		// register the data source
		ApplicationContext.getInstance().getSessionStore().registerForRefresh(this);
	}
	
	
	@Override
	public void accept(String key, String value)
	{
		super.accept(key, value);
		
		if ("background".equalsIgnoreCase(key))
		{
			// The colour is read back from the registered ColorProperty rather than from value.
			int intColor = PropertyMap.getColor("background");
			
			setBackgroundColor(intColor);
			
			// if a shape drawable is in use, rebuild it with the new background color; this is needed, because
			// setBackgroundColor() removes all previously applied element traits (border-radius etc.)
			if (getShapeDrawable() != null)
			{
				// get decorators
				String borderSize = getAttributeManager().getAttribute("borderwidth", this);
				String borderColor = getAttributeManager().getAttribute("bordercolor", this);
				String borderRadius = getAttributeManager().getAttribute("cornerradius", this);

				// only rebuild when a corner radius or a border width is set
				if (borderRadius != null || borderSize != null)
				{
					// get meaningful color values
					final int iBorderColor = (borderColor != null ? parseColor(borderColor, Color.alpha(0x00000000)) : Color.alpha(0x00000000));

					// user value; use zero as default value
					final int iBorderRadius = (borderRadius != null && !borderRadius.isEmpty() ? DisplayUtil.dpToPx((int) Float.parseFloat(borderRadius)) : 0);
					final int iBorderSize = (borderSize != null && !borderSize.isEmpty() ? DisplayUtil.dpToPx((int) Float.parseFloat(borderSize)) : 0);
					
					// save a new instance of shape drawable
					setShapeDrawable(new ShapeDrawable2(iBorderRadius, intColor, iBorderColor, iBorderSize));
					setBackgroundDrawable(getShapeDrawable());
				}
			}
		}
	}
	
	
	@Override
	public void applyState()
	{
		super.applyState();
	}
	
	
	@Override
	public void loadAttributes()
	{
		super.loadAttributes();
		
		// set independent properties
		PropertyMap.register(new ColorProperty("background", Property.Access.ReadWrite, 0x000000));
		PropertyMap.register(new StringProperty("lock", Property.Access.ReadWrite));
		
		// The zoom range is fixed from getMinZoom()/getMaxZoom() as they are when attributes load.
		PropertyMap.register(new FloatProperty("zoomscale", Property.Access.ReadWrite, getMinZoom(), getMaxZoom()));
		PropertyMap.register(new FloatProperty("zoom", Property.Access.ReadWrite, getMinZoom(), getMaxZoom()));
		
		PropertyMap.setValue("zoom", String.valueOf(getScaleFactor()));
		PropertyMap.setFloat("zoomscale", getZoomScale());
	}
	
	
	@Override
	public void buildLayout()
	{
		// build the layout with base operations
		super.buildLayout();
		setLayoutBuilt(true);
	}


	@Override
	public void applyOnLoad(Map<String, String> defaultValues) throws IOException
	{
		// Children are loaded only when the whole subtree has 10 or fewer containers. Larger trees
		// are reported instead, and no child gets applyOnLoad.
		if (getRecursiveChildCount() <= 10)
		{
			Map<String, String> _defaultValues = new HashMap<String, String>();

			// A null map is replaced by an empty one, so children never receive null.
			if (defaultValues != null)
			{
				_defaultValues = defaultValues;
			}
			
			for (WireContainer container : children)
			{
				container.applyOnLoad(_defaultValues);
			}
		}
		else
		{
			ApplicationContext.getInstance().getSessionStore().reportTooManyChildren(this);
		}
	}
	
	
	@Override
	public void setCanBuildBeforeParents(boolean value)
	{
		canBuildBeforeParents = value;
	}


	@Override
	public String getProperty(String key)
	{
		String value = super.getProperty(key);
        
        if (value != null)
        {
        	return value;
        }
		
		// Never returns null: a missing value becomes the empty string.
		return "";
	}
}
