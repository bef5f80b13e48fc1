/*
 * Binds a WebView2 control to a LockableWebView and keeps the requested URL in a WebModel.
 * Disabling the control locks touch on the view instead of only marking it disabled. Writing
 * WebURL loads the page and records the address, which WebURL then reads back.
 */
package app.presenters;

import android.view.View;

import app.chart.WebModel;
import app.controls.WebView2;
import app.flow.BaseControl;
import app.flow.Identifiable;

import com.brinetia.mobileclient.ui.presenter.Presenter;
import com.brinetia.mobileclient.ui.view.ControlContext;
import com.brinetia.mobileclient.ui.view.LockableWebView;

import java.util.Stack;

public class WebPresenter extends Presenter {

	private WebView2 component;
	private LockableWebView view;
	private WebModel model = null;

	public WebPresenter(WebView2 webView, LockableWebView view, ControlContext controlContext,
			Stack<Identifiable> panelScope, int screenIndex) {

		super(controlContext);

		this.component = webView;
		this.view = view;
		this.model = new WebModel(webView, screenIndex);
		view.setTag(model);

		setVisible(model.isVisible(controlContext.getFormModel().isPortrait()));
		setEnabled(model.isEnabled(controlContext.getFormModel().isPortrait()));
		// hardReset makes the result true even if the WebURL or Alpha formula fails.
		validateStyle(true);
	}

	private boolean validateStyle(boolean hardReset) {
		boolean ok = true;
		ok &= applyStringFormula("WebURL");
		ok &= applyNumberFormula("Alpha");
		return hardReset ? true : ok;
	}

	@Override
	public String getPropertyAsString(String name) {
		if (!isValidPropertyName(name)) {
			return null;
		}
		else if (name.equals("WebURL")) {
			return model.url;
		}
		else {
			return super.getPropertyAsString(name);
		}
	}

	@Override
	public View getView() {
		return view;
	}

	@Override
	protected BaseControl getControl() {
		return component;
	}

	@Override
	public boolean setPropertyAsNumber(String name, Double value) {
		if (!isValidNumberProperty(name, value)) {
			return false;
		}
		// Enabled and Visible are applied to the view here and then still passed to the base
		// class, whose result is returned.
		if (name.equals("Enabled")) {
			setEnabled(value == 1.0);
		}
		else if (name.equals("Visible")) {
			view.setVisible(value == 1.0);
		}
		return super.setPropertyAsNumber(name, value);
	}

	@Override
	public boolean setPropertyAsString(String name, String value) {
		if (!isValidPropertyName(name)) {
			return false;
		}
		else if (name.equals("WebURL")) {
			// model.url holds the last URL requested here, not a page the user has since navigated
			// to.
			view.loadUrl(value);
			model.url = value;
			return true;
		}
		else {
			return super.setPropertyAsString(name, value);
		}
	}

	@Override
	protected boolean setEnabled(boolean enabled) {
		// Touch is locked whenever the control is disabled, before the base class applies its own
		// enabled handling.
		view.touchLocked = !enabled;
		return super.setEnabled(enabled);
	}

}
