package app.collections;

/**
 * Array helpers for the sparse maps: sorted-key search and the sizes their arrays grow to.
 */
final class ArrayUtils {

	static final int[] EMPTY_INTS = new int[0];
	static final long[] EMPTY_LONGS = new long[0];
	static final Object[] EMPTY_OBJECTS = new Object[0];

	private ArrayUtils() {
	}

	/**
	 * The number of bytes to allocate for at least need bytes: a power of two less 12, leaving
	 * room for the array header.
	 */
	static int idealByteArraySize(int need) {
		for (int i = 4; i < 32; i++) {
			if (need <= (1 << i) - 12) {
				return (1 << i) - 12;
			}
		}
		return need;
	}

	static int idealIntArraySize(int need) {
		return idealByteArraySize(need * 4) / 4;
	}

	static int idealLongArraySize(int need) {
		return idealByteArraySize(need * 8) / 8;
	}

	/**
	 * The index of value among the first size sorted entries, or, when it is missing, the
	 * bitwise complement of the index it would be inserted at.
	 */
	static int binarySearchInts(int[] array, int size, int value) {
		int lo = 0;
		int hi = size - 1;
		while (lo <= hi) {
			int mid = (lo + hi) >>> 1;
			int midVal = array[mid];
			if (midVal < value) {
				lo = mid + 1;
			} else if (midVal > value) {
				hi = mid - 1;
			} else {
				return mid;
			}
		}
		return ~lo;
	}

	static int binarySearchLongs(long[] array, int size, long value) {
		int lo = 0;
		int hi = size - 1;
		while (lo <= hi) {
			int mid = (lo + hi) >>> 1;
			long midVal = array[mid];
			if (midVal < value) {
				lo = mid + 1;
			} else if (midVal > value) {
				hi = mid - 1;
			} else {
				return mid;
			}
		}
		return ~lo;
	}
}
