package com.mellano.config.core.validator;

/**
 * A Fixable type and matching error class.
 */

public class FixableType
{
	/**
	 * Description and the error class it labels. Both are set only in the constructor and are not
	 * checked.
	 */
	private String description;
	private int errorClass;
	
	/**
	 * A Fixable type concrete object, wraps the Fixable error class and description.
	 * @param desc Fixable type description
	 * @param error Fixable error class.
	 */
	public FixableType(String desc, int error)
	{
		description = desc;
		errorClass = error;
	}
	
	/**
	 * @return the Fixable error class.
	 */
	public int getErrorClass()
	{
		return errorClass;
	}
	
	public String getDescription(){
		return description;
	}
}
