/*
 * Presents one page of a tab container: a relative layout holding the page's controls, plus an
 * inflated indicator showing its title. The constructor registers both with the parent TabHost,
 * lays out the tab's children into the page and applies any pending Text value waiting in the
 * session's protocol mappings. Visibility changes are forwarded to the listener, which
 * TabHostPresenter supplies as itself, so it can move the selection and hide the indicator.
 */
package com.brinetia.mobileclient.ui.presenter;

import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.ui.DSIRelativeLayout;
import com.brinetia.mobileclient.ui.view.ControlContext;
import com.brinetia.mobileclient.ui.view.DisableableTabHost;

import session.ClientSession;

import java.util.Stack;

import app.chart.TabState;

import app.controls.Tab;

import app.flow.BaseControl;
import app.flow.Identifiable;

import app.presenters.ViewGroupPresenter;

import formula.Value;

public class TabPresenter extends ViewGroupPresenter
{
	private DSIRelativeLayout container; // container view we hang children controls on
	private View indicatorView;
	private Tab tabModel;
	private TabVisibilityListener listener;
	private TabState tabState;

	public TabPresenter(Tab tab, ControlContext context, int chartItemIndex, Stack<Identifiable> recursiveObjects,
			TabVisibilityListener listener, DisableableTabHost parent, int index)
	{
		super(context, new DSIRelativeLayout(AppMain.appContext));
		
		Log.d("TabPresenter", "TabPresenter: is Called ");
		
		this.tabModel = tab;
		this.listener = listener;
		this.container = (DSIRelativeLayout)getView();

		// Records this tab's position in the host; setVisible reports that index to the listener.
		tabState = new TabState(tab, chartItemIndex, index);
		container.setTag(tabState);

		// Inflated with the tab strip as parent for layout parameters but not attached; the
		// TabSpec below carries it.
		indicatorView = LayoutInflater.from(AppMain.appContext).inflate(R.layout.dsicustomtab, parent.getTabWidget(), false);
		
		applyPendingText();

		TabHost.TabSpec spec = parent.newTabSpec(tab.id);
		spec.setIndicator(indicatorView);

		spec.setContent(new TabHost.TabContentFactory()
		{
			// Every request for the page returns this same container.
			public View createTabContent(String tag)
			{
				return container;
			}
		});

		parent.addTab(spec);
		if (tab.getChildren().size() > 0)
		{
			// Selecting the tab makes TabHost create the page from the factory and attach it to
			// the content frame, so it can be fetched by position for layout.
			parent.setCurrentTab(index);
			context.validateLayout((DSIRelativeLayout)(parent.getTabContentView().getChildAt(index)), tab.getChildren(), recursiveObjects);
		}
		else
		{
			// An empty tab still needs its page in the content view
			DSIRelativeLayout placeHolder = (DSIRelativeLayout)(parent.getTabContentView().getChildAt(index));
			// The container is added at the tab's position only when no view is there yet.
			if (placeHolder == null)
			{
				parent.getTabContentView().addView(container, index);
			}
		}
		setEnabled(tabState.isEnabled(context.getFormModel().isPortrait()));
		setVisible(tabState.isVisible(context.getFormModel().isPortrait()));
	}

	/**
	 * Looks up key page.id.Text, e.g. page P1 and id tab2 give P1.tab2.Text; a found value becomes
	 * the title and is removed, so it is applied once.
	 */
	private void applyPendingText()
	{
		ClientSession session = AppMain.controller;
		String key = String.format("%s.%s.%s", tabModel.page, tabModel.id, "Text");
		if (session.appState.protocolMappings.containsKey(key))
		{
			Value value = session.appState.protocolMappings.get(key);

			session.appState.protocolMappings.remove(key);
			setTitle(value.text);
		}	
	}

	private void setTitle(String text)
	{
		tabState.title = text;

		TextView titleView = (TextView)indicatorView.findViewById(R.id.title);
		titleView.setText(text);
		// Title text is always drawn white.
		titleView.setTextColor(Color.WHITE);
	}

	@Override
	public boolean setVisible(boolean value)
	{
		// The listener hears only of real changes, as reported by the base setVisible.
		boolean changed = super.setVisible(value);
		if (changed)
		{
			if (listener != null)
			{
				listener.onTabVisibilityChanged(tabState.getTabIndex(), value);
			}
		}
		return changed;
	}

	protected String getTitle()
	{
		return tabState.title;
	}

	@Override
	public String getPropertyAsString(String property)
	{
		if (property.equals("Text"))
		{
			return getTitle();
		}
		return super.getPropertyAsString(property);
	}

	@Override
	protected BaseControl getControl()
	{
		return tabModel;
	}

	@Override
	public boolean refreshControl(boolean eval)
	{
		// Formulas run only after a successful base refresh, and pending text is applied only
		// after they succeed.
		boolean staticRefreshed = super.refreshControl(eval);
		if (staticRefreshed)
		{
			staticRefreshed = tabModel.evaluateFormulas(AppMain.controller);
			if (staticRefreshed)
			{
				applyPendingText();
			}
		}

		return staticRefreshed;
	}

	@Override
	public boolean setPropertyAsNumber(String property, Double num)
	{
		return super.setPropertyAsNumber(property, num);
	}

	@Override
	public boolean setPropertyAsString(String property, String value)
	{
		if (property.equals("Text"))
		{
			setTitle(value);
			return true;
		}
		return super.setPropertyAsString(property, value);
	}
}
