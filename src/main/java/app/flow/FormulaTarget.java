/*
 * Evaluates a formula and writes the result to a target named by a dotted string: a system
 * variable, a control or form property, an input field, a variable, or a field or whole record of
 * a data source. validate checks the target and the formula ahead of time, compiles the formula
 * into compiledFormula, and records in referencesControl whether a control, a form property or a
 * current value is involved. assignValue reuses that compiled formula and compiles it itself only
 * when none exists, then evaluates it and dispatches on the kind of target. createAnimator
 * evaluates the same compiled formula without compiling it, so it depends on an earlier validate
 * or assignValue call.
 */
package app.flow;

import android.animation.Animator;

import com.brinetia.mobileclient.ui.presenter.Presenter;

import app.controls.PropertyDef;
import flow.UserAction;
import app.dialog.FormPanel;
import app.language.LanguageManager;
import formula.Formula;
import formula.Formula2;
import formula.FormulaEvaluator;
import formula.FormulaPartItem;
import formula.SystemVariable;
import formula.VariableKind;
import java.util.ArrayList;
import session.ClientSession;
import util.DateUtils;
import util.IntBox;
import util.ItemHolder;
import util.RefHolder;
import util.SessionHolder;
import util.StringBox;
import util.StringBoxHolder;
import util.StringUtils;

/**
 * The target and formula strings are trimmed in place and written back by the methods below, so
 * the stored text changes the first time any of them runs.
 */
public final class FormulaTarget {

    /**
     * Passed as the source name to every validation error; nothing in this class changes it from
     * the empty string.
     */
    private String sourceName = "";
    /**
     * Holds an item id, optionally followed by a dot and a field or property name, or a
     * system-variable reference marked with '@'.
     */
    protected String target = "";

    /**
     * Formula source text; validate trims it and stores it back before compiling it.
     */
    protected String formula = "";
    /**
     * Caches the compiled formula. A null ref means it has not been compiled yet, or compiling
     * failed, and assignValue checks for exactly that before it evaluates.
     */
    private RefHolder compiledFormula = new RefHolder();
    /**
     * Valid only after validate: true when the target is a control or form property, or when the
     * formula reads a current value.
     */
    private boolean referencesControl = false;

    /**
     * Constant label passed to each validation error, so the messages name this kind of step.
     */
    private String getTypeName() { return "SingleAssignment"; }

    // checks every part of a compound formula recursively
    private static boolean usesCurrentValue(FormulaEvaluator formula) {
        // Walks the parts depth-first. A leaf part counts when its valueType is 1 or 4; a Formula2
        // scans its parts and stops at the first one that counts; any other evaluator kind yields
        // false.
        boolean answer = false;
        if (formula instanceof FormulaPartItem) {
            int valueType = ((FormulaPartItem) formula).valueType;
            if (valueType == 1 || valueType == 4) {
                answer = true;
            }
        } else if (formula instanceof Formula2) {
            ArrayList<FormulaEvaluator> parts = ((Formula2) formula).parts;
            for (int i = 0, len = parts.size(); !answer && i < len; i++) {
                answer = usesCurrentValue(parts.get(i));
            }
        }
        return answer;
    }

