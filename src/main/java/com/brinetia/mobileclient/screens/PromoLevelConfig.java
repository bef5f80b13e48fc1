/*
 * Lets the user pick a promotion level and then an environment from the map in the PROMO_ENV_INFO
 * extra. Both spinners are sorted case-insensitively and preselected from CURRENT_PROMO_LEVEL and
 * CURRENT_ENV. Changing the level refills the environment list in place. Apply stores both choices
 * in the controller's deviceHandler, saves them, and returns the stored values with RESULT_OK. A
 * null or empty map finishes at once, and a map with exactly one level applies its preselected
 * choice without waiting for the user.
 */
package com.brinetia.mobileclient.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.appmain.MCActivity;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import util.ServiceRegistry;
import util.StringUtils;

import app.language.LanguageManager;

public class PromoLevelConfig extends MCActivity implements AdapterView.OnItemSelectedListener, View.OnClickListener{
	/**
	 * Maps each promotion level to its set of environment names.
	 */
	private Map<String,Set<String>> promoEnvInfo = null;

	private Spinner promoLevelSpinner = null;
	private Spinner envSpinner = null;
	private ArrayAdapter<String> envAdapter = null;
	/**
	 * The one list the environment adapter wraps, so it must be refilled in place rather than
	 * replaced.
	 */
	private ArrayList<String> envNames = null;
	private Button applyButton = null;
	private Button cancelButton = null;
	
	/**
	 * True whenever a DIALOG_MODE extra is present, whatever its value.
	 */
	private boolean dialogMode = false;
	private String currentPromoLevel;
	private String currentEnv;
	
	/**
	 * Clears the list first, so a level missing from the map leaves no environments. The names are
	 * sorted case-insensitively to match the level spinner.
	 */
	private void populateEnvironments(String promoLevel) {
		Set<String> envSet = promoEnvInfo.get(promoLevel);
		envNames.clear();
		if (envSet != null) {
			String[] envArr = new String[envSet.size()];
			envSet.toArray(envArr);
			java.util.Arrays.sort(envArr, String.CASE_INSENSITIVE_ORDER);
			for (int i = 0; i < envArr.length; i++) {
				envNames.add(envArr[i]);
			}
		}
	}
	
	
	
