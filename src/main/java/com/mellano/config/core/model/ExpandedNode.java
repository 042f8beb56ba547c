package com.mellano.config.core.model;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.util.ordering.OrderConstraintList;

import java.util.List;
import java.util.Map;

/**
 * ExpandedNode
 * A node of the expanded tree, where inheritance, instances, includes and references
 * have been resolved. Every List returned here is raw, so callers cast each element.
 * 
 */
public interface ExpandedNode extends CNode
{

	/**
	 * get children of this CNode that match the name provided (array aware)
	 * @throws ConfigException
	 */
	public List getChildren(String name) throws ConfigException;

	/**
	 * @return a child node by some child's ID attribute (virtual or not)
	 * @throws ConfigException
	 */
	public CNode getChildByID(String ID) throws ConfigException;

	/**
	 * Get all the children of this node physical and include the virtual includes children.
	 * @throws ConfigException
	 */
	public List getAllPhysicalChildren() throws ConfigException;

	/**
	 * @return the children selected by the first md:reference child, evaluated relative to this node
	 * @throws ConfigException
	 */
	public List getReferenceChildren() throws ConfigException;

	/**
	 * @return the children selected by the first md:proxy child
	 * @throws ConfigException
	 */
	public List getProxyChildren() throws ConfigException;

	/**
	 * @return the children selected by the first md:childtemplate child
	 * @throws ConfigException
	 */
	public List getChildTemplateChildren() throws ConfigException;

	/**
	 * get a node matching an xPath expression, entering effective root nodes
	 * @throws ConfigException
	 */
	public CNode getNodePastEffRoot(String xPathExpression) throws ConfigException;

	/**
	 * @return the nodes matching an xPath expression within the effective root, all children included
	 * @throws ConfigException
	 */
	public List getNodesWithinEffRootAllChildren(String xPathExpression) throws ConfigException;

	/**
	 * Same as getNodesWithinEffRootAllChildren, without array templates.
	 * @throws ConfigException
	 */
	public List getNodesWithinEffRootAllChildrenNoTemplates(String xPathExpression) throws ConfigException;

	/**
	 * Checks if there is nodes with the same override id of a certain node from a given list of nodes.
	 * @return The matching node from the list if found or null if not found.
	 * @throws ConfigException If the tree isn't well defined.
	 */
	public CNode findMatchingArrayElement(List nodesWithTheSameName, ExpandedNode node) throws ConfigException;

	/**
	 * Turns inherited content into physical content. With removeInheritanceMD, the child's
	 * inherit and instance metadata are removed after its subtree is expanded.
	 * @throws ConfigException
	 */
	public void expand(boolean removeInheritanceMD) throws ConfigException;

	/**
	 * @return the value of md:inherit, or null
	 * @throws ConfigException
	 */
	public String getInheritedNodePath() throws ConfigException;

	/**
	 * @return the value of md:instance, or null
	 * @throws ConfigException
	 */
	public String getInstantiatedNodePath() throws ConfigException;

	/**
	 * Returns the node this node explicitly inherits from (inherit, instance or customize),
	 * or the array template for an array element without override id.
	 * @throws ConfigException
	 */
	public CNode getInheritedNode() throws ConfigException;

	/**
	 * Same as getInheritedNode, but looks the nodes up in the raw model.
	 * @throws ConfigException
	 */
	public CNode getInheritedRawNode() throws ConfigException;

	/**
	 * Returns the origins of this node. If the node has no origin other than itself
	 * the method returns null.
	 * @throws ConfigException
	 */
	public List getReflectedNode() throws ConfigException;

	/**
	 * checks whether or not the node is defined as reflected node of another implicit node.
	 * @throws ConfigException
	 */
	public boolean hasReflectedNode() throws ConfigException;

	/**
	 * @return <code>true</code> if the node has a reflected node
	 * @throws ConfigException
	 */
	public boolean isInherited() throws ConfigException;

	/**
	 * @return the closest node of this node, or null if there isn't.
	 */
	public CNode getClosestNode();

	/**
	 * @return <code>true</code> if the closest inheritance applies to this node.
	 * Array templates and elements are never closest.
	 * @throws ConfigException
	 */
	public boolean isClosestInheritanceType() throws ConfigException;

