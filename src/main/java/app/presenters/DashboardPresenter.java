/*
 * Presents an AvatarViewControl through a TouchLockWebView. The constructor reads four analytics
 * settings and the current user name, then builds a LabelledSeries that decides visibility and
 * enabled state. It also creates an AnalyticsView over the view and the control's dashboard
 * config. The DashboardName property lives in the series' color field, and setting it reloads the
 * AnalyticsView.
 */
package app.presenters;

import android.view.View;

import app.chart.LabelledSeries;
import app.comm.AnalyticsView;
import app.controls.AvatarViewControl;
import app.flow.BaseControl;
import app.flow.Identifiable;
import app.cache.SecurityProfile;
import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.ui.presenter.Presenter;
import com.brinetia.mobileclient.ui.view.ControlContext;
import com.brinetia.mobileclient.ui.view.TouchLockWebView;

import java.util.Stack;

public class DashboardPresenter extends Presenter {
	
    private AvatarViewControl model = null;
    private TouchLockWebView view = null;
    private LabelledSeries state = null;
    private AnalyticsView updater;
    private String defaultFont;
    private String defaultColor;
    private String defaultForeground;
    private String defaultBorder;
    private String userName;
    private boolean initialized;
	
	/**
	 * view is assigned before setEnabled runs, because setEnabled writes view.touchLocked.
	 */
	public DashboardPresenter(AvatarViewControl theControl, TouchLockWebView theView, ControlContext theContext, Stack<Identifiable> theControlsHierarchy, int index) {
		super(theContext);
		model = theControl;
		SecurityProfile profile = AppMain.controller.settings;
		// The four default fields take the profile's iframe URL, base URL, site name and workbook,
		// in that order.
		this.defaultFont = profile.analyticsIFrameUrl;
		this.defaultColor = profile.analyticsBaseUrl;
		this.defaultForeground = profile.analyticsSiteName;
		this.defaultBorder = profile.analyticsWorkbook;
		this.userName = AppMain.controller.getCurrentUser().getUserName();
		initialized = true;
		updater = null;
		view = theView;
		state = new LabelledSeries(theControl, index);
		theView.setTag(state);
		setVisible(state.isVisible(theContext.getFormModel().isPortrait()));
		setEnabled(state.isEnabled(theContext.getFormModel().isPortrait()));
		updater = new AnalyticsView(view, theControl.getDashboardConfig());
		// Called with true, so the result is always true and formula failures do not affect
		// construction.
		validateProperties(true);
	}
	
	private boolean validateProperties(boolean check) {
		boolean valid = true;
		valid &= applyStringFormula("DashboardName");
		valid &= applyNumberFormula("Alpha");
		return check ? true : valid;
	}
	
	@Override
	public Double getPropertyAsNumber(String propertyName) {
		if(!isValidPropertyName(propertyName)) {
			// Unknown names read as 0 for numbers and as null for strings.
			return Double.valueOf(0);
		}
		return super.getPropertyAsNumber(propertyName);
	}
	
	@Override
	public String getPropertyAsString(String propertyName) {
		if(!isValidPropertyName(propertyName)) {
			return null;
		}
		else if(propertyName.equals("DashboardName")) {
			return state.color;
		}
		return super.getPropertyAsString(propertyName);
	}

	@Override
	public View getView() { 
		return view;
	}
	
	@Override
	protected BaseControl getControl() { 
		return model;
	}
	
	
	@Override
	protected boolean setEnabled(boolean enabled) {
		// Touch is locked whenever the control is disabled, before the base class records the
		// state.
		view.touchLocked = !enabled;
		return super.setEnabled(enabled);
	}
	
	@Override
	public boolean setPropertyAsNumber(String propertyName, Double theValue) {
		if(!isValidNumberProperty(propertyName, theValue)) {
			return false;
		}
		else if(propertyName.equals("Enabled")) {
			setEnabled(theValue == 1.0);
		}
		else if(propertyName.equals("Visible")) {
			view.setVisible(theValue == 1.0);
		}
		return super.setPropertyAsNumber(propertyName, theValue);
	}
	
	@Override
	public boolean setPropertyAsString(String propertyName, String theValue) {
		if(!isValidPropertyName(propertyName)) {
			return false;
		}
		else if(propertyName.equals("DashboardName")) {
			// Stores the name first, then reloads the AnalyticsView; this branch always returns
			// true.
			state.color = theValue;
			updater.load();
			return true;
		}
		return super.setPropertyAsString(propertyName, theValue);
	}

}
