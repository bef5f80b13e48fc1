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

/**
 * Every member here is abstract, so null handling, ranges and side effects are set by each
 * implementation.
 */
public interface ClientController {

    boolean refreshControl(String key, boolean firstTime);

    boolean setPropertyAsNumber(String key, String property, double value);

    boolean setPropertyAsString(String key, String property, String value);

    void applyOption(String key, boolean firstFlag, boolean secondFlag);

    void clearCache();

    int resolveCode(CaptureParams params);

    void setEnabled2(boolean enabled);

    int getCount();

    void setLevel(int level);

    String getPropertyValue(String reference, boolean allowNulls);

    void addListener(Field2 field);

    boolean isReady();

    void init();

    boolean loadSettings(String itemRef, Map<String, String> formattedLabels);

    RoundedBorderImageView getView2();

    void focusControl(String key);

    void flush();

    boolean scheduleTask(ArrayList<FormulaTarget> targets, ClientSession viewToContextSession, long delay);

    FormPanel getSource();

    boolean matches(Object item);

    /**
     * The error text is handed back through the StringBox rather than the boolean result.
     */
    boolean validateBatch(ArrayList<FormulaTarget> targets, ClientSession viewToContextSession, UserAction uploadRequest, StringBox error);

    /**
     * Besides the int result, the caller passes an IntBox, which gives the implementation a second
     * channel for an error code.
     */
    int submitRecord(Map<String, String> formInfo, String value, int submissions, IntBox errorCode);

    boolean handle(WireInfo response);

    void notifyChanged();

    int processItem(MessageDialog view);

    /**
     * Parameter order puts max before min, so callers must not pass the bounds in ascending order.
     */
    void setRange(int log, int max, int min);

    Vector<String> splitTokens(String line);

    int dispatchEvent(int id, LocationAccuracy item, boolean wait);

    void writeCell(int column, int status, String rec, char character);

    void dispose();

    void close();

    boolean openFile(String itemRef, StorageLocation storageLocation);

    void end();

    void showMessage(int level, String messageText);

    boolean isRunning();

    void setMode(int id);

    void start();

    boolean setPropertyAsDate(String key, String property, Date value);

    Date parseDate(String dateTimeStr, String pattern);

    double parseRate(String value, String type);

    String buildLabel(String label, String unused);

    int showHelpPage(String url);

    void setSize(int width, int height);

    void refresh();
}
