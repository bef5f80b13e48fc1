/*
 * Shows a modal message dialog built from a header, a message, an image source and any number of
 * buttons. It then routes the flow by setting the session status to the connector label of the
 * button that was chosen. parseParams reads the three texts, and each parseMoreParams call adds
 * one button. getValidationMessages compiles every text into its RefHolder formula and checks that
 * it yields a string. It must run before execute, which evaluates those formulas, shows the dialog
 * through the session and maps the returned button index to a connector.
 */
package app.flow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import flow.UserAction;
import app.definition.Pair2;
import app.language.LanguageManager;
import com.brinetia.mobileclient.ui.view.MessageDialog;
import com.brinetia.mobileclient.ui.view.MessageDialog.DialogButton;
import formula.Formula;
import session.ClientSession;
import util.IntBox;
import util.RefHolder;
import util.ServiceRegistry;
import util.SessionHolder;
import util.StringBox;
import util.StringUtils;

public class ModalDialogItem extends AppElement {
    /**
     * Raw formula source texts as parsed; execute uses only the compiled formulas built from them.
     */
    private String header;
    private String message;
    private String imageSource;
    private Pair2 imageConnector;
    private ArrayList<ButtonEntry> buttons;
    private Map<Integer, String> resultMap;

    /**
     * Compiled formulas filled by getValidationMessages; execute dereferences their ref, so it
     * depends on validation having run first.
     */
    private RefHolder headerFormula;
    private RefHolder messageFormula;
    private RefHolder imageFormula;
    
    private StringBox label;

    /**
     * One entry is created per parseMoreParams call. text holds formula source, which
     * getValidationMessages compiles into formula.
     */
    class ButtonEntry {
        private String text;
        private boolean selected;
        private boolean escape;
        private Pair2 connector;
        /**
         * Compiled form of text; getValidationMessages fills it and execute evaluates it to get
         * the button caption.
         */
        private RefHolder formula;

        public ButtonEntry(String text, boolean selected, boolean escaped, Pair2 connector) {
            this.text = text;
            this.selected = selected;
            this.escape = escaped;
            this.connector = connector;
            this.formula = new RefHolder();
        }
    }

    public ModalDialogItem(String id, String detail) {
        super(id, detail);

        this.label = new StringBox();
        this.headerFormula = new RefHolder();
        this.messageFormula = new RefHolder();
        this.imageFormula = new RefHolder();
        this.buttons = new ArrayList<ButtonEntry>(3);
        this.resultMap = new HashMap<Integer, String>(3);
    }

    /** 
     * Adds a DialogButton to the list of buttons.
     *
     * @param text The label of the button.
     * @param selected Denotes if the button has focus.
     * @param escape Marks the button used when the dialog is dismissed.
     * @param conn The connector followed when the button is chosen.
     */
    private void addButton(String text, boolean selected, boolean escape, Pair2 conn) {
        ButtonEntry button = new ButtonEntry(text, selected, escape, conn);
        this.buttons.add(button);
    }
    
    /**
     * Returns the connector label of the first escape button.
     * @return the label, or an empty string if there is no escape button.
     */
    private String getDefaultResult() {
        String result = "";
        
        for (ButtonEntry button : this.buttons) {
            if (button.escape) {
                result = button.connector.label;
                break;
            }
        }
        
        return result;
    }

    /**
     * Returns the label of the image connector.
     *
     * @return the label, or an empty string if no connector is set.
     */
    private String getImageSourceName() {
        String result = "";

        if (this.imageConnector != null) {
            result = this.imageConnector.label;
        }

        return result;
    }

