package app.form;

/**
 * The running form's environment as its controls see it: the screen size the form is laid out
 * for, whether the form keeps its designed size, whether it is shown in design mode, and the
 * orientation that picks a control's portrait or landscape layout.
 */
public class FormModel {

    private float width;
    private float height;
    private boolean keepFormSize;
    private boolean designMode;
    private boolean portrait = true;

    public FormModel(float width, float height, boolean keepFormSize, boolean portrait) {
        this.width = width;
        this.height = height;
        this.keepFormSize = keepFormSize;
        this.portrait = portrait;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public boolean isKeepFormSize() {
        return keepFormSize;
    }

    public boolean isDesignMode() {
        return designMode;
    }

    public void setDesignMode(boolean designMode) {
        this.designMode = designMode;
    }

    /** The layout selector the control models take: true for the portrait layout. */
    public boolean isPortrait() {
        return portrait;
    }

    public void setSize(float width, float height, boolean portrait) {
        this.width = width;
        this.height = height;
        this.portrait = portrait;
    }
}
