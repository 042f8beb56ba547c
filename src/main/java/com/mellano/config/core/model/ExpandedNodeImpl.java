package com.mellano.config.core.model;

import com.mellano.config.CNode;
import com.mellano.config.NodeReference;
import com.mellano.config.core.exception.BadFormatException;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.exception.CorruptedFileException;
import com.mellano.config.core.exception.IncludeFileNotFoundException;
import com.mellano.config.core.exception.InvalidConfigFileVersionException;
import com.mellano.config.core.exception.NoValueException;
import com.mellano.config.core.exception.NoWritePermissionsException;
import com.mellano.config.core.exception.RootResourceNotFoundException;
import com.mellano.config.core.model.inheritance.InheritanceUtils;
import com.mellano.config.core.model.jdomhelpers.IConfigJDomNode;
import com.mellano.config.core.model.jdomhelpers.MutableNodeFactory;
import com.mellano.config.core.model.metadata.IMetaData;
import com.mellano.config.core.model.metadata.StringMetaData;
import com.mellano.config.core.model.xpath.ConfigXPathEng;
import com.mellano.config.core.model.xpath.jaxen.ConfigNavigator;
import com.mellano.config.core.segment.SegmentList;
import com.mellano.config.core.util.ConfigConstants;
import com.mellano.config.core.util.ConfigUtil;
import com.mellano.config.core.util.ResetHandler;
import com.mellano.config.core.util.ordering.OrderConstraintList;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/****************************************************************************
 * This class represents a node of the configuration tree. The nodes appear
 * in the tree after all the physical nodes appears (or resolved). This class
 * is implementation of the CNode interface.
 ****************************************************************************/
public class ExpandedNodeImpl extends NodeImpl implements ExpandedNode
{
	/** indicates whether or not the origins has been resolved. */
	protected boolean m_originsResolved = false;

	/** indicates whether or not the children has been resolved. */
	private boolean m_childrenResolved;

	/** indicates whether or not this node is virtual (not physical). */
	private boolean m_virtual = false;

	/** the list of origins for this node. */
	protected List m_origins = null;

	/** the node points to from inherit, instance or customized(cached). */
	private ExpandedNodeImpl m_explicitOrigin;

	/** the customozed node. */
	private ExpandedNode m_cachedCustomizedNode;

	private inheritanceResolver m_resolver;

	/** cached result of isClosestInheritanceType, null if not computed yet */
	private Boolean m_isClosestInheritance = null;

	/** cached to know if node is Instance without explicit instance */
	private Boolean m_ignoreDependecies = null;

	// cached result of isImplicitInstance, null if not computed yet
	private Boolean m_isInstance = null;
	private boolean m_hasExplicitInheritor = false;

	private boolean m_InheritsFromInstance;

	/***********************************************************************
	 * Constructs a node with the specified jdom element and tree context.
	 * 
	 * @param element
	 *            the JDOM element for this node
	 **********************************************************************/
	public ExpandedNodeImpl(IConfigJDomNode element, TreeContext treeContext)
	{
		super(element, treeContext);
		m_resolver = new inheritanceResolver();
	}

	public void setAsArray() throws ConfigException
	{
		if (isArrayTemplate())
		{
			return;
		}

		if (getDependenceMap() == null)
		{
			setAsArrayRaw();
			return;
		}

		setAsArrayWithinInheritance();
	}

	private void setAsArrayWithinInheritance() throws ConfigException
	{
		// Dependants get this node's virtual array attributes, so their counterparts follow it as
		// arrays.
		InheritanceUtils.resolveParentDependantsChildren(this);
		setAsArrayRaw();

		List dependants = getDependenceMap().getDependants(this);
		if (dependants == null)
			return;

		for (int i = 0; i < dependants.size(); i++)
		{
			ExpandedNodeImpl dependant = (ExpandedNodeImpl) dependants.get(i);

			if (dependant != this)
				InheritanceUtils.copyVirtualArrayAttributes(this, dependant);
		}
	}

	public void resolvePhysicalInheritance() throws ConfigException
	{
		// initialize the children and resolve their inheritance recursively
		List children = getAllChildrenRawWithInclude();

		// Children are initialised top-down, each one before its own subtree.
		for (int j = 0; j < children.size(); j++)
		{
			CNode child = (CNode) children.get(j);
			((NodeImpl) child).initChildren();
			((ExpandedNodeImpl) child).resolvePhysicalInheritance();
		}
	}

	public void resetInheritance()
	{
		unresolveInheritance();

		for (Iterator iter = getAllChildrenRaw().iterator(); iter.hasNext();)
		{
			ExpandedNodeImpl element = (ExpandedNodeImpl) iter.next();
			element.resetInheritance();
		}
	}

	/**
	 * The nearest md:iscust, on this node or an ancestor, decides through its customized node. An
	 * expression there is evaluated against this node and must give "true" or "false" in any
	 * letter case; an empty result raises NoValueException. With no md:iscust, or one without a
	 * customized node, the answer is true.
	 */
	public boolean isCustomizable() throws ConfigException
	{
		ExpandedNodeImpl tmp = this;
		ExpandedNodeImpl isCust = null;
		while (tmp != null)
		{
			isCust = (ExpandedNodeImpl) tmp.getChildNodeNoFilter("md:iscust");
			if (isCust != null)
				break;
			tmp = (ExpandedNodeImpl) tmp.getParentPastEffRoot();
		}
		ExpandedNodeImpl customized = null;
		if (tmp != null)
		{
			customized = (ExpandedNodeImpl) isCust.getCustomizedNode();
		}
		if (customized != null)
		{
			String expression = customized.getExpression();
			if (expression != null)
			{
				String val = customized.getEvalXpathValue(this, new ConfigNavigator(this));

				if (val == null || String.valueOf(val).length() == 0)// no value in evaluated xp expression
				{
					throw new NoValueException(logger.format("config_NoValue", getPath()));
				}

				val = val.toLowerCase();

				if (val.equals("true"))
				{
					return true;
				}
				else if (val.equals("false"))
				{
					return false;
				}
				else
				{
					throw new BadFormatException(logger.format("config_CanNotParseToBool", val));
				}

			}
			else
			{
				return customized.getBoolean();
			}
		}
		return true;
	}

	public void setInheritFrom(String value) throws ConfigException
	{
		setInherit(value, "md:inherit");
	}

	public boolean isInherited() throws ConfigException
	{
		return hasReflectedNode();
	}

	public String getInheritedNodePath() throws ConfigException
	{
		if (getConfigManager().isNoMetadataMode())
		{
			StringMetaData inhrtMD = (StringMetaData) getMetadataRaw(ConfigConstants.MetaDataTypes.INHERIT);
			if (inhrtMD != null)
			{
				return inhrtMD.getValue();
			}
		}
		else
		{
			return getChildString("md:inherit");
		}

		return null;
	}

	public void setInstanceOf(String value) throws ConfigException
	{
		cleanIsInstanceFlags();
		setInherit(value, "md:instance");
	}

	private void cleanIsInstanceFlags() throws ConfigException
	{
		// Instance status is derived from parents and reflected nodes, so the cache is cleared in
		// the whole subtree and in every dependent node.
		m_isInstance = null;
		List children = getAllChildrenRaw();
		Iterator iter = children.iterator();
		while (iter.hasNext())
		{
			ExpandedNodeImpl child = (ExpandedNodeImpl) iter.next();
			child.cleanIsInstanceFlags();
		}
		List dependencies = getDependenceMap() == null ? null : getDependenceMap().getDependentNodes(this);
		if (dependencies == null)
			return;
		for (int i = 0; i < dependencies.size(); i++)
		{
			ExpandedNodeImpl dependent = (ExpandedNodeImpl) dependencies.get(i);
			dependent.cleanIsInstanceFlags();
		}
	}

	public void setCustomizedFrom(String value) throws ConfigException
	{
		setInherit(value, "md:customize");
	}

	public String getInstantiatedNodePath() throws ConfigException
	{
		if (getConfigManager().isNoMetadataMode())
		{
			StringMetaData instMD = (StringMetaData) getMetadataRaw(ConfigConstants.MetaDataTypes.INSTANCE);
			if (instMD != null)
				return instMD.getValue();
		}
		else
		{
			CNode instance = getChildNodeRawNoFilter("md:instance");
			if (instance != null)
				return instance.getString();
		}
		return null;
	}

	/***************************************************************************
	 * Returns the origins of this node. If the node has no origin other than
	 * itself the method returns null.
	 * 
	 * @return The origins list or null
	 **************************************************************************/
	public List getReflectedNode() throws ConfigException
	{
		initChildren();
		// A list with one entry holds only this node, so it counts as having no reflected node. An
		// empty list is returned as it is.
		if (m_origins != null && m_origins.size() != 1)
			return m_origins;
		return null;
	}

	/***************************************************************************
	 * Retrieves the list of origins of this node after initializing its
	 * children.
	 * 
	 * @return The origins list
	 **************************************************************************/
	public List getOrigins() throws ConfigException
	{
		initChildren();
		return m_origins;
	}

	/** Sets the text of this node. */
	public boolean setValue(String newValue) throws ConfigException
	{
		// md:customize values can't be set through this method.
		if (getName().equals("md:customize"))
			throw new ConfigException(logger.format("config_setValueMethodDoesntSupportCustomized"));

		String oldValue = getValueRaw();

		boolean changed;
		// Only a node with other origins takes the setEmptyValue path. A node without them stores
		// the empty string through the plain setter.
		if (ConfigUtil.isEmptyString(newValue) && hasReflectedNode())
		{
			changed = setEmptyValue();
		}
		else
		{
			changed = super.setValue(newValue);
		}

		// An unchanged value leaves the segment clean and fires no event.
		if (!changed)
			return false;

		getConfigManager().getSegmentListRaw().setDirty(this);

		// A virtual node being written must become physical, and so must each virtual ancestor up
		// to the first physical one.
		if (m_virtual)
		{
			setAllParentsToPhysical();
		}

		getTreeContext().getChangeListenerManager().fireValueChanged(this, oldValue);
		return true;
	}

	/** Returns the text of the element. */
	public String getValue() throws ConfigException
	{
		initChildren();
		String val = getValueRaw();
		if (val != null)
		{
			return val;
		}

		// Falls back to the first origin with a raw value, in m_origins order.
		for (int i = 0; i < m_origins.size(); i++)
		{
			val = ((ExpandedNodeImpl) m_origins.get(i)).getValueRaw();
			if (val != null)
			{
				return val;
			}
		}
		return null;
	}

	/**
	 * this method checks whether to use the cache, always returns true
	 */
	protected boolean useCache()
	{
		return true;

	}

	/**
	 * Turns inherited content into physical content. Each child without an expression gets its
	 * current value written as its own, becomes physical and is expanded in turn. With
	 * removeInheritanceMD, the child's inherit and instance metadata are removed after its subtree
	 * is expanded.
	 */
	public void expand(boolean removeInheritanceMD) throws ConfigException
	{
		List children = getAllChildrenRaw();
		Iterator iter = children.iterator();

		while (iter.hasNext())
		{
			ExpandedNodeImpl child = (ExpandedNodeImpl) iter.next();

			// Children holding an expression keep it instead of a fixed value.
			if (!child.hasMetadata(ConfigConstants.MetaDataTypes.EXPRESSION)
					&& child.getChildren("md:expression").isEmpty())
			{
				String val = child.getString();
				if (!ConfigUtil.isEmptyString(val))
				{
					child.setValue(child.getString());
				}
			}

			child.setPhysical(true);
			child.expand(removeInheritanceMD);
			if (removeInheritanceMD)
			{
				if (getConfigManager().isNoMetadataMode())
				{
					child.removeMetadata(ConfigConstants.MetaDataTypes.INHERIT);
					child.removeMetadata(ConfigConstants.MetaDataTypes.INSTANCE);
				}
				else
				{
					// delete the inherit and instance node
					ExpandedNodeImpl inherit = (ExpandedNodeImpl) child.getChildNode("md:inherit");
					if (inherit != null)
					{
						inherit.removeRaw();
					}

					ExpandedNodeImpl instance = (ExpandedNodeImpl) child.getChildNode("md:instance");

					if (instance != null)
					{
						instance.removeRaw();
					}
				}
			}
		}
	}

	public String hasWritePermissionsToDelete() throws ConfigException
	{
		SegmentList segmenList = getConfigManager().getSegmentListRaw();
		Iterator iter = segmenList.keySet().iterator();

		// The deep check runs only when at least one segment can't be saved. With every segment
		// writable, deletion is allowed at once.
		boolean existsReadOnlySegment = false;
		for (int i = 0; i < segmenList.size(); i++)
		{
			String nodePath = (String) iter.next();
			XMLToResource resource = segmenList.getResource(nodePath);
			if (!resource.canSave(null))
			{
				existsReadOnlySegment = true;
				break;
			}
		}
		if (existsReadOnlySegment)
			return checkPermissionsForDeletedNodes();
		return null;
	}

	private String checkPermissionsForDeletedNodes() throws ConfigException
	{

		// Returns null when deletion is allowed, otherwise the message of the first permission
		// failure. Other ConfigExceptions are thrown. Metadata nodes are not checked, and the
		// effective root can never be deleted.
		if (isMetadata())
			return null;
		if (isEffectiveRoot())
			return logger.format("config_UnableToDeleteRoot");

		try
		{
			if (getDependenceMap() == null)
			{
				if (canCustomizeLocally())
				{
					hasWritePermissions();
				}
				return null;
			}

			List ch = getAllPhysicalChildren();
			// chillds handling:
			// recurrent call will check for every phisical child...
			for (int j = 0; j < ch.size(); j++)
			{
				String denialMessage = ((ExpandedNodeImpl) ch.get(j)).checkPermissionsForDeletedNodes();
				if (denialMessage != null)
					return denialMessage;
			}

			// After the physical children, the parent must be writable (when it customizes
			// locally), and then every dependant other than this node.
			InheritanceUtils.resolveParentDependantsChildren(this);

			List dependants = getDependenceMap().getDependants(this);

			ExpandedNodeImpl parent = (ExpandedNodeImpl) getParentPastEffRoot();

			if (parent.canCustomizeLocally())
			{
				parent.hasWritePermissions();
			}
			if (dependants == null)
				return null;

			for (int i = 0; i < dependants.size(); i++)
			{
				ExpandedNodeImpl dependant = (ExpandedNodeImpl) dependants.get(i);

				if(dependant == this)
					continue;
				String denialMessage = dependant.checkPermissionsForDeletedNodes();
				if (denialMessage != null)
				{
					return denialMessage;
				}
			}
		}
		catch (ConfigException e)
		{
			if (e instanceof NoWritePermissionsException)
			{
				return e.getMessage();
			}
			throw e;
		}
		return null;
	}

	public String hasWritePermissionsToRename() throws ConfigException
	{
		try
		{
			if (getDependenceMap() == null)
			{
				hasWritePermissions();
				return null;
			}

			InheritanceUtils.resolveParentDependantsChildren(this);
			List dependants = getDependenceMap().getDependants(this);

			if (dependants == null)
			{
				hasWritePermissions();
				return null;
			}

			// Only implicit dependants are renamed along with this node, so only they, and the
			// nodes explicitly inheriting from their subtrees, are checked. isImplicitDependant
			// takes the position in the dependants list.
			for (int i = 0; i < dependants.size(); i++)
			{
				ExpandedNodeImpl dependant = (ExpandedNodeImpl) dependants.get(i);
				if (!getDependenceMap().isImplicitDependant(this, i))
					continue;

				dependant.hasWritePermissions();
				dependant.checkWritePermissionsToUpdateInheritMetadata();
			}
		}
		catch (ConfigException e)
		{
			if (e instanceof NoWritePermissionsException)
			{
				return e.getMessage();
			}
			throw e;
		}
		return null;

	}

	/**
	 * Check whether setValue is allowed.
	 * @return whether to allow setValue 
	 * */
	public boolean shouldAllowSetValue() throws ConfigException
	{

		// Same lookup as isCustomizable, but for md:isreadonly and with the answer inverted:
		// read-only "true" forbids setValue.
		ExpandedNodeImpl tmp = this;
		ExpandedNodeImpl isCust = null;
		while (tmp != null)
		{
			isCust = (ExpandedNodeImpl) tmp.getChildNodeNoFilter("md:isreadonly");
			if (isCust != null)
				break;
			tmp = (ExpandedNodeImpl) tmp.getParentPastEffRoot();
		}
		ExpandedNodeImpl customized = null;
		if (tmp != null)
		{
			customized = (ExpandedNodeImpl) isCust.getCustomizedNode();
		}

		if (customized != null)
		{
			String expression = customized.getExpression();
			if (expression != null)
			{
				String val = customized.getEvalXpathValue(this, new ConfigNavigator(this));

				if (val == null || String.valueOf(val).length() == 0)// no value in evaluated xp expression
				{
					throw new NoValueException(logger.format("config_NoValue", getPath()));
				}

				val = val.toLowerCase();

				if (val.equals("true"))
				{
					return false;
				}
				else if (val.equals("false"))
				{
					return true;
				}
				else
				{
					throw new BadFormatException(logger.format("config_CanNotParseToBool", val));
				}

			}
			else
			{
				// if 'isreadonly' is true, 
				// return false (do not allow the setValue() method)
				return !customized.getBoolean();
			}
		}
		//if 'isreadonly' child node does not exists , return true.
		return true;
	}
	
