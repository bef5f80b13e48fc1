/*
 * Shows one notification message passed in the launching intent, marks it read in the store when
 * it is unread, and offers delete and launch-app actions in an action bar started from onCreate.
 * Deleting runs in the background with its own store and, on success, returns the message to the
 * caller with result code 1 under DELETED_MESSAGE. Ending the action mode finishes the activity,
 * so closing the action bar closes the screen.
 */
package com.brinetia.mobileclient.screens;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.appmain.AppMainScreen;
import com.brinetia.mobileclient.appmain.MCActivity;
import com.brinetia.mobileclient.ui.ScreenSize;

import java.util.ArrayList;

import app.language.LanguageManager;
import app.notifications.MessageLookup;
import app.notifications.NotificationMessage;
import app.notifications.NotificationMessageStore;

import app.definition.AppInfo;
import app.definition.SessionHandle;

import util.ServiceRegistry;
import util.StringUtils;

public class NotificationMessageDetailScreen extends MCActivity {

    TextView subjectView;
    TextView dateView;
    TextView bodyView;
    TextView senderView;
    ScreenSize screenMetrics = null;
    NotificationMessage message = null;
    ActionMode actionMode = null;
    /**
     * Created and opened only when the shown message is unread, and closed when the read-status
     * task completes.
     */
    private NotificationMessageStore messageStore = null;
    private ImageView priorityIcon = null;

    /**
     * Uses its own store, opened on the worker thread and closed in onPostExecute. The screen
     * finishes whether or not the delete worked; the DELETED_MESSAGE result is set only when
     * removeMessage returned without throwing.
     */
    private void deleteMessage() {
        new AsyncTask<Object, Object, Object>() {
            NotificationMessageStore messageStore = new NotificationMessageStore();

            protected Object doInBackground(Object... params) {
                try {
                    messageStore.openWritableDb();
                    messageStore.removeMessage(message);
                    return Boolean.TRUE;
                } catch (Exception e) {
                    ServiceRegistry.logger.logError(1, "Error in deleteSelectedMessages", e);
                }
                return null;
            }

            protected void onPostExecute(Object result) {
                messageStore.close();
                if (result != null) {
                    Intent data = new Intent();
                    data.putExtra("DELETED_MESSAGE", message);
                    setResult(1, data);
                }
                finish();
            };
        }.execute(null, null, null);
    }

    private void bindViews() {
        dateView = (TextView)findViewById(R.id.msg_detail_date);
        subjectView = (TextView)findViewById(R.id.msg_detail_subject);
        bodyView = (TextView)findViewById(R.id.msg_detail_text);
        senderView = (TextView)findViewById(R.id.msg_detail_sender);
        priorityIcon = (ImageView)findViewById(R.id.priority_icon);
    }

