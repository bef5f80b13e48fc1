package flags;

/**
 * A named setting with a value of type T, made by FlagFactory.
 */
public final class Flag<T> {

	private final String name;
	private final T value;

	Flag(String name, T value) {
		this.name = name;
		this.value = value;
	}

	public T get() {
		return value;
	}
}
