/*
 * Groups the child-template settings, each kept in its own StringMetaData or BooleanMetaData that
 * MetaDataFactory builds with the current parent node and that stays null until set. init fills
 * them from md:-prefixed child elements of a DOM node, the typed getters and setters read and
 * write them, and getSubMetadata and setSubMetadata reach the same fields by those tag names.
 * setParentNode pushes a new parent down to every existing sub-object, merge copies another
 * instance's settings only while this one is virtual, and clone rebuilds just the settings that
 * are present.
 */
package com.mellano.config.core.model.metadata;

import com.mellano.config.CNode;
import com.mellano.config.core.util.ConfigConstants.MetaDataTypes;
import com.mellano.config.core.util.ConfigUtil;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class implement the ChildTemplate MetaData
 * 
 *
 */
public class ChildTemplateMetadata extends ComplexMetaData implements IComplexMetaData{

	// dispalyAsENum
	private BooleanMetaData displayAsEnum = null;
	
	// exclued attribute 
	private StringMetaData excludeMD = null;
	
	// extend
	private StringMetaData extendFrom = null;

	// extend type
	private StringMetaData extendType = null;

	// nameExprDisp
	private StringMetaData nameExprDisp = null;

	// nameExpr
	private StringMetaData nameExpr = null;

	// selectFrom
	private StringMetaData selectFrom = null;

	// actionName
	private StringMetaData actionName = null;

	//isSticky
	private BooleanMetaData isSticky = null;
		
	public ChildTemplateMetadata() {
		super(MetaDataTypes.CHILDTEMPLATE);
	}
	
	/**
	 * Each child is matched by its node name, and children whose text getText reports as empty are
	 * skipped. Non-element children such as text nodes match no tag. A tag seen twice keeps the
	 * later value, and the sub-objects are bound to the parentNode argument rather than to this
	 * object's stored parent.
	 */
	@Override
	public void init(CNode parentNode,Node node) {
		NodeList list  = node.getChildNodes();
		Node child = null;
		String nodeName = null;
		String childStringValue  = null;
		for(int i = 0 ; i < list.getLength() ;i++) {
			child = list.item(i);
			nodeName = child.getNodeName();
			childStringValue  = getText(child);
			if(ConfigUtil.isEmptyString(childStringValue))
				continue;
			if(nodeName.equals("md:selectfrom")){
				selectFrom = (StringMetaData)MetaDataFactory.createMetadata(parentNode, MetaDataTypes.SELECT_FROM_MD);
				selectFrom.setValue(childStringValue);
			}
			else if(nodeName.equals("md:extend")){
				extendFrom = (StringMetaData)MetaDataFactory.createMetadata(parentNode, MetaDataTypes.EXTEND_FROM_MD);
				extendFrom.setValue(childStringValue);
			}
			else if(nodeName.equals("md:exclude")){
			
				excludeMD = (StringMetaData)MetaDataFactory.createMetadata(parentNode, MetaDataTypes.EXCLUDE);
				excludeMD.setValue(childStringValue);
			}
			else if(nodeName.equals("md:nameexpr")){
				
				nameExpr = (StringMetaData) MetaDataFactory.createMetadata(parentNode,MetaDataTypes.NAME_EXPR); 
				nameExpr.setValue(childStringValue);
			}
			else if(nodeName.equals("md:nameexprdisp")){
				
				nameExprDisp = (StringMetaData) MetaDataFactory.createMetadata(parentNode,MetaDataTypes.NAME_EXPR_DISP); 
				nameExprDisp.setValue(childStringValue);
			}
			else if(nodeName.equals("md:actionname")){
				
				actionName =(StringMetaData) MetaDataFactory.createMetadata(parentNode,MetaDataTypes.ACTION_NAME);
				actionName.setValue(childStringValue);
			}
			else if(nodeName.equals("md:extendtype")){
			
				extendType = (StringMetaData) MetaDataFactory.createMetadata(parentNode,MetaDataTypes.EXTEND_TYPE_MD);
				extendType.setValue(childStringValue);
			} 
			else if(nodeName.equals("md:dispalyasenum")){
				
				displayAsEnum = (BooleanMetaData) MetaDataFactory.createMetadata(parentNode,MetaDataTypes.DISPLAY_AS_ENUM); 
				// Parsed the same way as BooleanMetaData.init: "True" gives true, while "1" or
				// "yes" give false.
				displayAsEnum.setValue(Boolean.parseBoolean(childStringValue));
			}else if(nodeName.equals("md:issticky")){
				isSticky = (BooleanMetaData) MetaDataFactory.createMetadata(parentNode,MetaDataTypes.IS_STICKY);
				isSticky.setValue(Boolean.parseBoolean(childStringValue));
			}
		}
	}
	
