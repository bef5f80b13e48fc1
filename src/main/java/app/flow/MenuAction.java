package app.flow;

import flow.UserAction;
import app.definition.Pair2;
import app.language.LanguageManager;
import formula.Formula;
import session.ClientSession;
import util.IntBox;
import util.IntCounter;
import util.RefHolder;
import util.StringUtils;

import java.util.ArrayList;
import java.util.Vector;

/**
 * MenuAction is used to create menus.
 */
public final class MenuAction extends AppElement {

    /**
     * The connector following this item.
     */
    private Pair2 escapeConnector;

    /**
     * The type of the menu (1 = selection, 2 = function keys, 3 = numbered).
     */
    private int menuType = 1;

    /**
     * The row index at which to display the menu.
     */
    private int startRow = 1;

    /**
     * The child menu items.
     */
    private ArrayList<MenuItem2> items;

    /**
     * Rebuilt on every execute and returned by getParamSummary; it stays empty until the menu has
     * run once.
     */
    private String summary = "";

    /**
     * Initializes a new instance of the MenuAction class.
     *
     * @param id     The ID of the item.
     * @param detail The app declaration line associated with this constructor.
     */
    public MenuAction(String id, String detail) {
        super(id, detail);
        items = new ArrayList<MenuItem2>();
    }

    /**
     * Gets the label of the escape connector.
     *
     * @return The escape connector label, or an empty string if none is set.
     */
    private String getEscapeConnectorName() {
        return escapeConnector == null ? "" : escapeConnector.label;
    }

    /**
     * Run time support for menus.
     *
     * @param session    Active client session.
     * @param definition Currently loaded app definition.
     */
    @Override
    public boolean execute(ClientSession session, UserAction definition) {
        boolean result = true;
        RefHolder holder = new RefHolder();
        String key;
        String numberPrefix;

        // Reset on each run so the summary describes only the latest selection.
        summary = StringUtils.formatWithString("Menu Type [{0}];", String.valueOf(menuType));

        try {
            Vector<String> targets = new Vector<String>();
            ArrayList<Integer> shownItems = new ArrayList<Integer>();

            // maps the menu type to the display form type
            int FType = 0;
            // Types 1 to 3 map to themselves; any other menu type gives form type 0.
            switch (menuType) {
                case 1:
                    FType = 1;
                    break;

                case 2:
                    FType = 2;
                    break;

                case 3:
                    FType = 3;
                    break;
                default:
                    FType = 0;
                    break;
            }

            for (int index = 0; index < items.size(); index++) {

                // Next index
                int nextIndex = index + 1;

                // numbering prefix of function key and numbered menus
                numberPrefix = "";
                // Function key menus prefix only the first ten items ("F1-" to "F10-"). Numbered
                // menus prefix only the first nine ("1-" to "9-"). Later items get no prefix.
                switch (menuType) {
                    case 2:
                        if (nextIndex <= 10) {
                            numberPrefix = "F" + String.valueOf(nextIndex) + "-";
                        }
                        break;

                    case 3:
                        if (nextIndex < 10) {
                            numberPrefix = String.valueOf(nextIndex) + "-";
                        }
                        break;
                    default:
                        numberPrefix = "";
                }

                // get cache key
                key = this.getId() + String.valueOf('+') + "D" + String.valueOf(index);

                if (session.appState.handlers.containsKey(key)) {
                    holder.ref = session.appState.handlers.get(key);
                } else {
                    // display formula
                    Formula.parse(definition, items.get(index).description, null, holder);
                    session.appState.handlers.put(key, holder.ref);
                }

                // evaluate formula
                if (holder.ref.evaluate(session) == 0) {
                    // An item whose display formula fails is reported and left out of the
                    // displayed list.
                    targets.addElement(numberPrefix + holder.ref.getString());
                    shownItems.add(index);

                } else {
                    String item = LanguageManager.getString(0, "FormulaMenuItemDisplay");
                    String line = String.valueOf(nextIndex);
                    String error = LanguageManager.getString(0, "EvalFormulaErrSpec");

                    error = StringUtils.formatPlaceholders(error, new String[] {item, line});
                    session.showError(error);
                }
            }

            // links data with the session
            session.menuItems = targets;
            session.menuType = FType;
            // topRow is zero-based while startRow is one-based.
            session.topRow = startRow - 1;
            session.menuMode = 1;
            session.setBounds(startRow, -1);

            // wait for user's response
            session.selectedIndex = 0;
            // Presetting Escape means that any outcome other than an Enter key press takes the
            // escape connector below.
            session.lastKey = '\u001b';
            session.waitForKey();

            int selectedIndex = session.selectedIndex;

            // enter key pressed
            if (session.lastKey == '\r') {
                // A selection outside 0 to shownItems.size() - 1 is treated like Escape.
                if (selectedIndex <= -1 || selectedIndex > shownItems.size() - 1) {
                    summary = StringUtils.formatWithString("{0} Escape Key Pressed [True];", summary);
                    session.appState.status = getEscapeConnectorName();
                } else {
                    summary = StringUtils.formatPlaceholders("{0} Menu Item Selected [{1}];Escape Key Pressed [False];"
                            , summary, items.get(shownItems.get(selectedIndex)).description);

                    session.appState.status = items.get(shownItems.get(selectedIndex)).getNextId();
                }

            } else {
                summary = StringUtils.formatWithString("{0} Escape Key Pressed [True];", summary);
                session.appState.status = getEscapeConnectorName();
            }

        } catch (Exception ex) {
            session.showError(ex.getMessage());
            result = false;
        }

        return result;
    }

