package app.flow;

import app.controls.EventDef;
import flow.UserAction;
import java.util.ArrayList;
import java.util.HashMap;
import session.ClientSession;
import util.IntBox;

/**
 * 
 * Wire is a flow command that hands its wire id, orientation and label to the session.
 *
 */
public final class Wire extends AppElement {
	/**
	 * loadHandle takes this name when the element is constructed, so reassigning it later does not
	 * rename existing handles.
	 */
	public static String loadName = "Load";

	private String wireId;
	public String wireLabel;
	private String description = "";
	/**
	 * The default "b" maps to index 10 in mapCodeToIndex.
	 */
	private String orientation = "b";
	public EventDef loadHandle = new EventDef(loadName);

	/**
	 * Constructor with two params, id and label
	 * 
	 * @param id
	 *            ID the id
	 * @param detail
	 *            String the serialized parameter data
	 */
	public Wire(String id, String detail) {
		super(id, detail);
	}

	// maps an orientation code to its index: "l" is 0, "p" is 1, anything else 10
	public static int mapCodeToIndex(String orientation) {
		// A null orientation throws here, because switch on a String dereferences it.
		switch (orientation) {
		case "l":
			return 0;
		case "p":
			return 1;
		default:
			return 10;
		}
	}

	@Override
	public boolean execute(ClientSession s, UserAction def) {
		// wireId stays null when no "wid" parameter was given. Like a form, the shown wire waits for its events.
		s.appState.closed = true;
		return s.launchWire(new WireInfo(this.wireId, this.orientation, this.wireLabel));
	}

	@Override
	public String getName() {
		return "Wire";
	}

	// override the default abstract method
	@Override
	public String getParamSummary() {
		return this.description;
	}

	@Override
	public boolean parseParams(ClientSession s, ArrayList<String> parms) {
		int pos;
		String key, val;
		for (int i = 0; i < parms.size(); i++) {
			String p = parms.get(i);
			pos = p.indexOf(':');
			// Unlike the other commands, keys are case-sensitive, and an empty key or empty value
			// is accepted. ":x" gives key "".
			if (pos <= -1)
				continue;
			key = p.substring(0, pos);
			val = p.substring(pos + 1);
			if (key.equals("wid"))
				this.wireId = val;
			else if (key.equals("orn"))
				this.orientation = val;
		}
		return true;
	}

	@Override
	public boolean parseMoreParams(ClientSession session, ArrayList<String> parms) {
		return true;
	}

	@Override
	public String getValidationMessages(UserAction def, String itemId, String itemLabel, int level) {
		StringBuilder sb = new StringBuilder();
		HashMap<String, Wire> rst = new HashMap<String, Wire>();
		IntBox beginpos = new IntBox(), endpos = new IntBox();
		// No checks are made, so this always returns an empty string.
		return sb.toString();
	}

	public String getWireId() {
		return this.wireId;
	}
}
