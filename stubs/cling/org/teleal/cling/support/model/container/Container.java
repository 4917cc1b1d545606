/* Stand-in for Cling 1.x's Container, written for this project's callers: a DIDL-Lite container. */
package org.teleal.cling.support.model.container;

import java.util.List;

import org.teleal.cling.support.model.DIDLObject;
import org.teleal.cling.support.model.item.Item;

public class Container extends DIDLObject {

	private final Integer childCount;
	private final boolean searchable;

	/** The class lists and items are taken for the callers' sake; DIDL-Lite here carries neither. */
	public Container(String id, String parentID, String title, String creator, DIDLObject.Class clazz,
			Integer childCount, boolean searchable, List<DIDLObject.Class> createClasses,
			List<DIDLObject.Class> searchClasses, List<Item> items) {
		super(id, parentID, title, creator, clazz);
		this.childCount = childCount;
		this.searchable = searchable;
	}

	public Integer getChildCount() {
		return childCount;
	}

	public boolean isSearchable() {
		return searchable;
	}
}