    /**
     * Gets the type of this item.
     *
     * @return The type of this item.
     */
    @Override
    public String getName() {
        return "Menu";
    }

    /**
     * Gets the execution summary of this item.
     *
     * @return The execution summary of this item.
     */
    @Override
    public String getParamSummary() {
        return summary;
    }

    /**
     * Parses the parameters of this item.
     *
     * @param session A client session.
     * @param params  The item's list of parameters.
     * @return True if successful; otherwise false.
     */
    @Override
    public boolean parseParams(ClientSession session, ArrayList<String> params) {
        ArrayList<String> unquotedArgs;
        int topIndex, start;

        // Reset first so a definition without a top parameter falls back to row 1.
        startRow = 1;

        topIndex = params.size();
        try {
            for (start = 0; start < topIndex; start += 1) {

                unquotedArgs = UserAction.splitQuoted(params.get(start), ':');

                if (unquotedArgs.size() >= 2) {
                    // Keys and type letters are matched case-sensitively. An unknown type letter
                    // leaves menuType unchanged, and a non-numeric top value throws into the
                    // handler below.
                    if (unquotedArgs.get(0).equals("type")) {
                        if (unquotedArgs.get(1).equals("S")) {
                            menuType = 1;
                        } else if (unquotedArgs.get(1).equals("N")) {
                            menuType = 3;
                        } else if (unquotedArgs.get(1).equals("K")) {
                            menuType = 2;
                        }
                    } else if (unquotedArgs.get(0).equals("top")) {
                        startRow = Integer.parseInt(unquotedArgs.get(1));
                    } else if (unquotedArgs.get(0).equals("escnext")) {
                        escapeConnector = AppElement.parseConnector(unquotedArgs.get(1), "EscapeConnector");
                    }
                }
            }
        } catch (Exception ex) {
            session.showError(ex.getMessage());
            String line = LanguageManager.getString(0, "Loading");
            line = StringUtils.formatPlaceholders(line, new String[] {this.getName(), this.getId()});
            session.showError(line);
            return false;
        }

        return true;
    }

    /**
     * Parses a menu item definition and adds the item to this menu.
     *
     * @param params List of unparsed strings
     * @return Always true.
     */
    @Override
    public boolean parseMoreParams(ClientSession session, ArrayList<String> params) {
        // Called once per menu item line. Each call appends exactly one item, even when no d, v or
        // t option is present; an item without a description is reported by getValidationMessages.
        int separatorIndex;
        String description = "";
        String voiceCommand = "";
        String key = "";
        String value = "";
        Pair2 connector = null;

        for (int i = 0; i < params.size(); i++) {

            String param = params.get(i);
            separatorIndex = param.indexOf(':');

            // The colon must be neither the first nor the last character, so "d:" or ":x" is
            // ignored.
            if ((separatorIndex >= 1) && (separatorIndex != param.length() - 1)) {
                key = param.substring(0, separatorIndex).toLowerCase();
                value = param.substring(separatorIndex + 1);

                // this option is related to the item description
                if (key.equals("d")) {
                    description = UserAction.unquote(value);
                    // this option is related to the item voice command
                } else if (key.equals("v")) {
                    voiceCommand = UserAction.unquote(value);
                    // this option item target
                } else if (key.equals("t")) {
                    // The default connector name uses the item count before this item is added, so
                    // the third item gets "MNU_2".
                    connector = AppElement.parseConnector(value, String.format("MNU_%d", items.size()));
                }
            }
        }

        this.addItem(description, voiceCommand, connector);
        return true;
    }


