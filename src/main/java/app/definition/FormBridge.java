/*
 * Forwards form and screen calls from a thread to a target object, which is cast to
 * ClientController on each call and is set through setTarget. Most forwarders first check that the
 * target is non-null and catch every exception. When there is no target or a call fails, they
 * return a fixed fallback such as false, 0, "", null, -1 or 2 instead of throwing. showHelpPage
 * has no catch, and loadSettings and playAnimations rethrow. showMessage, showDialog and askYesNo
 * go through ServiceRegistry.applicationLoader instead of the target. The session from
 * setFormSession supplies the pagedMode flag that repaint, nextPage, changeLevel and rollback
 * read.
 */
package app.definition;

import com.brinetia.mobileclient.ui.view.MessageDialog;
import com.brinetia.mobileclient.ui.view.RoundedBorderImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Vector;

import app.client.ClientController;
import app.cache.StorageLocation;
import app.dialog.FormPanel;
import app.flow.CaptureImageItem;
import app.flow.FormulaTarget;
import app.flow.LocationAccuracy;
import app.flow.WireInfo;
import flow.UserAction;

import util.IntBox;
import util.ServiceRegistry;
import util.StringBox;

import session.ClientSession;
import session.Field2;

public class FormBridge extends Thread {

    /**
     * Held as Object and cast on every use, so a target that is not a ClientController makes most
     * forwarders hit a ClassCastException internally and return their fallback.
     */
    Object target;
    /**
     * Read only for pagedMode. If it is null while a target is set, repaint, nextPage, changeLevel
     * and rollback throw a NullPointerException that is caught, so they do nothing.
     */
    ClientSession formSession;

    /**
     * Hands the runnable to Thread, so start() runs it. The target stays null until setTarget is
     * called, so forwarders return fallbacks until then.
     */
    public FormBridge(Runnable runnable) {
        super(runnable);
    }

    public void onStart() {
    }

    /**
     * Gives false both when there is no target and when the controller throws. Otherwise it gives
     * the controller's own answer.
     */
    public boolean openFile(String itemRef, StorageLocation storageLocation) {

        boolean retval = false;
  
        try {

            if (target != null) {
                retval = ((ClientController)target).openFile(itemRef, storageLocation);
            }

            return retval;

        } catch (Exception ex) {
            return retval;
        }

    }
    
    /**
     * Falls back to an empty string, not null, when there is no target or the lookup throws.
     * allowNulls is passed through unchanged to the controller.
     */
    public String getPropertyValue(String propertyName, boolean allowNulls) {
        
        String retval = "";
        try {
            
            if (target != null){
                retval = ((ClientController)target).getPropertyValue(propertyName, allowNulls);
            }
            
            return retval;
            
        } catch (Exception ex){
            return retval;
        }    
    }
    
    /**
     * A missing target or a failure is dropped silently, so the caller gets no sign that the text
     * was not written.
     */
    public void appendScreenLine(int row, int column, String text, char color) {

        try {
            if (target != null){
                ((ClientController)target).appendScreenLine(row,column,text,color);
            }            
        } catch (Exception ex){
            
        }
    }
    
    public void clearScreenText() {
        try {
            if (target != null){
                 ((ClientController)target).clearScreenText();
            }
        } catch (Exception ex){
            
        }
    }
    
    /**
     * Returns 2 when there is no target or the print throws.
     */
    public int printLabel(Map<String, String> formInfo, String value, int submissions, IntBox errorCode) {
        
        try {
            if (target != null) {
                // errorCode goes to the controller, which may set it. On either fallback path this
                // method leaves it as given.
                return ((ClientController)target).printLabel(formInfo, value, submissions, errorCode);
            }else {
                return 2;
            }
        } catch (Exception ex) {
            return 2;
        }
        
    }

    /**
     * Unlike most forwarders, this one logs a failure through ServiceRegistry.logger before
     * returning false.
     */
    public boolean refreshControl(String name, boolean hierarchical) {
        boolean retval = false;

        try {

            if (target != null) {
                retval = ((ClientController)target).refreshControl(name, hierarchical);
            }

        } catch (Exception e) {
            ServiceRegistry.logger.logError(1, "refreshFormControl()", e);
        }

        return retval;
    }

    /**
     * Calls flush on the controller whichever value pagedMode holds. Because pagedMode is still
     * read, a null formSession turns the call into a no-op.
     */
    public void repaint() {
        
        try {
            if(target != null) {
                
                ClientController controller = (ClientController)target;            
            
                if(formSession.pagedMode) {

                    controller.flush();    
                }
                else {

                    controller.flush();
                }
            }
        }catch(Exception ex) {
            
        }
        
        
    }

