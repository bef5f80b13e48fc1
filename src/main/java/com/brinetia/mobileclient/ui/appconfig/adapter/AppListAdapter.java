package com.brinetia.mobileclient.ui.appconfig.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import app.cache.RepositoryFile;
import app.cache.StorageLocation;
import app.definition.AppInfo;
import format.ResponseFormatter;

/**
 * Draws the rows of the app configuration list: one row per app with its icon from the repository
 * and its title (description, and the version when showProm is set). Position 0 is the
 * placeholder entry that AppConfigActivity puts at the top; it shows an empty, disabled row. Clicks
 * still go to the activity's headers, which stand at the same positions.
 */
public class AppListAdapter extends BaseAdapter {

	private final List<AppInfo> apps;
	private final Context context;
	private final boolean showProm;

	public AppListAdapter(List<AppInfo> apps, Context context, boolean showProm) {
		this.apps = apps;
		this.context = context;
		this.showProm = showProm;
	}

	@Override
	public int getCount() {
		return apps.size();
	}

	@Override
	public AppInfo getItem(int position) {
		return apps.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		return position != 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout row = (LinearLayout) convertView;
		if (row == null) {
			row = new LinearLayout(context);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			int pad = dp(8);
			row.setPadding(pad, pad, pad, pad);
			ImageView icon = new ImageView(context);
			row.addView(icon, new LinearLayout.LayoutParams(dp(40), dp(40)));
			TextView title = new TextView(context);
			title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			title.setPadding(pad, 0, 0, 0);
			row.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
		ImageView icon = (ImageView) row.getChildAt(0);
		TextView title = (TextView) row.getChildAt(1);
		if (position == 0) {
			icon.setImageDrawable(null);
			icon.setVisibility(View.GONE);
			title.setText("");
			return row;
		}
		AppInfo app = getItem(position);
		title.setText(titleOf(app));
		Bitmap bitmap = loadIcon(app.icon);
		icon.setImageBitmap(bitmap);
		icon.setVisibility(bitmap == null ? View.INVISIBLE : View.VISIBLE);
		return row;
	}

	private String titleOf(AppInfo app) {
		String description = app.getDescription() == null ? "" : app.getDescription();
		if (!showProm) {
			return description;
		}
		return description.isEmpty() ? String.valueOf(app.getVersion()) : description + " " + app.getVersion();
	}

	private Bitmap loadIcon(RepositoryFile file) {
		if (file == null) {
			return null;
		}
		return BitmapFactory.decodeFile(new ResponseFormatter().getPath(StorageLocation.REPOSITORY) + file.getFullName());
	}

	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				context.getResources().getDisplayMetrics());
	}
}