	protected void setAllParentsToPhysical() throws ConfigException
	{
		setPhysicalArrayAware();
		ExpandedNodeImpl parent = (ExpandedNodeImpl) getParentPastEffRoot();

		// Stops at the first physical ancestor.
		if (parent != null && parent.isVirtual())
		{
			parent.setAllParentsToPhysical();
		}
	}

	/**
	 * Returns the customized (md : customize) reference of the node or the
	 * node's parent if exists. If no customize can be found, the method
	 * returns null.
	 * 
	 * @return the customized reference or null.
	 ***************************************************************************/
	private CNode getCustomizedNodeNoInit()
	{
		// Looks among the origins for this node's counterpart outside its own top-level branch.
		// The prefix is the first path segment with its slash, so "/a/b/c" gives "/a/". A
		// top-level "/a" has no second slash, the substring is empty, and the whole path is used
		// instead.
		String myAbsPath = getAbsolutePath();

		String prefix = myAbsPath.substring(0, myAbsPath.indexOf('/', 1) + 1);

		if(prefix.equals(""))
			prefix = myAbsPath;

		for (int i = 0; i < m_origins.size(); i++)
		{
			CNode node = (CNode) m_origins.get(i);

			ExpandedNode enode = (ExpandedNode) node;
			// Origins in the same top-level branch are skipped.
			if(enode.getAbsolutePath().startsWith(prefix))
				continue;
			
			if(getName().equals(prefix) && !prefix.equals(myAbsPath))
				continue;
			
			try
			{
				// For a top-level node, the first origin outside the branch is taken as it is.
				if(prefix.equals(myAbsPath))
				{
					m_cachedCustomizedNode = enode;
					return m_cachedCustomizedNode;
				}
				
				// Otherwise a plain node matches by name. An array node also needs an origin whose
				// override id or ID equals this node's override id.
				if(!enode.isArrayElement() && !enode.isArrayTemplate() && ((ExpandedNodeImpl)enode).getName().equals(getName())) // existing node
				{
					m_cachedCustomizedNode = enode;
					break;
				}
				else if(getOverrideID()!= null)
				{
					if(((ExpandedNodeImpl)enode).getOverrideID() != null && ((ExpandedNodeImpl)enode).getOverrideID().equals(getOverrideID()) && ((ExpandedNodeImpl)enode).getName().equals(getName()))
					{
						m_cachedCustomizedNode = enode;
						break;
					}
					else if(((ExpandedNodeImpl)enode).getID() != null && ((ExpandedNodeImpl)enode).getID().equals(getOverrideID()) && ((ExpandedNodeImpl)enode).getName().equals(getName()))
					{
						m_cachedCustomizedNode = enode;
						break;
					}
				}
				
			}
			catch (ConfigException e)
			{	
				// A failing origin clears the cache, and the search goes on.
				m_cachedCustomizedNode = null;
			}
		}

		// The result stays cached in m_cachedCustomizedNode until unresolveInheritance or destroy
		// clears it.
		return m_cachedCustomizedNode;
	}

	public CNode getCustomizedNode()
	{
		try
		{
			initChildren();
		}
		catch (ConfigException e)
		{
			return null;
		}

		if (m_cachedCustomizedNode != null)
		{
			return m_cachedCustomizedNode;
		}
		return getCustomizedNodeNoInit();
	}

	public boolean hasCustomizedNode()
	{
		return getCustomizedNode() != null;
	}

	public void setParentsToNonPhysical() throws ConfigException
	{
		// only a node without physical children, own value and order constraints becomes virtual
		if (!hasPhysicalChild() && getValueRaw() == null && hasReflectedNode() && !hasOrderConstraints())
		{
			// A removed array element stays physical unless an origin also marks it as removed. An
			// array element without override id always stays physical.
			if (isRemovedArrayElement() && !removedAttributeInherited()) {
				return;
			}
			if (isArrayElement() && getOverrideID() == null)
				return;

			if(!hasReflectedNode())
				return;

			setPhysical(false);
			ExpandedNodeImpl parent = (ExpandedNodeImpl) getParentPastEffRoot();

			// Walks up while each ancestor also meets the conditions to become virtual.
			if (parent != null)
			{
				parent.setParentsToNonPhysical();
			}
		}
	}

	public boolean hasOrderConstraints()
	{
		return getOrderConstraints() != null && getOrderConstraints().hasConstraints();
	}
	
	private boolean removedAttributeInherited() throws ConfigException {
		if (!isRemovedArrayElement()) {
			return false;
		}
		
		if (!hasReflectedNode()) {
			return false;
		}
		
		Iterator iter = getReflectedNode().iterator();
		
		while (iter.hasNext()) {
			ExpandedNodeImpl reflected = (ExpandedNodeImpl) iter.next();
			if (reflected != this && reflected.isRemovedArrayElement()) {
				return true;
			}
		}
		
		return false;
	}

	/***************************************************************************
	 * Marks this node as physical or virtual.
	 * 
	 **************************************************************************/
	public void setPhysical(boolean isPhysical)
	{
		m_virtual = !isPhysical;
	}

	public void setPhysicalArrayAware() throws ConfigException
	{
		m_virtual = false;
		// A physical array element also makes its template physical.
		if (isArrayElement())
		{
			ExpandedNodeImpl arrayTemplate = (ExpandedNodeImpl) getParent().getArrayTemplate(getName());
			if (arrayTemplate != null)	
			{
				arrayTemplate.setPhysical(true);
			}
		}
	}

	/***************************************************************************
	 * Builds the relative path relative to a specified node.
	 * 
	 * @param parent
	 *            The node that the path will be relative to.
	 * @return The built relative path.
	 * @throws ConfigException
	 *             If the tree isn't well defined
	 **************************************************************************/
	protected String getRelativePathOnBranchArrayAware(CNode parent) throws ConfigException
	{
		String overrideId; // for arrays

		// Array nodes are addressed by override id, or by ID when there is none, so the path
		// selects the right element. Example: element "row" with override id "3" under "list",
		// directly below parent, gives ./list/row[@overrideid="3"].
		if (this == parent)
		{
			return ".";
		}

		// Reaching the top without meeting parent means parent is not an ancestor.
		if (getParentPastEffRoot() == null)
		{
			logger.error("config_NotParent", parent.getPath(), getPath());
			String message = logger.format("config_NotParent", parent.getPath(), getPath());
			throw new ConfigException(message);
		}
		overrideId = "";
		if (isArrayElement() || isArrayTemplate())
		{
			overrideId = getOverrideID();
			if (overrideId == null)
			{
				overrideId = getID();
			}
			overrideId = "[@overrideid=\"" + overrideId + "\"]";
		}
		return ((ExpandedNodeImpl) getParentPastEffRoot()).getRelativePathOnBranchArrayAware(parent) + "/" + getName()
				+ overrideId;
	}

	/**
	 * Builds the relative path relative to a specified node, based on the name
	 * attribute. Ignoring paths that inherited from array objects
	 * 
	 * @param parent
	 *            The node that the path will be relative to.
	 * @return The built relative path.
	 * @throws ConfigException
	 *             If the tree isn't well defined
	 **/

	protected String getRelativePathOnBranchArrayUnaware(CNode parent) throws ConfigException
	{
		if (this == parent)
		{
			return ".";
		}

		if (getParentPastEffRoot() == null)
		{
			logger.error("config_NotParent", parent.getPath(), getPath());
			String message = logger.format("config_NotParent", parent.getPath(), getPath());
			throw new ConfigException(message);
		}

		return ((ExpandedNodeImpl) getParentPastEffRoot()).getRelativePathOnBranchArrayUnaware(parent) + "/"
				+ getName();
	}

	protected CNode createChildNode(String name, int index) throws ConfigException
	{
		ExpandedNodeImpl newNode = null;
		if (getDependenceMap() == null)
		{
			newNode = (ExpandedNodeImpl) createChildNodeRaw(name, index);
		}
		else
		{
			newNode = addChildWithinInheritance(name, index);
		}

		// A new child makes every virtual ancestor physical.
		newNode.setAllParentsToPhysical();
		return newNode;
	}

	private ExpandedNodeImpl addChildWithinInheritance(String name, int index) throws ConfigException
	{
		List myChildrenwithSameName = getChildren(name);

		// A plain (non-array) child with this name already exists, so it is returned instead of a
		// second one.
		if (myChildrenwithSameName != null && myChildrenwithSameName.size() > 0
				&& !((ExpandedNodeImpl) myChildrenwithSameName.get(0)).isArrayTemplate()
				&& !((ExpandedNodeImpl) myChildrenwithSameName.get(0)).isArrayElement())
		{
			return (ExpandedNodeImpl) myChildrenwithSameName.get(0);
		}

		setAllParentsToPhysical();

		// The node is created here first. Each dependant then gets a virtual counterpart unless it
		// already has one.
		ExpandedNodeImpl primeNode = (ExpandedNodeImpl) createChildNodeRaw(name, index);
		
		if (getDependenceMap().getDependants(this) == null)
		{
			return primeNode;
		}
		
		ArrayList dependants = new ArrayList(getDependenceMap().getDependants(this));

		for (int i = 0; i < dependants.size(); i++)
		{
			ExpandedNodeImpl dependant = (ExpandedNodeImpl) dependants.get(i);
			if(dependant == this)
				continue;
			
			myChildrenwithSameName = dependant.getChildren(name);

			if (myChildrenwithSameName != null && myChildrenwithSameName.size() != 0)
			{
				// An array element is added to a dependant only when no element there matches its
				// override id or ID.
				if (primeNode.isArrayElement())
				{
					if (findMatchingArrayElement(myChildrenwithSameName, primeNode) == null)
					{
						ExpandedNodeImpl newNode = (ExpandedNodeImpl) dependant.createChildNodeRaw(name, index);
						InheritanceUtils.copyVirtualArrayAttributes(primeNode, newNode);
						newNode.setPhysical(false);
					}
				}
				else if (myChildrenwithSameName.size() == 1)
				{
					ExpandedNodeImpl sameChild = (ExpandedNodeImpl) myChildrenwithSameName.get(0);

					// An existing single counterpart is only unresolved, and only for metadata
					// nodes, so that it picks up the new node as an origin.
					if (primeNode.isAddOriginAllowed())
					{
						sameChild.unresolveInheritance();

					}
				}
			}
			else
			{
				ExpandedNodeImpl newNode = (ExpandedNodeImpl) dependant.createChildNodeRaw(name, index);
				InheritanceUtils.copyVirtualArrayAttributes(primeNode, newNode);
				newNode.setPhysical(false);
			}
		}
		return primeNode;
	}

	/**
	 * The method checks whether or not the node is add origin legal. The only legal case for
	 * add origin is apply at meta data node.
	 * */
	private boolean isAddOriginAllowed()
	{
		if (isMetadata())
		{
			return true;
		}
		return false;
	}

	/***************************************************************************
	 * Checks if there is nodes with the same override id of a certain node from
	 * a given list of nodes.
	 * 
	 * @param nodesWithTheSameName
	 *            The list of nodes to check.
	 * @param node
	 *            The node to compare to.
	 * @return The matching node from the list if found or null if not found.
	 * @throws ConfigException
	 *             If the tree isn't well defined.
	 **************************************************************************/
	public CNode findMatchingArrayElement(List nodesWithTheSameName, ExpandedNode node) throws ConfigException
	{

		if (!node.isArrayElement() && !node.isArrayTemplate())
		{
			return null;
		}

		// if the node is in initialization the override ID may be not initialized yet.
		// therefore, for correctness checks if there is an existing node with the same ID

		String idToSearch = ((ExpandedNodeImpl) node).getOverrideID();
		if (idToSearch == null)
		{
			idToSearch = ((ExpandedNodeImpl) node).getID();
		}
		return findMatchingNodeByID(nodesWithTheSameName, idToSearch);
	}

	/***************************************************************************
	 * Check if the node inherits from other node
	 * 
	 * @return true if the node inherit from other node else false
	 **************************************************************************/
	public boolean definesExplicitInheritance() throws ConfigException
	{
		if (getConfigManager().isNoMetadataMode())
		{
			if (hasMetadataRaw(ConfigConstants.MetaDataTypes.INHERIT))
				return true;
			else if (hasMetadataRaw(ConfigConstants.MetaDataTypes.INSTANCE))
				return true;
		}
		else
		{

			CNode inheritMD = getChildNodeRawNoFilter("md:inherit");
			if (inheritMD != null && inheritMD.getString() != null)
			{
				return true;
			}

			inheritMD = getChildNodeRawNoFilter("md:instance");

			if (inheritMD != null && inheritMD.getString() != null)
			{
				return true;
			}
		}
		return false;
	}

	/***************************************************************************
	 * Indicates if the node has nodes that inherits from him. Virtual nodes and
	 * implicit nodes can be checked by this method.
	 * 
	 * @return true if the node has inheritors, false if the node has no
	 *         inheritors
	 **************************************************************************/
	protected boolean hasInheritors(String path)
	{
		DependenceMap dependenceMap = getDependenceMap();

		if (dependenceMap != null)
		{
			List inheritors = dependenceMap.getDependentNodes(this);
			if (inheritors != null)
				return inheritors.size() > 0;
		}
		return false;
	}

	/***************************************************************************
	 * The Method checks whether or not the children of this node have already been initiated
	 * and what kind of elements are located under in order to define what
	 * kind of initialization is needed
	 * 
	 * @return true if there is a need for full initialization false else.
	 * */
	protected boolean needInnerInitChildren()
	{
		if (super.needInnerInitChildren())
		{
			return true;
		}

		if (!isOriginsResolved())
		{
			return true;
		}

		if (!m_childrenResolved)
		{
			return true;
		}

		return false;
	}

	/***************************************************************************
	 * The method inner init children using the default boolean parameter (not resolve private virtuals)
	 * */
	protected void innerInitChildren() throws ConfigException
	{
		innerInitChildren(false);
	}

	public boolean placeAfter(ExpandedNode targetNodeInput) throws ConfigException
	{
		if (targetNodeInput == this)
		{
			return false;
		}
		ExpandedNodeImpl targetNode = (ExpandedNodeImpl) targetNodeInput;

		// place brothers in the right order if it is array elements
		List<ExpandedNodeImpl> elementsToMove = ConfigUtil.getArrayElementsToReorder(this, targetNode);
		// Each element is placed directly after the target, so walking the list backwards leaves
		// them after the target in list order. This node is placed last, so it ends up directly
		// after the target, ahead of them.
		for (int i = elementsToMove.size() - 1; i >= 0; i--)
		{
			ExpandedNodeImpl elementToMove = elementsToMove.get(i);
			elementToMove.reorder(targetNode, OrderConstraintList.OrderType.POST);
		}

		return reorder(targetNode, OrderConstraintList.OrderType.POST);
	}

	public boolean placeBefore(ExpandedNode targetNode) throws ConfigException
	{
		if (targetNode == this)
		{
			return false;
		}
		return reorder((ExpandedNodeImpl) targetNode, OrderConstraintList.OrderType.PRE);
	}

	private boolean reorder(ExpandedNodeImpl targetNode, OrderConstraintList.OrderType orderType) throws ConfigException
	{
		if (!canRedorder())
		{
			return false;
		}
		// Only siblings can be ordered relative to each other.
		if (targetNode.getParent() != getParent())
		{
			logger.error("config_ReorderingTargetIsNotBrother", new String[] { getAbsolutePath(),
					targetNode.getAbsolutePath() });
			String message = logger.format("config_ReorderingTargetIsNotBrother", getAbsolutePath(),
					targetNode.getAbsolutePath());
			throw new ConfigException(message);
		}
		try
		{
			ExpandedNodeImpl parent = (ExpandedNodeImpl) getParent();
			// The constraint is stored on the parent and keyed by source names, which are
			// name@sourceId for array nodes.
			OrderConstraintList.OrderConstraint newConstraint = parent.getOrderConstraints().addConstraint(orderType,
					getSourceName(), targetNode.getSourceName(), parent);

			List<ExpandedNodeImpl> brothers = parent.getAllChildrenRawWithCommentsWithText();
			int neighborIndex = brothers.indexOf(targetNode);
			// Indexes also count comments and text. newIndex is the slot for this node as if it
			// were taken out first, so moving forward shifts the target one to the left. Example:
			// [A, B, C, D] with A placed after C gives neighborIndex 2, forward, newIndex 2, and
			// the result [B, C, A, D].
			boolean isBackward = brothers.indexOf(this) > neighborIndex;
			int newIndex;
			if (orderType == OrderConstraintList.OrderType.PRE)
			{
				if (isBackward)
				{
					newIndex = neighborIndex;
				}
				else
				{
					newIndex = neighborIndex - 1;
				}
			}
			else
			// POST
			{
				if (isBackward)
				{
					newIndex = neighborIndex + 1;
				}
				else
				{
					newIndex = neighborIndex;
				}
			}

			reorderRawTextAware(newIndex);
			// Between two prime nodes the physical order alone keeps the placement, so the
			// constraint is dropped. It is kept when either side comes from inheritance.
			if (targetNode.isPrime() && isPrime())
			{
				parent.getOrderConstraints().remove(newConstraint);
			}

			getConfigManager().getSegmentListRaw().setDirty(parent);

			parent.setAllParentsToPhysical();
			// Clearing m_childrenResolved on the parent and its dependants makes the next
			// initChildren merge the children again in the new order.
			parent.m_childrenResolved = false;
			for (ExpandedNodeImpl parentDependant : (List<ExpandedNodeImpl>) getDependenceMap().getDependentNodes(
					parent))
			{
				parentDependant.m_childrenResolved = false;
			}
		}
		catch (ConfigException e)
		{
			logger.error("config_ReorderingFailed", new String[] { getAbsolutePath() }, e);
			String message = logger.format("config_ReorderingFailed", getAbsolutePath());
			throw new ConfigException(message, e);
		}

		// fireNodeSwap always gets the node that ends up first as its first argument.
		if (orderType == OrderConstraintList.OrderType.PRE)
		{
			getTreeContext().getChangeListenerManager().fireNodeSwap(this, targetNode);
		}
		else if (orderType == OrderConstraintList.OrderType.POST)
		{
			getTreeContext().getChangeListenerManager().fireNodeSwap(targetNode, this);
		}
		return true;
	}

