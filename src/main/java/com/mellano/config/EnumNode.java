/*
 * Detects whether a config node is an enumeration, either by its resolved ENUM metadata or by an
 * "md:enum" child node.
 */
package com.mellano.config;

import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.util.ConfigConstants;

import java.util.ArrayList;
import java.util.List;

public class EnumNode{

  public static boolean isIt(CNode node) {
    try {
      if (node.hasMetadata(ConfigConstants.MetaDataTypes.ENUM)) return true;
      CNode enumNode = node.getChildNode("md:enum");
      if (enumNode != null) return true;
    } catch (ConfigException e) {
    }
    // A ConfigException from either lookup also ends here, so a failed lookup reads as "not an
    // enum".
    return false;
  }
  
  public List getEnumValues() {
    return new ArrayList();
  }

  
}
