/*
 * Wraps one form's view tree. The constructor binds the root view, its form_panel layout and the
 * title header to a FormScreen model, and the form's NumberedItem tag supplies both its name and
 * the number appended to control tags. Presenters are registered by name through addControl and
 * found again with findPresenter, which falls back to a recursive tag search of the view tree when
 * the name is not registered. scaleForm walks the model's control tree and asks each registered
 * presenter to rescale, and playAnimations runs animators built from formula targets together.
 * attachTo and detachFrom add or remove the root view, and detaching also clears the presenter
 * registry.
 */
package app.dialog;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.ui.ColorUtils;
import com.brinetia.mobileclient.ui.DSIRelativeLayout;
import com.brinetia.mobileclient.ui.LayoutScaler;
import com.brinetia.mobileclient.ui.presenter.Presenter;
import com.brinetia.mobileclient.ui.view.DSIEditText;
import com.brinetia.mobileclient.ui.view.ScrollPanel;

import app.cache.SessionTracer;
import app.chart.ChartItem;
import app.chart.NumberedItem;
import app.controls.ControlContainer;
import app.core2.ImageItem;
import app.drawing.Logger;
import app.flow.BaseControl;
import app.flow.FormScreen;
import app.flow.FormulaTarget;
import app.form.FormModel;
import app.model.PresenterRegistry;

import session.CellInfo;
import session.ClientSession;

