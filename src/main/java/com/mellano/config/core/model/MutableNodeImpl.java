/*
 * Adds editing to an expanded configuration node. Setters write metadata values into md:* child
 * nodes, or into metadata objects when the config manager is in no-metadata mode, and writes made
 * through setChildValue or createChildNode mark nodes dirty in the raw segment list. Enum and
 * custom-attribute rows share one set of private helpers, driven by a four-entry properties array
 * (container name, row name, first field, second field), which also keep enumMap and customMap in
 * step. Remove and rename suspend the tree resolver, lock on the config manager and fire
 * change-listener events around the base operation. Import waits for full tree resolution before
 * running an Import.
 */
package com.mellano.config.core.model;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.importer.Import;
import com.mellano.config.core.model.jdomhelpers.IConfigJDomNode;
import com.mellano.config.core.model.metadata.ChildTemplateMetadata;
import com.mellano.config.core.model.metadata.IncludeMetaData;
import com.mellano.config.core.model.metadata.ProxyMetaData;
import com.mellano.config.core.model.metadata.RangeMetaData;
import com.mellano.config.core.model.metadata.ReferenceMetaData;
import com.mellano.config.core.util.ConfigConstants;
import com.mellano.config.core.util.ConfigUtil;
import com.mellano.config.core.util.custom.attributes.CustomAttributesHandler;
import com.mellano.config.core.util.custom.attributes.MutableCustomAttributesHandler;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.zip.Checksum;

/**
 * This class is the implementation of the MutableNode interface.
 * In addition to the capability of the ExpandedNode, the MutableNode
 * allows to change metadata attributes and inheritance.
 * 
 */
public class MutableNodeImpl extends ExpandedNodeImpl implements MutableNode
{
    /**
     * Constructor.
     * @param element
     * @param treeContext tree context
     */
    public MutableNodeImpl(IConfigJDomNode element, TreeContext treeContext)
    {
        // All state sits in the superclass; enumMap, customMap, customAttUtil and logger used
        // below are inherited fields.
        super(element,treeContext);
    }
    
    /**
     * Set the checksum of this node into its md:checksum child.
     *
     * @throws ConfigException If the operation fails
     *            
     */
    public void setChecksumMDnode() throws ConfigException
    {
        // The checksum is stored as the decimal string of its long value. The stamp is placed on
        // this node first, so the sum is taken over this node and not over a stamped layer below.
        setChildValue("md:checksum", "0");
        Checksum chksm = ConfigUtil.generateChecksumForCNode(this);
        // The final value goes through setChildValue as well, so this node is marked dirty again
        // after the checksum is known.
        setChildValue("md:checksum", Long.toString(chksm.getValue()));
    }
    
    /**
     * Returns the child template's name expression. In no-metadata mode it is read from this
     * node's CHILDTEMPLATE metadata object: null when that object is absent, "" when it has no
     * expression. Otherwise the md:nameexpr under parentNode's first md:childtemplate is
     * evaluated, with this node bound as "selected".
     */
    @Override
    public String getChildTemplateDisplayName(MutableNode parentNode)
            throws ConfigException
    {
                String name = "";
                // get NameExpression under this childtemplate node
                if (getConfigManager().isNoMetadataMode())
                {
                    ChildTemplateMetadata childTemplateMD = (ChildTemplateMetadata) getMetadata(ConfigConstants.MetaDataTypes.CHILDTEMPLATE);
                    if (childTemplateMD == null)
                    	return null; 
                    name = childTemplateMD.getNameExpressionString();
                    if (name == null)
                    	return "";
                }
                else
                {
                    // parentNode must be a MutableNodeImpl with at least one md:childtemplate
                    // child; only the first one is used.
                    List mdChildTemplateNodes = ((MutableNodeImpl) parentNode)
                            .getChildren("md:childtemplate");
                    MutableNodeImpl childTemplateNode = (MutableNodeImpl) mdChildTemplateNodes
                            .get(0);
                    name = getNameExpression(childTemplateNode);
                }
                return name;
    }

    /**
     * Resolves the node this child template extends. The text of the first md:extend under the
     * first md:childtemplate is used as a path. The result is null in no-metadata mode, when
     * md:extend is missing, or when its text is null or empty.
     */
    public MutableNode getChildTemplateExtend() throws ConfigException
    {
                String extend = "";
                if (getConfigManager().isNoMetadataMode())
                {
                    return null;
                }
                List mdChildTemplateNodes = getChildren("md:childtemplate");
                MutableNodeImpl childTemplateNode = (MutableNodeImpl) mdChildTemplateNodes
                        .get(0);
                List mdExtendNodes = childTemplateNode
                        .getChildren("md:extend");
                MutableNode childTemplateExtendNode = null;
                if ((mdExtendNodes != null) && (!mdExtendNodes.isEmpty()))
                {
                    MutableNode extendNode = (MutableNode) mdExtendNodes
                            .get(0);
                    extend = extendNode.getString();
                    if ((extend != null) && (!extend.equals("")))
                    {
                        // The path is resolved by getNode on the md:childtemplate node, not on
                        // this node.
                        childTemplateExtendNode = (MutableNode) childTemplateNode
                                .getNode(extend);
                    }
                }
                return childTemplateExtendNode;
    }

    /**
     * Returns the raw extend text instead of the node it points to. Unlike getChildTemplateExtend,
     * this also answers in no-metadata mode, from the metadata object's extend string. In metadata
     * mode it returns "" rather than null when md:extend is missing.
     */
    public String getChildTemplateExtendPath() throws ConfigException
    {
                String extend = "";
                if (getConfigManager().isNoMetadataMode())
                {
                    ChildTemplateMetadata childTemplateMD = (ChildTemplateMetadata) getMetadata(ConfigConstants.MetaDataTypes.CHILDTEMPLATE);
                    if (childTemplateMD == null)
                    	return null; 
                    return childTemplateMD.getExtendFromString();
                }
                List mdChildTemplateNodes = getChildren("md:childtemplate");
                MutableNodeImpl childTemplateNode = (MutableNodeImpl) mdChildTemplateNodes
                        .get(0);
                List mdExtendNodes = childTemplateNode
                        .getChildren("md:extend");
                if ((mdExtendNodes != null) && (!mdExtendNodes.isEmpty()))
                {
                    MutableNode extendNode = (MutableNode) mdExtendNodes
                            .get(0);
                    extend = extendNode.getString();
                }
                return extend;
    }