	private boolean canRedorder() throws ConfigException
	{
		if (getParent() == null)
		{
			return false; // root is not "customizable"
		}
		return isCustomizable();
	}

	/***************************************************************************
	 * Inner init children boolean parameter indicates whether or not private virtual nodes
	 * should be created while resolving the children.
	 **************************************************************************/
	protected void innerInitChildren(boolean resolveVirtualsOnPrev) throws ConfigException
	{
		try
		{
			// Origins are resolved only once until unresolveInheritance clears them. Children are
			// merged again on every call, because reorder and removeOrderConstraints clear only
			// m_childrenResolved.
			if (!isOriginsResolved())
			{
				super.innerInitChildren(resolveVirtualsOnPrev);
				m_resolver.resolveOrigins(resolveVirtualsOnPrev);
			}

			m_resolver.addInheritedChildren();
			// Both flags are set before the dependency pruning, which reads the children through
			// hasArrayChild. With the flags set, needInnerInitChildren reports nothing left to do.
			m_childrenResolved = true;
			m_originsResolved = true;
			m_resolver.removeUnnecessaryDependenices();
		}
		catch (RootResourceNotFoundException e)
		{
			throw e;
		}
		catch (IncludeFileNotFoundException e)
		{
			throw e;
		}
		catch (CorruptedFileException e)
		{
			throw e;
		}
		catch (InvalidConfigFileVersionException e)
		{
			throw e;
		}
		catch (ConfigException e)
		{
			logger.error("config_initChildError", new String[] { getAbsolutePath() }, e);
			String message = logger.format("config_initChildError", getAbsolutePath());
			throw new ConfigException(message, e);
		}
	}

	/***************************************************************************
	 * Returns the key under which this node is registered in the names map
	 * while resolving the children order.
	 **************************************************************************/
	private String getResolvingKeyName(HashMap<String, Integer> names)
	{
		// Must produce the same keys that collectChildrenToCopy registers, or shiftNames would
		// write positions under keys that no constraint looks up. Example: "row" with override id
		// "5" gives "row@5". A template, or any "row" element without override id once a template
		// named "row" is recorded (negative entry), gives "row@" + ID. Otherwise the key is plain
		// "row".
		String name = getName();
		String overrideID = getOverrideID();
		if (overrideID != null)
		{
			return name + "@" + overrideID;
		}

		// a negative index marks the name of an array template
		Integer number = names.get(name);
		boolean isPrimeArrayElement = false;
		if (number != null)
		{
			isPrimeArrayElement = number.intValue() < 0;
		}

		if (!isPrimeArrayElement && !isArrayTemplate())
		{
			return name;
		}
		return name + "@" + getID();
	}

	/***************************************************************************
	 * Updates the indexes in the names map for the children that are shifted
	 * when a child is moved between the two given indexes.
	 **************************************************************************/
	private void shiftNames(boolean isBackward, ArrayList<ExpandedNodeImpl> childrenList,
			HashMap<String, Integer> names, int indexOp1, int indexOp2)
	{
		// Rewrites the names map so each key points at the slot its child will hold once the moved
		// child is inserted and its old copy removed. applyConstraints calls this before it
		// touches the list, so childrenList still shows the old positions. Backward means the
		// moved child (indexOp1) sits after the boundary (indexOp2).
		if (isBackward)
		{
			int max = indexOp1;
			int min = indexOp2;
			for (int i = 1; i <= max - min; i++)
			{
				ExpandedNodeImpl child = childrenList.get(min + i);
				String name = child.getResolvingKeyName(names);
				// Children between the boundary and the moved child shift one slot right. At i ==
				// max - min the modulo wraps to 0, so the moved child itself lands at min + 1.
				// Example: min 1, max 4 gives 2→3, 3→4 and 4→2.
				names.put(name, min + 1 + i % (max - min));
				if (child.isArrayTemplate())
				{
					// An array template also keeps its bare name mapped to -1 - slot, the negative
					// form that marks a template. Slot 2 is stored as -3.
					names.put(name.substring(0, name.indexOf("@")), -1 - (min + 1 + i % (max - min)));
				}
			}
		}
		else
		{
			// Forward move: the moved child (indexOp1) is before the boundary (indexOp2), so the
			// children after it shift one slot left.
			int max = indexOp2;
			int min = indexOp1;
			for (int i = max - min + 1; i >= 1; i--)
			{
				ExpandedNodeImpl child = childrenList.get(max - i + 1);
				String name = child.getResolvingKeyName(names);
				// The first pass (i == max - min + 1) sends the moved child at min to max through
				// the wrapped modulo. Each later pass sends the child at max - i + 1 to max - i.
				// Example: min 1, max 4 gives 1→4, 2→1, 3→2, 4→3.
				names.put(name, max - i % (max - min + 1));
				if (child.isArrayTemplate())
				{
					names.put(name.substring(0, name.indexOf("@")), -1 - (max - i % (max - min + 1)));
				}
			}
		}
	}

	/***************************************************************************
	 * Returns the node this node explicitly inherits from (inherit, instance or
	 * customize), or the array template for an array element without override id.
	 **************************************************************************/
	public CNode getInheritedNode() throws ConfigException
	{
		// Cached in m_explicitOrigin until unresolveInheritance. getInheritedRawNode shares the
		// field, so whichever runs first fills it for both.
		if (m_explicitOrigin == null)
		{
			openInclude();
			String inheritFrom = getInheritancePathMDNode();
			if (inheritFrom != null)
			{
				m_explicitOrigin = (ExpandedNodeImpl) getNodePastEffRoot(inheritFrom);
			}

			// An array element without override id inherits from its array template, even when
			// metadata names another path.
			if (isArrayElement() && getOverrideID() == null)
			{
				m_explicitOrigin = (ExpandedNodeImpl) ((ExpandedNode) getParent()).getArrayTemplate(getName());
			}
		}
		return m_explicitOrigin;
	}

	/***************************************************************************
	 * Same as getInheritedNode, but looks the nodes up in the raw model.
	 **************************************************************************/
	public CNode getInheritedRawNode() throws ConfigException
	{
		if (m_explicitOrigin == null)
		{
			openInclude();
			String inheritFrom = getInheritancePathMDNode();
			if (inheritFrom != null)
			{
				m_explicitOrigin = (ExpandedNodeImpl) getRawNodeByPath(inheritFrom);
			}

			if (isArrayElement() && getOverrideID() == null)
			{
				m_explicitOrigin = (ExpandedNodeImpl) ((ExpandedNode) getParent()).getArrayTemplateRaw(getName());
			}
		}
		return m_explicitOrigin;
	}

	/***************************************************************************
	 * Returns the inherit, instance or customize metadata node, in this order.
	 **************************************************************************/
	public NodeImpl getInheritanceMDNode() throws ConfigException
	{
		openInclude(false);
		NodeImpl inheritanceMD = (NodeImpl) getChildNodeRawNoFilter("md:inherit");
		if (inheritanceMD == null)
		{
			inheritanceMD = (NodeImpl) getChildNodeRawNoFilter("md:instance");
		}
		if (inheritanceMD == null)
		{
			inheritanceMD = (NodeImpl) getChildNodeRawNoFilter("md:customize");
		}
		return inheritanceMD;
	}

	/***************************************************************************
	 * Returns the path held by the inherit, instance or customize metadata.
	 **************************************************************************/
	public String getInheritancePathMDNode() throws ConfigException
	{
		openInclude(false);
		if (getConfigManager().isNoMetadataMode())
		{
			StringMetaData inhrt = (StringMetaData) getMetadataRaw(ConfigConstants.MetaDataTypes.INHERIT);
			if (inhrt == null)
			{
				inhrt = (StringMetaData) getMetadataRaw(ConfigConstants.MetaDataTypes.INSTANCE);
			}
			if (inhrt == null)
			{
				inhrt = (StringMetaData) getMetadataRaw(ConfigConstants.MetaDataTypes.CUSTOMIZE);
			}
			if (inhrt != null)
			{
				return inhrt.getValue();
			}
		}
		else
		{
			NodeImpl inheritanceMD = getInheritanceMDNode();
			if (inheritanceMD != null)
			{
				return inheritanceMD.getValueRaw();
			}
		}
		return null;
	}

	public boolean isClosestInheritanceType() throws ConfigException
	{
		if (m_isClosestInheritance == null)
		{
			// Array templates and elements are never closest. Other nodes take their own attribute
			// or the setting of the nearest ancestor past the effective root; the top defaults to
			// false. Cached until unresolveInheritance.
			if (!isArrayTemplate() && !isArrayElement())
			{
				if (hasClosestInheritanceAttribute())
				{
					m_isClosestInheritance = getClosestInheritanceAttribute() ? Boolean.TRUE : Boolean.FALSE;
				}
				else if (getParentPastEffRoot() != null)
				{
					// inherited from the parent
					m_isClosestInheritance = ((ExpandedNode) getParentPastEffRoot()).isClosestInheritanceType()
							? Boolean.TRUE : Boolean.FALSE;
				}
				else
				{
					m_isClosestInheritance = Boolean.FALSE;
				}
			}
			else
			{
				m_isClosestInheritance = Boolean.FALSE;
			}
		}
		return m_isClosestInheritance;
	}

	private String getResolvingUniqueName()
	{
		if (getOverrideID() != null)
		{
			return getName() + "@" + getOverrideID();
		}
		return getName();
	}

	/***************************************************************************
	 * Checks whether a child of an origin should be copied to this node.
	 * Inheritance and include metadata are never copied.
	 **************************************************************************/
	private boolean needCopyNode(ExpandedNodeImpl node) throws ConfigException
	{
		if (node.getName().equals("md:inherit"))
		{
			return false;
		}
		if (node.getName().equals("md:instance"))
		{
			return false;
		}
		if (node.getName().equals("md:customize"))
		{
			return false;
		}
		if (node.getName().equals("md:include"))
		{
			return false;
		}

		if (node.getName().equals("md:diff"))
		{
			// Diff metadata is copied only into the matching node of another top-level branch.
			// Example: a diff under "/base/x/y" has prefix "/base/". It reaches "/cust/x/y" only
			// if that node's customized node is "/base/x/y" and its path ends with "/x/y".
			String prefix = node.getAbsolutePath().substring(0, node.getAbsolutePath().indexOf("/", 1) + 1);
			if (prefix.equals(""))
			{
				// A top-level diff node has no second slash, so its own path plus "/" serves as
				// the prefix.
				prefix = node.getPath() + "/";
			}

			if (getAbsolutePath().startsWith(prefix) || getName().equals(prefix))
			{
				return false;
			}

			CNode customizedNode = getCustomizedNodeNoInit();
			if (customizedNode != node.getParent())
			{
				return false;
			}

			if (!customizedNode.getName().equals(node.getParent().getName()))
			{
				return false;
			}

			if (!getAbsolutePath().endsWith(
					((ExpandedNode) node.getParent()).getAbsolutePath().substring(prefix.length() - 1)))
			{
				return false;
			}

			// The nearest node, this one or an ancestor, with explicit inheritance must inherit
			// through md:customize.
			CNode explicitlyInheritingParent = getFirstExplicitlyInheritingParent();
			if (explicitlyInheritingParent != null
					&& explicitlyInheritingParent.getChildNodeRawNoFilter("md:customize") == null)
			{
				return false;
			}
		}
		return true;
	}

	private CNode getFirstExplicitlyInheritingParent() throws ConfigException
	{
		for (ExpandedNodeImpl parent = this; parent != null; parent = (ExpandedNodeImpl) parent.getParent())
		{
			if (parent.getInheritedNode() != null)
			{
				return parent;
			}
		}
		return null;
	}

	protected boolean remove() throws ConfigException
	{
		if (isPrime())
		{
			removePrimeNode(true);
		}
		else
		{
			removeNonPrime();
		}
		return true;
	}

	public boolean isPrime() throws ConfigException
	{
		// A node is prime when it inherits explicitly or its only origin is itself.
		if (getInheritedNode() != null)
		{
			return true;
		}

		initChildren();
		if (m_origins.size() == 1)
		{
			return true;
		}
		return false;
	}

	/***************************************************************************
	 * Removes the nodes of the given layer in the subtree and recreates the
	 * remaining nodes from the merged physical nodes.
	 * 
	 * @return the nodes whose inheritance should be unresolved
	 **************************************************************************/
	public HashSet<ExpandedNodeImpl> recreateSubtreeInDifferentLayer(HashMap<String, ExpandedNodeImpl> physicalPaths,
			HashSet<ExpandedNodeImpl> nodesToUnresolve, int layerToDelete) throws ConfigException
	{
		if (getName().equals("md:diff"))
		{
			removePrimeNode(false);
			return nodesToUnresolve;
		}

		List ch = getAllChildren();
		ExpandedNodeImpl parent = (ExpandedNodeImpl) getParentPastEffRoot();

		// Nodes of layerToDelete are removed. The others are rebuilt from physicalPaths, the
		// merged physical nodes keyed by unique path, and collected into nodesToUnresolve, which
		// is created here if null.
		if (getLayerRepresentation() == layerToDelete)
		{
			// the children are removed from the list by the recursive call
			while (ch.size() > 0)
			{
				((ExpandedNodeImpl) ch.get(0)).recreateSubtreeInDifferentLayer(physicalPaths, nodesToUnresolve,
						layerToDelete);
			}
		}
		else
		{
			// Children outside the deleted layer stay, so a plain index loop can walk them.
			for (int i = 0; i < ch.size(); i++)
			{
				((ExpandedNodeImpl) ch.get(i)).recreateSubtreeInDifferentLayer(physicalPaths, nodesToUnresolve,
						layerToDelete);
			}
		}

		InheritanceUtils.resolveParentDependantsChildren(this);
		List dependants = getDependenceMap().getDependants(this);

		// The tree root only drops its origins and dependence entries.
		if (parent == null)
		{
			clearOriginsAndDependencies();
			getTreeContext().getPhysicalDependenceMap().removeNode(this);
			return nodesToUnresolve;
		}

		getConfigManager().getSegmentListRaw().setDirty(this);
		getConfigManager().getSegmentListRaw().setDirty(parent);

		if (getLayerRepresentation() == layerToDelete)
		{
			updateOrderConstraintsOnRemove();
			removeRaw();

			// An array template left without children is removed as well, and its parent (or the
			// parent it was removed from) checks again whether it can turn virtual.
			if (parent.isArrayTemplate())
			{
				List allChildren = parent.getAllChildren();
				if (allChildren == null || allChildren.isEmpty())
				{
					ExpandedNodeImpl grandParent = (ExpandedNodeImpl) parent.getParentPastEffRoot();
					if (grandParent == null)
					{
						grandParent = (ExpandedNodeImpl) parent.getDeletedParent();
					}
					parent.recreateSubtreeInDifferentLayer(physicalPaths, nodesToUnresolve, layerToDelete);
					if (grandParent != null)
					{
						grandParent.setParentsToNonPhysical();
					}
				}
			}
			parent.setParentsToNonPhysical();
		}
		else
		{
			ExpandedNodeImpl nodeInMerge = physicalPaths.get(getUniquePath());
			if (nodeInMerge != null)
			{
				setPhysical(true);
				String valueToCopy = nodeInMerge.getValueRaw();
				String oldValue = getValueRaw();
				// The merged value is copied only when this node has no value of its own.
				if (valueToCopy != null && ConfigUtil.isEmptyString(oldValue))
				{
					setValue(valueToCopy);
				}

				// The merged node's inheritance metadata is looked up under unique path +
				// "/md:inheritance_all" and applied again under that metadata node's own name.
				NodeImpl inheritMD = physicalPaths.get(new StringBuilder().append(getUniquePath()).append("/")
						.append("md:inheritance_all").toString());
				if (inheritMD != null)
				{
					setInherit(inheritMD.getValueRaw(), inheritMD.getName());
				}
				else if ((nodeInMerge.isArrayTemplate() || nodeInMerge.isArrayElement())
						&& nodeInMerge.getOverrideID() == null)
				{
					setID(nodeInMerge.getID());
					removeOverrideID();
				}

				if (nodesToUnresolve == null)
				{
					nodesToUnresolve = new HashSet<ExpandedNodeImpl>();
				}
				nodesToUnresolve.add(this);
			}
		}

		if (dependants == null)
		{
			return nodesToUnresolve;
		}

		// Dependants are copied to an array first, because the recursive calls remove entries from
		// the dependence map while it is walked.
		Object[] arrayDep = dependants.toArray();
		for (int i = 0; i < arrayDep.length; i++)
		{
			ExpandedNodeImpl dependant = (ExpandedNodeImpl) arrayDep[i];
			if (dependant != this)
			{
				dependant.recreateSubtreeInDifferentLayer(physicalPaths, nodesToUnresolve, layerToDelete);
			}
		}

		// Only removed nodes drop their origins and dependence entries, and only after their
		// dependants have been handled.
		if (getLayerRepresentation() == layerToDelete)
		{
			clearOriginsAndDependencies();
			getTreeContext().getPhysicalDependenceMap().removeNode(this);
		}
		return nodesToUnresolve;
	}

