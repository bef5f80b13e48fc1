/*
 * Shows the current user's notification messages in a list, lets the user check rows to delete
 * them or mark them read through a contextual action bar, and opens a detail screen or a linked
 * app when a row is tapped. The adapter displays one shared ArrayList, and background tasks query,
 * delete or update the store and then change that list on the UI thread before calling
 * notifyDataSetChanged. onCreate builds the views and adapter and opens the store, onResume opens
 * it again and reloads, and onDestroy closes it. The chosen sort order and filter are kept in
 * fields and read by each query. The unread badge count in ClientSession is lowered as unread
 * messages are deleted or marked read.
 */
package com.brinetia.mobileclient.screens;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.appmain.AppMainScreen;
import com.brinetia.mobileclient.appmain.MCActivity;
import com.brinetia.mobileclient.ui.ScreenSize;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.language.LanguageManager;
import app.notifications.MessageFilter;
import app.notifications.MessageLookup;
import app.notifications.NotificationMessage;
import app.notifications.NotificationMessageAdapter;
import app.notifications.NotificationMessageStore;
import app.notifications.SortOrder;
import app.menu.AppSessionCallbacks;
import app.menu.SideMenu;

import util.ServiceRegistry;
import util.StringUtils;

import app.definition.AppInfo;
import app.definition.SessionHandle;

import session.ClientSession;

/**
 * Acts as its own listener: onClick handles the row checkboxes, onItemClick handles row taps, and
 * the AppSessionCallbacks side is passed to the SideMenu built in onCreate.
 */
public class NotificationMessageCenterScreen extends MCActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, AppSessionCallbacks {
    /**
     * Created and opened in setUpAdapter, opened again in onResume and closed in onDestroy; the
     * background tasks use it from worker threads.
     */
    private NotificationMessageStore messageStore = null;
    private ListView listView = null;
    /**
     * Checked messages, kept apart from the list because filterMessages replaces the list
     * contents; after each query, rows equal to these get their selected flag back. It is emptied
     * when the action mode ends.
     */
    private ArrayList<NotificationMessage> selectedMessages = null;
    /**
     * The very list handed to the adapter, so its contents are changed in place with clear, addAll
     * and removeAll rather than by assigning a new list.
     */
    private List<NotificationMessage> messages = null;
    private NotificationMessageAdapter adapter = null;
    private ScreenSize screenMetrics = null;
    /**
     * Both ids are final ints with constant initialisers, which lets them serve as case labels in
     * showSortOrFilterDialog.
     */
    private final int sortMenuId = 1;
    private final int filterMenuId = 2;
    protected ActionMode actionMode;
    private SideMenu sideMenu;

    private final CharSequence sortByDateLabel =
            LanguageManager.getString(0, "SortByDate");
    private final CharSequence sortByPriorityLabel =
            LanguageManager.getString(0, "SortByPriority");
    private final CharSequence unreadFilterLabel =
            LanguageManager.getString(0, "UnreadFilter");
    private final CharSequence allFilterLabel =
            LanguageManager.getString(0, "AllFilter");
    /**
     * Each label's index must equal the ordinal of the SortOrder it names, because the dialog
     * preselects sortOrder.ordinal() and maps a pick back through SortOrder.values()[which].
     */
    private final CharSequence[] sortLabels = new CharSequence[] {
            sortByDateLabel, sortByPriorityLabel
    };
    /**
     * Same index rule as the sort labels, here against MessageFilter ordinals.
     */
    private final CharSequence[] filterLabels = new CharSequence[] {
            unreadFilterLabel, allFilterLabel
    };

    private SortOrder sortOrder = SortOrder.Date;
    private MessageFilter messageFilter = MessageFilter.All;
    /**
     * Sent with the detail screen request; onActivityResult ignores results carrying any other
     * code.
     */
    private int requestCode = 10;

