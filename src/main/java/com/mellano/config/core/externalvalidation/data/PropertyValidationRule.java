/*
 * Checks one key of an external properties file against an XPath condition configured on the rule
 * node. initialize adds the mandatory propertyName to the settings the base class reads. validate
 * runs preValidation, which resolves the connection's path to a file, obtains a property
 * connection from ConfigConnectionRepository and stores path, file and connection in fields that
 * checkCondition then reads, so that order within one validate call is required. Problems found
 * before the condition add an error and end the run; a false condition adds one error with the
 * evaluated message and any quick fix.
 */
package com.mellano.config.core.externalvalidation.data;

import com.mellano.config.CNode;
import com.mellano.config.core.connection.ConfigConnectionRepository;
import com.mellano.config.core.connection.ConfigPropertyConnection;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.ExpandedNode;
import com.mellano.config.core.model.MutableNode;
import com.mellano.config.core.model.xpath.ConfigXPathEng;
import com.mellano.config.core.model.xpath.jaxen.ConfigXPathFunctionContext;
import com.mellano.config.core.quickfix.QuickFix;
import com.mellano.config.core.util.ConfigFileUtils;
import com.mellano.config.core.util.ConfigUtil;
import com.mellano.config.core.validator.FixableErrorList;
import com.mellano.config.core.validator.ValidationError;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * 
 * This class represents the rule activated by the external Properties
 */

public class PropertyValidationRule extends ExternalValidationRule
{

	/**
	 * Key looked up in the loaded properties; initialize throws ConfigException when the
	 * propertyName child is missing or empty.
	 */
	protected String m_propertyName = null;

	// Hold the path name for the Xpath scope
	private String _pathName = null;

	// Hold the ConfigPropertyConnection for the Xpath scope
	private ConfigPropertyConnection _propertiesCon = null;

	/**
	 * Set by preValidation on each validate call; stays null when ConfigFileUtils.getFile throws
	 * or finds nothing, which ends validation with a file-not-found error.
	 */
	private File _externalPropertyFile = null;
	
	
	/**
	 * Loads the validation rule from the conf files.
	 * @param externalValidationRuleNode
	 * @throws ConfigException
	 */
	public void initialize(ExpandedNode externalValidationRuleNode) throws ConfigException
	{
		// The base class sets m_logger, which getChildValue needs to format its missing-child
		// message, so this call must come first.
		super.initialize(externalValidationRuleNode);
	 
		// Get the property name to validate
		m_propertyName = getChildValue(externalValidationRuleNode, "propertyName", true);
	}
	

	
	
    public void validate(FixableErrorList retList) throws ConfigException {
    	
		// preValidation adds its own errors to retList, so a false result just ends this run.
		if(!preValidation(retList, m_validationRuleNode)){
    		return;
    	}
		// preValidation has already rejected a missing key and a List value for it.
		String propertyValue = _propertiesCon.getProperties().getProperty(m_propertyName);
		
		checkCondition(retList,m_propertyName,propertyValue);
	}
	
