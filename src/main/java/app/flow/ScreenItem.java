/*
 * Flow item that draws a screen. It optionally clears the grid, chooses a sound, writes each
 * configured line's formula result either at a row and column or as flowing lines, waits as
 * configured and then sets the status to the next connector. parseParams reads the item-level
 * settings, while each parseMoreParams call adds one ScreenLine; addLine keeps all lines in a
 * single mode, positioned or flowing. Compiled line formulas are cached in
 * session.appState.handlers so later runs reuse them. getValidationMessages requires string-typed
 * line and spoken formulas and, in row mode, positions from 1 to 80.
 */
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

public final class ScreenItem extends AppElement {
	private boolean clearDisplay = false;
	/**
	 * True when the lines carry a non-zero row; the first added line fixes the mode for the rest.
	 */
	private boolean rowMode = false;
	/**
	 * 0 waits for any key, 1 does not wait, 2 sleeps for waitDelay seconds.
	 */
	private int waitMode = 0;
	private int waitDelay = 0;
	/**
	 * Selects the sound file in execute: 1 negative, 2 positive, 3 attention, 4 click, 5 vibrate;
	 * 0 leaves the sound alone.
	 */
	private int soundTone = 0;
	private Pair2 nextLink;
	private ArrayList<ScreenLine> lines;
	/**
	 * Rebuilt on each execute, so getParamSummary returns an empty string until the item has run
	 * once.
	 */
	private String description = "";

	public ScreenItem(String id, String detail) {
		super(id, detail);
		lines = new ArrayList<ScreenLine>();
	}

	// returns true if the line is added successfully, it isn't if the line is mixed column mode and row mode
	private boolean addLine(int col, int row, String formula, String spoken, boolean reverse) {
		ScreenLine line = (new ScreenLine(col, row, formula, spoken, reverse));
		// A row of 0 marks a flowing line; any other row marks a positioned one.
		boolean rm = (row == 0 ? false : true); // does this line specify row mode?
		// A first line with r:3 sets row mode, so a later line without a row (row 0) is rejected
		// and parseMoreParams returns false.
		if (lines.size() > 0 && rm != rowMode)
			return false;
		else
			rowMode = rm;

		lines.add(line);
		return true;
	}

	private String getNextId() {
		return (nextLink == null ? "" : nextLink.label);
	}

	@Override
	public boolean execute(final ClientSession session, final UserAction app) {
		boolean success = false;
		String err = null;
		RefHolder rh = new RefHolder();
		// Records the options in effect for getParamSummary; the wait delay and lines are not
		// included.
		description = StringUtils.formatPlaceholders("Clear Display Option [{0}];Wait Option [{1}];Sound Value [{2}]", String.valueOf(clearDisplay), String.valueOf(waitMode), String.valueOf(soundTone));
		try {
			if (clearDisplay)
				session.clearGrid();

			if (soundTone != 0) {
				session.soundFile = "";
				switch (soundTone) {
				case 0:
					session.soundFile = "none";
					break;
				case 1:
					session.soundFile = "negative.wav";
					break;
				case 2:
					session.soundFile = "positive.wav";
					break;
				case 3:
					session.soundFile = "attention.wav";
					break;
				case 4:
					session.soundFile = "click.wav";
					break;
				case 5:
					session.soundFile = "vibrate";
					break;
				}
				// The screen text is cleared whenever a non-zero tone is configured.
				session.clearScreenText();
			}

			if (lines.size() > 0) {
				// The mode is read from the first line; addLine ensures the others match it.
				boolean rm = lines.get(0).row != 0; // row mode is decided by the first line
				for (int l = 0; l < lines.size(); l++) {
					ScreenLine line = lines.get(l);
					// The cache key joins the item id and the line index, e.g. id "S1" and the
					// third line give "S1+2".
					String key = getId() + String.valueOf('+') + String.valueOf(l);
					// Only lines that parsed to a non-null formula are cached; the rest are parsed
					// again on every run.
					if (session.appState.handlers.containsKey(key))
						rh.ref = session.appState.handlers.get(key);
					else {
						Formula.parse(app, line.formula, null, rh);
						if (rh.ref != null)
							session.appState.handlers.put(key, rh.ref);
					}
					if (rh.ref != null) {
						if (rh.ref.evaluate(session) != 0) {
							err = StringUtils.formatPlaceholders(LanguageManager.getString(0, "EvalFormulaErrSpec"), new String[] { LanguageManager.getString(0, "FormulaLine"), String.valueOf((l + 1)) });
							session.reportError(err);
							return false;
						}
						else {
							// Rows and columns are configured 1-based and written 0-based: row 3,
							// column 5 goes to writeField(2, 4, ...). Attribute 2 marks reverse
							// video and 1 normal text.
							if (rm)
								session.writeField(line.row - 1, line.column - 1, rh.ref.getString(), (line.reverse ? (char)2 : (char)1));
							else
								session.writeLines(rh.ref.getString(), (line.reverse ? (char)2 : (char)1));
						}
					}
					else if(rm)
						session.writeField(line.row - 1, line.column - 1, "", (line.reverse ? (char)2 : (char)1));
					else
						session.writeLines("", (line.reverse ? (char)2 : (char)1));
				}
			}

			switch (waitMode) {
			case 0: // any key
				session.waitForKey();
				break;
			case 1: // no wait
				break;
			case 2: // delay
				session.startDelay();
				// Blocks the executing thread for the whole delay; a waitDelay of 3 sleeps 3000
				// ms.
				Thread.sleep(waitDelay * 1000);
				break;
			}
			success = true;
		}
		catch (Exception ex) {
			session.reportError(ex.getMessage());
		}
		// The status advances to the next item even after an exception; only a formula evaluation
		// error returns early without advancing.
		session.appState.status = getNextId();
		return success;
	}