    /* AppElement overrides. */
    @Override
    public boolean execute(ClientSession session, UserAction app) {
        int returnCode;
        
        SessionHolder header = new SessionHolder();
        SessionHolder message = new SessionHolder();
        SessionHolder imageSource = new SessionHolder();

        // Each formula must return 0. On any failure a localized evaluation error is posted and
        // the method returns false before the dialog is shown.
        returnCode = this.headerFormula.ref.evaluateWithResult(session, header);
        if (returnCode != 0) {
            String fail = StringUtils.formatWithString(LanguageManager.getMainString("EvalFormulaErr"), LanguageManager.getMainString("FormulaField"));
            session.addMessage(fail);
            return false;
        }
        
        returnCode = this.messageFormula.ref.evaluateWithResult(session, message);
        if (returnCode != 0) {
            String fail = StringUtils.formatWithString(LanguageManager.getMainString("EvalFormulaErr"), LanguageManager.getMainString("FormulaField"));
            session.addMessage(fail);
            return false;
        }
        
        returnCode = this.imageFormula.ref.evaluateWithResult(session, imageSource);
        if (returnCode != 0) {
            String fail = StringUtils.formatWithString(LanguageManager.getMainString("EvalFormulaErr"), LanguageManager.getMainString("FormulaField"));
            session.addMessage(fail);
            return false;
        }
        
        // Buttons are evaluated in list order, so each DialogButton's index matches its
        // ButtonEntry's index, which the lookup after the dialog relies on.
        ArrayList<DialogButton> buttonArray = new ArrayList<DialogButton>(3);
        
        for (ButtonEntry button : this.buttons) {
            returnCode = button.formula.ref.evaluate(session);
            if (returnCode != 0) {
                String fail = StringUtils.formatWithString(LanguageManager.getMainString("EvalFormulaErr"), LanguageManager.getMainString("FormulaField"));
                session.addMessage(fail);
                return false;
            }
            buttonArray.add(new DialogButton(button.formula.ref.getString(), button.selected, button.escape));
        }
        
        // Arguments are passed in the order image source, message, header, each taken from its
        // evaluated session text.
        MessageDialog dialog = new MessageDialog(imageSource.session.text, message.session.text, header.session.text, buttonArray);
        int buttonIdx = session.showMessageDialog(dialog);
        
        // An index of -1 takes the connector label of the first escape button, or an empty status
        // when no button is marked escape.
        if (buttonIdx == -1) {
            session.appState.status = this.getDefaultResult();
        } else {
            try {
                // An index outside the button list makes get throw; the exception is caught and
                // logged below.
                ButtonEntry btn = this.buttons.get(buttonIdx);

                if (btn != null) {
                    session.appState.status = btn.connector.label;
                }
            } catch (Exception e) {
                ServiceRegistry.logger.logError(1, "Error Occured in ModalDialog ", e);
                session.appState.status = this.getImageSourceName();
            }
        }

        // Returns true whenever the dialog was shown, whichever button led out.
        return true;
    }

    @Override
    public String getName() {
        return "ModalDialog";
    }

    @Override
    protected String getParamSummary() {
        return label.text;
    }

    /**
     * Only header, message and image source are read here, with names lowercased. Buttons arrive
     * through parseMoreParams.
     */
    @Override
    public boolean parseParams(ClientSession session, ArrayList<String> params) {
        boolean result = true;

        for (int index = 0; index < params.size(); index++) {
            String param = params.get(index);
            int separator = param.indexOf(':');

            // Parameters need a non-empty name before the first colon and a non-empty value after
            // it; all others are skipped.
            if (separator >= 1) {
                if (separator != param.length() - 1) {
                    String name = param.substring(0, separator).toLowerCase();
                    String value = param.substring(separator + 1);
                    
                    if (name.equals("hdr")) {
                        this.header = UserAction.unquote(value);
                    } else if (name.equals("msg")) {
                        this.message = UserAction.unquote(value);
                    } else if (name.equals("img")) {
                        this.imageSource = UserAction.unquote(value);
                    }
                }
            }
        }

        return result;
    }
    
    @Override
    public boolean parseMoreParams(ClientSession session, ArrayList<String> params) {
        boolean result = true;
        // Defaults used when a parameter is absent: an empty label, not selected, not escape, and
        // a null connector when no "t" parameter appears.
        String buttonLabel = "";
        Pair2 connector = null;
        boolean selected = false;
        boolean escaped = false;

        for (int index = 0; index < params.size(); index++) {
            String param = params.get(index);
            int separator = param.indexOf(':');

            if (separator >= 1) {
                if (separator != param.length() - 1) {
                    String name = param.substring(0, separator).toLowerCase();
                    String value = param.substring(separator + 1);

                    if (name.equals("d")) {
                        buttonLabel = UserAction.unquote(value);
                    } else if (name.equals("sel")) {
                        selected = UserAction.parseYesNo(value, false);
                    } else if (name.equals("esc")) {
                        escaped = UserAction.parseYesNo(value, false);
                    } else if (name.equals("t")) {
                        // The second argument is built from this parameter's position in the list;
                        // for example, "t" as the fourth parameter gives DLB_3.
                        connector = parseConnector(value, String.format("DLB_%d", index));
                    }
                }
            }
        }

        // A button is added on every call, even if no parameter matched.
        this.addButton(buttonLabel, selected, escaped, connector);

        return result;
    }

