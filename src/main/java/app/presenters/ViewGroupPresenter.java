/*
 * Base presenter for controls backed by a ViewGroup. It exposes that group as the control's view
 * and carries the enabled state over to the focus of its children.
 */
package app.presenters;

import android.view.View;
import android.view.ViewGroup;

import com.brinetia.mobileclient.ui.presenter.Presenter;
import com.brinetia.mobileclient.ui.view.ControlContext;

public abstract class ViewGroupPresenter extends Presenter
{    
    private ViewGroup view;
    
    public ViewGroupPresenter(ControlContext controller, ViewGroup view) {
        super(controller);
        this.view = view;
    }
    
    // Returns the View that visually represents this child control.
    @Override
    public View getView() {
        return view;
    }
    
    @Override
    public boolean setEnabled(boolean enabled) {
        boolean res = super.setEnabled(enabled);
        // This runs only when the base reports success. Disabling stops focus from reaching
        // descendants, and enabling lets them take focus after the group.
        if (res) {
            view.setDescendantFocusability(enabled? ViewGroup.FOCUS_AFTER_DESCENDANTS : ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        }
        return res;
    }
}
