/*
 * Defines the operations the configuration model uses on a tree element, implemented by
 * ConfigJDomElement, which pairs each element with a CNode. Members such as getName, removeContent
 * and getAttributeValue are met by methods ConfigJDomElement inherits from JDOM's Element.
 */
package com.mellano.config.core.model.jdomhelpers;

import com.mellano.config.CNode;

import java.util.List;

public interface IConfigJDomNode extends Cloneable {

	public List getAllChildren();
	
	/**
	 * Returns null when no array-template child has the given name.
	 */
	public IConfigJDomNode getArrayTemplateChild(String nodeName);
	
	public void setCNode(CNode node);
	
	public CNode getCNode();
	
	public List getAllChildrenNoArrayTemplates();

	public List getChildren();

	public List getChildren(String nodeName);
	
	/**
	 * Unlike getChildren(String), this also matches array templates, removed elements and
	 * metadata.
	 */
	public List getChildrenNoFilter(String nodeName);
	
	public String getID();
	
	public boolean isMetadata();
	
	public String getName();
	
	public void setNewValue(String newValue);
	
	public IConfigJDomNode getNodeParent();
	
	public void setOverrideID(String id);
	
	public void setID(String id);
	
	public String getOverrideID();

	public String getQualifiedName();

	public boolean isRemovedArrayElement();
	
	public boolean hasClosestInheritanceAttribute();
	
    public boolean getClosestInheritanceAttribute(); 
    
    public void setClosestInheritanceAttribute(boolean isClosest);
    
	public String getText();
	
	public void addContent(IConfigJDomNode child);
	
	public void addContent(int index, IConfigJDomNode child) ;
	
	public void addID();
	
	public Object clone() throws CloneNotSupportedException;

	public void markElementAsRemoved();
	
	public void remove();
	
	/**
	 * Met by JDOM's Element, which removes and returns all content of the element.
	 */
	public List removeContent();
	
	public void rename(String newName);
		
	public void resetId();
	
	public List getAllChildrenNoMetaData();
	
	public void setEmptyValue();
	
	public boolean removeAttribute(String name);
	
	public List getAllChildrenWithComments();
	
	public List getAllChildrenWithCommentsWithText();

	public List getArrayTemplatesChildren();

	public void detachNode();

	public String getAttributeValue(String name);
	
	public void setAttributeValue(String name, String value);
}
