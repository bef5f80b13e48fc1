package app.flow;

import flow.UserAction;
import app.definition.Pair2;
import app.language.LanguageManager;
import formula.Formula;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;
import session.ClientSession;
import util.IntBox;
import util.RefHolder;
import util.ServiceRegistry;
import util.StringUtils;

public final class InputField extends AppElement {

    private Pair2 nextConnector;
    
    // loaded from source
    private int inputTypeFlags = 0;
    private int minLength = 1;
    private int maxLength = 10;
    private String promptText = "";
    private RefHolder promptFormula = new RefHolder();
    private int promptCol = 1;
    private int promptRow = 0;
    private boolean positionedOnScreen = false;
    private String initialValueText = "";
    private RefHolder initialValueFormula = new RefHolder();
    private boolean showEntry = false;
    private int entryCol = 1;
    private int entryRow = 0;
    private String allowedValues = "";
    private boolean clearOnEntry = false; 
    private boolean maskEntry = false;
    private String screenName = "";
    // 0 = alpha, 1 = numeric, 2 = string, 3 = mask, 4 = list of values
    private int validationType = 2;
    private boolean acceptOverwrite = true;
    private boolean warnOverwrite = false;
    private String headerText = "";
    private boolean stripHeader = false;
    private int leftDigitCount = 0;
    private int rightDigitCount = 0;
    private String inputMask = "";
    private boolean matchCase = true;
    private ArrayList<FlowStep> functionKeys = new ArrayList<FlowStep>(
        10
    );
    
    private String displayText = ""; // used during execution
    
    private boolean isAlphaOnly(ClientSession session) {
        for (int idx = 0; idx < session.inputText.length(); ++idx) {
            if (Character.isLetter(session.inputText.charAt(idx)) == false) {
                return false;
            }
        }   
        return true;
    }
    
    private boolean validateNumeric(ClientSession session, StringBuffer error) {
        int n = session.inputText.indexOf(ServiceRegistry.separators.minusSign());
        int i = session.inputText.lastIndexOf(ServiceRegistry.separators.minusSign());
        if (n != i) {
            error.append(LanguageManager.getMainString("InputTooManyNegatives_Reenter"));
            return false;
        }
        n = session.inputText.indexOf(ServiceRegistry.separators.decimalSeparator());
        i = session.inputText.lastIndexOf(ServiceRegistry.separators.decimalSeparator());
        if (n != i) {
            error.append(LanguageManager.getMainString("InputTooManyDecimals_Reenter"));
            return false;
        }
        String number;
        try {
            Double.parseDouble(session.inputText);
            Number parsed = NumberFormat.getInstance().parse(session.inputText);
            number = parsed.toString();
            number = number.replaceAll("\\s+","");
            Double.parseDouble(number);
        }
        catch (Exception ex) {
            error.append(LanguageManager.getMainString("InputNotNumeric_Reenter"));
            return false;
        }
        number = StringUtils.replaceAll2(
            session.inputText,
            Character.toString(ServiceRegistry.separators.minusSign()),
            ""
        );
        String left, right;
        n = number.indexOf(ServiceRegistry.separators.decimalSeparator());
        if (n == -1) {
            if (number.length() > this.leftDigitCount) {
                error.append(LanguageManager.getMainString("InputTooManyDigits_Reenter"));
                return false;
            }
        }
        else {
            right = number.substring(n + 1);
            left = number.substring(0, n);
            if (left.length() > this.leftDigitCount) {
                error.append(LanguageManager.getMainString("InputTooManyDigits_Reenter"));
                return false;
            }
            if (right.length() > this.rightDigitCount) {
                error.append(LanguageManager.getMainString("InputTooManyDigits_Reenter"));
                return false;
            }
        }
        return true;
    }
    
    private boolean isAllowedValue(ClientSession session) {
        try {
            ArrayList<String> list = UserAction.splitQuoted(this.allowedValues, ',');
            for (int idx = 0; idx < list.size(); ++idx) {
                if (list.get(idx).replace('"', ' ').trim().equals(session.inputText)) {
                    return true;
                }
            }
        }
        catch (Exception ex) {
        }
        return false;
    }
    
