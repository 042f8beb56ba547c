package com.mellano.config.core.model;

/**
 * Range
 * The md:min, md:max and md:increment values of a node's md:range, as returned by
 * MutableNode.getRange(). The values are kept as the strings read from the tree; any of
 * them may be null.
 * 
 */
public class Range
{
	private final String m_min;
	private final String m_max;
	private final String m_increment;

	public Range(String min, String max, String increment)
	{
		m_min = min;
		m_max = max;
		m_increment = increment;
	}
}
