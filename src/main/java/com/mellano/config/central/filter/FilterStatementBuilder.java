package com.mellano.config.central.filter;

import com.mellano.config.central.exceptions.DoxConfigException;
import com.mellano.config.core.util.logging.ConfigLogManager;
import com.mellano.config.core.util.logging.IConfigLogger;

import java.util.Iterator;
import java.util.List;

/**
 *  Builds the SQL select statement for a list of configuration filters.
 *  
 *  
 */
public class FilterStatementBuilder {

	public static final String CONFIG_DATA_FIELD = "DATA";
	
	public static final String DOX_CONFIG = "DOX_CONFIG";
	
	public static final String	ENVIRONMENT_ID_FIELD = "ENVIRONMENT_ID";
	
    public static final String	COMPONENT_ID_FIELD = "COMPONENT_ID";
    
    public static final String	CONFIG_NAME_FIELD = "CONFIGURATION_NAME";
    
    public static final String	INSTANCE_ID_FIELD = "INSTANCE_ID";
    
    public static final String	ROOT_CONFIG_NAME_FIELD = "ROOT_CONFIGURATION";
    
    public static final String SYS_CREATION_DATE_FIELD = "SYS_CREATION_DATE";

    public static final String CONFIGURATION_TYPE_FIELD = "CONFIGURATION_TYPE";
    
    public static final String IS_ENCRYPTED_FIELD = "IS_ENCRYPTED";

	/**
	 * Used to log and format the message keys of the thrown exceptions.
	 */
	private IConfigLogger  m_logger = ConfigLogManager.getInstance().getLogger(getClass().getName());
	
	/*
	 * Prepare the complete select query
	 */
	public String prepareStatement(List<ConfigFilter> configFilterList) throws DoxConfigException {
	
		// A null list yields null, as does a list whose filters add no condition.
		if(configFilterList == null) {
			return null;
		}
		
		String statementString = new String();
		boolean firstWhereCondition = true;
		
		//Get the select statement predicate
		String statementPrefix = getStatementPrefix();
		//Indicates the prefix
		statementString += statementPrefix;
		
		Iterator<ConfigFilter> it = configFilterList.iterator();
		
		//For all filters
		while(it.hasNext()){
			
			//get the current filter
			ConfigFilterImpl configFilter = (ConfigFilterImpl)it.next();
			// Null entries are skipped. Each filter must be a ConfigFilterImpl; other
			// implementations throw ClassCastException at the cast above.
			if(configFilter == null) {
				continue;
			}
			
			//Get the current statement
			String filterWhereCondition = prepareFilterWhereCondition(configFilter);
			if(filterWhereCondition != null && filterWhereCondition.length() > 0) {
				
				// Filters are joined with OR, and the conditions inside one filter with AND.
				// Example with two filters: "SELECT  * FROM DOX_CONFIG WHERE  ( A )  OR  ( B ) "
				// followed by the ORDER BY.
				if(firstWhereCondition) {
					firstWhereCondition = false;
					statementString += " WHERE ";
				}
				else {
					statementString += " OR ";	
				}
				statementString += " ( ";
				statementString += filterWhereCondition;
				statementString += " ) ";			
			}
		}
		
		//if the statement contains the prefix only it means that this
		//query has no filter and it should be ignored from this builder
		if(statementPrefix.equals(statementString)) {
			return null;
		}
		//Add the postfix to the string
		String statementPostfix = getStatementPostfix();
		statementString += statementPostfix;
		
		return statementString;
	}
	
	/**
	 * 	Get the prefix of this query
	 * @return
	 */
	private String getStatementPrefix() {
		
		// The statement starts with exactly this string; prepareStatement compares against it to
		// detect that no filter added a condition.
		return new String("SELECT "+" * FROM "+DOX_CONFIG);
		
	}
	/**
	 * get the postfix of this query
	 * @return
	 */
	private String getStatementPostfix() {
		// Rows with the same key and root are adjacent and ordered by creation date ascending.
		return new String(" ORDER BY "+ENVIRONMENT_ID_FIELD+","+COMPONENT_ID_FIELD+","+CONFIG_NAME_FIELD+","+INSTANCE_ID_FIELD+","+ROOT_CONFIG_NAME_FIELD+","+SYS_CREATION_DATE_FIELD );
	}
	