    private boolean matchesMask(ClientSession session, StringBuffer error) {
        try {
            char mask;
            boolean valid = true;
            int chpos = 0;
            for (int idx = 0; idx < this.inputMask.length() && chpos < session.inputText.length(); ++idx) {
                mask = this.inputMask.charAt(idx);
                switch (mask) {
                    case 'A':
                        if (Character.isLetter(session.inputText.charAt(chpos)) == false) {
                            error.append(LanguageManager.getMainString("InvalidEntryReEnter"));
                            valid = false;
                        }
                        break;
                    case 'B':
                        valid = true;
                        break;
                    case 'N': 
                        if (Character.isDigit(session.inputText.charAt(chpos)) == false) {
                            error.append(LanguageManager.getMainString("InvalidEntryReEnter"));
                            valid = false;
                        }
                        break;
                    default:
                        valid = false;
                }
                if (valid == false) {
                    return false;
                }
                ++chpos;
                if (chpos == session.inputText.length()) {
                    return true;
                }
            }
            return true;
        }
        catch (Exception ex) {
            error.append(StringUtils.formatWithString(LanguageManager.getMainString("MatchMaskExcpt"), ex.toString()));
        }
        return false;
    }
    
    private boolean validateEntry(ClientSession session, String initialValue) {
        if (this.validationType == 4 && isAllowedValue(session) == false) {
            session.showError(LanguageManager.getMainString("InputNotValidValue_Reenter"), LanguageManager.getMainString("InputError"));
            return false;
        }
        if (session.inputText.length() < this.minLength) {
            session.showError(LanguageManager.getMainString("InputTooShort_Reenter"), LanguageManager.getMainString("InputError"));
            return false;
        }
        if (session.inputText.length() > this.maxLength) {
            session.showError(LanguageManager.getMainString("InputTooLong_Reenter"), LanguageManager.getMainString("InputError")); 
            return false;
        }
        switch (this.validationType) {
            case 0:
                if (isAlphaOnly(session) == false) {
                    session.showError(LanguageManager.getMainString("InputNotAlpha_Reenter"), LanguageManager.getMainString("InputError"));
                    return false;
                }
                break;
            case 3:
                StringBuffer error = new StringBuffer();
                if (matchesMask(session, error) == false) {
                    session.showError(error.toString(), LanguageManager.getMainString("InputError"));
                    return false;
                }
                break;
            case 1:
                StringBuffer message = new StringBuffer();
                if (validateNumeric(session, message) == false) {
                    session.showError(message.toString(), LanguageManager.getMainString("InputError"));
                    return false;
                }
                break;
        }
        if (this.acceptOverwrite == false) {
            if (session.inputText.equals(initialValue) == false) {
                session.showError(LanguageManager.getMainString("InputNoOverride_Reenter"), LanguageManager.getMainString("InputError")); 
                return false;
            }
        }
        // if the entered value does not match mandatory header, reject
        if ((this.minLength > 0 || session.inputText.length() > 0) && StringUtils.isEmpty(this.headerText) == false && session.inputText.startsWith(this.headerText) == false) {
            session.showError(LanguageManager.getMainString("InputHeaderWrong_Reenter"), LanguageManager.getMainString("InputError"));
            return false;
        }
        return true;
    }
    
    
    @Override
    public boolean execute(ClientSession session, UserAction appDef) {

        RefHolder formulaHolder = new RefHolder();
        boolean result;
        this.displayText = StringUtils.formatWithString("Prompt [{0}];", this.promptText);
        
        if (this.clearOnEntry == true) {
            session.clearGrid();
        }
        
        if (StringUtils.isEmpty(this.screenName) == false) {
            AppElement screenItem = appDef.items.findById(this.screenName);
            result = screenItem.execute(session, appDef);
            if (result == false) {
                String[] tokens = {screenItem.getName(), this.screenName};
                session.showMessage(StringUtils.formatPlaceholders(LanguageManager.getMainString("ExecuteError2"), tokens));
                return false;
            }
        }
        
        if (this.promptFormula.ref != null) {
            if (this.promptFormula.ref.evaluate(session) != 0) {
                session.showMessage(StringUtils.formatWithString(LanguageManager.getMainString("EvalFormulaErr"), LanguageManager.getMainString("FormulaField")));
                return false;
            }
            if (this.promptRow > 0) {
                session.appendScreenLine(this.promptRow - 1, this.promptCol, this.promptFormula.ref.getString(), '\u0001');
            }
            else {
                session.writeLines(this.promptFormula.ref.getString(), '\u0001');
            }
        }
        
        if (this.entryRow == 0) {
            session.cursorRow = session.advanceRow();
        }
        else {
            session.cursorRow = this.entryRow - 1;
        }
        session.cursorCol = this.entryCol - 1;
        
        session.minLength = this.minLength;
        session.maxLength = this.maxLength;
        session.matchCase = this.matchCase;
        session.maskInput = this.maskEntry;
        session.inputFlags = this.inputTypeFlags;
        FlowStep step;
        for (int keyId = 1; keyId <= 10; ++keyId) {
            formulaHolder.ref = null;
            step = FlowStep.findById(this.functionKeys, keyId);
            if (step == null) {
                session.functionKeyLabels[keyId - 1] = "";
            }
            else {
                formulaHolder.ref = step.formula;
                if (formulaHolder.ref == null) {
                    session.functionKeyLabels[keyId - 1] = step.text;
                }
                else {
                    int error = formulaHolder.ref.evaluate(session);
                    if (error != 0) {
                        session.showMessage(
                            StringUtils.formatWithString(
                                LanguageManager.getMainString("EvalFormulaErr"),
                                StringUtils.formatWithInt(LanguageManager.getMainString("FormulaFunctionKeyDescOverride"), keyId)                                
                            )
                        );
                        return false;
                    }
                    session.functionKeyLabels[keyId - 1] = formulaHolder.ref.result.session.text;
                }
            }
        }
        session.lastKey = '\0';
        
        int errorCode, keyId;
        String defaultValue;
        while (true) {
            session.initialValue = "";
            defaultValue = "";
            if (this.initialValueFormula.ref != null) {
                errorCode = initialValueFormula.ref.evaluate(session);
                if (errorCode == 0 && initialValueFormula.ref.getType() == 1) {
                    defaultValue = initialValueFormula.ref.getString();
                    if (this.showEntry == true) { // show predetermined value in field
                        session.initialValue = initialValueFormula.ref.getString();
                    }
                    else {
                        session.initialValue = "";
                    }
                }
                if (initialValueFormula.ref.getString().length() > this.maxLength) {
                    String[] ph = {initialValueFormula.ref.getString(), Integer.toString(this.maxLength)};
                    session.showMessage(StringUtils.formatPlaceholders(LanguageManager.getMainString("InitialValueTooLong"), ph));
                    return false;
                }
            }
            session.inputText = "";
            session.hostInputField((this.validationType == 1) ? 2 : 1);
            this.displayText += StringUtils.formatWithString("Field Input Value [{0}];", session.inputText);
            if (session.exitRequested == true) {
                return true;
            }
            if (session.functionKeyPressed == true) {
                return true; 
            }
            if (StringUtils.isEmpty(defaultValue) == false && this.showEntry == false && session.inputText.length() == 0) {
                session.inputText = defaultValue; // accept default value if user just presses ENTER and value is hidden in input field
            }
            if (session.lastKey == '\r') {
                if (validateEntry(session, defaultValue) == false) {
                    continue;
                }
                if (this.warnOverwrite == true && StringUtils.isEmpty(this.initialValueText) == false && session.inputText.equals(defaultValue) == false) {
                    if (this.entryRow == 0) {
                        if (this.maskEntry == true) {
                            session.writeLines(StringUtils.repeat('*', session.inputText.length()), '\u0001');
                        }
                        else {
                            session.writeLines(session.inputText, '\u0001');
                        }
                    }
                    if (session.confirm(LanguageManager.getMainString("AcceptAndContinue")) == false) {
                        if (this.clearOnEntry == true) {
                            session.clearGrid();
                        }
                        if (this.promptFormula.ref != null && this.promptRow == 0 && StringUtils.isEmpty(this.promptFormula.ref.getString()) == false) {
                            session.writeLines(this.promptFormula.ref.getString(), '\u0001');
                        }
                        session.cursorRow = session.advanceRow();
                        continue;
                    }
                }
                if (this.warnOverwrite == false) {
                    if (this.entryRow == 0) {
                        if (this.maskEntry == true) {
                            session.writeLines(StringUtils.repeat('*', session.inputText.length()), '\u0001');
                        }
                        else {
                            session.writeLines(session.inputText, '\u0001');
                        }
                    }
                }
                if (this.stripHeader == true && StringUtils.isEmpty(this.headerText) == false && session.inputText.startsWith(this.headerText) == true) {
                    session.inputText = session.inputText.substring(this.headerText.length());
                }
                if (session.appState.attributes.containsKey(this.getId()) == true) {
                    session.appState.attributes.remove(this.getId());
                }
                session.appState.attributes.put(this.getId(), session.inputText);
                session.appState.status = this.getNextName();
                return true;
            }
            keyId = -1;
            if (session.lastKey != '\0' && Character.isDigit(session.lastKey)) {
                keyId = Integer.valueOf(String.valueOf(session.lastKey));
            }
            if (keyId >= 0 && keyId <= 9) {
                ++keyId; // digit 0 selects function key 1
                step = FlowStep.findById(this.functionKeys, keyId);
                if (step != null) {
                    this.displayText = StringUtils.formatWithInt("Function Key Pressed [{0}];", step.id);
                    session.appState.status = step.connector.label;
                    return true;
                }
            }
            // ignore any other input key
        }
    }
    