	/**
	 * The extras returned are read back from deviceHandler after saving rather than taken from the
	 * spinners directly.
	 */
	@Override
	public void onClick(View view) {
		if (view.equals(applyButton)) {
			Intent resultIntent = new Intent();
			AppMain.controller.deviceHandler.setPromoLevel((String)promoLevelSpinner.getSelectedItem());
			AppMain.controller.deviceHandler.setEnvironment((String)envSpinner.getSelectedItem());
			AppMain.controller.deviceHandler.save();			
			resultIntent.putExtra("SEL_PROMO_LEVEL", AppMain.controller.deviceHandler.getPromoLevel());
			resultIntent.putExtra("SEL_ENV_NAME", AppMain.controller.deviceHandler.getEnvironment());
			setResult(Activity.RESULT_OK, resultIntent);
			this.finish();
			return;
		}
		if (view.equals(cancelButton)) {
			this.finish();
			return;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dialogMode = getIntent().hasExtra("DIALOG_MODE");
		setContentView(R.layout.promoconfig);
		setTitle(LanguageManager.getString(0, "ProgramName"));
		Bundle extras = getIntent().getExtras();
		promoLevelSpinner = (Spinner)findViewById(R.id.spinnerPromoLevel);
		envSpinner = (Spinner)findViewById(R.id.spinnerEnvironment); 
		applyButton = (Button)findViewById(R.id.btnApply); 
		cancelButton = (Button)findViewById(R.id.btnCancel); 
		applyButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		// The unchecked cast trusts the extra to hold this map type; a failure is logged and
		// leaves the map null, which finishes the screen below.
		try {
			promoEnvInfo =
				(Map<String, Set<String>>)extras.getSerializable("PROMO_ENV_INFO");
			currentPromoLevel = extras.getString("CURRENT_PROMO_LEVEL");
			currentEnv  = extras.getString("CURRENT_ENV");
		} catch (Exception e) {
			ServiceRegistry.logger.logError(1, "PromoLevelConfig: Error in loading PromotionLeval and Environment Information  ", e);
		}

		if (promoEnvInfo != null) {	
			String[] promoLevelArr = new String[promoEnvInfo.size()];
			promoEnvInfo.keySet().toArray(promoLevelArr);
			java.util.Arrays.sort(promoLevelArr, String.CASE_INSENSITIVE_ORDER);

			ArrayAdapter<String> promoLevelAdapter = 
					new ArrayAdapter<String>
						(this, android.R.layout.simple_spinner_item, promoLevelArr);

			promoLevelSpinner.setAdapter(promoLevelAdapter);		
			// binarySearch uses the same comparator as the sort, as it must. A level that is not
			// found gives a negative insertion result clamped to 0. For example, in
			// ["dev","Prod","qa"] the value "QA" finds 2, while "stage" returns -4 and selects
			// "dev".
			if(!StringUtils.isEmpty(currentPromoLevel)){			
			int promoIndex = java.util.Arrays.binarySearch
							(promoLevelArr, currentPromoLevel, String.CASE_INSENSITIVE_ORDER);
			promoLevelSpinner.setSelection(Math.max(promoIndex, 0), true);
			} else{
			promoLevelSpinner.setSelection(0);
			}
			promoLevelSpinner.setOnItemSelectedListener(this);
			envNames = new ArrayList<String>();
			populateEnvironments((String)promoLevelSpinner.getSelectedItem());
			envAdapter = new ArrayAdapter<String>
				(this, android.R.layout.simple_spinner_item, envNames); 
			envSpinner.setAdapter(envAdapter);
				
			if(!StringUtils.isEmpty(currentEnv)){
			// indexOf compares exactly, case included, and a miss gives -1, which selects the
			// first environment.
			int envIndex = envNames.indexOf(currentEnv);	
			envSpinner.setSelection(Math.max(envIndex, 0),true);		
			} else{	
            envSpinner.setSelection(0);
            }
			promoLevelAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
			envAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		}	
		
		
		// With no levels there is nothing to choose, so the screen closes without setting a
		// result.
		if (promoEnvInfo == null || promoEnvInfo.size()==0) {
			finish();
			return;
		}
		
		// A single level is applied and saved right away, using whichever environment was
		// preselected above.
		if (promoEnvInfo.size()==1) {
			Intent resultIntent = new Intent();
			AppMain.controller.deviceHandler.setPromoLevel((String)promoLevelSpinner.getSelectedItem());
			AppMain.controller.deviceHandler.setEnvironment((String)envSpinner.getSelectedItem());
			AppMain.controller.deviceHandler.save();			
			resultIntent.putExtra("SEL_PROMO_LEVEL", AppMain.controller.deviceHandler.getPromoLevel());
			resultIntent.putExtra("SEL_ENV_NAME", AppMain.controller.deviceHandler.getEnvironment());
			setResult(Activity.RESULT_OK, resultIntent);
			this.finish();
			return;
		}
	}


	/**
	 * Repopulates the shared envNames list for the new level and notifies the adapter so the
	 * environment spinner redraws.
	 */
	@Override
	public void onItemSelected(
			AdapterView<?> parent, View view, int position, long id) {
		populateEnvironments((String)parent.getItemAtPosition(position));
		envAdapter.notifyDataSetChanged();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
    

    /**
     * Every key-down resets the inactivity timer. BACK closes the screen only in dialog mode;
     * other keys return false without calling the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // refresh timer          
        AppMain.inactivityTimer.touch();

        //dismiss if KEYCODE BACK is pressed from dialog mode
        if (keyCode == KeyEvent.KEYCODE_BACK && dialogMode) {
            finish();
            return true;
        }
        return false;
    }

}