    /**
     * Returns true when the value was written. Most failures are reported through
     * session.reportError before false is returned. The element kind that matches no branch
     * returns false silently. errBox gets a trace of the target and the formula, and also the
     * value when the end of the method is reached.
     */
    public boolean assignValue(ClientSession session, UserAction appDef, StringBox errBox) {
        boolean success = true;
        // The assignment inside the argument stores the trimmed target back into the field, so
        // every index taken below refers to the trimmed text.
        errBox.text = StringUtils.formatPlaceholders(
                "Target Id [{0}];Source Formula [{1}];", target = target.trim(), formula);

        // atIdx is used only to test for an '@' anywhere in the target, not just at the first
        // position.
        int dotIdx = target.indexOf('.');
        int atIdx = target.indexOf('@');
        // For example, "Orders.Qty" gives targetItem "Orders"; a target with no dot is used whole.
        String targetItem = dotIdx > -1 ? target.substring(0, dotIdx) : target;
        SessionHolder value = new SessionHolder();
        IntBox startLoc = new IntBox();
        IntBox endLoc = new IntBox();
        // Compiles lazily when validate has not already filled the holder; the compiled result is
        // kept and reused by later calls.
        if (compiledFormula.ref == null) {
            // compile the formula on first use
            int errCode = Formula.parseInternal(appDef, formula, null, compiledFormula, startLoc, endLoc);
            // The error code from parseInternal is consulted only when nothing was compiled, and
            // only to build the message.
            if (compiledFormula.ref == null) {
                session.reportError(Formula.describeError(session, errCode));
                return false;
            }
        }
        // Any nonzero return means evaluation failed. On success, value.session carries the
        // result's type together with its text, number or date.
        if (compiledFormula.ref.evaluateWithResult(session, value) != 0) {
            session.reportError(StringUtils.formatWithString(
                    LanguageManager.getString(0, "EvalFormulaErr"),
                    LanguageManager.getString(0, "FormulaSource")));
            return false;
        }
        // The system variable is identified by targetItem, meaning the text before the first dot.
        if (atIdx > -1) {
            // it's a system variable
            if (!assignSystemVariable(session, value, targetItem)) {
                return false;
            }
            success = true;
        } else {
            // A null result means the id names no application item, so the target is looked for
            // among the controls of the current form.
            AppElement element = appDef.items.findById(targetItem);
            if (element == null) {
                // it's a control on the current form
                FormScreen form = appDef.currentForm;
                BaseControl c;
                PropertyDef prop = null;
                // Without a current form there is no control to resolve, so the target is reported
                // as unrecognised.
                if (form == null) {
                    session.reportError(LanguageManager.getString(0, "ValidErr_UnrecogTarget"));
                    return false;
                } else if ((c = form.getControl(targetItem)) == null) {
                    session.reportError(LanguageManager.getString(0, "ValidErr_UnrecogTarget"));
                    return false;
                }
                // Handles control ids that contain dots. For "grp.btn.Text", dotIdx is 3 and
                // propIdx is 7, so targetItem becomes "grp.btn" and propName becomes "Text". Note
                // that the lookup of "grp" alone above must succeed first. With no dot at all,
                // both indices are -1 and propName becomes the whole target.
                int propIdx = target.lastIndexOf('.');
                if (propIdx != dotIdx) {
                    // control with a dot in its name
                    targetItem = target.substring(0, propIdx);
                    if ((c = appDef.currentForm.getControl(targetItem)) == null) {
                        session.reportError(LanguageManager.getString(0, "ValidErr_UnrecogTarget"));
                        return false;
                    }
                    dotIdx = propIdx;
                }
                String propName = target.substring(dotIdx + 1);
                // Exact, case-sensitive name match; the loop stops at the first property that
                // matches.
                for (int ndx = 0; prop == null && ndx < c.properties.size(); ndx++) {
                    PropertyDef p = c.properties.get(ndx);
                    if (p.name.equals(propName)) {
                        prop = p;
                    }
                }
                if (prop == null) {
                    session.reportError(LanguageManager.getString(0, "ValidErr_UnrecogTarget"));
                    return false;
                }
                // Category 2 takes the number, 1 the text and 3 the date from the evaluated value.
                // Any other category writes nothing and still counts as success.
                switch (prop.getCategory()) {
                    case 2:
                        success = session.setPropertyAsNumber(targetItem, propName, value.session.number);
                        break;
                    case 1:
                        success = session.setPropertyAsString(targetItem, propName, value.session.text);
                        break;
                    case 3:
                        success = session.setPropertyAsDate(targetItem, propName, value.session.date);
                        break;
                    default:
                        success = true;
                        break;
                }
                if (!success) {
                    session.reportError(StringUtils.formatPlaceholders(LanguageManager.getString(0, "SettingControlProp"), propName, targetItem));
                    return false;
                }
            } else if (element instanceof InputField) {
                // An input field accepts only a text result (type 1) and no dot suffix. The suffix
                // case reports formula error 43.
                if (value.session.type != 1) {
                    session.reportError(LanguageManager.getString(0, "TypesDontMatch"));
                    return false;
                } else if (dotIdx > -1) {
                    session.reportError(Formula.describeError(session, 43));
                    return false;
                } else {
                    // The text is stored in the session attributes, keyed by the field id.
                    session.appState.attributes.put(targetItem, value.session.text);
                    success = true;
                }
            } else if (element instanceof VariableItem) {
                // A variable takes no suffix, and the result type must equal its declared dataType
                // exactly; there is no conversion between text, number and date.
                if (dotIdx > -1) {
                    session.reportError(Formula.describeError(session, 43));
                    return false;
                } else {
                    VariableItem vIt = (VariableItem) element;
                    if (value.session.type != vIt.dataType) {
                        session.reportError(LanguageManager.getString(0, "ValidErr_STTypeMismatch"));
                        return false;
                    } else {
                        // Numbers are boxed as Double before storing. A type outside 1 to 3 stores
                        // nothing yet still counts as success.
                        switch (value.session.type) {
                            case 1:
                                session.appState.attributes.put(targetItem, value.session.text);
                                break;
                            case 2:
                                session.appState.attributes.put(targetItem, new Double(value.session.number));
                                break;
                            case 3:
                                session.appState.attributes.put(targetItem, value.session.date);
                                break;
                        }
                        success = true;
                    }
                }
            } else if (element instanceof FormScreen) {
                // propName is the text after the first dot, or the whole target when there is
                // none. The value is then written with an empty control name.
                String propName = target.substring(dotIdx + 1);
                PropertyDef prop = null;
                FormScreen f = appDef.currentForm;
                for (int ndx = 0; prop == null && ndx < f.properties.size(); ndx++) {
                    PropertyDef p = f.properties.get(ndx);
                    if (p.name.equals(propName)) {
                        prop = p;
                    }
                }
                if (prop == null) {
                    session.reportError(LanguageManager.getString(0, "ValidErr_UnrecogTarget"));
                    return false;
                } else {
                    switch (prop.getCategory()) {
                        case 2:
                            success = session.setPropertyAsNumber("", propName, value.session.number);
                            break;
                        case 1:
                            success = session.setPropertyAsString("", propName, value.session.text);
                            break;
                        case 3:
                            success = session.setPropertyAsDate("", propName, value.session.date);
                            break;
                        default:
                            success = true;
                            break;
                    }
                    if (!success) {
                        session.reportError(StringUtils.formatWithString(LanguageManager.getString(0, "SettingFormProp"), propName));
                        return false;
                    }
                }

            } else if (element instanceof QuerySource
                    || element instanceof DownloadItem
                    || element instanceof TableAction) {
                // it's a field value
                if (value.session.type != 1) {
                    session.reportError(LanguageManager.getString(0, "ValidErr_STTypeMismatch"));
                    return false;
                } else {
                    // resolvePath splits the target into a record set plus a field part in
                    // fieldSuffix. Only text results reach this point.
                    StringBoxHolder name = new StringBoxHolder();
                    StringBox fieldSuffix = new StringBox();
                    RecordSet set = RecordSet.resolvePath(session, target, name, fieldSuffix);
                    if (set == null) {
                        session.reportError(LanguageManager.getString(0, "ValidErr_UnrecogTarget"));
                        return false;
                    } else {
                        // The set must be open and must be positioned on a record before anything
                        // can be written to it.
                        if (!set.isOpen()) {
                            session.reportError(StringUtils.formatWithString(LanguageManager.getString(0, "NoCurrentRecordToUpdate"), targetItem));
                            return false;
                        } else if (set.currentRecord < 0L) {
                            String src = fieldSuffix.text.length() > 0
                                    ? target.substring(0, target.length() - fieldSuffix.text.length() - 1)
                                    : target;
                            session.reportError(StringUtils.formatWithString(LanguageManager.getString(0, "NoCurrentRecordToUpdate"), src));
                            return false;
                        } else {
                            // With a field suffix, only that field is written. Without one, the
                            // whole record buffer is replaced.
                            String cleanValue = StringUtils.cleanValue(value.session.text);
                            if (fieldSuffix.text.length() > 0) {
                                success = set.setFieldValue(session, fieldSuffix.text, cleanValue);
                            } else {
                                // Keeps the first character of the current record data and
                                // replaces the rest with the value. This requires currentData to
                                // be non-empty, because substring(0, 1) throws otherwise.
                                String key = set.currentData.substring(0, 1);
                                String record = key + cleanValue;
                                success = set.setRecordBuffer(session, record);
                            }
                        }
                    }
                }
            } else {
                // No error is reported for an element kind not listed above.
                return false;
            }
        }
        // This point is also reached when setFieldValue or setRecordBuffer returned false, so
        // their result passes through success. Types outside 1 to 3 add nothing to errBox.
        switch (value.session.type) {
            case 1:
                errBox.text = StringUtils.formatPlaceholders("{0} Current Value string [{1}];"
                        , errBox.text
                        , value.session.text);
                break;
            case 2:
                errBox.text = StringUtils.formatPlaceholders("{0} Current Value number [{1}];"
                        , errBox.text
                        , String.valueOf(value.session.number));
                break;
            case 3:
                errBox.text = StringUtils.formatPlaceholders("{0} Current Value date [{1}];"
                        , errBox.text
                        , DateUtils.formatDate(value.session.date, "mm/dd/yyyy"));
                break;
        }
        return success;
    }