    public InputField(String id, String detail) {
        super(id, detail);
    }
    
    private String getNextName() {
        if (this.nextConnector == null) {
            return "";
        }
        return this.nextConnector.label;
    }

    @Override
    public String getName() {
        return "InputField";
    }

    @Override
    public String getParamSummary() {
        return this.displayText;
    }

    @Override
    public boolean parseParams(ClientSession session, ArrayList<String> params) {

        boolean result;
        this.matchCase = false;
    
        try {

        String paramName, paramValue;
        ArrayList<String> pair;
        for (int idx = 0; idx < params.size(); ++idx) {
            pair = UserAction.splitQuoted(params.get(idx), ':');
            if (pair.size() >= 2) {
                paramName = pair.get(0); 
                paramValue = pair.get(1); 
                if (paramName.equals("itype")) {
                    for (int ix2 = 0; ix2 < paramValue.length(); ++ix2) {
                        switch (paramValue.charAt(ix2)) {
                            case 'R': 
                                this.inputTypeFlags |= 4;
                                break;
                            case 'S':
                                this.inputTypeFlags |= 2;
                                break;
                            case 'V':
                                this.inputTypeFlags |= 8;
                                break;
                            case 'K':
                                this.inputTypeFlags |= 1;
                        }
                    }
                }
                else if (paramName.equals("min")) {
                    this.minLength = Integer.valueOf(paramValue);
                }
                else if (paramName.equals("max")) {
                    this.maxLength = Integer.valueOf(paramValue);
                }
                else if (paramName.equals("prompt")) {
                    this.promptText = UserAction.unquote(paramValue);
                }
                else if (paramName.equals("pcol")) {
                    this.promptCol = Integer.valueOf(paramValue);
                }
                else if (paramName.equals("prow")) {
                    this.promptRow = Integer.valueOf(paramValue);
                }
                else if (paramName.equals("init")) {
                    this.initialValueText = UserAction.unquote(paramValue);
                }
                else if (paramName.equals("show")) {
                    this.showEntry = UserAction.parseYesNo(paramValue, false);
                }
                else if (paramName.equals("ecol")) {
                    this.entryCol = Integer.valueOf(paramValue);
                }
                else if (paramName.equals("erow")) {
                    this.entryRow = Integer.valueOf(paramValue);
                }
                else if (paramName.equals("allow")) {
                    this.allowedValues = UserAction.unquote(paramValue);
                }
                else if (paramName.equals("clear")) {
                    this.clearOnEntry = UserAction.parseYesNo(paramValue, false);
                }
                else if (paramName.equals("mask")) {
                    this.maskEntry = UserAction.parseYesNo(paramValue, false);
                }
                else if (paramName.equals("scr")) {
                    this.screenName = paramValue;
                }
                else if (paramName.equals("val")) {
                    if (paramValue.equals("A")) {
                        this.validationType = 0;
                    }
                    if (paramValue.equals("N")) {
                        this.validationType = 1;
                    }
                    if (paramValue.equals("B")) {
                        this.validationType = 2;
                    }
                    if (paramValue.equals("M")) {
                        this.validationType = 3;
                    }
                    if (paramValue.equals("V")) {
                        this.validationType = 4;
                    }
                }
                else if (paramName.equals("aover")) {
                    this.acceptOverwrite = UserAction.parseYesNo(paramValue, true);
                }
                else if (paramName.equals("wover")) {
                    this.warnOverwrite = UserAction.parseYesNo(paramValue, false);
                }
                else if (paramName.equals("hdr")) {
                    this.headerText = UserAction.unquote(paramValue);
                }
                else if (paramName.equals("strip")) {
                    this.stripHeader = UserAction.parseYesNo(paramValue, false);
                }
                else if (paramName.equals("lnum")) {
                    this.leftDigitCount = Integer.valueOf(paramValue);
                }
                else if (paramName.equals("rnum")) {
                    this.rightDigitCount = Integer.valueOf(paramValue);
                }
                else if (paramName.equals("imask")) {
                    this.inputMask = UserAction.unquote(paramValue);
                }
                else if (paramName.equals("mcase")) {
                    this.matchCase = UserAction.parseYesNo(paramValue, true);
                }
                else if (paramName.equals("next")) {
                    this.nextConnector = AppElement.parseConnector(paramValue, "NextConnector");
                }
            }
        }   
        if (this.inputTypeFlags == 0) {
            this.inputTypeFlags = 1; // keyboard input
        }
        result = true;
    
        }
        catch (Exception ex) {
        
            session.showMessage(ex.getMessage());
            session.showMessage(LanguageManager.getMainString("LoadingInputFieldItem"));
            result = false;
        
        }
        return result;
    }

