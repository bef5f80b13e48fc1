/*
 * Mutable per-session state: mostly public fields read and written directly, plus an error code
 * and message pair and a private history stack of strings. The constructor gives the string fields
 * empty values and the collections fresh empty instances, so callers can use them without null
 * checks. label, options and errorMessage start unset. The setters that take an ErrorCode store
 * its numeric code, and a null ErrorCode clears the error instead.
 */
package session;

import app.drawing.RenderFlags;
import util.StringUtils;
import util.Stopwatch;
import formula.Formula;
import formula.Value;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Stack;
import java.util.concurrent.ConcurrentLinkedQueue;

public class AppState {
	public String label;
	public double progressValue;
	public Object payload;
	public Stopwatch options;
	public boolean closed;
	public boolean echoEnabled;

	public boolean redrawNeeded = false;
	public String prompt;
	public String defaultText;
	public String hint;
	public Hashtable<String, Object> attributes;
	public HashMap<String, Formula> handlers;
	public Hashtable<String, Value> protocolMappings;
	public HashMap<String, CachedValue> cache;
	public Field2 currentField;
	public String input;
	public ConcurrentLinkedQueue<Field2> pendingFields;
	public RenderFlags events;
	public String status;
	protected Stack<String> history;
	public double errorCode;
	public String errorMessage;
	
	public AppState() {
		this.echoEnabled = false;
		this.closed = false;
	    this.prompt = "";
	    this.defaultText = "";
	    this.hint = "";
	    this.attributes = new Hashtable<String, Object>();
	    this.handlers = new HashMap<String, Formula>();
	    this.protocolMappings = new Hashtable<String, Value>();
	    this.cache = new HashMap<String, CachedValue>();
	    this.currentField = new Field2();
	    this.input = "";
	    this.pendingFields = new ConcurrentLinkedQueue<Field2>();
	    this.events = new RenderFlags();
	    this.history = new Stack<String>();
	    this.status = "";
	    this.payload = null;
	}
	
	/**
	 * Resets to code 0 and an empty message; the setters that take an ErrorCode also end here when
	 * it is null.
	 */
	public void clearError() {
		this.errorCode = 0;
		this.errorMessage = "";
	}
	
	public void clearHistory() {
		this.history.removeAllElements();
	}
	
	public double getErrorCode() {
		return this.errorCode;
	}
	
	public String getErrorMessage() {
		return this.errorMessage;
	}
	
	/**
	 * Returns an empty string instead of throwing when nothing has been pushed, so an empty result
	 * can also mean that an empty entry was popped.
	 */
	public String popHistory() {
		if(this.history.size() == 0) return "";
		return history.pop();
	}
	
	public void pushHistory(String elt) {
		this.history.push(elt);
	}
	
	public void setError(double errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public void setError(ErrorCode argErrorCode, String errorMessage) {
		if (argErrorCode != null) {
			this.errorCode = argErrorCode.getCode();
			this.errorMessage = errorMessage;
		} else {
			this.clearError();
		}
	}

	/**
	 * The placeholders in formatStr are filled from args by StringUtils.formatPlaceholders, and
	 * the message is only built when an ErrorCode is given.
	 */
	public void setFormattedError(ErrorCode argErrorCode, String formatStr, String[] args) {
		if (argErrorCode != null) {
			this.errorCode = argErrorCode.getCode();
			this.errorMessage = StringUtils.formatPlaceholders(formatStr, args);
		} else {
			this.clearError();
		}
	}
	
	public int historySize() {
		return this.history.size();
	}
}
