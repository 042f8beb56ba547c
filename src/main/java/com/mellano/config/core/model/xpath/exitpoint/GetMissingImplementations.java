package com.mellano.config.core.model.xpath.exitpoint;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.ExpandedNode;
import com.mellano.config.core.util.logging.ConfigLogManager;
import com.mellano.config.core.util.logging.IConfigLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class GetMissingImplementations implements InvokeExitPoint {
	private final IConfigLogger m_logger = ConfigLogManager.getInstance().getLogger(getClass().getName());
	
	/**
	 * This non-existent xpath is returned if no implementation is missing, so that it selects no node
	 */
	private static final String NON_EXISTENT_XPATH = 
		"/XXXXXXxXXXXXXXXX" + System.currentTimeMillis() + "XXXXXXXxXXXXXXX/*";
	
	public GetMissingImplementations() {
	}

	 public Object invoke(Object contextObj, List args) throws ConfigException {
	 	
	 	int expectedNumArgs = 2;
	 	CNode contextNode = (CNode)contextObj;
	 	if (args!=null && args.size()==expectedNumArgs){
		 	StringBuffer buf = new StringBuffer();
	 		try {
	 			String selectFromXPath = (String)args.get(0);
	 			String alreadyExistingXPath = (String)args.get(1);
	 			Collection possibleImplementations = 
	 				(Collection)contextNode.evaluateXPathExpression(selectFromXPath);
	 			if (possibleImplementations == null || possibleImplementations.size() == 0) {
	 				return selectFromXPath; // no implementations could be found based on the xpath
	 			}
	 			Collection existingImplementations = 
	 				(Collection)contextNode.evaluateXPathExpression(alreadyExistingXPath);
	 			if (existingImplementations == null) {
	 				existingImplementations = new ArrayList(0);
	 			} else {
	 				existingImplementations = new ArrayList(existingImplementations);
	 			}
	 			
	 			// check if each possible implementation is in the existing collection
	 			// if yes, remove from the existing collection
	 			// if no, form a "missingXPath" that will be used to return the xpath 
	 			// that is equal to the missing implementations
	 			for (Iterator i = possibleImplementations.iterator(); i.hasNext(); ) {
	 				ExpandedNode possibleParentNode = (ExpandedNode)i.next();
	 				String possibleParentNodeXPath = possibleParentNode.getPath();
	 				
	 				ExpandedNode existingChildNode = null;
	 				// search for the potential implementation via the existing collection
	 				for (Iterator j = existingImplementations.iterator(); j.hasNext(); ) {
	 					Object someNode = j.next();
	 					if (!(someNode instanceof ExpandedNode)) {
	 						continue;
	 					}
	 					ExpandedNode childNodeToTest = (ExpandedNode)someNode;
	 					if (hasCommonAncestor(possibleParentNode, childNodeToTest)) {
	 						existingChildNode = childNodeToTest;
	 						break;
	 					}
	 				}
	 				if (existingChildNode == null) {
	 					if (buf.length() > 0) {
	 						buf.append("|");
	 					}
	 					buf.append(possibleParentNodeXPath);
	 				} else {
	 					existingImplementations.remove(existingChildNode);
	 				}
	 			}
		 		String retval = NON_EXISTENT_XPATH; // nothing is missing
		 		if (buf.length() > 0) {
		 			retval = buf.toString();
		 		}
		 		return retval;
	 		} catch (Throwable t) {
		 		Object[] msgArgs = new Object[]{getClass().getName().substring(getClass().getName().lastIndexOf(".")), 
	 				String.valueOf(contextNode),  t.getMessage()
		 				};
		 		String msg = m_logger.format("config_XpathExitPointGeneralError", msgArgs);
		 		m_logger.error("config_XpathExitPointGeneralError", msgArgs);
		 		throw new ConfigException(msg);
	 		}
	 	}else{
			 Object[] msgArgs = new Object[]{getClass().getName().substring(getClass().getName().lastIndexOf(".")), 
					 String.valueOf(contextNode),  String.valueOf(expectedNumArgs), String.valueOf(args)
			 };
			 String msg = m_logger.format("config_XpathExitPointInvalidNumArgs", msgArgs);
			 m_logger.error("config_XpathExitPointInvalidNumArgs", msgArgs);
			 throw new ConfigException(msg);
		}
	 }	 
       
    /*
     * Returns true if the child has the parent's path, or if one of the child's reflected nodes
     * has the parent's path or shares a common ancestor with one of the parent's reflected nodes.
	*/ 
    private static boolean hasCommonAncestor(ExpandedNode possibleParentNode, ExpandedNode childNodeToTest)
        	  throws ConfigException {	
   		if (possibleParentNode == null || childNodeToTest == null) {
   			return false; 
   		}
   		String possibleParentNodePath = possibleParentNode.getPath();
   		String childNodeToTestPath = childNodeToTest.getPath();
   		if (possibleParentNodePath.equals(childNodeToTestPath)) {
   			return true;
   		}
         List childReflectedNodes = childNodeToTest.getReflectedNode();				
         if (childReflectedNodes == null) {
         	return false;
         }
         ExpandedNode childReflectedNode = null;
		for (int i = 0; i < childReflectedNodes.size(); i++) { //Go through the reflected nodes and check them by calling itself recursively
			childReflectedNode = (ExpandedNode)childReflectedNodes.get(i);
			 if (possibleParentNodePath.equals(childReflectedNode.getPath()) ){					
				return true;
			}	       
			List possibleParentReflectedNodes = possibleParentNode.getReflectedNode();
			if (possibleParentReflectedNodes != null) {
				ExpandedNode possibleParentReflectedNode = null;				
				for (int j = 1; j < possibleParentReflectedNodes.size(); j++) {  //Try the parent's reflected nodes from the second one on
					possibleParentReflectedNode = (ExpandedNode)possibleParentReflectedNodes.get(j);
					boolean hasCommonAncestor = hasCommonAncestor(possibleParentReflectedNode, childReflectedNode);
					if (hasCommonAncestor) {
						return true;
					}
				}
           }			
		}		
		return false;
    }	 
	
}
