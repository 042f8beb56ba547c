package com.mellano.config.core.model;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.util.ResetHandler;
import com.mellano.config.core.util.custom.attributes.CustomAttributesHandler;

import java.util.List;
import java.util.Map;

/**
 * MutableNode
 * Denotes a tree node.
 * 
 */
public interface MutableNode extends ExpandedNode
{


	/**
	 * @param segmentName - the name of the segment to be saved.
	 * @throws ConfigException 
	 */
	public void setNodeAsSegment(String segmentName)  throws ConfigException;
	
	
	/**
	 * @return <code>true</code> if this is an array element
	 * @throws ConfigException 
	 */
	public boolean isArrayElement() throws ConfigException;

	/**
	 * Returns a CNode rather than a MutableNode. The name selects which template is returned.
	 */
	public CNode getArrayTemplate(String name) throws ConfigException;

	/**
	 * @return <code>true</code> if the current node has an array template for its children
	 */
	public boolean isArrayTemplate();
	
	/**
	 * A raw List, so callers cast each element.
	 */
	public List getArrayTemplateChildren() throws ConfigException;

	/**
	 * Set this as an array.
	 * If this is a simple array then the child tree is the first element of the array.
	 * @throws ConfigException
	 */
	public void setAsArray() throws ConfigException;
	    
	/**
	 * @return the display name for the given child's instances.
	 * The string is the value of the closest "ChildTemplateDisplay" object.
	 * If no such an object is found, then the string "avpString" is returned.
	 * @throws ConfigException 
	 */
	public String getChildTemplateDisplayName(MutableNode child) throws ConfigException;
	
	/**
	 * @return the template definition (as a PAC tree) for all the children of this node.
	 * If this node is a child template, then it cannot have children.
	 * @throws ConfigException 
	 */
	public MutableNode getChildTemplateExtend() 
		throws ConfigException;
	
	/**
	 * @return the empty string if the node is not an instance of a child template node.
	 * Otherwise, the absolute path of the node that it is an instance of.
	 * @throws ConfigException
	 */
	public String getChildTemplateExtendPath() throws ConfigException;

	
	/**
	 * @return <code>true</code> if the node is an instance of a child template node
	 * @throws ConfigException
	 */
	public boolean isChildTemplateInstance() throws ConfigException;

	/**
	 * Reports its result as a boolean, while ConfigException is still declared.
	 */
	public boolean setChildValue(String nodeName, String value) throws ConfigException;

	/**
	 * @param description the comment
	 * @throws ConfigException
	 */	
	public void setComment(String description) throws ConfigException; 

	
	/**
	 * @return <code>true</code> if this node or one of its predecessors is defined as customizable.
	 * <code>false</code> otherwise
	 * @throws ConfigException 
	 */
	public boolean isCustomizable() throws ConfigException;
	
	/**
	 * @return <code>true</code> iff this is customize_check=true
	 * @throws ConfigException 
	 */
	public boolean isCustomizableCheck() throws ConfigException;
	
	/**
	 * 
	 * @param customize
	 * @throws ConfigException
	 */
	public void setCustomize(boolean customize) throws ConfigException;
	
	/**
	 * This sets the description. The comment is set separately through setComment.
	 */
	public void setDescription(String description) throws ConfigException;

	/**
	 * @param value for Display property
	 * This value is used by all navigators to know if the node should be displayed in osition tool
	 * and what would be the name that should be displayed
	 * It can have the following values:
	 * Hide - node shoul dnot be displayed in broweer
	 * ' ' = avpString  node will have its value displayed
	 * ' ' = avpString1.avpString2 node will have its avpString2 displayed with 
	 * the avpString1 value as the prefix
	 * @throws ConfigException
	 */	
	public void setDisplay(String display) throws ConfigException;

	/**
	 * @return <code>true</code> iff the object is the effective root
	 */
	public boolean isEffectiveRoot();
	
	/**
	 * @return a list of the enum values of the node.
	 * If there are none, or if the node is not marked as enum, then the list is empty.
	 * @throws ConfigException
	 */
	public List getEnum()
		throws ConfigException;

	/**
	 * Maps an enum value to its description. Unlike getEnum, it declares no ConfigException.
	 */
	public String getEnumDescByValue(String value);
	 