    /**
     * True only when the extend type is exactly "instance". In no-metadata mode it comes from the
     * metadata object's extend-type string. Otherwise it comes from the first md:extendtype under
     * the first md:childtemplate, and a missing md:extendtype gives false.
     */
    public boolean isChildTemplateInstance() throws ConfigException
    {
                boolean isInstance = false;
                if (getConfigManager().isNoMetadataMode())
                {
                    ChildTemplateMetadata childTemplateMD = (ChildTemplateMetadata) getMetadata(ConfigConstants.MetaDataTypes.CHILDTEMPLATE);
                    if (childTemplateMD == null)
                    	return false; 
                    // equals is called directly on getExtendTypeString, so that value must be
                    // non-null whenever the metadata object exists.
                    if(!childTemplateMD.getExtendTypeString().equals("instance"))
                    	return false;
                    return true;
                }
                List mdChildTemplateNodes = getChildren("md:childtemplate");
                MutableNodeImpl childTemplateNode = (MutableNodeImpl) mdChildTemplateNodes
                        .get(0);
                List mdReferenceNodes = childTemplateNode
                        .getChildren("md:extendtype");
                if ((mdReferenceNodes != null) && (!mdReferenceNodes.isEmpty()))
                {
                    MutableNode refNode = (MutableNode) mdReferenceNodes
                            .get(0);
                    String instance = refNode.getString();
                    if(instance.equals("instance"))
                    	isInstance = true;
                }
                return isInstance;
    }

    /**
     * The metadata setters below (comment, display, flags, version, expression, checksum) all
     * route through here. Marking this node dirty in the raw segment list after the base write is
     * what records their changes in the segment list.
     */
    public boolean setChildValue(String nodeName, String value)
            throws ConfigException
    {
        boolean result = super.setChildValue(nodeName, value);
        getConfigManager().getSegmentListRaw().setDirty(this);
        return result;
    }

    public void setComment(String value) throws ConfigException
    {
        setChildValue("md:comment", value);
    }

    /**
     * Reads md:iscust through getInheritableBooleanMetadata, with true as the default.
     */
    public boolean isCustomizableCheck() throws ConfigException
    {
        return getInheritableBooleanMetadata("md:iscust", true);
    }
    
    public void setCustomize(boolean val) throws ConfigException
    {
        // Boolean.toString stores the literal "true" or "false", which the boolean readers parse
        // back.
        setChildValue("md:iscust", Boolean
                .toString(val));
    }

    public void setDescription(String value) throws ConfigException
    {
        setChildValue("md:description", value);
    }

    public void setDisplay(String value) throws ConfigException
    {
        setChildValue("md:display", value);
    }

    public CNode getEffectiveRootMDnode() throws ConfigException
    {
        // Only the first md:effectiveroot child is returned; null when there is none.
        List childLst = getChildren("md:effectiveroot");
        if (childLst.isEmpty())
            return null;
        else
            return (CNode) childLst.get(0);
    }

    /**
     * This method sets a list of enums to the node;
     * previous enums that are not in the list are removed.
     */
    @Override
    public void setEnumValues(List vv) throws ConfigException
    {
        // In no-metadata mode the call does nothing, so enum rows can only be replaced on md:*
        // based nodes.
        if (getConfigManager().isNoMetadataMode())
        {
            // no support in no metadata mode
            return;
        }
        MutableNode enumNode = null;
        // The old rows are captured before any change, so the removal pass below compares against
        // the state from before the new rows were added or updated.
        List oldEnums = getEnum();

        if (isEnum())
        {
            enumNode = (MutableNode) getChildNode("md:enum");
        }
        else
        {
            // An empty list on a node without enums returns early, so no empty md:enum container
            // is created.
            if (vv.size() <= 0)
                return;
            enumNode = (MutableNode) createChildNode("md:enum");
        }

        // make sure this enum node has the array def
        addEnumRowTemplate(enumNode);
        
        if (vv.size() > 0)
        {
            Iterator iter = vv.iterator();
            while (iter.hasNext()) // add new rows
            {
                // Each entry must be a MutableNode row. addSingleEnumRow matches it by override ID
                // (or ID) and either updates the existing row or creates a new one.
                MutableNode fromRow = (MutableNode) iter.next();
                addSingleEnumRow(enumNode,fromRow);
            }
        }

        // remove old rows that not in the new list
        for (int i = 0; i < oldEnums.size(); i++)
        {
            // An old row is kept if its override ID or its own ID equals the source ID of any new
            // row. Example: old row ID "a", new rows with source IDs "b" and "a" gives kept; with
            // only "b" the row is removed. An empty vv removes every old row.
            MutableNode oldRow = (MutableNode) oldEnums.get(i);
            boolean exist = false;
            for (int j = 0; j < vv.size(); j++)
            {
                MutableNode newRow = (MutableNode) (vv.get(j));
                String id = newRow.getSourceId();

                if ((oldRow.getOverrideID() != null
                        && oldRow.getOverrideID().equals(id))
                        || (oldRow.getID() != null && oldRow.getID().equals(id)))
                {
                    exist = true;
                }
            }
            if (!exist)
            {
                // remove it
                removeEnumRow(oldRow);
            }
        }
    }
    
    /**
     * 
     *    add or update the enum row copied from the passed row
     *    in the passed enum node
     * @param enumNode
     * @param fromRow
     * @throws ConfigException
     */
    private void addSingleEnumRow(MutableNode enumNode,MutableNode fromRow) throws ConfigException
    {
    	// Enum layout: rows named "row" under md:enum, with "val" as the first field and "desc" as
    	// the second; enumMap is the lookup map.
    	String [] properties = new  String[4];
    	properties[0] = "md:enum";
    	properties[1] = "row";
    	properties[2] = "val";
    	properties[3] = "desc";
    	addSingleEnumCustomRow(enumNode,fromRow,enumMap,properties);
    }
    
    /**
     * 
     *    add or update the custom row copied from the passed row
     *    in the passed custom node
     * @param customNode
     * @param fromRow
     * @throws ConfigException
     */
    private void addSingleCustomRow(MutableNode customNode, MutableNode fromRow) throws ConfigException
    {
    	// Custom layout: rows named "row" under md:custom, with "name" as the first field and
    	// "val" as the second; customMap is the lookup map.
    	String [] properties = new  String[4];
        properties[0] = "md:custom";
        properties[1] = "row";
        properties[2] = "name";
        properties[3] = "val";
    	addSingleEnumCustomRow(customNode,fromRow,customMap, properties);
    }
    
