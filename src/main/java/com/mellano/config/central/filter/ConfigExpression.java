/*
 * Builds a pattern from literal text, single-character wildcards and any-length wildcards.
 */
package com.mellano.config.central.filter;

public interface ConfigExpression {
	public void appendDataString(String data);
	
	public void appendWildChar();
	
	public void appendWildString();
	
	public String getExpression();
}
