package com.mellano.config.core.externalvalidation.data;

import com.mellano.config.core.connection.ConfigConnectionRepository;
import com.mellano.config.core.connection.ConfigDBConnection;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.ExpandedNode;
import com.mellano.config.core.model.MutableNode;
import com.mellano.config.core.model.xpath.ConfigXPathEng;
import com.mellano.config.core.model.xpath.jaxen.ConfigXPathFunctionContext;
import com.mellano.config.core.util.ConfigUtil;
import com.mellano.config.core.validator.FixableErrorList;
import com.mellano.config.core.validator.ValidationError;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.HashMap;

/**
 * DB Validation rule reads values from dataBase and checks the condition for it
 */
public class DBValidationRule extends ExternalValidationRule{

	/**
	 * SQL query to execute on the database
	 * */
	private String	_sqlQuery;
	/**
	 * These fields are filled in preValidation from the connection node and are used when the
	 * database connection is opened.
	 */
	private String _jdbcURL;
	private String _userName;
	private String _password;
	private ConfigDBConnection _conn;
	
	private String USER_NAME_TOKEN = ";user=";


	public DBValidationRule()
	{

	}

	/**
	 * 
	 * this function initializes the class from the configuration 
	 */
	@Override
	public void initialize(ExpandedNode externalValidationRuleNode)throws ConfigException				
	{
		super.initialize(externalValidationRuleNode);
		_sqlQuery = getChildValue(externalValidationRuleNode, "query",true);		
	}

	/**
	 * 
	 * this function will validate solution configuration only for
	 * rules that are enabled.
	 */
	@Override
	public void validate(FixableErrorList retList)  throws ConfigException {			

		// When preValidation fails it has already added an error with code 13, so nothing else is
		// reported for this rule.
		if(!preValidation(retList)) return;

		//Read the ResultSet of sql query to the data base
		ResultSet resulSet = getSqlResultSet(retList);
		// A null result means the query failed and its error was already added.
		if(resulSet==null)
			return;	       

		//for each row check the condition. the row is represent by resultSet
		//and the rule condition is represent with the following function
		try {
			checkCondition(retList,resulSet);
		} finally {
			try {
				// Closing the statement closes its result set as well.
				resulSet.getStatement().close();
			} catch (SQLException e) {
				//Not Throwing Exception in order to enable execution of all external validations
			}
		}
	}

	/**
	 * this function reads the connection data, validates the query
	 * and opens the connection
	 */
	private boolean preValidation(FixableErrorList retList) throws ConfigException {

		String jdbcURL = null; 
		String password = null;
		
		// Any failure while reading connection data, checking the query or opening the connection
		// becomes one error with severity 2 and code 13 and is logged. No exception escapes, so
		// other rules still run.
		try {
			jdbcURL = getJdbcURL();
			password = getPassword();
			
			// Both setters receive the full URL; one keeps the text before ";user=" and the other
			// keeps the text after it.
			set_jdbcURL(jdbcURL);
			set_userName(jdbcURL);
			set_password(password);
			
			checkQuery();

			_conn = getConnection(retList);
			
			return true;


		} catch (Exception e) {
			retList.add(
					m_logger.format("config_ExternalValidation_ValidationRule_Exception",
							new Object[] { ConfigUtil.getNodeNameToDisplay((MutableNode) m_validationRuleNode), e.getMessage() }),
							m_validationRuleNode, 2,
							13);
			m_logger.error(
					"config_ExternalValidation_ValidationRule_Exception",
					new Object[] { ConfigUtil.getNodeNameToDisplay((MutableNode) m_validationRuleNode), e.getMessage() });
			return false ;
		}

	}
	/**
	 * checks if sql query is valid sql query.
	 * @throws ConfigException if the query is empty
	 */
	private void checkQuery() throws ConfigException
	{

		// Only the exact empty string is rejected, so a whitespace-only query passes. A null query
		// throws NullPointerException, which preValidation reports like any other failure.
		if(_sqlQuery.equals(""))
			throw new ConfigException(m_logger.format("config_ExternalValidation_dbValidation_SQLQueryEmpty"));

		// Forbidden words only produce a warning, and the query still runs.
		if(queryContainsNotValidCommand())
			m_logger.warning("config_ExternalValidation_dbValidation_SQLContainIllegalWords", new Object[] { _sqlQuery });
	}

