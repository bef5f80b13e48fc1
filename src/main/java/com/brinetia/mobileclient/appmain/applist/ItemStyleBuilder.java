/*
 * Holds a label, subtitle, hint, icon, text and background colours and a line limit. Each value
 * has a getter and a setter, and every setter returns the same object so calls can be chained.
 */
package com.brinetia.mobileclient.appmain.applist;

import android.graphics.Color;

import app.cache.RepositoryFile;

public class ItemStyleBuilder {

    private String label;
    private String subtitle;
    private String hint;
    private RepositoryFile icon;
    /**
     * Both colours start as Color.GRAY until they are set.
     */
    private int textColor = Color.GRAY;
    /**
     * Stays at -1 until setMaxLines is called.
     */
    private int maxLines = -1;
    private int backgroundColor = Color.GRAY;

    public int getTextColor() {
        return textColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public String getHint() {
        return hint;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public RepositoryFile getIcon() {
        return icon;
    }

    public String getLabel() {
        return label;
    }

    public int getMaxLines() {
        return maxLines;
    }

    /**
     * Setters store values as given without checks, so null strings or icons are kept.
     */
    public ItemStyleBuilder setTextColor(int textColor) {
        this.textColor = textColor;
        return this;
    }

    public ItemStyleBuilder setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    public ItemStyleBuilder setHint(String hint) {
        this.hint = hint;
        return this;
    }


    public ItemStyleBuilder setSubtitle(String subtitle) {
        this.subtitle = subtitle;
        return this;
    }

    public ItemStyleBuilder setIcon(RepositoryFile icon) {
        this.icon = icon;
        return this;
    }

    public ItemStyleBuilder setLabel(String label) {
        this.label = label;
        return this;
    }

    public ItemStyleBuilder setMaxLines(int maxLines) {
        this.maxLines = maxLines;
        return this;
    }
}
