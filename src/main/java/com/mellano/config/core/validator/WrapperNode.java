/*
 * Wraps a configuration node so that validation walks a tree of wrappers. Parent, child, XPath,
 * inherited and template lookups return their nodes through createWrapper, in the caller's wrapper
 * class, while most other queries are forwarded to the wrapped node and a few answer with fixed
 * values. Wrappers are cached per runtime class in a static map of weak maps, so one node yields
 * the same wrapper while that wrapper is still reachable. Many methods cast the wrapped node to
 * ExpandedNode or MutableNode, so those calls need such a node, and writes such as setValue throw.
 */
package com.mellano.config.core.validator;

import com.mellano.config.AbstractNode;
import com.mellano.config.CNode;
import com.mellano.config.ConfigManager;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.ExpandedNode;
import com.mellano.config.core.model.MutableNode;
import com.mellano.config.core.model.XMLToResource;
import com.mellano.config.core.model.metadata.IMetaData;
import com.mellano.config.core.util.ConfigConstants;
import com.mellano.config.core.util.custom.attributes.CustomAttributesHandler;
import com.mellano.config.core.util.logging.ConfigLogManager;
import com.mellano.config.core.util.ordering.OrderConstraintList;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.AbstractList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

// WrapperNode is wrapping ExpandedNode, not CNode!!
public class WrapperNode extends AbstractNode implements ExpandedNode {

	/**
	 * The wrapped node; it may itself be a WrapperNode, which is why unwrap and
	 * ValidationActionList loop rather than step once.
	 */
	protected CNode node;

	/**
	 * The logger is looked up by the runtime class name, so a subclass logs under its own name.
	 */
	public WrapperNode(CNode node) {
		this.node = node;
		logger = ConfigLogManager.getInstance().getLogger(getClass().getName());
	}

	/**
	 * Follows wrapped nodes until it reaches one that is not a wrapper: a wrapper around a wrapper
	 * around N gives N, and null comes back as null.
	 */
	public static CNode unwrap(CNode node) {
		while (node instanceof WrapperNode) {
			node = ((WrapperNode) node).node;
		}
		return node;
	}

	@Override
	public String getName() {
		return node.getName();
	}

	/**
	 * The parent is wrapped too, so climbing from a wrapper stays among wrappers of the same
	 * class; a null parent stays null.
	 */
	@Override
	public CNode getParent() throws ConfigException {
		return createWrapper(node.getParent());
	}

	/**
	 * One wrapper cache per runtime class, shared by every instance of that class; the outer map
	 * compares Class objects by identity.
	 */
	static Map wrapperCacheForType = new IdentityHashMap();

	/**
	 * Creates the cache for this class on first use. Its WeakHashMap keys are the wrapped nodes,
	 * compared with their own equals and hashCode, and an entry goes away once its node is no
	 * longer reachable elsewhere.
	 */
	private Map getWrapperCache() {
		Map ret = (Map) wrapperCacheForType.get(getClass());
		if (ret == null) {
			ret = new WeakHashMap();
			wrapperCacheForType.put(getClass(), ret);
		}
		return ret;
	}

	/**
	 * Drops the whole cache of this class, not just this node's entry; the next createWrapper
	 * starts a fresh map, so later lookups return new wrapper objects rather than ones handed out
	 * before.
	 */
	public void clearWrapperCache() {
		wrapperCacheForType.remove(getClass());
	}

	/**
	 * Returns the cached wrapper for the node or builds one with thisClassFactory and caches it,
	 * and null stays null. Asking twice for the same child returns the same wrapper while
	 * something still holds it, and a new one after it has been collected.
	 */
	public CNode createWrapper(CNode node) {
		if (node == null)
			return null;
		Map wrapperNodes = getWrapperCache();
		// The wrapper holds its node, so it is kept through a weak reference; a strong value would
		// keep the weak key alive for good.
		Reference ref = (Reference) wrapperNodes.get(node);
		CNode wrapper = ref == null ? null : (CNode) ref.get();
		if (wrapper == null) {
			wrapper = thisClassFactory(node);
			wrapperNodes.put(node, new WeakReference(wrapper));
		}
		return wrapper;
	}

	/**
	 * Subclasses override this so that createWrapper, and with it every navigation method, yields
	 * their own type; otherwise nested nodes come back as plain WrapperNode.
	 */
	protected CNode thisClassFactory(CNode node) {
		return new WrapperNode(node);
	}

