/*
 * Result of a filter getter: the value text and whether it is a LIKE pattern; setters stay
 * package-private.
 */
package com.mellano.config.central.filter;

public class ConfigExpressionData {
	
	private String data;	
	private boolean expressionInd;
	
	void setData(String data) {
		this.data = new String(data);
	}
	
	void setExpressionInd(boolean expressionInd) {
		this.expressionInd = expressionInd;
	}
	
	public String getData()
	{
		return data;
	}
	
	public boolean getExpressionInd()
	{
		return expressionInd;
	}
}
