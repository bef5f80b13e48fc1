/*
 * Models a mutable tree node with a name, text, string attributes and ordered children, and can
 * parcel itself together with its whole subtree. addChild and removeChild keep each child's parent
 * link in step with the children list. The copy constructor clones the attributes and the subtree
 * deeply. equals and hashCode compare by name, attributes and children, recursing through the
 * subtree, and toString renders an indented, XML-like outline. Parceling packs the name, text, the
 * children list and an attribute Bundle into a single Bundle.
 */
package com.obsavio.android.core;

import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import app.util2.Logger;

public class WireNode implements Parcelable {

    private final String name;
    private String text;
    /**
     * setAttributes replaces this map wholesale, so it may be a map the caller still holds.
     */
    private Map<String, String> attributes;
    private ArrayList<WireNode> children;
    /**
     * Set by addChild and cleared by removeChild; it is not parceled, so nodes rebuilt from a
     * Parcel start without a parent.
     */
    private WireNode parent;
    private int level;

    public WireNode(String name) {

        this.name = name;

        attributes = new HashMap<>();
        children = new ArrayList<>();
    }

    /**
     * Copies each attribute into a fresh map, and copies each child recursively and reattaches it
     * through addChild so the child's parent is the new node; the copy's own parent and level are
     * left unset.
     */
    public WireNode(WireNode src) {

        name = src.name;
        text = src.text;

        attributes = new HashMap<>();
        for (String key : src.attributes.keySet()) {
            attributes.put(key, src.attributes.get(key));
        }

        children = new ArrayList<>();
        for (WireNode srcChild : src.getChildren()) {
            addChild(new WireNode(srcChild));
        }
    }

    public void putAttribute(String key, String value) {
        attributes.put(key, value);
    }

    public void addChild(WireNode child) {
        children.add(child);
        // The parent is set after the add, so the child's back link always names the node whose
        // list now holds it.
        child.setParent(this);
    }

    public void resetChildren() {
        children = new ArrayList<>();
    }

    /* Parcelable stuff. */

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {

        // A null argument, or an object of another class, fails this check and yields false.
        if (!(o instanceof WireNode)) return false;

        WireNode that = (WireNode) o;

        if ((name == null) && (that.getName() != null)) {
            return false;
        }

        if ((name != null) && !name.equals(that.getName())) {
            return false;
        }

        // Each attribute of this node must exist in that node with an equal value; Objects.equals
        // treats two null values as equal.
        for (String key : attributes.keySet()) {
            if (!that.getAttributes().containsKey(key)) { return false; }
            if (!Objects.equals(that.getAttribute(key), attributes.get(key))) { return false; }
        }

        // If this children list is null, the other one must be too.
        if ((children == null) && (that.children != null)) return false;

        // Also, check child count to protect against out-of-bounds exception below.
        int myCount = (children != null) ? children.size() : 0;
        int thatCount = (that.children != null) ? that.children.size() : 0;
        if (myCount != thatCount) return false;

        // Children are compared pairwise in order and recursively, so the same children in a
        // different order are not equal.
        for (int i = 0; i < myCount; i++) {
            if (!children.get(i).equals(that.children.get(i))) {
                return false;
            }
        }

        return true;
    }

    @Override
    public int hashCode() {

        // Folds the children's hashes into the name hash in order, using 31 as the multiplier;
        // text and attributes are left out, which still agrees with equals, because equal nodes
        // share a name and equal children.
        int result = (name != null) ? name.hashCode() : 0;
        if (children != null) {
            for (WireNode child : children) {
                result = 31 * result + ((child != null) ? child.hashCode() : 0);
            }
        }
        return result;
    }

    /**
     * Writes two spaces of indent per level, then an opening tag with attributes in single quotes,
     * then each child one level deeper; no closing tags or text are written. For example, node "a"
     * with x=1 and child "b" gives "<a x='1'>\n  <b>\n".
     */
    private String toXmlString(int level) {

        StringBuilder builder = new StringBuilder();

        // Indent
        for (int i = 0; i < level; i++) {
            builder.append("  ");
        }

        // Open tag
        builder.append("<");
        builder.append(name);

        // Attributes
        if (attributes != null) {

            for (String key : attributes.keySet()) {
                builder.append(" ");
                builder.append(key);
                builder.append("='");
                builder.append(attributes.get(key));
                builder.append("'");
            }
        }

        // Close open tag + line break
        builder.append(">");
        builder.append("\n");

        // Children
        if (children != null) {
            for (WireNode child : children) {

                if (child == null) {
                    // A null child is marked inline, with no indent or line break.
                    builder.append("<null child>");
                    continue;
                }

                builder.append(child.toXmlString(level + 1));
            }
        }

        return builder.toString();
    }

    public String getAttribute(String name) {
        return attributes.get(name);
    }

    /**
     * Returns a copy, so the caller's edits never reach this node; use putAttribute or
     * setAttributes to change it.
     */
    public Map<String, String> getAttributes() {
        return copyAttributes(attributes);
    }

    public int getChildCount() {
        return children.size();
    }

    /**
     * Returns a new array, so adding or replacing entries in it leaves the tree unchanged.
     */
    public WireNode[] getChildren() {

        WireNode[] ar = new WireNode[children.size()];
        children.toArray(ar);
        return ar;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }

    /**
     * Matches by identity rather than equals, so an equal but distinct node is not removed; when
     * no match is found it logs a warning and returns false.
     */
    public boolean removeChild(WireNode child) {

        int index = -1;
        for (int i = 0; i < children.size(); i++) {
            if (children.get(i) == child) { index = i; break; }
        }

        if (index < 0) {
            Logger.warnFormat("WireNode", "Couldn't remove child node: `%s`.", child);
            return false;
        }

        children.remove(index);
        child.setParent(null);
        return true;
    }

    private Map<String, String> copyAttributes(Map<String, String> src) {

        Map<String, String> copy = new HashMap<>();

        for (String key : src.keySet()) {
            copy.put(key, src.get(key));
        }

        return copy;
    }

    /**
     * Keeps the given map itself rather than a copy, so later edits made through either reference
     * affect this node.
     */
    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    void setParent(WireNode parent) {
        this.parent = parent;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return toXmlString(0);
    }

    /* Parcelable stuff. */

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        Bundle bundle = new Bundle();
        bundle.putString("name", name);
        bundle.putString("text", text);
        // Putting the children in as a Parcelable list makes each child parcel itself through this
        // same method, recursively.
        bundle.putParcelableArrayList("children",children);

        Bundle attrBundle = new Bundle();
        for (String key : attributes.keySet()) {
            attrBundle.putString(key, attributes.get(key));
        }

        bundle.putBundle("attributes", attrBundle);

        dest.writeBundle(bundle);
    }

    public static Parcelable.Creator<WireNode> CREATOR = new Parcelable.Creator<WireNode>() {

        @Override
        public WireNode createFromParcel(Parcel source) {
            return new WireNode(source);
        }

        @Override
        public WireNode[] newArray(int size) {
            return new WireNode[size];
        }
    };

    private WireNode(Parcel bundle) {

        // The class loader lets the Bundle re-create the nested WireNode children stored in it.
        Bundle data = bundle.readBundle(WireNode.class.getClassLoader());

        name = data.getString("name");
        text = data.getString("text");
        // Children come back without parent links, because parent is never parceled and setParent
        // is not called here.
        children = data.getParcelableArrayList("children");

        BaseBundle attrBundle = data.getBundle("attributes");
        attributes = new HashMap<>();

        for (String key : attrBundle.keySet()) {
            attributes.put(key, attrBundle.getString(key));
        }
    }
}
