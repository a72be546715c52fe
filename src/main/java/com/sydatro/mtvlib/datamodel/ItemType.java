/*
 * Node kinds for ItemDescriptor; the Show, Season and OnFireShow constructors each set their own.
 */
package com.sydatro.mtvlib.datamodel;

public enum ItemType {

	ITEM_TYPE_INVALID,

	ITEM_TYPE_ROOT,

	ITEM_TYPE_SEASON,

	ITEM_TYPE_SHOW,

	ITEM_TYPE_EPISODE,
	
	ITEM_TYPE_CATEGORY,

	ITEM_TYPE_ONFIRE,

	ITEM_TYPE_COMMENT,
	
	ITEM_TYPE_ADV,

	ITEM_TYPE_BESTOF,
	
	ITEM_TYPE_BESTOFWRAPPER,
}
