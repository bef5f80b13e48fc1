package session;

/**
 * The names by which an app refers to the transaction queues. A name's position is the queue's
 * number in TransactionQueue: 0 is the main queue that is sent to the server, 1..10 are the
 * holding queues.
 */
public final class QueueIds {
	public static final String[] names = {"Main",
		"Queue1", "Queue2", "Queue3", "Queue4", "Queue5",
		"Queue6", "Queue7", "Queue8", "Queue9", "Queue10"};

	private QueueIds() {
	}
}