	/**
	 * checks if query contains not valid SQL command(one of the next alter, drop, insert, update, set)
	 * @return true/false.
	 */
	private boolean  queryContainsNotValidCommand()
	{
		// Each word ends with a space and is matched anywhere in the lower-cased query, including
		// inside longer words; a word followed by a newline or by the end of the query does not
		// match.
		String NOT_VALID_SQL_CMD = "alter ;update ;set ;drop ;insert "; //commands are separate by ";"
		
		String[] illegalWords = NOT_VALID_SQL_CMD.toLowerCase().split(";");
		String query = _sqlQuery.toLowerCase();

		for(int i=0; i<illegalWords.length;i++)
		{
			if(query.indexOf(illegalWords[i]) >= 0)
			{				
				return true;
			}			
		}
		return false;
	}
	/**
	 * get JDBC URL
	 * @return  _jdbcURL;
	 * @throws ConfigException 
	 */

	private String getJdbcURL() throws ConfigException
	{
		String jdbcURL = null;
		
		if(m_connection==null)
			throw new ConfigException(m_logger.format("config_ExternalValidation_Validation_ConnectionDoNotExist"));

		ExpandedNode jdbcPathNode = getChild((ExpandedNode) m_connection, "JdbcURL");

		if(jdbcPathNode == null || jdbcPathNode.getString()==null)
			throw new ConfigException(m_logger.format("config_ExternalValidation_dbValidation_JdbcURLEmpty"));				

		jdbcURL = jdbcPathNode.getString();


		// The prefix check is case-sensitive.
		if(!isJdbcPrefixValid(jdbcURL))
			throw new ConfigException(m_logger.format("config_ExternalValidation_dbValidation_JdbcURLPrefixInvalid", new Object[] { jdbcURL }));		

		return jdbcURL;
	}

	/**
	 * get password
	 * @return  _password;
	 * @throws ConfigException 
	 */

	private String getPassword() throws ConfigException
	{
		String password = null;
		
		ExpandedNode passwordNode = getChild((ExpandedNode) m_connection, "password");
		
		// A missing, null or empty password is an error; a present value is decrypted through the
		// node's config manager.
		if(passwordNode != null 
			&& passwordNode.getString()!=null 
			&& !passwordNode.getString().equals(""))
		{
			try
			{	
				//decrypt the password
				password = ((ExpandedNode) m_connection).getConfigManager().decrypt(passwordNode.getString());				
					
			}
			catch(Exception e)
			{
				// Only a message is thrown here; the original decryption exception is not
				// attached.
				throw new ConfigException(m_logger.format("config_ErrorDecryptJDBCPassword"));
			}				
		
		}
		else
			throw new ConfigException(m_logger.format("config_ExternalValidation_dbValidation_PasswordEmpty"));			


		return password;
	}


	/**
	 * checks the prefix
	 * @param jdbcURL
	 * @return true if the name is valid, false if not
	 */
	private boolean isJdbcPrefixValid(String jdbcURL)
	{
		if(jdbcURL.startsWith("db:jdbc:"))//any URL with the db:jdbc: prefix is valid
			return true;		

		return false;
	}

	/**
	 * get connection to the dataBase
	 * @param retList
	 * @return connection.
	 * @throws ConfigException 
	 */
	private ConfigDBConnection getConnection(FixableErrorList retList) throws ConfigException
	{
		// The connection is looked up with the URL that has ";user=" removed, together with the
		// user name and password that were split out of it.
		return ConfigConnectionRepository.getInstance().getDBConnection(_jdbcURL, _userName, _password);
	}

