/*
 * Keeps the expanded flag and an expanded-component id hint for a view that implements
 * ExpandableWidget, and saves and restores both through a Bundle. Restoring an expanded state
 * makes a CoordinatorLayout parent recompute the views that depend on this one.
 */
package app.expand;

import android.os.Bundle;
import android.view.View;
import android.view.ViewParent;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.expandable.ExpandableWidget;

public final class ExpandableHelper {

    private final View view;
    private int expandedComponentIdHint;
    private boolean expanded;

    public ExpandableHelper(ExpandableWidget expandable) {
        this.expanded = false;
        this.expandedComponentIdHint = 0;
        // The widget must also be a View, or this cast throws ClassCastException.
        this.view = (View) expandable;
    }

    private void notifyCoordinator() {
        ViewParent parent = this.view.getParent();
        // instanceof is false for a null parent, so a detached view is skipped.
        if (parent instanceof CoordinatorLayout) {
            ((CoordinatorLayout) parent).dispatchDependentViewsChanged(this.view);
        }
    }

    public int getExpandedComponentIdHint() {
        return this.expandedComponentIdHint;
    }

    public boolean isExpanded() {
        return this.expanded;
    }

    public void onRestoreState(Bundle bundle) {
        // Keys match onSaveState; absent keys fall back to collapsed and 0, and only an expanded
        // result notifies the coordinator.
        this.expanded = bundle.getBoolean("expanded", false);
        this.expandedComponentIdHint = bundle.getInt("expandedComponentIdHint", 0);
        if (this.expanded) {
            this.notifyCoordinator();
        }
    }

    public Bundle onSaveState() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("expanded", this.expanded);
        bundle.putInt("expandedComponentIdHint", this.expandedComponentIdHint);
        return bundle;
    }

    public void setExpandedComponentIdHint(int hint) {
        this.expandedComponentIdHint = hint;
    }
}
