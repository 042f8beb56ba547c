package com.mellano.config.core.model.metadata;

import com.mellano.config.CNode;
import com.mellano.config.core.util.ConfigConstants.MetaDataTypes;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * class represent the custom meta data
 * 
 *
 */
public class CustomMetaData extends ListMetaData implements IListMetadata {
	
	/**
	 * Named attributes are keyed by name. Rows read without a name go to preInit instead, keyed by
	 * ID, until a merge supplies a name for them.
	 */
	private Map<String, CustomAttribute> attributes = null;
	private Map<String, CustomAttribute> preInit = null;
	
	public CustomMetaData() {
		super(MetaDataTypes.CUSTUM);
	}

	
	/**
	 * Each element child is one row, with name and val taken from its children. The row's ID comes
	 * from getID, so every row needs an ID or an overrideid attribute.
	 */
	@Override
	public void init(CNode parentNode,Node node) {
		
		this.setParentNode(parentNode);	
		String runTimeName = null;
		String runTimeVal = null;
		boolean isArrayNode=false;
		NodeList list = node.getChildNodes();
		Node row = null;
		Node elem = null;
	
		for(int i = 0 ; i < list.getLength() ; i++ ) {
			
			isArrayNode=false;
			runTimeName = null;
			runTimeVal = null;
			row = list.item(i);
			if(row.getNodeType() == Node.ELEMENT_NODE){
				NodeList rowChildren = row.getChildNodes();
				for(int j = 0 ; j < rowChildren.getLength();j++){
					elem = rowChildren.item(j);
					//if this is array, wont add it to the custom list
					if(elem.getNodeName().equals("md:isarray")){
						isArrayNode = true;
						break;
					}
					if(elem.getNodeName().equals("name")){
						runTimeName = getText(elem);
					}else if(elem.getNodeName().equals("val")){
						runTimeVal = getText(elem);
					}
				}
				if(!isArrayNode){
					// A row with neither name nor val is dropped by preInitAdd.
					preInitAdd(runTimeName, runTimeVal, getID(row));
				}
			}
		}
	}
	
	/**
	 * Call this when the metadata about to be added from the XML.
	 * The model is not ready yet to call add() as we do not have references to other nodes
	 * @param name
	 * @param value
	 * @param id
	 * @return
	 */
	public CustomAttribute preInitAdd(String name, String value, String id){
		String key = name;
		Map<String, CustomAttribute> targetMap = this.attributes;
		// For example, (null, "5", "r1") is stored in preInit under "r1". ("size", null, "r2")
		// goes into attributes under "size" with a null value. A null id, or a null name and value
		// together, stores nothing.
		if(id == null || (name == null && value == null)){
			return null;
		}
		
		if(name == null){
			key = id;
			if(this.preInit == null){
				this.preInit = new HashMap<String, CustomAttribute>();
			}
			targetMap = this.preInit;
		}else{
			if(this.attributes == null){
				this.attributes = new HashMap<String, CustomAttribute>();
				targetMap = attributes;
			}
		}
		
		CustomAttribute attr = targetMap.get(key);
		if(attr == null){
			attr = new CustomAttribute(name, value, id);
			targetMap.put(key, attr);
		}else{
			// Reading an existing key again replaces only the value and revives the entry as
			// physical, while its name and id stay as first stored.
			attr.setValue(value);
			attr.setPhysical(true);
			attr.setRemoved(false);
		}
		return attr;
	}
	
	public CustomAttribute add(String name, String value){
		return add(name, value, null);
	}
	
	/**
	 * 
	 * @param name
	 * @param value
	 * @param id
	 * @return
	 */
	private CustomAttribute add(String name, String value, String id){
		// Rejects a null name or value, so this path never stores an entry without both.
		if(name == null || value == null)
			return null;
		
		if(this.attributes == null){
			this.attributes = new HashMap<String, CustomAttribute>();
		}

		
		CustomAttribute attr = this.attributes.get(name);
		if(attr == null){
			attr = new CustomAttribute(name, value, id);
			this.attributes.put(name, attr);
		}else{
			attr.setValue(value);
			attr.setPhysical(true);
			attr.setRemoved(false);
		}
		return attr;
	}