    @Override
    public String getValidationMessages(UserAction app, String fmt, String prefix, int level) {
        StringBuilder sb = new StringBuilder();
        // errorStart and errorLength are reused for every formula. Each parseInternal call refills them, so
        // an error always reports the position within its own formula.
        IntBox errorStart = new IntBox();
        IntBox errorLength = new IntBox();
        int evalReturn;

        // parseInternal returns 1 when the result comes from app.valueHolder, another non-zero
        // code for a parse error (reported with its start and length), and 0 for a compiled
        // formula, which must then have type 1. The type error names TypeString as the expected
        // type.
        evalReturn = Formula.parseInternal(app, this.header, null, this.headerFormula, errorStart, errorLength);
        if (evalReturn == 1) {
            this.headerFormula.ref = app.valueHolder.ref;
        } else {
            if (evalReturn != 0) {
                UserAction.appendFormulaError(sb, fmt, prefix, getName(), getId(),
                        LanguageManager.getMainString("FormulaDialogBoxHeaderText"),
                        evalReturn, this.header, errorStart.count, errorLength.count);
            } else {
                // A header formula that compiles but does not yield type 1 gets a wrong-type error
                // naming the header field and the expected string type.
                if (this.headerFormula.ref.getType() != 1) {
                    String formatArgs[] = new String[2];
                    formatArgs[0] = LanguageManager.getMainString("FormulaDialogBoxHeaderText");
                    formatArgs[1] = LanguageManager.getMainString("TypeString");

                    UserAction.appendValidationError(sb, fmt, prefix, getName(), getId(), StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), formatArgs));
                }
            }
        }
        
        // A return of 1 uses the value holder; any other non-zero return is reported as a formula error.
        evalReturn = Formula.parseInternal(app, this.message, null, this.messageFormula, errorStart, errorLength);
        if (evalReturn == 1) {
            this.messageFormula.ref = app.valueHolder.ref;
        } else if (evalReturn != 0) {
            UserAction.appendFormulaError(sb, fmt, prefix, getName(), getId(),
                    LanguageManager.getMainString("FormulaDialogBoxMessageText"),
                    evalReturn, this.message, errorStart.count, errorLength.count);
        } else {
            // The message formula gets the same type check as the header, with the message field
            // named in the error.
            if (this.messageFormula.ref.getType() != 1) {
                String formatArgs[] = new String[2];
                formatArgs[0] = LanguageManager.getMainString("FormulaDialogBoxMessageText");
                formatArgs[1] = LanguageManager.getMainString("TypeString");

                UserAction.appendValidationError(sb, fmt, prefix, getName(), getId(), StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), formatArgs));
            }
        }
        
        // The image source goes through the same three-way handling, with its own field name in
        // any error.
        evalReturn = Formula.parseInternal(app, this.imageSource, null, this.imageFormula, errorStart, errorLength);
        if (evalReturn == 1) {
            this.imageFormula.ref = app.valueHolder.ref;
        } else {
            if (evalReturn != 0) {
                UserAction.appendFormulaError(sb, fmt, prefix, getName(), getId(),
                        LanguageManager.getMainString("FormulaDialogBoxImageSource"), evalReturn,
                        this.imageSource, errorStart.count, errorLength.count);
            } else {
                if (this.imageFormula.ref.getType() != 1) {
                    String formatArgs[] = new String[2];
                    formatArgs[0] = LanguageManager.getMainString("FormulaDialogBoxImageSource");
                    formatArgs[1] = LanguageManager.getMainString("TypeString");

                    UserAction.appendValidationError(sb, fmt, prefix, getName(), getId(), StringUtils.formatPlaceholders(LanguageManager.getString(0, "ValidErr_FormulaResWrongType"), formatArgs));
                }
            }
        }
        
        for (ButtonEntry button : this.buttons) {
            // Each button's caption formula is checked the same way as the header, message and
            // image formulas.
            evalReturn = Formula.parseInternal(app, button.text, null, button.formula, errorStart, errorLength);
            if (evalReturn == 1) {
                button.formula.ref = app.valueHolder.ref;
            } else {
                if (evalReturn != 0) {
                    UserAction.appendFormulaError(sb, fmt, prefix, getName(), getId(),
                            LanguageManager.getMainString("FormulaDialogBoxButtonText"),
                            evalReturn, button.text, errorStart.count, errorLength.count);
                } else {
                    if (button.formula.ref.getType() != 1) {
                        String formatArgs[] = new String[2];
                        formatArgs[0] = LanguageManager.getMainString("FormulaDialogBoxButtonText");
                        formatArgs[1] = LanguageManager.getMainString("TypeString");

                        UserAction.appendValidationError(sb, fmt, prefix, getName(), getId(), StringUtils.formatPlaceholders(LanguageManager.getString(0, "ValidErr_FormulaResWrongType"), formatArgs));
                    }
                }
            }

            // Each button's connector label is also checked, so every way out of the dialog is
            // validated.
            UserAction.validateItemRef(app, sb, fmt, prefix, getName(), getDetail(), button.connector.label, LanguageManager.getMainString("NextItem_Next"), level);
        }
        
        // Each append call writes its own message into the builder, so the result holds every
        // error in the order the fields were checked.
        return sb.toString();
    }
}