	/**
	 * This is the inverse of getEnumDescByValue: it maps a description back to its value.
	 */
	public String getEnumValueByDesc(String desc);
	
	/**
	 * Update the list of enum values of the node.
	 * @param list A list of the enum values
	 * @throws ConfigException
	 */
	public void setEnumValues(List list) throws ConfigException;

	/**
	 * Sets the node's expression.
	 */
	public void setExpression(String expression) throws ConfigException;
	/**
	 * Hidden is a plain boolean flag, like setMandatory and setReadOnly.
	 */
	public void setHidden(boolean value)  throws ConfigException;
	
	/**
	 * 
	 * @return a string representing the path to the exported include tree
	 */
	public String getIncludePath();
	
	/**
	 * Add/sets the "inherit from instance of" for this node.
	 * @param instanceOf The absolute path of the node from which this node should inherit,or the empty string if there is no such node.
	 * @throws ConfigException
	 */
	public void setInheritFrom(String instanceOf) throws ConfigException; 	
	
	/**
	 * Add/sets the "instance of" property for a node
	 * @param instanceOf The absolute path of the node of which this node should be an instance of,or the empty string if there is no such node.
	 * @throws ConfigException
	 */
	public void setInstanceOf(String instanceOf) throws ConfigException; 
	
	/**
	 * Takes a string in the same way as setInheritFrom and setInstanceOf.
	 */
	public void setCustomizedFrom(String customizedFrom) throws ConfigException;
	
	/**
	 * Set the node as a group node.
	 * Group nodes are used only for easier grouping of hierarchy.
	 * 
	 * @param isGroup <code>true</code> if the node is to be a group node
	 * @throws ConfigException 
	 */
	public void setIsGroup(boolean isGroup) throws ConfigException;
	
	/**
	 * @param value is Mandatory
	 * @throws ConfigException
	 */

	public void setMandatory(boolean value) throws ConfigException;


	
	/**
	 * @return the number of valid values of the node
	 */
	public int getNumberOfValidValues();
		
	/**
	 * @return the first parent which is a top-layer. If no such parent exists, returns null.
	 */
	public CNode getParentPastEffRoot();
		
	/**
	 * See getProxyDisplayName for the display name used when this is true.
	 */
	public boolean isProxy() throws ConfigException;

	/**
	 * @return the display name of the current node if it is a proxy.
	 * The string is the value of the closest "proxyDisplayName" object of any of the ancestors/predecessors of the node, if such an object exists; the string "avpString" otherwise.
	 * @throws ConfigException 
	 * @see #isProxy
	 */
	public String getProxyDisplayName(MutableNode aProxy) throws ConfigException;

	
	/**
	 * @param min - set this as the range's min
	 * @param max - set this as the range's max
	 * @param step - set this as the range's step
	 * @throws ConfigException 
	 */
	public void setRange(String min, String max, String step)	throws ConfigException;
	
	/**
	 * @return range of a node as an instance of <code>Range<code> all values converted to long.
	 * If there is no range, returns null.
	 * <br>If node is not of type Integer returns null.
	 * @throws ConfigException 
	 */
	public Range getRange() throws ConfigException;
	
	/**
	 * @param readOnly
	 * @throws ConfigException
	 */
	public void setReadOnly(boolean readOnly) throws ConfigException;
	
	/**
	 * @return <code>true</code> iff read_only_check=true
	 * @throws ConfigException 
	 */
	public boolean isReadOnlyCheck() throws ConfigException;

	/**
	 * @return <code>true</code> iff the node's value is read only, since one of its predecessors is read only.
	 * @throws ConfigException 
	 */
	public boolean isReadonly() throws ConfigException;

	/**
	 *   
	 * @return the display name of the current node if it is a reference.
	 * The string is the value of the closest "referenceDisplayName" object of any of the ancestors/predecessors of the node, if such an object exists; the string "avpString" otherwise.
	 * @throws ConfigException 
	 */
	public String getReferenceDisplayName(MutableNode aReference) throws ConfigException;

	/**
	 * @return true if this is a system node. false otherwise.
	 * @throws ConfigException
	 */
	public boolean isSystem() throws ConfigException;

