/*
 * Shows the configurable apps as a list of preference headers, and each header opens
 * AppConfigMainFragment with that app's details as its arguments. onCreate reads the dialog flag,
 * styles the action bar and loads the app list before calling super.onCreate, which builds the
 * headers from that list. With no headers outside dialog mode, onCreate shows a no-apps message
 * instead. onBuildHeaders puts a blank entry at index 0 of both the header list and apps, which
 * AppListAdapter then displays. When a detail preference is clicked, its values go into the
 * preference extras before the framework starts the detail fragment, and isValidFragment limits
 * which fragment classes may start.
 */
package com.brinetia.mobileclient.ui.appconfig.activity;

import android.app.ActionBar;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.appmain.applist.ItemStyleBuilder;
import com.brinetia.mobileclient.appmain.applist.AppListConfigBuilder;
import com.brinetia.mobileclient.ui.appconfig.fragment.AppConfigMainFragment;
import com.brinetia.mobileclient.ui.appconfig.fragment.PreferenceDetailFragment;
import com.brinetia.mobileclient.ui.appconfig.preferences.DSIColorPickerPreference;
import com.brinetia.mobileclient.ui.appconfig.preferences.DSIDropdownPreference;
import com.brinetia.mobileclient.ui.appconfig.preferences.DSIFontSelectorPreference;
import com.brinetia.mobileclient.ui.appconfig.preferences.DSIPreference;
import com.brinetia.mobileclient.ui.appconfig.preferences.DSISliderPreference;
import com.brinetia.mobileclient.ui.appconfig.preferences.DSISwitchPreference;
import com.brinetia.mobileclient.ui.appconfig.preferences.DSITextPreference;

import session.UserRole;

import com.brinetia.mobileclient.ui.appconfig.adapter.AppListAdapter;

import app.image.CacheBitmapResolver;
import app.image.WeakMemoryCache;
import app.image.DirectoryBitmapSource;
import app.image.FileBitmapSource;
import app.image.ImageSource;

import format.ResponseFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.cache.StorageLocation;
import app.cache.RepositoryFile;

import app.definition.AppInfo;

import util.ServiceRegistry;
import util.StringUtils;

public class AppConfigActivity extends PreferenceActivity 
{
	List<AppInfo> apps = new ArrayList<AppInfo>();
	AppListAdapter adapter = null;
	PreferenceFragment fragment = null;
	private List<String> validFragments = new ArrayList<String>();
	/**
	 * Static, so one value is shared by every instance. When true, Home/Up finishes the activity;
	 * when false, the Home event is reported as not handled.
	 */
	public static boolean finishOnHomePressed = true;

	/**
	 * Set from the IS_DIALOG intent extra in onCreate. When true, the no-apps message is skipped
	 * even if there are no headers.
	 */
	private boolean dialogMode = false;
	
	/**
	 * Returns the description alone, or, when showProm is true, the description and version joined
	 * by a space, e.g. "Sales" and "2.1" give "Sales 2.1". The space is added only for a non-empty
	 * description.
	 */
	private String buildTitle(AppInfo app, boolean showProm)
	{
		String title = app.getDescription();

		if (showProm)
		{
			StringBuilder b = new StringBuilder(app.getDescription());
			if(!StringUtils.isEmpty(title))  
			{
				b.append(" ");
			}
			b.append(app.getVersion());

			title = b.toString();
		}

		return title; 
	}

	private void loadApps()
	{
		// Copies into a new ArrayList because Arrays.asList alone is fixed-size, and
		// onBuildHeaders later inserts into apps at index 0.
		apps = new ArrayList<AppInfo>(Arrays.asList(AppMain.controller.getOutputHandler().getApps()));
	}

