package app.flow;

import app.controls.EventDef;
import app.controls.PropertyDef;
import flow.UserAction;
import app.language.LanguageManager;
import formula.Formula;
import formula.Value;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import session.ClientSession;
import util.IntBox;
import util.NumberUtils;
import util.RefHolder;
import util.ServiceRegistry;
import util.SessionHolder;
import util.StringUtils;

/**
 * Base class for all controls that could be placed on a Visual Platform.
 */
public abstract class BaseControl implements Identifiable {

	// Fields
	protected String typeName;
	// non-bound properties
	public String page;
	// The current (possibly swapped) dimensions
	private ElementFlags linkedDims;
	private int tabIndex = 0;
	public boolean aspectRatioLocked = false;
	public boolean selected = false;
	public boolean borders = false;
	public String borderColor = "";
	public int borderThickness = 1;
	public String id = "";
	// Property definitions for this control
	public List<PropertyDef> properties = new Vector<PropertyDef>();
	// Event definitions for this control, in order
	public List<EventDef> events = new Vector<EventDef>();
	public boolean fixedWidth = false;
	public boolean fixedHeight = false;
	public boolean fixedTop = false;
	public boolean fixedLeft = false;
	public String alpha = "100";
	// The event a plain tap raises, whether the control holds other controls, and whether it sits
	// inside a panel
	public String defaultEvent = "";
	public boolean hasDefaultEvent = false;
	public boolean container = false;
	public boolean insidePanel = false;
	public boolean resizable = false;
	public boolean autoSize = false;
	public boolean canFocus = false;

	// Dynamics
	public RefHolder alphaRef = new RefHolder();
	public RefHolder borderColorRef = new RefHolder();
	// Actual current user values
	private ElementFlags dimensions = new ElementFlags();

	// Constructors

	public BaseControl() {

		dimensions = new ElementFlags();
		// Add id property
		properties.add(new PropertyDef("ID", 1, 1));

		// Add baseline bound properties

		properties.add(new PropertyDef("Left", 2, 0, true));
		properties.add(new PropertyDef("Top", 2, 0, true));
		properties.add(new PropertyDef("Width", 2, 0, true));
		properties.add(new PropertyDef("Height", 2, 0, true));
		properties.add(new PropertyDef("Enabled", 3, 0));
		properties.add(new PropertyDef("OnTop", 3, 0));
		properties.add(new PropertyDef("OnBottom", 3, 0));
		properties.add(new PropertyDef("Borders", 3, 0));
		properties.add(new PropertyDef("Visible", 3, 0));
		properties.add(new PropertyDef("Anchor", 9, 0));
		properties.add(new PropertyDef("FixedHeight", 3, 0));
		properties.add(new PropertyDef("FixedWidth", 3, 0));
		properties.add(new PropertyDef("FixedTop", 3, 0));
		properties.add(new PropertyDef("FixedLeft", 3, 0));
		properties.add(new PropertyDef("BordersColor", 1, 0));
		properties.add(new PropertyDef("BordersThickness", 2, 0));
		properties.add(new PropertyDef("Alpha", 6, 0, true));
	}

	// Methods

	// Get value to prepend for use as a variable,
	//  for props via storevalue, takevalue and other instructions aware of props
	private String qualify(String prop) {
		// The key has the form "<id>.<prop>"; for example, id "btn1" and "Alpha" give
		// "btn1.Alpha". evaluateFormulas writes keys in the same form, so takeValue and storeValue
		// reach evaluated values.
		return this.id + "." + prop;
	}

	/**
	 * Return true if specified char is a valid identifier char
	 */
	public static boolean isIdentifierChar(char chr) {
		// Only letters and the underscore count. Digits return false.
		return Character.isLetter(chr) || chr == '_';
	}

	/**
	 * Return true if control emits the specified event
	 */
	@Override
	public boolean accepts(String eventName) {
		// The first event with a matching name decides the result. An unknown event, or one whose
		// definition is disabled, returns false.
		boolean found = false;
		for (EventDef ed : this.events) {
			if (ed.name.equals(eventName)) {
				found = ed.enabled;
				break;
			}
		}
		return found;
	}

	// Count this control's id in the given id list
	public void countId(HashMap<String,Integer> idList) {
		// Check each new control's id for uniqueness
		if(idList.containsKey(this.id)) {
			// Duplicate ids show up as counts above one; for example, two controls with id "ok"
			// give {ok=2}.
			int count = idList.get(this.id).intValue();
			// increase count
			idList.put(this.id, Integer.valueOf(count+1));
		} else {
			// Start new count of one
			idList.put(this.id, Integer.valueOf(1));
		}
	}

