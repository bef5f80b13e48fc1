/*
 * Shows one TextView inside a WireContainer and configures it from attributes. buildLayout reads
 * the attributes and applies gravity, insets, decoded and truncated text, typeface, size, colours
 * and shadow. It then resolves width and height and copies them onto the container's own layout
 * params. applyState runs after that and again from setText: when a fit size is requested it
 * binary-searches the largest text size that fits, and it reveals a view hidden for that first
 * fit. accept and the colour properties from loadAttributes push later changes straight to the
 * view, and lastSize stops refitting at a size already fitted.
 */
package com.obsavio.android.container;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.text.Html;
import android.text.style.TextAppearanceSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import app.nodes.TypefaceManager;
import app.property.ColorProperty;
import app.property.Property;
import app.util2.DisplayUtil;
import app.util2.Logger;
import app.wire.WireFragment;

import com.obsavio.android.container.view.WireLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

public class TextContainer extends WireContainer {

    /**
     * Last text set, with literal backslash-n sequences turned into newlines; getProperty("text")
     * returns this rather than the view's possibly truncated text.
     */
    private String text;
    private boolean showAfterFit = true;
    /**
     * True until the first buildLayout finishes; a fit-size view is hidden only on that first
     * build.
     */
    private boolean firstApply = true;

    /**
     * Container width and height at the last fit; setText clears it to force a refit at the same
     * size.
     */
    private Point lastSize = null;
    /**
     * Appended after text cut to maxLength; a maxLength of 0 or less means no cutting.
     */
    private String endCap;
    private int maxLength;
    /**
     * Raw maxwidth attribute, either "N%" of the parent width or a plain integer in pixels, used
     * only by a fit width.
     */
    private String maxWidth;
    TextView textView = new TextView(WireFragment.activity);

    public TextContainer(Context context) {
        super(context);
        firstApply = true;
    }

    /**
     * Binary search between 0 and the text view's layout height in px. Each step measures with
     * width AT_MOST the layout width and height unbounded. Example with height 100: mid 50 fits so
     * min becomes 50, mid 75 is too tall so max becomes 75, and so on until the bounds differ by
     * less than 2. The last fitting size is then clamped to maxsize and to at least 5px.
     */
    private void fitTextSize() {

        String currentText = getText();
        textView.setIncludeFontPadding(false);
        // The trailing newline is measured as an extra empty line, leaving headroom; the real text
        // is restored at the end.
        textView.setText(currentText + "\n");

        float maxTextSize = textView.getLayoutParams().height;
        float minTextSize = 0;
        float mid = maxTextSize;

        int containerHeight;
        int containerWidth;

        int specW = View.MeasureSpec.makeMeasureSpec(textView.getLayoutParams().width, View.MeasureSpec.AT_MOST);
        // A height spec of 0 is MeasureSpec.UNSPECIFIED, so the height is measured without limit.
        textView.measure(specW, 0);
        // Non-positive params (MATCH_PARENT, WRAP_CONTENT or an unresolved -1) fall back to the
        // parent container's size.
        if (textView.getLayoutParams().height > 0) {
            containerHeight = textView.getLayoutParams().height;
        } else {
            containerHeight = getParentContainer().getLayoutParams().height;
        }

        if (textView.getLayoutParams().width > 0) {
            containerWidth = textView.getLayoutParams().width;
        } else {
            containerWidth = getParentContainer().getLayoutParams().width;
        }
        boolean done = false;

        mid = textView.getLayoutParams().height;

        maxTextSize = textView.getLayoutParams().height;
        // Binary search for the largest text size that still fits the container.
        while (!done && mid > 5) {
            mid = (minTextSize + maxTextSize) / 2;

            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) mid);
            specW = View.MeasureSpec.makeMeasureSpec(textView.getLayoutParams().width, View.MeasureSpec.AT_MOST);
            textView.measure(specW, 0);

            // Too big lowers the upper bound, otherwise the lower bound rises, so minTextSize is
            // always the last size that fitted, or 0.
            if (textView.getMeasuredHeight() > containerHeight || textView.getMeasuredWidth() > containerWidth) {
                maxTextSize = mid;
            } else {
                minTextSize = mid;
            }

