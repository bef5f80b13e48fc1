/*
 * Placement strategy used by CollectionPage: it checks fit, computes each child's rectangle, lays
 * out within max bounds and reports its extent. create picks the implementation by name key and
 * builds it with its no-argument constructor.
 */
package app.collection;

import android.graphics.Rect;

import com.obsavio.android.container.WireContainer;

public abstract class PageLayout {
	public abstract Rect computeRect(WireContainer child);
	public abstract boolean canFit(WireContainer child);
	public abstract void layout(int maxHeight, int maxWidth);
	public abstract boolean isComplete();

	public abstract int getWidth();
	public abstract int getHeight();

	private enum AlgorithmType {
		/**
		 * Maps each key to its class: rows to ColumnFillAlgorithm, flow to GridFillAlgorithm and
		 * columns to RowFillAlgorithm.
		 */
		Rows("rows", ColumnFillAlgorithm.class),
		Flow("flow", GridFillAlgorithm.class),
		Columns("columns", RowFillAlgorithm.class),
		;

		private final String key;
		private final Class<? extends PageLayout> implementation;

		AlgorithmType(String key, Class<? extends PageLayout> implementation) {
			this.key = key;
			this.implementation = implementation;
		}
	}

	/**
	 * Needs an exact key match. An unmatched or null name yields ColumnFillAlgorithm, and a
	 * reflection failure becomes a RuntimeException that drops the original cause.
	 */
	public static PageLayout create(String algorithm) {
		for (AlgorithmType type : AlgorithmType.values()) {
			if (type.key.equals(algorithm)) {
				final Class<? extends PageLayout> clazz = type.implementation;
				try {
					return clazz.getConstructor().newInstance();
				} catch (Exception e) {
					throw(new RuntimeException(String.format("Error instantiating fill algorithm `%s`", algorithm)));
				}
			}
		}
		return new ColumnFillAlgorithm();
	}
}