	/**
	 * Return dimensions of this instance
	 */
	public ElementFlags getDimensions(boolean current) {
		// current=true reads dimensions and false reads linkedDims. linkedDims stays null until
		// linkDimensions runs, and in that case null is returned.
		ElementFlags ef = current ? dimensions : linkedDims;
		return ef == null? null : new ElementFlags(ef);
	}

	// Get properties
	public List<PropertyDef> getProperties() {
		return this.properties;
	}

	// Takes value from runtime memory
	public Value takeValue(String propId, ClientSession session) {
		String key = qualify(propId);
		// A taken value is removed, so a second take of the same property returns null until a
		// value is stored again.
		Value val = session.appState.protocolMappings.get(key);
		if(val != null)
			session.appState.protocolMappings.remove(key);
		return val;
	}

	// Get control id
	@Override
	public String getId() {
		return this.id;
	}

	/**
	 * Return boolean value of property 'Borders'
	 */
	public boolean hasBorders() {
		return this.borders;
	}

	/**
	 * Set a single non-bound property
	 */
	// Set properties from definition by short name
	public void setProperty(String name, String val) {
		// Unknown names are ignored. Unparsable numbers fall back to 0 for l, t, w and h, to -1
		// for ti and to 1 for brt.
		if (name.equals("id")) {
			this.id = val;
		} else if (name.equals("l"))
			this.dimensions.left = NumberUtils.parseIntOrDefault(val,0);
		else if (name.equals("t"))
			this.dimensions.top = NumberUtils.parseIntOrDefault(val,0);
		else if (name.equals("w"))
			this.dimensions.width = NumberUtils.parseIntOrDefault(val,0);
		else if (name.equals("h"))
			this.dimensions.height = NumberUtils.parseIntOrDefault(val,0);
		else if (name.equals("ti"))
			this.tabIndex = NumberUtils.parseIntOrDefault(val,-1);
		else if (name.equals("bord"))
			this.borders = UserAction.parseYesNo(val, this.borders);
		else if (name.equals("bc"))
			this.borderColor = UserAction.unquote(val);
		else if (name.equals("brt"))
			this.borderThickness = NumberUtils.parseIntOrDefault(val,1);
		else if (name.equals("e"))
			this.dimensions.enabled = UserAction.parseYesNo(val, true);
		else if (name.equals("v"))
			this.dimensions.visible = UserAction.parseYesNo(val, true);
		else if (name.equals("p"))
			this.page = val;
		else if (name.equals("sl")) {
			// The kind is reset to Base first. An empty value, or any first character other than
			// 'p' or 'v', therefore leaves it as Base.
			this.dimensions.kind = ElementFlags.ElementKind.Base;
			if(val.length() > 0) {
				char vk = val.charAt(0);
				if (vk == 'p')
					this.dimensions.kind = ElementFlags.ElementKind.Platform;
				else if (vk == 'v')
					this.dimensions.kind = ElementFlags.ElementKind.View;
			}
		}
		else if (name.equals("fxt"))
			this.fixedTop = UserAction.parseYesNo(val, this.fixedTop);
		else if (name.equals("fxl"))
			this.fixedLeft = UserAction.parseYesNo(val, this.fixedLeft);
		else if (name.equals("fxw"))
			this.fixedWidth = UserAction.parseYesNo(val, this.fixedWidth);
		else if (name.equals("fxh"))
			this.fixedHeight = UserAction.parseYesNo(val, this.fixedHeight);
		else if (name.equals("a")) {
			this.alpha = UserAction.unquote(val);
		}
	}

	// Evaluate the dynamic properties and store them into runtime memory
	public boolean evaluateFormulas(ClientSession session) {
		// shRes is reused for both formulas. Each result is stored before the next evaluation
		// overwrites it.
		SessionHolder shRes = new SessionHolder();
		int errCode;

		// 1. Border color
		errCode = this.borderColorRef.ref
						.evaluateWithResult(session, shRes);
		if (errCode != 0) {  //error
			String ss = StringUtils.formatWithString(
							LanguageManager.getString(0, "EvalFormulaErr"),
						StringUtils.formatWithString(LanguageManager.getString(0,
										"FormulaSpecProperty"),
										"BordersColor"));
			session.addError(ss);
			// Evaluation stops at the first failing formula. If Alpha fails, BordersColor has
			// already been stored.
			return false;
		}
		// This key is the same one qualify("BordersColor") produces, so takeValue("BordersColor")
		// returns this result.
		session.appState.protocolMappings.put(this.id + ".BordersColor", shRes.session);

		// 2. Alpha
		errCode = this.alphaRef.ref
						.evaluateWithResult(session, shRes);
		if (errCode != 0) {  //error
			String ss = StringUtils.formatWithString(
							LanguageManager.getString(0, "EvalFormulaErr"),
							StringUtils.formatWithString(LanguageManager.getString(0,
											"FormulaSpecProperty"),
									"Alpha"));
			session.addError(ss);
			return false;
		}
		session.appState.protocolMappings.put(this.id + ".Alpha", shRes.session);

		return true;
	}

