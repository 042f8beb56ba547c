/*
 * Builds JDOM elements as ConfigJDomElement instances and pairs each one with a CNode made by the
 * supplied NodeFactory, so the factory passed in decides the kind of CNode in the tree. Each
 * element method creates the element first and then sets its CNode, which the element's
 * synchronized methods need before use.
 */
package com.mellano.config.core.model.jdomhelpers;

import com.mellano.config.CNode;
import org.jdom.DefaultJDOMFactory;
import org.jdom.Element;
import org.jdom.Namespace;

public  class ConfigJDomFactory extends DefaultJDOMFactory  {
	
	private NodeFactory m_nodeFactory;

		
	public ConfigJDomFactory(NodeFactory aNodeFactory) {
		m_nodeFactory = aNodeFactory;
	}
	
	
	public void addNamespaceDeclaration(Element element, Namespace namespace) {
		super.addNamespaceDeclaration(element, namespace);
	}
	
	
	public Element element(String name, Namespace namespace) {
		ConfigJDomElement elm = new ConfigJDomElement(name, namespace);
		elm.setCNode(newJdomNode(elm));
		return elm;
	}

	
	public Element element(String name) {
		ConfigJDomElement elm = new ConfigJDomElement(name);
		elm.setCNode(newJdomNode(elm));
		return elm;
	}

	
	public Element element(String name, String uri) {
		ConfigJDomElement elm = new ConfigJDomElement(name, uri);
		elm.setCNode(newJdomNode(elm));
		return elm;
	}

	
	public Element element(String name, String prefix, String uri) {
		ConfigJDomElement elm = new ConfigJDomElement(name, prefix, uri);
		elm.setCNode(newJdomNode(elm));
		return elm;
	}
	
	/**
	 * The new element is passed to the node factory so that the CNode can refer back to it.
	 */
	private CNode newJdomNode(IConfigJDomNode configElement) {
      return m_nodeFactory.newNode(configElement);
    }	
}