	/**
	 * Returns a live view over the wrapped node's child list, and elements are wrapped one at a
	 * time when read, not up front.
	 */
	@Override
	public List getChildren() throws ConfigException {
		return new WrapperNodeList(node.getChildren());
	}

	@Override
	public String getString() throws ConfigException {
		return node.getString();
	}

	/**
	 * A wrapper never acts as an effective root: setting one throws and isEffectiveRoot answers
	 * false.
	 */
	@Override
	public void setNodeAsEffectiveRoot() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isEffectiveRoot() {
		return false;
	}

	/**
	 * The root is returned as the wrapped node gives it, without a wrapper, unlike getParent.
	 */
	@Override
	public CNode getRoot() throws ConfigException {
		return node.getRoot();
	}

	@Override
	public String getPath() {
		return node.getPath();
	}

	@Override
	public String getUniquePath() throws ConfigException {
		return node.getUniquePath();
	}

	@Override
	public CNode getChildNode(String name) throws ConfigException {
		return createWrapper(node.getChildNode(name));
	}

	/**
	 * This lookup casts the wrapped node to AbstractNode, so it needs a node of that type.
	 */
	@Override
	public List getChildren(String name) throws ConfigException {
		List list = ((AbstractNode) node).getChildren(name);
		return new WrapperNodeList(list);
	}

	@Override
	public String asXMLstr(String encoding) throws ConfigException {
		throw new UnsupportedClassVersionError();
	}

	@Override
	public boolean isAttribute() {
		return node.isAttribute();
	}

	@Override
	public ConfigManager getConfigManager() {
		return node.getConfigManager();
	}

	@Override
	public int getValueType() throws ConfigException {
		return node.getValueType();
	}

	@Override
	public boolean isReadonly() throws ConfigException {
		return node.isReadonly();
	}

	/**
	 * XPath results go through createWrapper, so a single result and every element of getNodes
	 * come back wrapped.
	 */
	@Override
	public CNode getNode(String xPathExpression) throws ConfigException {
		return createWrapper(node.getNode(xPathExpression));
	}

	@Override
	public List getNodes(String xPathExpression) throws ConfigException {
		return new WrapperNodeList(node.getNodes(xPathExpression));
	}

	/**
	 * This ExpandedNode cast and those below throw ClassCastException when the wrapped node does
	 * not implement that interface.
	 */
	@Override
	public String getInheritedNodePath() throws ConfigException {
		return ((ExpandedNode) node).getInheritedNodePath();
	}

	@Override
	public String getInstantiatedNodePath() throws ConfigException {
		return ((ExpandedNode) node).getInstantiatedNodePath();
	}

	@Override
	public List getReflectedNode() throws ConfigException {
		return new WrapperNodeList(((ExpandedNode) node).getReflectedNode());
	}

	@Override
	public CNode getInheritedNode() throws ConfigException {
		return createWrapper(((ExpandedNode) node).getInheritedNode());
	}

	@Override
	public CNode getInheritedRawNode() throws ConfigException {
		return createWrapper(((ExpandedNode) node).getInheritedRawNode());
	}

	@Override
	public boolean isArrayTemplate() {
		return node.isArrayTemplate();
	}

	@Override
	public CNode getArrayTemplate(String name) throws ConfigException {
		return createWrapper(((ExpandedNode) node).getArrayTemplate(name));
	}

	@Override
	public CNode getArrayTemplateRaw(String name) throws ConfigException {
		return createWrapper(((ExpandedNode) node).getArrayTemplateRaw(name));
	}

	@Override
	public void expand(boolean removeInheritanceMD) throws ConfigException {
		((ExpandedNode) node).expand(removeInheritanceMD);
	}

	@Override
	public List getAllChildren() throws ConfigException {
		return new WrapperNodeList(node.getAllChildren());
	}

	@Override
	public String toString() {
		return node.toString();
	}

	/**
	 * A read-only list view: AbstractList throws UnsupportedOperationException on add and set. It
	 * keeps the given list itself rather than a copy, so later changes to that list show through.
	 */
	private class WrapperNodeList extends AbstractList {
		List children;

		WrapperNodeList(List list) {
			children = list;
		}

