/*
 * Builds a LIKE pattern by appending text, where each literal ?, _ and % is prefixed with ? so it
 * matches itself, while appendWildChar and appendWildString add bare _ and %.
 */
package com.mellano.config.central.filter;

public class ConfigExpressionImpl implements ConfigExpression {

	private String expressionString = new String("");
	
	public static final String WILD_CHAR = "_";
	 
	public static final String WILD_STRING = "%";
	
	/**
	 * Must match the ESCAPE character that FilterStatementBuilder puts after each LIKE.
	 */
	public static final String ESCAPE_CHAR = "?";	
	
	public static final String ESCAPE_REPLACE = "\\";
	
	public void appendDataString(String data) {
		
		// replaceAll takes a regex, so ? is written as \\?. The ? escape runs first so the ? added
		// for _ and % is not doubled: a_b%c? becomes a?_b?%c??.
		String convertedData = new String(data);
		
		//Escape the escape char
		convertedData = convertedData.replaceAll(new String("\\?"),new String(ESCAPE_CHAR + ESCAPE_CHAR));
		
		//Escape the wild char
		convertedData = convertedData.replaceAll(WILD_CHAR, new String(ESCAPE_CHAR + WILD_CHAR));
	
		//Escape the wild string
        convertedData = convertedData.replaceAll(WILD_STRING, new String(ESCAPE_CHAR + WILD_STRING));
		
		expressionString += convertedData;
	}

	public void appendWildChar() {
		expressionString += WILD_CHAR;
	}
	
	public void appendWildString() {
		expressionString += WILD_STRING;		
	}

	public String getExpression() {
		return new String(expressionString);
	}
	
}