	/***************************************************************************
	 * Removes a prime node together with its subtree and all its dependants.
	 * 
	 * @param removeEmptyTemplates
	 *            whether an array template parent left without children is removed too
	 **************************************************************************/
	public void removePrimeNode(boolean removeEmptyTemplates) throws ConfigException
	{
		// Without a dependence map, the node is removed on its own.
		if (getDependenceMap() == null)
		{
			removeRaw();
		}
		else
		{
			List ch = getAllChildren();
			ExpandedNodeImpl parent = (ExpandedNodeImpl) getParentPastEffRoot();

			// the children are removed from the list by the recursive call
			while (ch.size() > 0)
			{
				((ExpandedNodeImpl) ch.get(0)).removePrimeNode(removeEmptyTemplates);
			}
			// An array template is already removed with its last child (below); a detached node
			// would mark the root segment dirty.
			if (parent != null && getParentPastEffRoot() == null)
				return;

			InheritanceUtils.resolveParentDependantsChildren(this);
			List dependants = getDependenceMap().getDependants(this);

			if (parent == null)
			{
				clearOriginsAndDependencies();
				getTreeContext().getPhysicalDependenceMap().removeNode(this);
				return;
			}

			getConfigManager().getSegmentListRaw().setDirty(this);
			getConfigManager().getSegmentListRaw().setDirty(parent);
			updateOrderConstraintsOnRemove();
			removeRaw();

			// Only with removeEmptyTemplates is an emptied template parent removed too.
			if (parent.isArrayTemplate() && removeEmptyTemplates)
			{
				List allChildren = parent.getAllChildren();
				if (allChildren == null || allChildren.isEmpty())
				{
					ExpandedNodeImpl grandParent = (ExpandedNodeImpl) parent.getParentPastEffRoot();
					if (grandParent == null)
					{
						grandParent = (ExpandedNodeImpl) parent.getDeletedParent();
					}
					parent.removePrimeNode(removeEmptyTemplates);
					if (grandParent != null)
					{
						grandParent.setParentsToNonPhysical();
					}
				}
			}
			parent.setParentsToNonPhysical();

			// When an array element is removed, the template turns virtual once no physical
			// elements remain, unless it can be reset or is prime itself.
			if (isArrayElement())
			{
				ExpandedNodeImpl arrayTemplate = (ExpandedNodeImpl) parent.getArrayTemplate(getName());
				List arrayNodes = parent.getArrayElements(getName());
				boolean removeTemplate = true;
				for (Object node : arrayNodes)
				{
					ExpandedNodeImpl arrayNode = (ExpandedNodeImpl) node;
					if (arrayNode.isPhysical())
					{
						removeTemplate = false;
					}
				}

				ResetHandler resetHandler = ResetHandler.getInstance(arrayTemplate);
				if (arrayTemplate != null && !resetHandler.canReset() && !arrayTemplate.isPrime() && removeTemplate)
				{
					arrayTemplate.setPhysical(false);
				}
			}

			if (dependants == null)
			{
				return;
			}

			// Copied first for the same reason as in recreateSubtreeInDifferentLayer.
			Object[] arrayDep = dependants.toArray();
			for (int i = 0; i < arrayDep.length; i++)
			{
				ExpandedNodeImpl dependant = (ExpandedNodeImpl) arrayDep[i];
				if (dependant != this)
				{
					dependant.removePrimeNode(removeEmptyTemplates);
				}
			}

			// This node's own dependence entries are dropped only after all its dependants have
			// been removed.
			clearOriginsAndDependencies();
			getDependenceMap().removeOrigin(this);
			getTreeContext().getPhysicalDependenceMap().removeNode(this);
		}
	}

	/***************************************************************************
	 * Removes a prime node without removing its dependants.
	 * 
	 * @return false if the node isn't prime, true otherwise
	 **************************************************************************/
	public boolean removeNoDependencies() throws ConfigException
	{
		if (!isPrime())
		{
			return false;
		}

		// Dependants stay in place. Only the dependence entries of this subtree are cleared.
		ExpandedNodeImpl parent = (ExpandedNodeImpl) getParentPastEffRoot();
		updateOrderConstraintsOnRemove();
		removeRaw();
		parent.setParentsToNonPhysical();
		getConfigManager().getSegmentListRaw().setDirty(parent);
		clearSubtreeFromDependenceMap();
		return true;
	}

	private void clearSubtreeFromDependenceMap() throws ConfigException
	{
		clearDependants();
		getTreeContext().getPhysicalDependenceMap().removeNode(this);
		List<ExpandedNodeImpl> ch = getAllChildrenRaw();
		for (ExpandedNodeImpl child : ch)
		{
			child.clearSubtreeFromDependenceMap();
		}
	}

	private void updateOrderConstraintsOnRemove() throws ConfigException
	{
		if (getParent() != null)
		{
			((ExpandedNodeImpl) getParent()).getOrderConstraints().updateConstraintsOnRemove(this);
		}
	}

	public void removeOrderConstraints() throws ConfigException
	{
		getOrderConstraints().clear();
		getConfigManager().getSegmentListRaw().setDirty(this);
		setParentsToNonPhysical();
		// Clearing m_childrenResolved here and on the dependants makes the next initChildren merge
		// children without the dropped constraints.
		m_childrenResolved = false;

		List dependents = getDependentNodes();
		for (Object dep : dependents)
		{
			((ExpandedNodeImpl) dep).m_childrenResolved = false;
		}
	}

	/***************************************************************************
	 * Removes a non prime array element by marking it and its dependants as removed.
	 **************************************************************************/
	private void removeNonPrime() throws ConfigException
	{
		// Only array elements can be removed without being prime. They are reset and marked as
		// removed in place rather than deleted.
		if (!isArrayElement())
		{
			String message = logger.format("config_removeJustPrimeArray", getAbsolutePath());
			throw new ConfigException(message);
		}

		reset();
		getConfigManager().getSegmentListRaw().setDirty(this);
		markElementAsRemovedRaw();
		setAllParentsToPhysical();

		if (getDependenceMap() != null)
		{
			InheritanceUtils.resolveParentDependantsChildren(this);
			List dependants = getDependenceMap().getDependants(this);
			// The loop starts at 1, so the first dependant is left out. This node itself was reset
			// and marked above.
			for (int i = 1; i < dependants.size(); i++)
			{
				ExpandedNodeImpl dependant = (ExpandedNodeImpl) dependants.get(i);
				getConfigManager().getSegmentListRaw().setDirty(dependant);
				dependant.reset();
				dependant.markElementAsRemovedRaw();
				dependant.unresolveInheritance();
			}
			getDependenceMap().removeOrigin(this);
		}
	}

	public void clearOriginsAndDependencies()
	{
		clearDependants();
		m_origins = null;
	}

	/***************************************************************************
	 * Removes this node as dependant of all its origins.
	 **************************************************************************/
	public void clearDependants()
	{
		if (m_origins == null)
		{
			return;
		}

		for (int i = 0; i < m_origins.size(); i++)
		{
			ExpandedNodeImpl origin = (ExpandedNodeImpl) m_origins.get(i);
			DependenceMap dependenceMap = getDependenceMap();
			if (dependenceMap != null)
			{
				dependenceMap.removeDependant(origin, this);
			}
		}
	}

	/***************************************************************************
	 * Clears the resolved inheritance data so it will be resolved again.
	 **************************************************************************/
	public synchronized void unresolveInheritance()
	{
		// Only the resolution caches are cleared. m_origins is kept, and resolveOrigins drops the
		// old dependence entries when it rebuilds the list.
		m_originsResolved = false;
		m_childrenResolved = false;
		m_explicitOrigin = null;
		m_isClosestInheritance = null;
		m_isArrayElement = null;
		layerRepresentation = -1;
		m_cachedCustomizedNode = null;
	}

	public boolean rename(String newName) throws ConfigException
	{
		if (getDependenceMap() == null)
		{
			return renameRaw(newName);
		}

		InheritanceUtils.resolveParentDependantsChildren(this);
		// The referencing nodes are collected once, from the absolute root on this node's layer.
		// They are updated for each renamed node before that node's own rename.
		List<CNode> nodesWithPaths = NodeReference.getReferenceList((ExpandedNodeImpl) getAbsoluteRoot(),
				new ArrayList<CNode>(), getLayerRepresentation());
		NodeReference.fixReferencesOnRename(this, newName, nodesWithPaths);

		List dependants = getDependenceMap().getDependants(this);
		if (dependants == null)
		{
			return renameRaw(newName);
		}

		for (int i = 0; i < dependants.size(); i++)
		{
			ExpandedNodeImpl dependant = (ExpandedNodeImpl) dependants.get(i);
			if (!getDependenceMap().isImplicitDependant(this, i))
				continue;

			// Renamed implicit dependants drop cached paths in their subtree and rewrite the
			// relative inheritance paths of nodes that explicitly inherit from them. This node is
			// renamed last.
			NodeReference.fixReferencesOnRename(dependant, newName, nodesWithPaths);
			dependant.renameRaw(newName);
			dependant.clearPathInSubtree();
			dependant.updateInheritMetadata();
		}
		return renameRaw(newName);
	}

	/***************************************************************************
	 * Renames the node and updates the order constraints of the parent that
	 * refer to it.
	 **************************************************************************/
	public boolean renameRaw(String newName) throws ConfigException
	{
		// The parent's order constraints name children by source name, so the old name is taken
		// before renaming. Constraints with this node as first operand are rewritten, then those
		// with it as second operand.
		String oldSourceName = getSourceName();
		boolean result = super.renameRaw(newName);
		if (result)
		{
			ExpandedNodeImpl parent = (ExpandedNodeImpl) getParent();
			if (parent != null)
			{
				List<OrderConstraintList.OrderConstraint> nodeConstraints = parent.getOrderConstraints()
						.getNodeConstraints(oldSourceName);
				for (OrderConstraintList.OrderConstraint cons : nodeConstraints)
				{
					cons.setFirstOperand(getSourceName());
				}

				nodeConstraints = parent.getOrderConstraints().getNodeDependantConstraints(oldSourceName);
				for (OrderConstraintList.OrderConstraint cons : nodeConstraints)
				{
					cons.setSecondOperand(getSourceName());
				}
			}
		}
		return result;
	}

	/***************************************************************************
	 * Updates the inheritance paths of the dependants that explicitly inherit
	 * from this node or from a node in its subtree.
	 **************************************************************************/
	private void updateInheritMetadata() throws ConfigException
	{
		List dependants = getDependenceMap().getDependants(this);
		if (dependants == null)
		{
			return;
		}

		for (int i = 0; i < dependants.size(); i++)
		{
			ExpandedNodeImpl dependant = (ExpandedNodeImpl) dependants.get(i);
			// Only dependants whose explicit target is this node are rewritten, with the path made
			// relative to the dependant. md:stickyreference gets the same path.
			if (dependant.getInheritedNode() == this)
			{
				dependant.setRawInherit(ConfigUtil.absoluteToRelativeConfig(dependant.getPath(), getPath()));
				CNode stickyReferenceMetadata = dependant.getChildNodeNoFilter("md:stickyreference");
				if (stickyReferenceMetadata != null)
				{
					stickyReferenceMetadata.setValue(ConfigUtil.absoluteToRelativeConfig(dependant.getPath(),
							getPath()));
				}
			}
		}

		Iterator children = getAllChildrenRaw().iterator();
		while (children.hasNext())
		{
			ExpandedNodeImpl child = (ExpandedNodeImpl) children.next();
			child.updateInheritMetadata();
		}
	}

	private void checkWritePermissionsToUpdateInheritMetadata() throws ConfigException
	{
		List dependants = getDependenceMap().getDependants(this);
		if (dependants == null)
		{
			return;
		}

		for (int i = 0; i < dependants.size(); i++)
		{
			ExpandedNodeImpl dependant = (ExpandedNodeImpl) dependants.get(i);
			if (dependant.getInheritedNode() == this)
			{
				dependant.hasWritePermissions();
			}
		}

		Iterator children = getAllChildrenRaw().iterator();
		while (children.hasNext())
		{
			ExpandedNodeImpl child = (ExpandedNodeImpl) children.next();
			child.checkWritePermissionsToUpdateInheritMetadata();
		}
	}

	/***************************************************************************
	 * Sets the value of the existing inherit, instance or customize metadata.
	 **************************************************************************/
	public void setRawInherit(String inheritFrom) throws ConfigException
	{
		openInclude();
		if (getConfigManager().isNoMetadataMode())
		{
			StringMetaData metadata = (StringMetaData) getMetadataRaw(ConfigConstants.MetaDataTypes.INHERIT);
			if (metadata == null)
			{
				metadata = (StringMetaData) getMetadataRaw(ConfigConstants.MetaDataTypes.INSTANCE);
			}
			if (metadata == null)
			{
				metadata = (StringMetaData) getMetadataRaw(ConfigConstants.MetaDataTypes.CUSTOMIZE);
			}
			if (metadata != null)
			{
				metadata.setValue(inheritFrom);
			}
		}
		else
		{
			CNode child = getChildNodeRawNoFilter("md:inherit");
			if (child == null)
			{
				child = getChildNodeRawNoFilter("md:instance");
			}
			if (child == null)
			{
				child = getChildNodeRawNoFilter("md:customize");
			}
			if (child != null)
			{
				child.setValue(inheritFrom);
			}
		}
	}

	/***************************************************************************
	 * Sets the given inheritance metadata (inherit, instance or customize) with
	 * a path relative to this node and unresolves the inheritance.
	 **************************************************************************/
	private void setInherit(String value, String inheritTypeMD) throws ConfigException
	{
		initChildren();
		String relativeVal = null;
		// An absolute path is stored relative to this node.
		if (ConfigUtil.isAbsolute(value))
		{
			relativeVal = ConfigUtil.absoluteToRelativeConfig(getAbsolutePath(), value);
		}
		else
		{
			relativeVal = value;
		}

		if (getConfigManager().isNoMetadataMode())
		{
			StringMetaData metadata = (StringMetaData) getMetadataRaw(ConfigUtil.getMetadataType(inheritTypeMD));
			getConfigManager().getSegmentListRaw().setDirty(this);
			if (metadata == null)
			{
				metadata = (StringMetaData) addMetadata(ConfigUtil.getMetadataType(inheritTypeMD).getMetadata());
			}
			metadata.setValue(relativeVal);
		}
		else
		{
			ExpandedNodeImpl inheritNode = (ExpandedNodeImpl) getChildNodeRawNoFilter(inheritTypeMD);
			getConfigManager().getSegmentListRaw().setDirty(this);
			if (inheritNode == null)
			{
				inheritNode = (ExpandedNodeImpl) createChildNodeRawNoInit(inheritTypeMD, -1);
			}
			inheritNode.setValueRaw(relativeVal);
		}

		// Changing the inheritance invalidates this node and every node that depends on it.
		unresolveInheritance();

		DependenceMap dependenceMap = getDependenceMap();
		if (dependenceMap == null)
		{
			return;
		}

		List dependants = dependenceMap.getDependants(this);
		if (dependants != null)
		{
			for (int j = 0; j < dependants.size(); j++)
			{
				ExpandedNodeImpl dependant = (ExpandedNodeImpl) dependants.get(j);
				dependant.unresolveInheritance();
			}
		}
		getTreeContext().getChangeListenerManager().fireNodeAdded(this);
	}

	/***************************************************************************
	 * Encapsulates the routine operations done during children construction and
	 * resolving process.
	 * */
	private class inheritanceResolver
	{
		public inheritanceResolver()
		{
		}

		/***************************************************************************
		 * Adds the inherited children to this node
		 * */
		private void addInheritedChildren() throws ConfigException
		{
			ArrayList<ExpandedNodeImpl> childrenList = new ArrayList<ExpandedNodeImpl>();
			HashMap<String, Integer> names = new HashMap<String, Integer>();

			// Origins are visited from the last entry back to the first. Entries of earlier
			// origins therefore overwrite slots opened by later ones, and their constraints are
			// applied after those of later origins. Virtual origins are skipped.
			for (int i = m_origins.size(); i > 0; i--)
			{
				ExpandedNodeImpl origin = (ExpandedNodeImpl) m_origins.get(i - 1);

				if (origin.isPhysical())
				{
					collectChildrenToCopy(origin, childrenList, names);
					applyConstraints(origin, childrenList, names);
				}
			}

			// Missing children are created as virtual nodes, and own children are put in the
			// merged order, only after all origins have been merged.
			copyInheritedChildren(childrenList);

			if (getConfigManager().isNoMetadataMode())
			{
				addInheritedMetadas();
			}
		}

