/*
 * Presents a tab container as a TabHost. The constructor builds the tab strip and content frame,
 * then creates one TabPresenter per child tab, and each of those adds its own indicator and page
 * to the host. Pages report visibility changes back through TabVisibilityListener, and a hidden
 * current page hands the selection to the nearest visible tab after it, else before it. The active
 * tab can be read and set by index or by tab id, and a TabChanged event is queued on tab switches
 * when the container defines one.
 */
package com.brinetia.mobileclient.ui.presenter;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabWidget;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.ui.view.ControlContext;
import com.brinetia.mobileclient.ui.view.DisableableTabHost;

import session.ClientSession;
import session.Field2;

import java.util.Stack;

import app.chart.ChartItem;
import app.chart.TabHostState;

import app.controls.Tab;
import app.controls.TabContainer;

import app.flow.BaseControl;
import app.flow.Identifiable;

import app.language.LanguageManager;

import app.presenters.ViewGroupPresenter;

/**
 * Tab host presenter; it contains the tab pages, each handled by a TabPresenter.
 */
public class TabHostPresenter extends ViewGroupPresenter implements TabVisibilityListener
{
	private TabContainer tabHostModel;
	private DisableableTabHost tabHostView;
	private TabPresenter[] tabPresenters;
	private TabHostState tabInfo;