	public void removeProperty(String propName) {
		for(int n = 0; n < this.properties.size(); n++) {
			if(this.properties.get(n).name.equals(propName)) {
				this.properties.remove(n);
			}
		}
	}

	/**
	 * Link dimensions to this instance.
	 */
	public void linkDimensions(BaseControl other) {
		// A View parent passes its dimensions on, otherwise own dimensions are used
		if (other.dimensions.kind == ElementFlags.ElementKind.View)
			linkedDims = other.dimensions;     //inherits
		else
			linkedDims = this.dimensions;
	}

	// Saves value into runtime memory
	public void storeValue(String blockId, Value value, ClientSession session) {
		String key = qualify(blockId);
		session.appState.protocolMappings.put(key, value);
	}

	/**
	 * Called when the form's size guides were swapped: the control swaps its dimensions too.
	 */
	public void onSizeGuidesSwapped() {
		swapDimensions();
	}

	/**
	 * Swap the size dimensions of this control
	 */
	public void swapDimensions() {
		// Both fields must be set, which means linkDimensions must have run; otherwise a message
		// is logged and nothing changes. Swapping exchanges the references. With a View parent,
		// this control's current dimensions therefore become the parent's own object.
		if (this.dimensions == null || this.linkedDims == null) {
			ServiceRegistry.logger.logError(1, "Can't swap "
						+ "control dimensions, one or both are null", null);
			return;
		}
		ElementFlags d = this.dimensions;
		this.dimensions = this.linkedDims;
		this.linkedDims = d;
	}

	/**
	 * Ensure that the following values are valid:
	 *  border color, alpha
	 */
	// Note: id not checked here
	public String validate(UserAction appDef, String itemId) {
		StringBuilder sb = new StringBuilder();
		IntBox posStart = new IntBox();
		IntBox posEnd = new IntBox();

		// 1. Border color
		int errCode = Formula.parseInternal(appDef, this.borderColor, null,
						this.borderColorRef, posStart, posEnd);
		// For BordersColor a code of 1 is not an error. In that case the ref takes the formula
		// held in appDef.valueHolder, and the result type check is skipped.
		if (errCode == 1) {
			borderColorRef.ref = appDef.valueHolder.ref;
		} else {
			if (errCode != 0) {
				UserAction.appendFormulaError(sb, itemId, "",
								getItemType(), this.id, StringUtils.formatWithString(
												LanguageManager.getString(0, "FormulaSpecProperty"),
												"BordersColor"),
								errCode, this.borderColor, posStart.count,
								posEnd.count);
			} else if (this.borderColorRef.ref.getType() != 1) {
				// Check the result type
				String[] param = {StringUtils.formatWithString(
								LanguageManager.getString(0, "FormulaSpecProperty"), "BordersColor"),
								LanguageManager.getString(0, "TypeString")};
				UserAction.appendValidationError(sb, itemId, "", getItemType(), this.id,
								StringUtils.formatPlaceholders(
												LanguageManager.getString(0, "ValidErr_FormulaResWrongType"), param));
			}
		}

		// 2. Alpha
		errCode = Formula.parseInternal(appDef, this.alpha, null,
						this.alphaRef, posStart, posEnd);
		// For Alpha any non-zero code, including 1, is reported as an error. A parsed Alpha
		// formula must have result type 2, whereas BordersColor needs type 1.
		if (errCode != 0) {
			UserAction.appendFormulaError(sb, itemId, "",
							getItemType(), this.id, StringUtils.formatWithString(
											LanguageManager.getString(0, "FormulaSpecProperty"),
											"Alpha"),
							errCode, this.alpha, posStart.count,
							posEnd.count);
		} else if (this.alphaRef.ref.getType() != 2) {
			// Check the result type
			String[] param = {StringUtils.formatWithString(
							LanguageManager.getString(0, "FormulaSpecProperty"), "Alpha"),
							LanguageManager.getString(0, "TypeString")};
			UserAction.appendValidationError(sb, itemId, "", getItemType(), this.id,
							StringUtils.formatPlaceholders(
											LanguageManager.getString(0, "ValidErr_FormulaResWrongType"), param));
		}

		// An empty string means both properties passed.
		return sb.toString();
	}

	/**
	 * Return a representation of this instance
	 */
	@Override
	public String toString() {
		return this.getClass().getSimpleName() + "  " + this.id;
	}

	// Abstract method called by base class
	public abstract String getItemType();


} // end class
