package com.brinetia.mobileclient.ui;

import app.flow.BaseControl;
import app.flow.ElementFlags;
import app.flow.FormScreen;
import geometry.Dimension;

public class LayoutScaler {
	private boolean enabled;
	private boolean visible;
	private ElementFlags.ElementKind sizeMode;
	private boolean uniform;
	private int minSize;
	private String name;
	private Bounds originalBounds;
	private Bounds bounds;
	private Size baseSize;

	private Size viewSize;
	
	private double widthScale;
	private double heightScale;
	
	public LayoutScaler(ElementFlags flags, BaseControl control, int minSize) {
		baseSize = new Size();
		viewSize = new Size();
		bounds = new Bounds();
		heightScale = 0.0;
		widthScale = 0.0;
		originalBounds = new Bounds(flags.left, flags.top, flags.width, flags.height);
		enabled = flags.enabled;
		visible = flags.visible;
		sizeMode = flags.kind;
		uniform = control.aspectRatioLocked;
		this.minSize = minSize;
		name = control.id;
	}

	// Scales the original bounds, keeping each one centred on its scaled centre.
	private void updateBounds() {
		double widthScaleUsedHere = getWidthScale();
		double heightScaleUsedHere = getHeightScale();
		int height = (int) (((double) originalBounds.height) * heightScaleUsedHere);
		int width = (int) (((double) originalBounds.width) * widthScaleUsedHere);
		int left = (int) ((((double) originalBounds.left) + ((double) originalBounds.width / 2.0)) * widthScale - ((double) width / 2.0));
		int top = (int) ((((double) originalBounds.top) + ((double) originalBounds.height / 2.0)) * heightScale - ((double) height / 2.0));
		bounds = new Bounds(left,top,width,height);
		log("",name,
				widthScaleUsedHere,heightScaleUsedHere,
				originalBounds.height,
				heightScaleUsedHere,
				height,
				originalBounds.width,
				widthScaleUsedHere,
				width,
				originalBounds.left,
				originalBounds.width,
				widthScale,
				width,
				left,
				originalBounds.top,
				originalBounds.height,
				heightScale,
				height,
				top);
	}

	private double getHeightScale() {
		return uniform ? Math.min(widthScale, heightScale) : heightScale;
	}

	private double getWidthScale() {
		return uniform ? Math.min(widthScale, heightScale) : widthScale;
	}
	
	private static void log(String msg, Object ... args) {
	}

	public int getEffectiveHeight() {
		return Math.max(bounds.height, minSize);		
	}

	public int getLeft() {
		return bounds.left;
	}

	public int getTop() {
		return bounds.top;
	}

	public int getWidth() {
		return bounds.width;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;		
	}

	public boolean setHeight(int height) {
		if (height < minSize) {
			height = minSize;
		}
		boolean result = false;
		if (height != bounds.height) {
			bounds.height = height;
			double heightScale = getHeightScale();
			if (heightScale != 0) {
				originalBounds.height = (int) ((double) height / heightScale);
			}
			log("%s Set Height=%d Original Height:%d/%1.3f=%d\n",name,height,height,heightScale,originalBounds.height);
			result = true;
		}
		return result;
	}

	public boolean setLeft(int left) {
		boolean result = false;
		if (left != bounds.left) {
			bounds.left = left;
			if (widthScale != 0) {
				originalBounds.left = (int) (((double) left + ((double) bounds.width / 2.0)) / widthScale - ((double) originalBounds.width / 2.0));
			}
			log("%s Set Left=%d Original Left:(%d+(%d/2))/%1.3f-(%d/2)=%d\n",name,left,left,bounds.width,widthScale,originalBounds.width,originalBounds.left);
			result = true;
		}
		return result;
	}

	public boolean setMinSize(int minSize) {
		boolean result = false;
		if (this.minSize != minSize) {
			this.minSize = minSize;
			result = true;			
		}
		return result;
	}

	public void render(Size viewSize, FormScreen form, boolean filledWidth, boolean filledHeight) {
		if (viewSize.width <= 0 || viewSize.height <= 0) {
			this.viewSize.height = 0;
			this.viewSize.width = 0;
			heightScale = 0.0;
			widthScale = 0.0;
		} else {
			if (baseSize.width == 0 && baseSize.height == 0 && form != null) {
				switch (sizeMode) {
					case Base:
						baseSize = new Size(form.getSizeGuide());						
						break;
					case View:
						baseSize = new Size(form.getSizeGuideFor(filledHeight ? 1 : 2));
						break;
					case Platform:
						baseSize = new Size(form.getPageSizeGuide());
						break;
				}
			}
			log("%s scaling from %d x %d to %d x %d\n",name,baseSize.width,baseSize.height,viewSize.width,viewSize.height);
			if (baseSize.width > 0 && baseSize.height > 0) {
				double heightScale = filledWidth 
						? ((double) viewSize.height) / ((double) baseSize.height)
						: 1.0;
				if (viewSize.width != this.viewSize.width || viewSize.height != this.viewSize.height || heightScale != this.heightScale) {
					this.viewSize = viewSize;
					widthScale = ((double) viewSize.width) / ((double) baseSize.width);
					this.heightScale = heightScale;
					updateBounds();
				}			
			}
		}
	}

	public boolean setTop(int top) {
		boolean result = false;
		if (top != bounds.top) {
			bounds.top = top;
			if (heightScale != 0) {
				originalBounds.top = (int) (((double) top + ((double) bounds.height / 2.0)) / heightScale - ((double) originalBounds.height / 2.0));
			}
			log("%s Set Top=%d Original Top:(%d+(%d/2))/%1.3f-(%d/2)=%d\n",name,top,top,bounds.height,heightScale,originalBounds.height,originalBounds.top);
			result = true;
		}
		return result;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;		
	}

	public boolean setWidth(int width) {
		if (width < 0) {
			width = 0;
		}
		boolean result = false;
		if (width != bounds.width) {
			bounds.width = width;			
			double widthScale = getWidthScale();
			if (widthScale != 0) {
				originalBounds.width = (int) ((double)width / widthScale);
			}
			log("%s Set Width=%d Original Width:%d/%1.3f=%d\n",name,width,width,widthScale,originalBounds.width);
			result = true;
		}
		return result;
	}
	
	public static class Size {
		public int width;
		public int height;
		public Size() {
			this(0,0);
		}
		public Size(int width, int height) {
			this.width = width;
			this.height = height;
		}
		private Size(Dimension other) {
			this(other.getWidth(), other.getHeight());
		}		
	}
	
	public static class Bounds {
		public int left;
		public int top;
		public int width;
		public int height;		
		
		Bounds() {
			this(0,0,0,0);
		}
		Bounds(int l, int t, int w, int h) {
			left = l;
			top = t;
			width = w;
			height = h;
		}
	}
}
