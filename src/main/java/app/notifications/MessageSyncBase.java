/*
 * Shared server calls for notification syncing, all going through AppMain.controller's commClient.
 * Subclasses fetch the message list, fill in each message's details and report status changes.
 * When a status report fails with a timeout or a failed connection, it is stored as a transaction
 * record through the session instead.
 */
package app.notifications;

import app.license.Protocol;
import app.license.ResultCode;

import com.brinetia.mobileclient.appmain.AppMain;

import java.util.ArrayList;

import session.ClientSession;

abstract public class MessageSyncBase
{
	private String buildStatusHeader(ClientSession session)
	{
		char delimiter = '|';
		// Produces TYPE:M|SITM:NOTIFCENTER|SENV:<environment>|SVER:<version>|SPRO:<product>|, with
		// each field closed by a pipe.
		return String.format("%s%c%c%c", "TYPE", ':', 'M', delimiter) +
				String.format("%s%c%s%c", "SITM", ':', "NOTIFCENTER", delimiter) +
				String.format("%s%c%s%c", "SENV", ':', session.environment, delimiter) +
				String.format("%s%c%s%c", "SVER", ':', session.version, delimiter) +
				String.format("%s%c%s%c", "SPRO", ':', session.product, delimiter);
	}

	private String buildMessageKey(String messageId, String status, String timestamp)
	{
		char delim = Protocol.delimiterChar();
		// Each part is followed by the protocol delimiter, so id, status and timestamp come out as
		// three delimiter-ended fields.
		return messageId + delim + status + delim + timestamp + delim;
	}

	protected final ArrayList<NotificationMessage> downloadMessages() throws Exception
	{
		ArrayList<NotificationMessage> messageList=new ArrayList<NotificationMessage>();
    	ArrayList<String> errors=new ArrayList<String>();

    	// A non-OK result throws. On OK, each message is filled in with its details through
    	// commClient before the list is returned.
    	ResultCode resultCode= AppMain.controller.commClient.getNotificationList(messageList, errors);
        
        if(resultCode!=ResultCode.OK)
        	throw new Exception("Error downloading Messages from server");
        else
        {
        	for(NotificationMessage msg:messageList)
        		AppMain.controller.commClient.getNotification(msg);
        }
        return messageList;
	}
	
	protected final void fetchMessageDetails(NotificationMessage message)
	{
		AppMain.controller.commClient.getNotification(message);
	}
	
	protected final ArrayList<NotificationMessage> fetchMessageList() throws Exception
	{
		ArrayList<NotificationMessage> remoteMessages=new ArrayList<NotificationMessage>();
		ArrayList<String> errors=new ArrayList<String>();
    	ResultCode resultCode= AppMain.controller.commClient.getNotificationList(remoteMessages, errors);

        if(resultCode!=ResultCode.OK)
        	throw new Exception("Error retrieving MessageList from server");
		// Unlike downloadMessages, the returned messages are not filled in with details; callers
		// use fetchMessageDetails for the ones they need.
		return remoteMessages;
	}
	
	protected final void sendMessageStatus(String messageId, String status, String timestamp) throws Exception
	{	
		ClientSession session=AppMain.controller;
    	ArrayList<String> errors=new ArrayList<String>();
    	ResultCode resultCode=session.commClient.markNotification(messageId, status, timestamp, errors);
        
    	// Only a timeout or a failed connection reaches the fallback; other non-OK codes return
    	// without throwing or queuing.
    	if((resultCode==ResultCode.CommTimeOut)|| (resultCode==ResultCode.CannotConnect))
        {
        	String messageHeader="", each_message="";
	    	messageHeader=buildStatusHeader(session);
	    	
	    	for(int index=0; index <1;index++)
	    		each_message+=buildMessageKey(messageId, status, timestamp);
	    	
	    	// A false result from the session while storing the record is the only failure this
	    	// method throws for.
	    	if(!session.addTransRecordText(0, messageHeader,each_message, null))
	    		throw new Exception("Error in Sending MarkNotificationMsg to Server ");
        }
	}
}
