/*
 * Converts a DOM document into a tree of ConfigJDomNode elements by recursing from the root
 * element, pairing each element with a CNode from the supplied NodeFactory. When no-metadata mode
 * is on, supported metadata elements are folded into the parent's CNode instead of becoming child
 * elements, so the mode must be set before createTree is called.
 */
package com.mellano.config.core.model.simple;

import com.mellano.config.CNode;
import com.mellano.config.core.model.jdomhelpers.IConfigJDomNode;
import com.mellano.config.core.model.jdomhelpers.NoMetadataMode;
import com.mellano.config.core.model.jdomhelpers.NodeFactory;
import com.mellano.config.core.util.ConfigUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ConfigNodeFactory {

	private NodeFactory factory;
    /**
     * Off by default, so metadata elements become ordinary children unless this is turned on.
     */
    private boolean noMetadataMode = false;
	public ConfigNodeFactory(NodeFactory factory) {
		this.factory = factory;
	}

	public IConfigJDomNode createTree(Document doc) {
		return buildTree(doc.getDocumentElement());
	}

	public IConfigJDomNode createNode(String name) {
		ConfigJDomNode node = new ConfigJDomNode(name);
		node.setCNode(factory.newNode(node));
		return node;
	}

	private IConfigJDomNode createNode(Element e) {
		ConfigJDomNode node = new ConfigJDomNode(e);
		node.setCNode(factory.newNode(node));
		return node;
	}

	private IConfigJDomNode buildTree(Element e) {
		IConfigJDomNode configNode = createNode(e);
		// Gathers only direct text nodes; elements are handled separately and other node types
		// such as comments or CDATA fall through the switch. For "<a> x <b/> y </a>" the buffer is
		// " x  y ", which setNewValue trims to "x  y".
		StringBuffer text = new StringBuffer();

		NodeList nodes = e.getChildNodes();
		int size = nodes.getLength();
		for (int i = 0; i < size; ++i) {
			Node child = nodes.item(i);
			switch (child.getNodeType()) {
				case Node.ELEMENT_NODE : {
					// Folding happens only when all three checks pass; any other metadata element
					// is still built as a normal child.
					if (ConfigUtil.isMetadata(child.getNodeName()) && noMetadataMode && NoMetadataMode.suportedMetadata(child)){
						if (configNode instanceof ConfigJDomNode){
							CNode ascNode = ((ConfigJDomNode) configNode).getCNode();
							NoMetadataMode.setMetadata(ascNode, child);
						}
					} else {
						configNode.addContent(buildTree((Element)child));
					}
					break;
				}
				case Node.TEXT_NODE : {
					text.append(child.getNodeValue());
					break;
				}
			}
		}
		configNode.setNewValue(text.toString());
		return configNode;
	}
	
    public void setNoMetadataMode(boolean noMetadataMode) {
        this.noMetadataMode = noMetadataMode;
    }

    public boolean isNoMetadataMode() {
        return noMetadataMode;
    }

}
