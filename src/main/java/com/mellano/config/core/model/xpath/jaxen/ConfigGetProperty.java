/*
 * XPath function that reads one key from a properties file named by a connection. The first
 * argument is the connection name, whose path node under the common connection list gives the file
 * location, and the second is the property key. call picks the ConfigManager from the first
 * context node or the global instance. validate then checks both strings and resolves the file
 * into the _file field, after which the repository supplies a property connection for that file.
 * Because _file is an instance field, validate must run before getPropertyConnection, and the
 * instance keeps the last resolved file between calls.
 */
package com.mellano.config.core.model.xpath.jaxen;

import com.mellano.config.CNode;
import com.mellano.config.ConfigManager;
import com.mellano.config.core.connection.ConfigConnectionRepository;
import com.mellano.config.core.connection.ConfigPropertyConnection;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.ExpandedNode;
import com.mellano.config.core.util.ConfigFileUtils;
import com.mellano.config.core.util.logging.ConfigLogManager;
import com.mellano.config.core.util.logging.IConfigLogger;

import java.io.File;
import java.util.List;

import org.jaxen.Context;
import org.jaxen.Function;
import org.jaxen.FunctionCallException;
import org.jaxen.function.StringFunction;

public class ConfigGetProperty implements Function {

	/**
	 * Written by validate on every call and read immediately afterwards; it holds the last
	 * resolved file until the next call overwrites it.
	 */
	private File _file;
	private IConfigLogger _logger;
	


public Object call(Context context, List args) throws FunctionCallException {
    _logger = ConfigLogManager.getInstance().getLogger(this.getClass().getName());    
    String connection = "";
    String propertyKey = "";
    String pathName = "";
    
    
    //take the arguments
    if (args.size() != 2) {
        throw new FunctionCallException(_logger.format("config_GetPropertyValue_Function_ArgumentError"));
    }
    
    // string() conversion applies, so a node-set argument gives the string value of its first
    // node.
    connection = StringFunction.evaluate(args.get(0), context.getNavigator());
    propertyKey = StringFunction.evaluate(args.get(1), context.getNavigator());
    
    List nodeSet = context.getNodeSet();
    CNode contextNode = null;

    if (nodeSet.size() > 0  && (nodeSet.get(0) instanceof CNode)){
    	contextNode = (CNode)nodeSet.get(0);
    }
    
    ConfigManager configManager;
    if (contextNode != null){
    	configManager = contextNode.getConfigManager();
    }
    else{
    	configManager = com.mellano.config.ConfigManager.getInstance();
    }
    ExpandedNode filePathNode;
    // Checked before the path is built, so an empty name never forms a path ending in
    // ConnectionList//.
    if (connection == null || connection.equals("")) {
		throw new FunctionCallException(_logger.format("config_Function_ArgumentWrong"));
    }
    String connectionPath = "/mellanoCommon/config/Connections/ConnectionList/"+connection+"/";
    ConfigPropertyConnection propertiesCon;
    try {
    	filePathNode = (ExpandedNode)configManager.getRoot().getNode(connectionPath + "path");
        if (filePathNode == null || filePathNode.getString() == null || filePathNode.getString().equals("")) {
            throw new FunctionCallException(_logger.format("config_Function_ConnectionWrong", new Object[] {connection}));
        }
        pathName = filePathNode.getString();
        // The file is resolved through ConfigFileUtils against the context node when there is one,
        // and otherwise against the root of the chosen ConfigManager.
        validate(pathName, propertyKey, contextNode != null ? contextNode : configManager.getRoot());
        propertiesCon = ConfigConnectionRepository.getInstance().getPropertyConnection(_file);
    }
    catch (Exception e) {
        // Every failure in the try block is rewrapped with the config_ValidateException message,
        // including the connection and validation FunctionCallExceptions.
        throw new FunctionCallException(_logger.format("config_ValidateException", new Object[] {e.getMessage()}));
    }

   
    //read the value of the property from the file
   String propertyValue = propertiesCon.getProperties().getProperty(propertyKey);
   // A missing key is an error reported with both the key and the file path, while a key that
   // exists with an empty value is returned as an empty string.
   if (propertyValue==null) {
      throw new FunctionCallException(_logger.format("config_GetPropertyValue_Function_valuePropertyEmptey", new Object[] {propertyKey,pathName}));
   }
   
    return propertyValue;
}

    /**
     * Path and key are checked before ConfigFileUtils is called, so an empty key fails without any
     * file lookup.
     */
    private void validate(String pathName, String propertyKey, CNode contextNode) throws FunctionCallException {

		isPathNameEmpty(pathName);
		isKeyPropertyEmpty(propertyKey);
		try {
			_file = ConfigFileUtils.getFile(pathName, contextNode);
		} catch (ConfigException e) {
			throw new FunctionCallException(_logger.format("config_Function_Exception", new Object[] {"getproperty",e.getMessage()}));
		}
    }

    /**
     * Returns true or throws; validate ignores the return value and relies only on the exception.
     */
    private boolean isPathNameEmpty(String pathName) throws FunctionCallException {
        if (pathName == null || pathName.equals("")) {
                throw new FunctionCallException(_logger.format("config_GetPropertyValue_Function_PathNameEmptey"));
        }
        return true;
    } 
    private boolean isKeyPropertyEmpty(String propertyKey) throws FunctionCallException {
        if (propertyKey == null || propertyKey.equals("")) {
                throw new FunctionCallException(_logger.format("config_GetPropertyValue_Function_KeyPropertyEmptey"));
        }
        return true;
    }
}
