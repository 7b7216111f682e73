/*
 * Holds one row of the tree for the screens that list it: the id, number, title and parent are
 * fixed when the row is built, while level, expanded, online state and the show flag are changed
 * by the code that opens and closes the tree.
 */
package com.dh.mm.android.platfrom.xc;

/**
 * One row of the department / device / channel tree. Rows are shared between the full list and
 * the visible list and change as the tree opens, so they compare by identity.
 */
public class ListElement {
	private String id;
	private String num;
	/**
	 * ListTree treats a row with a parent but no child as a channel, where parent holds the device
	 * id and num must parse as an int.
	 */
	private String outlineTitle;
	private boolean mhasParent;
	private boolean mhasChild;
	private String parent;
	private int level;
	private boolean expanded;
	private int isOnline;
	/**
	 * Starts false for every row; it is only changed through setShow.
	 */
	private boolean show = false;

	public ListElement(String id, String num, String outlineTitle, boolean mhasParent, boolean mhasChild,
			String parent, int level, boolean expanded, int isOnline) {
		this.id = id;
		this.num = num;
		this.outlineTitle = outlineTitle;
		this.mhasParent = mhasParent;
		this.mhasChild = mhasChild;
		this.parent = parent;
		this.level = level;
		this.expanded = expanded;
		this.isOnline = isOnline;
	}

	public String getId() {
		return id;
	}

	public String getNum() {
		return num;
	}

	public String getOutlineTitle() {
		return outlineTitle;
	}

	public boolean isMhasParent() {
		return mhasParent;
	}

	public boolean isMhasChild() {
		return mhasChild;
	}

	public String getParent() {
		return parent;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public int getIsOnline() {
		return isOnline;
	}

	public void setIsOnline(int isOnline) {
		this.isOnline = isOnline;
	}

	public boolean isShow() {
		return show;
	}

	public void setShow(boolean show) {
		this.show = show;
	}
}
