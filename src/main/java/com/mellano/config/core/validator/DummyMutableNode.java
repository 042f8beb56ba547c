/*
 * Keeps a whole node tree in memory: each node stores its own value in m_value and its children in
 * m_children, and createChildNode always adds another DummyMutableNode, so a tree grown from one
 * of these stays in memory. Metadata such as array, hidden, mandatory, enum, range and validation
 * settings is stored as ordinary child nodes whose names start with "md:". It is written through
 * setChildValue and read back through the static getChildString and getChildBoolean helpers.
 * getString evaluates an md:expression child with ConfigXPathEng and falls back to the raw value.
 * A few queries delegate to originalNode when one was supplied, and many other operations throw
 * UnsupportedOperationException.
 */
package com.mellano.config.core.validator;

import com.mellano.config.AbstractNode;
import com.mellano.config.CNode;
import com.mellano.config.ConfigManager;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.ExpandedNode;
import com.mellano.config.core.model.MutableNode;
import com.mellano.config.core.model.NodeImpl;
import com.mellano.config.core.model.Range;
import com.mellano.config.core.model.XMLToResource;
import com.mellano.config.core.model.metadata.IMetaData;
import com.mellano.config.core.model.xpath.ConfigXPathEng;
import com.mellano.config.core.util.ConfigConstants;
import com.mellano.config.core.util.ConfigUtil;
import com.mellano.config.core.util.ResetHandler;
import com.mellano.config.core.util.custom.attributes.CustomAttributesHandler;
import com.mellano.config.core.util.ordering.OrderConstraintList;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A mutable node that keeps its own value and children in memory, so changes made to it
 * are not applied to an underlying node. An optional original node is consulted by a few
 * queries only.
 */
public class DummyMutableNode extends AbstractNode implements MutableNode
{	
	/**
	 * Holds every child in insertion order, including md: metadata nodes and array templates.
	 * getChildren filters those out, but getAllChildren and getAllPhysicalChildren hand back this
	 * list itself, so changes made through their result change this node.
	 */
	private List		m_children;
	/**
	 * Raw value, null until setValue or setEmptyValue is called; getString may return an
	 * expression result instead.
	 */
	private String		m_value;
	private String		m_name;
	/**
	 * Parent link. remove sets it to null for nodes that are not array elements, after which
	 * getPath returns only the name and getConfigManager returns null.
	 */
	private CNode		m_parent;
	/**
	 * Set through setID; getChildByID and getSourceId read it.
	 */
	private String 		m_ID;
	/**
	 * Set through addOverrideID. getSourceId prefers it over m_ID when it is non-empty.
	 */
	private String 		m_overrideID;
	/**
	 * Set by remove when the removed node was an array element; such a node keeps its parent link
	 * instead.
	 */
	private boolean		m_removedArrayElement;
	
	/**
	 * Only the two constructors that take a MutableNode set this; setters never write to it.
	 */
	private MutableNode originalNode;
	
	/**
	 * Starts with no children and a null value. It does not add itself to the parent's child list;
	 * createChildNode does that after constructing the child.
	 */
	public DummyMutableNode(String name, CNode parent)
	{
		m_children = new ArrayList();
		m_value = null;
		m_name = name;
		m_parent = parent;
	}
	
	/**
	 * Takes only the name and parent from originalNode; its value and children are not carried
	 * over, so the new node starts empty.
	 */
	public DummyMutableNode(MutableNode originalNode) throws ConfigException
	{
		this(originalNode.getName(), originalNode.getParent());
		
		this.originalNode = originalNode;
	}
	
	/**
	 * Same as the copy constructor, except that the name and parent are given explicitly and need
	 * not match originalNode.
	 */
	public DummyMutableNode(String name, CNode parent, MutableNode originalNode) throws ConfigException
	{
		this(name, parent);
		
		this.originalNode = originalNode;
	}

	/**
	 * Stores the value without any check and always reports success; getString may still return
	 * something else when an md:expression child exists.
	 */
	@Override
	public boolean setValue(String value) throws ConfigException 
	{
		m_value = value;
		return true;
	}

	/**
	 * Reads the md:isattribute child and defaults to false when it is missing.
	 */
	@Override
	public boolean isAttribute()
	{
		return getChildBoolean(this, "md:isattribute", false);
	}

	/**
	 * Linear scan over all children, metadata and array templates included. It returns the first
	 * child whose name matches, or null when none does, so later siblings with the same name are
	 * never returned.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public CNode getChildNode(String name) throws ConfigException 
	{
		Iterator iter = m_children.iterator();
		while (iter.hasNext())
		{
			CNode child = (CNode) iter.next();
			if (child.getName().equals(name))
			{
				return child;
			}
		}
		return null;
	}

	/**
	 * Builds a new list on each call that leaves out metadata children (as ConfigUtil.isMetadata
	 * decides) and array templates. Every child is cast to MutableNode, so each entry in
	 * m_children must be one.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public List getChildren() throws ConfigException 
	{
		List realChildren = new ArrayList();
		Iterator iter = m_children.iterator();
		while (iter.hasNext())
		{
			MutableNode child = (MutableNode) iter.next();
			if (!ConfigUtil.isMetadata(child) && !child.isArrayTemplate())
			{
				realChildren.add(child);
			}
		}
		return realChildren;
	}

	/**
	 * Unlike the no-argument form, metadata children are kept here and only array templates are
	 * dropped. That is why getArrayElements("md:validation") can return validation entries through
	 * this method.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public List getChildren(String name) throws ConfigException
	{
		ArrayList childs = new ArrayList();
		Iterator iter = getAllChildren().iterator();
		while (iter.hasNext())
		{
			CNode child = (CNode) iter.next();
			if (child.getName().equals(name) && !((MutableNode)child).isArrayTemplate())
			{
				childs.add(child);
			}
		}
		return childs;
	}

	/**
	 * A dummy node never acts as an effective root, so getParentPastEffRoot can simply return the
	 * parent.
	 */
	@Override
	public boolean isEffectiveRoot() 
	{
		return false;
	}

	@Override
	public String getName() 
	{
		return m_name;
	}

	/**
	 * Always throws, since this node cannot be made an effective root.
	 */
	@Override
	public void setNodeAsEffectiveRoot() 
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public String getValueRaw() 
	{
		return m_value;
	}

	@Override
	public CNode getParent() 
	{
		return m_parent;
	}

	/**
	 * Always true; setPhysical ignores its argument, so this never changes.
	 */
	@Override
	public boolean isPhysical()
	{
		return true;
	}

