/*
 * Describes one form screen of a flow. It reads the form's own settings and then its controls from
 * key:value lines, checks them, and shows the form at run time. parseParams fills the title,
 * colour, scrollbar, orientation and size-guide fields. parseMoreParams builds one control per
 * call and attaches it either to the top-level list or to a parent found by findControl.
 * getValidationMessages turns the raw title and background texts into formulas; execute later
 * evaluates them, settles the size guides once and hands the form to the session. In design mode,
 * parsing records only a virtual size guide and links control dimensions instead of adding
 * controls.
 */
package app.flow;

import com.brinetia.mobileclient.appmain.AppMain;
import app.controls.AvatarViewControl;
import app.controls.ButtonControl;
import app.controls.ChartSpec;
import app.controls.ControlContainer;
import app.controls.DropDownListControl;
import app.controls.EventDef;
import app.controls.FCLabel;
import app.controls.FCLineLabel;
import app.controls.FCListView;
import app.controls.FCPanel;
import app.controls.FormCheckBox;
import app.controls.FormComponent;
import app.controls.FormDatePicker;
import app.controls.ImageControl;
import app.controls.ListBox;
import app.controls.PropertyDef;
import app.controls.RadioButton2;
import app.controls.ScrollView2;
import app.controls.SignatureEntry;
import app.controls.Tab;
import app.controls.TabContainer;
import app.controls.TextBox;
import app.controls.WebView2;
import app.language.LanguageManager;
import flow.UserAction;
import formula.Formula;
import session.ClientSession;
import session.Field2;
import geometry.Dimension;
import util.IntBox;
import util.RefHolder;
import util.SessionHolder;
import util.ServiceRegistry;
import util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FormScreen extends AppElement implements Identifiable {
	public boolean scrollBarHorizontal;
    public boolean scrollBarVertical;
    /**
     * Base size guide, written by either the sg or the bsg key; normalizeSizeGuides uses it as the
     * fallback for pageSizeGuide.
     */
    private Dimension sizeGuide;
    private Dimension pageSizeGuide;
    /**
     * Guide for orientation 1, used by getSizeGuideFor and isLandscape; when unset it falls back
     * to the page guide, which itself falls back to the base guide.
     */
    private Dimension verticalSizeGuide;
    /**
     * Read only in design mode from vsg; when present it is the guide returned for every
     * orientation other than 1.
     */
    private Dimension virtualSizeGuide;
    /**
     * Cleared by the first execute, so the size guides are normalized only once per instance and
     * after all parsing is done.
     */
    private boolean needsLayout = true;
    public boolean lockOrientation = true;
    public boolean titleVisible = true;
    public String title = "";
    private String helpText = "";
    public String backgroundColor = "";
    /**
     * Chooses design-time handling in parseParams and parseMoreParams, so it must be set before
     * either of them is called.
     */
    private boolean designMode = false;

    /**
     * Holds the title formula built by getValidationMessages; execute creates an empty Formula
     * here when validation has not filled it.
     */
    private RefHolder titleFormula = new RefHolder();
    private RefHolder backgroundFormula = new RefHolder();
    
    public ArrayList<PropertyDef> properties;
    public ArrayList<EventDef> events;
    private ArrayList<BaseControl> controls;
    
    // An id may have the form "container.child".
    private BaseControl findControl(List<BaseControl> controls, String id) {
        // The id is split at the first dot only, so "a.b.c" gives part one "a" and part two "b.c",
        // and an id without a dot leaves part two empty.
        String idPart1;
        String idPart2;
        int i = id.indexOf('.');
        
        if (i == -1) {
            idPart2 = "";
            idPart1 = id;
        } else {
            idPart1 = id.substring(0, i);
            idPart2 = id.substring(i + 1);
        }
        
        for (i = 0; i < controls.size(); i++) {
            BaseControl control = controls.get(i);
            if (control.id.equals(idPart1)) {
                if (StringUtils.isEmpty(idPart2)) {
                    // A Tab is never returned for a bare id; the continue also skips the nested
                    // search below for that tab, so the loop moves on to the next sibling.
                    if (control instanceof Tab) {
                        continue;
                    }
                    
                    return control;
                }

                // With a dotted id only the direct children of the matching container are
                // compared; for "panel.name" only panel's own children are checked against "name".
                if (control instanceof ControlContainer) {
                    ControlContainer cc = (ControlContainer)control;
                    for (int j = 0; j < cc.getChildren().size(); j++) {
                        BaseControl child = cc.getChildren().get(j);
                        if (child.id.equals(idPart2)) {
                            return child;
                        }
                    }
                }
            }

            // Search nested containers as well
            if (control instanceof ControlContainer) {
                // The nested search passes the full id, so a dotted id can match a container at
                // any depth, and the first hit in list order wins.
                BaseControl result = findControl(((ControlContainer)control).getChildren(), id);
                if (result != null) {
                    return result;
                }
            }
        }

        return null;
    }

    /**
     * Splits on 'x' and passes the second number first, so "320x480" becomes new Dimension(480,
     * 320). Fewer than two parts gives null, extra parts are ignored, and a non-numeric part is
     * logged and gives null.
     */
    private Dimension parseSizeGuide(String s) {
        String[] parts = StringUtils.split(s, 'x');
        if (parts.length < 2) {
            return null;
        }
        
        Dimension result;
        try {
            result = new Dimension(Integer.parseInt(parts[1]), Integer.parseInt(parts[0]));
        } catch (Exception e) {
            ServiceRegistry.logger.logError(1, "Size guide parse exception", e);
            result = null;
        }
        
        return result;
    }

    /**
     * Fills gaps from the more general guide: the page guide falls back to the base guide, and the
     * vertical guide to the page guide. A virtual guide whose width is greater than its height,
     * such as 800 by 600, trades places with the vertical guide, and every top-level control is
     * told through onSizeGuidesSwapped.
     */
    private void normalizeSizeGuides() {
        if (pageSizeGuide == null) {
            pageSizeGuide = sizeGuide;
        }
        
        if (verticalSizeGuide == null) {
            verticalSizeGuide = pageSizeGuide;
        }
        
        // Without a virtual guide there is nothing to swap, and the controls are not notified.
        if (virtualSizeGuide == null) {
            return;
        }
        
        if (virtualSizeGuide.getHeight() < virtualSizeGuide.getWidth()) {
            Dimension tmp = verticalSizeGuide;
            verticalSizeGuide = virtualSizeGuide;
            virtualSizeGuide = tmp;
            
            for (BaseControl bc: controls) {
                bc.onSizeGuidesSwapped();
            }
        }
    }

    /**
     * Registers the form's editable properties and the eight events that accepts consults; the
     * control list starts empty and is filled by parseMoreParams.
     */
    public FormScreen(String id, String detail) {
    	super(id, detail);
    	
    	this.properties = new ArrayList<PropertyDef>();
    	this.properties.add(new PropertyDef("Title", 6, 0));
    	this.properties.add(new PropertyDef("ScrollBarHorizontal", 3, 0));
    	this.properties.add(new PropertyDef("ScrollBarVertical", 3, 0));
    	this.properties.add(new PropertyDef("LockOrientation", 3, 0));
    	this.properties.add(new PropertyDef("TitleVisible", 3, 0));
    	this.properties.add(new PropertyDef("BackgroundColor", 6, 0));

    	this.events = new ArrayList<EventDef>();
    	this.events.add(new EventDef("Load"));
    	this.events.add(new EventDef("Unload"));
    	this.events.add(new EventDef("Click"));
    	this.events.add(new EventDef("GotFocus"));
    	this.events.add(new EventDef("LostFocus"));
    	this.events.add(new EventDef("KeyPress"));
    	this.events.add(new EventDef("Resize"));
    	this.events.add(new EventDef("OrientationChange"));

        this.controls = new ArrayList<BaseControl>();
    }

	public void setDesignMode(boolean mode) {
		this.designMode = mode;
	}

    /**
     * Returns the enabled flag of the first event whose name matches exactly; names not registered
     * in the constructor are refused.
     */
    @Override
	public boolean accepts(String eventName) {
		for (EventDef item : this.events) {
			if (item.name.equals(eventName)) return item.enabled;
		}
		
		return false;
	}

    @Override
    public boolean execute(ClientSession session, UserAction appDef) {
        SessionHolder valueHolder = new SessionHolder();

        // An empty Formula is created when getValidationMessages has not set one, so the
        // evaluation below still has an object to call.
        if (this.titleFormula.ref == null) {
            this.titleFormula.ref = new Formula();
        }

        if (this.backgroundFormula.ref == null) {
            this.backgroundFormula.ref = new Formula();
        }
        
        // The size guides are settled on the first run only; later runs reuse the result.
        if (needsLayout) {
            normalizeSizeGuides();

            needsLayout = false;
        }

        // The title is evaluated before the background colour. A failure in either adds a
        // localized error naming the property and returns before the form is shown, so a
        // background failure leaves the new title already stored.
        if (this.titleFormula.ref.evaluateWithResult(session, valueHolder) != 0) {
            session.addError(StringUtils.formatWithString(
                    LanguageManager.getString(0, "EvalFormulaErr"),
                    StringUtils.formatWithString(LanguageManager.getString(0, "FormulaSpecProperty"), 
                            "Title")));
            return false;
        }
        
        this.title = valueHolder.session.text;

        if (this.backgroundFormula.ref.evaluateWithResult(session, valueHolder) != 0) {
            session.addError(StringUtils.formatWithString(
                    LanguageManager.getString(0, "EvalFormulaErr"),
                    StringUtils.formatWithString(LanguageManager.getString(0, "FormulaSpecProperty"), 
                            "bkc")));
            return false;
        }
        
        this.backgroundColor = valueHolder.session.text;

        // When the session does not display the form, the app state is left as it was and false is
        // returned.
        if (!session.displayForm(this)) {
            return false;
        }
        
        // The app state is marked closed only after the form has been displayed.
        session.appState.closed = true;

        return true;
    }

    @Override
	public String getName() {
		return "Form";
	}

    @Override
	public String getParamSummary() {
		return this.helpText;
	}

    /**
     * Reads key:value lines split at the first colon, so values may contain colons; lines without
     * a colon are skipped and keys are compared case-sensitively. In design mode only vsg is read,
     * into the virtual guide; otherwise vsg fills the vertical guide.
     */
    @Override
	public boolean parseParams(ClientSession session, ArrayList<String> lines) {
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            int p = line.indexOf(':');
			if (p > -1) {
                String key = line.substring(0, p);
                String value = line.substring(p + 1);
                if (this.designMode) {
                	if (key.equals("vsg")) {
                		this.virtualSizeGuide = this.parseSizeGuide(UserAction.unquote(value));
                	}
                }
                else {
	                // Title and bkc are stored as raw text here; getValidationMessages later
	                // parses them as formulas.
	                if (key.equals("Title")) {
	                	this.title = UserAction.unquote(value);
	                }
	                else if (key.equals("sbh")) {
	                	this.scrollBarHorizontal = UserAction.parseYesNo(value, false);
	                }
	                else if (key.equals("sbv")) {
	                    this.scrollBarVertical = UserAction.parseYesNo(value, false);
	                }
	                else if (key.equals("lkor")) {
	                    this.lockOrientation = UserAction.parseYesNo(value, true);
	                }
	                else if (key.equals("sg")) {
	                    this.sizeGuide = this.parseSizeGuide(UserAction.unquote(value));
	                }
	                else if (key.equals("bsg")) {
	                    this.sizeGuide = this.parseSizeGuide(UserAction.unquote(value));
	                }
	                else if (key.equals("psg")) {
	                    this.pageSizeGuide = this.parseSizeGuide(UserAction.unquote(value));
	                }
	                else if (key.equals("vsg")) {
	                    this.verticalSizeGuide = this.parseSizeGuide(UserAction.unquote(value));
	                }
                    else if (key.equals("tv")) {
                        this.titleVisible = UserAction.parseYesNo(value, true);
                    }
	                else if (key.equals("bkc")) {
	                	this.backgroundColor = UserAction.unquote(value);
	                }
                }
            }
        }
        
        return true;
    }

    /**
     * Unlike parseParams, keys are lower-cased here. Lines whose colon is first, missing or last
     * are skipped, so an empty key or value never reaches the checks below.
     */
    @Override
	public boolean parseMoreParams(ClientSession session, ArrayList<String> lines) {
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            int p = line.indexOf(':');
            if ((p < 1) || (p == line.length() - 1)) {
                continue;
            }
            
            String rawKey = line.substring(0, p).toLowerCase();
            String value = line.substring(p + 1);
            
            // A control reads the whole parameter list itself
            if (rawKey.equals("ctrl")) {
            	// Only the first ctrl line is acted on, because every path below returns. Each
            	// call therefore builds at most one control, and an unknown control code makes the
            	// call return false.
            	BaseControl bc = null;

        	    if (value.equals("btn")) {
        	    	ButtonControl button = new ButtonControl();
        	    	button.parseProperties(lines);
        	    	bc = button;
        	    }
        	    else if (value.equals("chk")) {
        	    	FormCheckBox checkBox = new FormCheckBox();
        	    	checkBox.loadProperties(lines);
        	    	bc = checkBox;
        	    }
                else if (value.equals("dtpick")) {
                	FormDatePicker datePicker = new FormDatePicker();
                	datePicker.loadProperties(lines);
                	bc = datePicker;
                }
        	    else if (value.equals("ddl")) {
        	    	DropDownListControl dropDown = new DropDownListControl();
        	    	dropDown.loadProperties(lines);
        	    	bc = dropDown;
        	    }
        	    else if (value.equals("fcp")) {
        	    	FormComponent component = new FormComponent();
        	    	component.loadProperties(lines);
        	    	bc = component;
        	    }
        	    else if (value.equals("im")) {
        	    	ImageControl image = new ImageControl();
        	    	image.loadProperties(lines);
        	    	bc = image;
        	    }
        	    else if (value.equals("lbl")) {
        	    	FCLabel label = new FCLabel();
        	    	label.parseProperties(lines);
        	    	bc = label;
        	    }
        	    else if (value.equals("lb")) {
        	    	ListBox listBox = new ListBox();
        	    	listBox.loadProperties(lines);
        	    	bc = listBox;
        	    }
        	    else if (value.equals("lv")) {
        	    	FCListView listView = new FCListView();
        	    	listView.parseProperties(lines);
        	    	bc = listView;
        	    }
                else if (value.equals("lvl")) {
                	FCLineLabel lineLabel = new FCLineLabel();
                	lineLabel.parseProperties(lines);
                	bc = lineLabel;
                }
        	    else if (value.equals("svw")) {
        	    	ScrollView2 scrollView = new ScrollView2();
        	    	scrollView.parseProperties(lines);
        	    	bc = scrollView;
        	    }
        	    else if (value.equals("wv")) {
        	    	WebView2 webView = new WebView2();
        	    	webView.parseProperties(lines);
        	    	bc = webView;
        	    }
                else if (value.equals("av")) {
                	AvatarViewControl avatarView = new AvatarViewControl();
                	avatarView.parseProperties(lines);
                	bc = avatarView;
                }
        	    else if (value.equals("pnl")) {
        	    	FCPanel panel = new FCPanel();
        	    	panel.parseProperties(lines);
        	    	bc = panel;
        	    }
        	    else if (value.equals("rbtn")) {
        	    	RadioButton2 radioButton = new RadioButton2();
        	    	radioButton.parseProperties(lines);
        	    	bc = radioButton;
        	    }
        	    else if (value.equals("sig")) {
        	    	SignatureEntry signature = new SignatureEntry();
        	    	signature.parseProperties(lines);
        	    	bc = signature;
        	    }
        	    else if (value.equals("tc")) {
        	    	TabContainer tab = new TabContainer();
        	    	tab.parseProperties(lines);
        	    	bc = tab;
        	    }
        	    else if (value.equals("tab")) {
        	    	Tab tabPage = new Tab();
        	    	tabPage.parseProperties(lines);
        	    	bc = tabPage;
        	    }
        	    else if (value.equals("txt")) {
        	    	TextBox textBox = new TextBox();
        	    	textBox.parseProperties(lines);
        	    	bc = textBox;
        	    }
                else if (value.equals("chart")) {
                	ChartSpec chart = new ChartSpec();
                	chart.parseSettings(lines);
                	bc = chart;
                }
        	    else {
        	        return false;
        	    }
        	    
        	    // In design mode the new control is not stored; its dimensions are linked into the
        	    // already loaded control with the same id, if there is one.
        	    if (this.designMode) {
        	    	BaseControl prop = null;
        	    	if (this.designMode) {
        	    		prop = this.getControl(bc.id);
        	    	}
        	    	
        	    	if (prop != null) {
        	    		prop.linkDimensions(bc);
        	    	}
        	    	
        	    	return true;
        	    }
    	    
        	    // A control with no page goes to the top level. Otherwise the page names its
        	    // parent, looked up through findControl, so a parent must be parsed before its
        	    // children.
        	    if (StringUtils.isEmpty(bc.page)) {
                    controls.add(bc);
        	        return true;
        	    }
    	    
        		// A container parent takes the control as a child, and a list view takes it as a
        		// label. When no parent is found, or it is some other type, the control is not
        		// stored, yet the call still returns true.
        		BaseControl container = this.findControl(this.controls, bc.page);
        		if (container != null) {
        			if (container instanceof ControlContainer) {
        				ControlContainer cc = (ControlContainer)container;
        				cc.getChildren().add(bc);
        			}
        			else if (container instanceof FCListView) {
        				FCListView lv = (FCListView)container;
        				lv.getLabels().add(bc);
        			}
        		}
        		
        		return true;
            }
            else if (rawKey.equals("lvgr")) {
            	// lvgr and lvgl pass the whole line list to the list view named by the value, with
            	// true for lvgr and false for lvgl.
            	FCListView lv = (FCListView)this.findControl(this.controls, value);
            	lv.parseGutter(true, lines);
            }            	
            else if (rawKey.equals("lvgl")) {
            	FCListView lv = (FCListView)this.findControl(this.controls, value);
            	lv.parseGutter(false, lines);
            }            	
        }

        return true;
    }
    
    /**
     * Collects every problem with the form into one string, which is empty when the form is valid.
     */
    @Override
	public String getValidationMessages(UserAction appDef, String exePrefix, String errPrefix, int level) {
        StringBuilder sb = new StringBuilder();

        HashMap<String, Integer> duplicates = new HashMap<String, Integer>();
    	IntBox errStart = new IntBox();
        IntBox errLength = new IntBox();
        
        // A result of 1 takes the formula from appDef.valueHolder. Any other non-zero result is
        // reported as a formula error with the span held in errStart and errLength. A result of 0
        // keeps the parsed formula, but a type other than 1 is reported against the string type.
        int result = Formula.parseInternal(appDef, this.backgroundColor, null, this.backgroundFormula, errStart, errLength);
        if (result == 1) {
        	this.backgroundFormula.ref = appDef.valueHolder.ref;
        }
        else if (result != 0) {
        	String tag = StringUtils.formatWithString(
        			LanguageManager.getMainString("FormulaSpecProperty"), "bkc");
            UserAction.appendFormulaError(sb, exePrefix, "", this.getName(), appDef.getAppId(), tag, result, this.backgroundColor, errStart.count, errLength.count);
        }
        else {
        	if (this.backgroundFormula.ref.getType() != 1) {
                String tag = StringUtils.formatWithString(
                		LanguageManager.getMainString("FormulaSpecProperty"), "bkc");
                String[] entries = { tag ,  LanguageManager.getMainString("TypeString") };
                String message = StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), entries);
                UserAction.appendValidationError(sb, exePrefix, "", this.getName(), appDef.getAppId(), message);
        	}
        }

        // The title goes through the same three-way check; errStart and errLength are reused, and
        // each parse overwrites them.
        result = Formula.parseInternal(appDef, this.title, null, this.titleFormula, errStart, errLength);
        if (result == 1) {
        	this.titleFormula.ref = appDef.valueHolder.ref;
        }
        else if (result != 0) {
        	String tag = StringUtils.formatWithString(
        			LanguageManager.getMainString("FormulaSpecProperty"), "Title");
            UserAction.appendFormulaError(sb, exePrefix, "", this.getName(), appDef.getAppId(), tag, result, this.title, errStart.count, errLength.count);
        }
        else {
        	if (this.titleFormula.ref.getType() != 1) {
                String tag = StringUtils.formatWithString(
                		LanguageManager.getMainString("FormulaSpecProperty"), "Title");
                String[] entries = { tag ,  LanguageManager.getMainString("TypeString") };
                String message = StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), entries);
                UserAction.appendValidationError(sb, exePrefix, "", this.getName(), appDef.getAppId(), message);
        	}
        }

        // countId tallies each control id into duplicates; only top-level controls are visited
        // here, and any nesting is left to countId.
        for (int i = 0; i < this.controls.size(); i++) {
        	BaseControl bc = this.controls.get(i);
        	bc.countId(duplicates);
        }
        
        // Each counted id is checked twice: once against the ids of flow items, and once for a
        // count above one. For example, two controls named "ok" give one duplicated-id message
        // with the count 2.
        for (Map.Entry<String, Integer> item : duplicates.entrySet()) {
        	AppElement ae = appDef.items.findById(item.getKey());
        	if (ae != null) {
        		String[] entries = { item.getKey(), ae.getName() };
        		String message = StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_ControlIDIsItemID"), entries);
        		UserAction.appendValidationError(sb, exePrefix, errPrefix, this.getName(), appDef.getAppId(), message);
        	}
        	
        	if (item.getValue().intValue() > 1) {
        		String[] entries = { item.getKey(), String.valueOf(item.getValue().intValue()) };
        		String message = StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_ControlIDDuplicated"), entries);
        		UserAction.appendValidationError(sb, exePrefix, errPrefix, this.getName(), appDef.getAppId(), message);
        	}
        }

        // Each top-level control's own messages follow, separated by a newline from whatever came
        // before, and are also logged.
        for (int i = 0; i < this.controls.size(); i++) {
        	BaseControl bc = this.controls.get(i);
        	String rawMessages = bc.validate(appDef, exePrefix);
        	if (!StringUtils.isEmpty(rawMessages)) {
        		if (sb.length() > 0) {
        			sb.append('\n');
        		}
        		
        		ServiceRegistry.logger.logError(3, "@@@@@@@controlValidateErrors==" + rawMessages, null);
        		sb.append(rawMessages);
        	}
        }

        return sb.toString();
    }
    
    public String getBackgroundColor() {
        return this.backgroundColor;
    }

    public Dimension getSizeGuide() {
        return sizeGuide;
    }

    public BaseControl getControl(String id) {
        return findControl(controls, id);
    }

    public List<BaseControl> getControls() {
        return controls;
    }

    public Dimension getPageSizeGuide() {
        return pageSizeGuide;
    }

    /**
     * Orientation 1 always gets the vertical guide; any other value gets the virtual guide, or the
     * vertical one when no virtual guide was parsed.
     */
    public Dimension getSizeGuideFor(int orientation) {
        if (orientation == 1) {
            return verticalSizeGuide;
        } else {
            if (virtualSizeGuide == null) {
                return verticalSizeGuide;
            } else {
                return virtualSizeGuide;
            } 
        }
    }

    /**
     * Queues one request for each top-level FormComponent that accepts the event, and returns true
     * if at least one was queued; other control types and nested controls are not asked.
     */
    public boolean dispatchControlEvent(String eventName) {
        boolean result = false;

        for (BaseControl bc : controls) {
            if (bc instanceof FormComponent) {
                if (bc.accepts(eventName)) {
                    Field2 itemField = new Field2(bc.getId(), eventName);
                    AppMain.controller.addToRequestQueue(itemField);

                    result = true;
                }
            }
        }

        return result;
    }

    public boolean isDesignMode() {
        return designMode;
    }
    
    /**
     * Compares the width and height of the vertical guide, which after a swap holds the wider
     * virtual guide.
     */
    public boolean isLandscape() {
        return (verticalSizeGuide.getWidth() > verticalSizeGuide.getHeight());
    }
}
