package com.mellano.config.central.filter;

public interface ConfigFilter {

	void setComponentId(String componentId);

	void setConfigurationName(String configName);

	void setInstanceId(String instanceID);
	
	void setEnvironmentId(String enviormentID);
	
	void setConfigurationType(String configType);

	/**
	 * Replaces any plain value for the field; the String setter in turn clears the expression.
	 */
	void setComponentId(ConfigExpression componentId);

	void setConfigurationName(ConfigExpression configName);

	void setInstanceId(ConfigExpression instanceID);
	
	void setEnvironmentId(ConfigExpression enviormentID);
	
	/**
	 * Set the filter to filter only shared configurations.
	 */
	void setSharedConfigInstanceID();
	
	/**
	 * This method sets the Instance ID to general (empty)
	 */
	void setGeneralInstanceID();
	
	/**
	 * This method sets the environment ID to general (empty)
	 */
	void setGeneralEnvironmentID();
	
	/**
	 * Use this to get expressions for the ConfigExpression setters, since ConfigFilterImpl casts
	 * them to ConfigExpressionImpl.
	 */
	ConfigExpression createEmptyConfigExpression();

	String toString(String delimiter);
	
	

}
