/*
 * A drop-down control that wraps an Android Spinner and keeps a list of value and label pairs. The
 * list starts from the child nodes of its wire node in loadAttributes, and refreshFromDataSource
 * replaces it with rows from a named data source. buildLayout creates the spinner once, reads the
 * text style attributes into fields and then creates the adapter. The adapter reads those fields
 * and the options list each time it renders a row. The "datavalue" property selects or returns the
 * data value of the selected option, so accept, getProperty and setColor need buildLayout to have
 * run first.
 */
package com.obsavio.android.container;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.appmain.AppMain;
import com.obsavio.android.container.view.WireLayout;
import com.obsavio.android.core.WireNode;

import app.action.Action;
import app.action.ActionManager;
import app.property.ActionProperty;
import app.property.ColorProperty;
import app.property.Property;
import app.nodes.AttributeManager;
import app.cache.SessionTracer;
import app.datasource.DataSource;
import app.listdata.DataRow;
import app.listdata.ListData;
import util.ServiceRegistry;

import java.util.ArrayList;
import java.util.Map;

public class DropDown extends WireContainer {

    /**
     * Null until the first buildLayout, which creates it once; accept and getProperty use it
     * without a null check.
     */
    private Spinner spinner = null;
    /**
     * The adapter reads this list through the outer instance on every call, so replacing or
     * refilling it shows after notifyDataSetChanged.
     */
    private ArrayList<Option> options = null;
    private BaseAdapter adapter = null;
    private DataSource queryResult = null;
    private int textColor = Color.BLACK;
    /**
     * Holds either the plain resource drawable or the tinted copy built by setBorder, whichever
     * came last.
     */
    private Drawable background = null;
    /**
     * Zero means no size was given; setTextProperties applies only values above zero.
     */
    private float textSize = 0;
    private Typeface typeface = null;

    /**
     * Combined with verticalGravity by bitwise OR in setTextProperties.
     */
    private int horizontalGravity = Gravity.LEFT;
    private int verticalGravity = Gravity.CENTER_VERTICAL;

    public DropDown(Context context) {
        super(context);
    }

    /**
     * Builds a new list with one Option per child node, in child order, taking the value from the
     * child's "datavalue" attribute and the label from its "value" attribute.
     */
    private void loadOptions() {
        options = new ArrayList<Option>();

        for (int index = 0; index < getWireNode().getChildCount(); index++) {
            WireNode optionNode = getWireNode().getChildren()[index];
            Option option = new Option(optionNode.getAttribute("datavalue"), optionNode.getAttribute("value"));
            options.add(option);
        }
    }

    /**
     * Matching is exact and case-sensitive, so "Right" or a null attribute both give LEFT.
     */
    private int parseHorizontalGravity(String value) {
        if ("right".equals(value))
            return Gravity.RIGHT;

        if ("center".equals(value))
            return Gravity.CENTER_HORIZONTAL;

        return Gravity.LEFT;
    }

    /**
     * Matching is exact and case-sensitive; anything other than "top" or "bottom", null included,
     * gives CENTER_VERTICAL.
     */
    private int parseVerticalGravity(String value) {
        if ("top".equals(value))
            return Gravity.TOP;

        if ("bottom".equals(value))
            return Gravity.BOTTOM;

        return Gravity.CENTER_VERTICAL;
    }



