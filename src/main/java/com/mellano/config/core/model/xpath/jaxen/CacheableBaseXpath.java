package com.mellano.config.core.model.xpath.jaxen;

import com.mellano.config.CNode;

import org.jaxen.BaseXPath;
import org.jaxen.JaxenException;
import org.jaxen.Navigator;

/**
 * The jaxen BaseXPath under ConfigBaseXPath. The expression is parsed once, at construction, so
 * one instance can be kept and evaluated again on any context. Node lookups are cached by
 * TreeContext and NodeImpl, not here.
 */
public class CacheableBaseXpath extends BaseXPath {

	private static final long serialVersionUID = -1163282919367545062L;

	/**
	 * @param xpathExpr the XPath expression
	 * @param navigator the navigator the expression is evaluated with
	 * @param node the node the expression belongs to, or null; ConfigBaseXPath gives it to its
	 *            ConfigVariableContext, and nothing here reads it
	 * @throws JaxenException if the expression is malformed
	 */
	public CacheableBaseXpath(String xpathExpr, Navigator navigator, CNode node) throws JaxenException {
		super(xpathExpr, navigator);
	}
}
