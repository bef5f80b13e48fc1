package com.brinetia.mobileclient.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import app.language.LanguageManager;

import com.brinetia.mobileclient.R;

import java.util.ArrayList;

public class InstanceSelectionActivity extends Activity {
    private ListView listView;
    private ArrayList<String> instanceIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.instance_selection);

        setTitle(LanguageManager.getMainString("ProgramName"));

        // Get the list of instance IDs and lastInstanceIdPosition (which is the index of lastInstanceId)
        Intent intent = getIntent();

        instanceIds = intent.getStringArrayListExtra("instance_ids");
        ArrayList<String> instanceDescriptions = intent.getStringArrayListExtra("instance_descriptions");
        int selectedInstancePosition = intent.getIntExtra("SelectedInstancePosition", 0);

        // If the lastInstanceIdPosition is invalid use 0
        if (selectedInstancePosition < 0 || selectedInstancePosition >= instanceDescriptions.size()) {
            selectedInstancePosition = 0;
        }

        Log.d(getClass().getSimpleName(), "lastInstanceIdPosition is " + selectedInstancePosition);

        // populate the listview
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, instanceDescriptions);

        Button button = (Button)findViewById(R.id.okBtn);
        button.setText(LanguageManager.getMainString("OK"));

        listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(adapter);
        // we want a single item to be clicked at a time
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // select the item at lastInstanceId at the start
        listView.setItemChecked(selectedInstancePosition, true);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = getIntent();
                int selectedPos = listView.getCheckedItemPosition();

                // attach the selected serviceId to the data
                String serviceId = "";
                if (instanceIds != null && selectedPos >= 0 && selectedPos < instanceIds.size()) {
                    serviceId = instanceIds.get(selectedPos);
                }

                data.putExtra("selected_instance_id", serviceId);
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back is ignored; an instance has to be chosen
    }
}
