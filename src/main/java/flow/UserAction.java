/*
 * Turns comma-separated definition lines into an interpreted application of steps (AppElement
 * items), checks it, and runs it on a ClientSession. loadApp reads the lines held by a
 * SessionHandle: parseAppDefinition builds a UserAction from the header line, createItem registers
 * one step per later line in the shared ItemList, and the events named by subroutine ids are
 * switched on afterwards. runApplication restores the app from SessionCache or loads and validates
 * it, then calls preProcess so each item puts its runtime object into the session, binds
 * parameters, and loops executeItems. executeItems runs the step named by appState.status until a
 * stop, a redraw or a sub-application launch. A sub-application gets a new session entry; when it
 * ends, its in/out parameters are copied back to the caller and its record sets are closed.
 */
package flow;

import android.util.Log;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.appmain.MCActivity;
import com.brinetia.mobileclient.screens.ClientAppScreenImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

import app.controls.ControlContainer;
import app.definition.AppDownloadItem;
import app.definition.ItemList;
import app.definition.SessionCache;
import app.definition.SessionHandle;
import app.controls.EventDef;
import app.controls.TabContainer;
import app.flow.AboutBoxItem;
import app.flow.AddEmailAttachmentItem;
import app.flow.AddToObjectAction;
import app.flow.AppElement;
import app.flow.AssignmentItem;
import app.flow.AudioOutput;
import app.flow.BaseControl;
import app.flow.BusinessRuleItem;
import app.flow.BusinessRuleTable;
import app.flow.CallBusinessRuleItem;
import app.flow.CallFormItem;
import app.flow.CallSubappItem;
import app.flow.CallWireItem;
import app.flow.CaptureImageItem;
import app.flow.CommentItem;
import app.flow.CustomApi;
import app.flow.DeleteFileAction;
import app.flow.DevicePrintCommand;
import app.flow.DisconnectAction;
import app.flow.DownloadItem;
import app.flow.ElectronicSignatureStep;
import app.flow.EmailStep;
import app.flow.ExitApplicationAction;
import app.flow.ExitFormItem;
import app.flow.ExitSubroutineItem;
import app.flow.ExitSubscript;
import app.flow.ExportToCsv;
import app.flow.ExternalApplicationItem;
import app.flow.FormScreen;
import app.flow.GetFileElement;
import app.flow.GetRepositoryFile;
import app.flow.ImportFromCsv;
import app.flow.InputField;
import app.flow.IsConnectedAction;
import app.flow.LocationCaptureStep;
import app.flow.LogMetricStep;
import app.flow.MarkNotificationItem;
import app.flow.MenuAction;
import app.flow.ModalDialogItem;
import app.flow.MoveFile;
import app.flow.ObjectClearItem;
import app.flow.ObjectReference;
import app.flow.ObjectToStringItem;
import app.flow.ObjectToTableAction;
import app.flow.OpenFileItem;
import app.flow.OutputItem;
import app.flow.ParameterItem;
import app.flow.PlatformCheckItem;
import app.flow.QueueClearElement;
import app.flow.QueueMove;
import app.flow.QueueTransmitItem;
import app.flow.QuerySource;
import app.flow.RecordCountItem;
import app.flow.RecordListStep;
import app.flow.RecordMarkAction;
import app.flow.RecordNextAction;
import app.flow.RecordSeekItem;
import app.flow.RecordSet;
import app.flow.RecordTree;
import app.flow.RecordUpdateStep;
import app.flow.RefreshControlStep;
import app.flow.ReplicateLocalDBItem;
import app.flow.ScreenItem;
import app.flow.SelectItem;
import app.flow.SendFileAction;
import app.flow.SendNotificationItem;
import app.flow.SendSignatureItem;
import app.flow.SignatureCapture2;
import app.flow.SignatureWriter;
import app.flow.ShellCommandItem;
import app.flow.ShowConfigItem;
import app.flow.ShowHelpUrlItem;
import app.flow.StartActivityItem;
import app.flow.StartItem;
import app.flow.StopActivity;
import app.flow.SqlExecutor;
import app.flow.SubroutineCall;
import app.flow.SubroutineStep;
import app.flow.TableAction;
import app.flow.TableBuildFunction;
import app.flow.TableClearAction;
import app.flow.TableFromListAction;
import app.flow.TableRecordAddStep;
import app.flow.TableSortItem;
import app.flow.UpdateServerTable;
import app.flow.VariableItem;
import app.flow.Wire;
import app.flow.WaitAction;
import app.flow.ConditionalIf;

import util.BooleanHolder;
import util.FileMode;
import util.IntBox;
import util.IntCounter;
import util.RefHolder;
import util.ServiceRegistry;
import util.StringBox;
import util.StringUtils;

import formula.Formula;
import formula.FormulaErrorMessages;
import formula.LiteralFormulaPart;

import app.language.LanguageManager;

import app.core2.EncryptionHelper;

import app.cache.SessionTracer.TraceCategory;

import session.AppState;
import session.ClientSession;
import session.Field2;

//Step or Item or Element or Object are the blocks of application
//Each with some properties and execute methods

public class UserAction {

    /**
     * Set from the header's "id"/"key" value only when that value has no '+'; used in error and
     * trace messages that name the application.
     */
    private String name;

    /**
     * Filled only when the header's "desc" formula parses, evaluates with code 0 and yields a
     * string (type 1); any other outcome leaves it unset without a message.
     */
    private String description;

    /**
     * Unquoted header "over" value. For the root application it is parsed as a formula and
     * evaluated to build the entry description, and validateApp requires that it parse and yield a
     * string.
     */
    public String descOverride;

    /**
     * Holds the raw header id/key value and is then overwritten by loadApp with the requested app
     * id; preProcess uses the part before the first '+' as the entry's default text.
     */
    private String appId;

    /**
     * Header "start" value; runApplication copies it into appState.status, so it is the id of the
     * first step executeItems looks up.
     */
    private String startId;

    /**
     * Header "custid" value; copied back into the session when the action comes from the cache,
     * because parseAppDefinition's own write to the session only happens on a fresh load.
     */
    private String customerId = "";

    //Holds the formula parsed in the constructor
    public RefHolder valueHolder = new RefHolder();

    /**
     * Last FormScreen created by createItem, or the first one found by validateApp when there is
     * no StartItem. executeItems uses it to queue the form's "_Unload" handler and to decide
     * whether to flush the error log.
     */
    public FormScreen currentForm;

    /**
     * Last Wire created by createItem; after loading, its load handle is enabled when a subroutine
     * id refers to it.
     */
    public Wire currentWire;

    /**
     * Last BusinessRuleItem created; while it is set, loadApp tries to read decision table lines
     * from the matching cached attachment.
     */
    public BusinessRuleItem currentRule;

    /**
     * Last BusinessRuleTable created by createItem, tracked the same way as currentRule.
     */
    public BusinessRuleTable currentDecisionTable;

    //Complete list of Elements used in Application
    public ItemList items;

    /**
     * Chosen by the header "pmoptions" value; a sub-application copies the value held by
     * session.currentAction instead of keeping its own.
     */
    public PlatformMetricOption platformMetricOption;

    /**
     * A missing "pmoptions" header keeps ByElement from the constructor, while an unrecognised
     * value selects AllOn.
     */
    public enum PlatformMetricOption {
        PlatformMetricOption_ByElement,
        PlatformMetricOption_AllOn,
        PlatformMetricOption_AllOff
    }

    //Default Constructor to build an empty app
    public UserAction() {
        // Starts with no form, wire or rule. createItem sets these as matching lines are read, so
        // they always point at the most recent one.
        currentForm = null;
        currentWire = null;
        currentRule = null;
        currentDecisionTable = null;
        items = new ItemList();
        // Parses the literal empty-string formula into valueHolder, so the holder has a formula
        // owned by this action before any line is read.
        Formula.parse(this, "\"\"", null, this.valueHolder);
        this.platformMetricOption = PlatformMetricOption.PlatformMetricOption_ByElement;
    }

    /**
     * Builds the runtime object for the item at itemIndex and stores it under the item id in
     * session.appState.attributes, or in session.recordSets for tables. preProcess calls it for
     * every item in list order. Query sources, object references and downloads become record maps
     * or RecordSets, input fields become "", forms register themselves and their controls, and
     * variables get a typed default. Other item kinds need no object and count as success. It
     * returns false after adding messages, and it also catches any exception so that preProcess
     * can name the failing item.
     */
    private boolean loadItemIntoSession(ClientSession session, int itemIndex, int previousHash, int currentHash) {
        boolean success = false;
        AppElement item = this.items.getItem(itemIndex);

        try {
            // In-memory queries expose their tree as a record map; the others are wrapped in a
            // RecordSet that carries file naming details.
            if (item instanceof QuerySource) {
                QuerySource query = (QuerySource) item;

                if (query.inMemory) {
                    RecordTree records = query.tree;

                    success = addSessionObject(session, item.getId(), records.getRecordMap(item.getId()));
                } else {
                    RecordSet data = new RecordSet(query.dataSet);

                    // The base name ends with the session entry count plus one. For example, item
                    // "Q1" read while two entries exist becomes "Q1_3", so the name follows the
                    // nesting depth at which the item is loaded.
                    data.baseName = item.getId() + "_" + String.valueOf(session.getEntryCount() + 1);
                    // The extension marks the kind of source: "api" for query results here, "dwn"
                    // for downloads and "tab" for tables.
                    data.fileExt = "api";
                    data.rootTable = query;
                    data.fullPath = item.getId();
                    success = addSessionObject(session, item.getId(), data);
                }
            } else if (item instanceof ObjectReference) {
                ObjectReference objRef = (ObjectReference) item;
                RecordTree records = objRef.resultSet;

                success = addSessionObject(session, item.getId(), records.getRecordMap(item.getId()));
            } else if (item instanceof DownloadItem) {
                DownloadItem download = (DownloadItem) item;
                RecordSet data = new RecordSet(download.dataSet);

                data.baseName = item.getId() + "_" + String.valueOf(session.getEntryCount() + 1);
                data.fileExt = "dwn";
                data.rootTable = download;
                data.fullPath = item.getId();
                success = addSessionObject(session, item.getId(), data);
            } else if (item instanceof InputField) {
                // Input fields start as an empty string so formulas that read them get a string
                // before any input arrives.
                success = addSessionObject(session, item.getId(), "");
            } else if (item instanceof FormScreen) {
                FormScreen screen = (FormScreen) item;

                // The form registers under its own id. addSessionObject then also registers the
                // children of any container it holds.
                success = addSessionObject(session, item.getId(), screen);

                // Each top-level control is stored under its own id so events and formulas can
                // find it directly; success ends up holding the result for the last control.
                for (int i = 0; i < screen.getControls().size(); ++i) {
                    BaseControl control = screen.getControls().get(i);
                    success = addSessionObject(session, control.id, control);
                }
            } else if (item instanceof TableAction) {
                TableAction table = (TableAction) item;
                RecordSet data = new RecordSet(table.dataSet);

                data.baseName = table.fileName;
                data.version = table.version;
                data.createMode = FileMode.OpenOrCreate;
                data.fileExt = "tab";
                data.rootTable = table;
                data.fullPath = item.getId();
                // Key fields must be set before the table is registered; when this fails the
                // method returns at once, and the table is neither registered nor executed.
                success = data.setKeyFields(session, table.sortFields);

                if (!success) {
                    return success;
                }

                // Tables go into session.recordSets rather than the entry attributes. They
                // therefore stay open across popped entries until runApplication clears recordSets
                // when the root application ends or fails.
                success = addSessionEntry(session, item.getId(), data);
                // The table step runs right after registration, so its work happens during
                // preprocessing, before any step of the flow runs.
                table.execute(session, this);
            } else if (item instanceof VariableItem) {
                VariableItem variable = (VariableItem) item;
                // Data types 1, 2 and 3 get "", 0.0 and the current date, returning the
                // registration result directly. Any other type registers nothing and reports
                // success.
                switch (variable.dataType) {
                    case 1:
                        return addSessionObject(session, item.getId(), "");
                    case 2:
                        return addSessionObject(session, item.getId(), 0.0);
                    case 3:
                        return addSessionObject(session, item.getId(), new Date());
                }
                success = true;
            } else {
                success = true;
            }
        } catch (Exception e) {
            // Any exception fails the item and adds two messages: the raw exception text, then a
            // localized line naming the application and the item index.
            success = false;
            session.addMessage(e.getMessage());

            String[] args = new String[]{this.name, String.valueOf(itemIndex)};
            session.addMessage(StringUtils.formatPlaceholders(LanguageManager.getString(0, "ExcptOnLoadAppItem"),
                    args));
        }

        return success;
    }

    /**
     * Registers obj under key in the current entry's attributes. A null object, an empty key or a
     * key already present adds two messages and returns false, and an existing value is never
     * replaced. Containers recurse over their children. Children of a TabContainer are qualified
     * with the tab id, so tab "T1" with child "btn" gives "T1.btn"; children of other containers
     * use their bare ids. The results of the recursive calls are not checked.
     */
    public static boolean addSessionObject(ClientSession session, String key, Object obj) {
        boolean success = false;

        try {
            if (obj == null) {
                throw new Exception("Session object is null.");
            }

            if (StringUtils.isEmpty(key)) {
                throw new Exception("ID is null or empty.");
            }

            if (session.appState.attributes.containsKey(key)) {
                throw new Exception("ID [" + key + "] already exists.");
            }

            session.appState.attributes.put(key, obj);

            if (obj instanceof ControlContainer) {
                ControlContainer container = (ControlContainer) obj;

                for (int i = 0; i < container.getChildren().size(); ++i) {
                    BaseControl control = container.getChildren().get(i);
                    // Qualifying only tab children lets two tabs each contain a control with the
                    // same id without clashing in the attribute map.
                    String str = container instanceof TabContainer ? container.id + "." + control.id : control.id;
                    addSessionObject(session, str, control);
                }
            }

            success = true;
        } catch (Exception e) {
            // The first message carries the exception text and the second names the entry's
            // default text and the key, so the log shows which application and object failed.
            session.addMessage(StringUtils.formatWithString(LanguageManager.getString(0, "Excpt"),
                    e.getMessage()));

            String[] args = new String[]{session.appState.defaultText, key};
            session.addMessage(StringUtils.formatPlaceholders(LanguageManager.getString(0, "ExcptOnLoadSessionObj"),
                    args));
        }

        return success;
    }

