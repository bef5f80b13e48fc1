/*
 * Lays out a list of apps as pages of icon grids inside a ViewPager, one GridView per page. Each
 * page gets its own PagedAppAdapter over the whole list, limited by page index and page size, plus
 * an ItemClickOffsetListener so clicks report positions in the whole list. Page size, column width
 * and grid style are read only when a page is built. setItemsPerPage must therefore run before the
 * pager asks for pages, and later setter calls reach only pages built afterwards.
 */
package com.brinetia.mobileclient.appmain.applist;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.viewpager.widget.PagerAdapter;

import com.brinetia.mobileclient.R;

import java.util.List;

import app.drawing.Preconditions;
import app.drawing.ScanFlags;
import app.image.CacheBitmapResolver;
import app.image.ImageResolver;
import app.definition.AppInfo;

public class AppGridPagerAdapter extends PagerAdapter {

	final Context context;
	final int itemLayout;
	int itemsPerPage;
	final List<AppInfo> items;
	final AdapterView.OnItemClickListener itemClickListener;
	final AdapterView.OnItemLongClickListener itemLongClickListener;
	final CacheBitmapResolver imageLoader;
	final ImageResolver<Typeface> typefaceLoader;

	ListStyle gridConfig;
	float textSize;
	int columnWidth;
	ScreenSize screenInfo;
	PromoFilter settings;

	/**
	 * The context must implement both item click listener interfaces, because it is cast to each;
	 * on any other context the casts throw even when the state checks are skipped.
	 */
	public AppGridPagerAdapter(Context context, PromoFilter settings,
			int columnWidth, ScreenSize screenInfo, List<AppInfo> items,
			int itemLayout, float textSize, CacheBitmapResolver imageLoader,
			ImageResolver<Typeface> typefaceLoader) {
		super();
		if (ScanFlags.honeywellSupported) {
			Preconditions.checkState(context instanceof AdapterView.OnItemClickListener);
			Preconditions.checkState(context instanceof AdapterView.OnItemLongClickListener);
		}
		this.context = context;
		this.itemClickListener = (AdapterView.OnItemClickListener) context;
		this.itemLongClickListener = (AdapterView.OnItemLongClickListener) context;
		this.items = items;
		this.itemLayout = itemLayout;
		this.textSize = textSize;
		this.imageLoader = imageLoader;
		this.typefaceLoader = typefaceLoader;

		this.screenInfo = screenInfo;
		this.columnWidth = columnWidth;
		this.settings=settings;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getCount() {
		// Rounds up: 30 apps at 12 per page gives 2 full pages plus 1 for the remaining 6, so 3.
		// itemsPerPage must be positive here, or the division throws.
		return items.size() / itemsPerPage
				+ (items.size() % itemsPerPage == 0 ? 0 : 1);
	}

	/**
	 * POSITION_NONE makes ViewPager destroy and rebuild every page on notifyDataSetChanged, which
	 * is how a new page size or column width reaches pages already shown.
	 */
	@Override
	public int getItemPosition(Object object) {
		// We want to refresh these items ahhh.
		return POSITION_NONE;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		GridView ll = (GridView) inflater.inflate(R.layout.app_grid, null);

		PagedAppAdapter adapter = new PagedAppAdapter(context, itemLayout,
				textSize, imageLoader, typefaceLoader);
		// Apps and page size must be set before the page index, because the optional range check
		// in setPageIndex uses both.
		adapter.setApps(items);
		adapter.setPageSize(itemsPerPage);
		adapter.setPageIndex(position);
		adapter.setStyle(gridConfig);
		ll.setAdapter(adapter);
		 DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int smallVerticalSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
		int largeVerticalSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, metrics);
		
		// Rows use the 10 dp spacing when the footer is enabled and 20 dp when it is not; on a
		// density 2.0 screen these are 20 and 40 px.
		if(settings.isFooterEnabled()){
			 
			 ll.setVerticalSpacing(smallVerticalSpacing);

		}else{
			 
			 ll.setVerticalSpacing(largeVerticalSpacing);

		}
		
		
		ll.setOnItemClickListener(new ItemClickOffsetListener(itemClickListener,
				position, itemsPerPage));
		ll.setColumnWidth(columnWidth);
		ll.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Consume move events so the grid itself does not scroll
				return event.getAction() == MotionEvent.ACTION_MOVE;
			}
		});
		// The returned grid is the page key, and isViewFromObject matches it by identity.
		container.addView(ll, 0);
		return ll;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		// Registers the current page for a context menu only when the flag is set, and the context
		// must then be an Activity.
		if (ScanFlags.honeywellSupported) {
			View view = (View) object;
			if (view != null) {
				((Activity) context).registerForContextMenu(view);
			}
		}
	}

	public void setColumnWidth(int width) {
		this.columnWidth = width;
	}

	public void setItemsPerPage(int itemsPerPage) {
		this.itemsPerPage = itemsPerPage;
	}

	public void setGridConfig(ListStyle gridConfig) {
		this.gridConfig = gridConfig;
	}
}
