package gcm.internal;

/**
 * Represents a backoff policy.
 *
 */
public final class BackoffPolicy {
	/** The identifier of the policy. */
	private final int policy;

	/** The initial backoff. */
	private final int initialBackoff;

	/** The maximum backoff. */
	private final int maximumBackoff;

	/** The default Backoff Policy. */
	public static final BackoffPolicy DEFAULT_POLICY =
			new BackoffPolicy(0, 30, 3600);

	/** The secondary Backoff Policy. */
	private static final BackoffPolicy SECONDARY_POLICY =
			new BackoffPolicy(1, 30, 3600);

	/**
	 * Constructs a new {@link BackoffPolicy}.
	 *
	 * @param policy the identifier of the policy.
	 * @param initialBackoff the initial backoff.
	 * @param maximumBackoff the maximum backoff.
	 */
	private BackoffPolicy(int policy, int initialBackoff, int maximumBackoff) {
		// The constructor is private, so the two constants are the only instances.
		this.policy = policy;
		this.initialBackoff = initialBackoff;
		this.maximumBackoff = maximumBackoff;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		} else if (!(o instanceof BackoffPolicy)) {
			return false;
		} else {
			BackoffPolicy other = (BackoffPolicy) o;
			// The two constants share 30 and 3600, so only the id tells them apart.
			return other.policy == policy
					&& other.initialBackoff == initialBackoff
					&& other.maximumBackoff == maximumBackoff;
		}
	}

	@Override
	public int hashCode() {
		int result = 1;

		// Adding one keeps policy 0 from dropping out of the hash. For the default policy, this
		// step gives 1000003 ^ 1. Overflow only wraps.
		result = 1000003 * result ^ (policy + 1);
		result = 1000003 * result ^ initialBackoff;
		result = 1000003 * result ^ maximumBackoff;

		return result;
	}

	@Override
	public String toString() {
		// 74 is just the initial capacity, and longer output still grows the builder.
		return new StringBuilder(74).append("policy=")
				.append(policy)
				.append(" initial_backoff=")
				.append(initialBackoff)
				.append(" maximum_backoff=")
				.append(maximumBackoff)
				.toString();
	}
}
