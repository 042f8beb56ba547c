/*
 * Wraps a JDOM element so that each element of a configuration tree carries a paired CNode, held
 * in m_cNode and used as the lock for structural reads and writes. Child queries run JDOM's
 * getContent through ConfigElementFilter, which sorts children into normal elements, metadata,
 * array templates and removed array elements, sometimes combined with a name filter. Names
 * starting with "md:" are read as metadata names in the config namespace. The attributes "ID",
 * "overrideid", "removed" and "closest" hold identity, override, removal and inheritance state.
 * setCNode must run before any synchronized method, because locking on a null field throws
 * NullPointerException.
 */
package com.mellano.config.core.model.jdomhelpers;

import com.mellano.config.CNode;
import com.mellano.config.core.model.NodeImpl;
import com.mellano.config.core.util.ConfigConstants;
import com.mellano.config.core.util.ConfigUtil;
import org.jdom.Attribute;
import org.jdom.Content;
import org.jdom.DataConversionException;
import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.EntityRef;
import org.jdom.Namespace;
import org.jdom.filter.ContentFilter;
import org.jdom.filter.ElementFilter;

import java.util.Collections;
import java.util.List;

public class ConfigJDomElement extends Element implements IConfigJDomNode, Cloneable{
	
	/**
	 * The CNode paired with this element; ConfigJDomFactory sets it right after construction, and
	 * clone replaces it with a cloned node on the copy.
	 */
	private CNode m_cNode = null;
	
	private static final long serialVersionUID = 8734675910309367989L;

	public ConfigJDomElement(String name) {
		super(name);
	}
	
	public ConfigJDomElement(String name, String uri) {
		super(name, uri);
	}
	
	public ConfigJDomElement(String name, String prefix, String uri) {
		super(name, prefix, uri);
	}
	
	public ConfigJDomElement(String name, Namespace namespace) {
		super(name, namespace);
	}

	/**
	 * Returns every child element of any kind; the list JDOM returns for a filter is a live view
	 * of this element's content, so later changes show through it.
	 */
	public List getAllChildren() {
		List ch;
		synchronized (m_cNode) {
			ch = super.getContent(new ElementFilter());
		}
		return ch;
	}
	
	public List getAllChildrenWithComments() {
		List ch;
		synchronized (m_cNode) {
			ch = super.getContent(new ContentFilter(ContentFilter.ELEMENT|ContentFilter.COMMENT));
		}
		return ch;
	}
	
	public List getAllChildrenWithCommentsWithText() {
		List ch;
		synchronized (m_cNode) {
			ch = super.getContent(new ContentFilter(ContentFilter.ELEMENT|ContentFilter.COMMENT|ContentFilter.TEXT));
		}
		return ch;
	}
	
	/**
	 * Keeps normal and metadata children and drops array templates and removed elements, because
	 * the filter checks template and removed status before the metadata flag.
	 */
	public List getAllChildrenNoArrayTemplates() {
		List ch;
		synchronized (m_cNode) {
			ch = super.getContent(new ConfigElementFilter(true, false, true));
		}
		return ch;
	}
	
	/**
	 * Returns the first array-template child with the given name, or null for a null name or no
	 * match. For "md:x" the search is for x in the config namespace; a plain name matches in any
	 * namespace.
	 */
	public IConfigJDomNode getArrayTemplateChild(String nodeName) {
		synchronized (m_cNode) {
			if (nodeName == null) {
				return null;
			}
			
			boolean isMd = false;
			if (nodeName.startsWith("md:")) {
				isMd = true;
				nodeName = nodeName.substring("md:".length());
			}
			
			List matches = null;

			if (isMd) {
			    matches = super.getContent(new ConfigElementFilter(false, true, false).and(new ElementFilter(nodeName, ConfigConstants.CONFIG_NAMESPACE)));
			}else {
				matches = super.getContent(new ConfigElementFilter(false, true, false).and(new ElementFilter(nodeName)));
			}

			if (matches == null || matches.isEmpty()) {
				return null;
			}
			
			return (IConfigJDomNode)matches.get(0);
		}
	}
	
	public List getArrayTemplatesChildren() {
		List content;
		synchronized (m_cNode) {
			content = super.getContent(new ConfigElementFilter(false, true, false));
		}
		return content;
	}
	
	public void setCNode(CNode node) {
		m_cNode = node;
	}
	
	public CNode getCNode() {
		return m_cNode;

	}
	
