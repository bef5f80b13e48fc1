/*
 * Keeps one registered radio button checked by remembering the last checked view and unchecking it
 * when another becomes checked or a checked button is registered. The isUpdating flag stops that
 * programmatic uncheck from re-entering the shared listener and replacing the remembered view.
 */
package com.brinetia.mobileclient.ui.view;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;

public class RadioGroupManager {

	private View checkedView = null;
	private CompoundButton.OnCheckedChangeListener checkedChangeListener;
	private boolean isUpdating = false;

	public RadioGroupManager() {
		createListener();
	}

	private void createListener() {
		checkedChangeListener = new CheckedChangeHandler();
	}

	private void setCheckedView(View view) {
		this.checkedView = view;
	}

	private void setViewChecked(View view, boolean checked) {
		if (view != null) {
			// Views that aren't RadioButtons are ignored.
			if (view instanceof RadioButton) {
				((RadioButton) view).setChecked(checked);
			}
		}
	}

	public void register(View view) {

		if (view instanceof DSIRadioButton) {
			DSIRadioButton rb = (DSIRadioButton) view;
			if (rb.isChecked()) {
				isUpdating = true;
				if (checkedView != null) {
					setViewChecked(checkedView, false);
				}
				isUpdating = false;
				setCheckedView(rb);
				// A checked view without an id receives its hashCode as id.
				if (view.getId() == View.NO_ID) {
					view.setId(view.hashCode());
				}
			}
			rb.setOnCheckedChangeDSIWidgetListener(checkedChangeListener);
		}

	}

	/*
	 * Handler for <code>RadioButton</code> group.
	 */
	private class CheckedChangeHandler implements CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Skips the callback triggered by setViewChecked below, which would otherwise record
			// the view being unchecked.
			if (isUpdating) {
				return;
			}

			isUpdating = true;

			if (checkedView != null) {
				setViewChecked(checkedView, false);
			}
			isUpdating = false;

			// Whichever view fired the change becomes the remembered one.
			setCheckedView(buttonView);

		}

	}
}
