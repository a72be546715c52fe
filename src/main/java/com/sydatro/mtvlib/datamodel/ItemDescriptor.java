/*
 * Serializable tree node for catalogue items: each node keeps a parent link, an ordered list of
 * children and its own index in the parent's list. The child-adding methods set the parent link,
 * but mPosition changes only in rebuildPositions. After adding or sorting children, call
 * rebuildPositions before relying on getNext and getPrev. toJSON and fromJSON handle the id, title
 * and description, and subclasses call them first and then add their own keys.
 */
package com.sydatro.mtvlib.datamodel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemDescriptor implements Serializable {

	/*
	 * Base ItemDescriptor's attributes
	 */
    private long mID;
    private String mTitle;
    private String mDescription;

	/*
	 * Internal attributes
	 */
    private ItemDescriptor mParent;
    /**
     * Null until the first child is added or setChildren is called. getChildren returns this list
     * itself, not a copy.
     */
    private ArrayList<ItemDescriptor> mChildren;
    /**
     * Index within the parent's children as of the last rebuildPositions on the parent. It is 0
     * until then.
     */
    private int mPosition;
    private ItemType mItemType;

    public ItemDescriptor() {
    }

	/*
	 * Used when creating virtual root nodes
	 */
    public ItemDescriptor(ItemDescriptor parent) {
        // Stores the parent link but does not add this node to the parent's children. Subclass
        // constructors call this and then replace the ROOT type.
        mParent = parent;
        mItemType = ItemType.ITEM_TYPE_ROOT;
    }

    /*
	 * Getters & Setters.
	 */
    public void setID(long ID) {
        mID = ID;
    }

    public int getPosition() {
        return mPosition;
    }

    public long getID() {
        return mID;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setItemType(ItemType itemType) {
        mItemType = itemType;
    }

    public ItemType getItemType() {
        return mItemType;
    }

    public void setParent(ItemDescriptor parent) {
        mParent = parent;
    }

    public ItemDescriptor getParent() {
        return mParent;
    }

    public void addChild(ItemDescriptor child) {
        if (mChildren == null) {
            mChildren = new ArrayList<ItemDescriptor>();
        }
        // Appends the child and links it back. Its position stays 0 until rebuildPositions runs.
        mChildren.add(child);
        child.setParent(this);
    }

    public void addChildren(ArrayList<ItemDescriptor> children) {
        if (mChildren == null) {
            mChildren = new ArrayList<ItemDescriptor>();
        }
        mChildren.addAll(children);
        for (ItemDescriptor i : children) {
            i.setParent(this);
        }
    }

    public void setChildren(ArrayList<ItemDescriptor> children) {
        // Keeps the given list itself as the children, so later changes to that list show up here.
        // Passing null clears the children.
        mChildren = children;
        if (children != null) {
            for (ItemDescriptor i : children) {
                i.setParent(this);
            }
        }
    }

    /**
     * Numbers the children 0..n-1 in list order and recurses depth-first, so the whole subtree is
     * renumbered. For example, after orderByTitle it gives the children positions that match their
     * new order.
     */
    public void rebuildPositions() {
        if (mChildren != null) {

            int position = 0;
            for (ItemDescriptor i : mChildren) {
                i.mPosition = position++;
                i.rebuildPositions();
            }
        }
    }

    public ArrayList<ItemDescriptor> getChildren() {
        return mChildren;
    }

    public ArrayList<ItemDescriptor> getSiblings() {
        // Null for a node that has no parent.
        return mParent != null ? mParent.getChildren() : null;
    }

    public ItemDescriptor getNext() {

        ItemDescriptor ret = null;

        ArrayList<ItemDescriptor> siblings = getSiblings();
        // Example: a node at position 2 among 4 siblings gets index 3, and one at position 3 gets
        // null.
        if (siblings != null && mPosition < (siblings.size() - 1)) {
            ret = siblings.get(mPosition + 1);
        }

        return ret;
    }

    public ItemDescriptor getPrev() {

        ItemDescriptor ret = null;

        ArrayList<ItemDescriptor> siblings = getSiblings();
        if (siblings != null && mPosition > 0) {
            ret = siblings.get(mPosition - 1);
        }
        return ret;
    }

	/*
	 * This method should be overriden for each sub-class
	 * so that it methods can spread to the superclass.
	 */
    public JSONObject toJSON() throws JSONException {
        JSONObject j = new JSONObject();

        j.put("id", mID);
        j.put("title", mTitle);
        j.put("description", mDescription);

        return j;
    }

	/*
	 * This method should be overriden for each sub-class
	 * so that it methods can spread to the superclass.
	 */
    public void fromJSON(JSONObject j) throws JSONException {

        // Missing keys don't throw: optLong gives 0 and optString gives an empty string.
        setID(j.optLong("id"));
        setTitle(j.optString("title"));
        setDescription(j.optString("description"));
    }

    public void orderByTitle() {
        // Sorts the children list in place. The list must not be null, and positions stay stale
        // until rebuildPositions runs.
        Collections.sort(mChildren, new TitleComparator());
    }

    public void orderByID() {
        Collections.sort(mChildren, new IDComparator());
    }

    @Override
    public String toString() {
        return mTitle;
    }

    public class IDComparator implements Comparator<ItemDescriptor> {

        @Override
        public int compare(ItemDescriptor lhs, ItemDescriptor rhs) {

            // Compares with < and == instead of subtracting, so large IDs cannot overflow the int
            // result.
            return lhs.getID() < rhs.getID() ? -1 : (lhs.getID() == rhs.getID() ? 0 : 1);
        }

    }

    public class TitleComparator implements Comparator<ItemDescriptor> {

        @Override
        public int compare(ItemDescriptor lhs, ItemDescriptor rhs) {
            // Case-insensitive comparison. Both titles must be non-null.
            return lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
        }

    }
}