	@Override
	public String getName() {
		return "Screen";
	}

	@Override
	public String getParamSummary() {
		return description;
	}

	@Override
	public boolean parseParams(ClientSession session, ArrayList<String> params) {
		ArrayList<String> items = null;
		for (int i = 0; i < params.size(); i++) {
			String param = params.get(i);
			try {
				// Splitting with splitQuoted lets a quoted value contain colons. A parameter that
				// fails to split or has fewer than two parts is ignored.
				items = UserAction.splitQuoted(param, ':');
			}
			catch (Exception ex) {
				items = null;
			}
			if (items == null || items.size() < 2)
				continue;

			String key = items.get(0);
			String value = items.get(1);
			// Keys here are compared case-sensitively, unlike in parseMoreParams, so the delay key
			// must be written exactly "WD".
			if (key.equals("clear"))
				clearDisplay = UserAction.parseYesNo(value, false);
			else if (key.equals("wait")) {
				// Wait codes: A any key, D delay, N no wait; any other value keeps the previous
				// mode.
				if (value.equals("A")) {
					waitMode = 0;
				}
				else if (value.equals("D")) 
					waitMode = 2;
				else if (value.equals("N"))
					waitMode = 1;
			}
			else if (key.equals("WD")) {
				// A non-numeric delay makes Integer.valueOf throw, and the exception leaves
				// parseParams.
				waitDelay = Integer.valueOf(value);
			}
			else if (key.equals("tone")) {
				// Tone codes: "0" none, P positive, N negative, C click, A attention; other values
				// keep the previous tone.
				if (value.equals("0")) {
					soundTone = 0;
				}
				else if (value.equals("P")) {
					soundTone = 2;
				}
				else if (value.equals("N")) {
					soundTone = 1;
				}
				else if (value.equals("C")) {
					soundTone = 4;
				}
				else if (value.equals("A")) {
					soundTone = 3;
				}
			}
			else if (key.equals("next"))
				nextLink = AppElement.parseConnector(value, "NextConnector");
		}
		return true;
	}

