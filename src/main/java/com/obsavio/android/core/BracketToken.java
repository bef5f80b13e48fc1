/*
 * Records a bracket's position and whether it opens or closes; toString renders, for example, "4:
 * [" for an opening bracket at 4.
 */
package com.obsavio.android.core;

class BracketToken {

    public final int index;
    public final boolean opening;

    public BracketToken(int index, boolean opening) {
        this.index = index;
        this.opening = opening;
    }

    @Override
    public String toString() {
        return String.valueOf(index) + ": " + (opening ? "[" : "]");
    }
}