    /**
     * Validates the menu items.
     */
    @Override
    public String getValidationMessages(UserAction definition, String itemName,
                                        String itemTitle, int level) {
        StringBuilder verificationMessages = new StringBuilder();
        IntBox startLine = new IntBox();
        IntBox startColumn = new IntBox();
        IntCounter resultType = new IntCounter();
        int line;
        MenuItem2 item;

        // validate start row
        if ((startRow < 1) || (startRow > 80)) {
            UserAction.appendValidationError(verificationMessages, itemName, itemTitle, getName(), this.getDetail(),
                    LanguageManager.getMainString("ValidErr_StartRowOutOfRange"));
        }

        // validate target item
        UserAction.validateItemRef(definition, verificationMessages, itemName, itemTitle, getName(), this.getDetail(),
                getEscapeConnectorName(), LanguageManager.getMainString("NextItem_Cancel"), level);

        // validate menu items
        if (items.size() == 0) {
            UserAction.appendValidationError(verificationMessages, itemName, itemTitle, getName(), this.getDetail(),
                    LanguageManager.getMainString("ValidErr_NoMenuItemsDefined"));
        }

        // One-based item number used in the messages, so the first item is reported as 1.
        line = 0;
        for (int i = 0; i < items.size(); i++) {
            item = items.get(i);
            line += 1;

            // menu item description
            if (!StringUtils.isEmpty(item.description)) {

                // Descriptions and voice commands must be formulas producing result type 1, a
                // string.
                int err = Formula.parseWithCount(definition, item.description, null, resultType, startLine,
                        startColumn);

                if (err != 0) {
                    UserAction.appendFormulaError(verificationMessages, itemName, itemTitle, getName(),
                            this.getDetail(), LanguageManager.getMainString("FormulaMenuItemDisplay"),
                            err, item.description, startLine.count, startColumn.count);

                } else if (resultType.counter != 1) {
                    String[] subst = {LanguageManager.getMainString("FormulaMenuItemDisplay"),
                            LanguageManager.getMainString("TypeString")};

                    UserAction.appendValidationError(verificationMessages, itemName, itemTitle, getName(), this.getDetail(),
                            StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), subst));
                }

            } else {
                UserAction.appendValidationError(verificationMessages, itemName, itemTitle, getName(), this.getDetail(),
                        LanguageManager.getMainString("ValidErr_MenuItemHasNoDesc"));
            }

            // menu voice command
            if (!StringUtils.isEmpty(item.voiceCommand)) {

                int err = Formula.parseWithCount(definition, item.voiceCommand, null, resultType, startLine,
                        startColumn);

                if (err != 0) {
                    UserAction.appendFormulaError(verificationMessages, itemName, itemTitle, getName(),
                            this.getDetail(), LanguageManager.getMainString("FormulaMenuItemVoiceCmd"),
                            err, item.voiceCommand, startLine.count, startColumn.count);

                } else if (resultType.counter != 1) {
                    String[] subst = {LanguageManager.getMainString("FormulaMenuItemVoiceCmd"),
                            LanguageManager.getMainString("TypeString")};

                    UserAction.appendValidationError(verificationMessages, itemName, itemTitle, getName(),
                            this.getDetail(), StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), subst));
                }
            }

            UserAction.validateItemRef(definition, verificationMessages, itemName, itemTitle, getName(), this.getDetail(),
                    item.getNextId(), StringUtils.formatWithInt(LanguageManager.getMainString("NextItem_MenuItem"), line), level);
        }
        return verificationMessages.toString();
    }

    /**
     * Adds a menu item.
     *
     * @param description  Display text of the item.
     * @param voiceCommand Voice command used to select the menu item.
     * @param connector    Name of the item to transfer control to.
     * @return True if the menu item was successfully added.
     */
    public boolean addItem(String description, String voiceCommand, Pair2 connector) {
        MenuItem2 mi = new MenuItem2(description, voiceCommand, connector);

        items.add(mi);
        return true;
    }
}
