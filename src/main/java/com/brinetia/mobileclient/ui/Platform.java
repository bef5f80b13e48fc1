/*
 * Builds a tree of named nodes from one delimited string and keeps a checked flag on each node.
 * parse makes the first usable item the root. For each later item it finds an existing node by
 * name with the depth-first findByName, then replaces that node's children with nodes built from
 * the item's other groups. Node fields are filled from the pieces that split returns, and a later
 * item can overwrite the extras of a node it names.
 */
package com.brinetia.mobileclient.ui;

import util.StringUtils;

public class Platform {
	private static final char[] emptyChars = {};
	private String name = null;
	private String description = null;
	private String extraOne = null;
	private String extraTwo = null;
	private boolean checked;
	private Platform[] children = null;
	/**
	 * Fills the fields in order from the pieces. Missing trailing pieces, and null entries, leave
	 * the matching fields null.
	 */
	private Platform(String[] pieces) {
		if (pieces.length > 0) {
			name = pieces[0];	
		}
		if (pieces.length > 1) {
			description = pieces[1];
		}
		if (pieces.length > 2) {
			extraOne = pieces[2];
		}
		if (pieces.length > 3) {
			extraTwo = pieces[3];
		}
		checked = false;
	}
	
	/**
	 * Searches depth-first, this node before its children in array order, and returns the first
	 * node whose name equals the argument, or null if none does.
	 */
	private Platform findByName(String name) {
		Platform result = null;
		if (this.name.equals(name)) {
			result = this;
		} else if (children != null) {
			for (int i = 0; i < children.length; i++) {
				result = children[i].findByName(name);
				if (result != null) break;
			}
		}
		return result;
	}
	
	// Items are separated by '$'. Within an item, '!' separates the node
	// (the root for the first item, otherwise an existing node looked up by
	// name) from the children that are attached to it.
	public static Platform parse(String text) {
		Platform all = null;
		String [] items = StringUtils.split(text, '$');
		Platform currentTop = null;		
		for (int i = 0; i < items.length; ++i) {
			String [] groups = StringUtils.split(items[i], '!');
			if (groups.length > 0) {
				// With emptyChars, split returns one slot that holds the whole group text, or null
				// when the group is empty, so the name is that text.
				String [] pieces = split(groups[0], emptyChars);
				String name = pieces[0];
				if (name != null) {
					if (all == null) {
						all = new Platform(pieces);
						currentTop = all;
					} else {
						// If an item's name matches no node, currentTop is null and the item's
						// children are dropped.
						currentTop = all.findByName(name);
						if (currentTop != null) {
							if (pieces.length > 2) {
								String extraOne = pieces[2];
								if (extraOne != null) {
									currentTop.setExtraOne(extraOne);
								}
							}
							if (pieces.length > 3) {
								String extraTwo = pieces[3];
								if (extraTwo != null) {
									currentTop.setExtraTwo(extraTwo);
								}
							}
						}
					}
				}
			}
			if (currentTop != null) {
				Platform[] children = new Platform[groups.length-1];
				for (int j = 1; j < groups.length; ++j) {
					String [] pieces = split(groups[j], emptyChars);
					children[j-1] = new Platform(pieces);
				}
				// This replaces any children set earlier. For "r!a!b$a!c" the root gets a and b,
				// then a gets c; a later item naming r would replace a and b.
				currentTop.setChildren(children);
			}
		}
		return all;			
	}

	private void setChildren(Platform[] children) {
		this.children = children;
	}

	private void setExtraTwo(String string) {
		extraTwo = string;
	}

	private void setExtraOne(String string) {
		extraOne = string;
	}	

    /**
     * Cuts s at the first occurrence of each delimiter in turn, searching on from the previous
     * cut. For example, "x,y" with {','} gives ["x","y"], while "x," gives ["x", null] because the
     * loop stops at the end of s and later slots stay null.
     */
    private	static String[] split(String s, char[] delims) {
		String [] result = new String[delims.length+1];
		int cursor = 0;
		for (int i = 0; i < delims.length; ++i) {
			int index = s.indexOf(delims[i], cursor);
			if (index >= 0) {
				result[i] = s.substring(cursor, index);
				cursor = index + 1;
			} else {
				result[i] = s.substring(cursor);
				cursor = s.length();
			}
			if (cursor >= s.length()) break;
		}
		if (cursor < s.length()) {
			result[delims.length] = s.substring(cursor);
		}
		return result;
	}

	public Platform[] getChildren() {
		return children;
	}

	public String getExtraTwo() {
		return extraTwo;
	}

	public String getExtraOne() {
		return extraOne;
	}

	public String getDescription() {
		return description;
	}

	public String getName() {
		return name;
	}
	public boolean hasChildren() {
		return children != null && children.length > 0;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean value) {
		checked = value;
	}
}