	/**
	 * 
	 * @param field
	 * @return
	 */
	public CustomAttribute add(CustomAttribute field){
		
		// field must not be null. A new name stores the passed object itself. An existing name
		// only has the value copied onto the stored entry, and that entry is returned.
		if(field.name == null || field.val == null)
			return null;
		
		if(this.attributes == null){
			this.attributes = new HashMap<String, CustomAttribute>();
		}

		
		CustomAttribute attr = this.attributes.get(field.name);
		if(attr == null){
			attr = field;
			this.attributes.put(field.name, field);
		}else{
			attr.setValue(field.val);
			attr.setPhysical(true);
			attr.setRemoved(false);
		}
		return attr;
	}
	
	/**
	 * check if the node has custom attribute with the given name
	 * @param name
	 * @return true if node has custom attribute with the given name else false
	 */
	public boolean hasCustomAttribute(String name){
		if(this.attributes == null)
			return false;
		return this.attributes.containsKey(name);
	}
	
	/**
	 * get custom attribute by attribute name
	 * @param name
	 * @return
	 */
	public CustomAttribute getCustomAttribute(String name){
		 if(this.attributes == null)
			 return null;
		 return this.attributes.get(name);
	}
	
	public String getCustomAttributeValue(String name){
		if(this.attributes ==null)
			return null;
		CustomAttribute attr = this.attributes.get(name);
		if(attr == null)
			return null;
		return attr.getValue();
	}

	/**
	 * Unlike the other metadata types, this merge runs whether this instance is physical or not,
	 * and each attribute's own physical flag decides instead.
	 */
	@Override
	public void merge(IMetaData metaData) {
		if(metaData instanceof CustomMetaData){
			CustomMetaData customMD = (CustomMetaData) metaData;
			Collection<CustomAttribute> fields = customMD.getCustomAttributeFields();
			CustomAttribute customField = null;
			CustomAttribute mergingCustomField = null;
			Iterator<CustomAttribute> itr  = fields.iterator();
			Iterator<CustomAttribute> attributesIter = null;
			while(itr.hasNext()){
				
				if(this.attributes == null){
					this.attributes = new HashMap<String, CustomAttribute>();
				}
				
				customField =  itr.next();
				
				//This code is responsible for merge the Virtual custom attribute within the physical custom field
				CustomAttribute existCustomField = attributes.get(customField.name);
				
				// A nameless attribute sits in preInit under its ID. A match on the source's ID
				// registers that same object under the source's name, so it is then held in both
				// maps.
				if(existCustomField == null && preInit != null){
					//we want to search also by the ID
					existCustomField = preInit.get(customField.id);
					if(existCustomField != null){
						attributes.put(customField.name, existCustomField);
					}
				}
					
				// we will merge only when the existing custom field is virtual,
				// a physical one only gets its missing name and value filled in
				if(existCustomField != null && !existCustomField.isPhysical){
					existCustomField.setName(customField.name);
					existCustomField.setValue(customField.val);
					existCustomField.setRemoved(customField.isRemoved);
				}
				else if(existCustomField != null && existCustomField.isPhysical){
					if(existCustomField.name == null){
						existCustomField.setName(customField.name);
					}
					if(existCustomField.val ==null){
						existCustomField.setValue(customField.val);
					}
				}
				else if( existCustomField == null ){
					// add drops a copy whose value is null, so such a source attribute is not
					// carried over.
					existCustomField = customField.clone();
					existCustomField.setPhysical(false);
					this.add(existCustomField);
				}

			}
			//Handling the merge in case we had one or more attribute's names that wasn't declared
			//These are kept in the temporary Map "preInit", so their values are copied onto the matching virtual "attributes"
			if(customMD.preInit != null){
				//if preInit is not null, so attributes must be exist
				if(attributes == null)
					throw new RuntimeException("There is a conflict between '"+customMD.getParentNode().getPath()
							+"' node and '"+ this.getParentNode().getPath() + "' node that cause for innher attributes to be with null value");

				 // Each nameless source entry updates every virtual attribute that has the same
				 // ID. Physical attributes and those without an ID are never touched.
				 final Iterator<CustomAttribute> merginPreinitFieldsIter = customMD.preInit.values().iterator();
				 while(merginPreinitFieldsIter.hasNext()){
					mergingCustomField = merginPreinitFieldsIter.next();
					attributesIter = attributes.values().iterator();
					while(attributesIter.hasNext()){
						customField = attributesIter.next();
						if(mergingCustomField.id.equals(customField.id) && !customField.isPhysical){
							customField.val = mergingCustomField.val;
							customField.isRemoved = mergingCustomField.isRemoved;
							
						}
					}
						
				}
			}
		}
	}

	
	/**
	 * Returns the map's live values view, so later changes to attributes show through. With no map
	 * it returns an empty collection not tied to this object.
	 */
	public Collection<CustomAttribute> getCustomAttributeFields(){
		if(this.attributes == null)
			return new HashMap<String, CustomAttribute>().values();
		
		return this.attributes.values();
	}
	