    /**
     * Returns false after reporting, for an unknown name, a type mismatch or a read-only variable.
     * Each writable kind except CommState requires the value type to equal the variable's
     * resultType, and reports error 20 otherwise.
     */
    private boolean assignSystemVariable(ClientSession session, SessionHolder value, String targetItem) {
        SystemVariable sysVar = new SystemVariable();
        sysVar.parse(targetItem);
        VariableKind kind = sysVar.kind;
        // Error 7 is reported with the unparsed name appended in brackets.
        if (kind == VariableKind.undefined) {
            session.reportError(Formula.describeError(session, 7) + "[" + targetItem + "]");
            return false;
        }
        switch (kind) {
            // A value other than 0 or 1 is reported but not rejected, and execution continues. The
            // int cast truncates, so 0.7 becomes 0 and disconnects, while 2.0 matches neither
            // case.
            case CommState: // 0 disconnects, 1 connects
                if (value.session.number != 0.0 && value.session.number != 1.0) {
                    String [] args = new String[2];
                    args[0] = "@_" + sysVar.toString();
                    args[1] = String.valueOf(value.session.number);
                    String msg = StringUtils.formatPlaceholders(LanguageManager.getString(0, "InvalidValueFor"), args);
                    session.reportError(msg);
                }
                switch ((int) value.session.number) {
                    case 0:
                        session.deviceHandler.setEnabled(false);
                        session.commClient.release();
                        break;
                    case 1:
                        session.deviceHandler.setEnabled(true);
                        break;
                }
                // The device handler is saved in every case, including values that changed
                // nothing.
                session.deviceHandler.save();
                break;
            case Elapsed:
                if (sysVar.resultType != value.session.type) {
                    session.reportError(Formula.describeError(session, 20));
                    return false;
                }
                // Restarts the options timer and stores the assigned number in progressValue.
                session.appState.options.reset();
                session.appState.options.start();
                session.appState.progressValue = value.session.number;
                break;
            case LastErrorCode:
                if (sysVar.resultType != value.session.type) {
                    session.reportError(Formula.describeError(session, 20));
                    return false;
                }
                session.appState.errorCode = value.session.number;
                break;
            case LastErrorMessage:
                if (sysVar.resultType != value.session.type) {
                    session.reportError(Formula.describeError(session, 20));
                    return false;
                }
                session.appState.errorMessage = value.session.text;
                break;
            case UserData1:
                if (sysVar.resultType != value.session.type) {
                    session.reportError(Formula.describeError(session, 20));
                    return false;
                }
                // The current user's data slots 1 to 5 take the text of the value.
                session.getCurrentUser().setUserData1(value.session.text);
                break;
            case UserData2:
                if (sysVar.resultType != value.session.type) {
                    session.reportError(Formula.describeError(session, 20));
                    return false;
                }
                session.getCurrentUser().setUserData2(value.session.text);
                break;
            case UserData3:
                if (sysVar.resultType != value.session.type) {
                    session.reportError(Formula.describeError(session, 20));
                    return false;
                }
                session.getCurrentUser().setUserData3(value.session.text);
                break;
            case UserData4:
                if (sysVar.resultType != value.session.type) {
                    session.reportError(Formula.describeError(session, 20));
                    return false;
                }
                session.getCurrentUser().setUserData4(value.session.text);
                break;
            case UserData5:
                if (sysVar.resultType != value.session.type) {
                    session.reportError(Formula.describeError(session, 20));
                    return false;
                }
                session.getCurrentUser().setUserData5(value.session.text);
                break;
            case ScanCount:
                if (sysVar.resultType != value.session.type) {
                    session.reportError(Formula.describeError(session, 20));
                    return false;
                }
                break;
            // Every kind not listed above is treated as read-only, and the message shows it with
            // the "@_" prefix.
            default:
                // read-only variables
                session.reportError(StringUtils.formatWithString(LanguageManager.getString(0, "CantSetValueFor"),
                        "@_" + sysVar.toString()));
                return false;
        }
        return true;
    }

