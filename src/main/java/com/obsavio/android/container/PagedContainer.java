/*
 * Registers the read-only options of a paged view ("source", tiling, spread mode, zoom limit,
 * orientation, link classes) and resolves the "source" value against the root view before the base
 * attribute loading runs. The paging hooks report zero pages, do nothing on scroll, start with an
 * empty child list and leave load, state and child layout steps empty.
 */
package com.obsavio.android.container;

import android.content.Context;

import app.property.BooleanProperty;
import app.property.DoubleProperty;
import app.property.ListValidatedProperty;
import app.property.Property;
import app.property.StringProperty;
import app.util2.AssetResolver;

import java.util.ArrayList;
import java.util.Map;

public class PagedContainer extends WirePager
{
	/**
	 * Default, lower bound and upper bound of the "maxzoom" property, so its value must stay
	 * within 1.0 and 10.0.
	 */
	private static final Double DEFAULT_ZOOM = 3.0;
	private static final Double MIN_ZOOM = 1.0;
	private static final Double MAX_ZOOM = 10.0;

	public PagedContainer(Context context)
	{
		super(context);

	}

	@Override
	protected int getPageCount()
	{
		return 0;
	}

	@Override
	protected void scrollIntoPage(int page)
	{
	}

	@Override
	protected void createPlacePanels()
	{
		// A fresh empty list, so iteration over children finds nothing until panels are added.
		children = new ArrayList<>();
	}

	@Override
	public void applyState()
	{

	}

	@Override
	public void applyOnLoad(Map<String, String> defaultValues)
	{
	}

	@Override
	public void buildChildLayouts()
	{
	}


	@Override
	public void loadAttributes()
	{
		PropertyMap.register(new StringProperty("source", Property.Access.ReadOnly));
		PropertyMap.register(new BooleanProperty("tile", Property.Access.ReadOnly));
		PropertyMap.register(new BooleanProperty("covertile", Property.Access.ReadOnly));
		PropertyMap.register(new ListValidatedProperty<>("spreads", Property.Access.ReadOnly, SpreadMode.NO, SpreadMode.values()));
		PropertyMap.register(new BooleanProperty("stacked", Property.Access.ReadOnly));
		PropertyMap.register(new DoubleProperty("maxzoom", Property.Access.ReadOnly, DEFAULT_ZOOM, MIN_ZOOM, MAX_ZOOM));
		PropertyMap.register(new ListValidatedProperty<>("orientation", Property.Access.ReadOnly, Orientation.HORIZONTAL, Orientation.values()));
		PropertyMap.register(new StringProperty("weblinkclass", Property.Access.ReadOnly));
		PropertyMap.register(new StringProperty("pagelinkclass", Property.Access.ReadOnly));

		PropertyMap.getValue("source");
		
		// Runs after registration, because the property must exist before its value can be read.
		new AssetResolver().resolve(PropertyMap.getValue("source"), getRootView());

		super.loadAttributes();
	}

	/**
	 * Allowed values of "orientation"; HORIZONTAL is the default.
	 */
	public enum Orientation
	{
		HORIZONTAL,
		VERTICAL
	}

	/**
	 * Allowed values of "spreads"; NO is the default.
	 */
	public enum SpreadMode
	{
		NO,
		YES,
		COVER
	}
}
