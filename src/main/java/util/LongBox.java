package util;

/**
 * Mutable long holder. timestamp starts at zero until assigned.
 */
public class LongBox {
	public long timestamp = 0;
}
