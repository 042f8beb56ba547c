package com.mellano.config.core.model.jdomhelpers;

import org.jaxen.BaseXPath;
import org.jaxen.JaxenException;

/**
 * Parses the expression once at construction and binds it to the single ASCDocumentNavigator
 * instance.
 */
public class ASCJDOMXPath extends BaseXPath {

  /**
   * Constructs an XPath expression. The navigation services are
   * used when evaluating expressions.
   *
   * @param xpathExpr is an XPATH expression string
   * @throws JaxenException when the XPATH expression is malformed
   */
  public ASCJDOMXPath(String xpathExpr) throws JaxenException {
    super(xpathExpr, ASCDocumentNavigator.getInstance());
  }
}