	/**
	 * Sub-objects created earlier captured the parent that was current at the time, so each
	 * present one is re-pointed here. A newly added setting has to join this chain and also clone,
	 * merge and the sub-metadata lookups.
	 */
	@Override
	public void setParentNode(CNode parentNode){
		super.setParentNode(parentNode);
		if(isSticky != null){
			isSticky.setParentNode(parentNode);
		}
		
		if(displayAsEnum != null){
			displayAsEnum.setParentNode(parentNode);
		}
		
		if(excludeMD != null){
			excludeMD.setParentNode(parentNode);
		}
		
		if(extendFrom != null){
			extendFrom.setParentNode(parentNode);
		}
		
		if(extendType != null){
			extendType.setParentNode(parentNode);
		}
		
		
		if(nameExprDisp != null){
			nameExprDisp.setParentNode(parentNode);
		}
		
		if(nameExpr != null){
			nameExpr.setParentNode(parentNode);
		}
		
		if(selectFrom != null){
			selectFrom.setParentNode(parentNode);
		}
		
		if(actionName != null){
			actionName.setParentNode(parentNode);
		}
	}
	
	/**
	 * Presence test only: true whenever the select-from object exists, whatever value it holds.
	 */
	public boolean isSelectFrom(){
		if(this.selectFrom == null)
			return false;
		else
			return true;
	}
	
	public boolean isExtendFrom(){
		if(this.extendFrom == null)
			return false;
		else
			return true;
	}
	
	/**
	 * Creates the IS_STICKY object on first use with the parent current at that moment; later
	 * calls only change its value.
	 */
	public void setSticky(boolean isSticky){
		if(this.isSticky == null){
			this.isSticky = (BooleanMetaData) MetaDataFactory.createMetadata(this.parentNode,MetaDataTypes.IS_STICKY);
		}
		
		this.isSticky.setValue(isSticky);
	}
	
	/**
	 * An absent flag reads as false, the same as an explicit false, so callers cannot tell the two
	 * apart here; isDisplayAsEnum behaves the same way.
	 */
	public boolean isSticky(){
		if(isSticky == null)
			return false;
		return isSticky.getValue();
	}
	/**
	 * returns for display as enum is true or false
	 * @return
	 */
	public boolean isDisplayAsEnum() {
		if(null == displayAsEnum)
			return false;
		return displayAsEnum.getValue();
	}

	public void setDisplayAsEnum(boolean isDisplayAsEnum) {
		if(displayAsEnum == null){
			displayAsEnum = (BooleanMetaData)MetaDataFactory.createMetadata(parentNode, MetaDataTypes.DISPLAY_AS_ENUM);
		}
		displayAsEnum.setValue(isDisplayAsEnum);
	}

	/**
	 * get the select from string : 
	 * If not defined use null
	 * @return the select from string
	 */
	public String getSelectFromString(){
		if(selectFrom == null)
			return null;
		return selectFrom.getValue();
	}
	
	/**
	 * Empty input drops the object, so getSelectFromString returns null and isSelectFrom turns
	 * false. Otherwise the existing object is reused or created. For example, setting "a" and then
	 * "" leaves no select-from at all.
	 */
	public void setSelectFromString(String selectString){
		
		if(ConfigUtil.isEmptyString(selectString)){
			this.selectFrom = null;
		}else{
			if(this.selectFrom == null){
				this.selectFrom = (StringMetaData) MetaDataFactory.createMetadata(this.parentNode,MetaDataTypes.SELECT_FROM_MD);
			}
			this.selectFrom.setValue(selectString);
		}
	}
	/**
	 * get the extend from string
	 * @return the extend from string
	 */
	public String getExtendFromString(){
		if(extendFrom == null)
			return null ;
		else
			return extendFrom.getValue();
	}
	
