/*
 * Builds and owns the main app list screen in one of two layouts. List mode gets a searchable,
 * pull-to-refresh ListView; the two icon modes get a ViewPager of icon grids with a page
 * indicator. Both layouts share one bitmap resolver, one typeface resolver, a footer, and a header
 * bound from the row style. listUpdater wraps whichever view was built, and refresh and
 * updateItems act through it. The constructor calls setContentView itself, so it must run before
 * anything looks up this layout's views.
 */
package com.brinetia.mobileclient.appmain.applist;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.appmain.AppMain;

import app.image.CacheBitmapResolver;
import app.image.DirectoryBitmapSource;
import app.image.FileBitmapSource;
import app.image.FontSource;
import app.image.ImageResolver;
import app.image.ImageSource;
import app.image.WeakMemoryCache;
import app.language.LanguageManager;
import app.drawing.ScanFlags;

import format.ResponseFormatter;

import app.definition.AppInfo;

import java.util.List;

import app.cache.RepositoryFile;
import app.cache.StorageLocation;

public class AppListView implements SearchView.OnQueryTextListener {

	private ViewMode listMode;
	private TextSize textSize;
	private float textSizePx;
	private ListView appListView;
	private LinePageIndicator pageIndicator;
	private CacheBitmapResolver imageLoader;

	private ImageResolver<Typeface> typefaceLoader;
	private FooterView footer;
	private AdapterRefresher listUpdater;
	private View headerView = null;
	private int lastPosition = 0;