    /**
     * 
     * 		add or update enum/ custom in given node
     * 
     * @param enumCustomNode
     * @param fromRow
     * @param map
     * @param properties
     * @throws ConfigException
     */
	private void addSingleEnumCustomRow(MutableNode enumCustomNode, MutableNode fromRow, Properties map, String[] properties)
			throws ConfigException 
	{
		// The row is keyed by the source's override ID when it has one, else by its ID. A source
		// that overrides an inherited row therefore updates that same entry.
		String id = fromRow.getOverrideID();
		if (id == null)
			id = fromRow.getID();
		// A new row is created only when no row in the container has that ID. It takes the source
		// row's name and node ID.
		MutableNode row = (MutableNode) enumCustomNode.getChildByID(id);
		if (row == null) 
		{
			// add a new row in this node
			row = (MutableNode) enumCustomNode.createChildNode(fromRow.getName());
			// copy the node ID of the source row to the new row
			ConfigUtil.addNodeID(fromRow, row);
		}
				// A source row without val/desc (or name/val) children passes null.
				// setEnumCustomRow treats null as "leave this field unchanged".
				MutableNode firstPropertyNode = (MutableNode)fromRow.getChildNode(properties[2]);
				MutableNode secondPropertyNode = (MutableNode)fromRow.getChildNode(properties[3]);
				String firstProperty = firstPropertyNode != null ? firstPropertyNode.getString() : null;
				String secondProperty = secondPropertyNode != null ? secondPropertyNode.getString() : null;

				setEnumCustomRow(row, firstProperty, secondProperty, map, properties);
	}
    
    /**
     * Enum wrapper around setEnumCustomRow using the md:enum/row/val/desc layout and enumMap.
     */
    private void setEnumRow(MutableNode row, String value, String desc)
    		throws ConfigException 
    {
    	String [] properties = new  String[4];
    	properties[0] = "md:enum";
    	properties[1] = "row";
    	properties[2] = "val";
    	properties[3] = "desc";
    	setEnumCustomRow(row,value,desc,enumMap,properties);
    }
    
    /**
     * Custom-attribute wrapper around setEnumCustomRow using the md:custom/row/name/val layout and
     * customMap.
     */
    private void setCustomRow(MutableNode row, String name, String value)
					throws ConfigException 
	{
		String[] properties = new String[4];
		properties[0] = "md:custom";
		properties[1] = "row";
		properties[2] = "name";
		properties[3] = "val";
		setEnumCustomRow(row, name, value, customMap, properties);
	}

	/**
	 * Writes both fields of one row and keeps the lookup map in step. Only the first field updates
	 * the map. Example: a row with val "A" and desc "x", called with ("B","y"): val becomes "B",
	 * the map gains B→y and loses A, and desc becomes "y". Called with ("A","z"), the map is not
	 * touched and only desc changes.
	 */
	private void setEnumCustomRow(MutableNode row, String FirstPropValue,String SecondPropValue, Properties map, String[] properties) throws ConfigException 
	{
		// get row original first property (enumval or custname)
		MutableNode originalChild = (MutableNode)row.getChildNode(properties[2]);
		String oldFirstPropValue = originalChild != null
				? originalChild.getString() : null;
		// The map arrives by value. When it is null, the field itself (customMap or enumMap,
		// chosen by properties[0]) must be assigned, and this local then follows it.
		Properties mappedHash = map;

		// new first property is different than original

		if (FirstPropValue != null && !FirstPropValue.equals(oldFirstPropValue)) 
		{
			// The map is updated only in this branch, so a second-field-only change leaves the old
			// map value for this key.
			row.setChildValue(properties[2], FirstPropValue);

			if (map == null) 
			{
				// create the map in the matching field as the given one was null
				if ("md:custom".equals(properties[0]))
				{
				    customMap = new Properties();
				    mappedHash = customMap;
				}
				else if("md:enum".equals(properties[0]))
				{
				    enumMap = new Properties();
				    mappedHash = enumMap;
				}
			}
			// add new value to the hash
			mappedHash.put(FirstPropValue, SecondPropValue != null ? SecondPropValue : FirstPropValue);

			// remove the old value from map to prevent duplicating
			if (oldFirstPropValue != null) 
			{
				mappedHash.remove(oldFirstPropValue);
			}
		}

		// check second property (enumdesc or custval)
		originalChild = (MutableNode)row.getChildNode(properties[3]);
		String oldSecondPropValue = originalChild != null
										? originalChild.getString() : null;

		// The second field is compared on its own, so a change to only the description (or custom
		// value) still reaches the row.
		if (SecondPropValue != null && !SecondPropValue.equals(oldSecondPropValue))
		{
			row.setChildValue(properties[3], SecondPropValue);
		}
	}
    
    /**
     * sets the expression of this metadata node
     * 
     * @throws ConfigException
     *             if operation can't be done due to underline cause
     */
    public void setExpression(String exp) throws ConfigException
    {
        // Stores the expression text as the value of md:expression.
        setChildValue("md:expression", exp);
    }

    public void setHidden(boolean value) throws ConfigException
    {
        setChildValue("md:ishidden", Boolean
                .toString(value));
    }

    public void setIsGroup(boolean val) throws ConfigException
    {
        setChildValue("md:isgroup", Boolean.toString(val));
    }


    public void setMandatory(boolean value) throws ConfigException
    {
        setChildValue("md:ismandatory", Boolean
                .toString(value));
    }

    /**
     * Returns the number of enumeration values
     * 
     * @return int
     */
    @Override
    public int getNumberOfValidValues()
    {
        // A ConfigException from getEnum yields 0, the same result as a node without enum values.
        int size = 0;
        try
        {
            List enums = getEnum();
            if (enums != null)
                size = enums.size();
        }
        catch (ConfigException e)
        {
        }
        return size;
    }

    /**
     * Method to return if the node has in its metadata - proxy
     * 
     * @return True if the node's metadata contains proxy metadata
     *         False otherwise
     * @throws ConfigException
     */
    @Override
    public boolean isProxy() throws ConfigException
    {
        // In no-metadata mode this checks the PROXY metadata object. Otherwise any md:proxy child,
        // whatever its content, makes the node a proxy.
        if (getConfigManager().isNoMetadataMode())
        {
            return (hasMetadata(ConfigConstants.MetaDataTypes.PROXY));
        }
        CNode isProxyNode = null;
        isProxyNode = getChildNode("md:proxy");
        if (isProxyNode != null)
            return true;
        return false;
    }