		/***************************************************************************
		 * Copy the metadata of the origin nodes of this node according to inheritance rules
		 * (The metadata keys of the first node that contains the key is being taken).
		 **************************************************************************/
		private void addInheritedMetadas()
		{
			// Origins are visited from last to first. A type missing here is cloned from the last
			// origin that carries it, and earlier origins are merged into that clone.
			for (int i = m_origins.size(); i > 0; i--)
			{
				ExpandedNodeImpl origin = (ExpandedNodeImpl) m_origins.get(i - 1);
				if (origin.isPhysical())
				{
					IMetaData[] arr = origin.getMetadataArray();
					for (IMetaData metaData : arr)
					{
						// the node's own metadata isn't copied
						if (origin == ExpandedNodeImpl.this)
							continue;

						// Inheritance attributes shouldn't be inherited
						ConfigConstants.MetaDataTypes type = metaData.getType();
						if (type == ConfigConstants.MetaDataTypes.INCLUDE
								|| type == ConfigConstants.MetaDataTypes.INHERIT
								|| type == ConfigConstants.MetaDataTypes.INSTANCE
								|| type == ConfigConstants.MetaDataTypes.CUSTOMIZE)
						{
							continue;
						}
						if (metaData.isPhysical() && !hasMetadataRaw(metaData.getType()))
						{
							IMetaData metaDataClone = (IMetaData) metaData.clone();
							metaDataClone.setPhysical(false);
							addMetadata(metaDataClone);
						}
						else if (metaData.isPhysical() && hasMetadataRaw(metaData.getType()))
						{
							IMetaData existingMD = getMetadataRaw(metaData.getType());
							existingMD.merge(metaData);
						}

					}
				}
			}
		}

		private void copyInheritedChildren(ArrayList childrenList) throws ConfigException
		{
			synchronized (ExpandedNodeImpl.this)
			{
				copyInheritedChildrenOnBodyPlane(childrenList);
			}
		}

		/***************************************************************************
		 * Adds virtual copies of the collected children that are missing and orders
		 * the children as in the given list.
		 **************************************************************************/
		private void copyInheritedChildrenOnBodyPlane(ArrayList childrenList) throws ConfigException
		{
			for (int i = 0; i < childrenList.size(); i++)
			{
				ExpandedNodeImpl child = (ExpandedNodeImpl) childrenList.get(i);

				if (child.getParentPastEffRoot() == ExpandedNodeImpl.this)
				{
					child.reorderRaw(i);
					continue;
				}

				ExpandedNodeImpl.this.openInclude();
				List myChildrenwithSameName = ExpandedNodeImpl.this.getChildrenRawNoFilter(child.getName());

				if (myChildrenwithSameName == null || myChildrenwithSameName.size() == 0)
				{
					ExpandedNodeImpl addedChild = (ExpandedNodeImpl) ExpandedNodeImpl.super.createChildNodeRawNoInit(
							child.getName(), i);
					InheritanceUtils.copyVirtualArrayAttributes(child, addedChild);
					addedChild.m_resolver.copyInheritanceAttributes(child);
					addedChild.setPhysical(false);
				}
				else if (child.isArrayElement() || child.isArrayTemplate())
				{
					ExpandedNodeImpl elem = (ExpandedNodeImpl) ExpandedNodeImpl.this.findMatchingArrayElement(
							myChildrenwithSameName, (ExpandedNode) child);
					if (elem == null)
					{
						ExpandedNodeImpl addedChild = (ExpandedNodeImpl) ExpandedNodeImpl.super.createChildNodeRawNoInit(
								child.getName(), i);
						InheritanceUtils.copyVirtualArrayAttributes(child, addedChild);
						addedChild.setPhysical(false);
					}
					else
					{
						InheritanceUtils.copyVirtualArrayAttributes(child, elem);
						elem.reorderRaw(i);
					}
				}
				else
				{
					((ExpandedNodeImpl) myChildrenwithSameName.get(0)).reorderRaw(i);
				}
			}
		}

		/**
		 * Reorders the collected children by the order constraints of one origin. names maps each
		 * resolving key to its slot in childrenList, so the operands are looked up there. A
		 * constraint naming a child that was not collected is skipped.
		 */
		private void applyConstraints(ExpandedNodeImpl origin, ArrayList<ExpandedNodeImpl> childrenList,
				HashMap<String, Integer> names) throws ConfigException
		{
			for (final OrderConstraintList.OrderConstraint cons : origin.getOrderConstraints().getConstraints())
			{
				final String op1 = cons.getFirstOperand();
				final String op2 = cons.getSecondOperand();

				final Integer op1Index = names.get(op1);
				final Integer op2Index = names.get(op2);

				if (op1Index == null || op2Index == null)
					continue;
				int op1Val = op1Index.intValue();
				int op2Val = op2Index.intValue();

				// When op2 is before op1, the inserted copy lands ahead of op1 and pushes the
				// original one slot right, hence the remove at op1Val + 1 below.
				boolean isBackward = op2Val < op1Val;
				if (cons.getOrderType().equals(OrderConstraintList.OrderType.POST))
				{
					// POST puts the child directly after op2. Example: op1 4, op2 1 inserts at 2
					// and removes slot 5. Op1 1, op2 4 inserts at 5 and removes slot 1, which
					// leaves the child at 4, right after op2 at 3.
					shiftNames(isBackward, childrenList, names, op1Val, op2Val);

					childrenList.add(op2Val + 1, childrenList.get(op1Val));
				}
				else if (cons.getOrderType().equals(OrderConstraintList.OrderType.PRE))
				{
					// PRE puts the child directly before op2, so the boundary passed to shiftNames
					// is op2 - 1. Example: op1 1, op2 4 inserts at 4 and removes slot 1, which
					// leaves the child at 3 with op2 still at 4.
					shiftNames(isBackward, childrenList, names, op1Val, op2Val - 1);

					childrenList.add(op2Val, childrenList.get(op1Val));
				}

				// This must match the shift caused by add: only a backward insertion moves the
				// original copy.
				if (isBackward)
				{
					childrenList.remove(op1Val + 1);
				}
				else
				{
					childrenList.remove(op1Val);
				}

			}
		}

		/**
		 * Appends the physical children of one origin, keyed in names. A child met again in a
		 * later call replaces the entry in place: the slot keeps its position, but the node
		 * becomes the one visited later. Keys are the name, name@overrideid, or name@ID for
		 * elements whose name belongs to a template. A template's bare name maps to -1 - slot.
		 */
		private void collectChildrenToCopy(ExpandedNodeImpl from, ArrayList<ExpandedNodeImpl> to,
				HashMap<String, Integer> names) throws ConfigException
		{
			// Children of this node itself are always taken. Children of other origins must pass
			// needCopyNode, which drops inheritance, include and most diff metadata.
			boolean self = from == ExpandedNodeImpl.this;
			Iterator<Object> children = from.getOrderedPhysicalChildren().iterator();
			while (children.hasNext())
			{
				ExpandedNodeImpl child = (ExpandedNodeImpl) children.next();
				if (!(self || needCopyNode(child)))
				{
					continue;
				}
				String uniqueName = child.getResolvingUniqueName();

				Number index = names.get(uniqueName);
				if (index == null)
				{
					to.add(child);

					if (child.isArrayTemplate())
					{
						String id = null;
						id = child.getOverrideID();

						if (id == null)
						{
							id = child.getID();
						}

						// Example: a template collected into slot 2 is stored as name@id → 2 and
						// name → -3.
						int lastIndex = to.size() - 1;
						names.put(child.getName() + "@" + id, new Integer(lastIndex));
						names.put(child.getName(), new Integer(-1 - lastIndex));

					}
					else
					{
						String id = null;
						id = child.getOverrideID();

						if (id != null)
						{
							names.put(child.getName() + "@" + id, new Integer(to.size() - 1));
						}
						else
						{
							names.put(child.getName(), new Integer(to.size() - 1));
						}

					}
				}
				else
				{
					// A negative entry means an array template with this name has already been
					// collected.
					if (index.intValue() < 0)
					{
						if (child.isArrayTemplate())
						{
							int templateIndex = -1 - index.intValue();
							NodeImpl template = to.get(templateIndex);
							String id = null;
							id = template.getOverrideID();

							if (id == null)
							{
								id = template.getID();
							}

							// The replacing template takes the override id (or ID) of the one it
							// replaces, so the name@id key registered for that slot still matches
							// it.
							child.setOverrideID(id);

							to.set(templateIndex, child);
						}
						else
						{
							to.add(child);
							// Only children without override id reach here, since those with one
							// are looked up as name@overrideid. An element of a template name gets
							// its own name@ID slot.
							names.put(child.getName() + "@" + child.getID(), new Integer(to.size() - 1));
						}
					}
					else
					// is not template
					{
						ExpandedNodeImpl oldChild = to.get(index.intValue());
						// Once a removed array element holds a slot, a node visited later with the
						// same key does not replace it.
						if (oldChild.isRemovedArrayElement())
							continue;
						// The replacing node takes on the instance flag of the one it replaces.
						// The flag is only OR-ed here, never cleared.
						child.m_resolver.copyInheritanceAttributes(oldChild);
						to.set(index.intValue(), child);
					}
				}
			}
		}

		private void copyInheritanceAttributes(ExpandedNodeImpl source)
		{
			// OR-ed, so once set the flag stays set here.
			m_InheritsFromInstance = source.m_InheritsFromInstance || m_InheritsFromInstance;
		}

		@SuppressWarnings("unused")
		private List resolveLayerOriginsOnly() throws ConfigException
		{
			if (isOriginsResolved())
			{
				return m_origins;
			}
			List reusableList = null;
			if (m_origins != null)
			{
				reusableList = m_origins;
				clearOriginsAndDependencies();
				reusableList.clear();
			}
			if (reusableList != null)
			{
				m_origins = reusableList;
			}
			else
			{
				m_origins = new ArrayList<ExpandedNodeImpl>();
			}
			if (isEffectiveRoot())
			{
				return resolveOrigins(true);
			}

			if (getParentPastEffRoot() == null)
			{
				m_origins.add(ExpandedNodeImpl.this);
				return m_origins;
			}

			List parentOrigins = ((ExpandedNodeImpl) getParentPastEffRoot()).getOrigins();
			ExpandedNodeImpl reflectedNode;
			List reflectedCandidates;
			ExpandedNodeImpl nextNodeToFind = ExpandedNodeImpl.this;

			Iterator iter = parentOrigins.iterator();

			while (iter.hasNext())
			{
				ExpandedNodeImpl parentOrigin = (ExpandedNodeImpl) iter.next();

				reflectedCandidates = parentOrigin.getChildrenRawNoFilter(nextNodeToFind.getName());

				reflectedNode = null;
				if (reflectedCandidates != null && reflectedCandidates.size() > 0)
				{
					if (!(isArrayTemplate() || isArrayElement()))
					{
						reflectedNode = (ExpandedNodeImpl) reflectedCandidates.get(0);
					}
					else
					{
						reflectedNode = (ExpandedNodeImpl) findMatchingArrayElement(reflectedCandidates,
								(ExpandedNode) ExpandedNodeImpl.this);
					}
					m_origins.add(reflectedNode);
				}
			}
			return m_origins;
		}

		/***************************************************************************
		 * The method resolve the origins of the node. In case virtual nodes are
		 * need to be created, they will be created ONLY if the boolean parameter
		 * 'resolveVirtualsOnPrev' is true.
		 * 
		 * @param resolveVirtualsOnPrev
		 *            - whether or not virtual nodes should be created in case they need to be.
		 **************************************************************************/
		private List resolveOrigins(boolean resolveVirtualsOnPrev) throws ConfigException
		{
			// Builds m_origins: the nodes that this node's value, children and metadata are looked
			// up in, in lookup order. This node is registered as dependant of each one in the
			// dependence map, when a map exists in this mode. Resolved origins are returned
			// unchanged.
			if (isOriginsResolved())
			{
				return m_origins;
			}

			DependenceMap map = getTreeContext().getDependenceMap(getConfigManager().isDependenciesMode());

			List reusableList = null;
			// Dropping this node as dependant of its old origins needs the old list, so that runs
			// before the list is cleared. clearOriginsAndDependencies nulls the field, and the
			// same list object is then put back.
			if (m_origins != null)
			{
				reusableList = m_origins;
				clearOriginsAndDependencies();
				reusableList.clear();
			}
			if (reusableList != null)
			{
				m_origins = reusableList;
			}
			else
			{
				m_origins = new ArrayList<ExpandedNodeImpl>();
			}
			ExpandedNodeImpl explicitlyInheritedNode = (ExpandedNodeImpl) getInheritedNode();
			boolean isImplicit = true;

			// Explicit inheritance gives this node first, then the whole resolved chain of the
			// inherited node. That chain is registered as an implicit dependency only for array
			// elements, and as explicit otherwise.
			if (explicitlyInheritedNode != null)
			{
				m_origins.add(ExpandedNodeImpl.this);
				addAsDependency(map, ExpandedNodeImpl.this, true);

				List explicitlyInheritedOrigins = explicitlyInheritedNode.m_resolver
						.resolveOrigins(resolveVirtualsOnPrev);

				// Marks the target so that its own resolution keeps its dependencies (see
				// removeUnnecessaryDependenices).
				explicitlyInheritedNode.setHasExplicitInheritor();
				m_origins.addAll(explicitlyInheritedOrigins);

				copyInheritanceAttributes(explicitlyInheritedNode);

				if (isArrayElement())
				{
					isImplicit = true;
				}
				else
				{
					isImplicit = false;
				}

				addAsDependency(map, explicitlyInheritedOrigins, isImplicit);

				return m_origins;
			}

			// If the node is in the effective root there is no node that this node inherits
			// from.
			if (getParentPastEffRoot() == null)
			{
				m_origins.add(ExpandedNodeImpl.this);
				addAsDependency(map, ExpandedNodeImpl.this, true);
				return m_origins;
			}

			List parentOrigins = ((ExpandedNodeImpl) getParentPastEffRoot()).getOrigins();

			ExpandedNodeImpl nextNodeToFind = ExpandedNodeImpl.this;

			// closest inheritance always resolves virtual nodes on previous layers
			if (ExpandedNodeImpl.this.isClosestInheritanceType())
			{
				resolveVirtualsOnPrev = true;
			}

			// The origins of this node should be the same nodes as his parents would got
			// from parent node get child method. For this reason we take every parent's
			// origin and try to find the coresponding node inside by relative path.
			String relativePath = ConfigUtil.absoluteToRelativeConfig(((NodeImpl) getParentPastEffRoot())
					.getAbsolutePathNoCache(), nextNodeToFind.getAbsolutePathNoCache());

			// firstGroup holds this node's counterparts under each parent origin and stops at the
			// first one that inherits explicitly.
			List firstGroup = findGroup(parentOrigins, relativePath, nextNodeToFind, resolveVirtualsOnPrev);
			if (firstGroup.size() == 0)
			{
				// No counterpart at all leaves m_origins empty; it does not even hold this node.
				return m_origins;
			}

			// If the node is closest, we have to start to resolve with the closest node this node point to.
			// We continue resolving and checking the closest node this node indicates untill
			// we will find a non closest node of this node.
			// The closest nodes set will appear at the begining of the resolved nodes origins.
			ExpandedNodeImpl lastInGroup = (ExpandedNodeImpl) firstGroup.get(firstGroup.size() - 1);
			ExpandedNodeImpl inheritedNode = (ExpandedNodeImpl) lastInGroup.getInheritedNode();

			// No counterpart inherits explicitly, so the group is the full origin list.
			if (inheritedNode == null)
			{
				m_origins = firstGroup;
				addAsDependency(map, m_origins, true);
				return m_origins;
			}

			relativePath = ConfigUtil.absoluteToRelativeConfig(((NodeImpl) lastInGroup.getParentPastEffRoot())
					.getAbsolutePathNoCache(), inheritedNode.getAbsolutePathNoCache());

			if (isArrayElement())
				isImplicit = true;
			else
				isImplicit = false;

			// as long as this node doesn't inherit from previous virtual nodes
			if (!lastInGroup.isClosestInheritanceType())
			{
				// Non-closest: the group comes first, then the origin chain of the inherited node.
				// The counterpart of that node found by findFirstVirtualExplicit under the parent
				// origins is preferred when there is one.
				m_origins = firstGroup;

				addAsDependency(map, firstGroup, true);

				ExpandedNodeImpl myInheritedNode = findFirstVirtualExplicit(parentOrigins, relativePath,
						inheritedNode, resolveVirtualsOnPrev);

				if (myInheritedNode == null)
					myInheritedNode = inheritedNode;

				List inheritedNodeOrigins = new ArrayList(myInheritedNode.getOrigins());
				m_origins.addAll(inheritedNodeOrigins);
				addAsDependency(map, inheritedNodeOrigins, isImplicit);

				return m_origins;
			}

			// Closest: secondGroup holds the inherited node's counterparts, and firstGroup is
			// rebuilt with nulls. Both line up slot by slot with parentOrigins up to where each
			// one stops.
			List secondGroup = findGroupWithNulls(parentOrigins, relativePath, inheritedNode, resolveVirtualsOnPrev);

			// The first counterpart of this node always leads.
			m_origins.add(firstGroup.get(0));
			addAsDependency(map, (ExpandedNode) firstGroup.get(0), true);
			firstGroup = findGroupWithNulls(parentOrigins, getName(), nextNodeToFind, resolveVirtualsOnPrev);

			int firstGroupIndex = 1;
			int fromBaseIndex = 0;

			// We need the first not null element of the second group in order to know
			// where to continue adding the first close chain origins
			ExpandedNodeImpl firstInSecondGroup = getFirstNotNull(secondGroup);
			List baseOrigins = firstInSecondGroup.getOrigins();

			for (int i = 0; i < secondGroup.size(); i++)
			{
				ExpandedNodeImpl breakPoint = (ExpandedNodeImpl) secondGroup.get(i);

				// the second group isn't closest to the first group
				if (breakPoint == null)
				{
					continue;
				}

				// Copies the inherited chain up to the counterpart found under parent origin i.
				// Just before that counterpart, this node's own counterparts from slots 1..i are
				// inserted, so at the same level this node's counterpart comes ahead of the
				// inherited one. The break point is not consumed here; the next pass or the tail
				// loop adds it. Example: baseOrigins [B0, B1, B2], secondGroup [null, B1],
				// firstGroup [A0, A1] gives A0, B0, A1, B1, B2.
				while (fromBaseIndex < baseOrigins.size())
				{
					ExpandedNodeImpl baseOrigin = (ExpandedNodeImpl) baseOrigins.get(fromBaseIndex);

					if (baseOrigin != breakPoint)
					{
						m_origins.add(baseOrigin);
						addAsDependency(map, baseOrigin, isImplicit);
						fromBaseIndex++;
						continue;
					}

					while (firstGroupIndex <= i && firstGroupIndex < firstGroup.size())
					{
						ExpandedNode origin = (ExpandedNode) firstGroup.get(firstGroupIndex);
						if (origin != null)
						{
							m_origins.add(origin);
							addAsDependency(map, origin, true);
						}
						firstGroupIndex++;
					}
					break;
				}
			}

			// The rest of the inherited chain is appended in order.
			while (fromBaseIndex < baseOrigins.size())
			{
				m_origins.add(baseOrigins.get(fromBaseIndex));
				addAsDependency(map, (ExpandedNode) baseOrigins.get(fromBaseIndex), isImplicit);
				fromBaseIndex++;
			}

			return m_origins;
		}

