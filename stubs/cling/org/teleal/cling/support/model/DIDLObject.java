/*
 * Stand-in for Cling 1.x's DIDLObject, written for this project's callers: the common part of a
 * DIDL-Lite container or item (ids, title, creator, class, resources and properties).
 */
package org.teleal.cling.support.model;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public abstract class DIDLObject {

	/** A upnp:class value such as "object.item.audioItem.musicTrack". */
	public static class Class {
		private final String value;

		public Class(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Class && java.util.Objects.equals(value, ((Class) o).value);
		}

		@Override
		public int hashCode() {
			return java.util.Objects.hashCode(value);
		}
	}

	/** A typed metadata property; its class names the element. */
	public static abstract class Property<V> {
		private final V value;

		protected Property(V value) {
			this.value = value;
		}

		public V getValue() {
			return value;
		}

		public static class UPNP {
			public static class ALBUM_ART_URI extends Property<URI> {
				public ALBUM_ART_URI(URI value) {
					super(value);
				}
			}
		}
	}

	private final String id, parentID, title, creator;
	private final Class clazz;
	private final List<Res> resources = new ArrayList<Res>();
	private final List<Property<?>> properties = new ArrayList<Property<?>>();

	protected DIDLObject(String id, String parentID, String title, String creator, Class clazz) {
		this.id = id;
		this.parentID = parentID;
		this.title = title;
		this.creator = creator;
		this.clazz = clazz;
	}

	public String getId() {
		return id;
	}

	public String getParentID() {
		return parentID;
	}

	public String getTitle() {
		return title;
	}

	public String getCreator() {
		return creator;
	}

	public Class getClazz() {
		return clazz;
	}

	public List<Res> getResources() {
		return resources;
	}

	public Res getFirstResource() {
		return resources.isEmpty() ? null : resources.get(0);
	}

	public DIDLObject addResource(Res res) {
		resources.add(res);
		return this;
	}

	public DIDLObject addProperty(Property<?> property) {
		if (property != null && property.getValue() != null)
			properties.add(property);
		return this;
	}

	@SuppressWarnings("unchecked")
	public <V> V getFirstPropertyValue(java.lang.Class<? extends Property<V>> type) {
		for (Property<?> p : properties)
			if (type.isInstance(p))
				return (V) p.getValue();
		return null;
	}
}