    private void showAlert(String title, String message) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(title);
        b.setMessage(message);
        b.setPositiveButton(LanguageManager.getString(0, "OK"), null);
        b.setIcon(R.drawable.dsilogo);
        b.show();
    }

    private boolean isUnread(NotificationMessage msg) {
        // "U" marks an unread message
        if (msg != null && msg.getStatus().equals("U")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Uses the same app lookup as the list screen. On a match it starts ClientAppScreenImpl and
     * finishes this screen; without one an alert names the app and the screen stays open.
     */
    private void launchApp() {
        AppInfo appInfo = new AppInfo(message.getAppName(), message.getPromoLevel(), message.getEnvironment(), "");
        MessageLookup appLookUp = new MessageLookup();
        AppInfo matchedApp = appLookUp.findMatch(appInfo);

        if (matchedApp == null) {
            showAlert(LanguageManager.getMainString("ProgramName"),
                    StringUtils.formatWithString(LanguageManager.getMainString("AppNameNotFound"), appInfo.getAppName()));
        } else {
            matchedApp.setParams(message.parseParams());
            matchedApp.setNotificationId(message.getId());
            AppMain.controller.currentHandle = new SessionHandle(matchedApp);
            getIntent().putExtra("ApplicationInProgress", true);
            AppMainScreen.applicationStarted = true;
            Intent appIntent = new Intent(this, ClientAppScreenImpl.class);
            appIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(appIntent);
            finish();
        }
    }

    private void setUpDefaults() {
    }

    /**
     * Writes the read status off the UI thread, logging any error, then closes the store in
     * onPostExecute; the message object's own status is not changed here.
     */
    private void updateMessageStatus(ArrayList<NotificationMessage> messages) {
        final ArrayList<NotificationMessage> messageList = new ArrayList<NotificationMessage>(messages);
        new AsyncTask<ArrayList<NotificationMessage>, Object, Object>() {

            protected Object doInBackground(ArrayList<NotificationMessage>... params) {
                try {
                    messageStore.markRead(params[0]);
                } catch (Exception e) {
                    ServiceRegistry.logger.logError(1, "Error in updateMessageStatus", e);
                }
                return null;
            }

            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                messageStore.close();
            };
        }.execute(messageList, null, null);
    }

    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        public void onDestroyActionMode(ActionMode mode) {
            // The action bar is this screen's only chrome, so dismissing it closes the screen.
            finish();
        }

        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Reuses the list screen's contextual menu. The item at index 1 becomes the launch-app
            // action, hidden when the message names no app; onActionItemClicked treats the
            // markAsRead id as launch.
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.notification_contextmenu, menu);
            MenuItem item = menu.getItem(1);
            if (StringUtils.isEmpty(message.getAppName())) {
                item.setVisible(false);
            } else {
                item.setIcon(R.drawable.icon_further_action_detail);
                item.setTitle(LanguageManager.getString(0, "LaunchApp"));
            }

            MenuItem delete = menu.getItem(2);
            if (delete != null)
                delete.setTitle(LanguageManager.getString(0, "MessageDelete"));
            return true;
        }

        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.messageDelete) {
                deleteMessage();
                return true;
            } else if (item.getItemId() == R.id.markAsRead) {
                launchApp();
                return true;
            }
            return false;
        }
    };

    /**
     * Reads the message from the NOTIFICATION_MSG extra; if it is missing, the views stay empty
     * and nothing is marked read. The priority icon is shown only for high-priority messages.
     */
    private void populateMessage() {
        screenMetrics = new ScreenSize();
        message = (NotificationMessage)this.getIntent().getSerializableExtra("NOTIFICATION_MSG");
        if (message != null) {
            subjectView.setText(message.getSubject());
            dateView.setText(message.getFormattedDate());
            senderView.setText(message.getSender());
            bodyView.setText(message.getText());

            if (message.isHighPriority()) {
                priorityIcon.setVisibility(View.VISIBLE);
            }
            if (isUnread(message)) {
                messageStore = new NotificationMessageStore();
                messageStore.openWritableDb();
                ArrayList<NotificationMessage> list = new ArrayList<NotificationMessage>(1);
                list.add(message);
                updateMessageStatus(list);
            }

        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Same multipane placement as the list screen: top right, offset 10 pixels, half the
        // screen width; screenMetrics is set in populateMessage during onCreate.
        if (getString(R.string.is_notification_multipane).equals("Yes")) {
            View rootView = getWindow().getDecorView();
            WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams)rootView.getLayoutParams();
            layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
            layoutParams.x = 10;
            layoutParams.y = 10;
            layoutParams.width = screenMetrics.getScreenWidth() / 2;
            getWindowManager().updateViewLayout(rootView, layoutParams);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (!getString(R.string.is_notification_multipane).equals("Yes")) {
            setTheme(R.style.NotificationMessageDetail);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_msg_detail);
        setTitle(LanguageManager.getString(0, "ActivityCenter"));
        bindViews();
        setUpDefaults();
        // populateMessage must run before startActionMode, because onCreateActionMode reads
        // message.getAppName().
        populateMessage();
        actionMode = startActionMode(actionModeCallback);
        Log.d("NotificationMessageDeta", "onCreate: This is the Notification Details");
    }
}