		private void addAsDependency(DependenceMap map, ExpandedNode origin, boolean isimplicit) throws ConfigException
		{
			if (map != null)
			{
				map.addDependant(origin, ExpandedNodeImpl.this, isimplicit);
			}
		}

		private void addAsDependency(DependenceMap map, List origins, boolean isImplicit) throws ConfigException
		{
			if (map != null)
			{
				map.addDependant(origins, ExpandedNodeImpl.this, isImplicit);
			}
		}

		/***************************************************************************
		 * Find virtual explicit node This method gets as parameters all the
		 * reflected chain of the inherited node, then search over all the
		 * parent chain for the next virtual explicit node (if exists).
		 * 
		 * @param parentOrigins
		 *            The origins of the parent of this node.
		 * @param relativePath
		 *            The relative path of the node.
		 * @param inheritedNode
		 *            The node this node points to.
		 * @param resolveVirtualsOnPrev
		 *            boolean flag that indicates whether or not physical nodes
		 *            should be created
		 * @return The virtual explicit node if exists or null if not.
		 * @throws ConfigException
		 *             If the tree isn't well defined
		 **************************************************************************/
		private ExpandedNodeImpl findFirstVirtualExplicit(List parentOrigins, String relativePath,
				ExpandedNodeImpl inheritedNode, boolean resolveVirtualsOnPrev) throws ConfigException
		{
			ExpandedNodeImpl result = null;

			for (int j = 0; j < parentOrigins.size(); j++)
			{
				result = findNextReflected(relativePath, inheritedNode, (ExpandedNodeImpl) parentOrigins.get(j),
						resolveVirtualsOnPrev);

				if (result != null)
				{
					return result;
				}
			}
			return result;
		}

		/***************************************************************************
		 * Get the first not null element of a given group of elements
		 * 
		 * @param group
		 *            The group of elements to search on.
		 * @return The first none null element if exists, null if not.
		 *************************************************************************/
		private ExpandedNodeImpl getFirstNotNull(List group)
		{
			ExpandedNodeImpl firstInSecondGroup = null;

			for (int i = 0; i < group.size(); i++)
			{
				if (group.get(i) != null)
				{
					return (ExpandedNodeImpl) group.get(i);
				}
			}

			return firstInSecondGroup;
		}

		/***************************************************************************
		 * The method search for reflected node for all parent origins of this child node.
		 * 
		 * @param parentOrigins
		 *            - the origins of the parent to find corresponding nodes to the child.
		 * @param relativePath
		 *            - the relative path according to the child node.
		 * @param targetNode
		 *            - the node to find.
		 * @param resolveVirtualsOnPrev
		 *            - boolean which indicates whether to create or not the non existing corresponding nodes.
		 * @return the list of all corresponding nodes, empty if none were found.
		 **************************************************************************/
		private List findGroup(List parentOrigins, String relativePath, ExpandedNodeImpl targetNode,
				boolean resolveVirtualsOnPrev) throws ConfigException
		{
			// A node reached again through a later parent origin leaves null in its earlier slot
			// and is appended at the end, so each node appears once, at its last position. The
			// walk stops at the first counterpart with explicit inheritance, which is then the
			// last entry.
			List group = new ArrayList(parentOrigins.size());
			ExpandedNodeImpl reflectedNode;

			for (int i = 0; i < parentOrigins.size(); i++)
			{
				ExpandedNodeImpl parentOrigin = (ExpandedNodeImpl) parentOrigins.get(i);
				reflectedNode = findNextReflected(relativePath, targetNode, parentOrigin, resolveVirtualsOnPrev);

				if (reflectedNode != null)
				{
					int index = group.indexOf(reflectedNode);
					if (index != -1)
					{
						group.set(index, null);
					}
					group.add(reflectedNode);
					if (reflectedNode.getInheritedNode() != null)
					{
						return group;
					}
				}
			}
			return group;
		}

		private List findGroupWithNulls(List parentOrigins, String relativePath, ExpandedNodeImpl targetNode,
				boolean resolveVirtualsOnPrev) throws ConfigException
		{
			// Like findGroup, except that a parent origin with no counterpart also gets a null
			// slot, so slot i stays aligned with parentOrigins[i] up to the stop point.
			List group = new ArrayList(parentOrigins.size());
			ExpandedNodeImpl reflectedNode;

			for (int i = 0; i < parentOrigins.size(); i++)
			{
				ExpandedNodeImpl parentOrigin = (ExpandedNodeImpl) parentOrigins.get(i);
				reflectedNode = findNextReflected(relativePath, targetNode, parentOrigin, resolveVirtualsOnPrev);
				int index = group.indexOf(reflectedNode);
				if (index != -1)
				{
					group.set(index, null);
				}
				group.add(reflectedNode);
				if (reflectedNode != null && reflectedNode.getInheritedNode() != null)
				{
					return group;
				}
			}
			return group;
		}

		/***************************************************************************
		 * The method searchs for the reflected node of a particular node oprigin
		 * according to the child node and its parent origin node.
		 * 
		 * @param relativePath
		 *            - the relative path of the child node to the parent node.
		 * @param targetNode
		 *            - the child node to find reflected node to.
		 * @param parentOrigin
		 *            - the parent origin node to find reflected node on.
		 * @param resolveVirtualsOnPrev
		 *            - whether to ceate or not the node in case it doesn't exist.
		 * @return the corresponding node.
		 **************************************************************************/
		private ExpandedNodeImpl findNextReflected(String relativePath, ExpandedNodeImpl targetNode,
				ExpandedNodeImpl parentOrigin, boolean resolveVirtualsOnPrev) throws ConfigException
		{
			ExpandedNodeImpl reflectedNode = null;
			List reflectedCandidates = null;

			// Check if this node is from a different layer then parent origin in a lower layer
			boolean shouldSkip = !resolveVirtualsOnPrev && parentOrigin.getLayerRepresentation() < getLayerRepresentation();

			if (shouldSkip)
				reflectedCandidates = parentOrigin.getRawNodesByPath(relativePath);
			else
			// the same or upper layer
			{
				reflectedCandidates = parentOrigin.getNodesByPath(relativePath);
			}

			if (reflectedCandidates != null)
			{
				if (targetNode.isArrayTemplate() || targetNode.isArrayElement())
					reflectedNode = (ExpandedNodeImpl) findMatchingArrayElement(reflectedCandidates, targetNode);
				else if (reflectedCandidates.size() > 0)
					reflectedNode = (ExpandedNodeImpl) reflectedCandidates.get(0);
			}

			// In case the node is virtual and in a lower layer, we shouldn't be able to use it
			// and continue to another parents (if exists)
			if (reflectedNode != null && reflectedNode.isVirtual() && shouldSkip)
			{
				return null;
			}

			return reflectedNode;
		}

		/***************************************************************************
		 * The method removes unnecessary dependencies for instances (merge only).
		 * */
		public void removeUnnecessaryDependenices() throws ConfigException
		{
			// A node that some other node explicitly inherits from keeps its dependencies.
			if (hasExplicitInheritor())
			{
				return;
			}

			if (isImplicitInstanceExcludeElements())
			{
				getDependenceMap().removeOrigin(ExpandedNodeImpl.this);
			}

		}
	}

	/***************************************************************************
	 * Returns the dependencies list of the node.
	 * 
	 * @return The dependant list or null if not exists.
	 **************************************************************************/
	public List getDependentNodes()
	{
		return getDependenceMap().getDependentNodes(ExpandedNodeImpl.this);
	}

	/***************************************************************************
	 * this method marks this node as having explicit inheritor
	 **************************************************************************/
	public void setHasExplicitInheritor()
	{
		m_hasExplicitInheritor = true;
	}

	/***************************************************************************
	 * this method returns whether or not this node has explicit inheritor.
	 **************************************************************************/
	public boolean hasExplicitInheritor()
	{
		return m_hasExplicitInheritor;
	}

	/***************************************************************************
	 * The method compute the source id that should be taken into consideration.
	 * */
	public String getSourceId() throws ConfigException
	{
		// Array nodes use their override id, or their ID when the override id is null or empty.
		if (isArrayElement() || isArrayTemplate())
		{
			String overrideId = getOverrideID();
			if (overrideId != null && !overrideId.equals(""))
			{
				return overrideId;
			}
			return getID();
		}

		ExpandedNodeImpl temp = this;
		List reflectedList = getReflectedNode();
		if (reflectedList != null)
		{
			// Other nodes take the ID of the first reflected node that inherits explicitly or has
			// no origins of its own.
			for (int i = 0; i < reflectedList.size(); i++)
			{
				ExpandedNodeImpl reflected = (ExpandedNodeImpl) reflectedList.get(i);
				if (reflected.definesExplicitInheritance() || !reflected.hasReflectedNode())
				{
					temp = reflected;
					break;
				}
			}
		}

		// If this node doesn't has any reflective nodes or this node inherits or all
		// the reflective nodes are dead we should take the id of this node.
		return temp.getID();
	}

	/***************************************************************************
	 * The method returns the name of the node, followed by "@" and the source id
	 * for array templates and elements. This method is used for order constraints.
	 * */
	public String getSourceName() throws ConfigException
	{
		// Example: "row" with override id "7" gives "row@7".
		if (isArrayElement() || isArrayTemplate())
		{
			return getName() + "@" + getSourceId();

		}
		else
			return getName();
	}

	/***************************************************************************
	 * The method return a child node by some child's ID attribute (virtual or not).
	 * 
	 * @param ID
	 *            - the id of the child to retrieve
	 * @return a child with the given id.
	 **************************************************************************/
	public CNode getChildByID(String ID) throws ConfigException
	{
		// Lookup order is the ID attribute, then the override id, then each child's source id. The
		// override id match is returned only when no child's source id equals ID.
		CNode child = getNodePastEffRootAllChildren("*[@ID='" + ID + "']");
		if (child != null)
			return child;

		child = getNodePastEffRootAllChildren("*[@overrideid='" + ID + "']");

		List children = getAllChildren();
		Iterator iter = children.iterator();
		while (iter.hasNext())
		{
			MutableNode childNode = (MutableNode) iter.next();
			if (childNode.getSourceId().equals(ID))
				return childNode;
		}

		return child;
	}

	public List getReferenceChildren() throws ConfigException
	{
		// Requires at least one md:reference child. Only the first is used, and it is evaluated
		// relative to this node; proxies and child templates are evaluated relative to their
		// metadata node.
		List mdReferenceNodes = getChildren("md:reference");
		ExpandedNodeImpl referenceNode = ((ExpandedNodeImpl) mdReferenceNodes.get(0));
		return getExpressionChildren(referenceNode, this);
	}

	public List getProxyChildren() throws ConfigException
	{
		List mdProxyNodes = getChildren("md:proxy");
		ExpandedNodeImpl proxyNode = ((ExpandedNodeImpl) mdProxyNodes.get(0));
		return getExpressionChildren(proxyNode, proxyNode);
	}

	public List getChildTemplateChildren() throws ConfigException
	{
		List mdChildTemplateNodes = getChildren("md:childtemplate");
		ExpandedNodeImpl childTemplateNode = ((ExpandedNodeImpl) mdChildTemplateNodes.get(0));
		return getExpressionChildren(childTemplateNode, childTemplateNode);
	}

	private static List getExpressionChildren(ExpandedNodeImpl node, ExpandedNodeImpl relativeToNode)
			throws ConfigException
	{
		//This method is called from getReferenceChildren(), getProxyChildren() and getChildTemplateChildren()
		//for each relevant node to handle the select-from and exclude expressions
		List virtualNodes = Collections.EMPTY_LIST;
		List excludeNodes = Collections.EMPTY_LIST;

		// Without md:selectfrom, the result is the immutable empty list.
		List lSelectFrom = node.getChildren("md:selectfrom");
		if (lSelectFrom.size() == 0)
			return virtualNodes;//reference must be with select-from part

		String selectFrom = ((ExpandedNode) lSelectFrom.get(0)).getString();
		virtualNodes = ConfigXPathEng.selectNodeList(relativeToNode, selectFrom);

		List lExclude = node.getChildren("md:exclude");
		String exclude = null;

		for (int i = 0; i < lExclude.size(); i++)
		{
			exclude = ((ExpandedNode) lExclude.get(i)).getString();

			if (ConfigUtil.isEmptyString(exclude))
				continue;

			excludeNodes = ConfigXPathEng.selectNodeList(relativeToNode, exclude);
			// Each non-empty md:exclude is evaluated against the same node, and its matches are
			// removed from the result.
			virtualNodes.removeAll(excludeNodes);
		}
		return virtualNodes;
	}

	/***************************************************************************
	 * Determines if the node is a reference of another nodes (if it has reference children). If it has then the
	 * node is wrapper to all the reference children.
	 * 
	 * @return true if the node is wrapper or false if isn't.
	 * @throws ConfigException
	 * **************************************************************************/
	public boolean isReference() throws ConfigException
	{
		if(getConfigManager().isNoMetadataMode())
		{
			return hasMetadata(ConfigConstants.MetaDataTypes.REFERENCE);
		}
		else 
		{
			CNode isReferenceNode = null;
			isReferenceNode = getChildNode("md:reference");

			if (isReferenceNode != null)
			{
				return true;
			}

			return false;
		}
	}

	/***************************************************************************
	 * Method checks whether or not the node is defined as reflected node of another implicit node.
	 * 
	 * @return boolean value that indicates whther or not the node has a reflected node.
	 **************************************************************************/
	public boolean hasReflectedNode() throws ConfigException
	{

		return getReflectedNode() != null;
	}

	// an enum row can be deleted only if it has no override id
	public boolean canDeleteEnumRow()
	{
		return getOverrideID() == null;
	}

	/***************************************************************************
	 * Only array elements and prime nodes can be removed, the effective root
	 * can't be removed.
	 **************************************************************************/
	public boolean canRemove() throws ConfigException
	{
		if (isEffectiveRoot())
			return false;

		if (isArrayElement())
			return true;

		if (isPrime())
			return true;

		return false;
	}

	// only prime nodes that aren't array elements can be renamed
	public boolean canRename() throws ConfigException
	{
		if (isPrime() && !isArrayElement())
		{
			return true;
		}

		return false;
	}

	public boolean hasOrderConstraintsInSubtree() throws ConfigException
	{
		if (hasOrderConstraints())
			return true;

		List children = getAllPhysicalChildren();
		for (Object child : children)
		{
			if (((ExpandedNodeImpl) child).hasOrderConstraintsInSubtree())
				return true;
		}

		return false;
	}