	/**
	 * Replaces all content of this element with the given list, under the CNode lock.
	 */
	public void setChildList(List list) {
		synchronized (m_cNode) {
		  super.setContent(list);
		}
	  }
	
	/**
	 * Returns normal children with the given name and excludes templates, removed elements and
	 * metadata. For "md:type" the prefix is stripped and only metadata children named "type" in
	 * the config namespace are returned. A null name gives an empty immutable list.
	 */
	public List getChildren(String nodeName) {
		synchronized (m_cNode) {
			if (nodeName == null) {
				return Collections.EMPTY_LIST;
			} else {

				boolean isMd = false;
				if (nodeName.startsWith("md:")) {
					isMd = true;
					nodeName = nodeName.substring("md:".length());

				}

				List matches = null;
				
				if (isMd) {
					matches = super.getContent(new ElementFilter(nodeName, ConfigConstants.CONFIG_NAMESPACE).and(new ConfigElementFilter(false, false, true)));
				} else {				    
					matches = super.getContent(new ElementFilter(nodeName).and(new ConfigElementFilter(true, false, false)));
				}
				
				return matches;
			}
		}
	}
	
	public List getChildren() {
		List content;
		synchronized (m_cNode) {
			content =  super.getContent(new ConfigElementFilter(true, false, false));
		}
		return content;
	}
	
	/**
	 * Handles names and "md:" the same way as getChildren(String), but without
	 * ConfigElementFilter, so templates, removed elements and metadata all match.
	 */
	public List getChildrenNoFilter(String nodeName) {
		synchronized (m_cNode) {
			if (nodeName == null) {
				return Collections.EMPTY_LIST;
			} else {

				boolean isMd = false;
				if (nodeName.startsWith("md:")) {
					isMd = true;
					nodeName = nodeName.substring("md:".length());

				}

				List matches = null;
				
				if (isMd) {
					matches =  super.getContent(new ElementFilter(nodeName, ConfigConstants.CONFIG_NAMESPACE));
				} else {				    
				    matches = super.getContent(new ElementFilter(nodeName));
				}
				
				return matches;
			}
		}
	}
	
	public Namespace getElementNamespace(){		
		return super.getNamespace();
	}
	
	/**
	 * Returns the "ID" attribute and first generates one through addID when it is missing or
	 * blank; a generated ID is returned trimmed, an existing one as stored.
	 */
	public String getID() {
      Attribute attr = getAttribute("ID");
      String id = null;

	  if (attr == null) {
          addID();
          id = getAttribute("ID").getValue().trim();
        } else {
          id = attr.getValue();

          if (id == null || id.trim().length() == 0) {
            addID();
            id = getAttribute("ID").getValue().trim();
          }
        }

        return id;
    }
	
	
    
    /**
     * Only the namespace prefixes are compared, so any element whose prefix equals the config
     * namespace prefix counts as metadata, whatever its URI.
     */
    public boolean isMetadata() {
    	return getElementNamespace().getPrefix().equals(ConfigConstants.CONFIG_NAMESPACE.getPrefix());
    }
    
	/**
	 * Drops all text children, then adds the new text unless it is null or empty, so passing ""
	 * leaves no text; comments and child elements stay.
	 */
	public void setNewValue(String newValue) {
      synchronized (m_cNode) {
        super.removeContent(new ContentFilter(ContentFilter.TEXT));
        
        if (!(newValue == null || newValue.equals(""))) {
          super.addContent(newValue);
        }
      }
	}
	
	/**
	 * Replaces the text with an entity reference named "empty", which sets the element apart from
	 * one cleared by setNewValue.
	 */
	public void setEmptyValue() {
		super.removeContent(new ContentFilter(ContentFilter.TEXT));
		EntityRef ref = new EntityRef("empty");
		super.addContent(ref);
	}
	
	public IConfigJDomNode getNodeParent() {
		return (IConfigJDomNode) super.getParentElement();
	}
	
	public void setOverrideID(String id) {
		super.setAttribute("overrideid", id);
	}
	
	
	/**
	 * Changes only an existing "ID" attribute; when there is none the call does nothing, and getID
	 * will generate one later.
	 */
	public void setID(String id) {
		Attribute attribute = getAttribute("ID");
	    if (attribute != null) {
	     attribute.setValue(id);
	    }
	 }
	
	/**
	 * Returns null both when "overrideid" is absent and when ConfigUtil.isEmptyString treats its
	 * value as empty.
	 */
	public String getOverrideID() {
        Attribute attr = getAttribute("overrideid");
        String overrideid = null;

        if (attr != null) {
          overrideid = attr.getValue();

          if (ConfigUtil.isEmptyString(overrideid)) {
            return null;
          }
        }
        
        return overrideid;
	}
	