	/**
	 * Follows the same clear-on-empty rule as setSelectFromString, which keeps isExtendFrom in
	 * step with the value.
	 */
	public void setExtendFromString(String extendString){
		
		if(ConfigUtil.isEmptyString(extendString)){
			this.extendFrom = null;
		}else{
			if(this.extendFrom == null){
				this.extendFrom = (StringMetaData) MetaDataFactory.createMetadata(this.parentNode,MetaDataTypes.EXTEND_FROM_MD);
			}
			this.extendFrom.setValue(extendString);
		}
	}



	
	/**
	 * get the exclude string
	 * return the exclude string
	 */
	public String getExcludeString(){
		if(excludeMD == null)
			return null;
		return excludeMD.getValue();
	}
	
	/**
	 * Unlike the select-from and extend setters, this one creates and keeps its object even for
	 * null or empty input. The name-expression, display, action-name and extend-type setters below
	 * follow this pattern.
	 */
	public void setExcludeString(String excludeString){
		
		if(excludeMD == null){
			this.excludeMD = (StringMetaData)MetaDataFactory.createMetadata(this.parentNode,MetaDataTypes.EXCLUDE);
		}
		this.excludeMD.setValue(excludeString);
	}
	
	/**
	 * Get the name expression string 
	 * If not defined return null
	 * @return name expression string
	 */
	public String getNameExpressionString(){
		if(nameExpr == null)
			return null;
		else
			return nameExpr.getValue();
	}
	
	public void setNameExpressionString(String nameExprStr){
		
		if(nameExpr == null){
			this.nameExpr = (StringMetaData) MetaDataFactory.createMetadata(this.parentNode,MetaDataTypes.NAME_EXPR);
		}
		
		this.nameExpr.setValue(nameExprStr);
		
	}
	
	/**
	 * get the name expression display string
	 * if not defined return null
	 * @return
	 */
	public String getNameExpressionDispString(){
		if(nameExprDisp == null)
			return null ;
		else
			return nameExprDisp.getValue();
	}
	
	public void setNameExpressionDispString(String nameEXprDispStr){
		if(nameExprDisp == null){
			this.nameExprDisp = (StringMetaData) MetaDataFactory.createMetadata(this.parentNode,MetaDataTypes.NAME_EXPR_DISP);
		}
		
		this.nameExprDisp.setValue(nameEXprDispStr);
	}
	
	/**
	 * get the action name string 
	 * if not defined return null
	 * @return
	 */
	public String getActionNameString(){
		if(actionName == null)
			return null;
		else
			return actionName.getValue();
	}
	
	public void setActionNameString(String actionNameStr){
		if(actionName ==null){
			this.actionName = (StringMetaData) MetaDataFactory.createMetadata(this.parentNode,MetaDataTypes.ACTION_NAME);
		}
		this.actionName.setValue(actionNameStr);
	}
	
	/**
	 * get the extend type string
	 * if not defined return null
	 * @return
	 */
	public String getExtendTypeString(){
		if(extendType == null)
			return null;
		else
			return extendType.getValue();
	}
	
	public void setExtendTypeString(String extendTypeStr){
		
		if(extendType ==null){
			this.extendType = (StringMetaData) MetaDataFactory.createMetadata(this.parentNode,MetaDataTypes.EXTEND_TYPE_MD);
		}
		this.extendType.setValue(extendTypeStr);
		
	}

	/**
	 * Every property is copied, including those the source lacks. Absent strings arrive as null:
	 * that clears select-from and extend, while the other string setters still create their
	 * objects and pass null to them. Absent flags arrive as false, which creates both boolean
	 * objects. For example, merging a source that only sets md:issticky to true gives isSticky
	 * true and displayAsEnum false, with no select-from. A physical target keeps its own values.
	 */
	@Override
	public void merge(IMetaData metaData) {
		// we do merge only when metaData is virtual
		if( !this.isPhysical && (metaData instanceof ChildTemplateMetadata)){
			ChildTemplateMetadata childTemplateMD = (ChildTemplateMetadata )metaData;
			setDisplayAsEnum(childTemplateMD.isDisplayAsEnum());
			setExcludeString(childTemplateMD.getExcludeString());
			setExtendFromString(childTemplateMD.getExtendFromString());
			setExtendTypeString(childTemplateMD.getExtendTypeString());
			setNameExpressionDispString(childTemplateMD.getNameExpressionDispString());
			setNameExpressionString(childTemplateMD.getNameExpressionString());
			setSelectFromString(childTemplateMD.getSelectFromString());
			setActionNameString(childTemplateMD.getActionNameString());
			setSticky(childTemplateMD.isSticky());
		}
	}
	
