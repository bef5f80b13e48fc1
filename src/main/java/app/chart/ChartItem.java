package app.chart;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;

import app.flow.BaseControl;
import app.flow.ElementFlags;
import app.flow.FormScreen;
import app.flow.Identifiable;
import com.brinetia.mobileclient.ui.LayoutScaler;
import session.Field2;

/**
 * Holds up to two LayoutScaler views built from the owner's flags, and a map from attribute name
 * to the id of the control that accepts it.
 */
public class ChartItem {
    /**
     * Base class for chart and form element models.
     */
    public String title = "default";
    public String subtitle = "default";
    public boolean visible = false;
    public boolean enabled = false;
    public boolean selected = false;
    public boolean hidden = false;
    public boolean locked = false;
    public String format = "default";
    public int precision = 2;
    public float scale = 100.0f;
    public String id;
    public BaseControl source;
    // Display state the presenters set from properties and formulas
    public String foregroundColor = "default";
    public String backgroundColor = "default";
    public String borderColor = "default";
    public int borderThickness = 1;
    public boolean borders = false;
    public float alpha = 100.0f;
    public boolean fixedWidth = false;
    public boolean fixedHeight = false;
    public boolean fixedTop = false;
    public boolean fixedLeft = false;
    private HashMap<String, String> attributes;
    private LayoutScaler primaryView;
    private LayoutScaler secondaryView;

    public ChartItem(BaseControl owner, int index) {
        this(owner, index, 0);
    }

    private LayoutScaler selectView(boolean displayMode) {
        // secondaryView is used only when it exists and displayMode is false. Both views are null
        // with no owner, or when no flags were given, and the accessors below then throw
        // NullPointerException.
        return (secondaryView == null || displayMode ) ? primaryView : secondaryView;
    }

    public boolean addAttribute(String s, BaseControl owner) {
        return addAttributeFrom(s, owner, null);
    }

    /**
     * Records which control provides the given attribute: the owner if it
     * accepts it, else the first control of the stack that does.
     *
     * @param s         The attribute name
     * @param owner     The control checked first
     * @param controls  Further controls to check; may be null
     * @return Whether a control accepted the attribute
     */
    public boolean addAttributeFrom(String s, BaseControl owner,
                                    Stack<Identifiable> controls) {
        // The owner is preferred even when a stacked control also accepts the name. A later call
        // for the same name replaces the recorded id.
        if (owner.accepts(s)) {
            attributes.put(s, owner.getId());
        } else if (controls != null) {
            // Stack iterates from the bottom, so the earliest pushed control that accepts the name
            // is chosen.
            for (Identifiable control : controls) {
                if (control.accepts(s)) {
                    attributes.put(s, control.getId());
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
        return true;
    }

    public Field2 findItem(String s) {
        Field2 item;
        // Check if we've got the necessary element in our hashmap
        String identifier = attributes.get(s);
        // Returns a new Field2 on each call, or null when the name was never recorded. displayName
        // carries the id of the providing control.
        if (identifier != null) {
            item = new Field2(id, s);
            item.displayName = identifier;
        } else {
            item = null;
        }
        return item;
    }

    public int getHeight(boolean viewType) {
        return selectView(viewType).getEffectiveHeight();
    }

    public int getLeft(boolean viewType) {
        return selectView(viewType).getLeft();
    }

    public int getTop(boolean viewType) {
        return selectView(viewType).getTop();
    }

    public int getWidth(boolean viewType) {
        return selectView(viewType).getWidth();
    }

    public boolean isEnabled(boolean viewType) {
        return selectView(viewType).isEnabled();
    }

    public boolean isVisible(boolean viewType) {
        return selectView(viewType).isVisible();
    }

    public void render(LayoutScaler.Size viewSize, boolean selector, FormScreen target,
                boolean selectedView) {
        selectView(selector).render(viewSize, target, selectedView, selector);
    }

    public void setEnabled(boolean enabled, boolean viewType) {
        selectView(viewType).setEnabled(enabled);
    }

    public boolean setHeight(int height, boolean viewType) {
        return selectView(viewType).setHeight(height);
    }

    public boolean setLeft(int left, boolean viewType) {
        return selectView(viewType).setLeft(left);
    }

    public boolean setMinSize(int minSize) {
        boolean result = false;
        // The only view method that tolerates missing views. It applies to both views and returns
        // true if either does.
        if (primaryView != null) {
            result = primaryView.setMinSize(minSize);
        }
        if (secondaryView != null) {
            result |= secondaryView.setMinSize(minSize);
        }
        return result;
    }

    public boolean setTop(int top, boolean viewType) {
        return selectView(viewType).setTop(top);
    }

    public void setVisible(boolean visible, boolean viewType) {
        selectView(viewType).setVisible(visible);
    }

    public boolean setWidth(int width, boolean viewType) {
        return selectView(viewType).setWidth(width);
    }

    /**
     * Constructs a chart element for the given source control.
     *
     * @param owner The source control whose id and flags are used.
     * @param i        index
     * @param verbosity passed on to the layout scalers
     */
    protected ChartItem(BaseControl owner, int i, int verbosity) {
        // owner must not be null here, since its id is read.
        this(owner.getId(), i, owner, verbosity);
    }

    public ChartItem(String owningElements, int i) {
        this(owningElements, i, null, 0);
    }

    /**
     * Constructs a chart element for the given source control.
     *
     * @param owningElements The name used, with the index, as the id
     * @param i        index
     * @param owner    The source control whose flags set up the views. May be null
     * @param verbosity passed on to the layout scalers
     */
    protected ChartItem(String owningElements, int i, BaseControl owner,
                        int verbosity) {
        // An owner id "chart" with index 3 gives the id "chart 3".
        this.id = String.format("%s %d", owningElements, i);
        this.source = owner;
        attributes = new HashMap<String, String>();
        if (owner != null) {
            // Create a view for each set of flags the owner has.
            ElementFlags flags = owner.getDimensions(true);
            if (flags != null) {
                primaryView = new LayoutScaler(flags, owner, verbosity);
            }
            flags = owner.getDimensions(false);
            if (flags != null) {
                secondaryView = new LayoutScaler(flags, owner, verbosity);
            }
        }
    }
}