	/**
	 * A raw List, read back after setValidationRules or setValidationRulesIgnoreClass.
	 */
	public List getValidationList() throws ConfigException;
	
	/**
	 * Replaces the validation rules with the given list.
	 */
	public void setValidationRules(List validationType) throws ConfigException;


	/**
	 * Takes the same kind of list as setValidationRules, under a separate entry point.
	 */
	public void setValidationRulesIgnoreClass(List validationRules) throws ConfigException;
		
	/**
	 * The template is passed as a node, not as a list of values. Compare setEnumValues.
	 */
	public void addEnumRowTemplate(MutableNode enumRecordTemplate) throws ConfigException;
	
	/**
	 * Returns the new array item. See setAsArray and isArrayElement.
	 */
	public CNode addArrayItem(String name) throws ConfigException;
	
	/**
	 * Adds one value together with its description. removeEnumValue removes by value only.
	 */
	public void addEnumValue(String value, String desc) throws ConfigException;

	/**
	 * Adds a new child node.
	 * @param nodeName The name of the child node.
	 * @return The child.
	 * @throws ConfigException 
	 */
	public CNode createChildNode(String nodeName) throws ConfigException;

	/**
	 * Takes a child name, not a node. It declares no ConfigException.
	 */
	public boolean hasInheritors(String nodeName);


	/**
	 * Same name argument as hasInheritors, but returns the matching entries as a raw List.
	 */
	public List getInheritors(String nodeName);


	/**
	 * When this is false, getRange returns null.
	 */
	public boolean hasRange() throws ConfigException;

	/**
	 * remove all nodes/values
	 * @return true if the node is in case that can be removed
	 * @throws ConfigException
	 */
	public boolean remove() throws ConfigException;
	
	/**
	 * Removes the node as-is from the tree context
	 * @return true if successful
	 */
	public boolean removeNoDependencies() throws ConfigException;

	
	/**
	 * remove all nodes/values without checking for Inheritance
	 *  - removes a non overridden node (only last node of path, not the whole path)
	 * @return true if the node is in case that can be removed
	 * @throws ConfigException
	 */
	public boolean forceRemove() throws ConfigException;

	/**
	 * rename a non overridden node
	 * @return true if the node is in case that can be renamed
	 * @throws ConfigException
	 */
	public boolean forceRename(String newName) throws ConfigException;

	/**
	 * Removes by value and reports the outcome as a boolean.
	 */
	public boolean removeEnumValue(String value) throws ConfigException;
	
	/**
	 * Boolean result, like forceRename. hasWritePermissionsToRename reports rename permission
	 * problems as a message instead of throwing.
	 */
	public boolean rename(String newName) throws ConfigException;

	/**
	 * Deprecated along with the reset methods below. getResetHandler is the non-deprecated reset
	 * entry point.
	 */
	@Deprecated
	public void resetInheritedValue() throws ConfigException;
	
	/**
	 * Reset the node.
	 * In non-expanded mode, if the value of the node is empty, then all children should be removed if the removeEmptyElements flag is <code>true</code>
	 * @param resetChildren - if true then children should be reset.
	 * @throws ConfigException
	 */
	@Deprecated
	public void reset(boolean resetChildren) throws ConfigException;

	/**
	 * This is the no-argument form of reset(boolean).
	 */
	@Deprecated
	public void reset() throws ConfigException;

	/**
	 * @return the id of this tree node
	 */
	public String getID();	
	/**
	 * @return the override id of this tree node
	 */
	public String getOverrideID();
	
	/**
	 * Declares ConfigException, unlike the plain flag getters.
	 */
	public boolean definesExplicitInheritance() throws ConfigException;
	
	/**
	 * Wraps the import to implement the exported tree context feature
	 * See also #getExportedTreeNode 
	 * 
	 * @param fromNode the node to import
	 * @param newName 
	 * @throws ConfigException
	 */
	public void importNode(MutableNode fromNode, String newName) throws ConfigException;
	
	/**
	 * Retrieves the subtree exported form the current node.
	 * <br>
	 * The term 'export' describes the copying of a node to be included by another tree.
	 * The effect is similar to the #include mechanism.
	 *  
	 * 
	 * @param resolveIncludes - if this is true the #include directive will be resolved first
	 * @return the root of a domain model tree
	 * @throws ConfigException
	 */
	public CNode getExportedTreeNode(boolean resolveIncludes)
		throws ConfigException;
	
