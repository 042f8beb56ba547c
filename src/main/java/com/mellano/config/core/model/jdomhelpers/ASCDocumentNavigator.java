package com.mellano.config.core.model.jdomhelpers;

import org.jaxen.Navigator;
import org.jaxen.jdom.DocumentNavigator;

/**
 * Jaxen navigator over plain JDOM objects: external documents, getxmlvalue results and the
 * ConfigAttribute objects that ConfigNavigator hands on. Config trees are navigated as CNodes by
 * ConfigNavigator, so no config element reaches this navigator.
 */
public class ASCDocumentNavigator extends DocumentNavigator {

	private static final long serialVersionUID = 4862573205819532146L;

	private static final ASCDocumentNavigator s_instance = new ASCDocumentNavigator();

	/**
	 * @return the instance that ASCJDOMXPath binds its expressions to
	 */
	public static Navigator getInstance() {
		return s_instance;
	}
}
