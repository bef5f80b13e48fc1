package session;

/**
 * A captured signature kept in the session's cache (AppState.cache) until it is saved or sent:
 * the id of the item or control that captured it, the file name to write it to, the signature
 * data ("WxH;strokes") and the two extra data values that go with it.
 */
public class CachedValue {
	public String id;
	public String fileName;
	public String signature;
	public String data1;
	public String data2;

	public CachedValue(String id, String fileName, String signature, String data1, String data2) {
		this.id = id;
		this.fileName = fileName;
		this.signature = signature;
		this.data1 = data1;
		this.data2 = data2;
	}
}
