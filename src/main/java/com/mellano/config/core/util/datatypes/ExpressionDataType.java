package com.mellano.config.core.util.datatypes;

/**
 * Describes one XPath function for display: an entry of the function lists that
 * ConfigXPathFunctionContext keeps beside its function registries.
 */
public class ExpressionDataType {

	private String m_name;
	private String m_tooltip;
	private String m_description;
	private String m_example;

	/**
	 * Note the order: the tooltip comes before the description.
	 */
	public ExpressionDataType(String name, String tooltip, String description, String example) {
		m_name = name;
		m_tooltip = tooltip;
		m_description = description;
		m_example = example;
	}
}