    @Override
    public String getProxyDisplayName(MutableNode parentNode)
            throws ConfigException
    {
        // No-metadata mode returns "" when there is no PROXY metadata object.
        if (getConfigManager().isNoMetadataMode())
        {
            ProxyMetaData proxyMD = (ProxyMetaData) getMetadata(ConfigConstants.MetaDataTypes.PROXY);
            if (proxyMD != null)
                return proxyMD.getNameExpressionString();
            return "";
        }
        // In metadata mode md:proxy is read from parentNode, not from this node. parentNode must
        // have at least one md:proxy child, and its md:nameexpr is evaluated with this node as
        // "selected".
        List mdProxyNodes = parentNode.getChildren("md:proxy");
        MutableNodeImpl proxyNode = (MutableNodeImpl) mdProxyNodes.get(0);
        return getNameExpression(proxyNode);
    }

    @Override
    public String getReferenceDisplayName(MutableNode parent)
            throws ConfigException
    {
        if (getConfigManager().isNoMetadataMode())
        {
            ReferenceMetaData refMD = (ReferenceMetaData) getMetadata(ConfigConstants.MetaDataTypes.REFERENCE);
            if (refMD != null)
                return refMD.getNameExpressionString();
            return "";
        }
        // The expression text comes from md:reference, but it is evaluated from that node's
        // parent, so relative paths in it start at the parent.
        List mdReferenceNodes = ((MutableNodeImpl)parent).getChildren("md:reference");
        MutableNodeImpl referenceNode = (MutableNodeImpl) mdReferenceNodes.get(0);
        return getNameExpression(referenceNode,(MutableNodeImpl)referenceNode.getParent());
    }

    @Override
    public String getChildTemplateChildrenDisplayName(MutableNode childTemplate)
            throws ConfigException
    {
        if (getConfigManager().isNoMetadataMode())
        {
            ChildTemplateMetadata childTemplateMD = (ChildTemplateMetadata) getMetadata(ConfigConstants.MetaDataTypes.CHILDTEMPLATE);
            if (childTemplateMD != null)
                return childTemplateMD.getNameExpressionDispString();
            return "";
        }
        // parentNode's first md:childtemplate supplies md:nameexprdisp and also serves as the
        // XPath context.
        List mdChildTempalteList = childTemplate.getChildren("md:childtemplate");
        MutableNodeImpl mdChildTempalte = (MutableNodeImpl) mdChildTempalteList.get(0);
        // Assumption: There is one possible child of <md:childtemplate>
        return getDisplayNameExpression(mdChildTempalte,mdChildTempalte);
    }
    
    /**
     * Resolves a display name expression given
     * a specific metadata node that contains the expression.
     * 
     * @return The resolved name
     * 
     * @throws ConfigException
     *             if resolving of the name expression fails
     */
    protected String getDisplayNameExpression(MutableNode mdNode, MutableNode fromNode) throws ConfigException
    {
        // Evaluates the first md:nameexprdisp under mdNode as an XPath expression from fromNode.
        // Returns "" when there is no such child or its text is empty. A blank result, or any
        // exception other than the special NullPointerException case below, yields the marker
        // "invalid_name_expression_for_" and logs an error with the expression.
        String name = "";

        // get display NameExpression under this metadata node
        List lNameExpr = mdNode.getChildren("md:nameexprdisp");

        // we should have only one name expression for metadata
        if (lNameExpr.size() != 0)
        {
            String nameExpr = ((MutableNode) lNameExpr.get(0)).getString();
            if (nameExpr == null || nameExpr.equals(""))
                return "";
            // A one-entry map binds "selected" to this node, the node being named, while fromNode
            // is the evaluation context.
            HashMap variables = new HashMap(1);
            variables.put("selected", this);
            try
            {
                name = (String) ((MutableNodeImpl) fromNode)
                        .evaluateXPathExpression(nameExpr, variables);
                // A result that trims to empty counts as a failed expression, the same as an
                // exception.
                if(name.trim().equals("")) name = "invalid_name_expression_for_";
            }
            catch (NullPointerException e)
            {
                // When fromNode's parent is an array template and fromNode holds no value, the
                // current name is returned without logging.
                if(((MutableNode)fromNode.getParent()).isArrayTemplate() && fromNode.getString()== null)
                    return name;
                name = "invalid_name_expression_for_";
                logger.error("config_CoreNameExpressionFailed", nameExpr);
            }
            catch (Exception e)
            {
                name = "invalid_name_expression_for_";
                logger.error("config_CoreNameExpressionFailed", nameExpr);
            }
        }
        return name;
    }

    /**
     * Single-argument form: the md:nameexpr is both read from and evaluated against the metadata
     * node itself.
     */
    protected String getNameExpression(MutableNodeImpl mdNode) throws ConfigException
    {
        return getNameExpression(mdNode, mdNode);
    }

    /**
     * Same flow as getDisplayNameExpression but reads md:nameexpr. A blank evaluation result is
     * returned as it is, not replaced by the invalid marker.
     */
    protected String getNameExpression(MutableNodeImpl mdNode, MutableNodeImpl fromNode) throws ConfigException
    {
        String name = "";

        // get NameExpression under this metadata node
        List lNameExpr = mdNode.getChildren("md:nameexpr");

        // we should have only one name expression for metadata
        if (lNameExpr.size() != 0)
        {
            String nameExpr = ((MutableNode) lNameExpr.get(0)).getString();
            if (nameExpr == null || nameExpr.equals(""))
                return "";
            HashMap variables = new HashMap(1);
            variables.put("selected", this);
            try
            {
                // The evaluation result is cast to String, so the expression must produce a string
                // value.
                name = (String) fromNode.evaluateXPathExpression(nameExpr, variables);
            }
            catch (NullPointerException e)
            {
                if(((MutableNode)fromNode.getParent()).isArrayTemplate() && fromNode.getString()== null)
                    return name;
                name = "invalid_name_expression_for_";
                logger.error("config_CoreNameExpressionFailed", nameExpr);
            }
            catch (Exception e)
            {
                name = "invalid_name_expression_for_";
                logger.error("config_CoreNameExpressionFailed", nameExpr);
            }
        }
        return name;
    }

