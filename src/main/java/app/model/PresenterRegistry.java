package app.model;

import android.view.View;

import com.brinetia.mobileclient.ui.presenter.Presenter;

import java.util.LinkedHashMap;

/**
 * The presenters of a form by control name, in the order they were added.
 */
public class PresenterRegistry extends LinkedHashMap<String, Presenter> {

    /** The presenter whose view is the given one, or null. */
    public Presenter findByView(View view) {
        if (view == null) {
            return null;
        }
        for (Presenter p : values()) {
            if (p.getView() == view) {
                return p;
            }
        }
        return null;
    }
}