	/**
	 * Built recursively with no leading slash for a root. For example, root "a" with child "b"
	 * gives "a/b", while getUniquePath gives "/b" for the same child.
	 */
	@Override
	public String getPath() 
	{
		if (getParent() == null)
		{
			return getName();
		}
		else
		{
			return getParent().getPath() + "/" + getName();
		}
	}

	/**
	 * The root maps to "/". The equals("/") test stops a double slash: child "b" of the root gives
	 * "/b", not "//b", and its child "c" gives "/b/c". The parent is cast to MutableNode, so a
	 * parent of another type throws ClassCastException.
	 */
	@Override
	public String getUniquePath() throws ConfigException
	{
		String path = null;
		MutableNode parent = (MutableNode) getParent();
		if (parent == null)
		{
			path = "/";
		} 
		else
		{
			path = parent.getUniquePath();
			if (!path.equals("/"))
				path += "/";
			path += getUniqueName();
		}
		return path;
	}

	/**
	 * Just the name, with no index, so same-named array elements share one unique path.
	 */
	@Override
	public String getUniqueName() throws ConfigException 
	{
		return getName();
	}

	/**
	 * Skips every DummyMutableNode ancestor and asks the first ancestor of another type for the
	 * root. If all ancestors are dummies, or there are none, it throws
	 * UnsupportedOperationException.
	 */
	@Override
	public CNode getRoot() throws ConfigException 
	{
		CNode node = getNonDummyParent();
		if (node != null)
		{
			return node.getRoot();
		}
		else
		{
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Starts from the raw value and only replaces it when md:expression holds a non-empty string
	 * that evaluates. The evaluation runs relative to this node.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public String getString() throws ConfigException 
	{
		String expressionValue = m_value;
		MutableNode expressionNode = (MutableNode) getChildNode("md:expression");
		if (expressionNode != null) 
		{
			String strExpression = expressionNode.getString();
			if (strExpression != null && !strExpression.equals("")) 
			{
				try 
				{
					Object result = null;
					// The result is converted by type: a String is used as is, a node result keeps
					// the raw value, and any other object becomes its toString text, so a number
					// result such as 3.0 yields "3.0".
					result = ConfigXPathEng.evaluateXPath(this, strExpression);
					if(result == null)
					{
						expressionValue = m_value;
					}
					else if (result instanceof List) {
						result = ((List) result).get(0);
					}
					if (result instanceof String)
					{
						expressionValue = (String) result;
					}
					else if (result instanceof CNode)
					{
						expressionValue = m_value;
					}
					else
					{
						expressionValue = result.toString();
					}
				} 
				catch (Exception e)
				{
					// Could not evaluate expression
					expressionValue = m_value;
				}
			}
		}

		return expressionValue;
	}

	@Override
	public String asXMLstr(String encoding) throws ConfigException 
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public String getAbsolutePath() 
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Writes md:include, the same child that setInclude(String) writes.
	 */
	@Override
	public void setNodeAsSegment(String relPathInSources) throws ConfigException 
	{
		setChildValue("md:include", relPathInSources);
	}

	/**
	 * The parent must be an ExpandedNode, or the cast throws. This node counts as an element when
	 * it is not a template itself and the parent reports an array template under the same name.
	 * For example, with siblings "row" (md:isarray=true) followed by "row", only the second is an
	 * element.
	 */
	@Override
	public boolean isArrayElement() throws ConfigException 
	{
		ExpandedNode parent = (ExpandedNode) getParent();
		if (parent == null)
		{
			return false;
		}
		if (isArrayTemplate())
		{
			return false;
		}
		
		CNode template = parent.getArrayTemplate(getName());
		if (template == null)
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * Only the first child with the given name decides the result: if that child is not a
	 * template, null is returned even when a later sibling is one. A template must therefore come
	 * before its elements in the child list, which addArrayTemplate gives when it is called before
	 * any element is created.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public CNode getArrayTemplate(String name) throws ConfigException
	{
		List allChildren = getAllChildren();
		Iterator iter = allChildren.iterator();
		while (iter.hasNext())
		{
			ExpandedNode child = (ExpandedNode) iter.next();
			if (child.getName().equals(name))
			{
				if (!child.isArrayTemplate())
				{
					return null;
				}
				else
				{
					return child;
				}
			}
		}
		return null;
	}

	/**
	 * True only when an md:isarray child exists and reads as true; otherwise false.
	 */
	@Override
	public boolean isArrayTemplate()
	{
		
		boolean isarray = getChildBoolean(this, "md:isarray", false);
		if (!isarray)
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * Returns a view of the parent's same-named children that skips the first entry: get(i) reads
	 * entry i+1 and size is one less. The list is fetched once, when this method is called. If the
	 * parent returns an empty list, size() reports -1.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public List getArrayTemplateChildren() throws ConfigException {
		String name = getName();
		ExpandedNode parent = (ExpandedNode) getParent();
		// The parent must be an ExpandedNode and must not be null; a detached node fails here.
		final List list = parent.getChildren(name);
		return new AbstractList()
		{

			@Override
			public Object get(int index) 
			{
				return list.get(index + 1);
			}

			@Override
			public int size() 
			{
				return list.size() - 1;
			}

		};
	}

	/**
	 * Stored as the string "true" through the boolean overload of setChildValue.
	 */
	@Override
	public void setAsArray() throws ConfigException 
	{
		setChildValue("md:isarray", true);
	}

	/**
	 * True when getNode finds an md:childtemplate node; getNode is inherited from AbstractNode.
	 */
	@Override
	public boolean isChildTemplate() throws ConfigException
	{
		CNode node = getNode("md:childtemplate");
		return node != null;
	}

	/**
	 * Reads the same md:childtemplate lookup with no null check, so call isChildTemplate first.
	 */
	@Override
	public List getChildTemplateChildren() throws ConfigException
	{
		return getNode("md:childtemplate").getChildren();
	}

	@Override
	public String getChildTemplateDisplayName(MutableNode parentNode) throws ConfigException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public MutableNode getChildTemplateExtend() throws ConfigException 
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public String getChildTemplateExtendPath() throws ConfigException 
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isChildTemplateInstance() throws ConfigException 
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Converts the flag with String.valueOf, so the child holds "true" or "false".
	 */
	boolean setChildValue(String nodeName, boolean value)
	throws ConfigException
	{
		return setChildValue(nodeName, String.valueOf(value));
	}

	/**
	 * Find-or-create: if a child with this name exists, the first one is reused, so repeated calls
	 * do not pile up duplicates. The result is whatever the child's setValue returns, which is
	 * always true for a dummy child.
	 */
	@Override
	public boolean setChildValue(String nodeName, String value) throws ConfigException
	{
		CNode node = getChildNode(nodeName);
		if (node == null)
		{
			node = createChildNode(nodeName);
		}
		if (node.setValue(value))
			return true;
		return false;
	}

	@Override
	public void setComment(String value) throws ConfigException 
	{
		setChildValue("md:comment", value);
	}

	@Override
	public boolean isCustomizable() throws ConfigException 
	{
		// Defaults to true when no md:iscust child exists; this differs from the other flags,
		// which default to false.
		return getChildBoolean(this, "md:iscust", true);
	}

	/**
	 * Walks from this node up through its parents, and the nearest node with an md:iscust child
	 * decides. Reaching a node that is not an ExpandedNode returns false, and running out of
	 * parents returns true. For example, with no flag here and md:iscust=false on the parent, the
	 * result is false.
	 */
	@Override
	public boolean isCustomizableCheck() throws ConfigException
	{
		CNode node = this;
		while (node != null)
		{
			if (!(node instanceof ExpandedNode))
			{
				return false;
			}
			CNode isCust = node.getChildNode("md:iscust");
			if (isCust != null)
			{
				if (isCust.getBoolean())
				{
					return true;
				}
				else
				{
					return false;
				}
			}
			node = node.getParent();
		}
		return true;
	}

	@Override
	public void setCustomize(boolean val) throws ConfigException 
	{
		setChildValue("md:iscust", val);
	}

	@Override
	public void setDescription(String value) throws ConfigException 
	{
		setChildValue("md:description", value);
	}

	@Override
	public void setDisplay(String value) throws ConfigException 
	{
		setChildValue("md:display", value);
	}

	@Override
	public String getDisplay() throws ConfigException 
	{
		// Returns null when no md:display child exists or its value is null.
		return getChildString(this, "md:display", null);
	}

	/**
	 * Rows come from the md:enum node's getChildren, so its row template and any metadata are left
	 * out. Without md:enum the shared immutable empty list is returned, so callers must not add to
	 * it.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public List getEnum() throws ConfigException
	{
		ExpandedNode enumNode = (ExpandedNode) getChildNode("md:enum");
		if (enumNode == null)
		{
			return Collections.EMPTY_LIST;
		}
		return enumNode.getChildren();
	}

	@Override
	public boolean isEnum() throws ConfigException 
	{
		if (getChildNode("md:enum") == null)
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * Returns the desc of the first row whose val equals the argument, or the val itself when that
	 * row has no desc. For example, a row with val "1" and no desc gives "1". It returns null when
	 * no row matches or the enum cannot be read, and the argument must not be null.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public String getEnumDescByValue(String value)
	{
		List list;
		try
		{
			list = getEnum();
		} catch (ConfigException e)
		{
			return null;
		}
		Iterator iter = list.iterator();
		while (iter.hasNext())
		{
			CNode row = (CNode) iter.next();
			String val = getChildString(row, "val", null);
			if (value.equals(val))
			{
				return getChildString(row, "desc", val);
			}
		}
		return null;
	}

	/**
	 * Rows without a desc are matched on their val, and rows with a desc are matched on the desc
	 * alone. For example, a row {val "1", desc "One"} maps "One" to "1", but "1" does not match
	 * that row.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public String getEnumValueByDesc(String desc)
	{
		List list;
		try
		{
			list = getEnum();
		} catch (ConfigException e)
		{
			return null;
		}
		Iterator iter = list.iterator();
		while (iter.hasNext())
		{
			CNode row = (CNode) iter.next();
			String descr = getChildString(row, "desc", null);
			if (descr == null)
			{
				String val = getChildString(row, "val", null);
				if (desc.equals(val))
				{
					return val;
				}
			}
			else if (desc.equals(descr))
			{
				return getChildString(row, "val", null);
			}
		}
		return null;
	}

	/**
	 * The old rows are read before md:enum is created and its row template is ensured, so the list
	 * passed on holds only the rows that existed before. ConfigUtil.setArrayElements then applies
	 * the new values under the inner names val and desc.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void setEnumValues(List vv)
	throws ConfigException
	{
		final String[] innerChild = {"val", "desc"};
		List oldEnums = getEnum();
		MutableNode enumNode = null; 
		if(isEnum())
		{
			enumNode = (MutableNode) getChildNode("md:enum");
		}
		else
		{
			enumNode = (MutableNode) createChildNode("md:enum");
		}
		addEnumRowTemplate(enumNode);
		
		ConfigUtil.setArrayElements(enumNode, vv, "md:enum", innerChild, oldEnums, false);
	}

	/**
	 * Adds a template only when md:enum has no child named "row" at all. If a plain row already
	 * exists, for instance one added before any template, no template is created.
	 */
	@Override
	public void addEnumRowTemplate(MutableNode enumNode) throws ConfigException
	{
		MutableNode enumTempalte = (MutableNode)enumNode.getChildNode("row");
		if(enumTempalte == null)
		{
			addArrayTemplate(enumNode, "row", new String[]
			                                             {
					"val", 
					"desc" 
			                                             });
		}
	}

	/**
	 * Does nothing when the holder already reports a template of that name, which follows
	 * getArrayTemplate's first-match rule. Otherwise it appends a node flagged md:isarray that
	 * holds one child for each inner name.
	 */
	private static void addArrayTemplate(MutableNode holderNode, String arrayNodeName, String[] innerChilds)
	throws ConfigException 
	{
		if(holderNode.getArrayTemplate(arrayNodeName) != null)
		{
			return;
		}
		MutableNode parentNode = (MutableNode) holderNode.createChildNode(arrayNodeName);
		parentNode.setAsArray();
		for (int i = 0; i < innerChilds.length; i++) 
		{
			String child = innerChilds[i];
			MutableNode childNode = (MutableNode) parentNode.createChildNode(child);
			// Each template child gets an empty string rather than staying null.
			childNode.setValue("");
		}
	}

	@Override
	public void setExpression(String exp) throws ConfigException 
	{
		setChildValue("md:expression", exp);
	}

	@Override
	public String getExpression() throws ConfigException 
	{
		return getChildString(this, "md:expression", null);
	}

	@Override
	public boolean isGroup() 
	{
		return getChildBoolean(this, "md:isgroup", false);
	}

	@Override
	public void setHidden(boolean val) throws ConfigException 
	{
		setChildValue("md:ishidden", val);
	}

	@Override
	public boolean isHidden() throws ConfigException 
	{
		return getChildBoolean(this, "md:ishidden", false);
	}

	/**
	 * A true answer from originalNode wins at once. Otherwise the node is an implicit instance
	 * when its parent has an md:instance path or is an array element, or when the parent is an
	 * implicit instance itself, checked up the chain. A node with no parent gives false.
	 */
	@Override
	public boolean isImplicitInstance(boolean allowExplicitInstance) throws ConfigException
	{
		if(originalNode != null && originalNode.isImplicitInstance(allowExplicitInstance))
		{
			return true;
		}
		
		ExpandedNode parent = (ExpandedNode) getParent();
		if (parent != null) 
		{
			if (parent.getInstantiatedNodePath() != null
					|| parent.isArrayElement()) 
			{
				return true;
			}

			return parent.isImplicitInstance(allowExplicitInstance);
		}

		return false;
	}

	public void setInclude(String filePath) throws ConfigException 
	{
		// Same child as setNodeAsSegment writes; getIncludePath reads it back, and returns null
		// when it is absent.
		setChildValue("md:include", filePath);
	}

	@Override
	public String getIncludePath()
	{
		return getChildString(this, "md:include", null);
	}

	@Override
	public void setInheritFrom(String value) throws ConfigException 
	{
		setChildValue("md:inherit", value);
	}

	@Override
	public void setInstanceOf(String value) throws ConfigException 
	{
		setChildValue("md:instance", value);
	}

	@Override
	public void setCustomizedFrom(String filePath) throws ConfigException
	{
		setChildValue("md:customize", filePath);
	}

	@Override
	public void setIsGroup(boolean val) throws ConfigException 
	{
		setChildValue("md:isgroup", val);
	}

	@Override
	public void setMandatory(boolean val) throws ConfigException 
	{
		setChildValue("md:ismandatory", val);
	}

	@Override
	public boolean isMandatory() throws ConfigException 
	{
		return getChildBoolean(this, "md:ismandatory", false);
	}

	@Override
	public boolean isMetadata() 
	{
		// Decided by the "md:" name prefix alone; getChildren filters with ConfigUtil.isMetadata
		// instead.
		if (getName().startsWith("md:"))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	@Override
	public CNode getNodePastEffRoot(String xPathExpression) throws ConfigException 
	{
		// Resolves the XPath from this node through ConfigXPathEng, so the effective-root limit
		// does not apply.
		return ConfigXPathEng.selectNodePastEffRoot(this, xPathExpression);
	}

	/**
	 * Counts the enum rows, template excluded; it returns 0 when there is no md:enum or reading it
	 * fails.
	 */
	@Override
	public int getNumberOfValidValues() 
	{
		try
		{
			return getEnum().size();
		} catch (ConfigException e)
		{
			return 0;
		}
	}

	@Override
	public CNode getParentPastEffRoot() 
	{
		// A dummy is never an effective root, so the plain parent is returned.
		return getParent();
	}

	/**
	 * Only checks that an md:proxy child exists; getProxyChildren and getProxyDisplayName return
	 * null either way.
	 */
	@Override
	public boolean isProxy() throws ConfigException 
	{
		if (getChildNode("md:proxy") != null)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	@Override
	public List getProxyChildren() throws ConfigException 
	{
		return null;
	}

	@Override
	public String getProxyDisplayName(MutableNode parentNode) throws ConfigException 
	{
		return null;
	}

	/**
	 * Creates md:range if needed and writes only the bounds that are not null, so earlier values
	 * survive. For example, setRange("1", null, "2") keeps a previously stored md:max.
	 */
	@Override
	public void setRange(String min, String max, String increment)
	throws ConfigException 
	{
		MutableNode range = (MutableNode) getChildNode("md:range");
		if (range == null)
		{
			range = (MutableNode) createChildNode("md:range");
		}
		if (min != null) 
		{
			range.setChildValue("md:min", min);
		}
		if (max != null)
		{
			range.setChildValue("md:max", max);
		}
		if (increment != null) 
		{
			range.setChildValue("md:increment", increment);
		}
	}

	/**
	 * Returns null without md:range. A missing bound inside it is passed to Range as null.
	 */
	@Override
	public Range getRange() throws ConfigException 
	{
		CNode range = getChildNode("md:range");
		if (range == null)
		{
			return null;
		}
		return new Range(getChildString(range, "md:min", null), 
				getChildString(range, "md:max", null), 
				getChildString(range, "md:increment", null));
	}

	@Override
	public void setReadOnly(boolean val) throws ConfigException 
	{
		setChildValue("md:isreadonly", val);
	}

	/**
	 * The same upward walk as isCustomizableCheck: the nearest md:isreadonly decides, and a
	 * non-ExpandedNode gives false. Unlike that method, running out of parents also gives false.
	 */
	@Override
	public boolean isReadOnlyCheck() throws ConfigException
	{
		CNode node = this;
		while (node != null)
		{
			if(!(node instanceof ExpandedNode))
			{
				return false;
			}
			CNode isReadonly = node.getChildNode("md:isreadonly");
			if (isReadonly != null)
			{
				if (isReadonly.getBoolean())
				{
					return true;
				}
				else
				{
					return false;
				}
			}
			node = node.getParent();
		}
		return false;
	}

	@Override
	public boolean isReadonly() throws ConfigException 
	{
		// Reads only this node's own flag; isReadOnlyCheck also looks at ancestors.
		return getChildBoolean(this, "md:isreadonly", false);
	}

	@Override
	public boolean isReference() throws ConfigException 
	{
		if (getChildNode("md:reference") != null)
		{
			return true;
		} 
		else
		{
			return false;
		}
	}

	/**
	 * Returns null, not an empty list, when there is no md:reference child.
	 */
	@Override
	public List getReferenceChildren() throws ConfigException 
	{
		CNode node = getChildNode("md:reference");
		if (node != null)
		{
			return node.getChildren();
		}
		else
		{
			return null;
		}
	}

	@Override
	public String getReferenceDisplayName(MutableNode parentNode) throws ConfigException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isSystem()
	{
		return getChildBoolean(this, "md:issystem", false);
	}

	/**
	 * The int is converted to its stored text by ConfigUtil.convertTypeIntToString; getValueType
	 * converts it back.
	 */
	@Override
	public void setType(int type) throws ConfigException 
	{
		String typeStr = ConfigUtil.convertTypeIntToString(type);
		setChildValue("md:type", typeStr);
	}

	/**
	 * Returns a new list of this node's md:validation entries. getChildren(name) already drops
	 * array templates, and the loop filters them a second time.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public List getValidationList() throws ConfigException 
	{
		List validations = new ArrayList();
		List validationChilds = getArrayElements("md:validation");
		if (validationChilds.isEmpty())
		{
			return validations;
		}
		Iterator iter = validationChilds.iterator();
		while (iter.hasNext())
		{
			MutableNode child = (MutableNode) iter.next();
			if (child.isArrayTemplate())
			{
				continue;
			}
			validations.add(child);
		}
		return validations;
	}

	@Override
	public List getArrayElements(String name) throws ConfigException
	{
		return getChildren(name);
	}

	/**
	 * The current rules are read first and passed to ConfigUtil.setArrayElements, together with
	 * the three inner child names, as the old state.
	 */
	@Override
	public void setValidationRules(List rulesList) throws ConfigException 
	{
		final String[] innerChild = {"md:rule", "md:description", "md:severity"};
		List oldValidationRules = getValidationList();

		ConfigUtil.setArrayElements(this, rulesList, "md:validation", innerChild, oldValidationRules, true);
	}

	/**
	 * The template is ensured before the new entry is appended, so it comes first in the child
	 * list, as getArrayTemplate needs in order to recognise the entries. md:rule is always
	 * written, even when it is null, while description and severity are written only when given.
	 */
	public void addValidationRule(String rule, String descr, String sev) throws ConfigException 
	{
		addArrayTemplate(this, "md:validation", 
				new String[] { "md:rule", "md:description", "md:severity" });
		MutableNode newRule = (MutableNode) createChildNode("md:validation");
		newRule.setChildValue("md:rule", rule);
		if (descr != null)
		{
			newRule.setChildValue("md:description", descr);
		}
		if (sev != null)
		{
			newRule.setChildValue("md:severity", sev);
		}
	}

	public List addAllNodesInPath(String path, boolean isAllowMultiChange)
	throws ConfigException 
	{
		// Always throws.
		throw new UnsupportedOperationException();
	}

	/**
	 * Appends a plain child without creating or checking a template. isArrayElement treats it as
	 * an element only if a template of that name comes earlier in the list.
	 */
	@Override
	public CNode addArrayItem(String arrayName) throws ConfigException 
	{
		return createChildNode(arrayName);
	}

	/**
	 * md:enum and its row template are created together only when md:enum is absent; an existing
	 * md:enum without a template gets none. A desc is stored only when it differs from the value.
	 * For example, addEnumValue("A", "A") stores no desc, and getEnumDescByValue("A") then returns
	 * "A" through its fallback.
	 */
	@Override
	public void addEnumValue(String value, String desc) throws ConfigException
	{
		MutableNode enums = (MutableNode) getChildNode("md:enum");
		if (enums == null)
		{
			enums = (MutableNode) createChildNode("md:enum");
			addEnumRowTemplate(enums);
		}
		MutableNode newRow = (MutableNode) enums.createChildNode("row");
		newRow.createChildNode("val").setValue(value);
		if (desc != null && !desc.equals(value))
		{
			newRow.createChildNode("desc").setValue(desc);
		}
	}

	@Override
	public boolean canDeleteEnumRow()
	{
		// Permission checks on this node always allow the operation; no rules are consulted.
		return true;
	}

	@Override
	public boolean canRemove() throws ConfigException 
	{
		return true;
	}

	@Override
	public boolean canRename() throws ConfigException 
	{
		return true;
	}

	@Override
	@Deprecated
	public boolean canResetNode() 
	{
		return true;
	}

	@Override
	@Deprecated
	public boolean canResetValue() 
	{
		return true;
	}

	/**
	 * Always appends, even when the name already exists, because same-named siblings are how array
	 * elements are held. The new child has no originalNode.
	 */
	@Override
	public CNode createChildNode(String name) throws ConfigException 
	{
		CNode child = new DummyMutableNode(name, this);
		m_children.add(child);
		return child;
	}

	@Override
	public boolean hasInheritors(String path)
	{
		// Always false; no inheritors are tracked.
		return false;
	}

	@Override
	public boolean hasRange() throws ConfigException
	{
		// Returns false without looking at md:range; getRange reads the stored bounds.
		return false;
	}

	/**
	 * Needs a MutableNode parent, or it throws ConfigException naming the path. The node is
	 * removed from the parent's child list only when the parent is a DummyMutableNode; for other
	 * parents the list is left as it is.
	 */
	@Override
	public boolean remove() throws ConfigException 
	{
		if (m_parent != null && m_parent instanceof MutableNode)
		{
			if(m_parent instanceof DummyMutableNode)
			{
				((DummyMutableNode) m_parent).m_children.remove(this);
			}
			// The element check runs before the parent link is cleared, because isArrayElement
			// needs the parent to find the template. Array elements keep their parent and are only
			// flagged; all other nodes are detached.
			if (isArrayElement())
			{
				m_removedArrayElement = true;
			}
			else
			{
				m_parent = null;
			}
			return true;
		} 
		else
		{
			throw new ConfigException("can't remove " + getPath());
		}
	}

	@Override
	public boolean removeEnumValue(String value)throws ConfigException 
	{
		// Always false, and no row is removed.
		return false;
	}

	@Override
	public boolean rename(String name) throws ConfigException 
	{
		// Always throws, and forceRename inherits this.
		throw new UnsupportedOperationException();
	}

	@Override
	@Deprecated
	public void resetInheritedValue() throws ConfigException
	{
	}

	/**
	 * md:inherit takes precedence over md:instance; the chosen path is resolved with
	 * getNodePastEffRoot. It returns null when neither is set. getInheritedRawNode works the same
	 * way.
	 */
	@Override
	public CNode getInheritedNode() throws ConfigException
	{
		String inheritFromStr = getInheritedNodePath();
		if (inheritFromStr != null)
		{
			return getNodePastEffRoot(inheritFromStr);
		}
		
		if (getInstantiatedNodePath() != null)
		{
			return getNodePastEffRoot(getInstantiatedNodePath());
		}
		
		return null;
	}

	@Override
	public CNode getInheritedRawNode() throws ConfigException
	{
		String inheritFromStr = getInheritedNodePath();
		if (inheritFromStr != null)
		{
			return getNodePastEffRoot(inheritFromStr);
		}
		
		if (getInstantiatedNodePath() != null)
		{
			return getNodePastEffRoot(getInstantiatedNodePath());
		}
		
		return null;
	}

	@Override
	public String getInheritedNodePath() throws ConfigException
	{
		// Returns null when md:inherit is absent; if that child has its own md:expression, its
		// evaluated string is returned.
		return getChildString(this, "md:inherit", null);
	}

	@Override
	public String getInstantiatedNodePath() throws ConfigException
	{
		return getChildString(this, "md:instance", null);
	}

	@Override
	@SuppressWarnings("unchecked")
	public List getReflectedNode()
	{
		// Always null; getReflectedOfDummyNode asks originalNode instead.
		return null;
	}
	
	/**
	 * Returns null when there is no originalNode, otherwise whatever originalNode reports.
	 */
	@SuppressWarnings("unchecked")
	public List getReflectedOfDummyNode() throws ConfigException 
	{
		if(originalNode == null)
		{
			return null;
		}
		return originalNode.getReflectedNode();
	}

	@Override
	public void expand(boolean removeInheritanceMD) throws ConfigException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	@SuppressWarnings("unchecked")
	public List getAllChildren() throws ConfigException
	{
		// The backing list itself, with metadata and templates included.
		return m_children;
	}

	/**
	 * True when this node or any ancestor has an md:inherit child, checked recursively upward.
	 * Each parent is cast to ExpandedNode, and the recursion stops at a null parent.
	 */
	@Override
	public boolean isInherited() throws ConfigException 
	{
		ExpandedNode parent = (ExpandedNode) this;
		if (parent != null) 
		{
			if (parent.getInheritedNodePath() != null)
				return true;
			parent = (ExpandedNode) parent.getParent();

			return parent != null && parent.isInherited();
		}
		return false;
	}

	@Override
	public Object evaluateXPathExpression(String expression)
	throws ConfigException 
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public ConfigManager getConfigManager() 
	{
		// Found through the parent chain, so a root or detached dummy returns null.
		// getMetadataChildString depends on this being reachable.
		if (m_parent == null)
		{
			return null;
		}
		return m_parent.getConfigManager();
	}

	@Override
	public String getComment() throws ConfigException 
	{
		return getChildString(this, "md:comment", null);
	}

	@Override
	public String getDescription() throws ConfigException 
	{
		return getChildString(this, "md:description", null);
	}

	@Override
	public int getValueType() throws ConfigException 
	{
		// Returns 0 when there is no md:type child or its value is null; otherwise ConfigUtil
		// converts the stored text.
		CNode childNode = getChildNode("md:type");
		String val = childNode == null ? null : childNode.getString();
		if(val == null)
		{
			return 0;
		}
		return ConfigUtil.convertTypeStringToInt(val);
	}

	/**
	 * Returns def when the child is missing, its string is null, or the lookup throws. Because
	 * child.getString is used, an md:expression on the child is evaluated.
	 */
	private static String getChildString(CNode node, String childName,
			String def) 
	{
		try {
			CNode child = node.getChildNode(childName);
			if (child == null)
			{
				return def;
			}
			String value = child.getString();
			if (value != null) 
			{
				return value;
			}
			return def;
		} catch (ConfigException e) 
		{
			return def;
		}
	}

	/**
	 * Returns def when the lookup fails or the child is missing. Otherwise the child's own
	 * getBoolean(def) parses the value.
	 */
	private static boolean getChildBoolean(CNode node, String childName,
			boolean def) 
	{
		CNode child;
		try {
			child = node.getChildNode(childName);
		} catch (ConfigException e)
		{
			return def;
		}
		if (child == null) 
		{
			return def;
		}
		return child.getBoolean(def);
	}
	
	/**
	 * Returns null when every ancestor is a DummyMutableNode or there is no parent.
	 */
	private CNode getNonDummyParent() throws ConfigException
	{
		CNode node = getParent();
		while(node instanceof DummyMutableNode)
		{
			node = node.getParent();
		}
		return node;
	}
	
	@Override
	public CNode getCustomizedNode() 
	{
		return null;
	}

	@Override
	@SuppressWarnings("unchecked")
	public List getAffectedNodes() throws ConfigException 
	{
		return null;
	}

	@Override
	@SuppressWarnings("unchecked")
	public List getNodesWithinEffRootAllChildrenNoTemplates(
			String xPathExpression) throws ConfigException 
	{
		return null;
	}

	/**
	 * getString is called twice, so an expression child is evaluated twice. A ConfigException
	 * gives the name followed by "<exception>".
	 */
	@Override
	public String toString()
	{
		try 
		{
			if (getString() != null)
			{
				return getName() + "=" +  getString();
			}
			else
			{
				return getName();
			}
		} 
		catch (ConfigException e)
		{
			return getName() + "<exception>";
		}
	}

	@Override
	@Deprecated
	public void reset() throws ConfigException
	{

	}

	/**
	 * Appends the object as is, without setting its parent link.
	 */
	@SuppressWarnings("unchecked")
	public void addChild(Object child)
	{
		m_children.add(child);
	}

	/**
	 * Removes only the first child with that name. Returning right after the list removal stops
	 * the iterator from going on over a changed list, which would throw
	 * ConcurrentModificationException.
	 */
	public void removeChild(String name)
	{
		Iterator iter = m_children.iterator();
		while(iter.hasNext())
		{
			CNode child = (CNode) iter.next();
			if(name.equals(child.getName()))
			{
				m_children.remove(child);
				return;
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public List getAllPhysicalChildren() throws ConfigException
	{
		// The same backing list as getAllChildren.
		return m_children;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List getInheritors(String path)
	{
		throw new UnsupportedOperationException(
		"method not implemented yet");
	}

	@Override
	public String getID()
	{
		return m_ID;
	}

	@Override
	public String getOverrideID()
	{
		return m_overrideID;
	}

	//@todo: implement this method
	@Override
	public boolean definesExplicitInheritance() throws ConfigException
	{
		throw new UnsupportedOperationException(
		"method not implemented yet");
	}

	/**
	 * Scans all children without stopping early, so among several children matching by ID the last
	 * one wins.
	 */
	@Override
	public CNode getChildByID(String ID) throws ConfigException
	{
		CNode child = null;
		
		for(int i = 0; i < m_children.size(); i++){
			Object children = m_children.get(i);
			
			if(children instanceof DummyMutableNode){
				String childID = ((DummyMutableNode)children).getID();
				if(childID != null && childID.equals(ID)){
					child = (DummyMutableNode)children;	
				}
				
				// This tests the result found so far, not just the current child: once any earlier
				// child has matched, later dummy children are matched only on their ID, never on
				// their override ID.
				if(child == null){
					childID = ((DummyMutableNode)children).getOverrideID();
					if(childID != null && childID.equals(ID)){
						child = (DummyMutableNode)children;	
					}
				}
			}
			// Children that are neither dummies nor NodeImpl are never matched.
			if(children instanceof NodeImpl){
				String childID = ((NodeImpl)children).getID();
				if(childID != null && childID.equals(ID)){
					child = (NodeImpl)children;	
				}
			}
		}
		return child;
	}

	@Override
	public String getSourceId() throws ConfigException
	{
		// The override ID wins when ConfigUtil.isEmptyString says it is non-empty; otherwise m_ID
		// is returned, which may be null.
		if(!ConfigUtil.isEmptyString(getOverrideID()))
			{
				return getOverrideID();
			}else
			{
				return getID();
			}
	}

	@Override
	public CNode getAbsoluteRoot() throws ConfigException
	{
		throw new UnsupportedOperationException(
		"method not implemented yet");
	}

	@Override
	public CNode getRefreshedNode()
	{
		throw new UnsupportedOperationException(
		"method not implemented yet");
	}

	@Override
	public CNode getExportedTreeNode(boolean resolveExp) throws ConfigException
	{
		throw new UnsupportedOperationException(
		"method not implemented yet");
	}

	@Override
	public void importNode(MutableNode importedNode, String newName)
	throws ConfigException
	{
		throw new UnsupportedOperationException(
		"method not implemented yet");
	}

	public CNode getNodeForImport(XMLToResource srcXmlToResource,
			String nodeName) throws ConfigException
	{
		throw new UnsupportedOperationException(
		"method not implemented yet");
	}

	@Override
	public List getNodesWithinEffRootAllChildren(
			String xPathExpression) throws ConfigException
	{
		return null;
	}

	@Override
	public boolean forceRename(String newName) throws ConfigException
	{
		// Delegates to rename, which always throws.
		return rename(newName);
	}

	@Override
	public Map resetInitChildren() throws ConfigException
	{
		throw new UnsupportedOperationException(
		"method not implemented yet");
	}

	@Override
	public boolean isUpToDate()
	{
		// Always true.
		return true;
	}

	@Override
	public boolean forceRemove() throws ConfigException
	{
		// Same behaviour as remove, including its exception for a parent that is not a
		// MutableNode.
		return remove();
	}

	@Override
	public boolean removeOverrideID()
	{
		throw new UnsupportedOperationException(
		"method not implemented yet");
	}

	@Override
	public boolean setEmptyValue()
	{
		// Sets "" rather than null, so getValueRaw then returns an empty string.
		m_value = "";
		return true;
	}

	@Override
	public String hasWritePermissionsToDelete() throws ConfigException
	{
		throw new UnsupportedOperationException(
		"method not implemented yet");
	}

	@Override
	public String hasWritePermissionsToRename() throws ConfigException
	{
		throw new UnsupportedOperationException(
		"method not implemented yet");
	}

	//@todo: implement this method
	@Override
	public boolean canSaveNodeToSegment() throws ConfigException
	{
		throw new UnsupportedOperationException(
		"method not implemented yet");
	}

	@Override
	public String getNodeSegment()
	{
		throw new UnsupportedOperationException(
		"method not implemented yet");
	}

	@Override
	public void setValidationRulesIgnoreClass(List rulesList)
	throws ConfigException
	{
		// Uses the same md:validation array as setValidationRules, with md:ignoreclass and
		// md:severity as the inner names; the current rule list is passed as the old state.
		final String[] innerChild = {"md:ignoreclass", "md:severity"};
		List oldValidationRules = getValidationList();

		ConfigUtil.setArrayElements(this, rulesList, "md:validation", innerChild, oldValidationRules, true);

	}

	@Override
	public boolean isRemovedArrayElement() 
	{
		// Only remove sets this flag; nothing in this class clears it.
		return m_removedArrayElement;
	}

	@Override
	public CNode getPrimeNode() 
	{
		// A dummy is its own prime node, whatever originalNode holds.
		return this;
	}

	@Override
	public CNode getOriginParamterValue() 
	{
		// Delegates to originalNode when there is one, otherwise returns this node.
		if(originalNode != null)
		{
			return originalNode.getOriginParamterValue();
		}
		return this;
	}

	@Override
	public CNode getClosestNode()
	{
		throw new UnsupportedOperationException(
		"method not implemented yet");
	}

	@Override
	public boolean isPrime() throws ConfigException 
	{
		// Delegates to originalNode when there is one; otherwise the node counts as prime.
		if(originalNode != null)
		{
			return originalNode.isPrime();
		}
		
		return true;
	}

	@Deprecated
	public void resetSubTree(boolean resetRoot) throws ConfigException
	{
		throw new UnsupportedOperationException(
		"method not implemented yet");
	}

	@SuppressWarnings("unchecked")
	@Override
	public CNode findMatchingArrayElement(List nodesWithTheSameName,
			ExpandedNode node) throws ConfigException
	{
		throw new UnsupportedOperationException(
		"method not implemented yet");
	}

	@Override
	public void setID(String ID)
	{
		m_ID = ID;
	}

	/**
	 * Replaces any earlier override ID; there is no list of them.
	 */
	public void addOverrideID(String overrideID)
	{
		m_overrideID = overrideID;
	}

	@Override
	public boolean hasCustomizedNode()
	{
		return false;
	}

	//@todo: implement this method
	@Override
	public int getLayerRepresentation() throws ConfigException
	{
		// Returns -1 as a fixed layer value.
		return -1;
	}

	//@todo: implement this method
	@Override
	public boolean isClosestInheritanceType() throws ConfigException
	{
		throw new UnsupportedOperationException(
		"method not implemented yet");
	}

	//@todo: implement this method
	@Override
	public void setClosestInheritanceType(boolean isClosest)
	throws ConfigException
	{
		throw new UnsupportedOperationException(
		"method not implemented yet");
	}

	@Override
	public List getDependentNodes() 
	{
		throw new UnsupportedOperationException(
		"method not implemented yet");
	}

	@Override
	public boolean hasReflectedNode() throws ConfigException
	{
		// Always false, even when getReflectedOfDummyNode would return a list.
		return false;
	}

	/**
	 * The same lookup as getChildNode, with a ConfigException turned into null.
	 */
	@Override
	public CNode getChildNodeRawNoFilter(String name)
	{
		try 
		{
			return getChildNode(name);
		} catch (ConfigException e) 
		{	
			return null;
		}
	}

	@Override
	public CNode getArrayTemplateRaw(String name) throws ConfigException
	{
		// Follows the same first-match rule as getArrayTemplate.
		return getArrayTemplate(name);
	}

	@Override
	@Deprecated
	public void reset(boolean resetValues) throws ConfigException 
	{
		// The flag is ignored; this calls reset(), which does nothing.
		reset();
		
	}
	
	@Override
	public void setPhysical(boolean isPhysical)
	{
	}

	/**
	 * When no ID was set, it substitutes the text that Validator.logger.format returns for the
	 * config_DummyExpressionNoEvaluation key.
	 */
	public String getIdNotNull()
	{
		String id = getID();
		if (id == null)
		{
			id = Validator.logger.format("config_DummyExpressionNoEvaluation");
		}
		return id;
	}

	@Override
	public OrderConstraintList getOrderConstraints()
	{
		return null;
	}

	@Override
	@Deprecated
	public boolean canResetOrder() throws ConfigException
	{
		return true;
	}

	@Override
	@Deprecated
	public void resetOrderInSubtree() throws ConfigException
	{
		throw new UnsupportedOperationException(
		"method not implemented yet");
	}

	@Override
	public CustomAttributesHandler getCustomAttributesHandler()
	{
		throw new UnsupportedOperationException(
		"method not implemented yet");
	}


	@Override
	public boolean placeAfter(MutableNode targetNode)
	throws ConfigException {
		throw new UnsupportedOperationException(
		"method not implemented yet");
	}

	@Override
	public boolean placeBefore(MutableNode targetNode)
	throws ConfigException {
		throw new UnsupportedOperationException(
		"method not implemented yet");
	}

	@Override
	public ResetHandler getResetHandler() {
		throw new UnsupportedOperationException(
		"method not implemented yet");
	}

	@Override
	public boolean hasPhysicalInTree() throws ConfigException {
		return false;
	}

	/**
	 * Delegates to originalNode's getChildTemplateDisplayName, not to a method of the same name,
	 * and throws without an originalNode.
	 */
	@Override
	public String getChildTemplateChildrenDisplayName(MutableNode parentNode)
	throws ConfigException {
		if(originalNode != null)
		{
			return originalNode.getChildTemplateDisplayName(parentNode);
		}
		throw new UnsupportedOperationException(
		"method not implemented yet");
	}
	
	/**
	 * Works only with an originalNode; the node's own md: children are not consulted.
	 */
	@Override
	public boolean getInheritableBooleanMetadata(String mdName, boolean defaultValue)
			throws ConfigException {
		if(originalNode != null)
		{
			return originalNode.getInheritableBooleanMetadata(mdName, defaultValue);
		}
		throw new UnsupportedOperationException(
		"method not implemented yet");
	}

	@Override
	public CNode getCopiedTreeNode(boolean resolveExp,boolean updatePath) throws ConfigException {
		throw new UnsupportedOperationException(
		"method not implemented yet");
	}

	@Override
	public CNode getCopiedTreeNode(MutableNode parent, boolean resolveExp, boolean updatePath) throws ConfigException {
		throw new UnsupportedOperationException(
		"method not implemented yet");
	}

	@Override
	public void setInclude(String incNodePathInSourceTree, String file, boolean mdInternal)
	throws ConfigException {
		throw new UnsupportedOperationException(
		"method not implemented yet");

	}

	@Override
	public void setInclude(String incNodePathInSource, String relPathInSources, boolean customizeLocally, Map<String, String> params) throws ConfigException
	{
		throw new UnsupportedOperationException(
		"method not implemented yet");
	}
	
	@Override
	public boolean canCustomizeLocally() throws ConfigException {
		throw new UnsupportedOperationException(
		"method not implemented yet");
	}

	@Override
	public List getAllChildren(String name) throws ConfigException {
		throw new UnsupportedOperationException(
		"method not implemented yet");
	}

	@Override
	public List getAllChildrenNoMetaData() throws ConfigException {
		throw new UnsupportedOperationException(
		"method not implemented yet");
	}

	@Override
	public boolean removeNoDependencies() throws ConfigException {
		
		throw new UnsupportedOperationException(
		"method not implemented yet");
	}

	@Override
	public IMetaData addMetadata(IMetaData metadata) {
		throw new UnsupportedOperationException(
		"method not implemented yet");
	}

	@Override
	public boolean hasMetadataRaw(ConfigConstants.MetaDataTypes type) {
		throw new UnsupportedOperationException(
		"method not implemented yet");
	}

	@Override
	public IMetaData removeMetadata(ConfigConstants.MetaDataTypes type) {
		throw new UnsupportedOperationException(
		"method not implemented yet");
	}

	@Override
	public IMetaData getMetadataRaw(ConfigConstants.MetaDataTypes metadataType) {
		throw new UnsupportedOperationException(
		"method not implemented yet");
	}

	@Override
	public IMetaData[] getMetadataArray() {
		throw new UnsupportedOperationException(
		"method not implemented yet");
	}

	@Override
	public IMetaData getMetadata(ConfigConstants.MetaDataTypes metadataType)
	throws ConfigException {
		throw new UnsupportedOperationException(
		"method not implemented yet");
	}

	@Override
	public boolean hasMetadata(ConfigConstants.MetaDataTypes metadataType)
	throws ConfigException {
		throw new UnsupportedOperationException(
		"method not implemented yet");
	}

	@Override
	public String getMetadataChildString(String mdParent, String mdChild)
	throws ConfigException {
		// Needs a config manager reachable through the parent chain, and in no-metadata mode it
		// throws.
		if (getConfigManager().isNoMetadataMode()) {
			throw new UnsupportedOperationException(
			"method not implemented yet");

		}

		// Reads the mdChild child of the mdParent child and returns null when either level is
		// missing.
		CNode parent = getChildNode(mdParent);
		if (parent == null)
			return null;

		CNode child = parent.getChildNode(mdChild);
		if (child == null)
			return null;

		return child.getString();
	}
	
	

	@Override
	public String getReferenceValueType() throws ConfigException {
		// Delegates to the parent, so the node must not be detached.
		return m_parent.getReferenceValueType();
	}

	/**
	 * Unlike the static getChildString helper, this has no default value and lets ConfigException
	 * propagate; it returns null only when the child is missing.
	 */
	@Override
	public String getChildString(String childName) throws ConfigException {
		CNode node = getChildNode(childName);
		if (node != null)
		{
			return node.getString();
		}
		else
		{
			return null;
		}
	}
}