    public void selectText(int start, int length, int option) {
        
        try {
            
            if(target != null) {
                
                ((ClientController)target).selectText(start, length, option);
                
            }
        }catch(Exception ex) {
            
        }
        
        
        
    }

    public void focusControl(String key) {

        try {

            if (target != null) {

                ((ClientController)target).focusControl(key);

            }
        } catch (Exception ex) {

        }

    }

    /**
     * Call this before repaint, nextPage, changeLevel or rollback, because those methods read
     * pagedMode from this session.
     */
    public void setFormSession(ClientSession session) {
        this.formSession = session;
    }

    /**
     * The offset is handed to the controller's setMode.
     */
    public void gotoPage(int offset) {

        try {

            if (target != null) {

                ((ClientController)target).setMode(offset);
            }

        } catch (Exception e) {
        }

    }

    /**
     * Each of the three setPropertyAs methods returns false when there is no target or the call
     * fails. Only the number variant logs the failure.
     */
    public boolean setPropertyAsDate(String key, String property, Date value) {

        boolean retval = false;
        try {
            if (target != null) {
                retval = ((ClientController)target).setPropertyAsDate(key, property, value);
            }
        } catch (Exception ex) {
        }

        return retval;
    }

    public boolean setPropertyAsNumber(String key, String property, double value) {
        boolean retval = false;

        try {
            if (target != null) {
                retval = ((ClientController)target).setPropertyAsNumber(key, property, value);
            }
        } catch (Exception ex) {
            ServiceRegistry.logger.logError(1, "setPropertyValueNumber", ex);
        }
        return retval;
    }

    public boolean setPropertyAsString(String key, String property, String value) {
        boolean retval = false;

        try {
            if (target != null) {
                retval = ((ClientController)target).setPropertyAsString(key, property, value);
            }
        } catch (Exception ex) {

        }

        return retval;
    }

    /**
     * Accepts any object. Only a ClientController lets the forwarders reach it; with any other
     * type most calls fall back, and showHelpPage throws the ClassCastException.
     */
    public void setTarget(Object cntrl) {
        this.target = cntrl;
    }