    /**
     * 
     * @param min
     * @param max
     * @param increment
     * @throws ConfigException
     */
    public void setRange(String min, String max, String increment)
            throws ConfigException
    {
        // No-metadata mode only updates an existing RANGE metadata object, passing all three
        // values including nulls, and never creates one. Metadata mode creates md:range if needed,
        // removes it when all three values are null or empty, and otherwise writes only the
        // non-null values. Example: ("1", null, "") sets md:min to 1, keeps md:max, and sets
        // md:increment to "".
        MutableNode rangeNode = null;
        if (getConfigManager().isNoMetadataMode())
        {
            RangeMetaData rangeMD = (RangeMetaData) getMetadata(ConfigConstants.MetaDataTypes.RANGE);
            if (rangeMD != null)
            {
                rangeMD.setSubMetadata("md:min", min);
                rangeMD.setSubMetadata("md:max", max);
                rangeMD.setSubMetadata("md:increment", increment);
            }
        }
        else
        {
            if (!hasRange())
            {
                // Creation comes before the emptiness check, so an all-empty call on a node
                // without a range creates md:range and then removes it again.
                rangeNode = (MutableNode) createChildNode("md:range");
            }
            else
            {
                rangeNode = (MutableNode) getChildNode("md:range");
            }

            // all ranges are empty, lets just remove the range node
            if ((min == null || min.equals(""))
                    && (max == null || max.equals(""))
                    && (increment == null || increment.equals("")))
            {
                // remove() takes the full path: resolver suspension, the canRemove check and
                // listener events.
                rangeNode.remove();
                return;
            }

            // set only the given range values
            if (min != null)
            {
                rangeNode.setChildValue("md:min", min);
            }
            if (max != null)
            {
                rangeNode.setChildValue("md:max", max);
            }
            if (increment != null)
            {
                rangeNode.setChildValue("md:increment", increment);
            }
        }
    }
    
    public void setReadOnly(boolean value) throws ConfigException
    {
        setChildValue("md:isreadonly", Boolean.toString(value));
    }
    
    /**
     * Reads only this node's own md:isreadonly. parseBoolean is case-insensitive and gives false
     * for null or any other text. isReadonly, by contrast, derives its answer from
     * customizability.
     */
    public boolean isReadOnlyCheck() throws ConfigException
    {
        return Boolean.parseBoolean(getChildString("md:isreadonly"));
    }

    @Override
    public boolean isReadonly() throws ConfigException
    {
    	// A customizable node is never read-only; otherwise it is read-only exactly when
    	// shouldAllowSetValue refuses.
    	boolean isCust =isCustomizable();
    	if(isCust)
    		return false;
    	return !shouldAllowSetValue();
        
    }

	public boolean isSystem() throws ConfigException
	{
		// Reads md:issystem through getInheritableBooleanMetadata, with false as the default.
		return getInheritableBooleanMetadata("md:issystem", false);
	}
    
    /**
     * sets the validation rules for the node
     * 
     * @param rulesList
     * @throws ConfigException
     *             if operation can't be done due to underline cause
     */
    public void setValidationRules(List rulesList) throws ConfigException
    {
    	// Rows in the md:validation array carry md:rule, md:description and md:severity. The
    	// current rule list is handed to ConfigUtil.setArrayElements together with the new one.
    	String [] innerChild = {"md:rule","md:description","md:severity"};
        List oldValidationRules = getValidationList();
        ConfigUtil.setArrayElements(this,rulesList, "md:validation", innerChild,oldValidationRules,true);
    }

    public void setValidationRulesIgnoreClass(List rulesList) throws ConfigException
    {
    	// Same md:validation array and the same old list, but the rows hold md:ignoreclass and
    	// md:severity instead of a rule.
    	String [] innerChild = {"md:ignoreclass","md:severity"};
        List oldValidationRules = getValidationList();
        ConfigUtil.setArrayElements(this,rulesList, "md:validation", innerChild,oldValidationRules,true);
    }

    /**
     * sets the version metadata of a mutable node
     * 
     * @param versionName
     * @throws ConfigException
     *             in case of exception
     */
    public void setVersionMDnode(String versionName) throws ConfigException
    {
        setChildValue("md:packageversion", versionName);
    }

    public CNode addArrayItem(String arrayName) throws ConfigException
    {

        // A new element is created only for a name that has an array template on this node;
        // otherwise the result is null. createChildNode marks the new element dirty and fires a
        // node-added event.
        MutableNode template = (MutableNode) getArrayTemplate(arrayName);
        if (template == null)
            return null;
        
        return (MutableNode) createChildNode(arrayName);
    }

    @Override
    public void addEnumValue(String value, String desc)
            throws ConfigException
    {
    	// Unlike setEnumValues, this always appends a new row, even when a row with the same val
    	// exists, and it does not check no-metadata mode.
    	String [] properties = new  String[4];
    	properties[0] = "md:enum";
    	properties[1] = "row";
    	properties[2] = "val";
    	properties[3] = "desc";
    	
        // this is only for mutable node
        MutableNode enumNode = (MutableNode) getChildNode("md:enum");
        if (isEnum())
        {
            enumNode = (MutableNode) getChildNode("md:enum");
        }
        else
        {
            // canAddChild accepts md:enum, so this createChildNode call does not hit the null
            // path.
            enumNode = (MutableNode) createChildNode("md:enum");
        }

        // make sure this enum node has the array def
        addEnumCustomRowTemplate(enumNode,properties);

        // now we can add a new row of values - value of
        addSingleEnumCustomRow(value,desc,enumNode,enumMap,properties);
    }
    
	/**
	 * Adds a custom row the same way addEnumValue adds an enum row, then propagates it. Each
	 * dependent drops its own same-named row, moving that row's value onto the inherited one. Each
	 * dependent then has its inheritance reset.
	 */
	public void addCustomAttribute(String name, String value)
			throws ConfigException 
	{
		String[] properties = new String[4];
		properties[0] = "md:custom";
		properties[1] = "row";
		properties[2] = "name";
		properties[3] = "val";

		// this is only for mutable node
		MutableNode customNode = null;
		if (hasCustomFields()) 
		{
			customNode = (MutableNode) getChildNode("md:custom");
		}
		else 
		{
			customNode = (MutableNode) createChildNode("md:custom");
		}

		// make sure this custom node has the array def
		addEnumCustomRowTemplate(customNode, properties);

		// now we can add a new row of values - name of
		addSingleEnumCustomRow(name, value, customNode, customMap, properties);
		// Dependents are fetched after the row and template are in place on this node.
		List<MutableNodeImpl> dependents = getDependentNodes();
		Iterator<MutableNodeImpl> itr = dependents.iterator();

		while (itr.hasNext())
		{
			MutableNodeImpl current = itr.next();
			current.fixDuplicateCustoms(name);
			current.resetInheritance();
		}
	}