	public AppListView(final Activity activity,
			final ScreenSize screenInfo, final List<AppInfo> apps,
			final AppListConfig config, final ViewMode listMode,
			final TextSize textSize, final PromoFilter clientSettings,
			SwipeRefreshLayout.OnRefreshListener pullRefresh) {
		this.listMode = listMode;
		this.textSize = textSize;
		this.textSizePx = AppListUtils.getTextSizePx(activity, this.listMode,
				textSize);

		// The grid style's fallback icon also names the second bitmap source, a single file under
		// the repository directory; with no fallback icon, that source points at the directory
		// path itself.
		final RepositoryFile defaultIcon = config.getGridConfig()
				.getFallbackIcon();

		// Bitmaps come from a weak memory cache backed by three sources added in this order: files
		// in the repository directory, the fallback icon file, and the bundled redx drawable.
		imageLoader = new CacheBitmapResolver(new WeakMemoryCache());
		imageLoader.addSource(new DirectoryBitmapSource(new ResponseFormatter()
				.getPath(StorageLocation.REPOSITORY)));
		imageLoader.addSource(new FileBitmapSource(new ResponseFormatter()
				.getPath(StorageLocation.REPOSITORY)
				+ (defaultIcon == null ? "" : defaultIcon.getFullName())));
		imageLoader.addSource(new ImageSource(R.drawable.redx, activity
				.getResources()));
		typefaceLoader = new ImageResolver<Typeface>(new WeakMemoryCache(),
				new FontSource(new ResponseFormatter().getPath(StorageLocation.REPOSITORY)));

		// Only List, SmallIcons and LargeIcons build a layout; with ViewMode.Default neither
		// branch runs, so no content view is set and listUpdater stays null.
		if (listMode == ViewMode.List) {
			activity.setContentView(R.layout.app_main_list);
			AppListAdapter listAdapter = new AppListAdapter(activity,
					R.layout.app_menu_item, textSizePx, imageLoader, typefaceLoader);
			listAdapter.setApps(apps);
			listAdapter.setStyle(config.getGridConfig());

			final SearchView searchView = (SearchView) activity
			.findViewById(R.id.etSearchApp);
			searchView.setIconifiedByDefault(false);
			searchView.setOnQueryTextListener(this);
			searchView.setQueryHint("Search Application");

			final ImageView searchCloseButton=(ImageView)searchView.findViewById(R.id.search_close_btn);
			// appListView is set only in this branch, which is also the only place the query
			// listener is registered, so onQueryTextChange can rely on it.
			appListView = (ListView) activity.findViewById(R.id.apps);

			appListView.setAdapter(listAdapter);
			appListView
					.setOnItemClickListener((AdapterView.OnItemClickListener) activity);
			appListView
					.setOnItemLongClickListener((AdapterView.OnItemLongClickListener) activity);
			appListView.setTextFilterEnabled(true);
			searchCloseButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Clearing the text makes the SearchView report an empty query through
					// onQueryTextChange, which passes it on to the list filter.
					EditText et = (EditText)searchView.findViewById(R.id.search_src_text);
					et.setText("");
					
					// Clears the query and hides the soft keyboard
					InputMethodManager inputManager = (InputMethodManager) AppMain.appContext.getSystemService(Context.INPUT_METHOD_SERVICE); 
				    inputManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
				}
			});
			appListView.setOnKeyListener(new View.OnKeyListener(){
				 @Override
				   public boolean onKey(View v, int keyCode, KeyEvent event){
						 if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN && keyNavDone == 0){
							
							 // Only the first down-arrow press moves the selection, because
							 // keyNavDone is set to 1 here and never reset.
							 int selectedPosition = appListView.getSelectedItemPosition();
							 
							 keyNavDone = 1;
							 selectAndFocus(appListView, selectedPosition);
						 }
						 
						 // Returns false in every case, so the ListView still handles the key
						 // itself.
						 return false;
				   }
			});
			SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) activity
					.findViewById(R.id.swipe_layer);
			swipeLayout.setOnRefreshListener(pullRefresh);
			swipeLayout.setColorSchemeResources(
					android.R.color.holo_blue_bright,
					android.R.color.holo_blue_dark,
					android.R.color.holo_orange_light,
					android.R.color.holo_red_light);

			this.listUpdater = new AdapterRefresher(appListView);

			if (ScanFlags.honeywellSupported) {
				activity.registerForContextMenu(appListView);
			}
		} else if (listMode == ViewMode.SmallIcons
				|| listMode == ViewMode.LargeIcons) {
			activity.setContentView(R.layout.app_main_grid);

			// Page size depends on mode, orientation and footer visibility; updateItems recomputes
			// it the same way from the footer's current visibility.
			int pageSize = pageSize(activity, screenInfo,
					clientSettings.isFooterEnabled());
			int iconLayout = listMode == ViewMode.SmallIcons ? R.layout.app_grid_item
					: R.layout.app_grid_item_large;
			final AppGridPagerAdapter gridPagerAdapter = new AppGridPagerAdapter(
					activity, clientSettings, AppListUtils.columnWidth(activity,
							screenInfo, listMode), screenInfo, apps,
					iconLayout, textSizePx, imageLoader, typefaceLoader);
			gridPagerAdapter.setItemsPerPage(pageSize);
			gridPagerAdapter.setGridConfig(config.getGridConfig());
			ViewPager viewPager = (ViewPager) activity.findViewById(R.id.pager);
			this.listUpdater = new AdapterRefresher(viewPager);
			viewPager.setAdapter(gridPagerAdapter);
			this.pageIndicator = (LinePageIndicator) activity
					.findViewById(R.id.grid_page_indicator);
			pageIndicator.setViewPager(viewPager);
			// The indicator both follows the pager and receives its page-change events.
			viewPager.setOnPageChangeListener(pageIndicator);
			activity.findViewById(android.R.id.content).setBackgroundColor(
					config.getGridConfig().getPrimaryColor());
		}
		// Footer and header are set up in every mode. The header is bound with the same resolvers
		// as the items, and the footer background reuses the row style's header background colour.
		this.footer = new FooterView(activity.getWindow().getDecorView()
				.getRootView(), LanguageManager.getString(0,
				"PromoLevel"), LanguageManager.getString(0, "Environment"));
		this.footer.setVisible(clientSettings.isFooterEnabled());
		ItemStyleBuilder rowConfig = config.getRowConfig();
		AppItemBinder itemBinder = new AppItemBinder();
		View appHeader = activity.findViewById(R.id.app_menu_header);
		itemBinder.bind(rowConfig, appHeader, imageLoader, typefaceLoader,
				listMode == ViewMode.List, clientSettings.isFooterEnabled());
		this.footer.setBackground(config.getRowConfig().getTextColor());
	}

	/**
	 * Reads one of eight integer resources chosen by mode, orientation and footer. Every mode
	 * other than SmallIcons, Default included, uses the large-icon counts, and any orientation
	 * other than landscape uses the portrait counts.
	 */
	private int pageSize(Context context, ScreenSize screenInfo,
			boolean withFooter) {
		int pageSize;
		if (listMode == ViewMode.SmallIcons) {
			if (screenInfo.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				if (withFooter) {
					pageSize = context.getResources().getInteger(
							R.integer.iconsPerPageSmallIcons_land_withFooter);
				} else {
					pageSize = context.getResources().getInteger(
							R.integer.iconsPerPageSmallIcons_land_noFooter);
				}
			} else {
				if (withFooter) {
					pageSize = context.getResources().getInteger(
							R.integer.iconsPerPageSmallIcons_port_withFooter);
				} else {
					pageSize = context.getResources().getInteger(
							R.integer.iconsPerPageSmallIcons_port_noFooter);
				}
			}
		} else {
			if (screenInfo.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				if (withFooter) {
					pageSize = context.getResources().getInteger(
							R.integer.iconsPerPageLargeIcons_land_withFooter);
				} else {
					pageSize = context.getResources().getInteger(
							R.integer.iconsPerPageLargeIcons_land_noFooter);
				}
			} else {
				if (withFooter) {
					pageSize = context.getResources().getInteger(
							R.integer.iconsPerPageLargeIcons_port_withFooter);
				} else {
					pageSize = context.getResources().getInteger(
							R.integer.iconsPerPageLargeIcons_port_noFooter);
				}
			}
		}
		return pageSize;
	}
	
	
	// Selects and focuses a list item after a down-arrow key press
	private void selectAndFocus(final ListView listView, final int position) {
	    // Focus is cleared first, and the rest is posted to the view's queue so it runs after the
	    // current key event; requestFocusFromTouch leaves touch mode so the selector is drawn.
	    listView.clearFocus();
	    listView.post(new Runnable() {
	        @Override
	        public void run() {
	            listView.setSelector(R.drawable.list_view_selector);
	            listView.requestFocusFromTouch();
	            listView.setSelection(position);
	            listView.requestFocus();
	            listView.setDrawSelectorOnTop(true);
	        }
	    });
	}
	
	
	@Override
	public boolean onQueryTextChange(String newText) {
		// Filters the list adapter as each character is typed, and returning true marks the change
		// as handled.
		AppListAdapter listAdapter = (AppListAdapter) appListView.getAdapter();
	     
	      listAdapter.getFilter().filter(newText);

		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Returning false leaves submit handling to the SearchView's default behaviour.
		return false;
	}
	 private int keyNavDone =0;
	public ViewMode getListMode() {
		return listMode;
	}

	public TextSize getTextSize() {
		return textSize;
	}

	public void refresh() {
		listUpdater.refresh();
	}

	public void updateItems(Context context, ScreenSize screenInfo) {
		// Nothing is recomputed when the refresher reports a base adapter. Otherwise the column
		// width and page size for the given screen are passed to the refresher before it
		// refreshes.
		if(listUpdater.hasBaseAdapter())
			return;
		
		listUpdater.notifyPageSelected(AppListUtils.columnWidth(context, screenInfo, listMode));
		listUpdater.notifyPageScrolled(pageSize(context, screenInfo, footer.isVisible()));
		listUpdater.refresh();
	}

	public void setFooterText(String promo, String env) {
		footer.setText(promo, env);
	}

}
