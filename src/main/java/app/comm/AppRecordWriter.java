package app.comm;

/**
 * Output context a Communicator hands to reply sources that take one.
 */
public interface AppRecordWriter {
}
