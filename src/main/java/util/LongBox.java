package util;

/**
 * Mutable long holder. value starts at zero until assigned.
 */
public class LongBox {
	public long value = 0;
}
