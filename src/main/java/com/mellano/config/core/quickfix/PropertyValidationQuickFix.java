/*
 * Carries out the quick fixes for a properties-file validation rule, choosing the work by action
 * ID. Action 1 writes a value produced by an XPath expression into one property. The property is
 * changed both in the in-memory properties of a ConfigPropertyConnection and in the file on disk.
 * Action 2 writes the text form of an XPath result into a simple parameter of the configuration
 * tree. For action 1, init copies the arguments into the instance fields, and preValidation,
 * setPropertyValue and savePropertyToFile then read those fields. That call order is required, and
 * each call to action 1 overwrites the state left by the previous one.
 */
package com.mellano.config.core.quickfix;

import com.mellano.config.CNode;
import com.mellano.config.ConfigManager;
import com.mellano.config.QuickFixExecutable;
import com.mellano.config.core.connection.ConfigConnectionRepository;
import com.mellano.config.core.connection.ConfigPropertyConnection;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.MutableNode;
import com.mellano.config.core.model.NodeImpl;
import com.mellano.config.core.model.xpath.ConfigXPathEng;
import com.mellano.config.core.model.xpath.jaxen.ConfigXPathFunctionContext;
import com.mellano.config.core.util.ConfigFileUtils;
import com.mellano.config.core.util.ConfigUtil;
import com.mellano.config.core.util.logging.IConfigLogger;
import com.mellano.config.core.util.logging.log4j.ConfigLog4jManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class PropertyValidationQuickFix implements QuickFixExecutable {
    
    /**
     * The property key to change, taken from the "ext" argument.
     */
    private String _property=null;
    
    private String _pathName=null;
    
    /**
     * The resolved file that is checked for write permission and then rewritten.
     */
    private File _externalPropertyFile=null;
    
    private CNode _validRuleNode=null;
    
    /**
     * The property connection whose in-memory properties are updated before the file is saved.
     */
    private ConfigPropertyConnection _externalPropertiesCon = null;
	
	IConfigLogger m_logger = ConfigLog4jManager.getInstance().getLogger(this.getClass().getName());

	
	public Object run(int actionID, CNode contextNode, Map args) throws ConfigException {
		
		switch (actionID) {
		case 1:
			// Any action ID other than 1 or 2 does nothing and returns null.
			return setValueToProperty(contextNode, args);
		case 2:
			return setValueToConfig(contextNode, args);
		}
		
		return null;
	}


	private Object setValueToProperty(CNode contextNode, Map args) throws ConfigException {
        init(args);
        if(!preValidation(contextNode))
            return null;
        
        String expressionValue = getValueExpression(contextNode);
        if (expressionValue == null) {
            m_logger.error( "config_ExternalValidation_XMLQuickFix_FaildSetText" );
            throw new ConfigException("config_ExternalValidation_XMLQuickFix_FaildSetText");
        }

        // The in-memory update runs first and throws if the key cannot be updated, so the file is
        // only written for a key that passed that check.
        setPropertyValue(expressionValue);
        
        savePropertyToFile(expressionValue);
        return null;
    }


    private void init(Map args) throws ConfigException {
        _property = (String)args.get("ext");
        _pathName = (String)args.get("path");
        _validRuleNode = (CNode)args.get("validNode");
        // The connection is looked up from the File passed as "PropertyFile", separate from the
        // file that preValidation resolves from "path".
        _externalPropertiesCon = ConfigConnectionRepository.getInstance().getPropertyConnection((File)args.get("PropertyFile"));
    }

    private boolean preValidation(CNode contextNode) throws ConfigException {
        boolean isPreValid = false;
        
        // The target file is resolved from the "path" argument together with the validNode rule
        // node.
        _externalPropertyFile = ConfigFileUtils.getFile(_pathName, _validRuleNode);
        // This returns true once the file passes the write check and throws otherwise, so an
        // unwritable file stops the fix before any property is touched.
        if(!isFileWriteAble()){
            m_logger.error( "config_ExternalValidation_PropertyQuickFix_FilePermmision", new Object[]{_pathName} );
            throw new ConfigException("config_ExternalValidation_PropertyQuickFix_FilePermmision");            
        };
        
        isPreValid = true;        
        return isPreValid;
    }

    private boolean isFileWriteAble() {
        boolean isWriteable = false;
        
        // canWrite also yields false when the file does not exist.
        if(_externalPropertyFile.canWrite()){
            isWriteable = true;
            return isWriteable;
        }
        
        return isWriteable;
    }

    private String getValueExpression(CNode contextNode) throws ConfigException {
        String expression = null;
        String expressionValue= null;

        expression = getExpression(contextNode);
        
        // An empty expression and an absent expressionValue node are reported with the same
        // message, naming the node path under the context node.
        if (expression.equals("")) {
            String patnExpression =  contextNode.getName() + "/" + "arguments/expressionValue";
            m_logger.error( "config_ExternalValidation_XMLQuickFix_ExpressionIsMissing", new Object[] {patnExpression} );
            throw new ConfigException(m_logger.format( "config_ExternalValidation_XMLQuickFix_ExpressionIsMissing", new Object[] {patnExpression} ));           
        }
        CNode expressionNode = contextNode.getNode("arguments/expressionValue");
        HashMap vars = new HashMap();
        // The expression is evaluated with its own node as context and an empty variable map, so
        // the quick-fix arguments are not visible to it as variables here.
        Object result = ConfigXPathEng.evaluateXPath(expression, expressionNode, vars, ConfigXPathFunctionContext.getValidationFunctionContext());
        // A result that ConfigXPathEng.toBoolean treats as false is rejected with the
        // missing-expression message, just like an empty expression.
        if (!ConfigXPathEng.toBoolean(result)) {
            String patnExpression = contextNode.getName() + "/" + "arguments/expressionValue";
            m_logger.error( "config_ExternalValidation_XMLQuickFix_ExpressionIsMissing", new Object[] {patnExpression} );
            throw new ConfigException(m_logger.format( "config_ExternalValidation_XMLQuickFix_ExpressionIsMissing", new Object[] {patnExpression} ));           
        }

        // The property receives the text form of the XPath result.
        expressionValue = result.toString();
        return expressionValue;
    }
    

    private String getExpression(CNode contextNode) throws ConfigException {
        String expression = null;
        
        CNode expressionNode = contextNode.getNode("arguments/expressionValue");
        expression = expressionNode == null ? null : expressionNode.getString();
        expression = ConfigUtil.getStringNoNull(expression);
        
        return  expression;
    }

    private void setPropertyValue(String expressionValue) throws ConfigException {
        // Only a key whose current value is a String is overwritten. A key absent from the loaded
        // properties yields null, which fails instanceof, so a fix cannot add a new property.
        if(_externalPropertiesCon.getProperties().get(_property) instanceof String){
            _externalPropertiesCon.getProperties().put(_property, expressionValue);
        }else{
            m_logger.error( "config_ExternalValidation_XMLQuickFix_FaildSetText" );
            throw new ConfigException("config_ExternalValidation_XMLQuickFix_FaildSetText");               
        }

    }

    private void savePropertyToFile(String newValue) throws ConfigException {        
        try {
            // FileNotFoundException is caught before IOException because it is a subclass; it maps
            // to the open-file message, and any other I/O error is rethrown with its own message.
            ConfigUtil.saveChangedPropertyInPropertiesFile(_property, newValue, _externalPropertyFile);
        } catch (FileNotFoundException e) {
            m_logger.error( "config_ExternalValidation_XMLQuickFix_FaildOpenFile", new Object[] {_pathName} );
            throw new ConfigException("config_ExternalValidation_XMLQuickFix_FaildOpenFile");               
        } catch (IOException e) {
            m_logger.error( e.getMessage());
            throw new ConfigException(e.getMessage());               
        }
    }	
	
    private Object setValueToConfig(CNode contextNode, final Map args) throws ConfigException {
    	
    	ConfigManager configMgr = contextNode.getConfigManager();
    	if (configMgr == null) {
        	String message = m_logger.format("config_ManagerNull" );
        	throw new ConfigException(message);
    	}
    	CNode root = configMgr.getRoot();
    	
		// Get the full path of node to update    	
    	CNode nodeToUpdateAddress = contextNode.getNode("arguments/nodeToUpdate");
    	String nodeToUpdatePath = null;    	
    	if (nodeToUpdateAddress != null)
    		nodeToUpdatePath = nodeToUpdateAddress.getString();
    	
    	if (nodeToUpdatePath == null) {
    		String message = m_logger.format("config_SetValueToConfigQuickFixPathMissing", new Object[] { nodeToUpdateAddress} );
        	throw new ConfigException(message);    		
    	}
    	
    	// Get the node from the config tree according to the node path
    	if (nodeToUpdatePath.startsWith("/"))
    		nodeToUpdatePath = nodeToUpdatePath.substring(1);
    	// The leading slash is stripped so that "/a/b" and "a/b" both resolve relative to the
    	// root, which must be a NodeImpl whose matches are MutableNode instances.
    	MutableNode nodeToUpdate = (MutableNode)((NodeImpl)root).getNodeWithinEffRootAllChildren(nodeToUpdatePath);
    	if (nodeToUpdate == null) {
    		String message = m_logger.format("config_SetValueToConfigQuickFixNodeNotFound", new Object[] { nodeToUpdateAddress} );
        	throw new ConfigException(message);    		
    	}
    	
    	// Only simple parameters can take a value through setValue, so other nodes are rejected.
    	if (!ConfigUtil.isSimpleParameter(nodeToUpdate)) {
    		String message = m_logger.format("config_SetValueToConfigQuickFixNodeNotParamater", new Object[] { nodeToUpdatePath} );
    		throw new ConfigException(message);    		
    	}
    	
    	// Get the expression that might contain the replacement value definition
    	CNode expressionValueNode = contextNode.getNode("arguments/expressionValue");
    	String expressionValue = null;
    	if (expressionValueNode != null)
    		expressionValue = expressionValueNode.getString();

    	if (expressionValue == null) {
    		String message = m_logger.format("config_SetValueToConfigQuickFixExpressionMissing", new Object[] { expressionValueNode} );
        	throw new ConfigException(message);    		
    	}
    	
    	// String.valueOf turns any XPath result, including null, into its text. A numeric result,
    	// for instance, is written as its string form rather than rejected.
    	Object value = String.valueOf(ConfigXPathEng.evaluateXPath(expressionValue, contextNode, args, ConfigXPathFunctionContext.getValidationFunctionContext()));
    	
        if(!(value instanceof String)){
            throw new ConfigException(m_logger.format("config_ExternalValidation_UpdateExpressionNotString",new Object[]{expressionValue}));
        } else{
            nodeToUpdate.setValue((String)value);
        }
        
        return null;
    }	
}
