/*
 * Presents a ScrollView2 as a ScrollPanel. Its children are marked insidePanel and laid out in the
 * panel's inner container while the panel is on top of formFlowStack, and the panel is then added
 * to the session's widgets. Width and height changes are copied to the inner container.
 */
package app.presenters;

import com.brinetia.mobileclient.ui.ColorUtils;
import com.brinetia.mobileclient.ui.view.ScrollPanel;
import com.brinetia.mobileclient.ui.view.ControlContext;

import java.util.Stack;

import app.chart.PanelState;
import app.controls.ScrollView2;
import app.flow.BaseControl;
import app.flow.Identifiable;

public class PanelPresenter extends ViewGroupPresenter {

	private ScrollPanel panel;
	private PanelState state;
	private ScrollView2 model;

	public PanelPresenter(ScrollView2 panelModel, ScrollPanel scrollView2, ControlContext mad, int stamp, Stack<Identifiable> formFlowStack) {
		super(mad, scrollView2);

		this.model = panelModel;
		this.panel = scrollView2;
		// Must run before getPanelInnerContainer is used, both below and in the size setters.
		this.panel.buildLayout();
		this.state = new PanelState(panelModel, stamp);
		this.panel.setTag(this.state);

		formFlowStack.push(panelModel);
		if(panelModel.getChildren().size() > 0) {
			for(BaseControl child : panelModel.getChildren()) {
				child.insidePanel = true;
			}

			mad.validateLayout(panel.getPanelInnerContainer(), panelModel.getChildren(), formFlowStack);
		}

		formFlowStack.pop();

		this.setVisible(this.state.isVisible(mad.getFormModel().isDesignMode()));
		this.applyDefaults();

		mad.getControlSession().widgets.add(this.panel);
	}

	private boolean applyDefaults() {
		boolean result = true;
		boolean valueSet;

		valueSet = this.applyStringFormula("BackgroundColor");
		result &= valueSet;

		valueSet = this.applyNumberFormula("Alpha");
		result &= valueSet;

		return result;
	}

	@Override
	protected void setLayoutWidth(int width) {
		super.setLayoutWidth(width);

		this.panel.getPanelInnerContainer().getLayoutParams().width = width;
	}

	@Override
	protected BaseControl getControl() {
		return this.model;
	}

	@Override
	public void setBackgroundColorString(String v) {
		// Null, empty, or text that parses to 0 sets color 0 and stores "#00000000" as the color
		// text. Any other value is stored as given.
		int color = 0;
		if (v != null && v.length() > 0)
			color = ColorUtils.parseColor(v, 0);

		if (color == 0)
			this.state.backgroundColorText = "#00000000";
		else
			this.state.backgroundColorText = v;

		this.panel.setBackgroundColor(color);
	}

	@Override
	public boolean setPropertyAsNumber(String propertyName, Double newValue) {
		// Invalid names or values are rejected before any change is made.
		if (!this.isValidNumberProperty(propertyName, newValue)) {
			return false;
		}

		if (propertyName.equals("Enabled")) {
			// Only exactly 1.0 enables the panel; any other value, such as 0.5, disables it.
			this.panel.setEnabled(newValue == 1.0 ? true : false);
		}

		return super.setPropertyAsNumber(propertyName, newValue);
	}

	@Override
	public boolean setPropertyAsString(String propertyName, String newValue) {

		if (!this.isValidPropertyName(propertyName)) {
			return false;
		}

		if (propertyName.equals("BackgroundColor")) {
			this.setBackgroundColorString(newValue);
			return true;
		}

		return super.setPropertyAsString(propertyName, newValue);
	}

	@Override
	protected void setLayoutHeight(int height) {
		super.setLayoutHeight(height);

		this.panel.getPanelInnerContainer().getLayoutParams().height = height;
	}
}