	public TabHostPresenter(final TabContainer tabHost, ControlContext context, final int tabNum, Stack<Identifiable> recursiveObjects)
	{
		super(context, new DisableableTabHost(AppMain.appContext));

		tabHostModel = tabHost;
		this.tabHostView = (DisableableTabHost)this.getView();
		this.tabHostView.setId(android.R.id.tabhost);

		LinearLayout verticalLayout = new LinearLayout(AppMain.appContext);
		verticalLayout.setOrientation(LinearLayout.VERTICAL);
		tabHostView.addView(verticalLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		TabWidget tabWidget = new TabWidget(AppMain.appContext);
		tabWidget.setId(android.R.id.tabs);
		verticalLayout.addView(tabWidget);

		FrameLayout frameLayout = new FrameLayout(AppMain.appContext);
		frameLayout.setId(android.R.id.tabcontent);
		verticalLayout.addView(frameLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		// setup() looks up the tab strip and content frame by the android.R.id.tabs and tabcontent
		// ids set above, so it must run after them and before the TabPresenters call addTab.
		tabHostView.setup();

		tabInfo = new TabHostState(tabHost, tabNum, tabHost.getChildren().size());
		tabHostView.setTag(tabInfo);
		setEnabled(tabInfo.isEnabled(context.getFormModel().isPortrait()));
		tabHostView.setBackgroundDrawable(AppMain.appContext.getResources().getDrawable(R.drawable.tabhostborder));

		// The container sits on the recursion stack while its tabs and their children are built,
		// and is popped afterwards.
		recursiveObjects.push(tabHost);

		int numTabs = tabInfo.getTabCount();
		tabPresenters = new TabPresenter[numTabs];
		for (int i = 0; i < tabPresenters.length; ++i)
		{
			// Each child of the container is cast to Tab.
			Tab tab = (Tab)tabHost.getChildren().get(i);
			tabPresenters[i] = new TabPresenter(tab, context, tabNum, recursiveObjects, this, tabHostView, i);
		}
		// Building selects each non-empty tab in turn, so the container's active tab is restored
		// afterwards.
		tabHostView.setCurrentTab(tabHost.getActiveTabIndex());
		// Set only after all pages exist; onTabVisibilityChanged moves the selection only while
		// this flag is true.
		tabHostView.notifyOnTabChange = true;

		recursiveObjects.pop();

		if (tabInfo.addAttribute("TabChanged", tabHost))
		{
			tabHostView.setDSIOnTabChangeListener(createTabChangeListener());
		}

		applyNumberFormula("Alpha");
	}

	/**
	 * This tab change listener raises the TabChanged event.
	 */
	private DisableableTabHost.TabChangeListener createTabChangeListener()
	{
		return new DisableableTabHost.TabChangeListener()
		{
			@Override
			public void onTabChanged(Object tag, String tabId)
			{
				ClientSession session = AppMain.controller;
				try
				{
					// The tag is cast to ChartItem and its id queued with a TabChanged event; any
					// failure becomes session messages and sets the session error flag instead of
					// propagating.
					ChartItem tabContainer = (ChartItem)tag;
					control.addListener(new Field2(tabContainer.id, "TabChanged"));
				}
				catch (Exception e)
				{
					session.addMessage(e.toString());
					session.addMessage("Problem processing FormControl_Changed event.");
					session.hasError = true;
				}
			}
		};
	}

	/**
	 * An index outside 0 to count-1 returns false silently; a hidden tab is refused with a
	 * localized message carrying the index.
	 */
	private boolean selectTab(int tabIndex)
	{
		boolean result = false;

		if ((tabIndex >= 0) && (tabIndex < tabInfo.getTabCount()))
		{
			if (tabHostView.getTabWidget().getChildTabViewAt(tabIndex).getVisibility() == View.VISIBLE)
			{
				tabHostView.setCurrentTab(tabIndex);
				result = true;
			}
			else
			{
				AppMain.controller.addMessage(String.format(LanguageManager.getMainString("TabIndexNotVisible"), tabIndex));
			}
		}

		return result;
	}

	/**
	 * No bounds check: an index outside the array throws ArrayIndexOutOfBoundsException.
	 */
	public TabPresenter getTabPresenter(int tabNum)
	{
		return tabPresenters[tabNum];
	}

	@Override
	public void onTabVisibilityChanged(int tabNum, boolean visible)
	{
		DisableableTabHost host = tabHostView;

		if (host.notifyOnTabChange)
		{
			final int currentTab = host.getCurrentTab();
			// E.g. with four tabs and tab 1 current being hidden, tabs 2 and 3 are tried, then tab
			// 0; if none is visible the hidden tab stays selected.
			if (!visible && tabNum == currentTab)
			{
				// Try to find a later tab that is visible, and if that fails,
				// an earlier one that is visible
				int newTab = -1;
				for (int i = currentTab + 1; (newTab < 0) && (i < tabPresenters.length); ++i)
				{
					if (tabPresenters[i].isVisible())
					{
						newTab = i;
					}
				}
				for (int i = currentTab - 1; (newTab < 0) && (i >= 0); --i)
				{
					if (tabPresenters[i].isVisible())
					{
						newTab = i;
					}
				}
				if (newTab >= 0)
				{
					tabHostView.setCurrentTab(newTab);
				}
			}
		}

		// Hide or show the tab indicator itself, along with its page.
		tabHostView.getTabWidget().getChildTabViewAt(tabNum).setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	@Override
	public Double getPropertyAsNumber(String property)
	{
		if (property.equals("TabCount"))
		{
			return new Double(tabInfo.getTabCount());
		}
		if (property.equals("ActiveTabIndex"))
		{
			return new Double(tabHostView.getCurrentTab());
		}

		return super.getPropertyAsNumber(property);
	}

	@Override
	public String getPropertyAsString(String property)
	{
		if (property.equals("ActiveTabName"))
		{
			int index = tabHostView.getCurrentTab();
			// An index outside the array, such as -1 when no tab is current, gives an empty name.
			return ((index >= 0) && (index < tabPresenters.length)) ? tabPresenters[index].getControl().getId() : "";
		}

		return super.getPropertyAsString(property);
	}

	@Override
	protected BaseControl getControl()
	{
		return tabHostModel;
	}

	@Override
	public boolean refreshControl(boolean eval)
	{
		boolean staticRefreshed = super.refreshControl(eval);
		
		if (staticRefreshed)
		{
			for (int i = 0; i < tabPresenters.length; ++i)
			{
				// The && short-circuits, so once one tab's refresh fails the later tabs are not
				// refreshed; a failed base refresh skips them all.
				staticRefreshed = staticRefreshed && tabPresenters[i].refreshControl(eval);
			}
		}

		return staticRefreshed;
	}

	@Override
	public boolean setPropertyAsNumber(String property, Double value)
	{
		if (property.equals("ActiveTabIndex"))
		{
			// intValue truncates toward zero, so 1.9 selects tab 1.
			return selectTab(value.intValue());
		}
		return super.setPropertyAsNumber(property, value);
	}

	@Override
	public boolean setPropertyAsString(String property, String value)
	{
		if (property.equals("ActiveTabName"))
		{
			boolean result = false;
			// The first tab whose id equals the value is selected; no match returns false.
			for (int i = 0; i < tabPresenters.length; i++)
			{
				if (tabPresenters[i].getControl().getId().equals(value))
				{
					result = selectTab(i);
					break;
				}
			}
			return result;
		}
		return super.setPropertyAsString(property, value);
	}
}