	// sets the id and updates the override id of the dependants that referred to the old id
	public void setIDAndUpdateDepandence(String id) throws ConfigException
	{
		String oldID = getID();
		// Dependants are read before the ID changes. Those whose override id equals the old ID get
		// the new one.
		List dependenceNodes = getDependentNodes();

		super.setID(id);

		if (!(isArrayElement() || isArrayTemplate()) || dependenceNodes == null)
			return;

		for (int i = 0; i < dependenceNodes.size(); i++)
		{
			ExpandedNodeImpl depand = (ExpandedNodeImpl) dependenceNodes.get(i);
			String overideID = depand.getOverrideID();

			if (overideID != null && overideID.equals(oldID))
			{
				depand.setOverrideID(id);
			}
		}
	}

	public ResetHandler getResetHandler()
	{
		return ResetHandler.getInstance(this);
	}

	/**
	 * Returns true if this node can be reset.
	 * 
	 * @return true if this node can be reset, false otherwise
	 */
	@Deprecated
	public boolean canResetNode() throws ConfigException
	{
		return getResetHandler().canReset();
	}

	/** Mthod checks whether the value of the node can be reset (no subtree).*/
	@Deprecated
	public boolean canResetValue() throws ConfigException
	{
		return getResetHandler().canResetNodeValueNoSubtree();
	}

	@Deprecated
	public boolean canResetOrder() throws ConfigException
	{
		return getResetHandler().canResetOrder();
	}

	/***************************************************************************
	 * Resets the node.
	 * 
	 * @param resetValues
	 *            - boolean that indicate whether or not reseting should be done on the values as well.
	 **************************************************************************/
	@Deprecated
	public void reset(boolean resetValues) throws ConfigException
	{
		if (resetValues)
			getResetHandler().resetAll();
		else
			getResetHandler().resetStructure();
	}

	/***************************************************************************
	 * Resets the node including his value and structure.
	 **************************************************************************/
	@Deprecated
	public void reset() throws ConfigException
	{
		getResetHandler().resetAll();
	}

	/* Resets the order of the sub tree recursively. */
	@Deprecated
	public void resetOrderInSubtree() throws ConfigException
	{
		getResetHandler().resetOrderInSubtree();
	}

	/***************************************************************************
	 * Resets the node value to be the inherited value.
	 **************************************************************************/
	@Deprecated
	public void resetInheritedValue() throws ConfigException
	{
		getResetHandler().resetInheritedValue();
	}

	/**
	 * The method looks if the current node has physical children other than
	 * inheritance and group metadata.
	 * 
	 * @return true if there are physical children, false if not
	 * */
	public boolean hasPhysicalInTree() throws ConfigException
	{
		List<ExpandedNodeImpl> children = getAllPhysicalChildren();
		for (Iterator<ExpandedNodeImpl> iter = children.iterator(); iter.hasNext();)
		{
			ExpandedNodeImpl child = iter.next();
			if (!child.getName().equals("md:inherit") && !child.getName().equals("md:instance")
					&& !child.getName().equals("md:customize") && !child.getName().equals("md:isgroup"))
				return true;
		}
		return false;
	}

	/**
	 * Method checks if the layer chain has merge section.
	 * @return true if the layer chain has merge section. false otherwise
	 * */
	public boolean hasMergeLayer() throws ConfigException
	{
		return getConfigManager().isDuringDiffMerge();
	}

	public void setNodeAsSegment(String fileName) throws ConfigException
	{
		setInclude(fileName, null, true, true);
	}

	public CNode getCopiedTreeNode(boolean resolveExp, boolean updatePath) throws ConfigException
	{
		ConfigParser parser = new ConfigParser(new MutableNodeFactory(new TreeContext(getTreeContext())));
		parser.setUseJDom(getConfigManager().isUseJDom());
		MutableNodeImpl mellanoConfigNode = (MutableNodeImpl	) parser.newRootTree(null);
		mellanoConfigNode.getTreeContext().setPhysicalDependenceMap(getTreeContext().getPhysicalDependenceMap());
		return getCopiedTreeNode(mellanoConfigNode, resolveExp, updatePath);
	}

	public CNode getCopiedTreeNode(MutableNode parent, boolean resolveExp, boolean updatePath) throws ConfigException
	{
		return copyTreeForExport(this, parent, getPath(), resolveExp, updatePath);
	}

	/***************************************************************************
	 * Returns a clone tree body of the current node with the path modification.
	 * 
	 * @param resolveExp
	 *            true if expression shall be resolved, false otherwise
	 * @return clone of the tree as CNode
	 * @throws ConfigException
	 *             if error occurs
	 **************************************************************************/
	public CNode getExportedTreeNode(boolean resolveExp) throws ConfigException
	{
		ConfigParser parser = new ConfigParser(new MutableNodeFactory(new TreeContext(getTreeContext())));
		parser.setUseJDom(getConfigManager().isUseJDom());
		MutableNodeImpl mellanoConfigNode = (MutableNodeImpl	) parser.newRootTree(null);
		mellanoConfigNode.getTreeContext().setPhysicalDependenceMap(getTreeContext().getPhysicalDependenceMap());

		copyTreeForExport(this, mellanoConfigNode, getPath(), resolveExp, true);

		return (CNode) mellanoConfigNode.getAllChildren().get(0);
	}

	/***************************************************************************
	 * The method copies a node from a specified node recursively.According to the
	 * boolean properties, the method will update node addresses (absolute and
	 * relative ones) and resolve expressions.
	 * 
	 * @param from
	 *            Node to copy from.
	 * @param parentTo
	 *            Node to copy to.
	 * @param exportRootPath
	 *            The root node physical path (exported node).
	 * @param resolveExp
	 *            true if expression shall be resolved, false otherwise.
	 * @param updatePath
	 *            true if paths shall be updated, false otherwise.
	 **************************************************************************/
	private MutableNode copyTreeForExport(ExpandedNode from, MutableNode parentTo, String exportRootPath,
			boolean resolveExp, boolean updatePath) throws ConfigException
	{
		// Copies one node and its subtree under parentTo; md:customize is never exported. With
		// updatePath, inheritance paths that point outside exportRootPath become absolute and are
		// marked with an md:ABSConv child of "1".
		MutableNode node = null;
		ExpandedNode parent = null;
		ExpandedNode inheritedNode = null;

		if (from.getName().equals("md:customize"))
			return null;

		if (from.getName().equals("md:inherit"))
		{
			// Handling inherit scenario
			parent = (ExpandedNode) from.getParent();
			inheritedNode = (ExpandedNode) parent.getInheritedNode();

			// A target inside the exported subtree keeps its relative path.
			if (!updatePath || ConfigUtil.getLayerPath(inheritedNode).startsWith(exportRootPath))
			{
				// do not update paths
				parentTo.setInheritFrom(from.getString());
				// no need to update the relative/absolute mapping data
			}
			else
			{
				parentTo.setInheritFrom("");
				// inherit path updated and marked according to relative/absolute mapping data
				MutableNode tempNode = (MutableNode) parentTo.getChildNode("md:inherit");
				tempNode.setValue(ConfigUtil.relativeToAbsoluteConfig(ConfigUtil.getLayerPath(parent), from
						.getString()));
				tempNode.createChildNode("md:ABSConv").setValue("1");
			}
		}
		else if (from.getName().equals("md:instance"))
		{
			// Handling instance scenario
			parent = (ExpandedNode) from.getParent();
			inheritedNode = (ExpandedNode) parent.getInheritedNode();

			if (!updatePath || ConfigUtil.getLayerPath(inheritedNode).startsWith(exportRootPath))
			{
				// do not update paths
				parentTo.setInstanceOf(from.getString());
				// no need to update the relative/absolute mapping data
			}
			else
			{
				parentTo.setInstanceOf("");
				// instance path updated and marked according to relative/absolute mapping data
				MutableNode tempNode = (MutableNode) parentTo.getChildNode("md:instance");
				tempNode.setValue(ConfigUtil.relativeToAbsoluteConfig(ConfigUtil.getLayerPath(parent), from
						.getString()));
				tempNode.createChildNode("md:ABSConv").setValue("1");
			}
		}
		else if (from.getName().equals("md:expression"))
		{
			// With resolveExp, the owner gets the evaluated string in place of the expression.
			if (resolveExp)
			{
				// do not copy expression data
				parentTo.setValue(((ExpandedNode) from.getParent()).getString());
			}
			else
			{
				// keep expression data
				parent = (ExpandedNode) from.getParent();
				// Inside selectfrom, exclude or extend, paths are taken relative to the node that
				// owns the expression.
				if (parent.getName().equals("md:selectfrom") || parent.getName().equals("md:exclude")
						|| parent.getName().equals("md:extend"))
					parent = (ExpandedNode) parent.getParent();
				node = (MutableNode) parentTo.createChildNode(from.getName());
				if (updatePath)
				{
					ConfigUtil.updatePaths(parent, from, node, exportRootPath);
				}
				else
				{
					node.setValue(((ExpandedNodeImpl) from).getValue());
				}
			}
		}
		else if (from.getName().equals("md:extend"))
		{
			// inside expression
			// handled as regular path data (update and mark if needed)
			String strExtendFrom = ((ExpandedNodeImpl) from).getValue();
			if (strExtendFrom != null || from.getAllChildren().size() != 0)
			{
				node = (MutableNode) parentTo.createChildNode("md:extend");
				String setString = strExtendFrom;
				if (updatePath)
				{
					// Only relative paths are rewritten on export; absolute ones are copied as
					// they are.
					if (ConfigUtil.isRelative(strExtendFrom))
					{
						ExpandedNode extendedNode = (ExpandedNode) from.getParent().getNode(strExtendFrom);
						if (extendedNode == null)
						{
							// resolve strExtendFrom according to exported node root
							// ! WARNING ! extendFromSting might resolve to another valid node inside reference which
							// will remain unnoticed.
							if (ConfigUtil.relativeToAbsoluteConfig(from.getParent().getPath(), strExtendFrom)
									.startsWith(exportRootPath))
								logger.warning("config_ExportExtendFromBadReferenceInsideReference",
										new Object[] { strExtendFrom, from.getPath() });
							else
							{
								logger.warning("config_ExportExtendFromBadReferenceOutSideReference",
										new Object[] { strExtendFrom, from.getPath() });
								setString = ConfigUtil.relativeToAbsoluteConfig(from.getParent().getPath(),
										strExtendFrom);
							}
						}
						else
						{
							if (!extendedNode.getPath().startsWith(exportRootPath))
							{
								logger.warning("config_ExportExtendFromOutsideReference",
										new Object[] { strExtendFrom, from.getPath() });
								setString = ConfigUtil.relativeToAbsoluteConfig(from.getParent().getPath(),
										strExtendFrom);
							}
						}
					}
				}
				node.setValue(setString);
			}

		}
		else if (from.getName().equals("md:selectfrom") || from.getName().equals("md:exclude"))
		{
			// inside expression
			// handled as regular path data (update and mark if needed)
			String strValue = ((ExpandedNodeImpl) from).getValue();
			if (strValue != null || from.getAllChildren().size() != 0)
			{
				node = (MutableNode) parentTo.createChildNode(from.getName());
				parent = (ExpandedNode) from.getParent();
				// Under md:reference, the copied node's grandparent also gets its value, handled
				// the same way.
				if (parent.getName().equals("md:reference"))
				{
					// update grand parent of from
					parent = (ExpandedNode) parent.getParent();
					MutableNode nodeParent = (MutableNode) node.getParent().getParent();
					if (updatePath)
					{
						ConfigUtil.updatePaths(parent, parent, nodeParent, exportRootPath);
					}
					else
					{
						nodeParent.setValue(((ExpandedNodeImpl) parent).getValue());
					}
				}
				if (updatePath)
				{
					ConfigUtil.updatePaths(parent, from, node, exportRootPath);
				}
				else
				{
					node.setValue(strValue);
				}
			}
		}
		else
		{
			node = (MutableNode) parentTo.createChildNode(from.getName());
			((NodeImpl) node).setID(((NodeImpl)from).getID());
			String overrideId = ((ExpandedNodeImpl)from).getOverrideID();
			if(!ConfigUtil.isEmptyString(overrideId))
			{
				((MutableNodeImpl)node).setOverrideID(overrideId);
			}
			if (from.isArrayTemplate())
			{
				node.setAsArray();
			}

			if (from.isArrayElement())
			{ // ! WARNING ! if overrideid attribute isn't set copying will fail
				((NodeImpl) node).setAsArrayElementFromCopyRaw();
			}

			if (from.getChildNode("md:expression") == null)
			{ // not expression node set value (else only the string will be set)
				if(from.getString() != null)
				{
					node.setValue(from.getString());
				}
				// An explicit empty value on a node with origins is kept as such.
				if(from.hasReflectedNode() && "".equals(from.getString()))
				{
					((NodeImpl)node).setEmptyValue();
				}
			}
		}
		Iterator childs = from.getAllChildren().iterator();
		ExpandedNode child = null;
		ExpandedNode nodeWithSamePath =	InheritanceUtils
				.findNodeWithSamePathOnPrevLayer(from);
		// When a node with the same path on a previous layer has md:inherit (or else md:instance),
		// that metadata is copied into the new node.
		if (nodeWithSamePath != null && nodeWithSamePath != from
				&& nodeWithSamePath.getAbsolutePath().endsWith(from.getPath()))
		{
			ExpandedNodeImpl inheritNode =	(ExpandedNodeImpl) nodeWithSamePath
					.getChildNode("md:inherit");	
			
			if(inheritNode == null)
			{
				inheritNode = (ExpandedNodeImpl) nodeWithSamePath.getChildNode("md:instance");
			}		
	
			if(inheritNode != null)
			{
				copyTreeForExport(inheritNode, node, exportRootPath, resolveExp, updatePath);
			}

		}
		while (childs.hasNext())
		{
			child = (ExpandedNode) childs.next();
			// md:enum children are skipped when the source's parent is an array element.
			if (!child.getName().equals("md:enum") || !from.getParent().isArrayElement())
			{
				// do not copy "internal" enum nodes created by resolve process
				copyTreeForExport(child, node, exportRootPath, resolveExp, updatePath);
			}
		}
		return node;
	}

	public void setInclude(String filePath, String nodePath, boolean customizeLocally) throws ConfigException
	{
		setInclude(filePath, nodePath, customizeLocally, false, null);
	}

	public void setInclude(String filePath, String nodePath, boolean customizeLocally, Map<String, String> pathMapping)
			throws ConfigException
	{
		setInclude(filePath, nodePath, customizeLocally, false, pathMapping);
	}

	public void setInclude(String filePath, String nodePath, boolean customizeLocally, boolean markSegmentAsDirty)
			throws ConfigException
	{
		setInclude(filePath, nodePath, customizeLocally, markSegmentAsDirty, null);
	}

	public void setInclude(String filePath, String nodePath, boolean customizeLocally, boolean markSegmentAsDirty,
			Map<String, String> pathMapping) throws ConfigException
	{
		String filePathWithoutNode = filePath;
		// adding the include file name and node path together into one string as done in XML
		if (!ConfigUtil.isEmptyString(nodePath))
		{
			// Example: file "seg.xml" with node path "/a/b" is stored as "seg.xml#/a/b".
			filePath = filePath + "#" + nodePath;
		}

		setChildValue("md:include", filePath);
		setMetadataChildValue("md:include", "md:customizelocally", Boolean
				.toString(customizeLocally));
		if (pathMapping != null)
		{
			setMetadataChildValues("md:include", "md:prefixmapping", pathMapping);
		}
		// A locally customized include is registered in the segment list under the combined path.
		if (customizeLocally)
		{
			// The segment has to be added to SegmentList of the tree context
			XMLToResource includedResource = XMLToResourceFactory.newInstance(filePathWithoutNode,
					getConfigManager(), getConfigManager().getXmlToResource());
			getTreeContext().getSegmentListRaw().addSegmentToList(filePath, this, includedResource, true);
			if (markSegmentAsDirty)
				getConfigManager().getSegmentListRaw().setDirty(this);
		}

		if (!markSegmentAsDirty)
		{
			// Origins on the same layer path whose include this one overrides are unresolved,
			// along with their dependants, and their open include state is reset.
			List<ExpandedNodeImpl> originsList = getOrigins();
			for (int i = originsList.size()-1; i >= 0; i--)
			{
				ExpandedNodeImpl originNode = originsList.get(i);
				String overridedInclude = originNode.getIncludePath();
				if (!ConfigUtil.isEmptyString(overridedInclude)
						&& ConfigUtil.getLayerPath(originNode).equals(ConfigUtil.getLayerPath(this))
						&& checkIncludeOverride(filePath, overridedInclude))
				{
					originNode.unresolveInheritance();
					originNode.resetOpenInclude();
					List<ExpandedNodeImpl> dependentsList = originNode.getDependentNodes();
					for (ExpandedNodeImpl dependent : dependentsList)
					{
						dependent.unresolveInheritance();
						dependent.resetOpenInclude();
					}
				}
			}
		}

	}

	/**
	 * Returns a copy of the list of physical children of this node, which are the
	 * nodes that can be overridden by an include.
	 * 
	 * @return the list of the nodes which can be overridden.
	 */
	public List getPotentialIncludeNodes() throws ConfigException
	{
		ArrayList list;
		// Built under the config manager's lock and returned as a copy.
		synchronized (getConfigManager())
		{
			list = new ArrayList(getAllPhysicalChildren());

		}

		return list;
	}

