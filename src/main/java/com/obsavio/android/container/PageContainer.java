package com.obsavio.android.container;

import java.util.List;

/**
 * A container that shows its children one page at a time. selectPage and showPage each
 * take a page index.
 */
public interface PageContainer {

	/**
	 * Called by its scroll view on every scroll change, with the new scroll offset.
	 */
	void onScrollOffsetChanged(int offset);

	/**
	 * Get the PageContainer's current page.
	 */
	int getPage();

	/**
	 * Add a child to the paged element.
	 */
	void addChild(WireContainer container);

	/**
	 * Remove a child from the paged element.
	 */
	void removeChild(WireContainer container);

	/**
	 * Select the page with the given index.
	 */
	void selectPage(int page, boolean refreshInheritance);

	/**
	 * Show the page with the given index.
	 */
	void showPage(int page, boolean animate);

	/**
	 * Get a list of all of the PageContainer's children.
	 */
	List<WireContainer> getChildList();

	/**
	 * Change the current tab.
	 */
	void selectTab(int position);

}