	/*
	 * Prepare the where condition of a single filter
	 */
	private String prepareFilterWhereCondition(ConfigFilterImpl configFilter) throws DoxConfigException {

		// Set once any condition has been written, so the next one is preceded by AND.
		boolean previousFilterExistanceInd = false;
		String outSelectString = new String();
		
		ConfigExpressionData exprData = configFilter.getComponentId();
		if(exprData != null) {
			previousFilterExistanceInd = true;

			//Add the field name
			outSelectString += COMPONENT_ID_FIELD;
				
			//Add the filter value
			String filterWhere = getStringWhereCondition(exprData.getData(),exprData.getExpressionInd());
			outSelectString += filterWhere;
		}
		
		exprData = configFilter.getConfigurationName();
		if(exprData != null) {
			
			if(previousFilterExistanceInd) {
				outSelectString += " AND ";
			}
			previousFilterExistanceInd = true;

			//Add the field name
			outSelectString += CONFIG_NAME_FIELD;
			
			//Add the filter value
			String filterWhere = getStringWhereCondition(exprData.getData(),exprData.getExpressionInd());
			outSelectString += filterWhere;		
		}
		
		exprData = configFilter.getInstanceId();		
		// A null instance throws. An empty one adds no instance condition, but the environment and
		// type checks still run.
		if(exprData != null) {
			
		    if(!"".equals(exprData.getData()))
		    {
    			
	            if(previousFilterExistanceInd) {
	                outSelectString += " AND ";
	            }
	            previousFilterExistanceInd = true;
	            
	            //Add the field name
	            outSelectString += INSTANCE_ID_FIELD;
	
	            //Add the filter value
	            String filterWhere = getStringWhereCondition(exprData.getData(),exprData.getExpressionInd());
	            outSelectString += filterWhere;		
		    }
		
		    //An empty instance or environment ID adds no condition
		    exprData = configFilter.getEnvironmentId();
            // Environment is checked only when instance data exists; null throws, and empty adds
            // nothing.
            if(exprData != null) {
                if(!"".equals(exprData.getData()))
                {   
                    if(previousFilterExistanceInd) {
                        outSelectString += " AND ";
                    }
                    previousFilterExistanceInd = true;
                    
                    //Add the field name
                    outSelectString += ENVIRONMENT_ID_FIELD;
        
                    //Add the filter value
                    String filterWhere = getStringWhereCondition(exprData.getData(),exprData.getExpressionInd());
                    outSelectString += filterWhere;     
                }
            }
		    else{
				m_logger.error("FilterStatementBuilder_errorEnvironmentIdNotSet");
				String message = m_logger.format("FilterStatementBuilder_errorEnvironmentIdNotSet");
				throw new DoxConfigException(message);
		    }
			
			String type = configFilter.getConfigurationType();
			// Type is always compared with = and never with LIKE, and it is skipped when empty.
			if (type != null && !"".equals(type))
			{
				if(previousFilterExistanceInd)
				{
					outSelectString += " AND ";
				}
				previousFilterExistanceInd = true;
		  
				//Add the field name
				outSelectString += CONFIGURATION_TYPE_FIELD;
				
			    //Add the filter value
			    String filterWhere = getStringWhereCondition(type,false);
			    outSelectString += filterWhere;		
			}		
		}
		else {
			m_logger.error("FilterStatementBuilder_errorInstanceIdNotSet");
			String message = m_logger.format("FilterStatementBuilder_errorInstanceIdNotSet");
			throw new DoxConfigException(message);
		}	
			
		return outSelectString;
	}
	
	/**
	 * 	Generate the the where condition for specific string 
	 * @return
	 */
	private String getStringWhereCondition(String filterValue, Boolean expressionInd) {
		
		// Example: ("a?_b", true) gives " LIKE 'a?_b' ESCAPE '?'", and ("x'y", false) gives " =
		// 'x''y'".
		String outWhereCondition = new String();
		
		//Indicates if the where is a like or = condition
		if(expressionInd) {
			// expressionInd is a Boolean and is unboxed here; a null would throw
			// NullPointerException.
			outWhereCondition = outWhereCondition + " LIKE ";
		}
		else {
			outWhereCondition = outWhereCondition + " = ";
		}
		
		//Add apostrophes:
		outWhereCondition += "'";
		
        //Add the filter value, with quotes doubled for the SQL literal
		outWhereCondition += (filterValue == null ? filterValue : filterValue.replace("'", "''"));
        
		//Add apostrophes:
        outWhereCondition += "'";
        
        //If this is an expression then add the escape char
        if(expressionInd) {
        	
        	//Mark the escape string
        	outWhereCondition += " ESCAPE ";
        	
        	//Add apostrophes:
        	outWhereCondition += "'";
        	
        	//Add the escape char
        	outWhereCondition += ConfigExpressionImpl.ESCAPE_CHAR;
        	
        	//Add apostrophes:
        	outWhereCondition += "'";
        }
        
		return outWhereCondition;
		
	}

}
