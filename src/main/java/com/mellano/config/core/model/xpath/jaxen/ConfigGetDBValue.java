/*
 * Implements an XPath function that takes a connection name and a SQL query and returns the query
 * result as a single string. call takes the ConfigManager from the first context node when that
 * node is a CNode, and otherwise from the global instance. It reads the connection's JdbcURL and
 * password nodes, validates the URL and query, splits the user name off the URL, decrypts the
 * password and gets a connection from ConfigConnectionRepository. getSqlResultSet runs the query
 * inside a savepoint that is rolled back afterwards, and getStringSqlResultSet flattens the rows.
 * The logger field is reassigned on every call and read by the helper methods.
 */
package com.mellano.config.core.model.xpath.jaxen;

import com.mellano.config.CNode;
import com.mellano.config.ConfigManager;
import com.mellano.config.core.connection.ConfigConnectionRepository;
import com.mellano.config.core.connection.ConfigDBConnection;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.ExpandedNode;
import com.mellano.config.core.util.logging.ConfigLogManager;
import com.mellano.config.core.util.logging.IConfigLogger;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.List;

import org.jaxen.Context;
import org.jaxen.Function;
import org.jaxen.FunctionCallException;
import org.jaxen.function.StringFunction;

public class ConfigGetDBValue implements Function {
    /**
     * Marks where the user name starts inside the stored JDBC URL: the text after it is the user
     * name, and the text before it is the URL handed to the repository.
     */
    private static final String USER_NAME_URL_TOKEN = ";user=";

    private IConfigLogger _logger;

    public Object call(Context context, List args) throws FunctionCallException {

        ConfigDBConnection connDataBase = null;
        String connection = "";
        String jdbc = "";
        String username = "";
        String password = "";
        String sqlQuery = "";
        String sqlValues = "";

        // Assigned before any check because validate, isQueryValid and getSqlResultSet all read
        // this field.
        _logger = ConfigLogManager.getInstance().getLogger(this.getClass().getName());

        if (args.size() != 2) {
            throw new FunctionCallException(_logger.format("config_GetDBValue_Function_ArgumentError"));
        }
        // Both arguments go through XPath string() conversion, so a node-set argument yields the
        // string value of its first node.
        connection = StringFunction.evaluate(args.get(0), context.getNavigator());
        sqlQuery = StringFunction.evaluate(args.get(1), context.getNavigator());

        
        if (!isConnectionValid(connection)) {
            throw new FunctionCallException(_logger.format("config_Function_ArgumentWrong"));
        }

        // Example: the connection name db1 gives the node paths .../ConnectionList/db1/JdbcURL and
        // .../ConnectionList/db1/password.
        String connectionPath = "/mellanoCommon/config/Connections/ConnectionList/"+connection+"/";
        ExpandedNode jdbcNode;
        ExpandedNode passwordNode;
        ConfigManager configManager=null;
        List nodeSet = context.getNodeSet();
        CNode contextNode = null;

        // Only the first context node is consulted; if it is not a CNode, the process-wide
        // ConfigManager is used instead.
        if (nodeSet.size() > 0  && (nodeSet.get(0) instanceof CNode)){
        	contextNode = (CNode)nodeSet.get(0);
        }
        
        if (contextNode != null){
        	configManager = contextNode.getConfigManager();
        }
        else{
        	configManager = com.mellano.config.ConfigManager.getInstance();
        }
        try{
        	jdbcNode = (ExpandedNode)configManager.getRoot().getNode(connectionPath+"JdbcURL");
                passwordNode = (ExpandedNode)configManager.getRoot().getNode(connectionPath+"password");
                if (jdbcNode != null &&
                				jdbcNode.getString() != null && 
                				!jdbcNode.getString().equals("") &&
                				passwordNode != null &&
                				passwordNode.getString() != null &&
                				!passwordNode.getString().equals("")) {
                        jdbc = jdbcNode.getString();
                        validate(jdbc, sqlQuery);
                        // Example: for a URL ending in ;user=admin the user name is admin.
                        // validate has already required the token to be present, so indexOf does
                        // not return -1 here.
                        username = jdbc.substring(jdbc.indexOf(USER_NAME_URL_TOKEN) + USER_NAME_URL_TOKEN.length());
                        // The stored password is decrypted by the same ConfigManager that owns the
                        // connection nodes.
                        password = configManager.decrypt(passwordNode.getString());
                } else {
                        throw new FunctionCallException(_logger.format("config_Function_ConnectionWrong",new Object[] {connection}));
                }
        } catch (Exception e) {
       		// Any failure in the try block is rewrapped with the config_ValidateException message
       		// carrying the original message, including the FunctionCallException thrown just above
       		// for a missing URL or password.
       		throw new FunctionCallException(_logger.format("config_ValidateException",new Object[] {e.getMessage()}));
        }
        // Strips the user part, so db:jdbc:...;user=admin becomes db:jdbc:... before it is passed
        // to the repository together with the separate user name and password.
        jdbc = jdbc.substring(0, jdbc.indexOf(USER_NAME_URL_TOKEN));
        try {
			connDataBase = ConfigConnectionRepository.getInstance().getDBConnection(jdbc, username, password);
		} catch (ConfigException e) {
	       		throw new FunctionCallException(_logger.format("config_ValidateException",new Object[] {e.getMessage()}));
		}
        
        // The result is returned as a plain string, not a node-set, so XPath callers see a string
        // value.
        sqlValues = getSqlResultSet(connDataBase, sqlQuery);
        return sqlValues;
    }

