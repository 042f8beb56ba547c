/*
 * Holds the in-memory state of one configuration segment. That state is its name, its include
 * value, its XMLToResource, and flags for new, duplicate, dirty, locally customizable, opened and
 * root. The include value is the single source for both the included node path and the include
 * file path, which are derived on each call.
 */
package com.mellano.config.core.segment;

import com.mellano.config.core.model.XMLToResource;
import com.mellano.config.core.util.ConfigUtil;

public class Segment {
    private XMLToResource resource        = null;

    private boolean       isNew;

    private boolean       isDuplicate;

    private boolean       isDirty;

    private String        segmentName;

    private boolean       canCustomizeLocally;

    private String        includeValue;
    
    private boolean       isRoot;
    
    /**
     * Creates a non-root segment. It starts not dirty and not duplicate.
     */
    protected Segment(String segmentName, String includeVal, XMLToResource resource, boolean isNew,
            boolean canCustomizeLocally) {
        this(segmentName, includeVal, resource, isNew, canCustomizeLocally, false);
    }

    protected Segment(String segmentName, String includeVal, XMLToResource resource, boolean isNew,
            boolean canCustomizeLocally, boolean isRoot) {
        this.segmentName = segmentName;
        this.includeValue = includeVal;
        this.resource = resource;
        this.isNew = isNew;
        this.isDuplicate = false;
        this.isDirty = false;
        this.canCustomizeLocally  = canCustomizeLocally;
        this.isRoot = isRoot;
        
    }

    /**
     * Copies every flag except opened, which stays false in the copy. The XMLToResource reference
     * is shared with the original rather than copied.
     */
    @Override
    protected Object clone() {

        Segment segment = new Segment(segmentName, includeValue, resource,
                isNew, canCustomizeLocally, isRoot);

        segment.isDuplicate = isDuplicate;
        segment.isDirty = isDirty;
        // return the new Segment
        return segment;
    }
    


    protected boolean getIsNew() {
        return isNew;
    }

    protected boolean isDuplicate() {
        return isDuplicate;
    }
    
    public boolean isDirty(){
    	return isDirty;
    }

    protected void setIsNew(boolean isNew) {
        this.isNew = isNew;
    }

    /**
     * There is no method that clears the duplicate flag; once set, it stays true for this
     * instance.
     */
    protected void setDuplicate() {
        this.isDuplicate = true;
    }

    /**
     * setDirty and resetDirty toggle the flag read by both isDirty and getDirty, which return the
     * same value.
     */
    protected void setDirty() {
        this.isDirty = true;
    }

    protected void resetDirty() {
        this.isDirty = false;
    }
    
    protected boolean getDirty() {
    	return isDirty;
    }

    public XMLToResource getResource() {
        return resource;
    }

    public void setResource(XMLToResource resource) {
        this.resource = resource;
    }

    public String getSegmentName() {
        return segmentName;
    }

    public void setSegmentName(String segmentName) {
        this.segmentName = segmentName;
    }

    /**
     * Drops the reference only; getResource then returns null until setResource is called.
     */
    public void disposeResource() {
        resource = null;
    }

    public boolean canCustomizeLocally() {
        return canCustomizeLocally;
    }

    public void setCanCustomizeLocally(boolean canCustomizeLocally) {
        this.canCustomizeLocally = canCustomizeLocally;
    }

    public String getIncludeValue() {
        return includeValue;
    }

    public void setIncludeValue(String includeValue) {
        this.includeValue = includeValue;
    }
    
    /**
     * Both include getters parse includeValue on each call, so changing it through setIncludeValue
     * changes their results.
     */
    public String getIncludedNodePath() {
        return ConfigUtil.getIncludeNodePath(includeValue);
    }
    
    public String getIncludeFilePath() {
        return ConfigUtil.getIncludeFilePath(includeValue);
    }
    
    /**
     * Not passed to the constructors and not copied by clone, so each new or cloned segment starts
     * unopened.
     */
    private boolean opened = false;
    
    public void setOpened(boolean opened) {
        this.opened = opened;
    }
    
    public boolean isOpened() {
        return this.opened;
    }
    
    public boolean isRoot() {
        return this.isRoot;
    }
}
