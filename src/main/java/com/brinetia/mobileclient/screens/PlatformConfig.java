/*
 * Shows a tree of platforms parsed from the PLATFORMS extra in an expandable list with a checkbox
 * per row. It seeds the adapter with the SELECTED extra as a pending choice. Leaving with back
 * reads the checked checkbox from the visible rows and stores that platform's two extra values in
 * the controller settings. It then returns the platform name as SELECTED with RESULT_OK. If
 * nothing is checked, a dialog that cannot be cancelled asks the user to choose and the screen
 * stays open. User interaction resets the shared inactivity timer.
 */
package com.brinetia.mobileclient.screens;

import android.app.Activity;
import android.app.ExpandableListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;

import androidx.appcompat.app.AlertDialog;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.ui.PlatformAdapter;
import com.brinetia.mobileclient.ui.Platform;

import app.dialog.ProgressDialogHelper;

import app.language.LanguageManager;

public class PlatformConfig extends ExpandableListActivity {
    private Platform platforms = null;
    private PlatformAdapter adapter;

    /**
     * Only rows currently attached to the list are checked, and each row's checkbox is expected as
     * its third child. The tag is read as "group:position" or "group", and only group 0 is
     * handled. For example, tag "0:2" picks platforms.getChildren()[2] when that index exists, and
     * tag "0" picks the root platform. The first match found stops the loop. The method returns ""
     * when nothing matches, and it stores the match in settings as a side effect.
     */
    private String getSelectedPlatform() {
        // iterate through all visible rows to find the checked platform
         String selected = "";
        ViewGroup listView = getExpandableListView();
        if (listView != null) {
            int nbrItems = listView.getChildCount();
            int iGroup = -1;
            for (int i = 0; i < nbrItems; i++) {
                ViewGroup rowView = (ViewGroup) listView.getChildAt(i);
                // Rows with fewer than three children cannot hold the checkbox and are skipped.
                if (rowView.getChildCount() > 2) {
                    View childView = rowView.getChildAt(2);
                    if (childView instanceof CheckBox) {
                        CheckBox checkbox = (CheckBox) childView;
                        if (checkbox.isChecked()) {
                            String tagVal = (String) checkbox.getTag();
                            String parts[] = tagVal.split(":");
                            if (parts.length > 0)
                                iGroup = Integer.parseInt(parts[0]);
                            // A position beyond the children array leaves the selection empty but
                            // still ends the search.
                            if (iGroup == 0 && parts.length > 1) {
                                int iPosition = Integer.parseInt(parts[1]);
                                int arrLen = platforms.getChildren().length;
                                if (iPosition < arrLen) {
                                    Platform plat = platforms.getChildren()[iPosition];
                                    selected = plat.getName();
                                    selectPlatform(plat);
                                }
                                break;
                            }
                            // if not a group make a selection for root platform
                            else if (iGroup == 0 && parts.length == 1) {
                                // A tag with no position denotes the root platform itself.
                                selected = platforms.getName();
                                selectPlatform(platforms);
                                break;
                            }  // end if

                        } // end if ischecked
                    } // end if isinstance checkbox
                } // end if childcount
            } // end for loop
        } // end if listView

        return selected;
    }

    /**
     * Extra two is written before extra one; both values are copied from the chosen platform into
     * the controller's settings.
     */
    private void selectPlatform(Platform platform) {
        AppMain.controller.settings.setPlatformExtraTwo(platform.getExtraTwo());
        AppMain.controller.settings.setPlatformExtraOne(platform.getExtraOne());
    }

    /**
     * The result is added to the intent that launched this screen, and only a non-empty name lets
     * back close it.
     */
    @Override
	public void onBackPressed() {
        String selected = "";
        Intent resultIntent = getIntent();
        selected = getSelectedPlatform();
        if (selected != null && selected.length() != 0) {
            // return with selected name
            resultIntent.putExtra("SELECTED", selected);
            setResult(Activity.RESULT_OK, resultIntent);
            this.finish();
        } else {
            // The only button does nothing, so closing the dialog returns the user to the list to
            // check a platform.
            AlertDialog.Builder bld = ProgressDialogHelper.createAlertBuilder(this);

            bld.setCancelable(false)
                .setTitle(LanguageManager.getString(0, "PlatformConfig"))
                .setMessage(LanguageManager.getString(0, "PlatformConfigSelectPlatform"))
                    .setCancelable(false)
                    .setPositiveButton(LanguageManager.getString(0, "OK"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });

            AlertDialog ad = bld.create();
            ad.show();
        }

    }

    /**
     * Tapping anywhere on a child row toggles its checkbox. Returning false leaves the click
     * unconsumed for the list's default handling.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        CheckBox cb = (CheckBox) v.findViewById(R.id.check1);
        if (cb != null) cb.toggle();
        return false;
    }

    @Override
	public void onContentChanged() {
        super.onContentChanged();
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.platform);
        String title = LanguageManager.getString(0, "ProgramName");
        setTitle(title);
        String plat = "";
        String selected = "";
        Bundle extras = getIntent().getExtras();
        // If extras are missing, the resulting exception is printed and the empty defaults are
        // used; a key that is absent yields null from getString.
        try {
            plat = extras.getString("PLATFORMS");
            selected = extras.getString("SELECTED");
        } catch (Exception e) {
            System.out.println(e.toString());
        }

        // The adapter gets the list view and the pending name, so it can apply the initial
        // selection once its rows exist.
        platforms = Platform.parse(plat);
		adapter = new PlatformAdapter(this, platforms);
        setListAdapter(adapter);
        adapter.setListView(this.getExpandableListView());
        adapter.setPendingSelection(selected);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Touching the timer on each interaction keeps idle and logoff timeouts from expiring while
     * the user works here.
     */
    @Override
	public void onUserInteraction() {
        // touch parent thread
        if (AppMain.inactivityTimer != null)
            AppMain.inactivityTimer.touch();
        super.onUserInteraction();
    }

}
