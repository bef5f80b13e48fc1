package geometry;

/**
 * A size in pixels. The constructor takes the height first, as the form's size guides are read.
 */
public class Dimension {

	private final int height;
	private final int width;

	public Dimension(int height, int width) {
		this.height = height;
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}
}