    /**
     * Making the Pre Validation for the property file
     * @param retList
     * @param node
     * @throws ConfigException
     */
	private boolean preValidation(FixableErrorList retList, CNode node) throws ConfigException {
		boolean isPreValid = false;
		// The error is attached to the rule's connection child; getChild itself throws
		// ConfigException if that child is absent.
		if(m_connection == null) {
			ExpandedNode nodeError = getChild((ExpandedNode)node,"connection");	 
			retList.add(m_logger.format("config_ExternalValidation_Validation_ConnectionDoNotExist"),nodeError, getSeverity(), 13);			
			return isPreValid;
		}
		_pathName = getPathName();
    	
		// getPathName passes the value through ConfigUtil.getStringNoNull before this empty-string
		// test.
		if (_pathName.equals(""))
		{
			ExpandedNode nodeError = getChild((ExpandedNode)m_connection,"path");	 
			retList.add(m_logger.format("config_ExternalValidation_Validation_PathNameEmptey"),nodeError, getSeverity(), 13);			
			return isPreValid;
		}
		
		try{
		
			// Any exception while resolving the file is treated the same as a null result by the
			// check below.
			_externalPropertyFile = ConfigFileUtils.getFile(_pathName ,node);
		}catch(Exception e){
			_externalPropertyFile = null;
		}
		
		if(_externalPropertyFile == null){
			retList.add(m_logger.format("config_ExternalValidation_Validation_FileNotFound",new Object[]{_pathName}),node, getSeverity(), 13);			
			return isPreValid;
		}
		_propertiesCon = ConfigConnectionRepository.getInstance().getPropertyConnection(_externalPropertyFile);
		
		if(_propertiesCon != null && _propertiesCon.getProperties()!= null){
			// A null value reports the key as absent; a List value is reported with the
			// duplicate-key message; only a single value sets isPreValid.
			if(_propertiesCon.getProperties().get(m_propertyName) == null){
				retList.add(m_logger.format("config_ExternalValidation_PropertiesValidation_PropertyEmpty",new Object[]{m_propertyName,_pathName}),node, getSeverity(), 13);			
				return isPreValid;
			}
			else if(_propertiesCon.getProperties().get(m_propertyName) instanceof List){
				retList.add(m_logger.format("config_LoadPropertiesFile_KeyAppearsMoreThenOneTimeError",new Object[]{m_propertyName,_pathName}),node, getSeverity(), 13);			
				return isPreValid;
				
			}
			isPreValid = true;
		}
		return isPreValid;
	}

	private String getPathName() throws ConfigException {
		String pathName;
		ExpandedNode pathConnection = getChild((ExpandedNode)m_connection,"path");
		if(pathConnection != null){
			pathName = pathConnection.getString(); 
		}else{
			pathName = "";
		}
		
		pathName = ConfigUtil.getStringNoNull(pathName);
		
		return pathName;
		
	}
	
	
	
	/**
	 * Does the actual comparism from the properties file.
	 * @param retList
	 * @param propertyName
	 * @param propertyValue
	 */
	private void checkCondition(FixableErrorList retList,String propertyName,String propertyValue){
		// Variables visible to the condition, message and quick fix: for timeout=30 read from the
		// configured path conf/app.properties, val is "30", ext is "timeout" and path is
		// "conf/app.properties".
		HashMap vars = new HashMap();
		vars.put("val", propertyValue);
		vars.put("ext", propertyName);
		vars.put("path", _pathName);
		vars.put("PropertyFile", _externalPropertyFile);	
		vars.put("validNode", m_validationRuleNode);
		
		try {
			// A ConfigException from the condition skips the message step and is recorded by
			// addExceptionError in the outer catch.
			Object result = ConfigXPathEng.evaluateXPath(m_condition, m_validationRuleNode, vars, ConfigXPathFunctionContext.getValidationFunctionContext());
			boolean success = ConfigXPathEng.toBoolean(result);
			if (!success) {
				
				QuickFix quickFix = createQuickFix(vars);
				
				try {
					Object msgExpr = ConfigXPathEng.evaluateXPath(m_message, m_validationRuleNode, vars, ConfigXPathFunctionContext.getValidationFunctionContext()); 
					// A message that does not evaluate to a String throws into the catch below,
					// which uses the raw condition text as the error message and logs the cause.
					if(msgExpr instanceof String) {
						retList.add(msgExpr.toString(), m_validationRuleNode, ValidationError.getSeverityFromString(m_severity), 11, quickFix);
					} else  {
						throw new ConfigException(m_logger.format("config_ExternalValidation_MessageNotString", new Object[]{m_message}));	
					}
				} catch (Exception e) {
					retList.add(m_condition, m_validationRuleNode, ValidationError.getSeverityFromString(m_severity), 11, quickFix);
					m_logger.error("config_ExternalValidation_ValidationRule_Exception", new Object[] {ConfigUtil.getNodeNameToDisplay((MutableNode)m_validationRuleNode), e.getMessage()});	
				}
			}
		} catch (ConfigException e) {
			retList.addExceptionError(m_validationRuleNode, e, 0);
		}
	
	}

	public String getPropertyName()
	{
		return m_propertyName;
	}



	public void setPropertyName(String propertyName)
	{
		this.m_propertyName = propertyName;
	}

}