    /**
     * Unlike addSessionObject, an existing key is silently kept and the call still returns true,
     * so the first RecordSet registered under an id wins. Only a null object or an empty key
     * fails.
     */
    public static boolean addSessionEntry(ClientSession session, String key, RecordSet obj) {
        boolean success = true;

        try {
            if (obj == null) {
                throw new Exception("Session object is null.");
            }

            if (StringUtils.isEmpty(key)) {
                throw new Exception("ID is null or empty.");
            }

            // Register the object id and value
            if (!session.recordSets.containsKey(key)) {
                session.recordSets.put(key, obj);
            }
        } catch (Exception e) {
            session.addMessage(StringUtils.formatWithString(LanguageManager.getString(0, "Excpt"),
                    e.getMessage()));

            String[] args = new String[]{session.appState.defaultText, key};
            session.addMessage(StringUtils.formatPlaceholders(LanguageManager.getString(0, "ExcptOnLoadSessionObj"),
                    args));
            success = false;
        }

        return success;
    }

    /**
     * Stops the controller session's executor. It clears the pending request, sets stopRequested
     * so the executeItems loop exits, and sets wakeRequested so runApplication discards the entry
     * instead of resuming a caller. Notifying requestQueues ends a pending wait(10000) at once,
     * and the notify must be made while holding that monitor, hence the synchronized block.
     */
    public static void wakeExecutor() {
        ClientSession pSession = AppMain.controller;
        pSession.wakeRequested = true;
        pSession.stopRequested = true;
        pSession.pendingRequest = null;

        synchronized (pSession.requestQueues) {
            AppMain.controller.requestQueues.notify();
        }
    }

    // Splits s[] by chSeparator, but ignoring chSeparator inside quotes.
    public static ArrayList<String> splitQuoted(String line, char ch)
            throws Exception {
        // Quote characters stay in the returned pieces; unquote removes them later. Inside quotes
        // a backslash escapes the next character, so an escaped quote does not end the quoted run.
        // For example, a,"b,c",d split on ',' gives a, "b,c" and d. An empty line gives one empty
        // piece.
        ArrayList<String> stringSet = new ArrayList<String>();

        char[] chArray = line.toCharArray();
        boolean fQuote = false;
        boolean fEscape = false;
        int i;
        int start = 0;

        for (i = 0; i < chArray.length; ++i) {
            // The escape flag makes the character after a backslash skip every test, including the
            // quote toggle.
            if (fEscape) {
                // Skip over the item in an escape sequence.
                fEscape = false;
            } else if (chArray[i] == '\"') {
                // Toggle the quoting switch.
                fQuote = !fQuote;
            } else if (fQuote) {
                // While inside quotes, handle escapes.
                if (chArray[i] == '\\') {
                    fEscape = true;
                }
            } else {
                // Separators count only outside quotes; each one closes the piece that started
                // after the previous separator.
                if (chArray[i] == ch) {
                    // Add the item to the string array.
                    stringSet.add(new String(chArray, start, i - start));
                    start = i + 1;
                }
            }
        }

        // Add the last item to the array.
        if (fQuote) {
            // A line that ends inside a quoted run is rejected instead of returning a partial
            // split.
            throw new Exception("Unclosed quotes in application line");
        } else {
            // The text after the last separator is always added, so "a," yields "a" and an empty
            // string.
            stringSet.add(new String(chArray, start, i - start));
        }

        return stringSet;
    }

    /**
     * Only the first character is read, ignoring case, and it can only move the result away from
     * the default. With default true only 'n' gives false, and with default false only 'y' gives
     * true. "No" with default true gives false, and "xyz" or an empty string returns the default.
     */
    public static boolean parseYesNo(String Value, boolean fDefault) {
        boolean fResult = fDefault;
        if (Value.length() > 0) {
            char ch = Value.charAt(0);
            ch = Character.toLowerCase(ch);
            if (fDefault == true && ch == 'n') {
                return false;
            } else if (fDefault == false && ch == 'y') {
                return true;
            }
        }

        return fResult;
    }

    /** Whether two values are equal, two nulls counting as equal. */
    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Reverses quote. A null or empty string becomes "", and text not both starting and ending
     * with a double quote is returned unchanged. Without any backslash the outer quotes are just
     * stripped. Otherwise \r and \n become carriage return and line feed, and any other escaped
     * character is kept as itself, so "a\"b" becomes a"b and a doubled backslash becomes one
     * backslash.
     */
    public static String unquote(String s) {
        if (StringUtils.isEmpty(s))
            return "";

        int len = s.length();
        // Return the string unchanged if it isn't surrounded in quotes.
        if (s.charAt(0) != '\"' || s.charAt(len - 1) != '\"') {
            return s;
        }

        // Remove the outer quotes and perform any escapes.
        if (s.indexOf('\\') < 0) {
            s = s.substring(1, len - 1);
        } else {
            // The builder is sized to the input length, which is enough because unescaping never
            // lengthens the text.
            char[] chArray = s.toCharArray();
            StringBuilder sb = new StringBuilder(len);

            // The loop covers only the characters between the outer quotes; a backslash consumes
            // the next character by advancing i.
            for (int i = 1; i < len - 1; ++i) {
                char ch = chArray[i];
                if (ch == '\\') {
                    if (i == len - 1) {
                        sb.append(ch);
                    } else {
                        ++i;
                        ch = chArray[i];
                        if (ch == 'r')
                            sb.append('\r');
                        else if (ch == 'n')
                            sb.append('\n');
                        else
                            sb.append(ch);
                    }
                } else {
                    sb.append(ch);
                }
            }

            s = sb.toString();
        }

        return s;
    }

    //This is the place where complete application execution starts
    private boolean executeItems(ClientSession session) {
        // Makes this action the session's current action and table model before any step runs.
        session.currentAction = this;
        session.tableModel = this;
        AppElement item = null;

        try {
            // Each pass either waits for a queued control event or runs the step whose id is in
            // appState.status. Because status is read again on every pass, a step moves the flow
            // on by changing it. The loop ends on a stop request or when a redraw is needed.
            while (!session.stopRequested && !session.appState.redrawNeeded) {
                // A closed state means no step is in progress, so the next step must come from a
                // control event.
                if (session.appState.closed) {
                    session.processPending();

                    // Wait for an event on an event queue.
                    synchronized (session.requestQueues) {
                        // See whether an event is waiting.
                        if (0 == session.requestQueues.size()) {
                            // With no queues at all the loop spins back to its top, where the stop
                            // and redraw flags are tested again.
                            continue;
                        }
                        Vector<ConcurrentLinkedQueue<Field2>> queueCollection =
                                session.requestQueues;
                        // Only the last queue in the vector is read, so events go to the most
                        // recently added queue.
                        int queueIndex = session.requestQueues.size() - 1;
                        ConcurrentLinkedQueue<Field2> queue = queueCollection.elementAt(queueIndex);
                        if (0 == queue.size()) {
                            try {
                                // An empty queue enables input and waits up to ten seconds for a
                                // notify, for example from wakeExecutor. Without waitForEvents it
                                // loops again at once.
                                if (session.waitForEvents) {
                                    setScreenBusy(true);
                                    session.requestQueues.wait(10000);
                                }
                            } catch (InterruptedException e) {
                                // An interrupted wait is treated as a stop request, which the loop
                                // condition then honours.
                                session.stopRequested = true;
                            }
                            continue;
                        } else{
                            // Get the ID and event of the control that initiated.
                            session.appState.currentField = queue.poll();
                            // Logged through logError at level 2, the same level this class uses
                            // for informational messages.
                            String message =
                                    String.format("Going to execute Event %s for %s ", session.appState.currentField.getDescription(),
                                            session.appState.currentField.getFieldName());

                            ServiceRegistry.logger.logError(2, message, null);
                            // Set the current Item Id.
                            String status = session.appState.currentField.getQualifiedName();
                            // The event's qualified name becomes the step id to run; an event with
                            // no matching item is dropped and the loop waits again.
                            session.appState.status = status;
                            item = items.findById(session.appState.status);
                            if (null == item) {
                                session.appState.status = "";
                                continue;
                            }
                            // Clearing closed lets this same pass fall through and execute the
                            // handler item found for the event.
                            session.appState.closed = false;
                        }

                    }
                }

                // Abort is tested only here, after any event wait and before the next step runs.
                if (session.stopRequested || session.abortRequested) {
                    session.clearRunState();
                    return true;
                }

                // The hint keeps the id of the step about to run.
                session.appState.hint = session.appState.status;
                item = items.findById(session.appState.status);
                // A status naming no item is fatal for this run: the message is added, the run
                // phase resets to 0 and the run state is cleared before returning false.
                if (null == item) {
                    session.logger.traceFormatted(TraceCategory.Application,
                            "Attempt to run non-existent item ID %s.",
                            session.appState.status);
                    session.addMessage(StringUtils.formatWithString(
                            LanguageManager.getMainString("AttemptToRunNonExistItem"),
                            session.appState.status));
                    session.runPhase = 0;
                    session.clearRunState();
                    return false;
                }


                session.logger.traceFormatted(TraceCategory.Application,
                        "Before executing %s '%s'.",
                        item.getName(), item.getId());
                // setScreenBusy(false) disables input while a step runs; setScreenBusy(true)
                // enables it again.
                setScreenBusy(false);
//              Execute the current application Item.
                if (!item.execute(session, this)) {
                    // A step returning false ends the run with both a trace and a localized
                    // message, drops the pending request and gives input back to the user.
                    session.logger.traceFormatted(TraceCategory.Application,
                            "Executing %s '%s' failed.", item.getName(), item.getId());
                    String[] args = new String[]{item.getName(), item.getId()};
                    session.addMessage(StringUtils.formatPlaceholders(
                            LanguageManager.getMainString("ExecItemFailed"), args));
                    session.runPhase = 0;
                    session.clearRunState();
                    session.pendingRequest = null;
                    setScreenBusy(true);
                    return false;
                }
                // Each successful step is traced with its own description of what it did.
                session.logger.trace(TraceCategory.Application, item.describeExecution());

                // Check whether a sub-application was launched.
                if (!StringUtils.isEmpty(session.pendingAppId)) {
                    // A step has asked for a sub-application; returning true with input still
                    // disabled lets runApplication load it and come back.
                    setScreenBusy(false);

                    return true;
                }

                // Check whether a forms should be unloaded.
                if (session.appState.redrawNeeded && !session.appState.echoEnabled &&
                        null != currentForm && currentForm.accepts("Unload")) {
                    // When a redraw is needed with echo off and the current form accepts "Unload",
                    // the status is redirected to the handler, so form "F1" runs "F1_Unload".
                    // Clearing redrawNeeded keeps the loop running for it, and setting echoEnabled
                    // keeps this redirect from repeating.
                    session.appState.redrawNeeded = false;
                    session.appState.echoEnabled = true;
                    session.appState.status = currentForm.getId() + "_Unload";
                }

                // In case of finish, return to the previous step.
                if (StringUtils.isEmpty(session.appState.status)) {
                    // An empty status means the current flow ended. The history gives the id of
                    // the SubroutineCall that started it, and that item's selectNext chooses the
                    // step that follows the call.
                    String status = session.appState.popHistory();

                    if (!StringUtils.isEmpty(status)) {
                        SubroutineCall subroutineCallElement = (SubroutineCall) items.findById(status);
                        subroutineCallElement.selectNext(session);
                    }
                }
            }
            // A normal exit gives input back; the error log is flushed only while a form is
            // active.
            setScreenBusy(true);
            if (currentForm != null) {
                session.flushErrorLog();
            }
        } catch (Exception ex) {
            // Any exception ends the run. abortRequested is reset, and the messages name the step
            // being run, or blanks when the failure came before any step was found.
            session.addMessage(LanguageManager.getString(0, "ExcptThrown") + ex.getMessage());
            session.logger.traceFormatted(TraceCategory.Application,
                    "Exception thrown: %s. Executing item: %s [%s]",
                    ex.getMessage(), null == item ? "" : item.getName(), null == item ? "" : item.getId());
            session.abortRequested = false;
            String[] args = new String[]{null == item ? "" : item.getName(), null == item ? "" : item.getId()};
            session.addMessage(StringUtils.formatPlaceholders(LanguageManager.getMainString("ExecAppItem"), args));
            session.clearRunState();
            setScreenBusy(true);
            return false;
        }
        return true;
    }