	private void setupActionBar()
	{
		ActionBar actionBar = this.getActionBar();
		if (actionBar != null)
		{
			// This row style config supplies the icon, the hint and the colour used for every
			// title bar background below.
			ItemStyleBuilder conf = new AppListConfigBuilder().buildRowConfig(AppMain.controller.getTypedHandler().getMenuParser(), AppMain.controller.getRepositoryList()); 
			ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
			View title = LayoutInflater.from(this).inflate(R.layout.app_title_bar, null);
			
			// Sources are added in this order: the repository directory, the configured icon's
			// file path (the bare repository path when there is no icon), then the bundled logo
			// resource.
			CacheBitmapResolver resolver = new CacheBitmapResolver(new WeakMemoryCache<Bitmap>());
			resolver.addSource(new DirectoryBitmapSource(new ResponseFormatter().getPath(StorageLocation.REPOSITORY)));
			resolver.addSource(new FileBitmapSource(new ResponseFormatter().getPath(StorageLocation.REPOSITORY)+(null==conf.getIcon()?"":conf.getIcon().getFullName())));
			resolver.addSource(new ImageSource<Bitmap>(R.drawable.dsilogo,getResources()));

			ImageView mainLogo = (ImageView) title.findViewById(R.id.icon);

			RepositoryFile logo =conf.getIcon();
			// A configured icon named "DEFAULT." leaves the layout's own image in place. Any other
			// icon is resolved and the view is hidden if no bitmap comes back. With no icon, the
			// view is hidden for an empty hint and otherwise shows the main logo drawable.
			if(null!=logo)
			{
				
				if(!logo.getFullName().equals("DEFAULT."))
				{
					Bitmap image = resolver.getBitmap(logo.getFullName());
					if (null != image)
					{
						mainLogo.setImageBitmap(image);
					}
					else
					{
						mainLogo.setVisibility(View.GONE);
					}
				}
			}
			else if(StringUtils.isEmpty(conf.getHint()))
			{
				mainLogo.setVisibility(View.GONE);
			}
			else
			{
				mainLogo.setImageResource(R.drawable.dsimainlogo);
			}

			title.findViewById(R.id.ic_menu).setVisibility(View.GONE); 
			title.findViewById(R.id.app_menu_refresh).setVisibility(View.GONE);

			TextView captionTxt = (TextView) title.findViewById(R.id.app_menu_title);
			captionTxt.setText("App Configuration");
			
			LinearLayout.LayoutParams titleLayouts = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);  
		    titleLayouts.gravity = 19;   
			title.setLayoutParams(titleLayouts);
			
			
			captionTxt.setGravity(Gravity.CENTER_VERTICAL); 
			// The config's text colour paints the header, the title background, the divider and
			// the action bar itself.
			title.findViewById(R.id.app_menu_header).setBackgroundColor(conf.getTextColor());
			title.findViewById(R.id.app_menu_title_bg).setBackgroundColor(conf.getTextColor());
			title.findViewById(R.id.divider).setBackgroundColor(conf.getTextColor());
			actionBar.setCustomView(title, params);
			actionBar.setBackgroundDrawable(new ColorDrawable(conf.getTextColor()));
			// A transparent logo keeps the default logo from showing beside the custom title view.
			actionBar.setLogo(android.R.color.transparent);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true); 			
		}
	}

	/**
	 * True for any role other than MobileClientUser. It decides whether titles include versions
	 * and is passed to the adapter.
	 */
	private boolean isNotClientUser()
	{
		return (AppMain.controller.getLoggedUserSession().role != UserRole.MobileClientUser);
	}

	public boolean isDialogMode()
	{
		return dialogMode;
	}

	/**
	 * Accepted names are cached in validFragments. Only AppConfigMainFragment, or a class whose
	 * direct superclass is PreferenceDetailFragment, is accepted, so deeper subclasses are
	 * rejected. An unknown class name is printed and rejected.
	 */
	@Override
	protected boolean isValidFragment(String name)
	{
		boolean valid = false;
		try
		{
			if (validFragments.contains(name))
			{
				valid = true;
			}
			else
			{
				if (AppConfigMainFragment.class.getName().equals(name))
				{
					validFragments.add(name);
					valid = true;
				}
				else
				{
					Class c = Class.forName(name);
					if (c.getSuperclass() == PreferenceDetailFragment.class)
					{
						validFragments.add(name);
						valid = true;
					}
				}
			}
		}
		catch (ClassNotFoundException ex)
		{
			ex.printStackTrace();
		}
		return valid;
	}

	public void menuIconClicked(View v)
	{
		// Closes the screen. It takes the clicked View, the signature a layout onClick handler
		// needs.
		finish();
	}

	@Override
	public void onBuildHeaders(List<Header> target)
	{
		// Clears headers from an earlier build so they are not duplicated.
		if (target.size() > 0)
		{
			target.clear();
		}

		boolean showProm = isNotClientUser();

		for (AppInfo info : apps)
		{
			Header header = new Header();
			Bundle bundle = new Bundle();

			header.title = buildTitle(info, showProm);
			// Every header opens the same fragment class, and the per-app data travels in its
			// arguments under these keys.
			header.fragment = "com.brinetia.mobileclient.ui.appconfig.fragment.AppConfigMainFragment";

			bundle.putString("APP_ID", info.getId());
			bundle.putString("APP_ENVIRONMENT", info.getEnvironment());
			bundle.putString("APP_PROMO_LEVEL", info.getPromoLevel());
			bundle.putString("APP_VERSION", info.getVersion());
			RepositoryFile res = info.icon;
			// An app without an icon is stored as an empty string, not null.
			bundle.putString("APP_ICON", (res == null) ? "" : res.getFullName());
			bundle.putBoolean("APP_STATLE", info.isStale());
			bundle.putString("APP_FILE_NAME", info.getFileName());
			bundle.putString("APP_DESCRIPTION", info.getDescription());
			bundle.putString("APP_CONFIG_VERSION", info.getConfigVersion());
			header.fragmentArguments = bundle;

			target.add(header);
		}

		// Placeholder entry at the top of the list
		if (!target.isEmpty())
		{
			// Added only when at least one real header exists. A blank Header and an AppInfo with
			// all-null fields go to index 0 of both lists.
			AppInfo cachedInfo = new AppInfo(null, null, null, null);
			apps.add(0, cachedInfo);
			target.add(0, new Header());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The flag is read and apps loaded before super.onCreate, because
		// PreferenceActivity.onCreate calls onBuildHeaders, which iterates apps.
		dialogMode = getIntent().getBooleanExtra("IS_DIALOG", false);
		setupActionBar();
		loadApps();
		super.onCreate(savedInstanceState);

		if (!this.hasHeaders() && !dialogMode)
		{
			setContentView(R.layout.appconfig_activity_layout);
			TextView heading = (TextView) findViewById(R.id.appconfig_activity_heading);
			heading.setText(R.string.no_apps_for_config);
		} else {
			// The adapter is built over apps, including the placeholder, and replaces the default
			// header list adapter.
			adapter = new AppListAdapter(apps, this, isNotClientUser());
			getListView().setAdapter(adapter);
		}
	}

	@Override
	public boolean onIsMultiPane()
	{
		// Always single pane, so headers and detail fragments are never shown side by side.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			// The fragment in R.id.container gets the Home event first, and the static flag
			// decides only if the fragment doesn't consume it.
			Fragment f = this.getFragmentManager().findFragmentById(R.id.container);
			if ((f != null) && (f.onOptionsItemSelected(item)))
			{
				return true;
			}

			
				if (finishOnHomePressed)
				{
					finish();
					return true;
				}
				else
				{
					return false;
				}

		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPreferenceStartFragment(PreferenceFragment caller, Preference pref)
	{
		ServiceRegistry.logger.logError(2, "This is AppConfigActivity....Preference clicked " + pref.getKey(), null);
		fragment = caller;
		Bundle bundle = new Bundle();

		// Type-specific values are chosen by the first matching instanceof. A preference of none
		// of these types gets only the common keys below.
		if ((pref instanceof DSISliderPreference))
		{
			DSISliderPreference slider = (DSISliderPreference)pref;
			// Integer.parseInt throws NumberFormatException if the slider's current value is not a
			// whole number.
			bundle.putInt("CURRENT_VALUE", Integer.parseInt(slider.getCurrentValue()));
			bundle.putInt("MAX_VALUE", slider.getMaxValue()); 
			bundle.putInt("MIN_VALUE", slider.getMinValue());
			bundle.putInt("INCREMENT_VALUE", slider.getStepSize());
		} else if ((pref instanceof DSIDropdownPreference)) {
			DSIDropdownPreference dropdown = (DSIDropdownPreference)pref;
			bundle.putSerializable("OPTIONS_TO_DISPLAY", dropdown.getOptions());
			bundle.putString("CURRENT_VALUE", dropdown.getCurrentValue());
		} else if ((pref instanceof DSITextPreference)) {
			bundle.putString("CURRENT_VALUE", ((DSITextPreference)pref).getCurrentValue());
		} else if ((pref instanceof DSIFontSelectorPreference)) {
			bundle.putString("CURRENT_VALUE", ((DSIFontSelectorPreference)pref).getCurrentValue());
		} else if ((pref instanceof DSISwitchPreference)) {
			DSISwitchPreference toggle = (DSISwitchPreference)pref;
			bundle.putBoolean("SWITCH_STATE", toggle.isChecked());
			bundle.putString("SWITCH_OFF_TEXT", toggle.getOffValue());
			bundle.putString("SWITCH_ON_TEXT", toggle.getOnValue());
		} else if ((pref instanceof DSIColorPickerPreference)) {
			bundle.putString("INITIAL_COLOR", ((DSIColorPickerPreference)pref).getCurrentValue());
		}
		// The cast throws ClassCastException for any clicked preference that is not a
		// DSIPreference.
		DSIPreference dsiPreference = (DSIPreference)pref;
		bundle.putString("DETAIL_TITLE", dsiPreference.getDisplayText());
		bundle.putString("SELECTED_PREF", pref.getKey());
		bundle.putString("HELP_TEXT", dsiPreference.getHint());
		// super.onPreferenceStartFragment passes the preference's extras as the new fragment's
		// arguments, so these keys reach the detail fragment.
		pref.getExtras().putAll(bundle);
 
		return super.onPreferenceStartFragment(caller, pref);
	}
}
