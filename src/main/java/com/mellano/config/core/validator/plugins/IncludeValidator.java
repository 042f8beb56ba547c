/*
 * Validates an include metadata node that names a segment file. The name is normalised into a path
 * and a resource is built for it. A new dummy node is checked for reuse of a segment already
 * included elsewhere. An existing node is checked for duplicates and, unless option bit 8 is set,
 * for whether the file can be opened and loaded. Last, the segment location is checked when the
 * manager's config lookup is empty.
 */
package com.mellano.config.core.validator.plugins;

import com.mellano.config.CNode;
import com.mellano.config.ConfigManager;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.XMLToResource;
import com.mellano.config.core.model.XMLToResourceFactory;
import com.mellano.config.core.segment.SegmentList;
import com.mellano.config.core.util.ConfigUtil;
import com.mellano.config.core.validator.DummyMutableNode;
import com.mellano.config.core.validator.FixableErrorList;
import com.mellano.config.core.validator.MdNameValidatorPlugin;
import com.mellano.config.core.validator.Validator;

/**
 * md:include 
 *
 */
public class IncludeValidator extends MdNameValidatorPlugin {
    
    public void validate(Validator parent, CNode subtree, FixableErrorList retList, int options)
    throws ConfigException {
	        
        String val = subtree.getString();
        	// A missing name is reported, but processing continues with the null value.
        	if(val == null)
        	{
        		retList.addError("missing include file name", subtree, 13);
        	}
        	
        val = ConfigUtil.getIncludeFilePath(val);
        

		ConfigManager manager = subtree.getConfigManager();

		XMLToResource resource = XMLToResourceFactory.newInstance(val, manager, manager.getXmlToResource());
        SegmentList existingSegments = manager.getSegmentListRaw();  
        // A new segment being created: report it if the segment is already used elsewhere
        if (subtree instanceof DummyMutableNode) 
    	{      
        	// Check if the provided segment already inplace anywhere 
        	String pathContainSegment = existingSegments.getFirstNodePathByIncludeValue(val);        	
        	if(pathContainSegment == null)
        	{
        		// The path is retried with a "./" prefix so that both spellings of a relative
        		// include are found.
        		pathContainSegment = existingSegments.getFirstNodePathByIncludeValue("./"+val);
        	}        	
			// When the segment is already included by this node's own grandparent path, the new
			// node is not a reuse and all further checks, including location, are skipped.
			if( pathContainSegment!= null && subtree.getParent().getParent().getPath().equals(pathContainSegment)){
				return;
			}			
			if(pathContainSegment!= null )
			{
				retList.addError("config_ValidateSegmentAlreadyUsed",
									new Object[] { pathContainSegment },
									subtree,
									13);
			}			
        	
    	}else
        {
    		// A duplicate segment stops here, before any load or location check.
    		if (existingSegments != null && existingSegments.isDuplicate(val)) {
                retList.addError("config_ValidateSegmentDuplicate", new Object[] { val }, subtree, 13);
               
    			return;
            } else if ((options & 8) != 0) {
                return;
            }
                       
            try {
                // Opening and closing the input stream proves the file is readable. Reading the
                // owner's children then forces the include to load.
                resource.getXMLInputStream().close();                
                subtree.getParent().getChildren();  // force loading of this include            
            }
            catch (Exception e) {                
            	// Load failures are not reported for segments the segment list marks as new.
            	if(	!manager.getSegmentListRaw().isNewSegment(subtree)){
                    retList.addError("config_ValidateSegmentFaildToLoad", new Object[] { e.getMessage() }, subtree, 13);                       
            	}
            }
        }
        
        // The location check runs only while the config lookup is empty.
        if (manager.getConfigLookUp().isEmpty() && !resource.checkSegmentLocation(subtree.getConfigManager().getXmlToResource()) ) {
            retList.addError("config_ValidateSegmentBadLocation", null, subtree, 13);
        }
        
       
       
    }
}
