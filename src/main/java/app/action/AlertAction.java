/*
 * Shows a modal alert dialog built from the action's merged attributes and, when a button is
 * pressed, runs the named action set for that button. execute reads and evaluates the message and
 * button titles and stores the container and button action names in fields. It fills the builder
 * on the calling thread and posts only create and show to the UI thread. The button listeners read
 * those fields back later, so they see the values from the most recent execute call.
 */
package app.action;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.brinetia.mobileclient.appmain.AppMain;
import com.obsavio.android.container.RootView;
import com.obsavio.android.container.WireContainer;
import com.obsavio.android.core.PropertyManager;

import app.core2.InactivityTimer;
import app.util2.Logger;
import app.wire.WireFragment;

import java.util.Map;

public class AlertAction extends Action {

    /**
     * Set by execute and read by the button listeners to find the RootView and the container that
     * the button action runs against.
     */
    private WireContainer alertContainer = null;
    private String buttonOneAction = null;
    private String buttonTwoAction = null;

    public AlertAction(ActionManager actionManager, Action parent, Map<String, String> parameters) {
        super(actionManager, parent, parameters);
    }

    private WireContainer getAlertContainer() {
        return this.alertContainer;
    }

    private String getButtonOneAction() {
        return this.buttonOneAction;
    }

    private String getButtonTwoAction() {
        return this.buttonTwoAction;
    }

    private void touchInactivityTimer() {
        // Calls touch() on AppMain.inactivityTimer when it is set, and does nothing else.
        InactivityTimer inactivityTimer = AppMain.inactivityTimer;
        if (inactivityTimer != null) {
            inactivityTimer.touch();
        }
    }

    @Override
    public void execute(WireContainer container) {
        try {
            // Stored first because the listeners fire after execute has returned and still need
            // the container.
            this.alertContainer = container;
            this.mergeAttributes();
            String message = this.properties.getAttribute("message", container);
            // The message goes through PropertyManager.evaluate so expressions in it are resolved
            // against the container; button titles get the same treatment only when present.
            message = new PropertyManager().evaluate(message,container);
            String button1Title = this.properties.getAttribute("buttononetitle", container);
            String button2Title = this.properties.getAttribute("buttontwotitle", container);
            this.buttonOneAction = this.properties.getAttribute("buttononeaction", container);
            this.buttonTwoAction = this.properties.getAttribute("buttontwoaction", container);

            if (button1Title != null) {
                button1Title = new PropertyManager().evaluate(button1Title, container);
            }
            if (button2Title != null) {
                button2Title = new PropertyManager().evaluate(button2Title, container);
            }
            final AlertDialog.Builder builder = new AlertDialog.Builder(WireFragment.activity);
            // setCancelable(false) keeps the dialog open until a button is pressed. The positive
            // button is always added and reads OK when no 'buttononetitle' is given.
            builder.setMessage(message).setCancelable(false).setPositiveButton(button1Title == null ? "OK" : button1Title, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    AlertAction.this.touchInactivityTimer();

                    String targetAction = AlertAction.this.getButtonOneAction();
                    if (targetAction != null) {
                        WireContainer alertContainer = AlertAction.this.getAlertContainer();
                        RootView rv = null;
                        // A RootView container is its own root; any other container asks for its
                        // root so that the ActionManager can be reached.
                        if (alertContainer instanceof RootView) {
                            rv = (RootView) alertContainer;
                        } else {
                            rv = alertContainer.getRootView();
                        }

                        try {
                            // The button action runs by name with this alert's variables. An
                            // unknown name or a failure is logged as a warning, and the dialog
                            // still closes below.
                            rv.getActionManager().runActionByName(targetAction, alertContainer, AlertAction.this.getProperties().getVariables());
                        } catch (Exception ex) {
                            Logger.warnWithThrowable("Alert", ex, ex.getMessage());
                        }
                    }

                    dialog.cancel();
                }
            });

            // The negative button exists only when 'buttontwotitle' is set, so a 'buttontwoaction'
            // without a title can never be triggered.
            if (button2Title != null) {

                builder.setNegativeButton(button2Title, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        AlertAction.this.touchInactivityTimer();

                        String targetAction = AlertAction.this.getButtonTwoAction();
                        if (targetAction != null) {
                            WireContainer alertContainer = AlertAction.this.getAlertContainer();
                            RootView rv = null;
                            if (alertContainer instanceof RootView) {
                                rv = (RootView) alertContainer;
                            } else {
                                rv = alertContainer.getRootView();
                            }

                            try {
                                rv.getActionManager().runActionByName(targetAction, alertContainer, AlertAction.this.getProperties().getVariables());
                            } catch (Exception ex) {
                                Logger.warnWithThrowable("Alert", ex, ex.getMessage());
                            }
                        }

                        dialog.cancel();
                    }
                });
            }

            if (this.properties.hasAttribute("title")) {
                builder.setTitle(this.properties.getAttribute("title", container));
            }

            // Only create and show run on the UI thread; the builder was filled on the calling
            // thread.
            WireFragment.getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
        } finally {
            // complete runs in finally, right after the dialog is posted, so the action finishes
            // without waiting for the user; button actions run later as separate named actions.
            this.complete(container);
        }
    }
}