	public String removeCustomAttributeField(String name){
		if(this.attributes == null)
			return null;

		CustomAttribute attr = this.attributes.get(name);
		if(attr == null)
			return null;
		
		// Removal only flags the entry and marks it physical, so a later merge neither overwrites
		// its value nor clears the removed flag.
		attr.setRemoved(true);
		attr.setPhysical(true);
		return attr.val;
	}

	
	@Override
	public Object clone() {
		// The copy has no parent node. Named entries are re-added through add, which drops any
		// with a null value, such as those stored by preInitAdd with a name but no value.
		CustomMetaData clone = new CustomMetaData();
		
		if(this.attributes != null){
			Collection<CustomAttribute> customFields = this.attributes.values();
			Iterator<CustomAttribute> itr = customFields.iterator();
			while(itr.hasNext()){
				clone.add( itr.next().clone());
			}
		}
		
		if(this.preInit == null)
			return clone;
		
		Collection<CustomAttribute> preInitCustomFields = this.preInit.values();
		Iterator<CustomAttribute> itr2 = preInitCustomFields.iterator();
		while(itr2.hasNext()){
			CustomAttribute cl = itr2.next().clone();
			if(clone.preInit == null)
				clone.preInit = new HashMap<String, CustomAttribute>();
			clone.preInit.put(cl.id, cl);
		}
		
		return clone;
	}
	
	/**
	 * Cascades to named attributes only, and entries still in preInit keep their own flag.
	 */
	@Override
	public void setPhysical(boolean isPhysical){
		this.isPhysical = isPhysical;
		Collection<CustomAttribute> fields = this.getCustomAttributeFields();
		for(CustomAttribute customAttribute : fields){
			customAttribute.setPhysical(isPhysical);
		}
	}
	
	public class CustomAttribute {
		private String name;
		private String val;
		private boolean isPhysical = true;
		private boolean isRemoved = false;
		private String id;
		
		
		public CustomAttribute(String name,String value,String id){
			this.name = name;
			this.val = value;
			this.id = id;
		}
		
		/**
		 * Leaves the id null, so such an attribute never matches a preInit entry by ID.
		 */
		public CustomAttribute(String name,String value){
			this.name = name;
			this.val = value;
		}
		
		/**
		 * Takes a boxed Boolean, and a null argument fails when it is unboxed.
		 */
		public void setRemoved(Boolean isRemoved){
			this.isRemoved = isRemoved;
		}
		
		public boolean isRemoved(){
			return isRemoved;
		}
		
		public void setPhysical(boolean isPhysical){
			this.isPhysical = isPhysical;
		}
		
		public boolean isPhysical(){
			return isPhysical;
		}
		
		public void setName(String name){
			this.name = name;
		}
		
		public String getName(){
			return this.name;
		}
		
		public void setValue(String value){
			this.val = value;
		}
		
		public String getValue(){
			return this.val;
		}
		
		public String getId() {
			return this.id;
		}
		
		@Override 
		public CustomAttribute  clone(){
			// As an inner class, the copy is bound to the same enclosing CustomMetaData as the
			// original, even when it is added to another one.
			CustomAttribute customAttribute = new CustomAttribute(this.name,this.val,this.id);
			customAttribute.setRemoved(this.isRemoved);
			customAttribute.setPhysical(this.isPhysical);
			return customAttribute;
		}

	}


}
