/*
 * Holds the nodes built for one collection item and reports to its CollectionContainer once they
 * are all built. Each time a child finishes while all children are built, the element's layout
 * size grows to cover that child. With a CollectionContainer parent it then calls onElementReady,
 * so the container can place it on a page.
 */
package app.collection;

import android.content.Context;

import com.obsavio.android.container.ColorContainer;
import com.obsavio.android.container.WireContainer;
import com.obsavio.android.core.WireNode;

import java.util.List;

import app.util2.Logger;

public class CollectionElement extends ColorContainer {
    /**
     * Node list the element was built from; buildElements compares it with equals to decide
     * whether to reuse the element.
     */
    private List<WireNode> objectList;

    public CollectionElement(Context context) {
        super(context);
    }

    @Override
    protected void onChildBuilt(WireContainer child) {
        if (areChildrenBuilt()) {
            // Make sure our width is at least big enough.
            if (getLayoutParams() == null) {
                Logger.error("CollectionElement", "Layout parameters must not be null before children are built.");
                return;
            }

            getLayoutParams().width = Math.max(getLayoutParams().width, child.getLayoutParams().width);
            getLayoutParams().height = Math.max(getLayoutParams().height, child.getLayoutParams().height);

            final WireContainer parent = getParentContainer();
            if (!(parent instanceof CollectionContainer)) {
                super.onChildBuilt(child);
                return;
            }
            ((CollectionContainer)parent).onElementReady(this);
        }

        super.onChildBuilt(child);
    }

    public List<WireNode> getObjectList() {
        return objectList;
    }

    public void setObjectList(List<WireNode> objectList) {
        this.objectList = objectList;
    }
}
