/*
 * Builds a vertical container for an FCPanel, with a header text view on top and a
 * GroupContentView below that holds the panel's child controls. A BorderState is set as the
 * layout's tag. It records border visibility, transparency, header text, color text and thickness
 * for the property getters and setters. The background is one of four drawables, chosen by
 * visibility and transparency, and updateBorder then restyles its stroke. Because of this, every
 * drawable swap must be followed by updateBorder to restore the stroke width and color.
 */
package app.presenters;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.ui.ColorUtils;
import com.brinetia.mobileclient.ui.DSILinearLayout;
import com.brinetia.mobileclient.ui.DensityUtil;
import com.brinetia.mobileclient.ui.presenter.Presenter;
import com.brinetia.mobileclient.ui.view.BorderedTextView;
import com.brinetia.mobileclient.ui.view.GroupContentView;
import com.brinetia.mobileclient.ui.view.ControlContext;

import java.util.Stack;

import app.chart.BorderState;
import app.controls.FCPanel;
import app.flow.BaseControl;
import app.flow.Identifiable;

public class BorderPresenter extends ViewGroupPresenter {

	private FCPanel model;
	private DSILinearLayout layout;
	private BorderedTextView headerView;
	private BorderState state;
	private int strokeWidth;
	private int strokeColor = -1;