import util.ServiceRegistry;
import util.StringUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class FormPanel
{
    private String promptTag = "txtPromptText";
    private DSIRelativeLayout panel;
    private View rootView;

    private View headerView;
    private FormScreen model;

    private boolean horizontalScrollEnabled;
    private boolean locked = false;
    private boolean verticalScrollEnabled;

    public Hashtable<String, List<String>> controlIds = new Hashtable<>();
    public Hashtable<String, ArrayList<ArrayList<CellInfo>>> controlRows = new Hashtable<>();
    public Hashtable<String, Integer> controlHeights = new Hashtable<>();
    public Hashtable<String, ImageItem> controlStyles = new Hashtable<>();
    public ArrayList<HorizontalScrollView> scrollViews = new ArrayList<>();
    public ArrayList<RelativeLayout> layouts = new ArrayList<>();

    public ArrayList<ScrollPanel> widgets = new ArrayList<>();

    /**
     * Returned by getScale and replaced only by setScale; starts at 2.
     */
    private int scale = 2;

    /**
     * Form number read from the panel's tag in the constructor; findControlByTag appends it to
     * control names.
     */
    private int formNumber;
    private int formIndex = 0;

    /**
     * Maps control names to presenters; filled by addControl and emptied by detachFrom.
     */
    private PresenterRegistry presenters = new PresenterRegistry();

    /**
     * Searches the tree below view for a child whose tag (a String, or a ChartItem's id) equals
     * the control name with the form number appended after a space. A dotted name such as
     * "grid.col1" with id 3 looks for the control "grid 3" and then, inside it, for the
     * sub-control "col1 3". Any exception is logged, marks the session as having errors and yields
     * null.
     */
    private static View findControlByTag(View view, String tag, int id)
    {
        try {
            // A leaf view has no children to search.
            if (!(view instanceof ViewGroup)) return null;
            String controlTag = "";
            String subControlTag = "";
            int firstDot = tag.indexOf('.');
            if (firstDot == -1) {
                // A space means the number is already present, as in the sub-control tags built
                // below, which are passed back in on the recursive calls and so used unchanged.
                if (tag.indexOf(" ") == -1)
                    controlTag = tag + " " + id;
                else
                    controlTag = tag;
            } else {
                controlTag = tag.substring(0, firstDot) + " " + id;
                subControlTag = tag.substring(firstDot + 1) + " " + id;
            }
            ViewGroup viewGroup = (ViewGroup) view;
            int childCount = viewGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = viewGroup.getChildAt(i);
                Object objTag = child.getTag();
                if (objTag != null) {
                    String childTagText = "";
                    if(objTag instanceof String) childTagText = ((String)objTag);
                    else if(objTag instanceof ChartItem) childTagText = ((ChartItem) objTag).id;

                    if (childTagText.equals(controlTag)) {
                        if (firstDot == -1)
                            return child;
                        // Sub-controls are reached through a fixed nesting: the control's first
                        // child, then that child's second child, whose children are compared with
                        // subControlTag; any other nesting raises an exception that the catch
                        // below turns into a null result.
                        if (child instanceof ViewGroup) {
                            // Sub-controls live in the second child of the control's first child
                            ViewGroup childGroup = ((ViewGroup)((ViewGroup)((ViewGroup) child).getChildAt(0)).getChildAt(1));
                            int nChildren = childGroup.getChildCount();
                            for (int j = 0; j < nChildren; j++) {
                                View childView = childGroup.getChildAt(j);
                                Object childTag = childView.getTag();
                                String subTagText = (childTag instanceof ChartItem) ? ((ChartItem) childTag).id
                                                                            : (childTag instanceof String) ? (String) childTag : "";
                                if (subControlTag.equals(subTagText))
                                    return childView;
                            }
                        }
                    }
                    // Tagged containers are searched too, since a control can sit inside another
                    // tagged view.
                    if (child instanceof ViewGroup && ((ViewGroup) child).getChildCount() > 0) {
                        View result = findControlByTag(child, tag, id);
                        if (result != null) {
                            // For a dotted name, once the control is found below this child, the
                            // search is repeated there for the sub-control tag alone, which
                            // already carries its number.
                            if (firstDot == -1)
                                return result;
                            return findControlByTag(child, subControlTag, id);
                        }
                    }
                }
                else if(child instanceof ViewGroup && ((ViewGroup) child).getChildCount() > 0)
                {
                    View result = findControlByTag(child, tag, id);
                    if (result != null) {
                        if (firstDot == -1)
                            return result;
                        return findControlByTag(child, subControlTag, id);
                    }
                }
                if(child instanceof ViewGroup && ((ViewGroup) child).getChildCount() > 0)
                {
                    View result = findControlByTag(child, tag, id);
                    if (result != null) {
                        if (firstDot == -1)
                            return result;
                        return findControlByTag(child, subControlTag, id);
                    }
                }
            }
        } catch (Exception ex) {
            AppMain.controller.writeLog(ex.toString());
            AppMain.controller.writeLog(StringUtils.formatWithString("Problem digging for control named {0}.", tag));
            AppMain.controller.hasErrors = true;
        }
        return null;
    }

    private Presenter getPresenter(String controlId)
    {
        return presenters.get(controlId);
    }

    /**
     * Writes the message both to the logger at level 2 and to the session's operations trace.
     */
    private void logOperation(String message)
    {
        ServiceRegistry.logger.logError(2, message, null);
        AppMain.controller.logger.trace(SessionTracer.TraceCategory.Operations, message);
    }

    /**
     * Recursively rescales every control that has a registered presenter; containers are descended
     * into even when they have no presenter of their own, so nested controls are still reached.
     */
    private void scaleControls(List<BaseControl> controls, boolean isPortrait, LayoutScaler.Size formSize,
                               boolean keepFormSize)
    {
        logOperation(String.format("Scaling Controls for Form : %s", getFormName()));
        for (BaseControl control : controls)
        {
            Presenter p = getPresenter(control.getId());
            if (p != null)
            {
                logOperation(String.format("Scaling control %s", control.getId()));
                p.scale(formSize, keepFormSize, model, isPortrait);
            }
            if (control instanceof ControlContainer)
                scaleControls(((ControlContainer)control).getChildren(), isPortrait, formSize, keepFormSize);
        }
    }

    /**
     * Requires parent to contain a DSIRelativeLayout with id form_panel and header to contain
     * title_text; the tag stored on the panel is what getFormName later reads back.
     */
    public FormPanel(View parent, View header, FormScreen screen, NumberedItem tag, int formIndex)
    {
        rootView = parent;
        panel = (DSIRelativeLayout) parent.findViewById(R.id.form_panel);

        model = screen;
        panel.setTag(tag);
        formNumber = tag.getNumber();
        this.formIndex = formIndex;
        horizontalScrollEnabled = model.scrollBarHorizontal;
        verticalScrollEnabled = model.scrollBarVertical;
        headerView = header;
        // A hidden title collapses the header with GONE, and getHeight then reports zero.
        header.setVisibility((model.titleVisible ? View.VISIBLE : View.GONE));
        TextView txtTitle = (TextView) header.findViewById(R.id.title_text);
        txtTitle.setText(model.title);
    }

    public boolean isHorizontalScrollEnabled() { return horizontalScrollEnabled; }
    public boolean isVerticalScrollEnabled() { return verticalScrollEnabled; }

    /**
     * Edit texts have their background removed; the presenter is registered under controlName for
     * getPresenter and findPresenter.
     */
    public void addControl(String controlName, Presenter p)
    {
        View v = p.getView();
        if (v instanceof DSIEditText)
            v.setBackground(null);
        Logger.debug("Form id: " + toString() + " control added: " + controlName);

        presenters.put(controlName, p);
    }

    public void attachTo(ViewGroup parent)
    {
        // A null parent is ignored, as in detachFrom.
        if (parent == null)
            return;
        parent.addView(rootView);
    }

    public void detachFrom(ViewGroup parent)
    {
        if (parent == null)
            return;
        parent.removeView(rootView);
        // After this, findPresenter can no longer resolve controls through the registry.
        presenters.clear();
    }

    public void playAnimations(ArrayList<FormulaTarget> targets, ClientSession session,
                               long duration, Animator.AnimatorListener listener)
    {
        /*** Translate the target into an Animator ***/
        List<Animator> animationList = new ArrayList<Animator>();
        AnimatorSet anims = new AnimatorSet();
        anims.addListener(listener);
        anims.setInterpolator(new LinearInterpolator());
        // duration is given in seconds and applies to the whole set: 2 becomes 2000 ms.
        anims.setDuration(duration * 1000);

        for (FormulaTarget target : targets)
        {
            // Targets that return null from createAnimator are skipped.
            Animator a = target.createAnimator(this, session);
            if (a != null)
                animationList.add(a);
        }

        // When no target yields an animator the set is never started, so the listener receives no
        // callbacks.
        if (animationList.size() > 0) {
            anims.playTogether(animationList);
            anims.start();
        }
    }

    public void setVisible(boolean visible)
    {
        rootView.setVisibility((visible ? View.VISIBLE : View.GONE));
    }

    public void setLocked(boolean lock)
    {
        locked = lock;
    }

    public void setHorizontalScrollEnabled(boolean state)
    {
        horizontalScrollEnabled = state;
    }

    public void setVerticalScrollEnabled(boolean state)
    {
        verticalScrollEnabled = state;
    }

    public void scaleForm(FormModel envModel)
    {
        // Width and height are truncated to int, so 320.7 becomes 320.
        LayoutScaler.Size size = new LayoutScaler.Size((int)envModel.getWidth(), (int)envModel.getHeight());
        // Always passes true for isPortrait; keepFormSize comes from the environment model.
        scaleControls(model.getControls(), true, size, envModel.isKeepFormSize());
    }

    public boolean isLocked() { return locked; }

    /**
     * Reads the name from the NumberedItem the constructor stored as the panel's tag.
     */
    public String getFormName() { return ((NumberedItem)(panel.getTag())).id; }
    public boolean isOrientationLocked() { return model.lockOrientation; }
    public String getBackgroundColor() { return model.backgroundColor; }
    public DSIRelativeLayout getPanel() { return panel; }
    public int getScale() { return scale; }
    public String getTitle() { return model.title; }
    /**
     * Looks the name up in the registry first; on a miss it logs a warning, searches the panel for
     * a view tagged with the name and this form's number, and asks the registry for the presenter
     * owning that view.
     */
    public Presenter findPresenter(String name) {
        Presenter p = null;
        p = getPresenter(name);
        if(p != null) return p;

        Logger.warn("digForControl() control map can't find "+ name);

        View view = FormPanel.findControlByTag(panel, name, formNumber);
        p = presenters.findByView(view);
        return p;
    }
    public FormScreen getModel() { return model; }
    public int getIndex()
    {
        return formIndex;
    }
    public View getView() { return rootView; }

    /**
     * Updates the model first, so getTitle and resetTitle return the new text.
     */
    public void setTitle(String arg)
    {
        model.title = arg;
        TextView txtTitle = (TextView) headerView.findViewById(R.id.title_text);
        txtTitle.setText(model.title);
    }
    public void resetTitle()
    {
        // Writes the model's current title back into the header view.
        TextView txtTitle = (TextView) headerView.findViewById(R.id.title_text);
        txtTitle.setText(model.title);
    }

    public int getHeight()
    {
        // Header height from its layout parameters when the title is shown, otherwise 0.
        return model.titleVisible ? headerView.getLayoutParams().height : 0;
    }

    public void startViewAnimation(Animation a)
    {
        rootView.startAnimation(a);
    }

    public void setBackgroundColor(String colorText)
    {
        // Kept as text in the model so getBackgroundColor returns what was set, while the panel
        // receives the parsed color.
        model.backgroundColor = colorText;
        panel.setBackgroundColor(ColorUtils.parseColor(colorText, Color.BLACK));
    }

    public void setScale(int formScale)
    {
        scale = formScale;
    }
}