    /**
     * True only when the name is neither null nor empty.
     */
    private boolean isConnectionValid(String connection) {
        if (!isParameterEmpty(connection)) {
                return false;
        }
		return true;
	}
    /**
     * The checks run in this order and all throw the same config_Function_ArgumentWrong message,
     * so the message alone does not show which check failed.
     */
    private void validate(String jdbc, String query) throws FunctionCallException {
        if (!isParameterEmpty(jdbc)) {
            throw new FunctionCallException(_logger.format("config_Function_ArgumentWrong"));
        }
        if (!isParameterEmpty(query)) {
            throw new FunctionCallException(_logger.format("config_Function_ArgumentWrong"));
        }
        if (!isJdbcPrefixValid(jdbc)) {
            throw new FunctionCallException(_logger.format("config_Function_ArgumentWrong"));
        }
        if (!isQueryValid(query)) {
            throw new FunctionCallException(_logger.format("config_Function_ArgumentWrong"));
        }
    }

    // returns true when the parameter is neither null nor empty
    private boolean isParameterEmpty(String param) {
        if (param==null || param.equals("")) {
            return false;
        }
        return true;
    } 

    private boolean isJdbcPrefixValid(String jdbc) {
        // The URL must start with db:jdbc: and contain ;user=, which the substring calls in call
        // rely on to split off the user name.
        if (!jdbc.startsWith("db:jdbc:")  || !(jdbc.indexOf(USER_NAME_URL_TOKEN) >= 0)) { 
                return false;
        }
        return true;
    } 

    // only warns about modifying statements; the query is always accepted
    private boolean isQueryValid(String query) {
        // Each word keeps its trailing space. For example, 'drop ' matches 'drop table' but not a
        // query that ends in 'drop', and 'set ' also matches inside 'reset '.
        String[] illegalWords ="alter ;update ;set ;drop ;insert ".toLowerCase().split(";");
        String queryUnderTest = query.toLowerCase();

        for(int i = 0; i < illegalWords.length;i++) {
        	if (queryUnderTest.indexOf(illegalWords[i])>=0) {
        		_logger.warning("config_ExternalValidation_dbValidation_SQLContainIllegalWords",new Object[] {query});
        	}
        }
        return true;
    } 


    private String getSqlResultSet(ConfigDBConnection con, String sqlQuery) throws FunctionCallException {
        Statement stmt = null;
        ResultSet result = null;
        Savepoint savePointBeforeGetDBValue = null;
        String queryResult = "";

        try {
        	// Auto-commit is switched off so that a savepoint can be set. The finally block rolls
        	// back to it and turns auto-commit back on, whether or not the query succeeded.
        	con.getConnection().setAutoCommit(false);
        	savePointBeforeGetDBValue = con.getConnection().setSavepoint("savePointBeforeGetDBValue");
            stmt = con.getConnection().createStatement();
        	result = stmt.executeQuery(sqlQuery);
        	queryResult = getStringSqlResultSet(result);
        	return queryResult;
    	} 
        catch (SQLException e) {
            // The SQLException's own message is not passed on; only the generic argument message
            // reaches the caller.
            throw new FunctionCallException(_logger.format("config_Function_ArgumentWrong"));
        }finally {
            // An SQLException at any cleanup step skips the remaining steps and is discarded, so
            // it never replaces the returned value or an exception already thrown.
            try {
		        // undo any change the query may have made
		        if (savePointBeforeGetDBValue != null) {
		            con.getConnection().rollback(savePointBeforeGetDBValue);
		        }
		    	con.getConnection().setAutoCommit(true);
	            if(result!=null){
	                result.close();
	            }
	            if(stmt!=null){
	                stmt.close();
	            }
            } catch (SQLException e) {
            }
         }
    }
    
    /**
     * Rows are separated by ';' and columns by ', '. Example: rows (a, b) and (c, d) give 'a, b;c,
     * d'. No rows give an empty string, and a SQL NULL column appears as the text null through
     * string concatenation.
     */
    private String getStringSqlResultSet(ResultSet result) throws FunctionCallException {
        String queryResult = "";

		try {
    		ResultSetMetaData resultMetaData = result.getMetaData();
    		int columnNumber = resultMetaData.getColumnCount();
    		int lineNumber = 0;
    		while(result.next()) {
    		    for (int i = 1;i<=columnNumber; i++) {
        			// The separator is added at the start of every row after the first, so the
        			// result never ends with ';'.
        			if (lineNumber != 0 && i == 1){
        				queryResult += ";";
        			}
    		    	if (i != columnNumber) {
    		    		queryResult += result.getString(i) + ", ";
    		    	}
    		    	else {
    		    		queryResult += result.getString(i);
    		    	}
    		    }
    		    lineNumber++;
    		}
    	} 
    	catch (SQLException e) {
         	   // Uses the exception's own message first, then its cause's message, and falls back
         	   // to the generic logged text when both are null or empty.
         	   if (e.getMessage() != null && !e.getMessage().equals("")) {
         	   		throw new FunctionCallException(e.getMessage());
         	   }
         	   else if (e.getCause() != null && e.getCause().getMessage() != null && !e.getCause().getMessage().equals("")) {
         		throw new FunctionCallException(e.getCause().getMessage());
         	   }
         	   throw new FunctionCallException(_logger.format("config_GetDBValue_Function_FailRetrieveResult"));
    	} 
   		return queryResult;
    }
}
