/*
 * A login failure that can carry a ResultCode and a list of server messages; the message-only
 * constructor leaves errorCode as OK and messages null.
 */
package session;

import app.license.ResultCode;
import app.license.StatusMessages;

import java.util.ArrayList;

public class LoginException extends Exception {

	private ResultCode errorCode = ResultCode.OK;
	private ArrayList<String>  messages = null;
	
	public LoginException(String msg) {
		super(msg);
	}
	
	public ResultCode getErrorCode() {
		return errorCode;
	}
	
	public ArrayList<String> getMessages() {
		return messages;
	}
	
	/**
	 * The exception text comes from the result code's communication message, not from the messages
	 * list.
	 */
	public LoginException(ResultCode result, ArrayList<String> messages) {
		
		this(StatusMessages.getCommMessage(result));
			
		this.errorCode = result;
		this.messages = messages;
	}
}