	/**
	 * run the sql query and get the result
	 * @param retList
	 * @return resultSet of the run SQL query on the dataBase.
	 * @throws ConfigException 
	 */	
	private ResultSet getSqlResultSet(FixableErrorList retList)  throws ConfigException	{

		Statement stmt = null;

		ResultSet resultSet=null;
		Savepoint savePointBeforeDBValidationRule=null;
		// Auto-commit is turned off and a savepoint is set before the query runs; the finally
		// block rolls back to that savepoint and restores auto-commit whatever the outcome.
		try {
			//represents the beginning of a transaction
			_conn.getConnection().setAutoCommit(false);
			//creates a named savepoint in the current transaction and returns the new Savepoint object that represents it.
			savePointBeforeDBValidationRule = _conn.getConnection().setSavepoint("savePointDBValidationRule");

			stmt = _conn.getConnection().createStatement();
			resultSet = stmt.executeQuery(_sqlQuery);

			return resultSet;
		} catch (Exception e) {
			retList.add(
					m_logger.format("config_ExternalValidation_ValidationRule_Exception",
							new Object[] { ConfigUtil.getNodeNameToDisplay((MutableNode) m_validationRuleNode), e.getMessage() }),
							m_validationRuleNode, 2,
							13);
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e1) {
					//Not Throwing Exception in order to enable execution of all external validations
				}
			}
			// executeQuery is the last call that can throw, so this is always null, and validate
			// treats null as nothing to check.
			return resultSet;
		}
		finally{
			try {
				//undoes all changes made since the savepoint and restores auto-commit mode
				if (savePointBeforeDBValidationRule != null) {
					_conn.getConnection().rollback(savePointBeforeDBValidationRule);
				}	
				_conn.getConnection().setAutoCommit(true);
			} catch (SQLException e) {
				//Not Throwing Exception in order to enable execution of all external validations
			}

		}
	}

	/**
	 * checks the condition according to the scope.
	 * @param retList
	 * @param resulSet-result of the sql query that run on the data base
	 */

	private void checkCondition(FixableErrorList retList, ResultSet resulSet)  {

		try{

			// The column count and metadata are read once and reused for every row.
			int columnNumber = getcolumnNumber(resulSet);			
			ResultSetMetaData resultSetMetadata = resulSet.getMetaData();

			//iterate on all the results
		while (resulSet.next()) {	


					// A new map per row keeps one row's values out of the next. Columns are added
					// after the connection entries, so a column named JdbcURL, username or
					// password replaces that entry.
					HashMap vars = new HashMap();
					// database access parameters
					vars.put("JdbcURL", _jdbcURL);
					vars.put("username", _userName);
					vars.put("password", _password);
					

					for(int i =1;i<=columnNumber;i++)
					{
						String resultStr = resulSet.getString(i);
						//remove the empty spaces at begging and end of resultStr
						resultStr = String.valueOf(resultStr).trim();
						vars.put(resultSetMetadata.getColumnName(i),
								resultStr);					
					}

					// perform validation
                    Object result = ConfigXPathEng.evaluateXPath(
                            m_condition, m_validationRuleNode, //$NON-NLS-1$
                            vars, ConfigXPathFunctionContext.getValidationFunctionContext());
                    // The condition is evaluated once per row, so each failing row adds its own
                    // error.
                    boolean success = ConfigXPathEng.toBoolean(result);
                    if (!success) {
                        try {
                            Object msgExpr = ConfigXPathEng.evaluateXPath(
                                    m_message, m_validationRuleNode,
                                    vars, ConfigXPathFunctionContext.getValidationFunctionContext());
                            // If the message does not evaluate to a String, the raw condition text
                            // is added instead, with the same severity and quick fix, and the
                            // failure is logged.
                            if (!(msgExpr instanceof String)) {
                                throw new ConfigException(m_logger.format("config_ExternalValidation_MessageNotString", new Object[] { m_message }));
                            }

                            // Code 11 marks a failed condition, while code 13 marks a failure to
                            // run the rule.
                            retList.add(msgExpr.toString(), m_validationRuleNode,
                                    ValidationError.getSeverityFromString(m_severity),11,createQuickFix(vars));
                        
                        } catch (Exception e) {	                        	
                            retList.add(m_condition, m_validationRuleNode,
                                    ValidationError.getSeverityFromString(m_severity),11,createQuickFix(vars));
                        
                            m_logger.error(
                    					"config_ExternalValidation_ValidationRule_Exception",
                    					new Object[] { ConfigUtil.getNodeNameToDisplay((MutableNode) m_validationRuleNode), e.getMessage() });
						}

		}
		
		}
		} catch (Exception e) {
			// Any exception stops row iteration, but errors already added for earlier rows are
			// kept. If the display name cannot be formatted, the plain node name is used instead.
			try {
				retList.add(
						m_logger.format("config_ExternalValidation_ValidationRule_Exception",
								new Object[] { ConfigUtil.getNodeNameToDisplay((MutableNode) m_validationRuleNode), e.getMessage() }),
								m_validationRuleNode, 2,
								13);
			} catch (ConfigException e1) {
				this.m_logger.error(e1.getMessage());
				retList.add(
						m_logger.format("config_ExternalValidation_ValidationRule_Exception",
								new Object[] { m_validationRuleNode.getName(), e.getMessage() }),
								m_validationRuleNode, 2,
								13);
			}
		}
	}

	/**
	 * return the columnNumber in the resultSet
	 * @param resulSet-result of the sql query that run on the data base
	 * @return the number of columns
	 */
	private int getcolumnNumber(ResultSet resulSet) throws ConfigException {
		int columnNumber = 0;
		try {
			ResultSetMetaData resultMetaData = resulSet.getMetaData();
			columnNumber = resultMetaData.getColumnCount();
			return columnNumber;
		} catch (Exception e) {
			throw new ConfigException(e.getMessage());
		}
	}

	public String get_jdbcURL() {
		return _jdbcURL;
	}

	/** take url (db:jdbc) and set the url without the user name  
	 * @param _jdbcurl - the _jdbcURL  to set*/
	public void set_jdbcURL(String _jdbcurl) {

		// For example, "db:jdbc:x;user=abc" gives the URL "db:jdbc:x"; a URL without ";user=" is
		// kept whole.
		int userNameTokenIx = _jdbcurl.indexOf(USER_NAME_TOKEN);

		if (userNameTokenIx != -1)
		{
			this._jdbcURL =  _jdbcurl.substring(0, userNameTokenIx);				
		}
		else
			this._jdbcURL = _jdbcurl;

		
	}

	public String get_userName() {
		return _userName;
	}

	/**take url (db:jdbc) and set the user name
	 * @param _jdbcurl - the jdbc  url to read the user name from*/
	public void set_userName(String _jdbcurl) {
		
		int userNameTokenIx = _jdbcurl.indexOf(USER_NAME_TOKEN);
		// Everything after the first ";user=" becomes the user name; without that token the user
		// name is empty.
		if (userNameTokenIx != -1)
			_userName = _jdbcurl.substring(userNameTokenIx + USER_NAME_TOKEN.length());		
		else	
			_userName ="";
	}

	public String get_password() {
		return _password;
	}

	/**
	 * @param _password - the _password  to set
	 */
	public void set_password(String _password) {
		this._password = _password;
	}

	public String get_sqlQuery() {
		return _sqlQuery;
	}

	/**
	 * @param query - the _sqlQuery  to set
	 */
	public void set_sqlQuery(String query) {
		_sqlQuery = query;
	}

}
