/*
 * Holds one image's label, description, thumbnail bitmap and count as public fields.
 */
package app.core2;

import android.graphics.Bitmap;

public class ImageItem {
	public String label;
	public String description;
	public Bitmap thumbnail;
	public int count;
}