    @Override
    public boolean parseMoreParams(ClientSession session, ArrayList<String> params) {
        FlowStep entry = new FlowStep();
        int index;
        String paramName; // case-insensitive
        String paramValue; // case-sensitive
        for (int idx = 0; idx < params.size(); ++idx) {
            paramName = params.get(idx);
            index = paramName.indexOf(':');
            if (index < 1 || index == paramName.length() - 1) {
                continue;
            }
            paramValue = paramName.substring(index + 1);
            paramName = paramName.substring(0, index);
            paramName = paramName.toLowerCase(Locale.US);
            if (paramName.equals("k")) { // toLowerCase() will take care of mismatched case
                try {
                    entry.id = Integer.valueOf(paramValue);
                }
                catch (Exception ignore) {
                    session.showMessage(LanguageManager.getMainString("FunctionKeySansNumber"));
                    return false;
                }
            }
            else if (paramName.equals("d")) {
                entry.text = UserAction.unquote(paramValue);
            }
            else if (paramName.equals("od")) { // override description
                entry.comment = UserAction.unquote(paramValue);
            }
            else if (paramName.equals("v")) {
                entry.target = UserAction.unquote(paramValue);
            }
            else if (paramName.equals("item")) {
                entry.connector = AppElement.parseConnector(paramValue, String.format("F%d", entry.id));
            }
        }
        if (entry.id < 1 || entry.id > 10) {
            session.showMessage(StringUtils.formatWithInt(LanguageManager.getMainString("FunctionKeyNumberInvaild"), entry.id));
            return false;
        }
        this.functionKeys.add(entry);
        return true;
    }

