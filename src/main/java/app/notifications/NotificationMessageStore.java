/*
 * Keeps the current user's notification messages in the local SQLite table and in step with the
 * server. Rows are soft deleted by setting status D, which the list queries hide. Read and delete
 * marks are written locally first and then reported through MessageSyncBase. Several methods use
 * the database field without opening it, so openWritableDb must run before queryMessages,
 * loadMessages, markRead, deleteMessages or deleteAll. close releases the helper. syncMessages
 * compares the server list against the messages list cached by loadMessages.
 */
package app.notifications;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brinetia.mobileclient.appmain.AppMain;

import util.DateUtils;
import util.ServiceRegistry;

import java.util.ArrayList;
import java.util.List;

public class NotificationMessageStore extends MessageSyncBase
{
	private SQLiteDatabase database;
	private NotificationDatabaseHelper dbHelper;
	/**
	 * The order fixes the cursor indexes readMessage uses: 0 id, 1 sender, 2 subject, 3 text, 4
	 * status, 5 priority, 6 app name, 7 app data, 8 time, 9 promo level, 10 environment.
	 */
	private String[] columns = { "_id", "sender",
			"subject", "text", "status", "highpriority",
			"appname", "appdata", "time", "promolevel", "environment"};
	
	private static String orderByTime = "time DESC";
	private static String orderByPriority = "highpriority DESC";

	/**
	 * String.format fills in the escaped user name. All hides deleted rows, and Unread keeps only
	 * status U.
	 */
	private static String visibleFilter = "userid = '%s' AND NOT status = 'D'";
	private static String unreadFilter = "userid = '%s' AND status = 'U'";
	public static boolean hasMessages=false;
	private List<NotificationMessage> messages=new ArrayList<NotificationMessage>();

	public NotificationMessageStore()
	{
		dbHelper = new NotificationDatabaseHelper(AppMain.appContext);
	}
	
	public void checkUserNotifications()
	{
		try
		{
			String selectedUser=AppMain.controller.getCurrentUser().getUserName();
			openWritableDb();
			String savedMessagesForUser = "userid = '"+escapeSql(selectedUser)+"'";
			Cursor cursor = database.query("notificationmessages", columns, savedMessagesForUser, null, null, null, "time DESC");
			int count = cursor.getCount();
			cursor.close();

			// When this user has no rows, the whole table is cleared, rows of other users
			// included; otherwise the static hasMessages flag is set.
			if(count<1)
			{
				deleteAll();
			}
			else
			{
				hasMessages=true;
			}
		}
		catch (Exception e)
		{
			ServiceRegistry.logger.logError(1, this.getClass().getName() + ":checkUserNotifications", e);
		}
		finally
		{
			close();
		}
	}

	public void close()
	{
		dbHelper.close();
	}

	public void deleteAll()
	{
		database.delete("notificationmessages", null, null);
	}

	public void removeMessage(NotificationMessage m)
	{
		m.setStatus("D");
		updateStatus(m);
		deleteOnServer(m);
	}

	public void deleteMessages(ArrayList<NotificationMessage> m)
	{
		markDeleted(m);
		for(NotificationMessage msg:m)
		{
			deleteOnServer(msg);
		}
	}

	public List<NotificationMessage> loadMessages(String user)
	{
		messages = queryMessages(user, SortOrder.Date, MessageFilter.All);
		return messages;
	}

	public List<NotificationMessage> queryMessages(String user, SortOrder order, MessageFilter filter)
	{
		String selection = filter == MessageFilter.All ? String.format(visibleFilter, escapeSql(user)) : String.format(unreadFilter, escapeSql(user));

		// Priority order puts high-priority rows first and sorts each group newest first.
		String orderBy = order == SortOrder.Date ? orderByTime : orderByPriority+" , "+orderByTime;

		Cursor cursor = database.query("notificationmessages", columns, selection, null, null, null, orderBy);
		cursor.moveToFirst();
		List<NotificationMessage> messages = new ArrayList<>();
		while(!cursor.isAfterLast())
		{
			NotificationMessage msg = readMessage(cursor);
			messages.add(msg);
			cursor.moveToNext();
		}
		cursor.close();
		return messages;
	}

	public void syncMessages() throws Exception
	{
		// An empty cache means a full download: every server message comes with its details and is
		// inserted.
		if(messages.size()==0)
		{
			ArrayList<NotificationMessage> messageList=downloadMessages();
			for(NotificationMessage message:messageList)
			{
				insertMessage(message.getId(), message.getSubject(), message.getText(), message.isHighPriority(),message.getAppName(),message.getAppData(),message.getSender(),message.getStatus(),message.getTime(),message.getPromoLevel(),message.getEnvironment());
			}
		}
		else
		{
			ArrayList<NotificationMessage> remoteMessages=fetchMessageList();
			for(NotificationMessage remoteMsg:remoteMessages)
			{
				// Matching is by id only. A known message takes the server's status and leaves the
				// cache, so after the loop the cache holds only messages the server no longer
				// lists.
				if(messages.contains(remoteMsg))
				{
					updateStatus(remoteMsg);
					messages.remove(remoteMsg);
				}
				else
				{
					fetchMessageDetails(remoteMsg);
					insertMessage(remoteMsg.getId(), remoteMsg.getSubject(), remoteMsg.getText(), remoteMsg.isHighPriority(), remoteMsg.getAppName(), remoteMsg.getAppData(), remoteMsg.getSender(), remoteMsg.getStatus(), remoteMsg.getTime(), remoteMsg.getPromoLevel(), remoteMsg.getEnvironment());
				}
			}
			//these have been deleted from server
			for(NotificationMessage leftOver:messages)
			{
				// Each leftover is marked D locally and reported to the server one by one.
				removeMessage(leftOver);
			}
		}
	}

