/*
 * Holds a set of enumeration entries read from an XML metadata node, where each entry is a
 * description/value pair with an id and with physical and removed flags. Entries with a
 * description are kept in a map keyed by that description. Entries parsed without one go into a
 * second map keyed by id until a merge links them to a description. Merging another instance
 * overwrites non-physical entries, lets physical entries only fill gaps, and adds missing entries
 * as non-physical copies. Removal only flags an entry, so it stays in the map.
 */
package com.mellano.config.core.model.metadata;

import com.mellano.config.CNode;
import com.mellano.config.core.util.ConfigConstants;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EnumMetaData extends ListMetaData implements IListMetadata {
	/**
	 * Created on first use, so null means no described entry exists yet; the lookup methods return
	 * null or false in that case instead of touching the map.
	 */
	private Map<String, EnumField> enums; // key = description
	/**
	 * Filled only by preInitAdd for rows without a description; merge can also store one of these
	 * objects under a description in enums, so the same object may sit in both maps.
	 */
	private Map<String, EnumField> preInit; // key = id

	public EnumMetaData() {
		super(ConfigConstants.MetaDataTypes.ENUM);
	}

	@Override
	public void init(CNode parentNode, Node node) {
		this.setParentNode(parentNode);
		NodeList children = node.getChildNodes();
		boolean isArray;
		// Only element children count as rows; text and other nodes between them are skipped.
		for (int i = 0; i < children.getLength(); i++) {
			isArray = false;
			String desc = null;
			String val = null;
			String id = null;
			Node row = children.item(i);
			if (row.getNodeType() == Node.ELEMENT_NODE) {
				NodeList rowChildren = row.getChildNodes();
				for (int j = 0; j < rowChildren.getLength(); j++) {
					Node elem = rowChildren.item(j);
					// A row holding md:isarray is not an enum entry: scanning stops here and the
					// row is never added.
					if (elem.getNodeName().equals("md:isarray")) {
						isArray = true;
						break;
					}
					if (elem.getNodeName().equals("desc")) {
						desc = getText(elem);
					} else if (elem.getNodeName().equals("val")) {
						val = getText(elem);
					}
				}
				if (!isArray) {
					// preInitAdd discards the row when this id is null or when the row had neither
					// desc nor val.
					id = getID(row);
					preInitAdd(desc, val, id);
				}
			}
		}
	}

	/**
	 * Sends an entry with a description to enums under that description, and one without to
	 * preInit under its id. Adding an existing key keeps the stored object, overwrites its value
	 * and marks it physical and not removed, leaving its id and description as they were.
	 */
	public EnumField preInitAdd(String desc, String value, String id) {
		EnumField attr;
		String key = desc;
		Map<String, EnumField> targetMap = enums;
		
		if (id == null || (desc == null && value == null)) {
			return null;
		}
		
		if (desc == null) {// preInit codes
			key = id;
			if (preInit == null) {
				preInit = new HashMap<String, EnumField>();
			}
			targetMap = preInit;
		} else if (enums == null) {
			enums = new HashMap<String, EnumField>();
			targetMap = enums;
		}

		attr = targetMap.get(key);
		if (attr == null) {
			attr = new EnumField(desc, value, id);
			targetMap.put(key, attr);
		} else {
			attr.setValue(value);
			attr.setPhysical(true);
			attr.setRemoved(false);
		}
		return attr;
	}

	/**
	 * Adds or updates a described entry with no id; returns null and changes nothing if desc or
	 * value is null.
	 */
	public EnumField add(String desc, String value) {
		return add(desc, value, null);
	}

	private EnumField add(String desc, String value, String id) {
		if (desc == null || value == null) {
			return null;
		}
		if (enums == null) {
			enums = new HashMap<String, EnumField>();
		}
		EnumField attr = enums.get(desc);
		if (attr == null) {
			attr = new EnumField(desc, value);
			enums.put(desc, attr);
		} else {
			attr.setValue(value);
			attr.setPhysical(true);
			attr.setRemoved(false);
		}
		return attr;
	}

	/**
	 * A new description stores the passed object itself. An existing one keeps the stored object
	 * and only copies the value across, so the returned field may not be the argument.
	 */
	public EnumField add(EnumField field) {
		if (field.desc == null || field.val == null) {
			return null;
		}
		if (enums == null) {
			enums = new HashMap<String, EnumField>();
		}
		EnumField attr = enums.get(field.desc);
		if (attr == null) {
			attr = field;
			enums.put(field.desc, field);
		} else {
			attr.setValue(field.val);
			attr.setPhysical(true);
			attr.setRemoved(false);
		}
		return attr;
	}

	public boolean hasEnumField(String desc) {
		if (enums == null) {
			return false;
		}
		return enums.containsKey(desc);
	}

	public EnumField getEnumAttribute(String desc) {
		if (enums == null) {
			return null;
		}
		return enums.get(desc);
	}

	public String getEnumAttributeValue(String desc) {
		EnumField attr;
		if (enums == null) {
			return null;
		}
		attr = enums.get(desc);
		if (attr == null) {
			return null;
		}
		return attr.getValue();
	}

	@Override
	public void merge(IMetaData metaData) {
		if (!(metaData instanceof EnumMetaData)) {
			return;
		}
		
		EnumMetaData enumMD = (EnumMetaData) metaData;
		
		// merge values from the given metadata
		Collection<EnumField> fields = enumMD.getEnumFields();

		Iterator<EnumField> itr = fields.iterator();

		EnumField enumField;
		EnumField existEnumField;
		while (itr.hasNext()) {
			// enums is created only once there is an incoming field, so merging an empty instance
			// leaves it null.
			if (enums == null) {
				enums = new HashMap<String, EnumField>();
			}
			enumField = itr.next();
			existEnumField = enums.get(enumField.desc);

			// update the preInit (key=Id) to the enums (key=description)
			if (existEnumField == null && preInit != null) {
				// Example: this holds a preInit entry with id 7, value x and no description, and
				// an incoming field Red with id 7 arrives. The same object is then stored under
				// Red, and because it is physical the branch below only fills in its missing
				// description Red, while value x stays.
				existEnumField = preInit.get(enumField.id);
				if (existEnumField != null) {
					enums.put(enumField.desc, existEnumField);
				}
			}

			// Override existEnumField if is Physical=false (metadata value)
			if (existEnumField != null && !existEnumField.isPhysical()) {
				existEnumField.setDescription(enumField.desc);
				existEnumField.setValue(enumField.val);
				existEnumField.setRemoved(enumField.isRemoved);
			}
			// takes default values if is Physical!=false (metadata value)
			else if (existEnumField != null && existEnumField.isPhysical()) {
				if (existEnumField.desc == null){
					existEnumField.setDescription(enumField.desc);
				}
				if (existEnumField.val == null){
					existEnumField.setValue(enumField.val);
				}
			}
			// else add enumField
			else if (existEnumField == null) {
				// The incoming field is copied so later changes to either object stay apart; the
				// copy is marked non-physical so a later merge may overwrite it again.
				existEnumField = enumField.clone();
				existEnumField.setPhysical(false);
				enums.put(existEnumField.desc, existEnumField);
			}
		}
		
		// merge preinit values (without description)
		if (enumMD.preInit != null && this.enums != null) {
			Iterator<EnumField> mergingPreinitFieldsIter;
			Iterator<EnumField> enumsIter;
			mergingPreinitFieldsIter = enumMD.preInit.values().iterator();
			while (mergingPreinitFieldsIter.hasNext()) {
				EnumField merginEnumField = mergingPreinitFieldsIter.next();

				enumsIter = this.enums.values().iterator();
				while (enumsIter.hasNext()) {
					EnumField enumField1 = enumsIter.next();

					if (merginEnumField.id.equals(enumField1.id)
							&& !enumField1.isPhysical()) {
						enumField1.val = merginEnumField.val;
						enumField1.isRemoved = merginEnumField.isRemoved;
					}
				}
			}
		}
	}

	/**
	 * Returns the map's live values view, so changing a returned field changes this metadata; with
	 * no entries it returns an empty collection.
	 */
	public Collection<EnumField> getEnumFields() {
		if (enums == null) {
			return new HashMap<String, EnumField>().values();
		} else {
			return enums.values();
		}
	}

	/**
	 * Returns the flagged entry's value, or null when no entry has this description.
	 */
	public String removeEnumField(String desc) {
		String result;
		if (enums == null) {
			return null;
		}
		EnumField field = enums.get(desc);
		if (field == null) {
			return null;
		} else {
			// mark as removed instead of removing, so the removal is persisted
			field.setPhysical(true);
			// Being physical, the flag survives a later merge, which only overwrites non-physical
			// entries; hasEnumField and getEnumFields still report the entry.
			field.setRemoved(true);
			result = field.val; 
		}

		return result;
	}

	/**
	 * One entry, created physical and not removed; merge overwrites an entry only while it is
	 * non-physical.
	 */
	public class EnumField {
		private String desc;
		private String val;
		private boolean isPhysical = true;
		private boolean isRemoved = false;
		private String id;

		public EnumField(String desc, String value, String id) {
			this.desc = desc;
			this.val = value;
			this.id = id;
		}

		public EnumField(String desc, String value) {
			this.desc = desc;
			this.val = value;
		}

		public void setRemoved(Boolean isRemoved) {
			this.isRemoved = isRemoved;
		}

		public boolean isRemoved() {
			return this.isRemoved;
		}

		public void setPhysical(boolean isPhysical) {
			this.isPhysical = isPhysical;
		}

		public boolean isPhysical() {
			return this.isPhysical;
		}

		public void setDescription(String desc) {
			this.desc = desc;
		}

		public String getDescription() {
			return this.desc;
		}

		public void setValue(String val) {
			this.val = val;
		}

		public String getValue() {
			return this.val;
		}

		public String getId() {
			return this.id;
		}

		@Override
		public EnumField clone() {
			// Copies the id and both flags as well, so the copy can be stored back under the same
			// description or id.
			EnumField eClone = new EnumField(this.desc, this.val, this.id);
			eClone.setRemoved(this.isRemoved);
			eClone.setPhysical(this.isPhysical);
			return eClone;
		}
	}

	@Override
	public Object clone() {
		// Deep-copies each entry of both maps into a new instance, keying the copies by their
		// description and id as the originals were.
		EnumMetaData clone = new EnumMetaData();

		if (enums != null) {
			Collection<EnumField> enumFields = enums.values();
			Iterator<EnumField> itr = enumFields.iterator();
			while (itr.hasNext()) {
				EnumField enumField;
				enumField = itr.next();
				enumField = enumField.clone();
				if (clone.enums == null) {
					clone.enums = new HashMap<String, EnumField>();
				}
				clone.enums.put(enumField.desc, enumField);
			}
		}

		if (preInit == null) {
			return clone;
		}

		Collection<EnumField> preInitCustomFields = preInit.values();
		Iterator<EnumField> itr2 = preInitCustomFields.iterator();
		while (itr2.hasNext()) {
			EnumField enumField;
			enumField = itr2.next();
			enumField = enumField.clone();
			if (clone.preInit == null) {
				clone.preInit = new HashMap<String, EnumField>();
			}
			clone.preInit.put(enumField.id, enumField);
		}

		return clone;
	}

	@Override
	public void setPhysical(boolean isPhysical) {
		// Passes the flag on to every described entry as well; entries held only in preInit keep
		// their own flag.
		this.isPhysical = isPhysical;
		Collection<EnumField> fields = this.getEnumFields();
		for (EnumField enumField : fields) {
			enumField.setPhysical(isPhysical);
		}
	}

}