	/***************************************************************************
	 * The method transforms jdom tree to in memory model.
	 * */
	public void transformToInMemoryModel() throws ConfigException
	{
		// The instance flag belongs to the node that owns the instance metadata: this node itself,
		// or its parent when this is the md:instance child. It is set before the superclass
		// transforms the rest.
		if (hasMetadataRaw(ConfigConstants.MetaDataTypes.INSTANCE))
		{
			m_InheritsFromInstance = true;
		}
		else if (getName().equals("md:instance"))
		{
			((ExpandedNodeImpl) getParentPastEffRoot()).m_InheritsFromInstance = true;
		}

		super.transformToInMemoryModel();

	}

	/***************************************************************************
	 * Method dealocates the needed resources.
	 * */
	protected void destroy()
	{
		super.destroy();
		m_origins = null;
		m_explicitOrigin = null;
		m_cachedCustomizedNode = null;
		m_resolver = null;
	}

	public void setType(int value) throws ConfigException
	{

		setChildValue("md:type", ConfigUtil.convertTypeIntToString(value));

		getConfigManager().getSegmentListRaw().setDirty(this);
	}

	/***************************************************************************
	 * Add also the order constraints held by the 'from' node to this node
	 * under by it's new parent
	 * */
	public void copyNodeMembers(NodeImpl copyFrom)
	{
		// The copied node's order constraints are added raw, so the copy keeps the same child
		// order.
		super.copyNodeMembers(copyFrom);
		// Add constraints from the copied to node
		for (OrderConstraintList.OrderConstraint cons : copyFrom.getOrderConstraints().getConstraints())
		{
			getOrderConstraints().addConstraintRaw(cons.getOrderType(), cons.getFirstOperand(), cons.getSecondOperand());
		}
	}

	public String asXMLstr(final String encoding) throws ConfigException
	{
		ExpandedNode exportedNode = (ExpandedNode) getExportedTreeNode(false);
		ByteArrayOutputStream xmlout = new ByteArrayOutputStream();

		XMLToOutputStreamResource resource = new XMLToOutputStreamResource(xmlout);
		resource.saveXML(exportedNode);
		String xmlstr = null;

		try
		{
			xmlstr = xmlout.toString(encoding);
		}
		catch (UnsupportedEncodingException e)
		{
			// take default encoding
			xmlstr = xmlout.toString();
		}

		return xmlstr;
	}

	/**
	 * Returns the dependence map of the tree context, or null if none exists.
	 * @return the dependence map or null
	 */
	public DependenceMap getDependenceMap() 
	{
		return getTreeContext().getDependenceMap(false);
	}

	/**
	 * Returns the dependence map of the tree context, created if the dependencies mode
	 * is on, with its current layer set to the layer of this node.
	 * @return the dependence map or null
	 */
	public DependenceMap createDependenceMap() throws ConfigException
	{
		DependenceMap map = getTreeContext().getDependenceMap(getConfigManager().isDependenciesMode());
		int currentLayer = getLayerRepresentation();
		// A layer of -1 means none has been resolved, and the map's current layer is left
		// unchanged.
		if(map != null && currentLayer != -1)
			map.setCurrentLayer(currentLayer);
		return  map;
		
	}
	private boolean hasPhysicalChild() throws ConfigException
	{
		List children = getAllChildren();

		for (Iterator iter = children.iterator(); iter.hasNext();)
		{
			ExpandedNodeImpl child = (ExpandedNodeImpl) iter.next();
			if (!child.m_virtual)
				return true;
		}

		return false;

	}

	/***************************************************************************
	 * Returns whether this node is physical, meaning that it defined in the raw model
	 * 
	 * @return true if this node is physical, false if virtual.
	 *************************************************************************/
	public boolean isPhysical()
	{
		if (m_virtual)
			return false;
		else
			return true;
	}

	/***************************************************************************
	 * Returns whether this node is virtual, meaning that it isn't defined in the raw model
	 * 
	 * @return true if this node is virtual, false if physical.
	 *************************************************************************/
	public boolean isVirtual()
	{
		return m_virtual;
	}

	/***************************************************************************
	 * The method checks whether the node is implicit instance, this means that there is a node that
	 * instantiates that node by this node (dependants). For explicit instances the method returns
	 * the given allowExplicitInstance value.
	 * 
	 * @return boolean value that indicates whther or not the node is implicit instance.
	 **************************************************************************/
	public boolean isImplicitInstance(boolean allowExplicitInstance) throws ConfigException
	{
		// The result is cached in m_isInstance until cleanIsInstanceFlags clears it. An explicit
		// instance answers allowExplicitInstance on every call, because that answer depends on the
		// argument. A node is an implicit instance when its parent is an array element or any
		// instance, or when an origin other than itself is one.
		if(m_isInstance == null)
		{

			ExpandedNode parent = (ExpandedNode) getParent();
			if (getInstantiatedNodePath() != null)
			{
				m_isInstance = Boolean.TRUE;
				return allowExplicitInstance;
			}
			else if(parent != null && (parent.isArrayElement() || parent.isImplicitInstance(true)))
			{
				m_isInstance = Boolean.TRUE;
				return true;
			}
			else
			{
				List reflectedNodes = getReflectedNode();
				if(reflectedNodes != null)
				{
					/*NOTE:
					 * Starting from i=1 as the first element of the
					 * reflectedNodes list is this node itself; only the
					 * origins from the layers before this node are checked.
					 */
					for(int i = 1; i < reflectedNodes.size(); i++)
					{
						ExpandedNode reflected = (ExpandedNode) reflectedNodes.get(i);
						if(reflected.isImplicitInstance(true))
						{
							m_isInstance = Boolean.TRUE;
							return true;
						}
					}
				}
			}
			m_isInstance = Boolean.FALSE;
			return false;
		}
		else
		{
			if(getInstantiatedNodePath() != null)
			{
				// explicit instance is always resolved
				return allowExplicitInstance;
			}
			else
			{
				return m_isInstance.booleanValue();
			}

		}
	}

	/***************************************************************************
	 * The method checks whether the node inherits from an instance or is contained
	 * in an explicit instance, ignoring array elements.
	 * 
	 * @return boolean value that indicates whther or not the node is an instance.
	 **************************************************************************/
	private boolean isImplicitInstanceIgnoreArrayElements() throws ConfigException
	{
		ExpandedNode parent = (ExpandedNode) getParent();

		if (m_InheritsFromInstance)
		{
			if (getInstantiatedNodePath() != null)
				return true;
			else
				return true;
		}

		// we only consider close parent when a parent implicit instance is found
		if (parent != null)
		{
			if (parent.getInstantiatedNodePath() != null)
				return true;

			if (((ExpandedNodeImpl) parent).isImplicitInstanceIgnoreArrayElements())
				return true;
		}

		// NOT instance and not contained in instance at first place
		return false;
	}

	/***************************************************************************
	 * The method checks whether the node is implicit instance (excluding array elements),
	 * this means that there is a node that instantiates the closest parent chain of the node.
	 * This method is relevant for Merge only.
	 * 
	 * @return boolean value that indicates whther or not the node is implicit instance
	 **************************************************************************/
	public boolean isImplicitInstanceExcludeElements() throws ConfigException
	{
		// Cached on first call. Array elements and nodes with an array template child never count.
		// A node flagged as inheriting from an instance counts only when it has no inheritance
		// metadata of its own; otherwise the parent decides.
		if (m_ignoreDependecies == null)
		{
			if (isArrayElement())
			{
				m_ignoreDependecies = Boolean.FALSE;
			}
			else if (hasArrayChild())
			{
				m_ignoreDependecies = Boolean.FALSE;
			}
			else
			{
				ExpandedNode parent = (ExpandedNode) getParent();

				if (m_InheritsFromInstance)
				{
					if (getInheritancePathMDNode() != null)
						m_ignoreDependecies = Boolean.FALSE;
					else
						m_ignoreDependecies = Boolean.TRUE;
				}
				// we only consider close parent when a parent implicit instance is found
				else if (parent != null)
				{
					if (parent.getInstantiatedNodePath() != null)
						m_ignoreDependecies = Boolean.TRUE;

					else if (((ExpandedNodeImpl) parent).isImplicitInstanceIgnoreArrayElements())
						m_ignoreDependecies = Boolean.TRUE;
					else
						m_ignoreDependecies = Boolean.FALSE;
				}
				else
					// NOT instance and not contained in instance at first place
					m_ignoreDependecies = Boolean.FALSE;
			}
		}
		return m_ignoreDependecies;
	}

	/***************************************************************************
	 * The method checks whether or not a node has child which is array template.
	 * 
	 * @return boolean value that indicates whther or not the node has child which is
	 *         array template.
	 **************************************************************************/
	private boolean hasArrayChild() throws ConfigException
	{
		List children = getAllChildren();

		for (Iterator iter = children.iterator(); iter.hasNext();)
		{
			CNode child = (CNode) iter.next();

			if (child.isArrayTemplate())
				return true;
		}

		return false;
	}

	/**
	 * The method checks whether this node is a child of instance.
	 * 
	 * @param checkArrayOnParent
	 *            - indicates whether array elements count as instances when checking the parents.
	 * @param checkArray
	 *            - indicates whether this node counts as instance when it is an array element.
	 * */
	protected boolean isChildOfInstance(boolean checkArrayOnParent, boolean checkArray) throws ConfigException
	{
		if (getInstantiatedNodePath() != null)
		{
			return true;
		}
		else if ((checkArray && isArrayElement()))
		{
			return true;
		}
		else
		{
			ExpandedNodeImpl parent = (ExpandedNodeImpl) getParentPastEffRoot();

			if (parent != null)
			{
				if (checkArrayOnParent)
					return parent.isChildOfInstance(true, true);
				else
					return parent.isChildOfInstance(false, false);
			}
			else
			{
				return false;
			}
		}
	}

	public List getAffectedNodes() throws ConfigException
	{
		// Dependants of this node, excluding itself and any on a lower layer.
		List dependants = getDependenceMap().getDependants(this);
		ArrayList res = new ArrayList(dependants);
		res.remove(this);
		int i = 0;
		int myLayer = getLayerRepresentation();
		while (i < res.size())
		{
			if (((ExpandedNodeImpl) res.get(i)).getLayerRepresentation() < myLayer)
			{
				res.remove(i);
			}
			else
				i++;
		}
		return res;
	}

	/** Get all the children of this node physical and include the virtual includes children. */
	public List getAllPhysicalChildren() throws ConfigException
	{
		List phisicalChilds = new ArrayList();
		List childs = getAllChildrenRawWithInclude();

		if (childs != null)
		{
			Iterator iter = childs.iterator();
			ExpandedNode child = null;
			while (iter.hasNext())
			{
				child = (ExpandedNode) iter.next();
				if (child.isPhysical())
				{
					phisicalChilds.add(child);
				}
			}
		}

		return phisicalChilds;
	}

	/** Get all the children of this node physical + with virtualRemoved and include the virtual includes children. */
	public List getAllPhysicalChildrenWithRemoved() throws ConfigException
	{
		List phisicalChilds = new ArrayList();
		List childs = getAllChildrenRawWithInclude();

		if (childs != null)
		{
			Iterator iter = childs.iterator();
			ExpandedNode child = null;
			while (iter.hasNext())
			{
				child = (ExpandedNode) iter.next();
				if (child.isPhysical() || child.isRemovedArrayElement())
				{
					phisicalChilds.add(child);
				}
			}
		}

		return phisicalChilds;
	}

	/***************************************************************************
	 * Gets the children of this node including the virtual include
	 * children. When there is a prime representative - those of its order
	 * rules are preferred.
	 **************************************************************************/
	private List getOrderedPhysicalChildren() throws ConfigException
	{
		List physicalChilds = new ArrayList();
		List childs = getAllChildrenRawWithInclude();

		if (childs != null)
		{
			// Each array template is listed once, right before the first physical node of its
			// name, and a physical template met later is skipped. A template met before any
			// element is listed in its own place.
			HashMap templateMap = createTemplateMap();

			Iterator iter = childs.iterator();
			ExpandedNode child = null;
			while (iter.hasNext())
			{
				child = (ExpandedNode) iter.next();
				if (child.isPhysical())
				{
					Object[] templateData = (Object[]) templateMap.get(child.getName());

					if (templateData != null)
					{
						if (templateData[1].equals(Boolean.TRUE))
						{
							if (child.isArrayTemplate())
							{
								continue;
							}
						}
						else
						{
							if (!child.isArrayTemplate())
								physicalChilds.add(templateData[0]);

							templateData[1] = Boolean.TRUE;
						}
					}
					physicalChilds.add(child);
				}
			}
		}
		return physicalChilds;
	}

	/***************************************************************************
	 * Creates array template map. The key indicates template name. The value
	 * includes array of objects with the following structure[array
	 * template][boolean] The boolean indicates whether or not the node was added to list upon
	 * merging the children.
	 **************************************************************************/
	private HashMap createTemplateMap() throws ConfigException
	{
		HashMap map = new HashMap();
		Iterator iter = getRawArrayTemplateChildren().iterator();

		while (iter.hasNext())
		{
			CNode template = (CNode) iter.next();
			map.put(template.getName(), new Object[] { template, Boolean.FALSE });
		}

		return map;
	}

	public boolean hasWritePermissions() throws ConfigException
	{
		// Never returns false; a node that can't be saved raises NoWritePermissionsException.
		if(!canSaveNodeToSegment())
		{
			throw new NoWritePermissionsException(logger.format("config_SegmentNoWritePermissions", getPath(), getNodeSegment()));
		}
		return true;
	}
	
	public boolean canSaveNodeToSegment() throws ConfigException
	{
		NodeImpl parentWithInclude = (NodeImpl) getParentWithInclude();
		if (!parentWithInclude.canCustomizeLocally())
		{
			return false;
		}

		XMLToResource resource = null;
		String segment = parentWithInclude.getNodeSegment();
		XMLToResource rootResource = getConfigManager().getXmlToResource();
		// No segment, or the root file's URL, means the root resource.
		if (segment == null || segment.equals(rootResource.getXMLURL().toString()))
		{
			resource = rootResource;

		}
		else
		{
			resource = getConfigManager().getSegmentListRaw().getResource(this);
		}

		if (resource == null)
		{
			return false;
		}

		if (resource.canSaveURL())
		{
			return true;
		}

		return false;
	}

	/***************************************************************************
	 * The Method gets the prime node of the chain. e
	 * 
	 * @return the prime node or null if non exists.
	 **************************************************************************/
	public CNode getPrimeNode() throws ConfigException
	{
		ExpandedNode primeNode = null;
		initChildren();

		// Scans from the last origin. An array node without override id is its own prime; with
		// one, the prime is the origin whose ID equals it.
		for (int i = m_origins.size() - 1; i >= 0; i--)
		{
			primeNode = (ExpandedNode) m_origins.get(i);
			if (getName().equals(primeNode.getName()))
			{
				if (isArrayTemplate() || isArrayElement())
				{
					if (getOverrideID() == null)
					{
						return this;
					}
					else if (((ExpandedNodeImpl) primeNode).getID().equals(getOverrideID()))
					{
						return primeNode;
					}
				}
				else
				{
					return primeNode;
				}
			}
		}
		return null;
	}

	/***************************************************************************
	 * The Method gets the first origin of this node that has a raw value.
	 * 
	 * @return the origin node or null if non exists.
	 **************************************************************************/
	public CNode getOriginParamterValue()
	{
		ExpandedNode originNode = null;
		for (int i = 0; i < m_origins.size(); i++)
		{
			originNode = (ExpandedNode) m_origins.get(i);
			String originValue = originNode.getValueRaw();
			if(originValue !=null)
			{
				return originNode ;
			}
		}
		return null;
	}

	/***************************************************************************
	 * The Method gets the closest node of this node, if the current node has no closest node the
	 * method returns null.
	 * 
	 * @return The closest node or null if there isn't.
	 **************************************************************************/
	public CNode getClosestNode()
	{
		// The closest node is the second origin; the first is taken as this node.
		if (m_origins.size() > 1)
			return (CNode) m_origins.get(1);
		else
			return null;
	}

	/***************************************************************************
	 * Checks if the origins of this node has been resolved.
	 * 
	 * @return boolean value that indicates whether or not the origins has
	 *         already been resolved.
	 **************************************************************************/
	public boolean isOriginsResolved()
	{
		return m_originsResolved;
	}

	/***************************************************************************
	 * Checks if the children of this node has been resolved.
	 * 
	 * @return boolean value that indicates whether or not the children has
	 *         already been resolved.
	 **************************************************************************/
	public boolean areChildrenResolved()
	{
		return m_childrenResolved;
	}

	/***************************************************************************
	 * This method removes the origins of the metadata nodes in the subtree to
	 * save memory space.
	 * */
	public void removeOrigins() throws ConfigException
	{
		// Only metadata nodes drop their origins; the walk still covers every child.
		if(isMetadata())
			m_origins = null;
		
		List children = getAllChildren();
		for(Iterator iter = children.iterator(); iter.hasNext();)
		{
			ExpandedNodeImpl child = (ExpandedNodeImpl) iter.next();
			child.removeOrigins();
		}
	}
}