	public void markRead(ArrayList<NotificationMessage> messages)
	{
		String[] ids=toIdArray(messages);
		ContentValues values=new ContentValues();
		values.put("status", "R");
		// All ids go into one IN clause; the server calls follow per message, and a failed call is
		// logged without stopping the rest.
		database.update("notificationmessages", values, buildIdInClause(ids), null);

        for(NotificationMessage m:messages)
			  markReadOnServer(m);
	}

	public void openWritableDb()
	{
		database = dbHelper.getWritableDatabase();
	}

	private void updateStatus(NotificationMessage msg)
	{
		ContentValues values = new ContentValues();
		values.put("status", msg.getStatus());
		// This opens the database itself, so sync can call it without a prior openWritableDb.
		openWritableDb();
		database.update("notificationmessages", values, idWhereClause(msg.getId()), null);
	}

	private NotificationMessage insertMessage(String id, String subject,
			String message, boolean highPriority, String appName,
			String appData, String sender, String status, long timeLong,
			String promolevel, String environment)
	{
		ContentValues values = new ContentValues();
		values.put("_id", id);
		// The row belongs to whoever is the current user at insert time.
		values.put("userid", AppMain.controller.getCurrentUser().getUserName());
		values.put("subject", subject);
		values.put("text", message);
		values.put("status", status);
		values.put("highpriority", highPriority?1:0);
		values.put("appname", appName);
		values.put("appdata", appData);
		values.put("time", timeLong);
		values.put("sender",sender);
		values.put("promolevel", promolevel);
		values.put("environment", environment);

		openWritableDb();
		// CONFLICT_REPLACE turns a second insert of the same _id into a full row replacement.
		database.insertWithOnConflict("notificationmessages", null, values, SQLiteDatabase.CONFLICT_REPLACE);

		String idRestriction=idWhereClause(id);
		Cursor cursor = database.query("notificationmessages", columns, idRestriction, null, null, null, null);
		cursor.moveToFirst();
		// The row is read back by id to build the returned message from stored values.
		NotificationMessage newMsg = readMessage(cursor);
		cursor.close();
		return newMsg;
	}

	public void deleteById(String rowId)
	{
		openWritableDb();
		// Unlike removeMessage, this removes the row outright instead of marking it D.
		database.delete("notificationmessages", buildIdInClause(new String[]{rowId}), null);
		close();
	}

	private String buildIdInClause(String[] ids)
	{
		// For ids a and it's this builds _id IN ( 'a','it''s'), with quotes doubled by escapeSql.
		StringBuilder buf=new StringBuilder("_id").append(" IN ( ");
		for(int index = 0;index < ids.length;index++){
			String id=ids[index];
			buf.append("'").append(escapeSql(id)).append("'");
			if(index!=ids.length-1)
				buf.append(",");
		}
		buf.append(")");
		return buf.toString();
	}
	
	private String idWhereClause(String id)
	{
		return "_id = '" + escapeSql(id) + "'";
	}

	// doubles single quotes so a value can sit inside a quoted SQL literal
	private String escapeSql(String value)
	{
		return value == null ? null : value.replace("'", "''");
	}
	
	private String[] toIdArray(ArrayList<NotificationMessage> list)
	{
		int i=0;
		String[] ids=new String[list.size()];
		for(NotificationMessage msg:list)
		{
			ids[i]=msg.getId();
			i++;
		}
		return ids;
	}
	
	private NotificationMessage readMessage(Cursor cursor)
	{
		NotificationMessage msg=new NotificationMessage(cursor.getString(0), cursor.getString(2), cursor.getString(3));
		msg.setStatus(cursor.getString(4));
		msg.setHighPriority(cursor.getInt(5)==1);
		msg.setAppName(cursor.getString(6));
		msg.setAppData(cursor.getString(7));
		msg.setTime(cursor.getLong(8));
		msg.setSender(cursor.getString(1));
		msg.setPromoLevel(cursor.getString(9));
		msg.setEnvironment(cursor.getString(10));
		return msg;
	}
	
	private String currentTimestamp()
	{
		// Same yyyyMMddHHmmss pattern as the DATE field NotificationMessage parses.
		return DateUtils.formatDate(DateUtils.today(), "yyyyMMddHHmmss");
	}

	private void markDeleted(ArrayList<NotificationMessage> messages)
	{
		String[] ids =toIdArray(messages);
		ContentValues values=new ContentValues();
		values.put("status", "D");
		// Only the local rows change; deleteMessages reports each id to the server afterwards.
		database.update("notificationmessages", values, buildIdInClause(ids), null);
	}
    
	/**
	 * Logs and returns false instead of throwing, so loops over several messages carry on.
	 * Deletion is sent as status "D" through sendMessageStatus, as a read mark is.
	 */
	private boolean deleteOnServer(NotificationMessage m)
	{	
		boolean result=false;
		try
		{
			sendMessageStatus(m.getId(), "D", currentTimestamp());
			result=true;
		}
		catch(Exception e)
		{
			result=false;
			ServiceRegistry.logger.logError(1, "Error in Deleting message ", e);
		}
		return result;
	}
	
	private boolean markReadOnServer(NotificationMessage message)
	{
		boolean result=false;
		try
		{
			// Same logging and false return as deleteOnServer, with status R.
			sendMessageStatus(message.getId(), "R", currentTimestamp());
			result=true;
		}
		catch (Exception e)
		{
			result=false;
			ServiceRegistry.logger.logError(1,"Error in Deleting message ",e);
		}
		return result;
	}
}