    @Override
    public String getValidationMessages(UserAction appDef, String fileName, String lineNo, int level) {

        StringBuilder message = new StringBuilder();
        int errorCode;
        IntBox errorStartPos = new IntBox();
        IntBox errorEndPos = new IntBox();
        
        if (this.inputTypeFlags == 0) {
            UserAction.appendValidationError(message, fileName, lineNo, this.getName(), this.getId(), LanguageManager.getMainString("ValidErr_NoInputMethodSpec"));
        }
        if (this.minLength < 0) {
            UserAction.appendValidationError(message, fileName, lineNo, this.getName(), this.getId(), LanguageManager.getMainString("ValidErr_MinLTZero"));
        }
        if (this.maxLength < 1) {
            UserAction.appendValidationError(message, fileName, lineNo, this.getName(), this.getId(), LanguageManager.getMainString("ValidErr_MaxLTOne"));
        }
        if (this.minLength > -1 && this.maxLength > 0) {
            if (this.maxLength < this.minLength) {
                UserAction.appendValidationError(message, fileName, lineNo, this.getName(), this.getId(), LanguageManager.getMainString("ValidErr_MaxLTMin"));
            }
        }
        if (StringUtils.isEmpty(this.screenName) == false) {
            AppElement screenItem = appDef.items.findById(this.screenName);
            if (screenItem == null) {
                UserAction.appendValidationError(message, fileName, lineNo, this.getName(), this.getId(), StringUtils.formatWithString(LanguageManager.getMainString("ValidErr_PromptScreenDoesNotExist"), this.screenName));
            }
            else {
                if (!(screenItem instanceof ScreenItem)) {
                    String[] s = {this.screenName, "Screen"};
                    UserAction.appendValidationError(message, fileName, lineNo, this.getName(), this.getId(), StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_PrScrNotScreen"), s));
                }
            } 
        }
        if (StringUtils.isEmpty(this.promptText) == false) {
            errorCode = Formula.parseInternal(appDef, this.promptText, null, this.promptFormula, errorStartPos, errorEndPos);
            if (errorCode != 0) {
                UserAction.appendFormulaError(
                    message, 
                    fileName, 
                    lineNo, 
                    this.getName(), 
                    this.getId(), 
                    LanguageManager.getMainString("FormulaPrompt"),
                    errorCode, 
                    this.promptText, 
                    errorStartPos.count,
                     errorEndPos.count
                );
            }
            else if (this.promptFormula.ref.getType() != 1) {
                String[] s = {LanguageManager.getMainString("FormulaPrompt"), LanguageManager.getMainString("TypeString")};
                UserAction.appendValidationError(message, fileName, lineNo, this.getName(), this.getId(), StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), s));
            }
        }
        if (this.promptRow > 0 && this.entryRow > 0) {
            this.positionedOnScreen = true;
        }
        if (this.positionedOnScreen == true) {
            if (this.promptRow < 1 || this.promptRow > 80) {
                UserAction.appendValidationError(message, fileName, lineNo, this.getName(), this.getId(), StringUtils.formatWithInt(LanguageManager.getMainString("ValidErr_PromptRowOutOfRange"), 80));
            }
            if (this.entryRow < 1 || this.entryRow > 80) {
                UserAction.appendValidationError(message, fileName, lineNo, this.getName(), this.getId(), StringUtils.formatWithInt(LanguageManager.getMainString("ValidErr_EntryRowOutOfRange"), 80));
            }
        }
        if (this.promptCol < 1 || this.promptCol > 80) {
            UserAction.appendValidationError(message, fileName, lineNo, this.getName(), this.getId(), StringUtils.formatWithInt(LanguageManager.getMainString("ValidErr_PromptColOutOfRange"), 80));
        }
        if (this.entryCol < 1 || this.entryCol > 80) {
            UserAction.appendValidationError(message, fileName, lineNo, this.getName(), this.getId(), StringUtils.formatWithInt(LanguageManager.getMainString("ValidErr_EntryColOutOfRange"), 80));
        }
        if (StringUtils.isEmpty(this.initialValueText) == false) {
            errorCode = Formula.parseInternal(appDef, this.initialValueText, null, this.initialValueFormula, errorStartPos, errorEndPos);
            if (errorCode != 0) {
                UserAction.appendFormulaError(
                    message, 
                    fileName, 
                    lineNo, 
                    this.getName(), 
                    this.getId(), 
                    LanguageManager.getMainString("FormulaInitialValue"),
                    errorCode, 
                    this.initialValueText, 
                    errorStartPos.count,
                     errorEndPos.count
                );
            }
            else if (this.initialValueFormula.ref.getType() != 1) {
                String[] s = {LanguageManager.getMainString("FormulaInitialValue"), LanguageManager.getMainString("TypeString")};
                UserAction.appendValidationError(message, fileName, lineNo, this.getName(), this.getId(), StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), s));
            }
        }
        
        switch (this.validationType) {
            case 3:
                this.inputMask = this.inputMask.trim();
                if (StringUtils.isEmpty(this.inputMask) == true) {
                    UserAction.appendValidationError(message, fileName, lineNo, this.getName(), this.getId(), LanguageManager.getMainString("ValidErr_InputMaskNotDef"));
                }
                else {
                    char val;
                    for (int idx = 0; idx < this.inputMask.length(); ++idx) {
                        val = this.inputMask.charAt(idx);
                        if (val != 'A' && val != 'N' && val != 'B') {
                            UserAction.appendValidationError(message, fileName, lineNo, this.getName(), this.getId(), LanguageManager.getMainString("ValidErr_InputMaskUnrecChars"));
                            break;
                        }
                    }
                }
                break;
            case 1:
                if (this.leftDigitCount > this.maxLength || this.rightDigitCount > this.maxLength) {
                    UserAction.appendValidationError(message, fileName, lineNo, this.getName(), this.getId(), LanguageManager.getMainString("ValidErr_NumConstGTMax"));
                }
                else {
                    if (this.leftDigitCount < 0 || this.rightDigitCount < 0) {
                        UserAction.appendValidationError(message, fileName, lineNo, this.getName(), this.getId(), LanguageManager.getMainString("ValidErr_NumConstLTZero"));
                    }
                    else {
                        if (this.leftDigitCount == 0) {
                            if (this.rightDigitCount + 1 < this.maxLength) {
                                UserAction.appendValidationError(message, fileName, lineNo, this.getName(), this.getId(), LanguageManager.getMainString("ValidErr_NumConstDontFit"));
                            }
                        }
                        else if (this.rightDigitCount == 0) {
                            // maxLength is sufficient
                        }
                        else if (this.leftDigitCount + this.rightDigitCount + 1 < this.maxLength) {
                            UserAction.appendValidationError(message, fileName, lineNo, this.getName(), this.getId(), LanguageManager.getMainString("ValidErr_NumConstDontFit"));
                        }
                    }
                }
                break;
            case 4:
                this.allowedValues = this.allowedValues.trim();
                if (StringUtils.isEmpty(this.allowedValues)) {
                    UserAction.appendValidationError(message, fileName, lineNo, this.getName(), this.getId(), LanguageManager.getMainString("ValidErr_ValidValsNotDef"));
                }
                else {
                    this.allowedValues.replace(',', ':');
                    this.allowedValues.replace(';', ':');
                    String[] s = StringUtils.split(this.allowedValues, ',');
                    Vector<String> values = new Vector<String>(StringUtils.lastIndex(s, 0) + 1);
                    String z = "";
                    for (int idx = 0; idx < s.length; ++idx) {
                        z = "";
                        for (int idy = 0; idy < values.size(); ++idy) {
                            String y = values.elementAt(idy);
                            if (y.equals(s[idx]) == true) {
                                z = y;
                                break;
                            }
                        }
                        if (StringUtils.isEmpty(z) == false) {
                            UserAction.appendValidationError(message, fileName, lineNo, this.getName(), this.getId(), LanguageManager.getMainString("ValidErr_ValidValsHasDups"));
                            break;
                        }
                        values.addElement(s[idx]);
                    }
                }
                break;
        }

        if (StringUtils.isEmpty(this.headerText) == false) {
            if (this.headerText.length() > this.maxLength) {
                UserAction.appendValidationError(message, fileName, lineNo, this.getName(), this.getId(), LanguageManager.getMainString("ValidErr_HeaderLenGTMax"));
            }
            else if (this.headerText.length() > this.minLength && this.minLength != 0) {
                UserAction.appendValidationError(message, fileName, lineNo, this.getName(), this.getId(), LanguageManager.getMainString("ValidErr_HeaderLenGTMin"));
            }
        }

        FlowStep entry;
        RefHolder tempFormula = new RefHolder();
        for (int idx = 1; idx <= 10; ++idx) {
            entry = FlowStep.findById(this.functionKeys, idx);
            if (entry == null) {
                continue;
            }
            if (StringUtils.isEmpty(entry.comment) == false) {
                errorCode = Formula.parseInternal(
                    appDef, entry.comment, null, tempFormula, errorStartPos, errorEndPos
                );
                if (errorCode != 0) {
                    UserAction.appendFormulaError(
                        message, 
                        fileName, 
                        lineNo, 
                        this.getName(), 
                        this.getId(),
                        StringUtils.formatWithInt(LanguageManager.getMainString("FormulaFunctionKeyDescOverride"), idx), 
                        errorCode, 
                        entry.comment, 
                        errorStartPos.count, 
                        errorEndPos.count
                    );
                }
                else if (tempFormula.ref.getType() != 1) {
                    String[] s = {
                        StringUtils.formatWithInt(LanguageManager.getMainString("FormulaFunctionKeyDescOverride"), idx),
                        LanguageManager.getMainString("TypeString")
                    };
                    UserAction.appendValidationError(message, fileName, lineNo, this.getName(), this.getId(), StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), s));
                    }
                else {
                    entry.formula = tempFormula.ref; // keep the parsed formula on the function key
                }
            }
            else if (StringUtils.isEmpty(entry.text)) {
                UserAction.appendValidationError(message, fileName, lineNo, this.getName(), this.getId(), StringUtils.formatWithInt(LanguageManager.getMainString("ValidErr_FKeyHasNoDesc"), idx));
            }
            if (StringUtils.isEmpty(entry.target) == false) {
                errorCode = Formula.parseInternal(
                    appDef, entry.target, null, tempFormula, errorStartPos, errorEndPos
                );
                if (errorCode != 0) {
                    UserAction.appendFormulaError(
                        message, 
                        fileName, 
                        lineNo, 
                        this.getName(), 
                        this.getId(),
                        StringUtils.formatWithInt(LanguageManager.getMainString("FormulaFunctionKeyVoiceCommand"), idx), 
                        errorCode, 
                        entry.target, 
                        errorStartPos.count, 
                        errorEndPos.count
                    );
                }
                else if (tempFormula.ref.getType() != 1) {
                    String[] s = {
                        StringUtils.formatWithInt(LanguageManager.getMainString("FormulaFunctionKeyVoiceCommand"), idx),
                        LanguageManager.getMainString("TypeString")
                    };
                    UserAction.appendValidationError(message, fileName, lineNo, this.getName(), this.getId(), StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), s));
                }
            } // end voice command formula
            if (StringUtils.isEmpty(entry.connector.label)) {
                UserAction.appendValidationError(message, fileName, lineNo, this.getName(), this.getId(), StringUtils.formatWithInt(LanguageManager.getMainString("ValidErr_FKeyHasNoAppItem"), idx));
            }
            else {
                UserAction.validateItemRef(appDef, message, fileName, lineNo, this.getName(), this.getId(), entry.connector.label, StringUtils.formatWithInt(LanguageManager.getMainString("NextItem_FKey"), idx), level);
            }
        } // end for loop checking function keys
        UserAction.validateItemRef(appDef, message, fileName, lineNo, this.getName(), this.getId(), this.getNextName(), LanguageManager.getMainString("NextItem_Next"), level);                
        return message.toString();
    }
}
