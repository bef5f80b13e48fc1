/*
 * Builds a group control as a vertical linear layout that holds one GroupContentView, and lays out
 * the group's child controls inside that view while the group is pushed on the referenced-items
 * stack. After layout it records each child's width and height as a fraction of the group's.
 * Whenever Width or Height is later set on the group, the matching scaled value is passed on to
 * every child presenter that can be found. The ratios are computed once, from the model's
 * dimensions, so later resizes keep each child's original proportion of the group.
 */
package app.presenters;

import android.widget.LinearLayout;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.ui.DSILinearLayout;
import com.brinetia.mobileclient.ui.presenter.Presenter;
import com.brinetia.mobileclient.ui.view.ControlContext;
import com.brinetia.mobileclient.ui.view.GroupContentView;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import app.chart.ItemView;
import app.controls.FormComponent;
import app.flow.BaseControl;
import app.flow.ElementFlags;
import app.flow.Identifiable;

/**
 * Group Presenter
 */
public class GroupPresenter extends ViewGroupPresenter {
    /**
     * Form component for the group; its children are the controls that are laid out and rescaled.
     */
    private final FormComponent model;
    /**
     * Child size ratios keyed by child control id; left null when the group has no children, which
     * applyScale never reaches because it loops over the same empty child list.
     */
    private Map<String, ScaleFactors> childScales;

    public GroupPresenter(FormComponent model, ControlContext context, int controlIndex, Stack<Identifiable> referencedItems) {
        super(context, new DSILinearLayout(AppMain.appContext));
        this.model = model;
        DSILinearLayout content = (DSILinearLayout)getView();
        content.setOrientation(LinearLayout.VERTICAL);
        ItemView itemView = new ItemView(model, controlIndex);
        content.setTag(itemView);
        // Visibility and enabled state come from the ItemView tag, evaluated for the form's
        // current design mode.
        setVisible(itemView.isVisible(context.getFormModel().isDesignMode()));
        setEnabled(itemView.isEnabled(context.getFormModel().isDesignMode()));
        applyNumberFormula("Alpha");
        GroupContentView view = new GroupContentView(AppMain.appContext);
        content.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // The group stays on the stack only while its children are laid out, and the pop runs
        // whether or not there were children, so the stack is left as it was found.
        referencedItems.push(model);
        if (model.getChildren().size() > 0) {
            context.validateLayout(view, model.getChildren(), referencedItems);
            // Ratios are taken once here, so a later call to applyScale always uses the
            // proportions from construction time.
            childScales = createScales();
        }
        referencedItems.pop();
    }


    private HashMap<String, ScaleFactors> createScales() {
        HashMap<String, ScaleFactors> scales = new HashMap<String, ScaleFactors>();
        // The same design-mode flag picks which set of dimensions is read for both the group and
        // each child, so the ratios compare like with like.
        boolean designMode = this.control.getFormModel().isDesignMode();
        ElementFlags groupDims = this.model.getDimensions(designMode);
        // Only a form with an alternate view links dimensions; otherwise the controls' own are used.
        if (groupDims == null) groupDims = this.model.getDimensions(true);
        // A child whose mode-specific dimensions are null falls back to its design dimensions, in
        // the same way as the group.
        for (BaseControl control : this.model.getChildren()) {
            ElementFlags childDims = control.getDimensions(designMode);
            if (childDims == null) childDims = control.getDimensions(true);
            // Each ratio is the child's dimension over the group's, e.g. child width 50 and group
            // width 200 give 0.25. A group value of 0 gives Infinity or NaN under float division
            // rather than an exception.
            float scaleX = (float)childDims.width / groupDims.width;
            float scaleY = (float)childDims.height / groupDims.height;
            scales.put(control.id, new ScaleFactors(scaleX, scaleY));
        }
        return scales;
    }


    /**
     * Scales the width or height of the children along with the group.
     */
    private void applyScale(String propertyName, Double value) {
        // Example: a child with scaleX 0.25, when the group's Width is set to 400, gets its Width
        // set to 100.
        for (BaseControl control : this.model.getChildren()) {
            Presenter presenter = this.control.getControlSession().findPresenter(control.id);
            ScaleFactors scales = childScales.get(control.id);
            // Children that have no presenter in the control session are skipped, so their size
            // stays unchanged.
            if (presenter == null) {
                continue;
            }
            if (propertyName.equals("Width")) {
                presenter.setPropertyAsNumber("Width", value * scales.scaleX);
                continue;
            }
            // Any name other than Width, which in practice is only Height, is scaled by the
            // vertical ratio.
            presenter.setPropertyAsNumber(propertyName, value * scales.scaleY);
        }
    }


    /**
     * Immutable pair of horizontal and vertical ratios, one for each child of the group.
     */
    class ScaleFactors {
        private final float scaleX;
        private final float scaleY;

        ScaleFactors(float scaleX, float scaleY) {
            this.scaleX = scaleX;
            this.scaleY = scaleY;
        }
    }


    @Override
    protected BaseControl getControl() {
        return this.model;
    }


    @Override
    public boolean setPropertyAsNumber(String name, Double value) {
        // The group itself is resized by the superclass first, and then the children follow; the
        // caller receives the superclass result whatever happens to the children.
        boolean returnVal = super.setPropertyAsNumber(name, value);
        if (name.equals("Width") || name.equals("Height")) {
            applyScale(name, value);
        }
        return returnVal;
    }
}
