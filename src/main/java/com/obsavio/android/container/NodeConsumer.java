/*
 * Lets a container receive wire nodes, as ListPanel does with templates.
 */
package com.obsavio.android.container;

import com.obsavio.android.core.WireNode;

/** Receives wire nodes. */
public interface NodeConsumer {
    public void addNode(WireNode n);
}
