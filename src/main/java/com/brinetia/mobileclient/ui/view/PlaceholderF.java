/*
 * Declares an empty final class with no fields or methods.
 */
package com.brinetia.mobileclient.ui.view;

public final class PlaceholderF
{
}