	public BorderPresenter(FCPanel panel, ControlContext viewContext, int stamp, Stack<Identifiable> formFlowStack) {
		super(viewContext, new DSILinearLayout(AppMain.appContext));
		this.model = panel;
		this.layout = (DSILinearLayout)getView();
		// The header sits above the content group.
		this.layout.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 20);
		titleParams.leftMargin = 0;
		titleParams.topMargin = 0;
		this.headerView = new BorderedTextView(AppMain.appContext);
		// The header has its own BorderState under "_title". Only its visibility is read, and that
		// decides whether the whole border is shown.
		BorderState titleState = new BorderState("_title", panel, stamp);
		this.headerView.setTag(titleState);
		this.state = new BorderState(panel, stamp);
		this.layout.setTag(this.state);
		this.headerView.setPadding(2, 0, 0, 0);
		this.layout.addView(this.headerView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// Thickness is stored first so the updateBorder calls inside setBorders draw at the
		// model's width. The stroke color stays -1 until applyDefaults evaluates BordersColor.
		this.setBordersThickness(panel.borderThickness);
		this.setBorders(panel.hasBorders());
		this.setBackgroundTransparent(panel.isBackgroundTransparent());

		this.applyDefaults();

		this.setVisible(titleState.isVisible(viewContext.getFormModel().isDesignMode()));

		// Child controls of this border are laid out inside this container.
		final GroupContentView viewGroup = new GroupContentView(AppMain.appContext);
		this.layout.addView(viewGroup, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		// The panel stays on top of formFlowStack while its children are validated and is popped
		// afterwards. validateLayout is skipped when the panel has no children.
		formFlowStack.push(panel);
		if(!panel.getChildren().isEmpty()) {
			viewContext.validateLayout(viewGroup, panel.getChildren(), formFlowStack);
		}
		formFlowStack.pop();
	}

	/**
	 * Each call loads a fresh drawable: myborder or its transparent variant when the border is
	 * visible, and the no-stroke variants when it is hidden. Any stroke width or color set earlier
	 * is lost until updateBorder runs again.
	 */
	private boolean setBackgroundTransparent(boolean showBoundary) {

		this.state.backgroundTransparent = showBoundary;
		if (this.state.visible)
			this.layout.setBackgroundDrawable(AppMain.appContext.getResources().getDrawable(showBoundary ? R.drawable.myborder_bg_transparent : R.drawable.myborder));
		else // if the border is off, then we want to set the background drawable with no stroke and keep it transparent
			this.layout.setBackgroundDrawable(AppMain.appContext.getResources().getDrawable(showBoundary ? R.drawable.myborder_no_stroke_bg_transparent : R.drawable.myborder_no_stroke));

		return true;
	}

	/**
	 * Does nothing unless the border is visible and the background is a GradientDrawable. mutate()
	 * gives this view its own drawable state, so changing the stroke does not reach other users of
	 * the same resource. Header padding grows with the stroke to keep the text clear of it: if
	 * dpToPx returns 6, the padding becomes left 8 and top 6.
	 */
	private void updateBorder() {
		if (this.state.visible) {
			Drawable background = this.layout.getBackground();
			if (background instanceof GradientDrawable) {
				GradientDrawable drawable = (GradientDrawable)background.mutate();

				if (this.headerView != null) {
					BorderedTextView header = this.headerView;
					int thickness = DensityUtil.dpToPx(this.strokeWidth);
					header.setPadding(2 + thickness, 0 + thickness, 0, 0);
				}

				drawable.setStroke(DensityUtil.dpToPx(this.strokeWidth), this.strokeColor);

				this.layout.setBackgroundDrawable(drawable);
			}
		}
	}

	/**
	 * &= does not short-circuit, so all three formulas are applied even after one fails. The
	 * result is true only when every one succeeds.
	 */
	private boolean applyDefaults() {
		boolean result = true;
		boolean valueSet;

		valueSet = this.applyStringFormula("Text");
		result &= valueSet;

		valueSet = this.applyStringFormula("BordersColor");
		result &= valueSet;

		valueSet = this.applyNumberFormula("Alpha");
		result &= valueSet;

		return result;
	}

	/**
	 * Empty text collapses the header to height 0 by editing its existing params. Any other text
	 * installs WRAP_CONTENT params, which also undoes an earlier collapse because height 0 fails
	 * the check. The text must not be null.
	 */
	private void setHeaderText(String text) {
		this.state.headerText = text;

		this.headerView.setText(text);
		ViewGroup.LayoutParams params = this.headerView.getLayoutParams();
		LinearLayout.LayoutParams wrapParams;

		if (text.length() == 0) {
			if (params.height != 0) {
				params.height = 0;
			}
		}
		else {
			if (params.width != ViewGroup.LayoutParams.WRAP_CONTENT || params.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
				wrapParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				this.headerView.setLayoutParams(wrapParams);
			}
		}
	}


	@Override
	public Double getPropertyAsNumber(String name) {
		if (name.equals("Borders")) {
			return Presenter.toDouble(this.state.visible);
		}

		if (name.equals("BackgroundTransparent")) {
			return Presenter.toDouble(this.state.backgroundTransparent);
		}

		return super.getPropertyAsNumber(name);
	}

	@Override
	public String getPropertyAsString(String name) {
		if (name.equals("Text")) {
			// The border's state is kept as the tag of its layout.
			return ((BorderState)this.layout.getTag()).headerText;
		} else {
			return super.getPropertyAsString(name);
		}
	}

	@Override
	protected BaseControl getControl() {
		return this.model;
	}

	@Override
	protected boolean setBordersColor(String newValue) {
		// The stroke is redrawn at once with the parsed color, and the unparsed text is kept in
		// state.format.
		this.strokeColor = ColorUtils.parseColor(newValue, -1);

		this.updateBorder();

		this.state.format = newValue;

		return true;
	}

	@Override
	public boolean refreshControl(boolean v) {
		return this.applyDefaults();
	}

	@Override
	protected boolean setBorders(boolean v) {
		// The drawable is swapped only when visibility changes, but transparency and stroke are
		// reapplied below on every call.
		if (this.state.visible != v) {
			Resources resources;
			this.state.visible = v;
			if (v) {
				resources = AppMain.appContext.getResources();
				this.layout.setBackgroundDrawable(resources.getDrawable(R.drawable.myborder));
			}
			else {
				resources = AppMain.appContext.getResources();
				this.layout.setBackgroundDrawable(resources.getDrawable(R.drawable.myborder_no_stroke));
			}
		}
		setBackgroundTransparent(this.state.backgroundTransparent); // if the border is on, it has to respect the background transparent setting. And if the border is off, it has to set the transparent when setting the border without stroke.
		// Restores the stroke width and color on the drawable that setBackgroundTransparent just
		// reloaded.
		updateBorder();
		return true;
	}

	@Override
	public boolean setPropertyAsNumber(String propertyName, Double newValue) {
		if (propertyName.equals("Borders")) {
			return this.setBorders(Presenter.toBoolean(newValue));
		} else if (propertyName.equals("BackgroundTransparent")) {
			// Needed because the reloaded drawable lacks the configured stroke.
			boolean result = this.setBackgroundTransparent(Presenter.toBoolean(newValue));
			this.updateBorder();
			return result;
		}

		return super.setPropertyAsNumber(propertyName, newValue);
	}

	@Override
	public boolean setPropertyAsString(String propertyName, String newValue) {
		if (propertyName.equals("Text")) {
			this.setHeaderText(newValue);
			return true;
		}
		else {
			return super.setPropertyAsString(propertyName, newValue);
		}
	}

	@Override
	protected boolean setBordersThickness(int thickness) {
		this.strokeWidth = thickness;

		this.updateBorder();
		this.state.precision = thickness;

		return true;
	}
}