	/** 
	 * Creates a clone of the current node.
	 * 
	 * @param resolveIncludes
	 * @param collapseAllIncludes
	 * @return the cloned node and the entire sub-tree of the current node
	 * @throws ConfigException
	 */
	public CNode getCopiedTreeNode(boolean resolveIncludes, boolean collapseAllIncludes)
		throws ConfigException; 
	
	/** 
	 * Creates a clone of the current node.
	 * 
	 * @param fromNode 
	 * @param resolveIncludes
	 * @param collapseAllIncludes
	 * @return the cloned node and the entire sub-tree of the current node
	 * @throws ConfigException
	 */
	public CNode getCopiedTreeNode(MutableNode fromNode, boolean resolveIncludes, boolean collapseAllIncludes)
	throws ConfigException; 
	

	/**
	 * Reset order,enum,and array attributes that influence on the tree node initialization.
	 *    In case that after reset the value = "" , all children 
	 *   will be removed.
	 * @return all child nodes
	 * @throws ConfigException
	 
	 */
	public Map resetInitChildren() throws ConfigException;

	/**
	 * Neither this nor setEmptyValue declares ConfigException; both report their outcome as a
	 * boolean.
	 */
	public boolean removeOverrideID();

	/**
	 * Boolean result, with no exception declared.
	 */
	public boolean setEmptyValue();

	/**
	 * check if the user has 1 of the rename permissions
	 * @return an error message or null if no errors
	 * @throws ConfigException
	 */
	public String hasWritePermissionsToRename()	throws ConfigException;

	/**
	 * check if the user has the delete permissions
	 * @return an error message or null if no errors
	 * @throws ConfigException
	 */
	public String hasWritePermissionsToDelete() throws ConfigException;

	/**
	 * checks if the node can be saved to a segment. fails if 1 of the parents is a segment itself or if the node is an array element
	 * @return true if the node can be saved to a segment
	 * @throws ConfigException 
	 */
	public boolean canSaveNodeToSegment() throws ConfigException;
	
	
	
	/** 
	 *
	 * @param nodePath the relative path
	 * @return list of all mutable nodes of the relative path
	 * @throws ConfigException
	 */
	public List getNodesByPath(String nodePath)	throws ConfigException;
	
	/**
	 * Sets whether the inheritance of the property is of the closest type.
	 * @param closestInheritanceType
	 * @throws ConfigException
	 */
	public void setClosestInheritanceType(boolean closestInheritanceType) throws ConfigException;

	/**
	 * use {@link MutableNode#hasPhysicalInTree()}
	 * @return true if the order reset action can be applied
	 * @throws ConfigException
	 *  
	 */
	@Deprecated
	public boolean canResetOrder() throws ConfigException;

	/**
	 * Deprecated together with canResetOrder.
	 */
	@Deprecated
	public void resetOrderInSubtree() throws ConfigException;
	
	/**
	 * @return the custom attributes handler of this node
	 */
	public CustomAttributesHandler getCustomAttributesHandler();
	
	/**
	 * The reset handler returned for this node.
	 */
	public ResetHandler getResetHandler();
	
	/**
	 * moves the current node after target true -if moved successfully
	 * @param afterNode
	 * @throws ConfigException
	 */
	public boolean placeAfter(MutableNode afterNode) throws ConfigException;
	
	/**
	 * moves the current node before target
	 * @param beforeNode
	 * @throws ConfigException
	 */
	public boolean placeBefore(MutableNode beforeNode) throws ConfigException;

	/** 
	 * @return true iff the node has a node with the same name in the same tree context 
	 * @throws ConfigException
	 */
	public boolean hasPhysicalInTree() throws ConfigException;

	
	/**
	 * @param mutableNode the node context to be used in the config expression evaluation
	 * @return the view string representation of the <child instance display> override
	 * @throws ConfigException
	 */
	public String getChildTemplateChildrenDisplayName(MutableNode mutableNode) throws ConfigException;

	/**
	 * A plain setter that declares no ConfigException, unlike the other setters here. It pairs
	 * with getID.
	 */
	public void setID(String id);
}