    /**
     * Scans this node's custom rows for the given name. A virtual (inherited) match is remembered.
     * A non-virtual match is removed raw, its dependants cleared, it is marked dirty, and its val
     * is kept. The kept value is then written onto the inherited row. Example: inherited
     * name=color plus local name=color val=red leaves only the inherited row, with val red. Every
     * row needs name and val children, and a local match needs a virtual match in the same list.
     */
    protected void fixDuplicateCustoms(String name) throws ConfigException
    {
        List<CNode> customRows = getCustoms();
        Iterator<CNode> customRowItr = customRows.iterator();
        MutableNodeImpl inheritedCustom = null;
        String oldValue = null;

        customRowItr = customRows.iterator();
        while (customRowItr.hasNext()) 
        {
            MutableNodeImpl currentCustom = (MutableNodeImpl) customRowItr.next();
            if (currentCustom.getChildNode("name").getString().equals(name) && currentCustom.isVirtual())
            {
                inheritedCustom = currentCustom;
            }
            if (currentCustom.getChildNode("name").getString().equals(name) && !currentCustom.isVirtual())
            {
                oldValue = currentCustom.getChildNode("val").getString();
                currentCustom.removeRaw();
                currentCustom.clearDependants();
                getConfigManager().getSegmentListRaw().setDirty(currentCustom);
            }
        }

        if (oldValue != null) 
        {
            inheritedCustom.getChildNode("val").setValue(oldValue);
        }

    }
    
    /**
     * Refused names return null before anything is marked. Both this node and the new node are
     * marked dirty, and listeners are told only after the node exists. The two-argument overload
     * is called with position -1.
     */
    public CNode createChildNode(String name) throws ConfigException
    {
        if (!canAddChild(name))
            return null;

        getConfigManager().getSegmentListRaw().setDirty(this);
        CNode newNode = createChildNode(name, -1);
        getConfigManager().getSegmentListRaw().setDirty((MutableNodeImpl)newNode);
        getTreeContext().getChangeListenerManager().fireNodeAdded(newNode);
        return newNode;
    }
    
    public boolean hasInheritors(String path)
    {
    	return super.hasInheritors(path);
    }
    
    /**
     * Inheritors are this node's dependants in the dependence map. The result is the immutable
     * Collections.EMPTY_LIST when there is no map or no entry.
     */
    public List getInheritors(String path)
    {
        DependenceMap dependenceMap = getDependenceMap();
        if(dependenceMap != null){
            List inheritors = dependenceMap.getDependants(this);
            if(inheritors != null){
                return inheritors;
            }
        }
        return Collections.EMPTY_LIST;
    }
  
    /**
     * Suspending the resolver may throw; removal then still proceeds, and resume is skipped, so
     * only a successful suspend is paired with a resume in finally. Inside the config-manager
     * lock, canRemove gates removal. The parent is captured beforehand, so the before-remove and
     * removed events name the same parent.
     */
    public boolean remove() throws ConfigException
    {    
        boolean suspend = true;

        try
        {
            getTreeContext().suspendTreeResolver();
        }
        catch (Throwable t)
        {
            suspend = false;
        }
        
        try
        {
            synchronized(getConfigManager())
            {	
                if (!canRemove())
                    return false;
                
                CNode parent = getParent();
                getTreeContext().getChangeListenerManager().fireNodeBeforeRemove(parent,this);
                boolean removed = forceRemove();
                getTreeContext().getChangeListenerManager().fireNodeRemoved(parent,this);
                return removed;
            }
        }
        finally
        {
            if(suspend)
            {
                getTreeContext().resumeTreeResolver();
            }
        }
    }

    /**
     * Keeps dependence-map links, unlike removeMergeLayer(true).
     */
    public void removeMergeLayer() throws ConfigException
    {
    	removeMergeLayer(false);
    }
    
    /*
     * removes this node and its children when they belong to the merge layer
     */
    public void removeMergeLayer(boolean removeFromDependencies) throws ConfigException
    {
        // Only a node under /merge/, or the node named merge itself, is removed; any other node
        // returns at once.
        if (!getAbsolutePath().startsWith("/merge/") && !getName().equals("merge"))       
        {
        	return;
        }
        
        // Children and the parent past the effective root are captured before anything is removed.
        // The loop below repeatedly takes the first child of the captured list.
        List ch = getAllChildren(); 
        ExpandedNodeImpl parent = (ExpandedNodeImpl) getParentPastEffRoot();
        
        // Delete recursively all children 
        while (ch.size() > 0)
        {  
            ((MutableNodeImpl)ch.get(0)).removeMergeLayer(removeFromDependencies);
        }
        getConfigManager().getSegmentListRaw().setDirty(this);
        if (parent !=null)
        	getConfigManager().getSegmentListRaw().setDirty(parent);
        // Dependents are captured before removeRaw, because they are examined after this node is
        // gone.
        List depands = getDependentNodes();

        removeRaw();

        // remove the matching virtual dependents and reset their parents' inheritance
        if (depands != null)
        {
            Iterator iter = depands.iterator();
            while (iter.hasNext())
            {
                MutableNodeImpl depand = (MutableNodeImpl) iter.next();
        	    // A dependent is removed only if it is virtual and not under a deleted node, and
        	    // only when this node is no customization (no customized node, not md:customize).
        	    // Then one of three cases must hold: same layer; the dependent customizes this
        	    // node; or the dependent is an array element or a non-template override while this
        	    // node is an array element or template.
        	    if (!depand.isDeletedNode() && getCustomizedNode() == null && !getName().equals("md:customize") && depand.isVirtual())
                {
        	        if (getLayerRepresentation() == depand.getLayerRepresentation())
        	        {
        	            removeRawAndResetParent(depand);
        	        }
        	        else if(depand.getCustomizedNode() != null && depand.getCustomizedNode() == this)
        	        {
	                        removeRawAndResetParent(depand);
        	        }
        	        else if (depand.isArrayElement() || (depand.getOverrideID() != null && !depand.isArrayTemplate()))
        	        {
        	        	if (isArrayElement() || isArrayTemplate())
        	        		removeRawAndResetParent(depand);
        	        }
        		}
            }
        }
        
        // With removeFromDependencies set, this node's origin and dependency links are cleared and
        // it is removed as an origin from the dependence map.
        if (removeFromDependencies)
        {
        	clearOriginsAndDependencies();
            getDependenceMap().removeOrigin(this);
        }
     }
    
    /**
     * The parent is read before removeRaw detaches the dependent. The parent's inheritance is
     * reset only if it lies in a different layer from this node and is not under a deleted node.
     */
    private void removeRawAndResetParent(MutableNodeImpl dependent)
    		throws ConfigException 
	{
		ExpandedNodeImpl dependParent = (ExpandedNodeImpl)dependent.getParent();
		dependent.removeRaw();
        if (dependParent != null && dependParent.getLayerRepresentation() != getLayerRepresentation() && !((MutableNodeImpl)dependParent).isDeletedNode())
            dependParent.resetInheritance();
	}

