/*
 * Picks the store's query filter: unread only, or every message not deleted.
 */
package app.notifications;

public enum MessageFilter
{
	Unread(0),
	All(1);
	private final int code;
	private MessageFilter(int code){this.code = code;}
}
