package flags;

import java.util.HashMap;
import java.util.Map;

/**
 * Makes the named flags. A name is made once: asking again for it gives the same flag, with the
 * value it was first made with.
 */
public final class FlagFactory {

	private static final FlagFactory instance = new FlagFactory();

	private final Map<String, Flag<?>> flags = new HashMap<String, Flag<?>>();

	private FlagFactory() {
	}

	public static FlagFactory getInstance() {
		return instance;
	}

	@SuppressWarnings("unchecked")
	public synchronized <T> Flag<T> createFlag(String name, T defaultValue) {
		Flag<?> flag = flags.get(name);
		if (flag == null) {
			flag = new Flag<T>(name, defaultValue);
			flags.put(name, flag);
		}
		return (Flag<T>) flag;
	}
}