    /**
     * Walks up through getParentPastEffRoot. Returns true as soon as this node or any ancestor
     * reports a deleted parent, and false once the top is passed.
     */
    public boolean isDeletedNode()
    {
    	NodeImpl cur = this;
    	while (cur != null)
    	{
    		if (cur.getDeletedParent() != null)
    		{
    			return true;
    		}
    		cur = (NodeImpl)cur.getParentPastEffRoot();
    	}
    	return false;
    }
    
	/**
     * This method is an actual remove implementation
     */
    public boolean forceRemove() throws ConfigException
    {
        // Removes without canRemove or listener events, under the config-manager lock. The include
        // path is read before super.remove, so the segment it names can be dropped from the
        // segment list afterwards. Returns true whenever no exception is thrown.
        synchronized(getConfigManager())
        {
            boolean includeExist = false;
            String segmentPath = null;
           
            getConfigManager().getSegmentListRaw().setDirty(this);
            // The parent past the effective root is marked dirty as well, since its child list
            // changes.
            getConfigManager().getSegmentListRaw().setDirty((MutableNodeImpl)this.getParentPastEffRoot());

            if (getConfigManager().isNoMetadataMode())
            {
                //remove the include file from the MetadatNode
                IncludeMetaData includeMD = (IncludeMetaData)getMetadataRaw(ConfigConstants.MetaDataTypes.INCLUDE);
                if (includeMD != null)
                {
                    includeExist = true;
                    segmentPath = includeMD.getValue();
                }
            }
            else
            {
                // md:include is looked up with getChildNodeRawNoFilter, and its raw value is taken
                // as the segment path.
                CNode includeNode = getChildNodeRawNoFilter("md:include");

                if (includeNode != null)
                {
                    //remove include file from SegmentList
                    includeExist = true;
                    segmentPath = ((MutableNodeImpl)includeNode).getValueRaw();
                }
            }

            super.remove();

            if (includeExist)
            {
                getTreeContext().getSegmentListRaw().removeSegmentFromList(segmentPath);
            }
        }
        
        return true;
    }        
    
    public boolean removeEnumValue(String value) throws ConfigException
    {
    	String [] properties = new  String[4];
    	properties[0] = "md:enum";
    	properties[1] = "row";
    	properties[2] = "val";
    	properties[3] = "desc";
    	return removeEnumCustomRowProperty(value,enumMap,properties);
    }
    
	public boolean removeCustomAttribute(String name) throws ConfigException 
	{
		String[] properties = new String[4];
		properties[0] = "md:custom";
		properties[1] = "row";
		properties[2] = "name";
		properties[3] = "val";
		return removeEnumCustomRowProperty(name, customMap, properties);
	}
	
	/**
	 * Removes the first non-template row whose first field equals the given value. Returns false
	 * when the container is missing or no row matches. Each non-template row needs a first-field
	 * child with a non-null string, since equals is called on it.
	 */
	private boolean removeEnumCustomRowProperty(String firstPropertyValue,
			Properties map, String[] properties) throws ConfigException 
	{
		MutableNodeImpl enumCustomNode = (MutableNodeImpl) getChildNode(properties[0]);

		if (enumCustomNode == null) 
		{
			return false;
		}
		List enumCustomChilds = enumCustomNode.getChildren(properties[1]);

		Iterator iter = enumCustomChilds.iterator();
		while (iter.hasNext()) 
		{
			MutableNodeImpl row = (MutableNodeImpl) iter.next();
			if (row.isArrayTemplate()) 
			{
				continue;
			}
			MutableNodeImpl firstProperty = (MutableNodeImpl) row.getChildren(properties[2]).get(0);
			if (firstProperty.getString().equals(firstPropertyValue)) 
			{
				removeEnumCustomRow(row, map, properties);
				return true;
			}

		}

		return false;
	}

	public void removeCustomRow(MutableNode row) throws ConfigException 
	{
		String[] properties = new String[4];
		properties[0] = "md:custom";
		properties[1] = "row";
		properties[2] = "name";
		properties[3] = "val";
		removeEnumCustomRow(row, customMap, properties);
	}

	private void removeEnumRow(MutableNode row) throws ConfigException
	{
		String[] properties = new String[4];
		properties[0] = "md:enum";
		properties[1] = "row";
		properties[2] = "val";
		properties[3] = "desc";
		removeEnumCustomRow(row, enumMap, properties);
	}

	/**
	 * A row without a first-field child is left in place. Otherwise its map entry is dropped and
	 * the row is removed through the full remove path.
	 */
	private void removeEnumCustomRow(MutableNode row, Properties map,
			String[] properties) throws ConfigException 
	{
		CNode firstPropertyNode = row.getChildNode(properties[2]);

		if (firstPropertyNode == null) 
		{
			return;
		}
		String firstPropertyString = firstPropertyNode.getString();
		// remove value from map
		if (map != null && firstPropertyString != null)
			map.remove(firstPropertyString);
		MutableNodeImpl enumCustomNode = (MutableNodeImpl) row.getParent();
		row.remove();

		// remove enums/ customs node if this was the last row,
		List enumCustomDependants = enumCustomNode.getDependenceMap().getDependants(enumCustomNode);
		// Without a dependence-map entry, only the container itself is checked for remaining rows.
		if (enumCustomDependants == null)
			enumCustomDependants = Collections.singletonList(enumCustomNode);
		boolean isLastRow = true;
		for (int i = 0; i < enumCustomDependants.size(); i++) 
		{
			MutableNode descendant = (MutableNode) enumCustomDependants.get(i);
			if (descendant.getChildNode(properties[1]) != null) 
			{
				isLastRow = false;
				break;
			}
		}
		// The container is removed only when no checked node still has a row child, so an
		// inheriting node that keeps rows preserves it.
		if (isLastRow) 
		{
			enumCustomNode.remove();
		}
	}

    /**
     * This method renames the node to newName.
     * 
     * @param newName the new node's name
     * @return false if the node can't be renamed, otherwise the rename result
     * @throws ConfigException if the rename fails
     */
    public boolean rename(String newName) throws ConfigException
    {  
        // Follows the same suspend/resume pairing as remove. A rename is refused when the parent
        // already has a child with the new name or when canRename() refuses. The node is marked
        // dirty before renaming, and the old name is captured so the renamed event can report it.
        boolean suspend = true;
        
        try
        {
            getTreeContext().suspendTreeResolver();
        }
        catch (Throwable t)
        {
            suspend = false;
        }
        
        try
        {
            synchronized(getConfigManager())
            {	
                if (!canRename(newName))
                    return false;
                
                String oldName = getName();
                getConfigManager().getSegmentListRaw().setDirty(this);
                boolean renamed = super.rename(newName);
                getTreeContext().getChangeListenerManager().fireNodeRenamed(this,oldName);
                return renamed;
            }
        }
        finally
        {
            if(suspend)
            {
                getTreeContext().resumeTreeResolver();
            }
        }
    }
    