    /**
     * Attaches a listener only when an "onchange" action is set. The listener runs that action
     * through the root view's ActionManager. A failure is logged and traced inside the callback
     * instead of being thrown out of the spinner's selection handling.
     */
    private void bindOnChange() {

        /*
         * Bind the onchange event
         */
        final Action action = (Action) this.PropertyMap.getValue("onchange");

        if (action != null) {
            this.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    try {
                        ActionManager actionManager = getRootView().getActionManager();
                        actionManager.runActionWithVariables(action, DropDown.this, null, DropDown.this);

                    } catch (Exception ex) {

                        ServiceRegistry.logger.logError(1, "Error Running OnChange Action for DropdDown: " + DropDown.this.getName(), ex);
                        AppMain.controller.logger.traceFormatted(SessionTracer.TraceCategory.Operations, "Error Running OnChange Action for DropdDown: %s : %s", DropDown.this.getName(), ex);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }
    }

    /**
     * Fetches the data source named by this control and projects it onto two columns. The column
     * names come from this node's own "datavalue" and "value" attributes. Only the rows of the
     * first group are read: column 0 becomes the option value and column 1 the label.
     */
    private void refreshOptions() {

        // Get our query result
        queryResult = getRootView().getDataSourceByName(getDataSource());

        // An empty result leaves the current options in place, such as those loaded from child
        // nodes.
        if (queryResult.getResultCount() == 0) {
            return;
        }

        WireNode node = getWireNode();
        String[] columnNames = new String[2];

        columnNames[0] = node.getAttribute("datavalue");
        columnNames[1] = node.getAttribute("value");

        try {
            ListData listData = ListData.createFromWireDataSource(this, queryResult, columnNames);
            if (listData != null) {
                // The list is cleared only once conversion has produced data, so a null ListData
                // keeps the old options.
                options.clear();

                // Load Table Data
                for (DataRow dataRow : listData.getGroup(0).getItems()) {
                    String[] values = dataRow.getValues();
                    Option option = new Option(values[0], values[1]);
                    options.add(option);
                }

                // The adapter does not exist before buildLayout. It reads options directly when
                // it is created, so the new list is still picked up.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        } catch (Exception ex) {
            ServiceRegistry.logger.logError(1, "Error in UpdateDropDownData", ex);

            AppMain.controller.logger.traceFormatted(SessionTracer.TraceCategory.Operations, "%s: Error in UpdateDropDownData : %s", "DropDown", ex);

            // Besides logging and tracing, the error message is shown to the user as a short
            // toast.
            Toast.makeText(getContext(), "Error in UpdateDropDownData " + ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * value is what accept matches and getProperty returns; label is the text shown in the
     * spinner.
     */
    class Option {
        private String value;
        private String label;

        Option(String value, String label) {
            this.value = value;
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * Nothing is ever added to the ArrayAdapter's own array; getCount and both view methods read
     * the outer options list instead.
     */
    class DropDownAdapter extends ArrayAdapter<String> implements SpinnerAdapter {

        DropDownAdapter(Context context) {
            super(context, android.R.layout.simple_spinner_item);
            setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        }

        @Override
        public int getCount() {
            return DropDown.this.options.size();
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Text, padding, style and colours are set on every call because a recycled view may
            // hold any earlier row.
            if (convertView == null) {
                LayoutInflater layoutInflater = LayoutInflater.from(getContext());
                convertView = layoutInflater.inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
            }

            Option option = options.get(position);

            TextView view = (TextView) convertView;

            view.setText(option.getLabel());
            view.setPadding(0, 0, 50, 0);
            setTextProperties(view);

            // Overrides the configured text color, so rows in the open list are always black; only
            // the closed view uses textColor.
            view.setTextColor(Color.BLACK);

            // Set the background color according to whats selected or unselected
            if (position == spinner.getSelectedItemPosition())
                view.setBackgroundColor(Color.LTGRAY);
            else
                view.setBackgroundColor(Color.WHITE);

            return convertView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new TextView is built with the label and style of this position only when no view
            // is passed in; a passed-in view is returned unchanged.
            TextView view = null;
            if (convertView == null) {
                view = new TextView(getContext());
                view.setText(options.get(position).getLabel());
                view.setPadding(0, 0, 50, 0);
                setTextProperties(view);

                view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                convertView = view;
            }

            return convertView;
        }
    }

    /**
     * Applies the current style fields to a row view. For example, alignment "center" and
     * valignment "top" give CENTER_HORIZONTAL | TOP. The typeface is applied only when a font was
     * given, and the size only when positive.
     */
    private void setTextProperties(TextView view) {
        if (view == null)
            return;

        // Setup Properties
        view.setTextColor(textColor);
        view.setGravity(horizontalGravity | verticalGravity);

        if (typeface != null)
            view.setTypeface(typeface);

        if (textSize > 0) {
            // The one-argument setTextSize interprets the number as scaled pixels, so "14" gives
            // 14sp.
            view.setTextSize(textSize);
        }
    }

    @Override
    protected void refreshFromDataSource() {
        // The parent refresh runs first, then the options are rebuilt from the data source.
        super.refreshFromDataSource();

        refreshOptions();
    }

    @Override
    public void applyOnLoad(Map<String, String> map) {

    }

    /**
     * A "datavalue" name, in any case, selects the first option whose value matches ignoring case
     * and stops there. With values "A" and "b", the value "B" selects index 1. When nothing
     * matches, the call falls through to super.accept.
     */
    @Override
    public void accept(String name, String value) {

        // For SetProperty
        if ("datavalue".equalsIgnoreCase(name)) {
            for(int index = 0; index < options.size(); index++) {
                if (options.get(index).value.equalsIgnoreCase(value)) {
                    spinner.setSelection(index);
                    return;
                }
            }
        }

        super.accept(name, value);
    }

    @Override
    public void loadAttributes() {
        // The parent call runs first, and the options are loaded from the child nodes only after
        // the three properties below are added.
        super.loadAttributes();

        // The default is fully transparent; the setter passes through setBackgroundColor, which
        // replaces zero with the platform light background.
        PropertyMap.add(new ColorProperty("background", Property.Access.ReadWrite, 0x00000000) {
            @Override
            public void setValue(Integer value) {
                super.setValue(value);
                DropDown.this.setBackgroundColor(value);
            }
        });

        // The setter calls setColor, which notifies the adapter, so setting it before buildLayout
        // has created the adapter would dereference null.
        PropertyMap.add(new ColorProperty("color", Property.Access.ReadWrite, 0xFF000000) {
            @Override
            public void setValue(Integer value) {
                super.setValue(value);
                DropDown.this.setColor(value);
            }
        });

        PropertyMap.add(new ActionProperty("onchange", Property.Access.ReadOnly, this));



        loadOptions();
    }

    @Override
    public void buildLayout() {
        super.buildLayout();

        // A repeat call only marks the layout as built; it re-adds no spinner and re-reads no
        // attributes.
        if (spinner != null) {
            this.setLayoutBuilt(true);
            return;
        }

        spinner = new Spinner(getContext(), Spinner.MODE_DIALOG);


        // Outline
        if (background == null) {
            // Loads the resource only when setBorder has not already stored a tinted copy.
            background = getContext().getDrawable(R.drawable.dropdown_background);
        }

        spinner.setBackground(background);



        ViewGroup.LayoutParams params = new WireLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        spinner.setLayoutParams(params);
        addView(spinner, spinner.getLayoutParams());

        // Get the Attributes
        AttributeManager attributeManager = getAttributeManager();

        // Setup color
        if (this.getAttributeManager().hasAttribute("color")) {
            // The color is read from PropertyMap only when the node sets the attribute; otherwise
            // it resets to black.
            textColor = PropertyMap.getInt("color");
        } else  {
            textColor = Color.BLACK;
        }

        // Rebuilds the drawable with border and fill, replacing the one set on the spinner above.
        if (attributeManager.hasAttribute("background"))
            this.setBackgroundColor(PropertyMap.getInt("background"));

        String horizontalAlignment = attributeManager.getAttribute("alignment", this);
        String verticalAlignment = attributeManager.getAttribute("valignment", this);

        // Missing attributes arrive as null and fall back to LEFT and CENTER_VERTICAL.
        horizontalGravity = parseHorizontalGravity(horizontalAlignment);
        verticalGravity = parseVerticalGravity(verticalAlignment);


        // Text Size of dropdown
        String sizeText = attributeManager.getAttribute("size", this);
        if (sizeText != null) {
            try {

                // A non-numeric size such as "large" is logged and textSize keeps its previous
                // value, which is zero on the first build.
                textSize = Float.parseFloat(sizeText);

            } catch (Exception ex) {
                ServiceRegistry.logger.logError(1, "Invalid value for Font size. Only numeric values are supported: Using default", ex);
            }
        }


        String fontText = attributeManager.getAttribute("font", this);
        if (fontText != null && fontText.trim().length() > 0) {
            // Creates a typeface by family name; a missing or blank font keeps the view's default.
            typeface = Typeface.create(fontText, Typeface.NORMAL);
        }

        // The adapter is created after every style field is set, so the first rows already use
        // them; the listener is bound after the adapter is attached.
        adapter = new DropDownAdapter(getContext());
        spinner.setAdapter(adapter);

        // Bind onChange
        bindOnChange();

        this.setLayoutBuilt(true);
    }

    @Override
    public void setBackgroundColor(int backgroundColor) {

        // Zero, meaning transparent, becomes the platform light background color before the
        // drawable is built. The color goes into the spinner's drawable, not into this container's
        // own background.
        if (backgroundColor == 0)
            backgroundColor = this.getResources().getColor(android.R.color.background_light);

        setBorder(backgroundColor);
    }

    /**
     * Each call loads a new mutated copy of the resource and expects a drawable container whose
     * first two children are LayerDrawables, each with a GradientDrawable at index 0. The corner
     * radius and stroke on both come from the inherited border fields.
     */
    @Override
    protected void setBorder(int backgroundColor) {

        // Customize background of spinner; each control gets its own mutated copy of the drawable
        Drawable dropDownBackgroundDrawable = getContext().getDrawable(R.drawable.dropdown_background).mutate();

        Drawable[] layers = ((DrawableContainer.DrawableContainerState)dropDownBackgroundDrawable.getConstantState()).getChildren();

        GradientDrawable main = (GradientDrawable)((LayerDrawable)layers[0]).getDrawable(0);
        main.setCornerRadius(this.cornerRadius);
        main.setStroke(this.borderWidth, this.borderColor);

        GradientDrawable dim = (GradientDrawable)((LayerDrawable)layers[1]).getDrawable(0);
        dim.setCornerRadius(this.cornerRadius);
        dim.setStroke(this.borderWidth, this.borderColor);


        // With a color, the first layer gets it as its solid fill, and the second is tinted by
        // multiplication. For example, tint 0xFFFF0000 over grey 0xFF808080 gives 0xFF800000.
        if (backgroundColor != 0) {

            main.setColor(backgroundColor);

            dim.setTintMode(PorterDuff.Mode.MULTIPLY);
            dim.setTint(backgroundColor);
        }

        // Stored so a later buildLayout reuses this drawable instead of the plain resource.
        background = dropDownBackgroundDrawable;

        // Before buildLayout the drawable is only stored, and buildLayout applies it to the new
        // spinner.
        if (spinner != null)
            spinner.setBackground(dropDownBackgroundDrawable);
    }

    /**
     * Rows show the new color only when the adapter redraws them. The adapter exists only after
     * buildLayout.
     */
    public void setColor(int textColor) {
        // Only the closed view uses this color, because dropdown rows force black.
        this.textColor = textColor;

        // Forces refresh
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setEnabled(boolean enabled) {

        // The spinner may not have been created yet
        if (spinner != null)
            spinner.setEnabled(enabled);

        super.setEnabled(enabled);
    }

    @Override
    public String getProperty(String name) {
        // Matching is case-insensitive; the result is the value, not the label, of the option at
        // the spinner's selected position.
        if ("datavalue".equalsIgnoreCase(name)) {
            int position = spinner.getSelectedItemPosition();
            return options.get(position).value;
        }

        return super.getProperty(name);
    }
}
