/*
 * Carries the settings AppListAdapter reads to draw rows: a fallback icon for apps with none, a
 * font family, two alternating row colours, text colour and size, and whether labels include the
 * suffix.
 */
package com.brinetia.mobileclient.appmain.applist;

import android.graphics.Color;

import app.cache.RepositoryFile;

public class ListStyle {

    // Fallback icon if app has no icon
    private RepositoryFile fallbackIcon;
    // text font
    private String fontFamily;

    /**
     * Both row colours default to black, so alternate rows look the same until one of them is
     * changed.
     */
    private int primaryColor = Color.BLACK;
    private int secondaryColor = Color.BLACK;
    private int textColor = Color.WHITE;
    /**
     * Stored as a primitive float but passed in and out as Float, so setTextSize needs a non-null
     * value because unboxing null throws.
     */
    private float textSize = 10f;
    /**
     * When true, AppListAdapter builds labels from the name, a space and the suffix instead of the
     * name alone.
     */
    private boolean showBadge = false;

    public RepositoryFile getFallbackIcon() {
        return fallbackIcon;
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public int getPrimaryColor() {
        return primaryColor;
    }

    public int getSecondaryColor() {
        return secondaryColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public Float getTextSize() {
        return textSize;
    }

    public ListStyle setFallbackIcon(RepositoryFile fallbackIcon) {
        this.fallbackIcon = fallbackIcon;
        return this;
    }

    public ListStyle setFontFamily(String fontFamily) {
        this.fontFamily = fontFamily;
        return this;
    }

    public ListStyle setPrimaryColor(int primaryColor) {
        this.primaryColor = primaryColor;
        return this;
    }

    public ListStyle setSecondaryColor(int secondaryColor) {
        this.secondaryColor = secondaryColor;
        return this;
    }

    public ListStyle setShowBadge(boolean showBadge){
        this.showBadge = showBadge;
        return this;
    }

    public ListStyle setTextColor(int textColor) {
        this.textColor = textColor;
        return this;
    }

    public ListStyle setTextSize(Float textSize) {
        this.textSize = textSize;
        return this;
    }

    public boolean isShowBadge(){
        return this.showBadge;
    }
}