	@Override
	public boolean parseMoreParams(ClientSession session, ArrayList<String> params) {
		// Per-line defaults: a line without "r" has row 0 and is therefore a flowing line.
		String formula = "";
		String spoken = "";
		int col = 0;
		int row = 0;
		boolean reverse = false;

		for (int i = 0; i < params.size(); i++) {
			String param = params.get(i);
			int j = param.indexOf(':');

			// Parameters with no key, no colon or an empty value are skipped.
			if (j < 1 || j == (param.length() - 1))
				continue;

			String key = param.substring(0, j).toLowerCase();
			String value = param.substring(j + 1);
			if (key.equals("d"))
				formula = UserAction.unquote(value);
			else if (key.equals("v"))
				spoken = UserAction.unquote(value);
			else if (key.equals("c")) {
				try {
					col = Integer.valueOf(value);
				}
				catch (Exception ex) {
					session.reportError(StringUtils.formatWithString(LanguageManager.getString(0, "ScreenColNotNumber"), value));
					return false;
				}
			}
			else if (key.equals("r")) {
				try {
					row = Integer.valueOf(value);
				}
				catch (Exception ex) {
					session.reportError(StringUtils.formatWithString(LanguageManager.getString(0, "ScreenRowNotNumber"), value));
					return false;
				}
			}
			else if (key.equals("a")) {
				// Any 'r' in the attribute string, such as "br", turns on reverse video for the
				// line.
				char[] chars = value.toCharArray();
				for (int l = 0; l < chars.length; l++) {
					if (chars[l] == 'r') {
						reverse = true;
						break;
					}
				}
			}
		}
		// Returns false when this line's mode conflicts with earlier lines.
		return addLine(col, row, formula, spoken, reverse);
	}

	@Override
    public String getValidationMessages(final UserAction app, String appId, String textId, int itemIndex) {
        StringBuilder msg = new StringBuilder();
        String err = null;
        int code;
        IntBox errStart = new IntBox(), errEnd = new IntBox();
        IntCounter resultType = new IntCounter();
        
        // A negative delay is reported only when delay mode is selected.
        if (this.waitMode == 2 && this.waitDelay < 0) {
        	err = LanguageManager.getMainString("ValidErr_WaitDelayInvalid");        	
            UserAction.appendValidationError(msg, appId, textId, getName(), getDetail(), StringUtils.formatWithInt(err, this.waitDelay));
        }
        
        for (int l = 0; l < lines.size(); l++) {
            ScreenLine line = lines.get(l);            
            int row = line.row;
            
            if (!StringUtils.isEmpty(line.formula))  {
                // A line formula must parse and produce result type 1, reported as a string type.
                code = Formula.parseWithCount(app, line.formula, "", resultType, errStart, errEnd);     
                if (code != 0)
                    UserAction.appendFormulaError(msg, appId, textId, getName(), getDetail(), LanguageManager.getMainString("FormulaLine"), code, line.formula, errStart.count, errEnd.count);
                else if (resultType.counter != 1) {
                	String[] placeholders = new String[] { LanguageManager.getMainString("FormulaLine"), LanguageManager.getMainString("TypeString") };
                	err = LanguageManager.getMainString("ValidErr_FormulaResWrongType");
                	err = StringUtils.formatPlaceholders(err, placeholders);
                	UserAction.appendValidationError(msg, appId, textId, getName(), getDetail(), err);
                }
            }
            
            if (!StringUtils.isEmpty(line.spoken)) {
                // The spoken text is held to the same rule: it must parse and produce a string.
                code = Formula.parseWithCount(app, line.spoken, null, resultType, errStart, errEnd);
                if (code != 0)
                    UserAction.appendFormulaError(msg, appId, textId, getName(), getDetail(), LanguageManager.getMainString("FormulaSpokenText"), code, line.spoken, errStart.count, errEnd.count);
                else if (resultType.counter != 1) {
                	String[] placeholders = new String[] { LanguageManager.getMainString("FormulaSpokenText"), LanguageManager.getMainString("TypeString") };
                	err = LanguageManager.getMainString("ValidErr_FormulaResWrongType");
                	err = StringUtils.formatPlaceholders(err, placeholders);
                	UserAction.appendValidationError(msg, appId, textId, getName(), getDetail(), err);
                }
            }
            
            // Bounds apply only in row mode; both row and column must lie between 1 and 80.
            if (rowMode) {
            	row = line.row;
            	if (row < 1 || row > 80) {
                	err = LanguageManager.getMainString("ValidErr_LineRowOutOfRange");        	
                    UserAction.appendValidationError(msg, appId, textId, getName(), getDetail(), StringUtils.formatWithInt(err, 80));            		
            	}
            	int col = line.column;
            	if (col < 1 || col > 80) {
                	err = LanguageManager.getMainString("ValidErr_LineColOutOfRange");        	
                    UserAction.appendValidationError(msg, appId, textId, getName(), getDetail(), StringUtils.formatWithInt(err, 80));            		
            	}
            }
        }

        UserAction.validateItemRef(app, msg, appId, textId, getName(), getDetail(), getNextId(), LanguageManager.getMainString("NextItem_Next"), itemIndex);
        
        return msg.toString();
    }
}