    /**
     * Checks a status-character setting and leaves its parsed formula in resultRef. An empty value
     * is reported and resultRef.ref is set to null. A single character is parsed as a quoted
     * literal, and '*' is rejected unless allStatusOK. Longer text is parsed as a formula: it must
     * parse and yield a string, and a literal result must hold exactly one character, again with
     * '*' only when allowed. A non-literal string formula passes unchecked.
     */
    public static void validateStatusChar(UserAction actionObject, StringBuilder errorText, String prefix,
        String name, String desc, String itemId, String statusChar, String kind, RefHolder resultRef, boolean allStatusOK) {
        IntBox errorStart = new IntBox();
        IntBox errorLength = new IntBox();
        int parseResult;

        if (StringUtils.isEmpty(statusChar)) {
            appendValidationError(errorText, prefix, name, desc, itemId,
                    StringUtils.formatWithString(LanguageManager.getMainString("ValidErr_StatusCharNotDef"), kind));
            resultRef.ref = null;
        } else {
            if (statusChar.length() == 1) {
                // Wrapping in quotes turns a bare character such as X into a string literal before
                // parsing; the parse result is not inspected on this path.
                parseResult = Formula.parseInternal(actionObject, "\"" + statusChar + "\"", null, resultRef, errorStart, errorLength);

                if (!allStatusOK && statusChar.charAt(0) == '*') {
                    appendValidationError(errorText, prefix, name, desc, itemId,
                            StringUtils.formatWithString(LanguageManager.getMainString("ValidErr_StatusCharAllStatus"), kind));
                }
            } else {
                parseResult = Formula.parseInternal(actionObject, statusChar, null, resultRef, errorStart, errorLength);
                if (parseResult != 0) {
                    appendFormulaError(errorText, prefix, name, desc, itemId,
                            StringUtils.formatWithString(LanguageManager.getMainString("FormulaStatusCharacter"), kind),
                            parseResult, statusChar, errorStart.count, errorLength.count);
                } else {
                    if (resultRef.ref.getType() == 1) {
                        Formula formula = resultRef.ref;
                        if (formula.root instanceof LiteralFormulaPart) {
                            String text = formula.toString();
                            // The check expects a text length of 3 with the character at index 1,
                            // so a one-character literal passes and a two-character literal such
                            // as AB is reported as bad data.
                            if (text.length() != 3) {
                                appendValidationError(errorText, prefix, name, desc, itemId,
                                        StringUtils.formatWithString(LanguageManager.getMainString("ValidErr_StatusCharBadData"), kind));
                            } else if (!allStatusOK && text.charAt(1) == '*') {
                                appendValidationError(errorText, prefix, name, desc, itemId,
                                        StringUtils.formatWithString(LanguageManager.getMainString("ValidErr_StatusCharAllStatus"), kind));
                            }
                        }
                    } else {
                        appendValidationError(errorText, prefix, name, desc, itemId,
                                StringUtils.formatWithString(LanguageManager.getMainString("ValidErr_StatusCharBadData"), kind));
                    }
                }
            }
        }
    }

    /**
     * Runs the same checks for callers that do not need the parsed formula, passing a throwaway
     * holder.
     */
    public static void validateStatusCharNoResult(UserAction actionObject, StringBuilder errorText, String prefix, String name,
        String desc, String itemId, String statusChar, String kind, boolean allStatusOK) {
        validateStatusChar(actionObject, errorText, prefix, name, desc, itemId, statusChar, kind, new RefHolder(), allStatusOK);
    }

    /**
     * Checks that an item id setting is filled in, names an existing item, and lies in the
     * subroutine given by expectedLevel. An item at level 0 is accepted from any level. Levels are
     * numbered by validateApp, which counts the SubroutineStep items before each item.
     */
    public static void validateItemRef(UserAction actionObject, StringBuilder errorText, String prefix, String name, String desc, String itemId,
        String itemRef, String kind, int expectedLevel) {
        AppElement element;

        if (StringUtils.isEmpty(itemRef)) {
            appendValidationError(errorText, prefix, name, desc, itemId,
                    StringUtils.formatWithString(LanguageManager.getMainString("ValidErr_ItemNotDefined"), kind));
        } else {
            element = actionObject.items.findById(itemRef);
            if (element == null) {
                appendValidationError(errorText, prefix, name, desc, itemId,
                        StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_ItemNotExist"), kind, itemRef));
            } else if (element.getLevel() != expectedLevel && element.getLevel() != 0) {
                appendValidationError(errorText, prefix, name, desc, itemId,
                        StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_ItemInOtherSub"), kind, itemRef));
            }
        }
    }

    /**
     * Traces a value returned through an in/out parameter, formatted by its runtime type: numbers
     * with %f, dates as month/day/year, and anything else with its class name and toString.
     */
    private static void logParamValue(String prefix, String kind, Object data, ClientSession session) {
        if (data instanceof String) {
            session.logger.traceFormatted(TraceCategory.Application,
                    "  Parameter %s returned string %s to %s", prefix, (String) data, kind);
        } else if (data instanceof Double) {
            session.logger.traceFormatted(TraceCategory.Application,
                    "  Parameter %s returned number %f to %s", prefix, ((Double) data).doubleValue(), kind);
        } else if (data instanceof Date) {
            session.logger.traceFormatted(TraceCategory.Application,
                    "  Parameter %1$s returned date %2$tm/%2$td/%2$tY to %3$s", prefix, (Date) data, kind);
        } else {
            session.logger.traceFormatted(TraceCategory.Application,
                    "  Parameter %s returned %s value %s to %s", prefix, data.getClass().getName(), data.toString(), kind);
        }
    }

    /**
     * Adds a step to the item list and records the new item count in SessionCache under prefix. An
     * empty id throws. A duplicate id also throws unless the current form is in design mode; in
     * that case the element is returned without being added, and the existing item with that id
     * stays in the list.
     */
    private AppElement registerItem(AppElement element, String prefix) throws Exception {
        if (StringUtils.isEmpty(element.getId())) {
            throw new Exception("Item id is required.");
        }

        if (containsItemId(this.items, element.getId())) {
            if (null == currentForm || !currentForm.isDesignMode()) {
                throw new Exception(String.format("ID [%s] already exists.", element.getId()));
            }
            return element;
        }

        this.items.addElement(element);
        SessionCache.getInstance().setCount(prefix, this.items.size());
        return element;
    }

    /**
     * Adds a declared parameter, keeping all ParameterItems together at the front of the list. It
     * is rejected with false for an empty name, data type 0 or an id already present. When every
     * item is a parameter the new one is appended; otherwise it is inserted right after the last
     * one. For example, [P1, Start, X] becomes [P1, P2, Start, X]. An exception from addItem is
     * ignored and the result is still true.
     */
    private boolean addAppParam(String name, int dataType, boolean inOut) {
        if (StringUtils.isEmpty(name)) {
            return false;
        }
        if (dataType == 0) {
            return false;
        }
        if (null != this.items.findById(name)) {
            return false;
        }
        if (this.getParams().size() == this.items.size()) {
            try {
                this.addItem(new ParameterItem(name, "", dataType, inOut));
            } catch (Exception ignored) {
            }
        } else {
            this.insertItem(this.getParams().size(), new ParameterItem(name, "", dataType, inOut));
        }
        return true;
    }

    /**
     * Same placement and rejection rules as addAppParam; when appended, the ParameterItem is built
     * with the initial value text, which is parsed as a formula when the root application binds
     * parameters.
     */
    private boolean addAppParamWithValue(String name, int dataType, boolean inOut, String value) {
        if (StringUtils.isEmpty(name)) {
            return false;
        }
        if (dataType == 0) {
            return false;
        }
        if (null != this.items.findById(name)) {
            return false;
        }
        if (this.getParams().size() == this.items.size()) {
            try {
                this.addItem(new ParameterItem(name, "", dataType, inOut, value));
            } catch (Exception ignored) {
            }
        } else {
            this.insertItem(this.getParams().size(), new ParameterItem(name, "", dataType, inOut));
        }
        return true;
    }

    /**
     * Produces text that unquote reverses: it wraps the string in double quotes and escapes
     * carriage return, line feed, backslash and double quote. For example, a"b becomes "a\"b".
     * Null or empty input gives a pair of quotes.
     */
    public static String quote(String s) {
        int i;

        if (StringUtils.isEmpty(s)) {
            return "\"\"";
        }

        StringBuilder sb = new StringBuilder(s.length() + 2);
        sb.append("\"");
        for (i = 0; i < s.length(); ++i) {
            switch (s.charAt(i)) {
                case '\r':
                    sb.append("\\r");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\"':
                    sb.append("\\\"");
                    break;
                default:
                    sb.append(s.charAt(i));
                    break;
            }
        }

        sb.append("\"");
        return sb.toString();
    }


    /**
     * Appends one validation line, starting a new line when text is already present. The localized
     * template includes the item id only when one is given, so item-level and application-level
     * errors share one format.
     */
    public static void appendValidationError(StringBuilder errorText, String inMenu, String itemKind, String itemName, String itemId, String message) {
        if (errorText.length() > 0) {
            errorText.append('\n');
        }

        if (StringUtils.isEmpty(itemId)) {
            errorText.append(StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormatWithoutID"),
                    inMenu, itemKind, itemName, message));
        } else {
            errorText.append(StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormatWithID"),
                    inMenu, itemKind, itemName, itemId, message));
        }
    }

