package app.menu;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.brinetia.mobileclient.R;

/**
 * The screen's menu, opened from the menu icon in its title bar (or the menu key). The screen
 * fills it through {@link AppSessionCallbacks} each time it opens; items switched off in the
 * hamburger menu settings (AppSettingsActivity: the preference keyed by the item id, on by default)
 * are left out. A chosen item is handed to the activity's onOptionsItemSelected.
 */
public class SideMenu implements PopupMenu.OnMenuItemClickListener, PopupMenu.OnDismissListener {

	private final Activity activity;
	private final AppSessionCallbacks callbacks;
	private PopupMenu popup;

	public SideMenu(Activity activity, AppSessionCallbacks callbacks) {
		this.activity = activity;
		this.callbacks = callbacks;
	}

	public boolean isOpen() {
		return popup != null;
	}

	public void toggle() {
		if (isOpen()) {
			dismiss();
		} else {
			open();
		}
	}

	public void dismiss() {
		PopupMenu open = popup;
		popup = null;
		if (open != null) {
			open.dismiss();
		}
	}

	private void open() {
		View anchor = activity.findViewById(R.id.ic_menu);
		if (anchor == null) {
			anchor = activity.getWindow().getDecorView();
		}
		PopupMenu menu = new PopupMenu(activity, anchor);
		Menu items = menu.getMenu();
		if (!callbacks.createOptionsMenu(items)) {
			return;
		}
		callbacks.updateOptionsMenu(items);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		for (int i = 0; i < items.size(); i++) {
			MenuItem item = items.getItem(i);
			if (!prefs.getBoolean(String.valueOf(item.getItemId()), true)) {
				item.setVisible(false);
			}
		}
		menu.setOnMenuItemClickListener(this);
		menu.setOnDismissListener(this);
		popup = menu;
		menu.show();
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// Still open while the activity handles the choice: one that stays on this screen closes it with toggle().
		return activity.onOptionsItemSelected(item);
	}

	@Override
	public void onDismiss(PopupMenu menu) {
		if (popup == menu) {
			popup = null;
		}
	}
}
