/*
 * Carries out the quick fixes for a database-backed validation rule, choosing the work by action
 * ID. Action 1 runs an UPDATE statement read from the context node's arguments/updateStatement
 * against a connection built from the JdbcURL, username and password arguments. Before the
 * statement is prepared, each $name reference in it is rewritten to a JDBC "?" and the matching
 * argument values are bound in order. Action 2 evaluates the XPath in arguments/expressionValue
 * with the arguments as variables and writes the resulting string into the simple parameter named
 * by arguments/nodeToUpdate. Both paths return null and report every failure as ConfigException.
 */
package com.mellano.config.core.quickfix;

import com.mellano.config.CNode;
import com.mellano.config.ConfigManager;
import com.mellano.config.QuickFixExecutable;
import com.mellano.config.core.connection.ConfigConnectionRepository;
import com.mellano.config.core.connection.ConfigDBConnection;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.MutableNode;
import com.mellano.config.core.model.NodeImpl;
import com.mellano.config.core.model.xpath.ConfigXPathEng;
import com.mellano.config.core.model.xpath.jaxen.ConfigXPathFunctionContext;
import com.mellano.config.core.util.ConfigUtil;
import com.mellano.config.core.util.logging.IConfigLogger;
import com.mellano.config.core.util.logging.log4j.ConfigLog4jManager;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DBValidationQuickFix implements QuickFixExecutable {
    
	IConfigLogger m_logger = ConfigLog4jManager.getInstance().getLogger(this.getClass().getName());
	
	
	/**
	 * Any action ID other than 1 or 2 does nothing and returns null.
	 */
	public Object run(int actionID, CNode contextNode, Map args) throws ConfigException {
		
		switch (actionID) {
		case 1:
			return setValueToDB(contextNode, args);
		case 2:
			return setValueToConfig(contextNode, args);
		}
		
		return null;
	}
	
	
	private Object setValueToDB(CNode contextNode, final Map args) throws ConfigException {
        
		// The connection comes from the shared repository, keyed by the three connection
		// arguments, and is not closed here.
		ConfigDBConnection connection = ConfigConnectionRepository.getInstance().getDBConnection((String)args.get("JdbcURL"), (String)args.get("username"), (String)args.get("password"));
		
		try {
			
			CNode updateStmtNode = contextNode.getNode("arguments/updateStatement");
			String updateStatement = null;
			if (updateStmtNode != null)				 
				updateStatement = updateStmtNode.getString();			 				
			// This fails both when the updateStatement node is absent and when it has no string
			// value.
			if (updateStatement == null) {
				String message = m_logger.format("config_SetValueToDBQuickFixUpdateStatementMissing", new Object[] { updateStmtNode} );
				throw new ConfigException(message);
			}
			
			List values = new ArrayList();
			// From here on, values holds one entry per "?" in the rewritten statement, in the
			// order the placeholders appear.
			updateStatement = bindVariablesInStatement(updateStatement, args, values);
				
			PreparedStatement stmt = connection.getConnection().prepareStatement(updateStatement);
			try {
			// JDBC parameter indexes start at 1, so the value at position i binds to placeholder i
			// + 1.
			for (int i = 0; i < values.size(); i++) {
				Object value = values.get(i);
				// A null argument is bound as a null string, numbers keep their type through
				// setObject, and any other object is bound as its text.
				if (value == null)
					stmt.setString(i + 1, null);
				else if (value instanceof Number)
					stmt.setObject(i + 1, value);
				else
					stmt.setString(i + 1, String.valueOf(value));
			}
			
			stmt.executeUpdate();
			} finally {
				// Closing in finally releases the statement even when binding or executeUpdate
				// throws.
				stmt.close();
			}
		}
		catch(SQLException e) {			
			// The SQL error is wrapped with the context node's text so the rule that failed can be
			// identified.
			String message = m_logger.format("config_ExternalValidation_QuickFix_Exception", contextNode.toString(), e.getMessage());
			throw new ConfigException(message);
		}
		
		return null;
	}
	
	
	// Replaces every "$name" in the statement with the value of the argument "name"
	private String replaceVariablesInStatement(String updateStatement, final Map args) {
		Iterator iter = args.entrySet().iterator();
		while (iter.hasNext()) {
			final Map.Entry entry = (Map.Entry)iter.next();
			String key = "\\$" + entry.getKey();
			String value = String.valueOf(entry.getValue());
			updateStatement = updateStatement.replaceAll(key, Matcher.quoteReplacement(value));
		}
		return updateStatement;
	}

	// Turns every "$name" (optionally in single quotes) into a "?" parameter and collects the values in order
	private String bindVariablesInStatement(String updateStatement, final Map args, List values) {
		// With no arguments the statement is returned unchanged and nothing is collected, so it
		// must then contain no placeholders.
		if (args == null || args.isEmpty())
			return updateStatement;
		final Map byName = new HashMap();
		List names = new ArrayList();
		Iterator iter = args.entrySet().iterator();
		while (iter.hasNext()) {
			final Map.Entry entry = (Map.Entry)iter.next();
			String name = String.valueOf(entry.getKey());
			byName.put(name, entry.getValue());
			names.add(name);
		}
		// Longest names come first so a longer name wins over its prefix. With keys id and idx,
		// "$idx" must not match as "$id" followed by a literal x.
		Collections.sort(names, new Comparator() {
			public int compare(Object o1, Object o2) {
				return ((String)o2).length() - ((String)o1).length();
			}
		});
		StringBuffer alternatives = new StringBuffer();
		for (int i = 0; i < names.size(); i++) {
			if (i > 0)
				alternatives.append('|');
			alternatives.append(Pattern.quote((String)names.get(i)));
		}
		// The quoted form is tried first so that surrounding single quotes are consumed. For
		// example, with args {id=7, idx="a"}, "set c='$idx' where k=$id" becomes "set c=? where
		// k=?" with values ["a", 7]. A quoted "?" would be read as a literal string, not a
		// parameter.
		Pattern pattern = Pattern.compile("'\\$(" + alternatives + ")'|\\$(" + alternatives + ")");
		Matcher matcher = pattern.matcher(updateStatement);
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			// Exactly one group is set, depending on whether the quoted or the bare form matched.
			String name = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
			values.add(byName.get(name));
			// The replacement "?" contains no $ or backslash, so it needs no quoting for
			// appendReplacement.
			matcher.appendReplacement(result, "?");
		}
		matcher.appendTail(result);
		return result.toString();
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
    	
    	// Only simple parameters can take a value through setValue, so group or structural nodes
    	// are rejected.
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
    	
    	// The quick-fix arguments serve as XPath variables. Any result that is not a String is
    	// rejected rather than converted.
    	Object value = ConfigXPathEng.evaluateXPath(expressionValue, contextNode, args, ConfigXPathFunctionContext.getValidationFunctionContext());
    	
        if(!(value instanceof String)){
            throw new ConfigException(m_logger.format("config_ExternalValidation_UpdateExpressionNotString",new Object[]{expressionValue}));
        } else{
            nodeToUpdate.setValue((String)value);
        }
        
        return null;
    }	
	
}