    /**
     * Like appendValidationError, but the message is built by formulaErrorMessage from the
     * parser's error code and the span it reported.
     */
    public static void appendFormulaError(StringBuilder errorText, String inMenu, String itemKind, String itemName, String itemId,
        String location, int errorCode, String formulaText, int offset, int length) {
        if (errorText.length() > 0) {
            errorText.append('\n');
        }

        String text = formulaErrorMessage(errorCode, formulaText, location, offset, length);
        if (StringUtils.isEmpty(itemId)) {
            errorText.append(StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaFormatWithoutID"),
                    inMenu, itemKind, itemName, text));
        } else {
            errorText.append(StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaFormatWithID"),
                    inMenu, itemKind, itemName, itemId, text));
        }
    }

    /**
     * Decides whether a block header's "code:value" parameters describe the start item for id
     * under run mode type. Any malformed parameter (no colon, colon first or colon last) returns
     * false at once. The id must match exactly. A "start" value matches 's' for anything but Form,
     * 'f' for Form, 'w' for Wire and 'r' for BusinessRule. A later "t" parameter also requires its
     * value to equal the mode letter. For example, id:Sub1 with start:Wire matches only mode 'w'.
     */
    private static boolean isStartItemFor(String id, char type, ArrayList<String> parmValues) {
        boolean foundId = false;
        boolean matchedType = false;
        for (String parm : parmValues) {
            int pos = parm.indexOf(':');
            if (pos < 1 || pos == parm.length() - 1) {
                return false;
            } else {
                // Codes compare in lower case with Locale.US so the result does not depend on the
                // device locale; values stay case-sensitive.
                String code = parm.substring(0, pos).toLowerCase(Locale.US);
                String value = parm.substring(pos + 1);

                if (code.equals("id") && value.equals(id)) {
                    foundId = true;
                }
                if (code.equals("start")) {
                    switch (type) {
                        case 's':
                            if (!value.equals("Form")) {
                                matchedType = true;
                            }
                            break;
                        case 'f':
                            if (value.equals("Form")) {
                                matchedType = true;
                            }
                            break;
                        case 'w':
                            if (value.equals("Wire")) {
                                matchedType = true;
                            }
                            break;
                        case 'r':
                            if (value.equals("BusinessRule")) {
                                matchedType = true;
                            }
                            break;
                        default:
                            break;
                    }
                }
                // "t" is combined with the result so far, so it only narrows a match made by an
                // earlier "start"; a "start" after it can still set the match.
                if (code.equals("t")) {
                    matchedType = matchedType && value.equals(String.valueOf(type));
                }
            }
        }
        return foundId && matchedType;
    }

    /**
     * Builds a formula error text: the localized location, then the message looked up as
     * "FormErr_" plus the entry for code in FormulaErrorMessages.messages. When the parser gave a
     * span, that span is shown in brackets. Otherwise, except for code 1, the whole formula is
     * shown, cut to its first 30 characters plus "..." when longer, so a 45-character formula
     * shows 30.
     */
    public static String formulaErrorMessage(int code, String formulaText, String location, int offset, int length) {
        StringBuilder errorString = new StringBuilder();

        errorString.append(StringUtils.formatWithString(LanguageManager.getMainString("ValidErr_FormulaParsing"), location));
        errorString.append(LanguageManager.getMainString("FormErr_" + FormulaErrorMessages.messages[code]));

        if (length > 0) {
            errorString.append(String.format(" [%s]", StringUtils.substringLength(formulaText, offset, length)));
        } else if (code != 1) {
            // If the string is short, show it all; otherwise show the first 30 characters.
            if (formulaText.length() > 30) {
                errorString.append(String.format(" [%s...]", formulaText.substring(0, 30)));
            } else {
                errorString.append(String.format(" [%s]", formulaText));
            }
        }

        return errorString.toString();
    }

    /**
     * Reads an app header's "code:value" parameters into a new UserAction; codes are
     * case-insensitive and the value is everything after the first colon, so it may hold further
     * colons. Unknown codes are ignored. The first malformed parameter, or any failure in a "parm"
     * definition, adds a message and returns null, so a partly read header is never returned.
     */
    public static UserAction parseAppDefinition(ClientSession session, ArrayList<String> parmList) {
        UserAction action = new UserAction();
        RefHolder formulaRef = new RefHolder();

        for (String line : parmList) {
            int pos = line.indexOf(':');

            if (pos < 1 || pos == line.length() - 1) {
                session.addMessage(StringUtils.formatWithString(LanguageManager.getString(0, "BadParamFmt"), line));
                return null;
            }

            String code = line.substring(0, pos).toLowerCase(Locale.US);
            String value = line.substring(pos + 1);
            if (code.equals("id") || code.equals("key")) {
                action.appId = value;
                // An id with '+' such as "Orders+2" sets the session app name to "Orders" and
                // leaves name unset; without '+', the whole value becomes the name. appId always
                // keeps the full value.
                int pos2 = value.indexOf('+');
                if (pos2 == -1) {
                    action.setName(value);
                } else {
                    session.appName = value.substring(0, pos2);
                }
            } else if (code.equals("desc")) {
                // The description formula is parsed and evaluated with no action or session, and
                // only a string result is kept.
                if (Formula.parse(null, value, null, formulaRef) == 0) {
                    if (formulaRef.ref.evaluate(null) == 0) {
                        if (formulaRef.ref.getType() == 1) {
                            action.setDescription(formulaRef.ref.getString());
                        }
                    }
                }
            } else if (code.equals("over")) {
                action.descOverride = unquote(value);
            } else if (code.equals("start")) {
                action.startId = value;
            } else if (code.equals("pmoptions")) {
                // Logged to the Android log so the chosen metrics mode shows in device logs.
                Log.d("PlatformMetricOption", "prefixPlatformMeticsOptions is " + value);
                switch (value) {
                    case "All_Off":
                        action.platformMetricOption = PlatformMetricOption.PlatformMetricOption_AllOff;
                        break;
                    case "All_On":
                        action.platformMetricOption = PlatformMetricOption.PlatformMetricOption_AllOn;
                        break;
                    case "By_Element":
                        action.platformMetricOption = PlatformMetricOption.PlatformMetricOption_ByElement;
                        break;
                    default:
                        action.platformMetricOption = PlatformMetricOption.PlatformMetricOption_AllOn;
                        break;
                }
            } else if (code.equals("custid")) {
                action.customerId = value;
                session.customerId = value;
            } else if (code.equals("parm")) {
                // Split the parameter definition into its sub-parameters.
                // Something like this: n~qty;t~n;d~io;iv~5
                ArrayList<String> parms;
                try {
                    // Sub-parameters are split with quote awareness, so a quoted initial value may
                    // contain semicolons.
                    parms = splitQuoted(value, ';');
                } catch (Exception ex) {
                    session.addMessage(ex.getMessage());
                    session.addMessage(StringUtils.formatWithString(LanguageManager.getString(0, "ParsingAppParam"),
                            value));
                    return null;
                }

                String name = "";
                int type = 0;
                boolean inOut = false;
                String initValue = null;
                int count = parms.size();
//              For each sub-parameter, get param name, data type, param dir, init value.
                String parmLine = null;
                // Each sub-parameter is "code~value". For example, n~qty;t~n;d~io;iv~5 gives name
                // qty, type 2 (number), in/out direction and initial value 5. The first n and the
                // first t win; later d and iv values replace earlier ones; unknown codes are
                // skipped.
                for (int i = 0; i < count; ++i) {
                    parmLine = parms.get(i);
                    pos = parmLine.indexOf('~');
                    // A sub-parameter with no '~', or with '~' first or last, fails the whole
                    // definition.
                    if (pos < 1 || pos == parmLine.length() - 1) {
                        session.addMessage(StringUtils.formatWithString(LanguageManager.getString(0, "BadFmtAppParam"),
                                parmLine));
                        return null;
                    }
                    String parmCode = parmLine.substring(0, pos).toLowerCase(Locale.US);
                    String parmVal = parmLine.substring(pos + 1);
                    if (parmCode.equals("n")) {
                        if (StringUtils.isEmpty(name)) {
                            name = parmVal;
                        }
                    } else if (parmCode.equals("t")) {
                        // Types map s to 1, n to 2 and d to 3; these are the data type codes that
                        // loadItemIntoSession and runApplication switch on.
                        if (type == 0) {
                            if (parmVal.equalsIgnoreCase("s")) {
                                type = 1;
                            } else if (parmVal.equalsIgnoreCase("n")) {
                                type = 2;
                            } else if (parmVal.equalsIgnoreCase("d")) {
                                type = 3;
                            } else {
                                session.addMessage(StringUtils.formatWithString(LanguageManager.getString(0, "UnknownParamType"),
                                        parmVal));
                                return null;
                            }
                        }
                    } else if (parmCode.equals("d")) {
                        if (parmVal.equalsIgnoreCase("i")) {
                            // Default direction is In.
                            inOut = false;
                        } else if (parmVal.equalsIgnoreCase("io")) {
                            inOut = true;
                        } else {
                            session.addMessage(StringUtils.formatWithString(LanguageManager.getString(0, "UnknownParamDir"),
                                    parmLine));
                            return null;
                        }
                    } else if (parmCode.equals("iv")) {
                        initValue = unquote(parmVal);
                    }
                }
//              After loop over sub-parameters
                if (StringUtils.isEmpty(name)) {
                    session.addMessage(StringUtils.formatWithString(LanguageManager.getString(0, "MissingParamName"),
                            value));
                    return null;
                } else if (type == 0) {
                    session.addMessage(StringUtils.formatWithString(LanguageManager.getString(0, "ParamTypeMIssing"),
                            value));
                    return null;
                } else {
                    // Parameters without an initial value take the plain path. Either path fails,
                    // with the parameter named in the message, on a duplicate id.
                    if (StringUtils.isEmpty(initValue)) {
                        if (!action.addAppParam(name, type, inOut)) {
                            session.addMessage(StringUtils.formatWithString(LanguageManager.getString(0, "AddingAppParam"),
                                    name));
                            return null;
                        }
                    } else if (!action.addAppParamWithValue(name, type, inOut, initValue)) {
                        session.addMessage(StringUtils.formatWithString(LanguageManager.getString(0, "AddingAppParam"),
                                name));
                        return null;
                    }
                }
            }
        }

        return action;
    }

    /**
     * Maps an item type code from a definition line to a new step and registers it under appKey.
     * An unknown code, or an exception from registerItem such as a missing or duplicate id, is
     * logged and gives null, so the caller skips the line. Forms, wires, rules and decision tables
     * also become the action's current ones, and subroutine ids are collected for event enabling.
     */
    private static AppElement createItem(UserAction action, String itemType, String id, String desc, String appKey,
        boolean language2, ArrayList<String> referencedFields, StringBuffer prefixTempText) {
        AppElement element = null;

        try {
            if (itemType.equals("assign")) {
                element = action.registerItem(new AssignmentItem(id, desc), appKey);
            } else if (itemType.equals("audio")) {
                element = action.registerItem(new AudioOutput(id, desc), appKey);
            } else if (itemType.equals("cform")) {
                element = action.registerItem(new CallFormItem(id, desc), appKey);
            } else if (itemType.equals("csubr")) {
                element = action.registerItem(new SubroutineCall(id, desc), appKey);
            } else if (itemType.equals("css")) {
                element = action.registerItem(new CallSubappItem(id, desc), appKey);
            } else if (itemType.equals("cwire")) {
                element = action.registerItem(new CallWireItem(id, desc), appKey);
            } else if (itemType.equals("if")) {
                element = action.registerItem(new ConditionalIf(id, desc), appKey);
            } else if (itemType.equals("rfshctrl")) {
                element = action.registerItem(new RefreshControlStep(id, desc), appKey);
            } else if (itemType.equals("down")) {
                element = action.registerItem(new DownloadItem(id, desc), appKey);
            } else if (itemType.equals("esig")) {
                element = action.registerItem(new ElectronicSignatureStep(id, desc), appKey);
            } else if (itemType.equals("exit")) {
                element = action.registerItem(new ExitApplicationAction(id, desc), appKey);
            } else if (itemType.equals("exfrm")) {
                element = action.registerItem(new ExitFormItem(id, desc), appKey);
            } else if (itemType.equals("exsr")) {
                element = action.registerItem(new ExitSubroutineItem(id, desc), appKey);
            } else if (itemType.equals("exss")) {
                element = action.registerItem(new ExitSubscript(id, desc), appKey);
            } else if (itemType.equals("fcall")) {
                element = action.registerItem(new QuerySource(id, desc), appKey);
            } else if (itemType.equals("fld")) {
                element = action.registerItem(new InputField(id, desc), appKey);
            } else if (itemType.equals("iscnn")) {
                element = action.registerItem(new IsConnectedAction(id, desc), appKey);
            } else if (itemType.equals("mnu")) {
                element = action.registerItem(new MenuAction(id, desc), appKey);
            } else if (itemType.equals("output")) {
                element = action.registerItem(new OutputItem(id, desc), appKey);
            } else if (itemType.equals("qc")) {
                element = action.registerItem(new QueueClearElement(id, desc), appKey);
            } else if (itemType.equals("qm")) {
                element = action.registerItem(new QueueMove(id, desc), appKey);
            } else if (itemType.equals("qt")) {
                element = action.registerItem(new QueueTransmitItem(id, desc), appKey);
            } else if (itemType.equals("reccnt")) {
                element = action.registerItem(new RecordCountItem(id, desc), appKey);
            } else if (itemType.equals("reclist")) {
                element = action.registerItem(new RecordListStep(id, desc), appKey);
            } else if (itemType.equals("recmark")) {
                element = action.registerItem(new RecordMarkAction(id, desc), appKey);
            } else if (itemType.equals("recnext")) {
                element = action.registerItem(new RecordNextAction(id, desc), appKey);
            } else if (itemType.equals("recseek")) {
                element = action.registerItem(new RecordSeekItem(id, desc), appKey);
            } else if (itemType.equals("recup")) {
                element = action.registerItem(new RecordUpdateStep(id, desc), appKey);
            } else if (itemType.equals("scr")) {
                element = action.registerItem(new ScreenItem(id, desc), appKey);
            } else if (itemType.equals("cimg")) {
                element = action.registerItem(new CaptureImageItem(id, desc), appKey);
            } else if (itemType.equals("capi")) {
                element = action.registerItem(new CustomApi(id, desc), appKey);
            } else if (itemType.equals("shell")) {
                element = action.registerItem(new ShellCommandItem(id, desc), appKey);
            } else if (itemType.equals("form")) {
                // A form whose id contains "form_av" while a form already exists reuses that form
                // in design mode instead of creating one; design mode then lets registerItem
                // accept duplicate ids.
                if (null != action.currentForm && id.toLowerCase(Locale.US).contains("form_av")) {
                    action.currentForm.setDesignMode(true);
                    element = action.currentForm;
                } else {
                    element = action.registerItem(new FormScreen(id, desc), appKey);
                    action.currentForm = (FormScreen) element;
                    if (language2) {
                        // The message prefix gains the form's kind and the app id, localized when
                        // the language strings support it.
                        prefixTempText.append(StringUtils.formatPlaceholders("{0} {1}: ",
                                LanguageManager.getMainString("AppType_Form"),
                                action.getAppId()));
                    } else {
                        prefixTempText.append(StringUtils.formatWithString("Form {0}: ",
                                action.getAppId()));
                    }
                }
            } else if (itemType.equals("wire")) {
                element = action.registerItem(new Wire(id, desc), appKey);
                action.currentWire = (Wire) element;
            } else if (itemType.equals("sel")) {
                element = action.registerItem(new SelectItem(id, desc), appKey);
            } else if (itemType.equals("sndsig")) {
                element = action.registerItem(new SendSignatureItem(id, desc), appKey);
            } else if (itemType.equals("sig")) {
                element = action.registerItem(new SignatureCapture2(id, desc), appKey);
            } else if (itemType.equals("start")) {
                element = action.registerItem(new StartItem(id, desc), appKey);
            } else if (itemType.equals("sql")) {
                element = action.registerItem(new SqlExecutor(id, desc), appKey);
            } else if (itemType.equals("sub")) {
                element = action.registerItem(new SubroutineStep(id, desc), appKey);
                // Subroutine ids double as event references, so a subroutine named "btnOk_Click"
                // later enables the Click event of control btnOk.
                referencedFields.add(id);
            } else if (itemType.equals("syncdb")) {
                element = action.registerItem(new ReplicateLocalDBItem(id, desc), appKey);
            } else if (itemType.equals("tab")) {
                element = action.registerItem(new TableAction(id, desc), appKey);
            } else if (itemType.equals("tabbld")) {
                element = action.registerItem(new TableBuildFunction(id, desc), appKey);
            } else if (itemType.equals("tabclr")) {
                element = action.registerItem(new TableClearAction(id, desc), appKey);
            } else if (itemType.equals("tabadd")) {
                element = action.registerItem(new TableRecordAddStep(id, desc), appKey);
            } else if (itemType.equals("tabsrt")) {
                element = action.registerItem(new TableSortItem(id, desc), appKey);
            } else if (itemType.equals("var")) {
                element = action.registerItem(new VariableItem(id, desc), appKey);
            } else if (itemType.equals("getfile")) {
                element = action.registerItem(new GetFileElement(id, desc), appKey);
            } else if (itemType.equals("mvfile")) {
                element = action.registerItem(new MoveFile(id, desc), appKey);
            } else if (itemType.equals("delfile")) {
                element = action.registerItem(new DeleteFileAction(id, desc), appKey);
            } else if (itemType.equals("opfile")) {
                element = action.registerItem(new OpenFileItem(id, desc), appKey);
            } else if (itemType.equals("wrtsig")) {
                element = action.registerItem(new SignatureWriter(id, desc), appKey);
            } else if (itemType.equals("sdfl")) {
                element = action.registerItem(new SendFileAction(id, desc), appKey);
            } else if (itemType.equals("pltchk")) {
                element = action.registerItem(new PlatformCheckItem(id, desc), appKey);
            } else if (itemType.equals("grf")) {
                element = action.registerItem(new GetRepositoryFile(id, desc), appKey);
            } else if (itemType.equals("email")) {
                element = action.registerItem(new EmailStep(id, desc), appKey);
            } else if (itemType.equals("gps")) {
                element = action.registerItem(new LocationCaptureStep(id, desc), appKey);
            } else if (itemType.equals("mlattach")) {
                element = action.registerItem(new AddEmailAttachmentItem(id, desc), appKey);
            } else if (itemType.equals("dcfs")) {
                element = action.registerItem(new DisconnectAction(id, desc), appKey);
            } else if (itemType.equals("tabflst")) {
                element = action.registerItem(new TableFromListAction(id, desc), appKey);
            } else if (itemType.equals("dprt")) {
                element = action.registerItem(new DevicePrintCommand(id, desc), appKey);
            } else if (itemType.equals("dataobj")) {
                element = action.registerItem(new ObjectReference(id, desc), appKey);
            } else if (itemType.equals("addtoobj")) {
                element = action.registerItem(new AddToObjectAction(id, desc), appKey);
            } else if (itemType.equals("clrobj")) {
                element = action.registerItem(new ObjectClearItem(id, desc), appKey);
            } else if (itemType.equals("objtotab")) {
                element = action.registerItem(new ObjectToTableAction(id, desc), appKey);
            } else if (itemType.equals("objtostr")) {
                element = action.registerItem(new ObjectToStringItem(id, desc), appKey);
            } else if (itemType.equals("sndnot")) {
                element = action.registerItem(new SendNotificationItem(id, desc), appKey);
            } else if (itemType.equals("marknot")) {
                element = action.registerItem(new MarkNotificationItem(id, desc), appKey);
            } else if (itemType.equals("dlg")) {
                element = action.registerItem(new ModalDialogItem(id, desc), appKey);
            } else if (itemType.equals("mtrc")) {
                element = action.registerItem(new LogMetricStep(id, desc), appKey);
            } else if (itemType.equals("sci")) {
                element = action.registerItem(new ShowConfigItem(id, desc), appKey);
            } else if (itemType.equals("startact")) {
                element = action.registerItem(new StartActivityItem(id, desc), appKey);
            } else if (itemType.equals("stopact")) {
                element = action.registerItem(new StopActivity(id, desc), appKey);
            } else if (itemType.equals("aboutbx")) {
                // The about box is built from its id alone; the description from the line is not
                // passed.
                element = action.registerItem(new AboutBoxItem(id), appKey);
            } else if (itemType.equals("cbr")) {
                element = action.registerItem(new CallBusinessRuleItem(id, desc), appKey);
            } else if (itemType.equals("rule")) {
                element = action.registerItem(new BusinessRuleItem(id, desc), appKey);
                action.currentRule = (BusinessRuleItem) element;
            } else if (itemType.equals("brdt")) {
                element = action.registerItem(new BusinessRuleTable(id, desc), appKey);
                action.currentDecisionTable = (BusinessRuleTable) element;
            } else if (itemType.equals("tocsv")) {
                element = action.registerItem(new ExportToCsv(id, desc), appKey);
            } else if (itemType.equals("fromcsv")) {
                element = action.registerItem(new ImportFromCsv(id, desc), appKey);
            } else if (itemType.equals("servtabup")) {
                element = action.registerItem(new UpdateServerTable(id, desc), appKey);
            } else if (itemType.equals("hurl")) {
                element = action.registerItem(new ShowHelpUrlItem(id, desc), appKey);
            } else if (itemType.equals("animate")) {
                element = action.registerItem(new WaitAction(id, desc), appKey);
            } else if (itemType.equals("exterapp")) {
                element = action.registerItem(new ExternalApplicationItem(id, desc), appKey);
            }
        } catch (Exception ex) {
            // Only logged; the null return tells loadApp that no item was created for this line.
            ServiceRegistry.logger.logError(1, String.format(Locale.US, "Error Creating Item Of Type %s with key %s",
                    itemType, id), ex);
        }

        return element;
    }

    /**
     * Turns parameter text into a number, with NaN for text that does not parse, so "12.5" gives
     * 12.5 and "abc" gives NaN.
     */
    private static Double parseNumber(String text) {
        try {
            return Double.valueOf(text);
        } catch (NumberFormatException ex) {
            return Double.NaN;
        }
    }

    /**
     * Only acts when the current activity is a ClientAppScreenImpl: true enables input and false
     * disables it; any other activity is left alone.
     */
    private void setScreenBusy(boolean busy) {
        MCActivity activity = AppMain.currentActivity;
        if (activity instanceof ClientAppScreenImpl) {
            if (busy) {
                ((ClientAppScreenImpl) activity).enableInput();
            } else {
                ((ClientAppScreenImpl) activity).disableInput();
            }
        }
    }

    //Loads and runs the pending application together with the sub-applications it launches
    public static boolean runApplication(ClientSession session, SessionHandle handle) {
        // The label box starts with the root app name; a cache restore may replace its text, and
        // it is stored with the action in the cache. The other boxes are out parameters reused by
        // every parameter loop below.
        StringBox appLabelBox = new StringBox(session.rootAppName);
        StringBox paramNameCopyBox = new StringBox();
        StringBox callerVarNameBox = new StringBox();
        IntBox paramTypeCopyBox = new IntBox();
        BooleanHolder paramInOutCopyBox = new BooleanHolder();

        try {
            String appStringId;

            // The session app name is the pending id up to the first '+', so "Orders+Sub" gives
            // "Orders".
            int ix = session.pendingAppId.indexOf('+');
            if (ix == -1) {
                session.appName = session.pendingAppId;
            } else {
                session.appName = session.pendingAppId.substring(0, ix);
            }

            // Version, promotion level and environment come from the handle and are copied under
            // the field names the session uses.
            session.unit = handle.getVersion();
            session.format = handle.getPromoLevel();
            session.defaultValue = handle.getEnvironment();
            session.version = session.unit;
            // The app's environment and promotion level, under the names the steps read them: the queued records' SENV
            // and SPRO (EmailStep, OutputItem, SendNotificationItem, MarkNotificationItem), the local database's
            // replication and statements (ReplicateLocalDBItem, SqlExecutor, DownloadItem), the app's system variables.
            session.environment = session.env = session.serviceName = session.dbConnection = session.defaultValue;
            session.protocol = session.product = session.promoLevel = session.promo = session.format;

            // The root app's cache key; when a sub-application is launched it is rebuilt for that
            // sub-application.
            appStringId = handle.getKey();
            UserAction action = null;
            UserAction subAction;
            // Each pass loads one application, the root first and then each sub-application a step
            // asks for, binds its parameters and runs it. The loop ends when nothing is pending.
            while (!StringUtils.isEmpty(session.pendingAppId)) {
                // Run phase 2 covers loading and preprocessing; phase 3 is set just before steps
                // run.
                session.runPhase = 2;
                IntBox countBox = new IntBox();
                // Null unless the run mode is 'r' and a download item carries the pending app's
                // name.
                String newScriptId = resolveSubAppId(handle, session);
                subAction = SessionCache.getInstance().restore(appStringId, newScriptId, countBox, appLabelBox);
                // 2 when the application was loaded here, 0 when it came from the cache
                int loadStatus;

                // A cache miss loads the definition from the handle's lines and validates it.
                // Either failure removes the cache entry, clears the pending request and id,
                // requests a stop and pops the entry before returning false.
                if (null == subAction) {
                    subAction = loadApp(session, handle, session.pendingAppId,
                            appStringId, new StringBuffer());
                    if (null == subAction) {
                        session.addMessage(StringUtils.formatWithString(LanguageManager.getMainString("LoadingApp+Param"),
                                session.pendingAppId));
                        SessionCache.getInstance().remove(appStringId);
                        session.pendingRequest = null;
                        session.pendingAppId = "";
                        session.stopRequested = true;
                        session.popEntry();
                        return false;
                    }
                    String errString = subAction.validateApp(session, "");
                    if (errString.length() > 0) {
                        String[] messages = StringUtils.split(errString, '\n');
                        // Validation errors are added from the last line back to the first.
                        for (int i = StringUtils.lastIndex(messages, 0); i >= 0; i--) {
                            session.addMessage(messages[i]);
                        }
                        session.addMessage(StringUtils.formatWithString(LanguageManager.getMainString("ValidatingApp"), subAction.name));
                        SessionCache.getInstance().remove(appStringId);
                        session.pendingRequest = null;
                        session.pendingAppId = "";
                        session.stopRequested = true;
                        session.popEntry();
                        return false;
                    }
                    // Status 2 marks a freshly loaded action: it is stored in the cache only after
                    // preprocessing succeeds and removed again on an early failure.
                    loadStatus = 2;
                } else {
                    // A cached action brings its customer id back into the session, where the
                    // check below reads it.
                    session.customerId = subAction.customerId;
                    loadStatus = 0;
                }

                // A profile whose client id is "1" may run any application; any other profile must
                // match the application's customer id.
                if (!session.screenInput.getProfile().getClientId().equals("1") && !(session.screenInput.getProfile().getClientId().equals(session.customerId))) {
                    session.logger.trace(TraceCategory.Operations, "ApplicationExecute: User's CustomerID does not match application's CustomerID");
                    session.addMessage(LanguageManager.getMainString(("CustUserMismatch")));
                    SessionCache.getInstance().remove(appStringId);
                    session.pendingRequest = null;
                    session.pendingAppId = "";
                    session.stopRequested = true;
                    session.popEntry();
                    return false;
                }
                // Clearing the pending id before running makes a non-empty value after
                // executeItems mean a new sub-application request.
                session.pendingAppId = "";

                // Get the current runtime object.
                AppState previous = session.appState;
                // The caller's state is kept in previous (null for the root). beginEntry starts
                // the new entry that session.appState refers to from here on.
                session.beginEntry();
                session.appState.label = appStringId;
                session.appState.input = handle.getDescription();

                // Only the root application sets the root name and evaluates the description
                // override.
                if (previous == null) {
                    if (StringUtils.isEmpty(session.rootAppName)) {
                        session.rootAppName = appLabelBox.text;
                    } else {
                        appLabelBox.text = session.rootAppName;
                    }

                    // The override formula is evaluated against the session; an error drops a
                    // freshly loaded action from the cache and returns, leaving the entry for the
                    // finally block to pop.
                    if (!StringUtils.isEmpty(subAction.descOverride)) {
                        RefHolder sdr = new RefHolder();
                        Formula.parseReporting(session, subAction, subAction.descOverride, null, sdr);
                        int errCode = sdr.ref.evaluate(session);
                        if (errCode != 0) {
                            session.addMessage(StringUtils.formatWithString(LanguageManager.getString(0, "EvalOverDesc"),
                                    subAction.name));
                            if (loadStatus == 2) {
                                SessionCache.getInstance().remove(appStringId);
                            }
                            return false;
                        }
                        // The entry description joins the app name and the formula result, for
                        // example "Orders-North: ".
                        session.setEntryDescription(StringUtils.formatPlaceholders("{0}-{1}: ",
                                session.appName, sdr.ref.getString()));
                    }
                }

                // Initialize the object with session information.
                if (!subAction.preProcess(session)) {
                    session.addMessage(StringUtils.formatWithString(LanguageManager.getString(0, "PreProcessingApp"),
                            subAction.name));
                    if (loadStatus == 2) {
                        SessionCache.getInstance().remove(appStringId);
                    }
                    return false;
                }

                // Caching only after preprocessing succeeds means a restored action is one that
                // has passed validation and preprocessing at least once.
                if (loadStatus == 2) {
                    SessionCache.getInstance().store(appStringId, subAction, appLabelBox.text, newScriptId);
                }

                // A stop requested during preprocessing ends the run successfully after popping
                // the new entry.
                if (session.stopRequested) {
                    session.popEntry();
                    return true;
                }

                // Parameters are bound only when the application declares some; values go into the
                // new entry's attributes under the parameter ids.
                if (subAction.getParams().size() > 0) {
                    Map<String, String> params = handle.getParams();

                    AppState ar = session.appState;
                    if (previous == null) {
                        RefHolder formulaRef = new RefHolder();
                        // For the root application each value comes from the handle's parameter
                        // map by name, or else from the parameter's initial value. An empty value
                        // becomes "". Anything else is parsed and evaluated as a formula and
                        // stored by declared type: 1 string, 2 number, 3 date.
                        for (int i = 0; i < subAction.getParams().size(); i++) {
                            // Get the param name and data type.
                            subAction.getParamInfo(i, paramNameCopyBox,
                                    paramTypeCopyBox, paramInOutCopyBox);

                            // Locate the parameter value.
                            String parmValue;
                            // The handle's map wins over the declared initial value, so a caller
                            // of the root application can override any parameter.
                            if (null != params && params.containsKey(paramNameCopyBox.text)) {
                                parmValue = params.get(paramNameCopyBox.text);
                            } else {
                                parmValue = subAction.getParams().get(i).getValue();
                            }
                            // Parse the parameter from the command line.
                            if (StringUtils.isEmpty(parmValue)) {
                                ar.attributes.put(paramNameCopyBox.text, "");
                                continue;
                            }

                            // The parameter text is parsed against the sub-action, and an
                            // evaluation error stops the run with the text named in the message.
                            Formula.parse(subAction, parmValue, null, formulaRef);
                            int errCode = formulaRef.ref.evaluate(session);
                            if (errCode != 0) {
                                String[] messages = {parmValue};
                                session.addMessage(StringUtils.formatPlaceholders(LanguageManager.getString(0, "EvalParameterErr"),
                                        messages));
                                return false;
                            }

                            Formula parmFormula = formulaRef.ref;
                            switch (paramTypeCopyBox.count) {
                                case 1:
                                    ar.attributes.put(paramNameCopyBox.text, parmFormula.getString());
                                    session.logger.traceFormatted(TraceCategory.Application,
                                            "  Parameter %s received string %s", paramNameCopyBox.text, parmFormula.getString());
                                    break;
                                case 2:
                                    // A number parameter whose formula produced a string is
                                    // converted. For example, "42" gives 42.0 and "abc" gives NaN,
                                    // and NaN is stored rather than failing the run.
                                    String numberStringValue = parmFormula.getString();
                                    if (numberStringValue == null) {
                                        ar.attributes.put(paramNameCopyBox.text, parmFormula.getNumber());
                                        session.logger.traceFormatted(TraceCategory.Application,
                                                " Parameter %s received number %s", paramNameCopyBox.text, String.valueOf(parmFormula.getNumber()));
                                    } else if (!Double.isNaN(parseNumber(parmFormula.getString()))) {
                                        ar.attributes.put(paramNameCopyBox.text, parseNumber(parmFormula.getString()));
                                        session.logger.traceFormatted(TraceCategory.Application,
                                                " Parameter %s received number %s", paramNameCopyBox.text, parmFormula.getString());
                                    } else {
                                        ar.attributes.put(paramNameCopyBox.text, Double.NaN);
                                        session.logger.traceFormatted(TraceCategory.Application,
                                                " Parameter %s received number %s", paramNameCopyBox.text, "NAN");
                                    }
                                    break;
                                case 3:
                                    ar.attributes.put(paramNameCopyBox.text, parmFormula.getDate());
                                    session.logger.traceFormatted(TraceCategory.Application,
                                            "  Parameter %1$s received date %2$tm/%2$td/%2$tY", paramNameCopyBox.text,
                                            parmFormula.getDate());
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else {
                        // Take the parameter values from the calling CallSubappItem.
                        CallSubappItem callSubApp = (CallSubappItem) previous.payload;
                        for (int i = 0; i < subAction.getParams().size(); i++) {
                            // Get the param name and data type.
                            subAction.getParamInfo(i, paramNameCopyBox, paramTypeCopyBox, paramInOutCopyBox);
                            // The messages name the parameter, the call item and the calling
                            // action, which is held in action since the launch was detected.
                            if (!previous.handlers.containsKey(callSubApp.getId() + "+" + paramNameCopyBox.text)) {
                                String[] replacements = new String[]{paramNameCopyBox.text, callSubApp.getId(),
                                        action.name};
                                session.addMessage(StringUtils.formatPlaceholders(
                                        LanguageManager.getString(0, "MissingParam"), replacements));
                                session.popEntry();
                                return false;
                            }

                            Formula parmValue = previous.handlers.get(callSubApp.getId() + "+" + paramNameCopyBox.text);
                            if (parmValue.getType() != paramTypeCopyBox.count) {
                                String[] replacements = new String[]{paramNameCopyBox.text, callSubApp.getId(),
                                        action.name};
                                session.addMessage(StringUtils.formatPlaceholders(LanguageManager.getString(0, "ParamTypeMismatch"),
                                        replacements));
                                session.popEntry();
                                return false;
                            }

                            // An in/out parameter must name a caller variable that exists in the
                            // caller's attributes and is a VariableItem in the caller's action,
                            // because its value is written back there when the sub-application
                            // ends.
                            if (paramInOutCopyBox.flag) {
                                callSubApp.getParameter(paramNameCopyBox.text, callerVarNameBox);
                                if (!previous.attributes.containsKey(callerVarNameBox.text)) {
                                    String[] replacements = new String[]{callerVarNameBox.text, callSubApp.getId(),
                                            action.name};
                                    session.addMessage(StringUtils.formatPlaceholders(LanguageManager.getString(0,
                                            "ParamPassedNotIn"), replacements));
                                    session.popEntry();
                                    return false;
                                }

                                if (!(action.items.findById(callerVarNameBox.text) instanceof VariableItem)) {
                                    String[] replacements = new String[]{callerVarNameBox.text, callSubApp.getId(),
                                            action.name};
                                    session.addMessage(StringUtils.formatPlaceholders(LanguageManager.getString(0, "ParamPassedNotIn"),
                                            replacements));
                                    session.popEntry();
                                    return false;
                                }
                            }

                            switch (paramTypeCopyBox.count) {
                                case 1:
                                    // Values already evaluated by the caller are stored as is, by
                                    // declared type.
                                    ar.attributes.put(paramNameCopyBox.text, parmValue.getString());
                                    session.logger.traceFormatted(TraceCategory.Application,
                                            "  Parameter %s received string %s", paramNameCopyBox.text, parmValue.getString());
                                    break;
                                case 2:
                                    ar.attributes.put(paramNameCopyBox.text, parmValue.getNumber());
                                    session.logger.traceFormatted(TraceCategory.Application,
                                            "  Parameter %s received number %s", paramNameCopyBox.text, String.valueOf(parmValue.getNumber()));
                                    break;
                                case 3:
                                    ar.attributes.put(paramNameCopyBox.text, parmValue.getDate());
                                    session.logger.traceFormatted(TraceCategory.Application,
                                            "  Parameter %1$s received date %2$tm/%2$td/%2$tY", paramNameCopyBox.text,
                                            parmValue.getDate());
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }

                // Execute the current object.
                session.runPhase = 3;
                // Execution starts at the header's start item.
                session.appState.status = subAction.startId;

                // The inner loop resumes a caller after a sub-application returns (continue).
                // break hands a pending launch back to the outer loop, which loads the
                // sub-application.
                while (true) {
                    if (session.appState != null) {
                        // A failed run returns at once; the finally block pops the remaining
                        // entries and closes their tables.
                        if (!subAction.executeItems(session)) {
                            return false;
                        }

                        // Get the next step from the current object.
                        if (StringUtils.isEmpty(session.pendingAppId)) {
                            // No launch is pending, so the current application has finished.
                            AppState currentAppState = session.appState;

                            // Close any record sets opened by the sub application.
                            Enumeration attributeEnum = currentAppState.attributes.elements();
                            // Record sets held in the finished entry's attributes are closed
                            // before the entry is popped.
                            while (attributeEnum.hasMoreElements()) {
                                Object obj = attributeEnum.nextElement();
                                if (obj instanceof RecordSet) {
                                    RecordSet table = (RecordSet) obj;
                                    table.close(session);
                                }
                            }

                            session.popEntry();
                            // Without a wake request the flow continues: if a caller entry remains
                            // it resumes, otherwise the root has ended and all session tables are
                            // closed.
                            if (!session.wakeRequested) {
                                if (null != session.appState) {
                                    // The subapp is finished, so return the field values to the invoking application.
                                    session.logger.trace(TraceCategory.Application, "Leaving subapplication");
                                    // The caller's action is fetched from the cache by the label
                                    // of its entry, which is now the current one.
                                    action = SessionCache.getInstance().getEntryValue(session.appState.label);
                                    // Each in/out parameter's final value is copied into the
                                    // caller variable named by the call item, unless a stop was
                                    // requested.
                                    if (!session.stopRequested && subAction.getParams().size() > 0) {
                                        CallSubappItem callItem = (CallSubappItem) session.appState.payload;
                                        for (int i = 0; i < subAction.getParams().size(); i++) {
                                            // Get the param name and data type.
                                            subAction.getParamInfo(i, paramNameCopyBox, paramTypeCopyBox, paramInOutCopyBox);

                                            if (paramInOutCopyBox.flag) {
                                                callItem.getParameter(paramNameCopyBox.text, callerVarNameBox);
                                                session.appState.attributes.put(callerVarNameBox.text, currentAppState.attributes.get(paramNameCopyBox.text));
                                                if (session.logger.isCategoryActive(TraceCategory.Application)) {
                                                    Object data = currentAppState.attributes.get(paramNameCopyBox.text);
                                                    logParamValue(paramNameCopyBox.text, callerVarNameBox.text, data, session);
                                                }
                                            }
                                        }
                                    }
                                    // The caller's call item picks its next step through
                                    // selectConnector; its payload is then cleared so the next
                                    // launch starts fresh.
                                    CallSubappItem callSubAppEvent = (CallSubappItem) session.appState.payload;
                                    if (null != callSubAppEvent) {
                                        callSubAppEvent.selectConnector(session);
                                    }
                                    session.appState.payload = null;
                                    subAction = action;
                                } else {
                                    // The root application has ended: every session-wide table is
                                    // closed and the map is emptied.
                                    Enumeration<RecordSet> tableEnum = session.recordSets.elements();
                                    while (tableEnum.hasMoreElements()) {
                                        RecordSet table = tableEnum.nextElement();
                                        table.close(session);
                                    }
                                    session.recordSets.clear();
                                }

                                // The finished application's cache entry is touched so it stays
                                // current.
                                SessionCache.getInstance().touch(currentAppState.label);
                                continue;
                            }
                            // A wake request discards the state instead of resuming a caller; the
                            // stop flag set with it ends the run below.
                            session.appState = null;
                        } else {
                            // Launching a sub-application: build its cache key.
                            StringBuilder sb = new StringBuilder();
                            // The sub-application's cache key joins app name, promotion level,
                            // environment and version with '+', plus the handle details when
                            // present, then the run mode directly followed by the pending id. For
                            // example, Orders, P, E, 3, no details, mode r and Sub1 give
                            // "Orders+P+E+3+rSub1".
                            if (StringUtils.isEmpty(handle.getDetails())) {
                                sb.append(session.appName).append('+').append(session.format).append('+')
                                        .append(session.defaultValue).append('+').append(session.unit).append('+')
                                        .append(session.runMode).append(session.pendingAppId);
                            } else {
                                sb.append(session.appName).append('+').append(session.format).append('+')
                                        .append(session.defaultValue).append('+').append(session.unit).append('+')
                                        .append(handle.getDetails()).append('+').append(session.runMode).append(session.pendingAppId);
                            }
                            appStringId = sb.toString();
                            session.logger.traceFormatted(TraceCategory.Application,
                                    "Launching subapplication %s version %s", session.pendingAppId, session.version);
                            // The launching action is kept so the sub-application's parameter
                            // checks and messages can refer to its caller.
                            action = subAction;
                        }
                    }
                    // A stop ends the run successfully; otherwise break returns to the outer loop,
                    // which loads a pending sub-application or ends when none is pending.
                    if (session.stopRequested) {
                        return true;
                    }
                    break;
                }
            }

            return true;
        } finally {
            //
            // Close out any objects associated with the application state.
            //
            while (session.appState != null) {
                // Runs on every exit, including a normal one. Any entries still open are popped
                // with a message naming each one, and their record sets are closed.
                session.addMessage(StringUtils.formatWithString(LanguageManager.getString(0, "RunningApp"),
                        session.appState.defaultText));
                AppState ar = session.appState;
                session.popEntry();
                Enumeration attributeEnum = ar.attributes.elements();
                while (attributeEnum.hasMoreElements()) {
                    Object obj = attributeEnum.nextElement();
                    if (obj instanceof RecordSet) {
                        RecordSet table = (RecordSet) obj;
                        table.close(session);
                    }
                }
            }

            // Forcibly close out any objects initialized on behalf of the application.
            Enumeration<RecordSet> tableEnum = session.recordSets.elements();
            // Session-wide tables, such as those registered for table items, are closed and
            // removed.
            while (tableEnum.hasMoreElements()) {
                RecordSet table = tableEnum.nextElement();
                table.close(session);
            }
            session.recordSets.clear();

            // Save error messages to disk.
            if (session.errorLogEnabled) {
                // Error messages are saved to disk only when the session enables it.
                session.flushErrorLog();
            }

            // Run state and run phase are reset so the next run starts clean.
            session.clearRunState();
            session.runPhase = 0;
        }
    }

    /**
     * Enables every control event whose "<control id>_<event name>" appears in allReferences,
     * recursing into containers, so control btnOk with event Click needs "btnOk_Click".
     */
    private static void markReferencedFields(UserAction actionObject, List<BaseControl> controls, ArrayList<String> allReferences) {
        for (int i = 0; i < controls.size(); ++i) {
            BaseControl control = controls.get(i);
            for (int j = 0; j < control.events.size(); ++j) {
                EventDef event = control.events.get(j);
                String eventName = control.id.concat("_").concat(event.name);
                for (String ref : allReferences) {
                    if (!StringUtils.isEmpty(ref) && ref.equals(eventName)) {
                        event.enabled = true;
                    }
                }
            }

            if (control instanceof ControlContainer) {
                ControlContainer container = (ControlContainer) control;
                markReferencedFields(actionObject, container.getChildren(), allReferences);
            }
        }
    }

    /**
     * In run mode 'r' the pending app id is looked up by name among the handle form's download
     * items, and the matching item's value is returned; any other mode or no match gives null.
     */
    private static String resolveSubAppId(SessionHandle handle, ClientSession session) {
        char runMode = session.runMode;
        if (runMode == 'r') {
            ArrayList<AppDownloadItem> downloadItems = handle.getForm().getItems();
            if (null != downloadItems && downloadItems.size() > 0) {
                for (AppDownloadItem appDownloadItem : downloadItems) {
                    if (appDownloadItem.getName().equals(session.pendingAppId)) {
                        return appDownloadItem.getValue();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Index i refers to the list built by getParams, ParameterItems only and in item order. Out of
     * range fills the boxes with "", 0 and false and returns false.
     */
    private boolean getParamInfo(int index, StringBox paramName, IntBox dataType, BooleanHolder direction) {
        ParameterItem param = null;
        if (index >= 0 && index < getParams().size()) {
            param = getParams().get(index);
        }

        if (param == null) {
            paramName.text = "";
            dataType.count = 0;
            direction.flag = false;
            return false;
        } else {
            paramName.text = param.getId();
            dataType.count = param.dataType;
            direction.flag = param.inOut;
            return true;
        }
    }

    private static boolean containsItemId(ItemList items, String id) {
        int index = items.indexOfId(id);
        return index >= 0;
    }

    /**
     * Builds a UserAction from the handle's pending lines, which form blocks separated by empty
     * lines, each line being a type code followed by "code:value" parameters. At the root level
     * (no root name yet) it reads the first app or script header and the items after it. A
     * sub-application instead skips whole blocks until a header matches app and the run mode.
     * Subroutine ids collected during the read enable events, and a business rule may load
     * decision table lines. Any parse or item failure returns null after adding messages.
     */
    public static UserAction loadApp(ClientSession session, SessionHandle handle, String app, String key,
                                     StringBuffer prefixTempText) {
        int lineCount = handle.pending.size();
        UserAction action = null;
        AppElement item = null;
        String itemType;
        String itemId = "";
        String itemDesc = "";
        int rootAppDetected = 0;
        String line;
        int ix;
        ArrayList<String> parmList = null;
        ArrayList<String> allReferences = new ArrayList<>();
        EventDef refFld;

        // Localized prefixes are used only when the "AppType_App" string exists; at the root level
        // its absence stops loading.
        boolean useLanguage2 = !StringUtils.isEmpty(LanguageManager.getMainString("AppType_App"));
        boolean scriptLevel = false;
        // An empty root name marks the root application; its name comes from the handle and the
        // message prefix starts empty.
        if (StringUtils.isEmpty(session.rootAppName)) {
            prefixTempText.setLength(0);
            if (useLanguage2) {
                session.rootAppName = handle.getMinimum();
            } else {
                session.addMessage(StringUtils.formatWithString("Language strings are not current.  Missing string ID '{0}'.",
                        "AppType_App"));
                return null;
            }
            scriptLevel = true;
        } else {
            // For a sub-application the prefix names it, so validation messages show which
            // sub-application they concern.
            if (useLanguage2) {
                prefixTempText.append(StringUtils.formatPlaceholders("{0} {1}: ",
                        LanguageManager.getMainString("AppType_App"), app));
            } else {
                prefixTempText.append(StringUtils.formatWithString("Subapplication {0}: ",
                        app));
            }
        }

        // itemsInScope counts app or script headers seen: steps are created only while it is 1,
        // and a second header ends a sub-application's read.
        int itemsInScope = 0;
        boolean startMatched = false;
        boolean skipToNext = false;
        int cmntItemCount = 0;
        for (int lineNo = 0; lineNo < lineCount; ++lineNo) {
            line = handle.pending.get(lineNo);
            // A first line that starts with neither "app" nor "script" is decrypted with the
            // helper's static key before parsing.
            if (lineNo + 1 == 1 && !line.startsWith("app") && !line.startsWith("script")) {
                line = EncryptionHelper.decryptAes(line, EncryptionHelper.buildStaticKey());
            }
            // An empty line ends a block, which also ends any skipping.
            if (StringUtils.isEmpty(line)) {
                if (skipToNext) {
                    skipToNext = false;
                }
                continue;
            } else {
                if (skipToNext) {
                    // Skip the following lines up to the next empty line.
                    ix = 0;
                    // Skipping reads ahead to the next empty line, or "" at the end. lineNo is
                    // then set so the loop's increment lands on that empty line, which clears
                    // skipToNext.
                    while (!StringUtils.isEmpty(line)) {
                        line = lineNo + 1 + ix < lineCount ? handle.pending.get(lineNo + 1 + ix) : "";
                        ++ix;
                    }
                    lineNo = lineNo + ix - 1;
                    continue;
                }
            }

            try {
                // A line with an unclosed quote stops the load with the line quoted in the
                // message.
                parmList = splitQuoted(line, ',');
            } catch (Exception ex) {
                session.addMessage(ex.getMessage());
                session.addMessage(StringUtils.formatWithString(LanguageManager.getString(0, "ParsingAppLine"), line));
                return null;
            }

            // Lines with only a type code and no parameters are ignored.
            if (parmList.size() < 2) {
                continue;
            }

            // The type code is removed so parmList holds only "code:value" parameters for the item
            // parsers.
            itemType = parmList.get(0);
            parmList.remove(0);

            // After the root header has been read, the next app, script, form, wire or rule line
            // ends the root's items.
            if (scriptLevel && rootAppDetected == 1 && (itemType.equals("app") || itemType.equals("script") || itemType.equals("form") || itemType.equals("wire") || itemType.equals("rule"))) {
                break;
            }

            if (!scriptLevel && rootAppDetected == 0) {
                // Until its header is found, a sub-application skips any block whose first line
                // does not match and always skips the file's first line.
                if (!isStartItemFor(app, session.runMode, parmList) || lineNo + 1 == 1) {
                    startMatched = false;
                    skipToNext = true;
                    continue;
                }
                startMatched = true;
            }

            if (itemType.equals("app") || itemType.equals("script")) {
                if (itemsInScope == 0) {
                    if (scriptLevel) {
                        // The root header builds the action; its app id is then replaced by the
                        // requested id.
                        action = parseAppDefinition(session, parmList);
                        session.currentAction = action;
                        if (null == action) {
                            session.addMessage(LanguageManager.getMainString("AppObjNotBuilt"));
                            return null;
                        }
                        action.appId = app;
                        rootAppDetected = 1;
                    } else {
                        if (startMatched) {
                            action = parseAppDefinition(session, parmList);
                            if (null != action) {
                                // A sub-application copies the metrics option of the session's
                                // current action.
                                action.platformMetricOption = session.currentAction.platformMetricOption;
                            }
                            rootAppDetected = 1;
                        } else {
                            startMatched = true;
                        }

                        // A header that failed to parse, or whose id is not exactly app, is
                        // discarded and its block skipped.
                        if (null == action || !action.getAppId().equals(app)) {
                            action = null;
                            if (scriptLevel) {
                                startMatched = false;
                            }
                            skipToNext = true;

                            continue;
                        }
                    }
                }
                itemsInScope++;
            } else {
                // Comments get sequential ids "cmnt_0", "cmnt_1" and so on, keeping the line text
                // after its first five characters. A failure to register one is reported without
                // stopping the load.
                if (itemType.equals("cmnt")) {
                    if (itemsInScope == 1) {

                        try {
                            itemId = "cmnt_" + String.valueOf(cmntItemCount);
                            if (line.length() == 4) {
                                action.registerItem(new CommentItem(itemId, ""), key);
                            } else {
                                action.registerItem(new CommentItem(itemId, line.substring(5)), key);
                            }

                            ++cmntItemCount;
                        } catch (Exception ex) {
                            session.addMessage(ex.toString());
                            session.addMessage(StringUtils.formatWithString(
                                    LanguageManager.getMainString("LoadingItem"), itemId));
                        }
                    }
                } else {
                    if (itemType.equals("more")) {
                        if (itemsInScope == 1) {
                            // A "more" line adds parameters to the most recently created item.
                            item.parseMoreParams(session, parmList);
                        }
                    } else if (itemsInScope == 1) {
                        // The first id and the first desc on the line are used, with desc
                        // unquoted. The scan stops at the first other parameter once both are
                        // known.
                        itemId = "";
                        itemDesc = "";
                        for (int i = 0; i < parmList.size(); ++i) {
                            String parm = parmList.get(i);
                            ix = parm.indexOf(':');
                            if (ix <= -1)
                                continue;

                            String code = parm.substring(0, ix);
                            if (code.equals("id")) {
                                if (StringUtils.isEmpty(itemId)) {
                                    itemId = parm.substring(ix + 1);
                                }
                                continue;
                            } else if (code.equals("desc")) {
                                if (StringUtils.isEmpty(itemDesc)) {
                                    itemDesc = unquote(parm.substring(ix + 1));
                                }
                                continue;
                            }

                            if (StringUtils.isEmpty(itemId)) {
                                continue;
                            }

                            if (StringUtils.isEmpty(itemDesc)) {
                                continue;
                            }

                            break;
                        }

                        // Every step line must carry an id; without one the whole load fails.
                        if (StringUtils.isEmpty(itemId)) {
                            session.addMessage(StringUtils.formatWithString(
                                    LanguageManager.getMainString("ItemIDMissing"), line));
                            return null;
                        }

                        AppElement created;
                        try {
                            // createItem catches its own exceptions; this catch covers anything it
                            // lets through.
                            created = createItem(action, itemType, itemId, itemDesc, key, useLanguage2, allReferences,
                                    prefixTempText);
                        } catch (Exception ex) {
                            session.addMessage(ex.toString());
                            session.addMessage(StringUtils.formatWithString(
                                    LanguageManager.getMainString("LoadingItem"), itemId));
                            return null;
                        }

                        // An unknown type code gives null, so the line is skipped and later "more"
                        // lines still go to the previous item.
                        if (created != null) {
                            if (!created.parseParams(session, parmList)) {
                                session.addMessage(StringUtils.formatWithString(
                                        LanguageManager.getMainString("LoadingItem"), itemId));
                                return null;
                            }
                            item = created;
                        }
                    }
                }
            }

            // For a sub-application, reaching a second header ends the read.
            if (scriptLevel == false && itemsInScope == 2) {
                // Exit the loop immediately after reading both the app and first item.
                break;
            }
        }

        if (action != null) {
            // A wire's load handle is enabled by a subroutine named "Wire_Load" or
            // "Wire_Load_<wire id>", and the matching name is kept as the wire's label.
            if (null != action.currentWire) {
                if (allReferences.size() > 0) {
                    refFld = action.currentWire.loadHandle;
                    for (String ref : allReferences) {
                        if (ref.equals("Wire_Load")) {
                            refFld.enabled = true;
                            action.currentWire.wireLabel = "Wire_Load";
                        } else if (ref.equals("Wire_Load_" + action.currentWire.getWireId())) {
                            refFld.enabled = true;
                            action.currentWire.wireLabel = "Wire_Load_" + action.currentWire.getWireId();
                        }
                    }
                }
            }

            if (null != action.currentForm) {
                if (allReferences.size() > 0) {
                    // A form event is enabled by a subroutine named "<form id>_<event name>";
                    // controls are then matched the same way.
                    for (int i = 0; i < action.currentForm.events.size(); ++i) {
                        refFld = action.currentForm.events.get(i);
                        for (String ref : allReferences) {
                            if (ref.equals(action.currentForm.getId() + "_" + refFld.name) && !StringUtils.isEmpty(ref)) {
                                refFld.enabled = true;
                            }
                        }
                    }

                    markReferencedFields(action, action.currentForm.getControls(), allReferences);
                }
            }

            // Load BusinessRule DecisionTable
            if (null != action.currentRule) {
                // A decision table is read from the download item whose name is this app's id, and
                // only when the application loader reports it cached. Its lines are added to the
                // same action, and a failure is only logged, so the action is still returned.
                ArrayList<AppDownloadItem> downloadItems = handle.getForm().getItems();
                if (null != downloadItems && downloadItems.size() > 0) {
                    AppDownloadItem appDownloadItem = handle.getForm().findItem(action.appId);
                    if (null != appDownloadItem) {
                        ArrayList<String> tableData = new ArrayList<>();
                        // Try to open and read the attachment.
                        if (ServiceRegistry.applicationLoader.isApplicationCached(session, appDownloadItem, tableData)) {
                            if (!loadItemLines(session, tableData, key, action, app, allReferences, prefixTempText)) {
                                ServiceRegistry.logger.logError(1, String.format(Locale.US, "Failed to load Decision Table %s ",
                                        appDownloadItem.getLabel()), null);
                            }
                        }

                    }
                }
            }
        }

        return action;
    }

    /**
     * Adds every line of a decision table to action as an item, with no blocks or header, using
     * the same item types as loadApp and non-localized prefixes. Comments get their own "cmnt_"
     * numbering and "more" lines extend the last created item. The first line that fails to split,
     * lacks an id or fails its parameter parse returns false.
     */
    private static boolean loadItemLines(ClientSession session, ArrayList<String> tableLines, String key, UserAction action, String app, ArrayList<String> allReferences, StringBuffer prefixTempText) {
        String line = null;
        ArrayList<String> parmList;
        int lineNo = 0, i, ix;
        int lineCount = tableLines.size();
        String itemId = "";
        String itemType;
        int cmntItemCount = 0;
        String itemDesc = "";
        AppElement item = null;
        for (; lineNo < lineCount; ++lineNo) {
            try {
                // get the line and break into parts.
                line = tableLines.get(lineNo);
                parmList = splitQuoted(line, ',');
            } catch (Exception e) {
                session.addMessage(e.getMessage());
                session.addMessage(StringUtils.formatWithString(LanguageManager.getString(0, "ParsingAppLine"), line));
                return false;
            }

            itemType = parmList.get(0);
            if (itemType.equals("cmnt")) {
                try {
                    itemId = "cmnt_" + String.valueOf(cmntItemCount);

                    if (line.length() == 4) {
                        action.registerItem(new CommentItem(itemId, ""), key);
                    } else {
                        action.registerItem(new CommentItem(itemId, line.substring(5)), key);
                    }

                    ++cmntItemCount;
                } catch (Exception e) {
                    session.addMessage(e.toString());
                    session.addMessage(StringUtils.formatWithString(LanguageManager.getMainString("LoadingItem"), itemId));
                }
            } else if (itemType.equals("more")) {
                item.parseMoreParams(session, parmList);

                continue;
            } else {
                for (i = 0; i < parmList.size(); ++i) {
                    String parm = parmList.get(i);
                    // Unlike loadApp, later id and desc parameters replace earlier ones until a
                    // different parameter is met after both are set.
                    ix = parm.indexOf(':');
                    if (ix > -1) {
                        String code = parm.substring(0, ix);
                        if (code.equals("id")) {
                            itemId = parm.substring(ix + 1);
                        } else if (code.equals("desc")) {
                            itemDesc = unquote(parm.substring(ix + 1));
                        } else if (!StringUtils.isEmpty(itemId) && !StringUtils.isEmpty(itemDesc)) {
                            break;
                        }
                    }
                }

                if (StringUtils.isEmpty(itemId)) {
                    session.addMessage(StringUtils.formatWithString(LanguageManager.getMainString("ItemIDMissing"), line));
                    return false;
                }

                AppElement created;
                try {
                    created = createItem(action, itemType, itemId, itemDesc, key, false, allReferences, prefixTempText);
                } catch (Exception e) {
                    session.addMessage(e.toString());
                    session.addMessage(StringUtils.formatWithString(LanguageManager.getMainString("LoadingItem"), itemId));
                    return false;
                }

                if (created != null) {
                    if (!created.parseParams(session, parmList)) {
                        session.addMessage(StringUtils.formatWithString(LanguageManager.getMainString("LoadingItem"), itemId));
                        return false;
                    }
                    item = created;
                }
            }

        }

        return true;
    }

    // Setters for App Attributes
    public void setName(String name) {
        // Logged at level 2 through logError, the level this class uses for informational
        // messages.
        ServiceRegistry.logger.logError(2, String.format("Setting applicatiion Name as %s", name), null);
        this.name = name;
    }

    public void setDescription(String description) {
        ServiceRegistry.logger.logError(2, String.format("Setting applicatiion Description as %s", description), null);
        this.description = description;
    }

    //Validate Complete Application
    public String validateApp(ClientSession pSession, String prefix) {
        // Returns all errors joined by line breaks; an empty string means the application is
        // valid, which is what runApplication checks.
        RefHolder formulaRef;
        IntCounter formulaResultType = new IntCounter();
        IntBox errorStart = new IntBox();
        IntBox errorLength = new IntBox();
        StringBuilder itemErrorLines = new StringBuilder();
        StringBuilder errorLines = new StringBuilder();

        // The kind word in messages is the localized application word, or the first word of prefix
        // when one is given.
        String prefixTempText = StringUtils.isEmpty(prefix) ?
                LanguageManager.getMainStringOrDefault("AppType_App", "Application") : StringUtils.split(prefix, ' ')[0];
        int rootItems = 0;
        AppElement element;
        ArrayList<StartItem> startItems = new ArrayList<>();
        ArrayList<FormScreen> formScreenItems = new ArrayList<>();
        ArrayList<ParameterItem> parameterItems = new ArrayList<>();
        ArrayList<Wire> wireItems = new ArrayList<>();
        ArrayList<BusinessRuleItem> brItems = new ArrayList<>();
        rootItems = this.items.size();

        // Collect the start, form, parameter, wire and business rule items.
        for (int i = 0; i < rootItems; ++i) {
            // Start, form, parameter, wire and business rule items are collected first because the
            // checks that follow depend on their counts.
            if (this.items.elementAt(i) instanceof StartItem) {
                startItems.add((StartItem) this.items.elementAt(i));
            } else if (this.items.elementAt(i) instanceof FormScreen) {
                formScreenItems.add((FormScreen) this.items.elementAt(i));
            } else if (this.items.elementAt(i) instanceof ParameterItem) {
                parameterItems.add((ParameterItem) this.items.elementAt(i));
            } else if (this.items.elementAt(i) instanceof Wire) {
                wireItems.add((Wire) this.items.elementAt(i));
            } else if (this.items.elementAt(i) instanceof BusinessRuleItem) {
                brItems.add((BusinessRuleItem) this.items.elementAt(i));
            }
        }

        // Either one Start or 1 Form
        if (startItems.size() == 0) {
            // With no StartItem there must be at least one form, wire or rule. The first form then
            // becomes currentForm and its id goes through validateItemRef; failing that, the first
            // wire becomes currentWire.
            boolean inValidFormData = true;
            if (formScreenItems.size() == 1 && wireItems.size() == 1 && brItems.size() == -1) {
                inValidFormData = false;
            }
            if (formScreenItems.size() == 0 && wireItems.size() == 0 && brItems.size() == 0) {
                // There is no Start, Form, Wire or business rule item.
                errorLines.append(LanguageManager.getMainString("ValidErr_StartItemMissing"));
            } else if (!inValidFormData) {
                errorLines.append(LanguageManager.getMainString("ValidErr_FormItemCountWrong"));
            } else if (formScreenItems.size() > 0) {
                // Record the root Form.
                currentForm = formScreenItems.get(0);

                // Make sure it has a matching StartControl.
                validateItemRef(this, itemErrorLines, prefix, "",
                        prefixTempText, name, currentForm.getId(), LanguageManager.getMainString("NextItem_Form"), 0);
            } else if (wireItems.size() > 0) {
                // Record the root wire.
                currentWire = wireItems.get(0);
            }
        } else if (startItems.size() != 1) {
            // More than one StartItem, or a StartItem together with any form, is an error; a
            // single StartItem has its id checked with validateItemRef.
            errorLines.append(LanguageManager.getMainString("ValidErr_StartItemCountWrong"));
        } else if (formScreenItems.size() != 0) {
            errorLines.append(LanguageManager.getMainString("ValidErr_StartAndFormItemsPresent"));
        } else {
            element = startItems.get(0);

            validateItemRef(this, itemErrorLines, prefix, "", prefixTempText,
                    name, element.getId(), LanguageManager.getMainString("NextItem_Start"), 0);
        }

        // Validate the description override formula, if any.
        if (null != descOverride && descOverride.length() > 0) {
            // The description override must parse and yield a string (type 1); a parse error shows
            // the failing span.
            int code = Formula.parseWithCount(this, descOverride, null, formulaResultType, errorStart, errorLength);
            if (code != 0) {
                if (errorLines.length() > 0) {
                    errorLines.append('\n');
                }
                errorLines.append(formulaErrorMessage(code, descOverride,
                        LanguageManager.getMainString("FormulaAppDescOverride"), errorStart.count, errorLength.count));
            } else if (formulaResultType.counter != 1) {
                if (errorLines.length() > 0) {
                    errorLines.append('\n');
                }
                String[] translations = new String[] {
                        LanguageManager.getMainString("FormulaAppDescOverride"),
                        LanguageManager.getMainString("TypeString")};
                errorLines.append(StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"),
                        translations));
            }
        }

        // Concatenate errors from the item-reference validation.
        if (itemErrorLines.length() > 0) {
            // Reference errors collected so far follow the structural errors, and the buffer is
            // emptied for reuse.
            if (errorLines.length() > 0) {
                errorLines.append('\n');
            }
            errorLines.append(itemErrorLines.toString());
            itemErrorLines.setLength(0);
        }

        // Check parameter formulas.
        formulaRef = new RefHolder();
        // Each parameter's initial value must parse and yield the declared type. The mismatch
        // message names the expected type: 1 string, 2 number, 3 date.
        for (ParameterItem parameterElement : parameterItems) {
            if (!StringUtils.isEmpty(parameterElement.getValue())) {
                int code = Formula.parseInternal(this, parameterElement.getValue(), null, formulaRef, errorStart, errorLength);
                if (code != 0) {
                    appendValidationError(errorLines, prefix, "", ParameterItem.kindName(), null,
                            LanguageManager.getMainString(ParameterItem.kindName() + ": FormulaBody"));
                } else {
                    if (formulaRef.ref.getType() != parameterElement.dataType) {
                        String dataTypeName = "";
                        switch (parameterElement.dataType) {
                            case 3:
                                dataTypeName = LanguageManager.getMainString("TypeDate");
                                break;
                            case 2:
                                dataTypeName = LanguageManager.getMainString("TypeNumber");
                                break;
                            case 1:
                                dataTypeName = LanguageManager.getMainString("TypeString");
                                break;
                            default:
                                break;
                        }
                        String[] translations = new String[] {
                                LanguageManager.getMainString("FormulaInitialValue"),
                                dataTypeName};
                        appendValidationError(errorLines, prefix, "", ParameterItem.kindName(), null,
                                StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"),
                                        translations));
                    }
                }
            }
        }

        try {
            String message;
            // Set the level of each item -- the number of preceding SubroutineStep items.
            int level = 0;
            // Each item's level is the count of SubroutineStep items before it, and subroutine
            // steps are not given a level here. For example, [Start, A, Sub1, B, Sub2, C] puts
            // Start and A at 0, B at 1 and C at 2.
            for (int i = 0; i < items.size(); ++i) {
                element = items.elementAt(i);
                if (element instanceof SubroutineStep)
                    ++level;
                else
                    element.setLevel(level);
            }

            // Validate each item.
            level = 0;
            // The second pass counts levels the same way, so getValidationMessages gets the level
            // of the subroutine the item belongs to.
            for (int i = 0; i < items.size(); ++i) {
                String referencedId;
                element = items.elementAt(i);
                referencedId = element.getId();
                if (element instanceof SubroutineStep) {
                    ++level;
                }

                try {
                    if (!StringUtils.isEmpty(referencedId)) {
                        // Ids may use only letters, digits, '_', '*' and '-'. The first bad
                        // character reports the item once, so "btn.ok" fails at the dot; an empty
                        // id is reported too.
                        for (int k = 0; k < referencedId.length(); ++k) {
                            char ch = referencedId.charAt(k);

                            if (!Character.isLetter(ch) &&
                                    !Character.isDigit(ch) &&
                                    ch != '_' &&
                                    ch != '*' &&
                                    ch != '-') {
                                appendValidationError(itemErrorLines, prefix, "", element.getName(), referencedId,
                                        LanguageManager.getMainString("ValidErr_InvalidItemID"));
                                if (errorLines.length() > 0) {
                                    errorLines.append('\n');
                                }
                                errorLines.append(itemErrorLines.toString());
                                itemErrorLines.setLength(0);
                                break;
                            }
                        }
                    } else {
                        appendValidationError(itemErrorLines, prefix, "", element.getName(), "",
                                LanguageManager.getMainString("ValidErr_InvalidItemID"));
                        if (errorLines.length() > 0) {
                            errorLines.append('\n');
                        }
                        errorLines.append(itemErrorLines.toString());
                        itemErrorLines.setLength(0);
                    }

                    // Each item adds its own checks, such as item references and formulas, at its
                    // level.
                    message = element.getValidationMessages(this, prefix, "", level);
                    if (null != message && message.length() > 0) {
                        if (errorLines.length() > 0) {
                            errorLines.append('\n');
                        }
                        errorLines.append(message);
                    }
                } catch (Exception ex) {
                    // An exception while checking one item is reported with the app id and item
                    // id, and the loop goes on to the next item.
                    ex.printStackTrace();
                    if (errorLines.length() > 0)
                        errorLines.append('\n');
                    errorLines.append(StringUtils.formatPlaceholders("{0}{1}", prefix, ex.getMessage()));
                    String[] messages = new String[]{prefixTempText, prefix, this.appId, referencedId};
                    errorLines.append(StringUtils.formatPlaceholders(LanguageManager.getMainString("ExceptionValidating"),
                            messages));
                }
            }
        } catch (Exception e) {
            // Anything thrown outside the per-item checks ends validation with a message naming
            // the application.
            if (errorLines.length() > 0)
                errorLines.append('\n');
            errorLines.append(e.getMessage());
            errorLines.append('\n');
            errorLines.append(StringUtils.formatWithString(LanguageManager.getString(0,
                    "ExcptOnAppValidate"), this.name));
        }

        return errorLines.toString();
    }


    //Helper API's for ItemList
    public void addItem(AppElement item) throws Exception {
        // Duplicate ids throw. Unlike registerItem there is no design-mode exception and the cache
        // count is not updated.
        if (indexOfItem(item.getId()) >= 0) {
            throw new Exception("Cannot add an item with a duplicate id.");
        } else {
            this.items.addElement(item);
        }
    }

    // Getters
    public String getName() {
        return this.name;
    }

    public String getDescription() {
        return this.description;
    }

    public String getAppId() {
        return this.appId;
    }

    /**
     * A new list is built on every call, in item order; addAppParam keeps parameters at the front
     * of the item list.
     */
    public ArrayList<ParameterItem> getParams() {
        int count = this.items.size();
        ArrayList<ParameterItem> params = new ArrayList<ParameterItem>();
        for (int i = 0; i < count; i++) {
            if (this.items.elementAt(i) instanceof ParameterItem)
                params.add((ParameterItem) this.items.elementAt(i));
        }
        return params;
    }

    /**
     * Linear search comparing ids exactly; -1 means no item has that id.
     */
    public int indexOfItem(String id) {
        int count = this.items.size();
        for (int i = 0; i < count; i++) {
            if (this.items.elementAt(i).getId().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    //Inserts an item at the given index
    public void insertItem(int index, AppElement item) {
        this.items.insertElementAt(item, index);
    }


    /**
     * Creates the session objects for every item, in list order, in the current entry, so
     * runApplication calls it after beginEntry. The entry's default text is the app id up to the
     * first '+'. The first item that fails adds a message naming it and returns false. A stop
     * request returns true at once, leaving later items unloaded.
     */
    public boolean preProcess(ClientSession pSession) {
        pSession.runPhase = 2;
        boolean value = false;

        int ix = appId.indexOf('+');
        if (ix == -1) {
            pSession.appState.defaultText = appId;
        } else {
            pSession.appState.defaultText = appId.substring(0, ix);
        }

        try {
            for (int i = 0; i < this.items.size(); ++i) {
                if (!loadItemIntoSession(pSession, i, 0, -1)) {
                    AppElement item = this.items.getItem(i);
                    String[] replacements = new String[]{item.getName(), item.getId()};
                    pSession.addMessage(StringUtils.formatPlaceholders(
                            LanguageManager.getString(0, "ProcessingItem"), replacements));
                    return value;
                }

                if (pSession.stopRequested) {
                    return true;
                }
            }

            return true;
        } catch (Exception ex) {
            pSession.addMessage(ex.getMessage());
            pSession.addMessage(StringUtils.formatWithString(
                    LanguageManager.getString(0, "ExcptOnLoadApp"), this.name));
        }

        return value;
    }
}
