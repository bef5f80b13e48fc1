package com.brinetia.mobileclient.ui;

import app.flow.BaseControl;
import app.flow.ElementFlags;
import app.flow.FormScreen;
import geometry.Dimension;

/**
 * Places one control: it holds the control's designed position and size for one orientation and
 * scales them from the form's size guide to the size the form is shown at. Controls marked fixed
 * in a dimension keep their designed value there. The flags hold the designed left (l) in width,
 * top (t) in height, width (w) in left and height (h) in top, as BaseControl reads them, and the
 * e flag in visible and the v flag in enabled: here "enabled" is the control's enabled state and
 * "fitted" its visibility.
 */
public class LayoutScaler {

    /** A size in pixels. */
    public static class Size {
        public final int width;
        public final int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    private final ElementFlags design;
    private final BaseControl owner;
    private final int verbosity;
    private int left;
    private int top;
    private int width;
    private int height;
    private int minSize;
    private boolean visible;
    private boolean enabled;

    public LayoutScaler(ElementFlags flags, BaseControl owner, int verbosity) {
        this.design = flags;
        this.owner = owner;
        this.verbosity = verbosity;
        this.left = flags.width;
        this.top = flags.height;
        this.width = flags.left;
        this.height = flags.top;
        this.visible = flags.visible;
        this.enabled = flags.enabled;
    }

    /**
     * Scales the designed bounds to the given form size. With keepFormSize, or without a size
     * guide, the designed bounds are used as they are.
     */
    public void render(Size parentSize, FormScreen form, boolean portrait, boolean keepFormSize) {
        float fx = 1f;
        float fy = 1f;
        Dimension guide = form == null ? null : form.getSizeGuideFor(portrait ? 1 : 0);
        if (!keepFormSize && parentSize != null && guide != null && guide.getWidth() > 0 && guide.getHeight() > 0) {
            fx = parentSize.width / (float) guide.getWidth();
            fy = parentSize.height / (float) guide.getHeight();
        }
        left = owner != null && owner.fixedLeft ? design.width : Math.round(design.width * fx);
        top = owner != null && owner.fixedTop ? design.height : Math.round(design.height * fy);
        width = owner != null && owner.fixedWidth ? design.left : Math.round(design.left * fx);
        height = Math.max(minSize, owner != null && owner.fixedHeight ? design.top : Math.round(design.top * fy));
    }

    public int getLeft() { return left; }
    public int getTop() { return top; }
    public int getWidth() { return width; }
    public int getEffectiveHeight() { return Math.max(height, minSize); }

    public boolean setLeft(int value) {
        boolean changed = value != left;
        left = value;
        return changed;
    }

    public boolean setTop(int value) {
        boolean changed = value != top;
        top = value;
        return changed;
    }

    public boolean setWidth(int value) {
        boolean changed = value != width;
        width = value;
        return changed;
    }

    public boolean setHeight(int value) {
        boolean changed = value != height;
        height = value;
        return changed;
    }

    /** Raises the smallest height; true when that changes the effective height. */
    public boolean setMinSize(int value) {
        int before = getEffectiveHeight();
        minSize = value;
        return getEffectiveHeight() != before;
    }

    public boolean isEnabled() { return visible; }
    public void setEnabled(boolean value) { visible = value; }
    public boolean isFitted() { return enabled; }
    public void setFitted(boolean value) { enabled = value; }
}
