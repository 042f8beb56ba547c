package com.mellano.config.core.model.jdomhelpers;

import java.util.List;

import org.jaxen.BaseXPath;
import org.jaxen.JaxenException;
import org.jaxen.SimpleNamespaceContext;
import org.jaxen.SimpleVariableContext;
import org.jdom.Attribute;
import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.xpath.XPath;

/**
 * The JDOM XPath implementation set with XPath.setXPathClass for external XML documents. JDOM's
 * own Jaxen class is package-private, so this one is public, with the public (String)
 * constructor that XPath.newInstance looks up. It evaluates through ASCJDOMXPath. A prefix not
 * added with addNamespace is resolved from the namespaces in scope at the context node.
 */
public class JaxenXPath extends XPath {

	private static final long serialVersionUID = 3372513902581541728L;

	private BaseXPath m_xpath;

	private SimpleVariableContext m_variables = new SimpleVariableContext();

	/**
	 * The node being evaluated, read by the namespace lookup; null outside an evaluation.
	 */
	private Object m_currentContext;

	public JaxenXPath(String expr) throws JDOMException {
		try {
			m_xpath = new ASCJDOMXPath(expr);
		} catch (JaxenException e) {
			throw new JDOMException("Invalid XPath expression: \"" + expr + "\"", e);
		}
		m_xpath.setNamespaceContext(new ContextNamespaces());
		m_xpath.setVariableContext(m_variables);
	}

	public List selectNodes(Object context) throws JDOMException {
		try {
			m_currentContext = context;
			return m_xpath.selectNodes(context);
		} catch (JaxenException e) {
			throw evaluationError(e);
		} finally {
			m_currentContext = null;
		}
	}

	public Object selectSingleNode(Object context) throws JDOMException {
		try {
			m_currentContext = context;
			return m_xpath.selectSingleNode(context);
		} catch (JaxenException e) {
			throw evaluationError(e);
		} finally {
			m_currentContext = null;
		}
	}

	public String valueOf(Object context) throws JDOMException {
		try {
			m_currentContext = context;
			return m_xpath.stringValueOf(context);
		} catch (JaxenException e) {
			throw evaluationError(e);
		} finally {
			m_currentContext = null;
		}
	}

	public Number numberValueOf(Object context) throws JDOMException {
		try {
			m_currentContext = context;
			return m_xpath.numberValueOf(context);
		} catch (JaxenException e) {
			throw evaluationError(e);
		} finally {
			m_currentContext = null;
		}
	}

	public void setVariable(String name, Object value) {
		m_variables.setVariableValue(name, value);
	}

	public void addNamespace(Namespace namespace) {
		try {
			m_xpath.addNamespace(namespace.getPrefix(), namespace.getURI());
		} catch (JaxenException e) {
			// not thrown: the namespace context is a SimpleNamespaceContext
		}
	}

	public String getXPath() {
		return m_xpath.toString();
	}

	private JDOMException evaluationError(JaxenException e) {
		return new JDOMException("XPath error while evaluating \"" + getXPath() + "\": " + e.getMessage(), e);
	}

	/**
	 * Prefixes added with addNamespace first, then those declared in scope at the context node.
	 */
	private class ContextNamespaces extends SimpleNamespaceContext {

		private static final long serialVersionUID = -3930567205194773118L;

		public String translateNamespacePrefixToUri(String prefix) {
			String uri = super.translateNamespacePrefixToUri(prefix);
			if (uri != null || prefix == null || prefix.length() == 0) {
				return uri;
			}
			Element element = null;
			if (m_currentContext instanceof Element) {
				element = (Element) m_currentContext;
			} else if (m_currentContext instanceof Attribute) {
				element = ((Attribute) m_currentContext).getParent();
			} else if (m_currentContext instanceof Content) {
				element = ((Content) m_currentContext).getParentElement();
			} else if (m_currentContext instanceof Document) {
				element = ((Document) m_currentContext).getRootElement();
			}
			Namespace namespace = (element == null) ? null : element.getNamespace(prefix);
			return (namespace == null) ? null : namespace.getURI();
		}
	}
}