	/**
	 * The copy comes from MetaDataFactory for this object's type and parent, and the cast relies
	 * on that yielding a ChildTemplateMetadata. Only present settings are copied, through the
	 * setters, so absent ones stay null in the copy, and an empty select-from or extend value is
	 * dropped by its setter.
	 */
	@Override
	public Object clone() {
		ChildTemplateMetadata clone = (ChildTemplateMetadata)MetaDataFactory.createMetadata(this.parentNode, this.type);
				
		if(displayAsEnum != null)
			clone.setDisplayAsEnum(displayAsEnum.getValue());
		if(excludeMD != null)
			clone.setExcludeString(excludeMD.getValue());
		if(extendFrom != null)
			clone.setExtendFromString(extendFrom.getValue());
		if(extendType != null)
			clone.setExtendTypeString(extendType.getValue());
		if(nameExprDisp != null)
			clone.setNameExpressionDispString(nameExprDisp.getValue());
		if(nameExpr != null)
			clone.setNameExpressionString(nameExpr.getValue());
		if(selectFrom != null)
			clone.setSelectFromString(selectFrom.getValue());
		if(actionName != null)
			clone.setActionNameString(actionName.getValue());
		if(isSticky != null)
			clone.setSticky(isSticky.getValue());
		clone.setPhysical(isPhysical());
		return clone;
	}

	/**
	 * Keys are the tag names init recognises, with the same spelling. The stored sub-object itself
	 * is returned, so later changes to it show up here; an unknown or unset name gives null.
	 */
	@Override
	public IMetaData getSubMetadata(String mdName) {
		
		if("md:selectfrom".equals(mdName)){
			return this.selectFrom;
		}else if("md:extend".equals(mdName)){
			return this.extendFrom;
		}else if("md:exclude".equals(mdName)){
			return this.excludeMD;
		}else if("md:nameexpr".equals(mdName)){
			return this.nameExpr;
		}else if("md:nameexprdisp".equals(mdName)){
			return this.nameExprDisp;
		}else if("md:actionname".equals(mdName)){
			return this.actionName;
		}else if("md:extendtype".equals(mdName)){
			return this.extendType;
		}else if("md:dispalyasenum".equals(mdName)){
			return this.displayAsEnum;
		}else if("md:issticky".equals(mdName)){
			return this.isSticky;
		}
		
		return null;
	}

	/**
	 * Any non-null value that is not a String fails the cast, except for md:dispalyasenum and
	 * md:issticky. There a non-String value such as a Boolean is ignored.
	 */
	@Override
	public void setSubMetadata(String mdName, Object value) {
		// String values go through the typed setters, so an empty string clears the select-from
		// and extend entries, while the other entries keep an object.
		if("md:selectfrom".equals(mdName)){
			this.setSelectFromString((String)value);
		}else if("md:extend".equals(mdName)){
			this.setExtendFromString((String)value);
		}else if("md:exclude".equals(mdName)){
			this.setExcludeString((String)value);
		}else if("md:nameexpr".equals(mdName)){
			this.setNameExpressionString((String)value);
		}else if("md:nameexprdisp".equals(mdName)){
			this.setNameExpressionDispString((String)value);
		}else if("md:actionname".equals(mdName)){
			this.setActionNameString((String)value);
		}else if("md:extendtype".equals(mdName)){
			this.setExtendTypeString((String)value);
		}else if("md:dispalyasenum".equals(mdName)){
			// Only "true", ignoring case, sets the flag; any other string clears it.
			if(value instanceof String){
				this.setDisplayAsEnum(Boolean.parseBoolean((String)value));
			}
		}else if("md:issticky".equals(mdName)){
			if(value instanceof String){
				this.setSticky(Boolean.parseBoolean((String)value));
			}
		}
		
	}
	
	
	
}