		/**
		 * A null source list reads as empty.
		 */
		public int size() {
			if (children == null)
				return 0;
			return children.size();
		}

		/**
		 * Each read goes through createWrapper, so reading the same element again returns the
		 * cached wrapper while that wrapper lives.
		 */
		public Object get(int index) {
			return createWrapper((CNode) children.get(index));
		}

	}

	/**
	 * Values can't be written through a wrapper.
	 */
	@Override
	public boolean setValue(String val) throws ConfigException {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isInherited() throws ConfigException {
		return ((ExpandedNode) node).isInherited();
	}

	@Override
	public Object evaluateXPathExpression(String expression)
			throws ConfigException {
		return ((ExpandedNode) node).evaluateXPathExpression(expression);
	}

	@Override
	public boolean isArrayElement() throws ConfigException {
		return ((ExpandedNode) node).isArrayElement();
	}

	/**
	 * Unwraps the other object one level before comparing: a wrapper of N equals N and equals
	 * another wrapper of N.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CNode))
			return false;
		CNode otherNode;
		if (obj instanceof WrapperNode)
			otherNode = ((WrapperNode) obj).node;
		else
			otherNode = (CNode) obj;
		if (!node.equals(otherNode))
			return false;
		return true;
	}

	/**
	 * Uses the wrapped node's hash, so objects that are equal by equals also hash alike.
	 */
	@Override
	public int hashCode() {
		return node.hashCode();
	}

	@Override
	public String getComment() throws ConfigException {
		return ((ExpandedNode) node).getComment();
	}

	@Override
	public String getDescription() throws ConfigException {
		return ((ExpandedNode) node).getDescription();
	}

	@Override
	public boolean isCustomizable() throws ConfigException {
		return ((ExpandedNode) node).isCustomizable();
	}

	@Override
	public String getValueRaw() {
		return ((ExpandedNode) node).getValueRaw();
	}

	/**
	 * Goes through getNode here, so the result is wrapped just as getNode's is.
	 */
	@Override
	public CNode getNodePastEffRoot(String xPathExpression)
			throws ConfigException {
		return getNode(xPathExpression);
	}

	/**
	 * For a wrapper this is the same as getPath.
	 */
	@Override
	public String getAbsolutePath() {
		return getPath();
	}

	/**
	 * Fixed answers: a wrapper counts as physical and never as an implicit instance.
	 */
	@Override
	public boolean isPhysical() {
		return true;
	}

	@Override
	public boolean isImplicitInstance(boolean allowExplicitInstance)
			throws ConfigException {
		return false;
	}

	/**
	 * Checks the type before casting, unlike the other ExpandedNode calls. It returns null both
	 * for a node of another type and for a null list; otherwise the list is wrapped.
	 */
	@Override
	public List getAffectedNodes() throws ConfigException {
		if (!(node instanceof ExpandedNode))
			return null;
		List list = ((ExpandedNode) node).getAffectedNodes();
		if (list == null)
			return null;
		return new WrapperNodeList(list);
	}

	@Override
	public List getAllPhysicalChildren() throws ConfigException {
		return null;
	}

	@Override
	public CNode getAbsoluteRoot() throws ConfigException {
		return ((ExpandedNode) node).getAbsoluteRoot();
	}

	/**
	 * Answered with null rather than forwarded to the wrapped node.
	 */
	@Override
	public String getNodeSegment() {
		return null;
	}

	@Override
	public String getExpression() throws ConfigException {
		return null;
	}

	@Override
	public CNode getPrimeNode() throws ConfigException {
		return ((ExpandedNode) node).getPrimeNode();
	}

	@Override
	public CNode getOriginParamterValue() {
		return null;
	}

	@Override
	public CNode findMatchingArrayElement(List nodesWithTheSameName,
			ExpandedNode node) throws ConfigException {
		// The parameter shadows the field, so the wrapped node is reached through this.node. The
		// argument is unwrapped too, as the wrapped node reads it as a plain node.
		return ((ExpandedNode) this.node).findMatchingArrayElement(nodesWithTheSameName, (ExpandedNode) unwrap(node));
	}

	@Override
	public int getLayerRepresentation() throws ConfigException {
		return ((ExpandedNode) node).getLayerRepresentation();
	}

	@Override
	public boolean isClosestInheritanceType() throws ConfigException {
		return ((ExpandedNode) node).isClosestInheritanceType();
	}

	@Override
	public List getDependentNodes() {
		return ((ExpandedNode) node).getDependentNodes();
	}

	@Override
	public String getSourceId() throws ConfigException {
		return ((ExpandedNode) node).getSourceId();
	}

	@Override
	public boolean hasReflectedNode() throws ConfigException {
		return ((ExpandedNode) node).hasReflectedNode();
	}

	@Override
	public CNode getChildNodeRawNoFilter(String name) {
		return createWrapper(node.getChildNodeRawNoFilter(name));
	}

	@Override
	public boolean canDeleteEnumRow() {
		return ((ExpandedNode) node).canDeleteEnumRow();
	}

	@Override
	public boolean canRemove() throws ConfigException {
		return ((ExpandedNode) node).canRemove();
	}

	@Override
	public boolean canRename() throws ConfigException {
		return ((ExpandedNode) node).canRename();
	}

	@Override
	@Deprecated
	public boolean canResetNode() throws ConfigException {
		return ((ExpandedNode) node).canResetNode();
	}

	@Override
	@Deprecated
	public boolean canResetValue() throws ConfigException {
		return ((ExpandedNode) node).canResetValue();
	}

	@Override
	public boolean isRemovedArrayElement() {
		return ((ExpandedNode) node).isRemovedArrayElement();
	}

	@Override
	public boolean isEnum() throws ConfigException {
		return ((ExpandedNode) node).isEnum();
	}

	@Override
	public boolean isGroup() {
		return ((ExpandedNode) node).isGroup();
	}

	@Override
	public boolean isHidden() throws ConfigException {
		return ((ExpandedNode) node).isHidden();
	}

	@Override
	public boolean isMandatory() throws ConfigException {
		return ((ExpandedNode) node).isMandatory();
	}

	@Override
	public boolean isMetadata() {
		return ((ExpandedNode) node).isMetadata();
	}

	/**
	 * Both effective-root searches wrap their results, as getNodes does.
	 */
	@Override
	public List getNodesWithinEffRootAllChildren(String xPathExpression)
			throws ConfigException {
		List list = ((ExpandedNode) node)
				.getNodesWithinEffRootAllChildren(xPathExpression);
		return new WrapperNodeList(list);
	}

	@Override
	public List getNodesWithinEffRootAllChildrenNoTemplates(
			String xPathExpression) throws ConfigException {
		List list = ((ExpandedNode) node)
				.getNodesWithinEffRootAllChildrenNoTemplates(xPathExpression);
		return new WrapperNodeList(list);
	}

	@Override
	public void setPhysical(boolean isPhysical) {
		((ExpandedNode) node).setPhysical(isPhysical);
	}

	@Override
	public OrderConstraintList getOrderConstraints() {
		return ((ExpandedNode) node).getOrderConstraints();
	}

	@Override
	public CustomAttributesHandler getCustomAttributesHandler() {
		return ((ExpandedNode) node).getCustomAttributesHandler();
	}

	/**
	 * placeAfter and placeBefore cast the wrapped node to MutableNode and pass the target on as
	 * given.
	 */
	public boolean placeAfter(MutableNode targetNode) throws ConfigException {
		return ((MutableNode) node).placeAfter(targetNode);
	}

	public boolean placeBefore(MutableNode targetNode) throws ConfigException {
		return ((MutableNode) node).placeBefore(targetNode);
	}

	@Override
	public String getChildString(String mdName) throws ConfigException {
		return ((MutableNode)node).getChildString(mdName);
	}

	@Override
	public boolean getInheritableBooleanMetadata(String mdName,
			boolean defaultValue) throws ConfigException {
		return ((MutableNode)node).getInheritableBooleanMetadata(mdName,defaultValue);
	}

	@Override
	public boolean canCustomizeLocally() throws ConfigException {
		return ((MutableNode)node).canCustomizeLocally();
	}

	@Override
	public void setInclude(String filePath, String nodePath, boolean mdIsCustomizeLocally)
			throws ConfigException {
		((MutableNode) node).setInclude(filePath, nodePath, mdIsCustomizeLocally);
	}

	@Override
	public CNode getCustomizedNode() {
		return null;
	}

	@Override
	public boolean hasCustomizedNode() {
		return ((ExpandedNode) node).hasCustomizedNode();
	}

	@Override
	public String getDisplay() throws ConfigException {
		return ((ExpandedNode) node).getDisplay();
	}

	/**
	 * This list comes back as the wrapped node gives it, not as a WrapperNodeList, unlike
	 * getAllChildren without a name.
	 */
	@Override
	public List getAllChildren(String name) throws ConfigException {
		return ((MutableNode) node).getAllChildren(name);
	}

	@Override
	public List getAllChildrenNoMetaData() throws ConfigException {
		return ((MutableNode) node).getAllChildrenNoMetaData();
	}

	@Override
	public boolean isChildTemplate() throws ConfigException {
		return ((MutableNode) node).isChildTemplate();
	}

	/**
	 * The metadata and enum calls from here on are forwarded to the wrapped node without a cast.
	 */
	@Override
	public String getUniqueName() throws ConfigException {
		return node.getUniqueName();
	}

	@Override
	public IMetaData addMetadata(IMetaData metadata) {
		return node.addMetadata(metadata);
	}

	@Override
	public boolean hasMetadataRaw(ConfigConstants.MetaDataTypes type) {
		return node.hasMetadataRaw(type);
	}

	@Override
	public IMetaData removeMetadata(ConfigConstants.MetaDataTypes type) {
		return node.removeMetadata(type);
	}

	@Override
	public IMetaData getMetadataRaw(ConfigConstants.MetaDataTypes type) {
		return node.getMetadataRaw(type);
	}

	@Override
	public IMetaData[] getMetadataArray() {
		return node.getMetadataArray();
	}

	@Override
	public IMetaData getMetadata(ConfigConstants.MetaDataTypes metadataType)
			throws ConfigException {
		return node.getMetadata(metadataType);
	}

	@Override
	public boolean hasMetadata(ConfigConstants.MetaDataTypes metadataType)
			throws ConfigException {
		return node.hasMetadata(metadataType);
	}

	@Override
	public Map<String, String> getEnums() throws ConfigException {
		return node.getEnums();
	}

	@Override
	public String getReferenceValueType() throws ConfigException {
		return node.getReferenceValueType();
	}

	@Override
	public void setInclude(String filePath, String nodePath, boolean mdIsCustomizeLocally, Map<String, String> metadataPathMapping)
			throws ConfigException {
		((MutableNode) node).setInclude(filePath, nodePath, mdIsCustomizeLocally, metadataPathMapping);
		
	}

	/**
	 * This method and the two import and export methods below throw.
	 */
	@Override
	public CNode getRefreshedNode() {
		throw new UnsupportedOperationException("method not implemented yet");		
	}

	public CNode getExportedTreeNode(boolean resolveExp) throws ConfigException {
		throw new UnsupportedOperationException("method not implemented yet");			

	}

	public CNode getNodeForImport(XMLToResource srcXmlToResource,
			String nodeName) throws ConfigException {
		throw new UnsupportedOperationException("method not implemented yet");		

	}

	/**
	 * Fixed answers: a wrapper is always up to date and has no closest node.
	 */
	@Override
	public boolean isUpToDate() {
		return true;
	}

	@Override
	public CNode getClosestNode() {
		return null;
	}

	@Override
	public boolean isPrime() throws ConfigException {
		return ((ExpandedNode) node).isPrime();
	}

	/**
	 * These lookups and lists are returned without wrappers.
	 */
	@Override
	public CNode getChildByID(String ID) throws ConfigException {
		return ((ExpandedNode)node).getChildByID(ID);
	}

	@Override
	public boolean isReference() throws ConfigException {
		return ((ExpandedNode)node).isReference();
	}

	@Override
	public List getReferenceChildren() throws ConfigException {
		return ((ExpandedNode)node).getReferenceChildren();
	}

	@Override
	public List getProxyChildren() throws ConfigException {
		return ((ExpandedNode)node).getProxyChildren();
	}

	@Override
	public List getChildTemplateChildren() throws ConfigException {
		return ((ExpandedNode)node).getChildTemplateChildren();
	}

	@Override
	public void setType(int type) throws ConfigException {
		((MutableNode) node).setTypedValue(type);
	}

	@Override
	public String getMetadataChildString(String mdParent, String mdChild)
			throws ConfigException {
		return ((MutableNode) node).getMetadataChildString(mdParent, mdChild);
	}
}
