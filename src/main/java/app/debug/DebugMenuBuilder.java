package app.debug;

import android.content.SharedPreferences;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Adds the developer items to the app list's options menu in dev or test mode: a check item that
 * turns session tracing on or off in the shared preferences read by SessionTracer.
 */
public final class DebugMenuBuilder {

	public static final int MENU_TRACE = Menu.FIRST + 900;
	static final String KEY_TRACE = "TraceEnabled";

	private DebugMenuBuilder() {
	}

	public static void populate(Menu menu, final SharedPreferences prefs) {
		MenuItem item = menu.findItem(MENU_TRACE);
		if (item == null) {
			item = menu.add(Menu.NONE, MENU_TRACE, Menu.CATEGORY_SECONDARY, "Trace");
			item.setCheckable(true);
			item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem clicked) {
					boolean on = !clicked.isChecked();
					prefs.edit().putBoolean(KEY_TRACE, on).apply();
					clicked.setChecked(on);
					return true;
				}
			});
		}
		item.setChecked(prefs.getBoolean(KEY_TRACE, false));
	}
}