    public void close() {
        try {
            if (target != null) {
                ((ClientController)target).close();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Gives 0 both for a missing target and for a thrown exception, so a 0 result cannot be told
     * apart from a failure.
     */
    public int getCount() {
        int retval = 0;

        try {

            if (target != null) {
                retval = ((ClientController)target).getCount();
            }

        } catch (Exception e) {
        }

        return retval;
    }

    /**
     * false covers a missing target, a refusal by the controller and a thrown exception alike.
     */
    public boolean displayForm(Object item) {
        try {
            {
                if (target != null) {
                    return ((ClientController)target).displayForm(item);
                } else {
                    return false;
                }
            }
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Has no try block, so exceptions from the cast or the controller reach the caller. -1 is
     * returned only when the target is null.
     */
    public int showHelpPage(String url) {

        if (target != null) {
            return ((ClientController)target).showHelpPage(url);
        } else {
            return -1;
        }
    }

    /**
     * Shown through the registry's application loader, so it does not need a target. Failures are dropped.
     */
    public void showMessage(String message) {
        try {
            ServiceRegistry.applicationLoader.showMessage(message);
        } catch (Exception ex) {
        }
    }
    
    /**
     * Like showMessage, this goes through the application loader, so it works without a target.
     */
    public void showDialog(String message, String caption) {
        try {
            ServiceRegistry.applicationLoader.showDialog(message, caption);
        } catch (Exception ex) {
        }
    }

    /**
     * sleep is static, so the calling thread waits about 500 ms. If this thread is still alive it
     * waits another 250 ms, and only then interrupts it. interrupt does not wait, so this thread
     * may still be running on return. If the caller is interrupted during a sleep, the wait ends
     * early and this thread is not interrupted.
     */
    public void waitForExit() {

        try {
            Thread.yield();
            sleep(500);
            if (this.isAlive()) {
                Thread.yield();
                sleep(250);
                if (this.isAlive()) {

                    interrupt();
                }
            }
        } catch (Exception ex) {
        }

    }

    public void showStatus(int level, String messageText) {

        try {

            if (target != null) {
                ((ClientController)target).showStatus(level, messageText);

            }
        } catch (Exception ex) {

        }

    }

    public void notifyChanged() {
        try {
            if (target != null) {
                ((ClientController)target).notifyChanged();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * In paged mode the controller is set to level 1; otherwise it is refreshed. Needs
     * formSession, like repaint.
     */
    public void nextPage() {
        try {
            if (target != null) {

                ClientController controller = (ClientController)target;
                if (formSession.pagedMode) {
                    controller.setLevel(1);
                } else {
                    controller.refresh();
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Goes through the application loader, so it needs no target. false stands for both a "no"
     * answer and a failure.
     */
    public boolean askYesNo(String message, boolean answerWithoutScreen) {

        boolean retval = false;
        try {
            retval = ServiceRegistry.applicationLoader.askYesNo(message, answerWithoutScreen);
        } catch (Exception e) {
        }

        return retval;
    }

    /**
     * Passes level to setLevel in either mode. Failures, including a null formSession, are logged.
     */
    public void changeLevel(int level) {

        try {

            if (target != null) {

                ClientController controller = (ClientController)target;
                if (formSession.pagedMode) {
                    controller.setLevel(level);
                } else {
                    controller.setLevel(level);
                }
            }

        } catch (Exception e) {

            ServiceRegistry.logger.logError(1, "ERROR in MCThread: ", e);
        }

    }

    /**
     * Disposes the controller in either mode. The target field is not cleared afterwards.
     */
    public void rollback() {

        try {
            if (target != null) {

                ClientController controller = (ClientController)target;
                if (formSession.pagedMode) {
                    controller.dispose();
                } else {
                    controller.dispose();
                }
            }
        } catch (Exception ex) {

        }

    }

    public void exitApplication() {

        try {

            if (target != null) {
                ((ClientController)target).exitApplication();

            }

        } catch (Exception ex) {

        }

    }

    /**
     * Checks the type first, so a null or non-controller target gives false rather than an
     * exception. Exceptions from the controller itself are rethrown to the caller.
     */
    public boolean loadSettings(String itemRef, Map<String, String> formattedLabels) {

        boolean retval = false;

        if (target == null || !(target instanceof ClientController)) {
            return retval;
        }

        try {

            retval = ((ClientController)target).loadSettings(itemRef, formattedLabels);

            return retval;

        } catch (Exception ex) {

            throw ex;

        }
    }

    /**
     * Starts at 2, the same fallback that printLabel and fetchLocation use. It keeps 2 when there
     * is no target or the capture throws, and failures are logged.
     */
    public int captureImage(CaptureImageItem.CaptureParams params) {

        int retval = 2;
        try {

            if (target != null) {
                retval = ((ClientController)target).captureImage(params);
            }
        } catch (Exception ex) {
            ServiceRegistry.logger.logError(1, "error with MCThread.captureImage - ", ex);
        }

        return retval;

    }

    public void setSize(int width, int height) {

        try {
            if (target != null) {
                ((ClientController)target).setSize(width, height);
            }
        } catch (Exception e) {
        }

    }

    /**
     * Maps to the controller's end() method.
     */
    public void release() {

        try {

            if (target != null) {
                ((ClientController)target).end();
            }

        } catch (Exception ex) {

        }

    }

    /**
     * Maps to the controller's start() method.
     */
    public void refresh() {

        try {

            if (target != null) {
                ((ClientController)target).start();
            }

        } catch (Exception ex) {

        }

    }

    public void setBusy(boolean busy) {

        try {
            if (target != null) {
                ((ClientController)target).setBusy(busy);
            }
        } catch (Exception e) {
        }

    }

    /**
     * Like loadSettings, this returns false without a controller and rethrows failures from
     * playAnimations.
     */
    public boolean playAnimations(ArrayList<FormulaTarget> targets, ClientSession viewToContextSession, long delay) {

        boolean retval = false;

        if (target == null || !(target instanceof ClientController)) {
            return retval;
        }

        try {

            retval = ((ClientController)target).playAnimations(targets, viewToContextSession, delay);

            return retval;

        } catch (Exception ex) {

            throw ex;

        }

    }

    /**
     * Unlike playAnimations, failures here are swallowed and give false.
     */
    public boolean assignValues(ArrayList<FormulaTarget> targets, ClientSession viewToContextSession, UserAction uploadRequest, StringBox error) {

        boolean retval = false;

        if (target == null || !(target instanceof ClientController)) {
            return retval;
        }

        try {

            // error is given to the controller to fill. On the fallback paths this method does not
            // touch it.
            retval = ((ClientController)target).assignValues(targets, viewToContextSession, uploadRequest, error);

            return retval;


        } catch (Exception ex) {


        }

        return retval;

    }

    /**
     * The event goes to the controller's addListener. Failures are logged, not thrown.
     */
    public void queueFormEvent(Field2 event) {

        try {

            if (target != null) {
                ((ClientController)target).addListener(event);
            }
        } catch (Exception e) {

            ServiceRegistry.logger.logError(1, "Error queuing FormEvent ", e);

        }
    }

    public void queueWireEvent(String targetId, boolean reuseItem, boolean enabled) {

        try {

            if (target != null) {
                ((ClientController)target).queueWireEvent(targetId, reuseItem, enabled);
            }
        } catch (Exception e) {

            ServiceRegistry.logger.logError(1, "Error queuing WireEvent ", e);

        }

    }

    /**
     * Returns null when there is no target or on a logged failure, so callers must check the
     * result for null.
     */
    public FormPanel getCurrentPanel() {
        FormPanel result = null;

        try {

            if (target != null) {
                result = ((ClientController)target).getCurrentPanel();
            }
        } catch (Exception e) {
            ServiceRegistry.logger.logError(1, "Error retreiving currentFormSession ", e);
        }


        return result;
    }

    /**
     * Follows the same null-on-failure rule as getCurrentPanel.
     */
    public RoundedBorderImageView getSignatureView() {
        RoundedBorderImageView result = null;

        try {

            if (target != null) {
                result = ((ClientController)target).getSignatureView();
            }
        } catch (Exception e) {
            ServiceRegistry.logger.logError(1, "Error retreiving currentFormSession ", e);
        }


        return result;
    }

    /**
     * Returns null, not an empty Vector, when there is no target or the split throws.
     */
    public Vector<String> splitTokens(String line) {

        try {

            if (target != null) {
                return ((ClientController)target).splitTokens(line);

            }
        } catch (Exception ex) {
            
        }
        return null;
    }

    /**
     * Returns 2 when there is no target or the fetch throws.
     */
    public int fetchLocation(int timeoutSeconds, LocationAccuracy accuracy, boolean cancelAllowed) {

        try {
            if (target != null) {
                return ((ClientController)target).fetchLocation(timeoutSeconds, accuracy, cancelAllowed);
            }
        } catch (Exception ex) {
        }
        return 2;
    }

    /**
     * Falls back to new Date(), the time of the call, when there is no target or parsing throws. A
     * caller cannot tell this fallback from a parsed value.
     */
    public Date parseDate(String dateTimeStr, String pattern) {
        Date retval = new Date();

        try {
            if (target != null) {
                retval = ((ClientController)target).parseDate(dateTimeStr, pattern);
            }
        } catch (Exception ex) {
        }
        return retval;
    }

    /**
     * Falls back to 0 when there is no target or the read throws.
     */
    public double getPropertyNumber(String key, String property) {

        double retval = 0;
        try {
            if (target != null) {
                retval = ((ClientController)target).getPropertyNumber(key, property);
            }
        } catch (Exception ex) {

        }
        return retval;

    }

    /**
     * Falls back to an empty string, not null, when there is no target or the read throws.
     */
    public String getPropertyString(String key, String property) {

        String retval = new String();
        try {
            if (target != null) {
                retval = ((ClientController)target).getPropertyString(key, property);
            }
        } catch (Exception ex) {
        }

        return retval;

    }

    /**
     * -1 means either no target or a failure.
     */
    public int showMessageDialog(MessageDialog view) {

        int retval = -1;

        try {
            if (target != null) {
                retval = ((ClientController)target).showMessageDialog(view);
            }
        } catch (Exception ex) {


        }

        return retval;

    }

    /**
     * A failure is logged and reported as false, the same result as a missing target.
     */
    public boolean isRunning() {

        boolean retval = false;
        try {
            if (target != null) {
                retval = ((ClientController)target).isRunning();
            }
        } catch (Exception ex) {
            ServiceRegistry.logger.logError(1, "Error retreiving isSelectionListActive ", ex);
        }

        return retval;
    }
    
    /**
     * false when there is no target; failures are dropped without logging.
     */
    public boolean isReady() {
        
        boolean retval = false;
        try {
        
            if(target != null) {
                retval = ((ClientController) target).isReady();                
            }
        }catch(Exception ex) {
            
        }
        return retval;
    }
    
    /**
     * false covers a missing target, a launch the controller declines, and a failure.
     */
    public boolean launchWire(WireInfo wire) {
        boolean retval = false;
        try {

            if (target != null) {
                retval = ((ClientController)target).launchWire(wire);
            }
        } catch (Exception ex) {
        }

        return retval;

    }

    /**
     * Creates a thread with no runnable, so start() runs Thread's empty run() unless a subclass
     * overrides run.
     */
    public FormBridge() {
    }
    
}