	public String getQualifiedName() {
		return super.getQualifiedName();
	}
	
    /**
     * The attribute's presence is all that counts: markElementAsRemoved sets it to an empty
     * string.
     */
    public boolean isRemovedArrayElement() {
        if (getAttribute("removed") == null) {
          return false;
        }
        
        return true;
    }
    
    public boolean hasClosestInheritanceAttribute() {
    	return getAttribute("closest") != null;
    }
    
    /**
     * Reads "closest" as a JDOM boolean; an absent attribute and a value that cannot be converted
     * both give false, so use hasClosestInheritanceAttribute to tell them apart.
     */
    public boolean getClosestInheritanceAttribute() {
 	   Attribute attr = getAttribute("closest");   
 	   if (attr != null) {
		   try {
			   return attr.getBooleanValue();
		   } catch (DataConversionException e) {
			   return false;
		   }
 	   } else {
 		   return false;
 	   }
    }
    
    public void setClosestInheritanceAttribute(boolean isClosest) {
    	super.setAttribute("closest", String.valueOf(isClosest));
    }
    
	public String getText() {
		return super.getText().trim();
	}
	
	public void addContent(IConfigJDomNode child) {
		synchronized (m_cNode) {
			super.addContent((Content)child);
		}
	}
	
	public void addContent(int index, IConfigJDomNode child) {
	      synchronized (m_cNode) {
	        super.addContent(index, (Content) child);
	      }
	    }
	
	/**
	 * Sets "ID" to a fresh value from ConfigUtil.generateUid and overwrites any existing one.
	 */
	public void addID() {
		super.setAttribute("ID", String.valueOf(ConfigUtil.generateUid()));
	}
	
	/**
	   * Deep clones this element.
	   * 
	   * @return the cloned copy
	   */	
	public Object clone() {
		// JDOM's clone copies the element tree; the CNode is then cloned against the new element
		// so the copy doesn't share a node with this one.
		synchronized (m_cNode) {
			ConfigJDomElement clonedElm = null;

			try {
			clonedElm = (ConfigJDomElement) super.clone();

			// clone the ascelement
			CNode cloned = (CNode) ((NodeImpl) m_cNode).clone(clonedElm);
			clonedElm.m_cNode = cloned;

			// need to set a root element's document to the cloned
			// element
			if (this.getParent() != null && this.getParent().equals(this.getDocument())) {
				// When this element is a document root, the clone becomes the root of a new
				// Document with a cloned DocType and the same base URI, so the copy also has a
				// document.
				DocType docType = null;
				if (this.getDocument().getDocType() != null) {
					docType = (DocType) this.getDocument().getDocType().clone();
				}

				new Document(clonedElm, docType, this.getDocument()
						.getBaseURI());
			}
		} catch (CloneNotSupportedException e) {
			// not possible b/c this class is cloneable:
		}

		return clonedElm;
		}
	}
	/**
	 * Plain JDOM clone without the CNode step; the copy's m_cNode field still points to this
	 * element's CNode.
	 */
	public Object cloneElement() {
		return super.clone();
	}
	
	public void markElementAsRemoved() {
        super.setAttribute("removed", "");
	}
	
	/**
	 * Detaches this element from its parent element and does nothing when there is no parent.
	 */
	public void remove() {
		synchronized (m_cNode) {
		  ConfigJDomElement myParent = (ConfigJDomElement) super.getParent();
	
		  if (myParent != null) {
			myParent.removeContent(this);
		  }
		}
	}
	
	public void rename(String newName) {
		super.setName(newName);
	}
	
	/**
	 * With the "ID" attribute gone, the next getID call generates a new one.
	 */
	public void resetId() {
		synchronized (m_cNode) {
			super.removeAttribute("ID");
		}
	}

	/**
	 * Keeps normal children and array templates but drops metadata and removed elements.
	 */
	public List getAllChildrenNoMetaData() {
		List ch;
		synchronized (m_cNode) {
			ch = super.getContent(new ConfigElementFilter(true, true, false));
		}
		return ch;
	}
	
	public boolean removeAttribute(String name) {
		 return super.removeAttribute(name);
	}

	@Override
	public void setAttributeValue(String name, String value) {
		setAttribute(name, value);		
	}

	@Override
	public void detachNode() {
		super.detach();
		
	}
	
}