            if (maxTextSize - minTextSize < 2) {
                done = true;
            }

        }

        // maxsize is in dp; a resolved value of 5px or less is ignored.
        float maxSize = DisplayUtil.dpToPx(getAttributeManager().getInt("maxsize", this));
        mid = minTextSize;

        // Example: the fit gives 60px; a maxsize of 30px wins, but a maxsize of 80px leaves 60px.
        if (maxSize > 5 && maxSize < mid) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxSize);
        } else {
            if (mid < 5) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 5);
            } else {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) mid);
            }
        }

        Logger.infoFormat("SimpleText", "Fit size of text in container `%s` to %.1f.", getName(), textView.getTextSize());

        textView.setText(currentText);
    }

    /**
     * Matches lowercase exactly; null or any other value gives left.
     */
    private int horizontalGravity(String halign) {
        if ("right".equals(halign)) {
            return Gravity.RIGHT;
        } else if ("center".equals(halign)) {
            return Gravity.CENTER_HORIZONTAL;
        }

        // Default.
        return Gravity.LEFT;
    }

    /**
     * Null or any unknown value gives vertical centring.
     */
    private int verticalGravity(String valign) {
        if ("top".equals(valign)) {
            return Gravity.TOP;
        } else if ("bottom".equals(valign)) {
            return Gravity.BOTTOM;
        }

        // Default.
        return Gravity.CENTER_VERTICAL;
    }

    /**
     * A shadow is set only when the radius or an offset is positive, and its colour is always
     * black.
     */
    private void applyShadow(int shadowRadius, int shadowDx, int shadowDy, float shadowOpacity) {
        if (shadowRadius > 0 || shadowDx > 0 || shadowDy > 0) {
            textView.setShadowLayer(shadowRadius, shadowDx, shadowDy, Color.BLACK);
        }
    }

    /**
     * In landscape lheight replaces height when present. The forms are "fit", "N%", "Npx" and a
     * bare number, and both the px form and the bare number go through dpToPx. A unit must follow
     * at least one character because indexOf has to be above 0. Bad numbers throw
     * NumberFormatException to the caller. -1 is returned when there is no spec, which equals
     * MATCH_PARENT. Example: "50%" with a parent height of 800 gives 400.
     */
    int resolveHeight(String height, String lheight) {
        String specHeight = height;
        if (DisplayUtil.isLandscape() && lheight != null) {
            specHeight = lheight;
        }

        if (specHeight != null && !specHeight.isEmpty()) {
            if ("fit".equals(specHeight)) {
                setFitHeight(true);
                // Fit height measures at exactly the current layout width, then adds the
                // container's top and bottom padding.
                int h = View.MeasureSpec.makeMeasureSpec(textView.getLayoutParams().width, View.MeasureSpec.EXACTLY);
                textView.measure(h, 0);
                return textView.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
            } else if (specHeight.indexOf("%") > 0) {
                return (int) ((Float.parseFloat(specHeight.substring(0, specHeight.indexOf("%"))) / 100.0) * getParentHeight());
            } else if (specHeight.indexOf("px") > 0) {
                return DisplayUtil.dpToPx((int) Float.parseFloat(specHeight.substring(0, specHeight.indexOf("px"))));
            } else {
                return DisplayUtil.dpToPx((int) Float.parseFloat(specHeight));
            }
        }

        return -1;
    }

    /**
     * Same forms as resolveHeight, but `fit` measures the text unconstrained and then caps it at
     * `maxwidth`. maxWidth must be non-null here, which buildLayout ensures.
     */
    int resolveWidth(String width, String lwidth) {
        String specWidth = width;
        if (DisplayUtil.isLandscape() && lwidth != null) {
            specWidth = lwidth;
        }

        if (specWidth != null && !specWidth.isEmpty()) {

            // Fit width measures without limits and takes the smaller of that and maxWidth.
            // Example: measured 300 with maxwidth "50%" and a parent width of 400 gives 200.
            if ("fit".equals(specWidth)) {
                setFitWidth(true);
                textView.measure(0, 0);
                float m = textView.getMeasuredWidth();
                int mW = 0;
                if (maxWidth.indexOf("%") > 0) {
                    mW = (int) ((Float.parseFloat(maxWidth.substring(0, maxWidth.indexOf("%"))) / 100.0) * getParentWidth());
                } else {
                    mW = Integer.parseInt(maxWidth);
                }
                if (mW < m)
                    return mW;
                else
                    return textView.getMeasuredWidth();
            } else if (specWidth.indexOf("%") > 0) {
                return (int) ((Float.parseFloat(specWidth.substring(0, specWidth.indexOf("%"))) / 100.0) * getParentWidth());
            } else if (specWidth.indexOf("px") > 0) {
                return DisplayUtil.dpToPx((int) Float.parseFloat(specWidth.substring(0, specWidth.indexOf("px"))));
            } else {
                return DisplayUtil.dpToPx((int) Float.parseFloat(specWidth));
            }
        }

        return -1;
    }

    @Override
    public void accept(String property, String value) {

        // Property names are matched case-insensitively.
        if (property.equalsIgnoreCase("text")) {
            setText(value);
        } else if (property.equalsIgnoreCase("color")) {
            if (textView != null)
                textView.setTextColor(parseColor(value, Color.BLACK));
            // Passed on as well, so the base class also handles colour.
            super.accept(property, value);
        } else if (property.equalsIgnoreCase("ENCODEDTEXT")) {
            try {
                // URL decoding also turns '+' into a space before setText runs.
                String decoded = URLDecoder.decode(value, "UTF-8");
                setText(decoded);
            } catch (UnsupportedEncodingException e) {
                Logger.errorFormat("SimpleText", "UTF-8 is unsupported? %s", e.getMessage());
            }
        } else {
            super.accept(property, value);
        }
    }

    /**
     * Apply the container state and fit the text size when requested.
     */
    @Override
    public void applyState() {
        super.applyState();

        /*
         * Skip when there are no layout params yet or when the size
         * has not changed since the last fit.
         */
        if (getLayoutParams() == null)
            return;

        // lastSize moves only after a fit, so containers without fit go on past this check on each
        // call.
        Point newSize = new Point(getLayoutParams().width, getLayoutParams().height);
        if (lastSize != null && (newSize.x == lastSize.x && newSize.y == lastSize.y))
            return;

        if (textView != null && textView.getLayoutParams() != null) {
            // A fit is requested either by the boolean fit attribute or by size="fit".
            if (getAttributeManager().getBoolean("fit", this) || "fit".equals(getAttributeManager().getAttribute("size", this))) {
                fitTextSize();
                lastSize = newSize;
            }
            // Reveals the text view that buildLayout hid until its first fit.
            if (showAfterFit) {
                textView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void loadAttributes() {
        super.loadAttributes();

        // Each setter stores the value and then updates the view right away; the background
        // default 0 is a fully transparent colour.
        PropertyMap.add(new ColorProperty("color", Property.Access.ReadWrite) {
            @Override
            public void setValue(Integer val) {
                super.setValue(val);
                textView.setTextColor(val);
            }
        });
        PropertyMap.add(new ColorProperty("linkcolor", Property.Access.ReadWrite) {
            @Override
            public void setValue(Integer val) {
                super.setValue(val);
                textView.setLinkTextColor(val);
            }
        });
        PropertyMap.add(new ColorProperty("background", Property.Access.ReadWrite, 0) {
            @Override
            public void setValue(Integer val) {
                super.setValue(val);
                textView.setBackgroundColor(val);
            }
        });
    }

    /**
     * Build a layout for a textview
     */
    @Override
    public void buildLayout() {
        super.buildLayout();

        textView.setIncludeFontPadding(false);
        textView.setLineSpacing(0, 1);
        textView.setPadding(0, 0, 0, 0);
        // The view fills the container at first; its width and height are replaced by the resolved
        // values at the end.
        WireLayout.LayoutParams param = new WireLayout.LayoutParams(
                WireLayout.LayoutParams.MATCH_PARENT,
                WireLayout.LayoutParams.MATCH_PARENT);

        textView.setLayoutParams(param);

        String alignment = getAttributeManager().getAttribute("alignment", this);
        String valignment = getAttributeManager().getAttribute("valignment", this);
        String height = getAttributeManager().getAttribute("height", this);
        String width = getAttributeManager().getAttribute("width", this);
        String lHeight = getAttributeManager().getAttribute("lheight", this);
        String lwidth = getAttributeManager().getAttribute("lwidth", this);
        String font = getAttributeManager().getAttribute("font", this);
        text = getAttributeManager().getAttribute("text", this);
        String fontSize = getAttributeManager().getAttribute("size", this);
        String color = getAttributeManager().getAttribute("color", this);
        boolean clipboard = getAttributeManager().getBoolean("clipboard", this);
        getAttributeManager().getAttribute("fit", this);
        String inset = getAttributeManager().getAttribute("leftinset", this);
        String rightinset = getAttributeManager().getAttribute("rightinset", this);
        boolean decode = getAttributeManager().getBoolean("decode", this);

        maxLength = getAttributeManager().getInt("maxlength", this);
        endCap = getAttributeManager().getAttribute("endcap", this);
        maxWidth = getAttributeManager().getAttribute("maxwidth", this);
        // The large default makes a fit width in practice just the measured width.
        if (maxWidth == null)
            maxWidth = "10000000";
        boolean links = getAttributeManager().getBoolean("links", this);
        String sizemode = getAttributeManager().getAttribute("sizemode", this);

        int shadowRadius = getAttributeManager().getInt("shadowradius", this);
        int shadowDx     = getAttributeManager().getInt("shadowxoffset", this);
        int shadowDy     = getAttributeManager().getInt("shadowyoffset", this);
        float shadowOpacity = getAttributeManager().getFloat("shadowopacity", this);

        int hgrav = horizontalGravity(alignment);
        int vgrav = verticalGravity(valignment);

        textView.setGravity(hgrav | vgrav);

        // removeAllViews clears any other child, so the text view ends up as the container's only
        // child.
        if (textView.getParent() != this) {
            // Hold onto the existing layout params while re-adding the text view.
            WireLayout.LayoutParams oldParams = (WireLayout.LayoutParams) textView.getLayoutParams();
            removeAllViews();
            addView(textView);
            if (oldParams != null )
                textView.setLayoutParams(oldParams);

        }

        // Insets are in dp; a bad number leaves the zero padding set earlier.
        if (inset != null || rightinset != null) {
            try {
                int leftpad = ( inset != null ) ? DisplayUtil.dpToPx(Integer.parseInt(inset)) : 0;
                int rightpad = ( rightinset != null ) ? DisplayUtil.dpToPx(Integer.parseInt(rightinset)) : 0;
                textView.setPadding(leftpad,0,rightpad,0);
            } catch (NumberFormatException e) {
                Logger.warn("SimpleText", "Invalid inset attribute in " + getName() + " container (" + inset + ").  Defaulting to zero.");
            }
        }

        // Turns HTML markup into plain text before the newline escapes are handled.
        if (decode && text != null) {
            text = Html.fromHtml(text).toString();
        }

        if (links) {
            textView.setAutoLinkMask(Linkify.ALL);
        }

        if (text != null) {
            text = text.replace("\\n", "\n");

            textView.setText(text);
        }

        // Example: maxlength 10, text "Hello world again" and endcap "..." show "Hello worl...".
        if ((maxLength > 0) && (text != null) && (text.length() > maxLength)) {
            if (endCap != null)
                textView.setText(text.substring(0, maxLength) + endCap);
            else
                textView.setText(text.substring(0, maxLength));
        }

        if (font == null) {
            textView.setTypeface(Typeface.SANS_SERIF);
        } else {
            textView.setTypeface(TypefaceManager.getTypeface(font));
        }

        if (fontSize != null && !fontSize.isEmpty() && !"fit".equals(fontSize)) {
            // With sizemode px the size is raw pixels; otherwise setTextSize(float) reads it as
            // sp.
            if ("px".equals(sizemode)) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Float.valueOf(fontSize));
            } else {
                textView.setTextSize(Float.valueOf(fontSize));
            }
        } else {
            // With no size the small system text appearance size is used in px.
            if (!"fit".equals(fontSize)) {
                TextAppearanceSpan textAppearanceSpan = new TextAppearanceSpan(WireFragment.getCurrentActivity(),
                        android.R.style.TextAppearance_Small);

                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textAppearanceSpan.getTextSize());
            } else if (firstApply && getAlpha() > 0) {
                showAfterFit = true;
                textView.setVisibility(View.INVISIBLE);
            }
        }

        firstApply = false;

        if (color != null && !color.isEmpty()) {
            try {
                // An unparsable colour falls back to gray.
                textView.setTextColor(parseColor(color, Color.GRAY));
            } catch (IllegalArgumentException e) {
                Logger.warn("SimpleText", "Invalid color " + color + " in text tag " + getName() + ".");
                textView.setTextColor(Color.GRAY);
            }
        }

        if (hasAttribute("linkcolor")) {
            // White is the fallback colour, so a link colour of exactly white is treated as
            // invalid and skipped.
            int linkcolor = parseColor(getAttribute("linkcolor"), Color.WHITE);
            if (linkcolor == Color.WHITE) {
                Logger.warnFormat("SimpleText", "Invalid `linkcolor` for text `%s`: `%s`.", getPath(), getAttribute("linkcolor"));
            } else {
                textView.setLinkTextColor(linkcolor);
            }
        }

        applyShadow(shadowRadius, shadowDx, shadowDy, shadowOpacity);

        if (clipboard) {
            textView.setTextIsSelectable(true);
        }

        // Width is resolved first, and a fit height then measures at that width.
        textView.getLayoutParams().width = resolveWidth(width, lwidth);
        textView.getLayoutParams().height = resolveHeight(height, lHeight);


        // The container takes the resolved size, and is marked built, only once it has layout
        // params.
        if ( getLayoutParams() != null ) {
            getLayoutParams().width = textView.getLayoutParams().width;
            getLayoutParams().height = textView.getLayoutParams().height;
            setLayoutBuilt(true);
        }
    }

    /**
     * Returns what the view shows, which may be cut and carry the end cap, unlike the text field.
     */
    String getText() {
        return textView.getText().toString();
    }

    /**
     * Handles the onLoad attributes; only `text` is supported.
     *
     * @param attributes
     */
    @Override
    public void applyOnLoad(Map<String, String> attributes) {

        // When the map has text, every pass stores that same value and no warning is logged;
        // without text, one warning is logged per key. Only the attribute is set, not the view.
        for (String name : attributes.keySet()) {
            if (attributes.containsKey("text")) {
                getAttributeManager().setAttribute("text", attributes.get("text"));
            } else {
                Logger.warnFormat("SimpleText", "Unknown attribute %s passed to %s in onLoad.", name, "SimpleText");
                continue;
            }


        }
    }

    /**
     * Sets the text shown by this container.
     */
    void setText(String text) {
        // The raw value is stored as an attribute before any newline replacement.
        getAttributeManager().setAttribute("text", text);
        if (textView != null) {
            this.text = text.replace("\\n", "\n");
            if ((maxLength > 0) && (this.text.length() > maxLength)) {
                if (endCap != null)
                    textView.setText(this.text.substring(0, maxLength) + endCap);
                else
                    textView.setText(this.text.substring(0, maxLength));
            } else
                textView.setText(this.text);

            // Clearing lastSize makes applyState refit even at an unchanged size; any exception is
            // logged and not thrown.
            if (textView.getLayoutParams() != null) {
                lastSize = null;
                try {
                    applyState();
                } catch (Exception e) {
                    Logger.errorFormatWithThrowable("SimpleText", e, "Error postprocessing after setting text: %s.", e.getMessage());
                }
            }
        }
    }

    public TextView getTextView() {
        return textView;
    }

    /**
     * A replacement view is added to the container only by the next buildLayout, which checks the
     * parent.
     */
    public void setTextView(TextView tv) {
        textView = tv;
    }

    /**
     * Returns the text for `text`, otherwise the inherited value or an empty string.
     *
     * @param property
     * @return
     */
    @Override
    public String getProperty(String property) {
        // May return null for text, while other properties give an empty string instead of null.
        if ("text".equalsIgnoreCase(property))
            return text;

        String returnValue = super.getProperty(property);

        if (returnValue == null)
            returnValue = "";

        return returnValue;
    }
}
