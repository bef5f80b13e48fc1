/*
 * Selects query ordering: newest first, or high priority then newest.
 */
package app.notifications;

public enum SortOrder
{
	Date(0),
	Priority(1);
	private final int code;
	private SortOrder(int code){this.code = code;}
}
