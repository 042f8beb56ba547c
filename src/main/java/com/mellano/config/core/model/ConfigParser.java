package com.mellano.config.core.model;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.exception.CorruptedFileException;
import com.mellano.config.core.exception.InvalidConfigFileVersionException;
import com.mellano.config.core.model.jdomhelpers.ConfigJDomFactory;
import com.mellano.config.core.model.jdomhelpers.IConfigJDomNode;
import com.mellano.config.core.model.jdomhelpers.NodeFactory;
import com.mellano.config.core.model.simple.ConfigNodeFactory;
import com.mellano.config.core.util.ConfigConstants;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jdom.input.DOMBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Loads a configuration document into a CNode tree. The document is parsed first, then handed to
 * the PostLoadHook, and only then are the nodes built, with the NodeFactory in effect at that
 * point. The CNode returned is the one of the MellanoConfig root element, which wraps the layers.
 */
public class ConfigParser {

	/**
	 * Sees the parsed document before any node is built, so it may still change the factory.
	 */
	public interface PostLoadHook {
		void postLoadDoc(Document doc);
	}

	/**
	 * Creates the CNode of every element. It may be null until a PostLoadHook sets it.
	 */
	private NodeFactory m_factory;

	/**
	 * Off by default: the nodes are ConfigJDomNode objects built by ConfigNodeFactory. When on,
	 * they are ConfigJDomElement objects, which also keep the comments.
	 */
	private boolean m_useJDom = false;

	/**
	 * Used only without JDOM; ConfigJDomFactory does no metadata handling.
	 */
	private boolean m_noMetadataMode = false;

	public ConfigParser(NodeFactory factory) {
		m_factory = factory;
	}

	public void setFactory(NodeFactory factory) {
		m_factory = factory;
	}

	public void setUseJDom(boolean useJDom) {
		m_useJDom = useJDom;
	}

	public void setNoMetaDataMode(boolean noMetadata) {
		m_noMetadataMode = noMetadata;
	}

	/**
	 * Parses the document, checks its root, calls the hook and builds the tree. The internal
	 * "empty" entity that Dumper declares is expanded, so an explicitly empty value reads as U+2400.
	 *
	 * @param xml the bytes of a whole document; the XML declaration gives their encoding
	 * @param hook called with the parsed document before the nodes are built; may be null
	 * @return the CNode of the MellanoConfig root element
	 * @throws CorruptedFileException if the XML is not well-formed, or its root is not a
	 *             MellanoConfig element with a version
	 * @throws InvalidConfigFileVersionException if the version is not a number or is older than
	 *             ConfigConstants.ATTR_PREV_MD_VERSION
	 */
	public CNode loadTree(InputStream xml, PostLoadHook hook) throws ConfigException {
		Document doc = parse(xml);
		checkRoot(doc.getDocumentElement());
		if (hook != null) {
			hook.postLoadDoc(doc);
		}
		if (m_useJDom) {
			DOMBuilder builder = new DOMBuilder();
			builder.setFactory(new ConfigJDomFactory(m_factory));
			return ((IConfigJDomNode) builder.build(doc).getRootElement()).getCNode();
		}
		ConfigNodeFactory nodeFactory = new ConfigNodeFactory(m_factory);
		nodeFactory.setNoMetadataMode(m_noMetadataMode);
		return nodeFactory.createTree(doc).getCNode();
	}

	/**
	 * Builds an empty MellanoConfig root that declares the md namespace and carries the current
	 * version, so a tree saved from it is not reported as old.
	 *
	 * @param hook passed on to loadTree; may be null
	 */
	public CNode newRootTree(PostLoadHook hook) throws ConfigException {
		String root = "<" + ConfigConstants.MELLANO_CONFIG_ROOT + " " + ConfigConstants.XMLNS + ConfigConstants.MD_URI
				+ "\" " + ConfigConstants.ASC_VERSION + "=\"" + ConfigConstants.ATTR_MD_VERSION + "\"/>";
		return loadTree(new ByteArrayInputStream(root.getBytes(StandardCharsets.UTF_8)), hook);
	}

	/**
	 * Parses with the settings Validator uses: namespace aware, no external entities or DTDs.
	 */
	private Document parse(InputStream xml) throws ConfigException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		try {
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			return dbf.newDocumentBuilder().parse(xml);
		} catch (SAXException e) {
			throw new CorruptedFileException("Malformed configuration XML: " + e.getMessage());
		} catch (IOException e) {
			throw new ConfigException("Cannot read the configuration XML: " + e.getMessage(), e);
		} catch (ParserConfigurationException e) {
			throw new ConfigException(e.getMessage(), e);
		}
	}

	/**
	 * A root without a version is not a configuration file (CommandBase: "no version"). Versions
	 * from ATTR_PREV_MD_VERSION on load; Validator warns about the old and the newer ones.
	 */
	private void checkRoot(Element root) throws ConfigException {
		if (!ConfigConstants.MELLANO_CONFIG_ROOT.equals(root.getNodeName())
				|| !root.hasAttribute(ConfigConstants.ASC_VERSION)) {
			throw new CorruptedFileException("The configuration root must be <" + ConfigConstants.MELLANO_CONFIG_ROOT
					+ "> with a " + ConfigConstants.ASC_VERSION + " attribute; found <" + root.getNodeName() + ">");
		}
		String version = root.getAttribute(ConfigConstants.ASC_VERSION);
		try {
			// Compared as a number, as Validator does; written this way NaN is rejected too.
			if (!(Double.parseDouble(version) >= Double.parseDouble(ConfigConstants.ATTR_PREV_MD_VERSION))) {
				throw new InvalidConfigFileVersionException("Unsupported configuration version \"" + version
						+ "\"; the oldest supported version is " + ConfigConstants.ATTR_PREV_MD_VERSION);
			}
		} catch (NumberFormatException e) {
			throw new InvalidConfigFileVersionException("Invalid configuration version \"" + version + "\"");
		}
	}
}
