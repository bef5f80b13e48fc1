package com.brinetia.mobileclient.ui.view;

/**
 * The overlay a DSILinearLayout or DSIRelativeLayout may hold. The layouts keep the field but
 * nothing sets or reads it yet, so the type carries no members.
 */
public class LayoutOverlay {
}