    /**
     * Returns an animator for a numeric or text property that is marked optional, and null in
     * every other case. Evaluation errors are reported; a missing control, presenter or property
     * is not.
     */
    public Animator createAnimator(FormPanel form, ClientSession session) {
        target = target.trim();
        int dotIdx = target.indexOf('.');

        String controlId;
        // With no dot, controlId is null and propertyId below becomes the whole target.
        if (dotIdx > -1)
            controlId = target.substring(0, dotIdx);
        else
            controlId = null;
        SessionHolder value = new SessionHolder();
        // There is no compile step here, so compiledFormula.ref must already be set by validate or
        // assignValue.
        if (compiledFormula.ref.evaluateWithResult(session, value) != 0) {
            session.reportError(StringUtils.formatWithString(
                    LanguageManager.getString(0, "EvalFormulaErr"),
                    LanguageManager.getString(0, "FormulaSource")));
            return null;
        } else {
            BaseControl controlInfo = form.getModel().getControl(controlId);
            Presenter presenter = form.findPresenter(controlId);
            // The control must exist both in the form model and as a presenter.
            if (controlInfo != null && presenter != null) {
                String propertyId = target.substring(dotIdx + 1);
                PropertyDef propertyInfo = null;
                for (int ndx = 0; propertyInfo == null
                        && ndx < controlInfo.properties.size(); ndx++) {
                    PropertyDef p = controlInfo.properties.get(ndx);
                    if (p.name.equals(propertyId)) {
                        propertyInfo = p;
                        break;
                    }
                }
                if (propertyInfo != null) {
                    // Category 2 passes the number as a string, so 3 is passed as "3.0"; category
                    // 1 passes the text; date properties get no animator.
                    if (propertyInfo.isOptional()) {
                        if (propertyInfo.getCategory() == 2) {
                            return presenter.getAnimatorForProperty(propertyId,
                                    String.valueOf(value.session.number));
                        } else if (propertyInfo.getCategory() == 1) {
                            return presenter.getAnimatorForProperty(propertyId,
                                    value.session.text);
                        }
                    }

                }
            }

        }
        return null;
    }

