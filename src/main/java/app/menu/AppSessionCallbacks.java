package app.menu;

import android.view.Menu;

/**
 * What a screen with the side menu supplies: the items it holds (createOptionsMenu) and their
 * current state (updateOptionsMenu), each time the menu opens. A chosen item goes to the screen's
 * onOptionsItemSelected.
 */
public interface AppSessionCallbacks {

	boolean createOptionsMenu(Menu menu);

	boolean updateOptionsMenu(Menu menu);
}