    /**
     * Takes the lock only: no name-clash check, no dirty marking and no event.
     */
    public boolean forceRename(String newName) throws ConfigException
    {  
        synchronized(getConfigManager())
        {
            return super.rename(newName);
        }
    }

	/**
	 * Enum-layout wrapper: row template "row" with fields val and desc.
	 */
	@Override
	public void addEnumRowTemplate(MutableNode enumNode) throws ConfigException 
	{
		String[] properties = new String[4];
		properties[0] = "md:enum";
		properties[1] = "row";
		properties[2] = "val";
		properties[3] = "desc";
		addEnumCustomRowTemplate(enumNode, properties);
	}
	
	/**
	 * Custom-layout wrapper: row template "row" with fields name and val.
	 */
	public void addCustomRowTemplate(MutableNode customNode) throws ConfigException 
	{
		String[] properties = new String[4];
		properties[0] = "md:custom";
		properties[1] = "row";
		properties[2] = "name";
		properties[3] = "val";
		addEnumCustomRowTemplate(customNode, properties);
	}
	
	/**
	 * 
	 * 		add array definition to enums/customs subtree
	 * 		apply to all dependents
	 * 
	 * @param enumCustomNode
	 * @param properties
	 * @throws ConfigException
	 */
	public void addEnumCustomRowTemplate(MutableNode enumCustomNode,String[] properties) throws ConfigException 
	{
		// set array template to all dependents,
		List dependencesList = getDependentNodes();

		// The same dependents list is walked twice: first to strip their own prime row templates,
		// then, after ConfigUtil adds the template here, to reset their inheritance. The reset
		// comes last, once the template exists on this node.
		Iterator iter = dependencesList.iterator();

		while (iter.hasNext()) 
		{

			MutableNode descendant = (MutableNode) iter.next();
			if (descendant.getChildNode(properties[0]) != null) 
			{
				MutableNode enumCustomArrayTemplate = (MutableNode) descendant
						.getChildNode(properties[0]).getArrayTemplate(
								properties[1]);
				// remove the array template if exists,
				// as it would hold no values, and will be overridden by origin
				// node's array
				// which contains the needed defs
				if (enumCustomArrayTemplate != null
						&& enumCustomArrayTemplate instanceof MutableNodeImpl
						&& enumCustomArrayTemplate.isPrime()) 
				{
					((MutableNodeImpl) enumCustomArrayTemplate).removeRaw();
					((MutableNodeImpl) enumCustomArrayTemplate).clearDependants();

					getConfigManager().getSegmentListRaw().setDirty(
							(MutableNodeImpl) descendant);
				}
			}
		}

		// add array elem {value, description}
		ConfigUtil.addArrayTemplate(enumCustomNode, properties[1],
				new String[] { properties[2], properties[3] });

		// reset inherit in all dependents
		iter = dependencesList.iterator();
		// Every dependent is reset, including those without a container of their own.
		while (iter.hasNext())
				((MutableNodeImpl) iter.next()).resetInheritance();

	}

	/**
	 * Always creates a fresh row, with no lookup by value, then fills both fields through
	 * setEnumCustomRow, which also records the pair in the map. Adding "A" twice gives two rows.
	 */
	private void addSingleEnumCustomRow(String FirstPropValue,String SecondPropValue,MutableNode enumCustomNode,Properties map,String[] properties) throws ConfigException 
	{
		MutableNode rowNode = (MutableNode) enumCustomNode.createChildNode(properties[1]);
		setEnumCustomRow(rowNode, FirstPropValue, SecondPropValue, map, properties);
	}	
    
    /**
     * Rejects md:inherit, md:instance, md:isarray and the empty name; any other name is allowed.
     */
    private static boolean canAddChild(String name)
    {
        if (name.equals("md:inherit")                  // <md:inherit>
            || name.equals("md:instance")              // <md:instance>
            || name.equals("md:isarray")               // <md:isarray>
            || name.equals(""))
            return false;
        
        return true;
    }
    
    private boolean canRename(String newName) throws ConfigException
    {
        // A sibling with the new name under the parent past the effective root blocks the rename
        // before the general canRename() check.
        if (getParentPastEffRoot().getChildNode(newName) != null)
            return false;
        
        return canRename();
    }

    @Override
    public void importNode(MutableNode importedNode, String newName) throws ConfigException
    {
        // Import needs a fully resolved tree. If no resolver exists, one is started; then this
        // polls every two seconds until resolution completes. An interrupt keeps the thread's
        // interrupt status and fails the import.
        if (!getTreeContext().isFullyResolved()) {
            if (getTreeContext().getTreeResolver() == null) {
                // Resolution starts from the root node.
                getTreeContext().resolveIfNeeded(true, false, (MutableNodeImpl) getRoot());
            }
            // wait until the tree is fully resolved
            while (!getTreeContext().isFullyResolved()) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new ConfigException("Import interrupted while waiting for the tree to be resolved");
                }

            }
        }
        Import importer = new Import(newName, importedNode, this);
        importer.execute();
    }
    
    @Override
    public boolean setEmptyValue()
    {
        return super.setEmptyValue();
    }

    @Override
    protected boolean useCache()
    {
        // Only the flag comes from the tree context; cache() stores nothing and getCachedNode
        // always returns null, so no XPath result is cached by this class.
        return getTreeContext().useCache();
    }

    @Override
    protected void cache(String xPathExpression, CNode node)
    {
        
    }

    @Override
    protected CNode getCachedNode(String xpathExpression)
    {
        return null;
    }
    @Override
    public void setClosestInheritanceType(boolean isClosest) throws ConfigException
    {
    	setClosestInheritanceAttribute(isClosest);
    }
	
    @Override
    public CustomAttributesHandler getCustomAttributesHandler() {
    	// The handler is created on first use and then reused for this node.
    	if (customAttUtil == null) {	
    		customAttUtil = new MutableCustomAttributesHandler(this);
    	}
    	return customAttUtil;
    }
    
	@Override
	public boolean placeAfter(MutableNode targetNode) throws ConfigException {
		return super.placeAfter(targetNode);
	}
	
	@Override
	public boolean placeBefore(MutableNode targetNode) throws ConfigException {
		return super.placeBefore(targetNode);
	}
	
    protected void destroy()
    {
    	super.destroy();
    	// After base teardown enumMap is dropped. A later enum write that changes a first field
    	// recreates it through setEnumCustomRow's null-map branch.
    	enumMap = null;
    }
	
}
