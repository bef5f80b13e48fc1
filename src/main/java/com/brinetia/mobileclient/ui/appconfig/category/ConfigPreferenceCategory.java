/*
 * Preference category that draws its header from a custom layout and writes its stored title into
 * the category_title TextView each time it is bound.
 */
package com.brinetia.mobileclient.ui.appconfig.category;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.view.View;
import android.widget.TextView;

import com.brinetia.mobileclient.R;

public class ConfigPreferenceCategory extends PreferenceCategory
{
	TextView titleView;
	CharSequence title;

	public ConfigPreferenceCategory(Context context)
	{
		super(context);
		titleView = null;

		// This default text shows until setTitle runs. setTitle keeps the text for onBindView and
		// also passes it to the base class.
		title = "title";

		this.setLayoutResource(R.layout.appconfig_pref_category_layout);
	}

	@Override
	protected void onBindView(View view)
	{
		super.onBindView(view);
		titleView = (TextView) view.findViewById(R.id.category_title);
		titleView.setText(title);
	}

	@Override
	public void setTitle(CharSequence title)
	{
		this.title = title;
		super.setTitle(title);
	}
}
