/*
 * Collects the criteria for one configuration lookup; FilterStatementBuilder reads it through the
 * get methods to build one bracketed WHERE group. Each of the four key fields holds either a
 * literal value or a ConfigExpression pattern, and each setter clears the other form. Getters
 * return a ConfigExpressionData whose flag chooses = or LIKE, or null when neither form is set.
 * Instance and environment start from system properties, and the builder throws DoxConfigException
 * if either getter returns null, while an empty string there adds no condition.
 */
package com.mellano.config.central.filter;

public class ConfigFilterImpl implements ConfigFilter {

	private String componentId = "";

	private String configurationName = "";

	/**
	 * Unlike component and name, instance and environment keep null and empty apart: null means
	 * unset, while empty means general and adds no condition.
	 */
	private String instanceId = null;

	private String environmentID = null;

	private String ConfigurationType = "";

	private ConfigExpressionImpl componentIdExpression = null;
	
	private ConfigExpressionImpl configurationNameExpression = null;
	
	private ConfigExpressionImpl instanceIdExpression = null;
	
	private ConfigExpressionImpl environmentIdExpression = null;
	
	public ConfigFilterImpl() {
	    
	    // Read from JVM properties; either stays null if its property is unset, so without a later
	    // setter the builder rejects the filter.
	    instanceId = System.getProperty("mellano.config.instanceID");
        environmentID = System.getProperty("mellano.config.environmentID");
	    
		componentIdExpression = null;
		configurationNameExpression = null;
		instanceIdExpression = null;
		environmentIdExpression = null;

	}

	/**
	 * A null argument becomes an empty string, which getComponentId treats as no condition, the
	 * same as never setting it.
	 */
	public void setComponentId(String componentId) {
		
		//Clear any expression set before
		componentIdExpression = null;
		
		if(componentId == null) {
			this.componentId = "";
		}
		else {
			this.componentId = componentId;
		}
	}

	public void setConfigurationName(String configName) {
		
		//Clear any expression set before
		configurationNameExpression = null;
		
		if(configName == null) {
			this.configurationName = "";
		}
		else {
			this.configurationName = configName;
		}
	}

	/**
	 * This method sets the instanceID that the user would like the
	 * configuration objects to be limited to. 
	 * 
	 * A null instanceID is stored as an empty string.
	 * 
	 */
	public void setInstanceId(String instanceId) {
		
		//Clear any expression set before
		instanceIdExpression = null;
		
		// An empty instance still counts as set: the getter returns it and the builder then adds
		// no instance condition.
		if(instanceId == null) {
			this.instanceId = "";
		}
		else {
			this.instanceId = instanceId;
		}
	}

	public void setEnvironmentId(String envID) {
		//Clear any expression set before
	    environmentIdExpression = null;
		if(envID == null) {
			this.environmentID = "";
		}			
		else {
			this.environmentID = envID;
		}
	}
	
	/**
	 * Null becomes empty, which the builder skips; any other value is matched with =.
	 */
	public void setConfigurationType(String configType) {	
		if(configType == null) {
			this.ConfigurationType = "";
		}
		else {
			this.ConfigurationType = configType;
		}
	}
	

	/**
	 * The argument must be a ConfigExpressionImpl or the cast throws ClassCastException;
	 * createEmptyConfigExpression gives a suitable one. Passing null leaves no component
	 * condition.
	 */
	public void setComponentId(ConfigExpression componentId) {
		
		this.componentId = null;
		componentIdExpression = (ConfigExpressionImpl)componentId;
		
	}

	public void setConfigurationName(ConfigExpression configName) {
		
		this.configurationName = null;
		configurationNameExpression = (ConfigExpressionImpl)configName;
		
	}

	public void setInstanceId(ConfigExpression instanceId) {
		
		this.instanceId = null;
		instanceIdExpression = (ConfigExpressionImpl)instanceId;
		
	}

	public void setEnvironmentId(ConfigExpression envID) {

		this.environmentID = null;
		environmentIdExpression = (ConfigExpressionImpl)envID;
	}
	
	/**
	 * Returns the only expression type the expression setters accept.
	 */
	public ConfigExpression createEmptyConfigExpression() {
		
		return new ConfigExpressionImpl();
	}	

	/**
	 * This method returns an object that contains:
	 * 1.The Component Id Expression data.
	 * 2.An indication if this is an expression or simple data. 
	 * @return the expression data, or null if neither is set
	 */
	public ConfigExpressionData getComponentId() {
		
		// A literal wins only if non-empty; since each setter clears the other form, at most one
		// is present. Example: setComponentId("app") gives data app with flag false, which the
		// builder writes as COMPONENT_ID = 'app'.
		ConfigExpressionData returnData = new ConfigExpressionData(); 

		//First check if the non expression was set
		if((null != componentId) && !("".equals(componentId))) {			
			returnData.setExpressionInd(false);
			returnData.setData(componentId);			
			return returnData;
		}
		else if(null != componentIdExpression){
			returnData.setExpressionInd(true);
			returnData.setData(componentIdExpression.getExpression());
			return returnData;
		}
		else {
			return null;
		}
	}
	
	public ConfigExpressionData getConfigurationName() {
		
		ConfigExpressionData returnData = new ConfigExpressionData();

		if((null != configurationName) && !("".equals(configurationName))) {			
			returnData.setExpressionInd(false);
			returnData.setData(configurationName);			
			return returnData;
		}
		else if(null != configurationNameExpression){
			returnData.setExpressionInd(true);
			returnData.setData(configurationNameExpression.getExpression());
			return returnData;
		}
		else {
			return null;
		}		
	}
	
	
	
	public ConfigExpressionData getInstanceId() {
		
		ConfigExpressionData returnData = new ConfigExpressionData();

		// Any non-null literal wins, even an empty one; the empty value from setGeneralInstanceID
		// returns data with flag false, which the builder skips.
		if(null != instanceId) {			
			returnData.setExpressionInd(false);
			returnData.setData(instanceId);			
			return returnData;
		}
		else if(null != instanceIdExpression){
			returnData.setExpressionInd(true);
			returnData.setData(instanceIdExpression.getExpression());
			return returnData;
		}
		else {
			return null;
		}		
	}
	
	public ConfigExpressionData getEnvironmentId() {
		
		ConfigExpressionData returnData = new ConfigExpressionData();

		// Same rule as getInstanceId, empty string included.
		if(null != environmentID) {			
			returnData.setExpressionInd(false);
			returnData.setData(environmentID);			
			return returnData;
		}
		else if(null != environmentIdExpression){
			returnData.setExpressionInd(true);
			returnData.setData(environmentIdExpression.getExpression());
			return returnData;
		}
		else {
			return null;
		}
	}
	
	public String getConfigurationType() {
		
		return this.ConfigurationType;
	}

    public void setSharedConfigInstanceID()
    {
        instanceIdExpression = null;
        // Fixed literal matched with =, replacing any instance expression.
        instanceId = "SHARED_INSTANCE";              
    }

    public void setGeneralInstanceID()
    {
        instanceId = "";            
        instanceIdExpression = null;         
    }

    public void setGeneralEnvironmentID()
    {
        // Empty means the builder adds no environment condition, unlike null, which it rejects.
        environmentID = "";          
        environmentIdExpression = null;
    }
    
    public String toString( String delimiter)
    {
        // Null fields print as null: with no instance property set, component app, default name
        // and delimiter /, the result is null/app/.
        return instanceId+delimiter+componentId+delimiter+configurationName;
    }

}
