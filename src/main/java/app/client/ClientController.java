/*
 * Declares the operations a client front end offers to the rest of the program: showing forms,
 * dialogs, status and screen text, reading and writing control properties by key, capturing
 * images, fetching location, printing, launching wires and starting or ending the application. As
 * an interface it holds no behaviour or shared state, and any call order is left to
 * implementations.
 */
package app.client;

import com.brinetia.mobileclient.ui.view.MessageDialog;
import com.brinetia.mobileclient.ui.view.RoundedBorderImageView;

import app.cache.StorageLocation;
import flow.UserAction;
import app.dialog.FormPanel;
import app.flow.CaptureImageItem.CaptureParams;
import app.flow.FormulaTarget;
import app.flow.LocationAccuracy;
import app.flow.WireInfo;

import session.ClientSession;
import session.Field2;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Vector;

import util.IntBox;
import util.StringBox;

public interface ClientController {

    boolean refreshControl(String key, boolean firstTime);

    /**
     * One of three setters that address a control by key and a property by name; number and string
     * have matching getters, but the date setter has none.
     */
    boolean setPropertyAsNumber(String key, String property, double value);

    boolean setPropertyAsString(String key, String property, String value);

    void queueWireEvent(String key, boolean firstFlag, boolean secondFlag);

    void clearScreenText();

    int captureImage(CaptureParams params);

    void setBusy(boolean busy);

    int getCount();

    void setLevel(int level);

    String getPropertyValue(String reference, boolean allowNulls);

    void addListener(Field2 field);

    boolean isReady();

    void exitApplication();

    boolean loadSettings(String itemRef, Map<String, String> formattedLabels);

    RoundedBorderImageView getSignatureView();

    void focusControl(String key);

    void flush();

    /**
     * Takes the same target list and ClientSession as assignValues, plus a delay as a long.
     */
    boolean playAnimations(ArrayList<FormulaTarget> targets, ClientSession viewToContextSession, long delay);

    FormPanel getCurrentPanel();

    boolean displayForm(Object item);

    /**
     * The only member taking a StringBox, next to a UserAction and the shared targets-and-session
     * pair.
     */
    boolean assignValues(ArrayList<FormulaTarget> targets, ClientSession viewToContextSession, UserAction uploadRequest, StringBox error);

    /**
     * The only member taking an IntBox, alongside its own int return value.
     */
    int printLabel(Map<String, String> formInfo, String value, int submissions, IntBox errorCode);

    boolean launchWire(WireInfo wire);

    void notifyChanged();

    int showMessageDialog(MessageDialog view);

    /**
     * Selects length characters from start in the focused field. The third value is not used.
     */
    void selectText(int start, int length, int option);

    Vector<String> splitTokens(String line);

    int fetchLocation(int timeoutSeconds, LocationAccuracy accuracy, boolean cancelAllowed);

    void appendScreenLine(int row, int column, String text, char color);

    void dispose();

    void close();

    boolean openFile(String itemRef, StorageLocation storageLocation);

    void end();

    void showStatus(int level, String messageText);

    boolean isRunning();

    void setMode(int id);

    void start();

    boolean setPropertyAsDate(String key, String property, Date value);

    Date parseDate(String dateTimeStr, String pattern);

    double getPropertyNumber(String key, String property);

    String getPropertyString(String key, String property);

    int showHelpPage(String url);

    void setSize(int width, int height);

    void refresh();
}