    /**
     * Deletes the given messages from the store off the UI thread, then updates the badge, the
     * list and the action bar. The copy keeps the task's data intact when the action mode ends and
     * onDestroyActionMode empties selectedMessages.
     */
    private void deleteMessages(ArrayList<NotificationMessage> messages) {
        final ArrayList<NotificationMessage> messageList = new ArrayList<NotificationMessage>(messages);
        new AsyncTask<ArrayList<NotificationMessage>, Void, String>() {

            // Returns null on success and a non-null marker on failure; onPostExecute checks only
            // for null.
            protected String doInBackground(ArrayList<NotificationMessage>... params) {
                try {
                    messageStore.deleteMessages(params[0]);
                } catch (Exception e) {
                    ServiceRegistry.logger.logError(1, "Error in deleteSelectedMessages", e);
                    return "Error";
                }
                return null;
            }

            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // On failure the list and badge stay as they were, but the action mode below still
                // ends, which clears the selection.
                if (result == null) {
                    decrementUnreadCount(messageList);
                    NotificationMessageCenterScreen.this.messages.removeAll(messageList);
                    adapter.notifyDataSetChanged();
                    showToast("Message Deleted");
                }
                // Finishing the mode runs onDestroyActionMode, which unchecks the rows and empties
                // selectedMessages.
                if (actionMode != null) {
                    actionMode.finish();
                }
            };
        }.execute(messageList, null, null);
    }

    private void bindViews() {
        listView = (ListView)findViewById(R.id.notification_list);
    }

    /**
     * Re-queries the store with the current sort and filter and replaces the list contents.
     * refresh is true only from reloadMessages, where the store is synced first; sort and filter
     * changes pass false and only query local data.
     */
    private void filterMessages(final boolean refresh) {
        new AsyncTask<Object, Object, List<NotificationMessage>>() {
            // Looked up when the task object is built, on the UI thread, so the progress bar can
            // be shown in onPreExecute and hidden in onPostExecute.
            ProgressBar progressBar = (ProgressBar)findViewById(R.id.messagelist_progress);

            protected List<NotificationMessage> doInBackground(Object... params) {
                try {
                    if (refresh) {
                        messageStore.syncMessages();
                    }

                    return messageStore.queryMessages(AppMain.controller.getCurrentUser().getUserName(), sortOrder,
                            messageFilter);
                } catch (Exception e) {
                    ServiceRegistry.logger.logError(1, "Error in filterMessages", e);
                    return null;
                }
            };

            protected void onPostExecute(List<NotificationMessage> msgs) {
                progressBar.setVisibility(View.GONE);
                if (msgs != null) {
                    messages.clear();
                    messages.addAll(msgs);
                    // The query returns fresh message objects without the selected flag, so each
                    // checked message found by equals is flagged again and its checkbox survives a
                    // re-sort.
                    if (!selectedMessages.isEmpty()) {
                        for (NotificationMessage msg:selectedMessages) {
                            int index = messages.indexOf(msg);
                            if (index != -1) {
                                messages.get(index).setSelected(true);
                            }
                        }
                    }

                    adapter.notifyDataSetChanged();
                } else {
                    // A null result means the query threw; the list keeps its previous contents
                    // and only the adapter's selection is cleared.
                    adapter.clearSelection();
                    showToast(LanguageManager.getString(0, "UnableToRetrieveMsg"));
                }
            };

            protected void onPreExecute() {
                progressBar.setVisibility(View.VISIBLE);
            };
        }.execute(null, null, null);
    }

    private void setUpDefaults() {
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
     * Looks up a registered app by the message's app name, promo level and environment, with an
     * empty fourth value. Without a match the user gets an alert naming the app; with one, the
     * message's parsed parameters and id go into a new session handle on the controller and
     * ClientAppScreenImpl is started.
     */
    private void launchApp(NotificationMessage msg) {
        AppInfo appInfo = new AppInfo(msg.getAppName(), msg.getPromoLevel(), msg.getEnvironment(), "");
        MessageLookup appLookUp = new MessageLookup();
        AppInfo matchedApp = appLookUp.findMatch(appInfo);

        if (matchedApp == null) {
            showAlert(LanguageManager.getMainString("ProgramName"),
                    StringUtils.formatWithString(LanguageManager.getMainString("AppNameNotFound"), appInfo.getAppName()));
        } else {
            matchedApp.setParams(msg.parseParams());
            matchedApp.setNotificationId(msg.getId());
            AppMain.controller.currentHandle = new SessionHandle(matchedApp);
            getIntent().putExtra("ApplicationInProgress", true);
            AppMainScreen.applicationStarted = true;
            Intent appIntent = new Intent(this, ClientAppScreenImpl.class);
            appIntent.putExtra("NOTIF_ID", msg.getId());
            // FLAG_ACTIVITY_CLEAR_TOP brings an existing ClientAppScreenImpl in the task forward
            // and finishes the activities above it, instead of stacking a new one.
            appIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(appIntent);
        }
    }

    /**
     * Passes the message as an extra and starts the detail screen for a result, so a deletion made
     * there reaches onActivityResult.
     */
    private void openDetail(NotificationMessage msg) {
        Intent intent = new Intent(this, NotificationMessageDetailScreen.class);
        intent.putExtra("NOTIFICATION_MSG", msg);

        startActivityForResult(intent, requestCode);
    }

    /**
     * The copy takes the matching message objects from the list, so setting "R" also updates the
     * rows in the adapter. Messages that are already read are dropped, so only those changed from
     * "U" reach the store and the count.
     */
    private void markSelectedAsRead() {
        // This local list shadows the field; this.messages is the adapter's list.
        ArrayList<NotificationMessage> messages = new ArrayList<NotificationMessage>();
        for (NotificationMessage selected : selectedMessages) {
            int index = this.messages.indexOf(selected);
            messages.add(index != -1 ? this.messages.get(index) : selected);
        }
        Iterator<NotificationMessage> messageIter = messages.iterator();
        while (messageIter.hasNext()) {
            NotificationMessage msg = messageIter.next();
            if (msg.getStatus().equals("U")) {
                msg.setStatus("R");
            } else {
                messageIter.remove();
            }
        }

        // Lowers the badge by the number of messages that were actually unread. Example: badge 3
        // with 2 changed gives 1; badge 1 with 2 changed leaves it at 1.
        if (ClientSession.badgeCount >= messages.size()) {
            ClientSession.badgeCount = ClientSession.badgeCount - messages.size();
        }
        // Statuses are already "R" in memory at this point; a store failure is only logged and is
        // not rolled back.
        updateMessageStatus(messages);
    }

    /**
     * Writes the read status to the store off the UI thread; errors are logged and the action mode
     * ends either way, which clears the selection.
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
                if (actionMode != null) {
                    actionMode.finish();
                }
            };
        }.execute(messageList, null, null);
    }

    /**
     * Loads the user's messages on the UI thread for a quick first display, then
     * filterMessages(true) syncs, re-queries with the current sort and filter, and replaces them.
     * A load failure is logged and the sync still runs.
     */
    private void reloadMessages() {
        try {
            Log.d("NotificationMessageCent", "loadMessages: is Called 1");
            String userID = AppMain.controller.getCurrentUser().getUserName();
            messages.clear();
            messages.addAll(messageStore.loadMessages(userID));
            adapter.notifyDataSetChanged();
            Log.d("NotificationMessageCent", "loadMessages: is Called 2");
        } catch (Exception e) {
            ServiceRegistry.logger.logError(1, "Error in loading messages", e);
        }

        filterMessages(true);
    }

    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu needed no update.
            return false;
        }

        public void onDestroyActionMode(ActionMode mode) {
            // Nulling the field makes the next checked box start a new action mode in onClick.
            actionMode = null;
            if (selectedMessages.size() > 0) {
                adapter.clearSelection();
                selectedMessages.clear();
            }
        }

        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.notification_contextmenu, menu);
            // Stored so onClick and the tasks can update its count title or finish it.
            actionMode = mode;
            return true;
        }

        // Delete order: the background delete takes its own copy first. Once the store succeeds,
        // the unread count is reduced while the copied messages still carry their status, and the
        // rows are removed by equality.
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.messageDelete) {
                // With nothing selected, delete falls through and returns false.
                if (selectedMessages.size() > 0) {
                    deleteMessages(selectedMessages);
                    return true;
                }
            } else if (item.getItemId() == R.id.markAsRead) {
                // markSelectedAsRead changes the row objects themselves, so the notify shows the
                // new status at once while the store write runs in the background.
                markSelectedAsRead();
                adapter.notifyDataSetChanged();
                return true;
            }
            return false;
        }
    };

    /**
     * Needs listView, so it must run after bindViews. Opens the store and creates the shared list,
     * the adapter over it and the empty selection list that the other methods use without null
     * checks.
     */
    private void setUpAdapter() {
        screenMetrics = new ScreenSize();
        messageStore = new NotificationMessageStore();
        messageStore.openWritableDb();

        try {
            messages = new ArrayList<NotificationMessage>();
            adapter = new NotificationMessageAdapter(this, R.layout.notification_listactivity_row, messages);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
            selectedMessages = new ArrayList<NotificationMessage>();
        } catch (Exception e) {
            System.out.println("Exception occured in retrieve messages" + e);
            e.printStackTrace();
        }
    }

    private void showToast(String message) {
        Toast t = Toast.makeText(this, message, Toast.LENGTH_LONG);
        t.show();
    }

    /**
     * Each checkbox carries its row position as its tag, and the message at that position is added
     * to or removed from the selection. Example: with two rows checked, unchecking one sets the
     * title to "1 Selected "; unchecking the last one ends the action mode.
     */
    @Override
    public void onClick(View v) {
        CheckBox checkbox = (CheckBox)v;
        int position = (int)checkbox.getTag();
        NotificationMessage msg = (NotificationMessage)listView.getItemAtPosition(position);
        if (!checkbox.isChecked()) {
            selectedMessages.remove(msg);
            checkbox.setSelected(false);
            msg.setSelected(false);
            if (actionMode != null) {
                if (selectedMessages.size() == 0) {
                    actionMode.finish();
                } else {
                    MenuItem item = actionMode.getMenu().findItem(R.id.countSelected);
                    if (item != null) {
                        item.setTitle(selectedMessages.size() + " Selected ");
                    }
                }
            }
        } else {
            checkbox.setChecked(true);
            checkbox.setSelected(true);
            msg.setSelected(true);
            // The first checked box starts the action mode; later ones reuse it.
            if (actionMode == null) {
                actionMode = startActionMode(actionModeCallback);
            }
            MenuItem item = actionMode.getMenu().findItem(R.id.countSelected);
            if (item != null) {
                // The message joins the selection only when the action menu has a countSelected
                // item.
                selectedMessages.add(msg);
                item.setTitle(selectedMessages.size() + " Selected ");
            }
        }
    }

    /**
     * Lowers the badge once per unread message, stopping at zero. Example: badge 1 and two unread
     * messages deleted gives 0, not -1.
     */
    private void decrementUnreadCount(ArrayList<NotificationMessage> deletedMessages) {
        for (NotificationMessage msg:deletedMessages) {
            if (isUnread(msg)) {
                if (ClientSession.badgeCount > 0) {
                    ClientSession.badgeCount--;
                }
            }
        }
    }

    /**
     * A result code of 1 with a DELETED_MESSAGE extra comes from the detail screen after a delete.
     * The message leaves the selection and the count title is updated, or the mode ends when
     * nothing is left; the list itself is reloaded by onResume, which Android calls after this
     * method.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == this.requestCode) {
            if (resultCode == 1 && data != null) {
                Intent intent = data;
                NotificationMessage mess = (NotificationMessage)intent.getExtras().get("DELETED_MESSAGE");
                if (!selectedMessages.isEmpty()) {
                    if (selectedMessages.contains(mess)) {
                        selectedMessages.remove(mess);
                        if (actionMode != null) {
                            if (selectedMessages.isEmpty()) {
                                actionMode.finish();
                            } else {
                                MenuItem item = actionMode.getMenu().findItem(R.id.countSelected);
                                if (item != null) {
                                    item.setTitle(selectedMessages.size() + " Selected ");
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * In multipane mode the window is moved to the top right, 10 pixels in from each edge, at half
     * the screen width; for example, a 1080-pixel screen gives a width of 540. screenMetrics is
     * set in setUpAdapter during onCreate, before the window attaches.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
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
        // The theme must be set before super.onCreate; in multipane mode the manifest's theme
        // stays.
        if (!getString(R.string.is_notification_multipane).equals("Yes")) {
            setTheme(R.style.NotificationMessageCenter);
        }
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.notification_listactivitylayout);
        sideMenu = new SideMenu(this, this);
        ((TextView)findViewById(R.id.title_text)).setText(LanguageManager.getString(0, "ActivityCenter"));
        bindViews();
        setUpDefaults();
        setUpAdapter();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        if (createOptionsMenu(menu)) {
            return true;
        }

        return false;
    }

    @Override
    public boolean updateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public boolean createOptionsMenu(Menu menu) {
        // The sort item has order Menu.NONE (0) and the filter item Menu.FIRST (1), so sort is
        // listed first.
        menu.add(Menu.NONE, sortMenuId, Menu.NONE, LanguageManager.getString(0, "SortMsg"))
                .setIcon(R.drawable.menu_sort_black);
        menu.add(Menu.NONE, filterMenuId, Menu.FIRST, LanguageManager.getString(0, "Filter"))
                .setIcon(R.drawable.menu_filter_black);
        return true;
    }

    /**
     * For either menu id it toggles the side menu and shows a single-choice dialog with the
     * current choice preselected; a pick stores the matching enum, re-queries without a sync and
     * closes the dialog. Other ids show nothing but still return true.
     */
    public boolean showSortOrFilterDialog(final MenuItem item) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this,
                android.R.style.Theme_Holo_Light_Dialog));
        dialogBuilder.setIcon(R.drawable.dsilogo);
        switch (item.getItemId()) {
        case sortMenuId:
            sideMenu.toggle();
            dialogBuilder.setTitle(LanguageManager.getString(0, "SortMsg"));
            dialogBuilder.setSingleChoiceItems(sortLabels, sortOrder.ordinal(),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            sortOrder = SortOrder.values()[which];
                            filterMessages(false);
                            dialog.dismiss();
                        }
                    });
            AlertDialog sortDialog = dialogBuilder.create();
            sortDialog.show();
            return true;
        case filterMenuId:
            sideMenu.toggle();
            dialogBuilder.setTitle(LanguageManager.getString(0, "Filter"));
            dialogBuilder.setSingleChoiceItems(filterLabels, messageFilter.ordinal(),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            messageFilter = MessageFilter.values()[which];
                            filterMessages(false);
                            dialog.dismiss();
                        }
                    });
            AlertDialog filterDialog = dialogBuilder.create();
            filterDialog.show();
            return true;
        }
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
        // A message with no text but an app name launches that app; every other message, including
        // one with neither, opens the detail screen.
        NotificationMessage msg = (NotificationMessage)listView.getAdapter().getItem(position);
        if (StringUtils.isEmpty(msg.getText())) {
            if (StringUtils.isEmpty(msg.getAppName())) {
                openDetail(msg);
            } else {
                launchApp(msg);
            }
        } else {
            openDetail(msg);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back closes the side menu when it is open and is consumed; otherwise the default back
        // handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (this.sideMenu.isOpen()) {
                this.sideMenu.toggle();
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The menu key toggles the side menu.
            this.sideMenu.toggle();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (showSortOrFilterDialog(item)) {
            return true;
        }
        return false;
    }

    /**
     * The store stays open while paused, is opened again in onResume before the reload, and is
     * closed in onDestroy.
     */
    @Override
    public void onPause() {
        // The side menu is dismissed only when onCreate got far enough to build it.
        if (sideMenu != null)
            this.sideMenu.dismiss();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        requestFinishIfNeeded();
        // The store is opened again before reloadMessages reads from it.
        messageStore.openWritableDb();
        reloadMessages();
    }

    @Override
    protected void onDestroy() {
        messageStore.close();
        super.onDestroy();
    }

    public void menuIconClicked(View v) {
        this.sideMenu.toggle();
    }
}
