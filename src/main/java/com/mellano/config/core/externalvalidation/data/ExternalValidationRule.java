package com.mellano.config.core.externalvalidation.data;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.ExpandedNode;
import com.mellano.config.core.quickfix.QuickFix;
import com.mellano.config.core.quickfix.QuickFixAction;
import com.mellano.config.core.util.ConfigUtil;
import com.mellano.config.core.util.logging.ConfigLogManager;
import com.mellano.config.core.util.logging.IConfigLogger;
import com.mellano.config.core.validator.FixableErrorList;
import com.mellano.config.core.validator.ValidationError;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 
 * This class represents the rule activated by the External Validation
 */

public abstract class ExternalValidationRule
{

	protected String m_message = null;
	protected String m_condition = null;
	protected String m_severity = null;
    protected boolean m_enabled = true;
	protected CNode m_connection = null;
	protected Map m_connList = null;
	protected QuickFix m_quickFix = null;
	
	protected CNode m_validationRuleNode = null;

	protected IConfigLogger m_logger = null;
	
 /**
  * Run the validation rule.
  * Actions like reading the data from the connection, or VF and run the 
  * Xpath should be done here.
  * @param retList list the errors are added to
  * @throws ConfigException
  */
public abstract void validate(FixableErrorList retList) throws ConfigException ;



/**
 * @return the condition
 */
public String getCondition()
{
	return m_condition;
}

/**
 * @param condition the condition to set
 */
public void setCondition(String condition)
{
	this.m_condition = condition;
}

/**
* @return the severity
*/
public int getSeverity()
{
 // The severity is converted from its configured string on each call. It is null until initialize
 // has run.
 return ValidationError.getSeverityFromString(m_severity);
}

/**
* @param severity the severity to set
*/
public void setSeverity(String severity)
{
	this.m_severity = severity;
}

/**
 * @return the connection
 */
public CNode getConnection()
{
	return m_connection;
}

/**
 * @param connectionPath the connection to set
 */
public void setConnection(CNode connectionPath)
{
	this.m_connection = connectionPath;
}

/**
 * @return the message
 */
public String getMessage()
{
	return m_message;
}

/**
 * @param message the message to set
 */
public void setMessage(String message)
{
	this.m_message = message;
}

/**
 * Sets the enabled of the validation rule
 * @param b
 */
public void setEnabled(boolean b)
{
    this.m_enabled = b;
}

/**
 * Whether the validation rule is enabled or disabled.
 * Disabled validation rules will be not be activated by the system.
 */
public boolean isEnabled()
{
    return m_enabled;
}

/**
 * Gets the QuickFix associated with this rule.
 */
public QuickFix getQuickFix() {
return m_quickFix;
}

/**
 * Creates a new instance of a QuickFix
 * @param vars
 */
public QuickFix createQuickFix(HashMap vars) {
    // This is null when the rule has no enabled quick fix action; callers pass the null straight
    // to the error list.
    if(m_quickFix == null) {
        return null;
    }
	return m_quickFix.createQuickFixInstance(vars);
}

/**
 * Sets the QuickFix for the rule.
 * @param quickFix
 */
public void setQuickFix(QuickFix quickFix) {
	m_quickFix = quickFix;
}

/**
 * Prints the object nicely.
 */
public String toString() {
    StringBuffer validationRuleString = new StringBuffer("validation rule:\n");
    validationRuleString.append("connection:");
    validationRuleString.append(m_connection);
    validationRuleString.append("  message:");
    validationRuleString.append(m_message);
    validationRuleString.append("  condition:");
    validationRuleString.append(m_condition);
    validationRuleString.append("  quickFixes:");
    validationRuleString.append(m_quickFix);
    return validationRuleString.toString();
}

/**
 * The rule type is 1 for XML, 2 for DB and 3 for property rules; any other value yields null. The
 * returned rule still needs initialize before use.
 */
public static ExternalValidationRule getInstance(int validationRuleType) {

	switch (validationRuleType) {
	
	case 1 :
		return new XMLValidationRule();

	case 2 :
	return new DBValidationRule();

	case 3 :
	return new PropertyValidationRule();

	default :
		return null;
}
	
}
/**
 * Loads the validation rule from the conf files.
 * @param externalValidationRuleNode
 * @throws ConfigException
 */
public void initialize(ExpandedNode externalValidationRuleNode) throws ConfigException
{
	 // The logger must be set first, because getChild and getChildValue use it to format their
	 // errors while the children below are read.
	 m_logger = ConfigLogManager.getInstance().getLogger(getClass().getName());	
     m_validationRuleNode = externalValidationRuleNode;
	
	// The connection child is required, and its string value is a path resolved from that child.
	// If it resolves to null, that is reported only later, when a subclass runs validate.
	CNode connection = getConnectionNode( externalValidationRuleNode , "connection");	
	String message = getChildValue(externalValidationRuleNode, "message", true);
    // The disabled child must exist but may be empty. Boolean.valueOf is true only for "true" in
    // any case, so an empty or other value leaves the rule enabled.
    boolean isEnabled = !Boolean.valueOf(getChildValue(externalValidationRuleNode, "disabled", false)).booleanValue();
	String condition = getChildValue(externalValidationRuleNode, "condition", true);
	String severity = getChildValue(externalValidationRuleNode, "severity", true);
	// Every child is read before any setter runs, so a missing mandatory child throws before
	// message, condition, severity or quick fix are touched.
	QuickFix quickFix = loadQuickFix(externalValidationRuleNode);
    
	setConnection(connection);
	setMessage(message);
    setEnabled(isEnabled);
	setCondition(condition);
	setSeverity(severity);
	setQuickFix(quickFix);
}


/**
 * get Connection 
 * @param externalValidationRuleNode
 * @param childName
 * @throws ConfigException
 */

private CNode getConnectionNode(ExpandedNode externalValidationRuleNode, String childName) throws ConfigException
{
	CNode connectionNodeInRule = getChild(externalValidationRuleNode, childName);
	String connectionPath = connectionNodeInRule.getString();		
		return connectionNodeInRule.getNode(connectionPath);
	}


protected String getChildValue(CNode parentNode, String childName, boolean mandatory) throws ConfigException {
    ExpandedNode child = getChild(parentNode, childName);
    String childString = child.getString();
    // A mandatory child must be present and non-empty. An optional child may be empty, but its
    // node must still exist, since getChild throws otherwise.
    if(mandatory && (childString == null || childString.equals(""))) {
        String message = m_logger.format("config_ExternalValidationConfMissing", childName);
 		throw new ConfigException(message);
    }

	return childString;
}


/**
 * Return Child of the parent
 * @param externalValidationRuleNode
 * @param childName
 * @throws ConfigException
 */
protected ExpandedNode getChild(CNode externalValidationRuleNode,
		String childName) throws ConfigException {
	// Child nodes are assumed to be ExpandedNode instances.
	ExpandedNode child = (ExpandedNode) externalValidationRuleNode.getChildNode(childName);

	if (child == null) {
		String message = m_logger.format("config_ExternalValidationConfMissing", childName);
		throw new ConfigException(message);
	}
	return child;
}

private QuickFix loadQuickFix(ExpandedNode externalValidationRuleNode) throws ConfigException
{
	// Only the first child returned here is used as the quick fix node; any later ones are
	// ignored.
	List qfList = ConfigUtil.getChildrenNoParamaters(externalValidationRuleNode);
	if(qfList.size() == 0) {
		return null;
	}
	
	CNode quickFixNode = (CNode)qfList.get(0);
	
	// The class is mandatory even when no action ends up enabled.
	String className = getChildValue(quickFixNode, "class", true);
	
	QuickFix quickFix = null;
	List quickFixActionNodes = ConfigUtil.getChildrenNoParamaters(quickFixNode);
	Iterator iter = quickFixActionNodes.iterator();
	
	while(iter.hasNext()) {
		CNode quickFixActionNode = (CNode)iter.next();
		
		// check if quick fix action is not disabled
		boolean isEnabled = !Boolean.valueOf(getChildValue(quickFixActionNode, "disabled", false)).booleanValue();
		if(!isEnabled) {
			continue;
		}
		
		String description = getChildValue(quickFixActionNode, "description", true);
		// A non-numeric id throws NumberFormatException, not ConfigException.
		int id = Integer.parseInt(getChildValue(quickFixActionNode, "id", true));
		
		QuickFixAction action = new QuickFixAction(id, description);
		action.setContextNode(quickFixActionNode);
		// The QuickFix is created lazily, so a rule whose actions are all disabled gets a null
		// quick fix.
		if(quickFix == null) {
			quickFix = new QuickFix(2, -1);
		}
		quickFix.addAction(action);
	}
	// The context node and class are set only when at least one action was added.
	if(quickFix != null) {
		quickFix.setContextNode(quickFixNode);
		quickFix.setClass(className);
	}
	
	return quickFix;
}
public CNode getValidationRuleNode() {
	return m_validationRuleNode;
}
public void setValidationRuleNode(CNode validationRuleNode) {
	m_validationRuleNode = validationRuleNode;
}
}
