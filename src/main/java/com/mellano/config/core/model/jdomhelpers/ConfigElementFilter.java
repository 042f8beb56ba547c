package com.mellano.config.core.model.jdomhelpers;

import com.mellano.config.core.model.NodeImpl;
import org.jdom.filter.AbstractFilter;

public class ConfigElementFilter extends AbstractFilter {
  private boolean        m_removedArrayElements = false;
  private boolean        m_returnArrayTemplates = false;
  private boolean        m_returnElements       = true;
  private boolean 	     m_returnMetaData	    = false;
  
  private static final long serialVersionUID = -3397956726817209295L;

  /**
   * Constructs a ConfigElementFilter.
   * 
   * @param returnElements         true if the filter will return normal elements.
   * @param returnArrayTemplates   true if the filter will return array templates.
   * @param returnMetaData         true if the filter will return metadata elements.
   */
  public ConfigElementFilter (boolean returnElements, boolean returnArrayTemplates, boolean returnMetaData) {
    m_returnElements = returnElements;
    m_returnArrayTemplates = returnArrayTemplates;
    m_returnMetaData = returnMetaData;
  }
  
  // Overrides Filter.matches(Object o).
  
  public boolean matches(Object obj) {
    // Text, comments and plain JDOM elements are never IConfigJDomNode instances, so they never
    // match.
    if (obj instanceof IConfigJDomNode) {
      IConfigJDomNode confNode = (IConfigJDomNode)obj;
      
      // The checks run in order and the first hit decides. An array template follows only the
      // template flag, even if it is also removed or metadata. The CNode must be a NodeImpl for
      // this cast.
      if (((NodeImpl)(confNode.getCNode())).isArrayTemplate()) {
        return m_returnArrayTemplates;
      }
      
      // m_removedArrayElements is never set after construction, so removed elements never match.
      if (confNode.isRemovedArrayElement()) {
        return m_removedArrayElements;
      }
      
      if (confNode.isMetadata()) {
    	  return m_returnMetaData;
      }

      return m_returnElements;
    }
    
    return false;
  }
}