	/**
	 * A node is prime when it inherits explicitly or its only origin is itself.
	 * @throws ConfigException
	 */
	public boolean isPrime() throws ConfigException;

	/**
	 * @return the prime node of the chain or null if non exists.
	 * @throws ConfigException
	 */
	public CNode getPrimeNode() throws ConfigException;

	/**
	 * @return the first origin of this node that has a raw value, or null if non exists.
	 */
	public CNode getOriginParamterValue();

	/**
	 * @return the customized node, or null
	 */
	public CNode getCustomizedNode();

	/**
	 * @return <code>true</code> if getCustomizedNode() is not null
	 */
	public boolean hasCustomizedNode();

	/**
	 * @return <code>true</code> if this node or one of its predecessors is defined as customizable.
	 * @throws ConfigException
	 */
	public boolean isCustomizable() throws ConfigException;

	/**
	 * Checks whether the node is implicit instance. For explicit instances the method returns
	 * the given allowExplicitInstance value.
	 * @throws ConfigException
	 */
	public boolean isImplicitInstance(boolean allowExplicitInstance) throws ConfigException;

	/**
	 * Determines if the node is a reference of another nodes (if it has reference children).
	 * @throws ConfigException
	 */
	public boolean isReference() throws ConfigException;

	/**
	 * Returns the dependencies list of the node.
	 */
	public List getDependentNodes();

	/**
	 * @return the dependants of this node, excluding itself and any on a lower layer.
	 * @throws ConfigException
	 */
	public List getAffectedNodes() throws ConfigException;

	/**
	 * The method compute the source id that should be taken into consideration.
	 * @throws ConfigException
	 */
	public String getSourceId() throws ConfigException;

	/**
	 * @return the raw value; an empty value is null, except an explicit empty value set as ""
	 */
	public String getValueRaw();

	/**
	 * The nearest node up the tree with a value wins. At the top, defaultValue applies.
	 * @throws ConfigException
	 */
	public boolean getInheritableBooleanMetadata(String mdName, boolean defaultValue) throws ConfigException;

	/**
	 * Returns the part of the nearest include value before the first '#'. Without an include,
	 * it returns the URL of the manager's root XML.
	 */
	public String getNodeSegment();

	/**
	 * @return the order constraints of this node
	 */
	public OrderConstraintList getOrderConstraints();

	/**
	 * Returns whether this node is physical, meaning that it defined in the raw model
	 */
	public boolean isPhysical();

	/**
	 * Marks this node as physical or virtual.
	 */
	public void setPhysical(boolean isPhysical);

	/**
	 * @return <code>true</code> if this array element is marked removed
	 */
	public boolean isRemovedArrayElement();

	/**
	 * an enum row can be deleted only if it has no override id
	 */
	public boolean canDeleteEnumRow();

	/**
	 * Only array elements and prime nodes can be removed, the effective root can't be removed.
	 * @throws ConfigException
	 */
	public boolean canRemove() throws ConfigException;

	/**
	 * only prime nodes that aren't array elements can be renamed
	 * @throws ConfigException
	 */
	public boolean canRename() throws ConfigException;

	/**
	 * Returns true if this node can be reset.
	 * @throws ConfigException
	 */
	@Deprecated
	public boolean canResetNode() throws ConfigException;

	/**
	 * checks whether the value of the node can be reset (no subtree).
	 * @throws ConfigException
	 */
	@Deprecated
	public boolean canResetValue() throws ConfigException;

	/**
	 * Stores "filePath#nodePath" in md:include, and customizeLocally in md:customizelocally.
	 * @throws ConfigException
	 */
	public void setInclude(String filePath, String nodePath, boolean customizeLocally) throws ConfigException;

	/**
	 * Same as setInclude(filePath, nodePath, customizeLocally), also writing pathMapping as md:prefixmapping.
	 * @throws ConfigException
	 */
	public void setInclude(String filePath, String nodePath, boolean customizeLocally, Map<String, String> pathMapping)
			throws ConfigException;

	/**
	 * @param type one of the CNode type codes, written as md:type
	 * @throws ConfigException
	 */
	public void setType(int type) throws ConfigException;
}