    /**
     * Reflects the most recent validate call and is false before any call.
     */
    public boolean getReferencesControl() {
        return referencesControl;
    }

    /**
     * Returns all validation messages joined together, or an empty string when everything is
     * valid. targetType stays 0 while the target's type is unknown, and a 0 on either side
     * disables the type comparison at the end. The formula is compiled on every call, even when
     * the target has errors.
     */
    public String validate(UserAction appDomain, String sourceId, String string, int level) {
        StringBuilder errorBuf = new StringBuilder();
        int targetType = 0;
        // Reset first, so a stale value from an earlier validation cannot survive.
        referencesControl = false;
        if (target != null) {
            target = target.trim();
        }
        if (StringUtils.isEmpty(target)) {
            UserAction.appendValidationError(errorBuf, sourceId, string, getTypeName(), sourceName, LanguageManager.getMainString("ValidErr_NoTarget"));
        } else if (target.length() > 2 && target.charAt(0) == '@') {
            if (target.charAt(1) == '_') {
                SystemVariable sysVar = new SystemVariable();
                sysVar.parse(target);
                // Writable system variables supply their own result type; the read-only kinds
                // listed next are rejected as unsettable.
                switch (sysVar.kind) {
                    case CommState:
                    case Elapsed:
                    case LastErrorCode:
                    case LastErrorMessage:
                    case ScanCount:
                    case UserData1:
                    case UserData2:
                    case UserData3:
                    case UserData4:
                    case UserData5:
                        targetType = sysVar.resultType;
                        break;
                    case RuntimeData:
                    case AppDescription:
                    case AppID:
                    case AppVersion:
                    case Date:
                    case Device:
                    case DeviceGroup:
                    case Env:
                    case LanguageID:
                    case LocalFilePath:
                    case LocalRepositoryPath:
                    case Location:
                    case OrgUnit:
                    case Scan:
                    case Promo:
                    case Time:
                    case TransactionGUID:
                    case User:
                    case UserCompanyName:
                    case UserEmailAddress:
                    case UserFirstName:
                    case UserID:
                    case UserLastName:
                    case UserPhoneNumber:
                    case UtcDate:
                    case UtcTime:
                    case IsCapable:
                    case Count:
                    case ScreenRows:
                    case ScreenColumns:
                        UserAction.appendValidationError(errorBuf, sourceId, string, getTypeName(), sourceName, LanguageManager.getMainString("ValidErr_UnsettableTarget"));
                        break;
                    default:
                        UserAction.appendValidationError(errorBuf, sourceId, string, getTypeName(), sourceName, LanguageManager.getMainString("ValidErr_UnrecogTarget"));
                }
            } else {
                UserAction.appendValidationError(errorBuf, sourceId, string, getTypeName(), sourceName, LanguageManager.getMainString("ValidErr_UnrecogTarget"));
            }
        } else {
            String name = "";
            String suffix = "";
            // The item id is the text before the first dot, and the suffix is everything after it,
            // which may contain further dots.
            int dotIdx = target.indexOf('.');
            if (dotIdx == -1) {
                name = target;
            } else {
                name = target.substring(0, dotIdx);
                suffix = target.substring(dotIdx + 1);
            }
            AppElement element = appDomain.items.findById(name);
            ItemHolder out = new ItemHolder();
            // An unknown id is treated as a control only when at least one form exists among the
            // items. Lookup then uses the current form, not the form that was found.
            if (element == null) {
                AppElement temp = null;
                for (int ndx = 0; ndx < appDomain.items.size(); ndx++) {
                    AppElement ae = appDomain.items.elementAt(ndx);
                    if (ae instanceof FormScreen) {
                        temp = ae;
                        break;
                    }
                }
                if (temp != null) {
                    referencesControl = true;
                    FormScreen f = appDomain.currentForm;
                    String controlId = "";
                    String propertyId = "";
                    // The control id and the property are split at the last dot here, so
                    // "grp.btn.Text" gives control "grp.btn" and property "Text".
                    int dotIndex = target.lastIndexOf('.');
                    if (dotIndex == -1) {
                        controlId = target;
                    } else {
                        controlId = target.substring(0, dotIndex);
                        propertyId = target.substring(dotIndex + 1);
                    }
                    BaseControl c = f.getControl(controlId);
                    if (c != null) {
                        if (dotIndex != -1) {
                            int propIdx = target.lastIndexOf('.');
                            if (propIdx != dotIndex) {
                                // control with a dot in its name
                                controlId = target.substring(0, propIdx);
                                propertyId = target.substring(propIdx + 1);
                                c = f.getControl(controlId);
                            }

                            PropertyDef propertyInfo = null;
                            for (int ndx = 0; ndx < c.properties.size(); ndx++) {
                                PropertyDef p = c.properties.get(ndx);
                                if (p.name.equals(propertyId)) {
                                    propertyInfo = p;
                                    break;
                                }
                            }
                            if (propertyInfo == null) {
                                String[] values = new String[3];
                                values[0] = f.getId();
                                values[1] = c.id;
                                values[2] = propertyId;
                                String msg = StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_UnrecogControlProp"), values);
                                UserAction.appendValidationError(errorBuf, sourceId, string, getTypeName(), sourceName, msg);
                            } else {
                                // A nonzero result from getDefaultValue marks the property as one
                                // that cannot be assigned.
                                if (propertyInfo.getDefaultValue() != 0) {
                                    // property cannot be set
                                    UserAction.appendValidationError(errorBuf, sourceId, string, getTypeName(), sourceName, LanguageManager.getMainString("ValidErr_UnsettableTarget"));
                                } else {
                                    targetType = propertyInfo.getCategory();
                                }
                            }
                        } else {
                            UserAction.appendValidationError(errorBuf, sourceId, string, getTypeName(), sourceName, LanguageManager.getMainString("ValidErr_ControlWithoutProperty"));
                        }
                    }
                    // An unsettable property, a missing property, a missing dot, or a control that
                    // was not found all leave targetType at 0. This line then adds a second,
                    // general message.
                    if (targetType == 0) {
                        UserAction.appendValidationError(errorBuf, sourceId, string, getTypeName(), sourceName, LanguageManager.getMainString("ValidErr_UnrecogTarget"));
                    }
                } else {
                    UserAction.appendValidationError(errorBuf, sourceId, string, getTypeName(), sourceName, LanguageManager.getMainString("ValidErr_UnrecogTarget"));
                }
            } else {
                // Data sources accept the whole record or a field that resolves in their dataSet,
                // and both are typed as text (1).
                if (element instanceof DownloadItem) {
                    if (StringUtils.isEmpty(suffix)) {
                        // the whole record
                        targetType = 1;
                    } else {
                        // check field name
                        if (((DownloadItem) element).dataSet.resolveField(suffix, out)) {
                            targetType = 1;
                        } else {
                            String[] values = new String[2];
                            values[0] = element.getName();
                            values[1] = suffix;
                            String msg = StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_UnrecogTargetField"), values);
                            UserAction.appendValidationError(errorBuf, sourceId, string, getTypeName(), sourceName, msg);
                        }
                    }
                } else if (element instanceof QuerySource) {
                    if (StringUtils.isEmpty(suffix)) {
                        // the whole record
                        targetType = 1;
                    } else {
                        // check field name
                        if (((QuerySource) element).dataSet.resolveField(suffix, out)) {
                            targetType = 1;
                        } else {
                            String[] values = new String[2];
                            values[0] = element.getName();
                            values[1] = suffix;
                            String msg = StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_UnrecogTargetField"), values);
                            UserAction.appendValidationError(errorBuf, sourceId, string, getTypeName(), sourceName, msg);
                        }
                    }
                } else if (element instanceof TableAction) {
                    if (StringUtils.isEmpty(suffix)) {
                        // the whole record
                        targetType = 1;
                    } else {
                        // check field name
                        if (((TableAction) element).dataSet.resolveField(suffix, out)) {
                            targetType = 1;
                        } else {
                            String[] values = new String[2];
                            values[0] = element.getName();
                            values[1] = suffix;
                            String msg = StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_UnrecogTargetField"), values);
                            UserAction.appendValidationError(errorBuf, sourceId, string, getTypeName(), sourceName, msg);
                        }
                    }
                } else if (element instanceof VariableItem) {
                    // A variable's type comes from its declaration; any suffix is rejected, and
                    // the message gets the element name and the id.
                    if (StringUtils.isEmpty(suffix)) {
                        targetType = ((VariableItem) element).dataType;
                    } else {
                        // variables take no field suffix
                        String[] values = new String[2];
                        values[0] = element.getName();
                        values[1] = name;
                        String msg = StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_TargetFieldUnallowed"), values);
                        UserAction.appendValidationError(errorBuf, sourceId, string, getTypeName(), sourceName, msg);
                    }
                } else if (element instanceof InputField) {
                    if (StringUtils.isEmpty(suffix)) {
                        // an input field holds text
                        targetType = 1;
                    } else {
                        // input fields take no field suffix
                        String[] values = new String[2];
                        values[0] = element.getName();
                        values[1] = name;
                        String msg = StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_TargetFieldUnallowed"), values);
                        UserAction.appendValidationError(errorBuf, sourceId, string, getTypeName(), sourceName, msg);
                    }
                } else if (element instanceof FormScreen) {
                    // A form target needs a property suffix and marks the step as referencing a
                    // control.
                    if (StringUtils.isEmpty(suffix)) {
                        UserAction.appendValidationError(errorBuf, sourceId, string, getTypeName(), sourceName, LanguageManager.getMainString("ValidErr_FormWithoutProperty"));
                    } else {
                        FormScreen f = (FormScreen)element;
                        referencesControl = true;
                        targetType = 0;
                        // There is no break, so if two properties share a name, the last one
                        // decides.
                        for (int pNdx = 0; pNdx < f.properties.size(); pNdx++) {
                            PropertyDef p = f.properties.get(pNdx);
                            if (p.name.equals(suffix)) {
                                if (p.getDefaultValue() != 0) {
                                    // property cannot be set
                                    UserAction.appendValidationError(errorBuf, sourceId, string, getTypeName(), sourceName, LanguageManager.getMainString("ValidErr_UnsettableTarget"));
                                } else {
                                    targetType = p.getCategory();
                                }
                            }
                        }
                        // An unsettable form property also leaves targetType at 0, so it produces
                        // both the unsettable message and this one.
                        if (targetType == 0) {
                            String[] values = new String[2];
                            values[0] = f.getId();
                            values[1] = suffix;
                            String msg = StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_UnrecogFormProp"), values);
                            UserAction.appendValidationError(errorBuf, sourceId, string, getTypeName(), sourceName, msg);
                        }
                    }
                } else {
                    UserAction.appendValidationError(errorBuf, sourceId, string, getTypeName(), sourceName, LanguageManager.getMainString("ValidErr_UnrecogTarget"));
                }
            }
        }


        // validate formula and compare its type with the target type
        String text = formula;
        // A null formula stays null; otherwise the trimmed text replaces the stored formula.
        if (text != null)
            text = text.trim();
        formula = text;
        IntBox startLoc = new IntBox();
        IntBox endLoc = new IntBox();
        int errCode = Formula.parseInternal(appDomain, formula, null, compiledFormula, startLoc, endLoc);
        if (errCode != 0) {
            UserAction.appendFormulaError(errorBuf, sourceId, string, getTypeName(), sourceName, LanguageManager.getMainString("FormulaSource"), errCode, formula, startLoc.count, endLoc.count);
        } else {
            // Types are compared only when both are known. A number variable (2) given a text
            // formula (1) is reported as a mismatch.
            if (targetType != 0
                    && compiledFormula.ref.getType() != 0
                    && targetType != compiledFormula.ref.getType())
                UserAction.appendValidationError(errorBuf, sourceId, string, getTypeName(), sourceName, LanguageManager.getMainString("ValidErr_STTypeMismatch"));
        }
        // Runs only when the target itself is not a control and no error was recorded. It sets the
        // flag when any part of the formula reads a current value.
        if (!referencesControl && errorBuf.length() == 0) {
            referencesControl = usesCurrentValue(compiledFormula.ref.root);
        }
        return errorBuf.toString();
    }
}
