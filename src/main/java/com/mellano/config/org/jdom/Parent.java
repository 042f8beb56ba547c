package com.mellano.config.org.jdom;

import org.jdom.Content;
import org.jdom.Document;
import org.jdom.filter.Filter;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

/**
 * Contract for nodes that own an ordered list of Content children. Ownership differs by method.
 * getContent() and removeContent() hand back the live list, so changes to it write through. The
 * filtered variants return unmodifiable snapshots that fall out of sync with later changes.
 * Removing a child clears that child's parent. Indexes follow getContentSize() and are checked by
 * getContent(int). getDescendants walks every descendant element, not just direct content. A
 * parent and all its ancestors are either all attached to one Document or all detached.
 */
public interface Parent extends Cloneable, Serializable{

    /**
     * This returns the number of child content nodes held within
     * this <code>Parent</code>.
     *
     * @return number of child content nodes.
     */
    public int getContentSize();
    
    /**
     * This returns the index of the supplied child.
     *
     * @param child <code>Content</code> to find index of.
     * @return index of child in this <code>Parent</code>.
     */
    public int indexOf(Content child);
    
    /**
     * This returns a <b>copy</b> of all of the child content held within
     * this <code>Parent</code>.<p>
     * This will return a copy of Elements, Comments, CDATA, etc (aka
     * the content).
     *
     * @return <code>List</code> of child content.
     */
    
    public List cloneContent();
    /**
     * This returns the content at the supplied index.  It will throw
     * and {@link IndexOutOfBoundsException} if no content exists for the
     * supplied index.
     *
     * @param index of content to retrieve.
     * @return <code>Content</code> that matched the supplied index.
     */
    
    public Content getContent(int index);    
    
    /**
     * This returns a <b>direct reference</b> to the content collection held
     * with this <code>Parent</code>.<p>
     * This will return all of the Elements, comments, CDATA, etc (aka
     * the content).
     *
     * @return <code>List</code> of child content.
     */
    public List getContent();

    /**
     * This returns all of the child content held within this
     * <code>Parent</code> that match the supplied filter.  The
     * list returned may not be modified and is a snapshot of the
     * content at the time of the call.  If the <code>Parent</code> content is
     * modified later on, the <code>List</code> instance returned from
     * this method will be out of sync. <p>
     * This may include Elements, Comments, CDATA, etc (aka
     * the content).
     *
     * @param filter  <code>Filter</code> to select matching content.
     *
     * @return <code>List</code> of child content.
     */
    public List getContent(Filter filter);    

    /**
     * This removes all child content of this <code>Parent</code> and
     * returns a <b>direct reference</b> to the <code>List</code>
     * containing the removed content.<p>
     * This will remove Elements, Comments, CDATA, etc (aka
     * the content).
     *
     * @return <code>List</code> of the removed Content.
     */
    public List removeContent();
    
    
    /**
     * This removes any child content of this <code>Parent</code> selected
     * by the filter.  The removed elements are returned in a <b>direct
     * reference</b> to the <code>List</code> containing the removed content.
     * The returned <code>List</code> may not be modified and is a snapshot of
     * the removed content at the time of the call.  If the
     * <code>Parent</code> content is modified later on, the List instance
     * returned from this method will be out of sync. <p>
     * This will return Elements, Comments, CDATA, etc (aka
     * the content).
     *
     * @param filter  <code>Filter</code> to select content to remove.
     *
     * @return <code>List</code> of removed content
     */
    public List removeContent(Filter filter);

    /**
     * Removes the assumed child Parent content, and sets the Parent of that
     * content to <code>null</code>.
     * 
     * @param child
     *                the child Parent content to remove
     * @return <code>true</code> if the Parent was contained in this
     *         <code>Parent</code>; <code>false otherwise</code>
     */
    
    public boolean removeContent(Content child);
    
    /**
     * This removes the content at the specified index.
     *
     * @param index of content to remove.
     * @return <code>Content</code> removed, or <code>null</code> if none.
     */
    public Content removeContent(int index);
    
    /**
     * This returns a clone of this <code>Parent</code>.
     *
     * @return <code>Object</code> - clone of the target object.
     */
    public Object clone();
    
    /**
     * This will return an <code>Iterator</code> that walks
     * through all descendant elements of this <code>Parent</code>.
     * The iterator is <b>not</b> over the content for this Parent.
     *
     * @return <code>Iterator</code> of all descendent elements.
     */
    public Iterator getDescendants(); 
    
    /**
     * This will return an <code>Iterator</code> containing the descendants of
     * this <code>Parent</code> that match the supplied <code>Filter</code>.
     *
     * @param filter  <code>Filter</code> to select matching descendants.
     * @return <code>Iterator</code> over the filtered descendants of this
     *   <code>Parent</code>.
     */
    public Iterator getDescendants(Filter filter);


    /**
     * This reports the <code>Document</code> this parent is a part of, or
     * <code>null</code> if the parent does not belong to a Document. Either
     * this parent itself and all its ancestors are atached to the Document
     * (returns non-<code>null</code>), or this parent and all of its ancestors
     * are detached from any Document (returns <code>null</code>).
     * 
     * @return the owning Document if any, <code>null</code> if none.
     */
    public Document getDocument();

    /**
     * This reports the parent of this parent, or null if this parent is a root
     * parent and has no parent. It is possible that this parent is the root
     * parent for an XML document, or that this parent has no parent because it
     * has been recently removed and placed into a new parent, or simply that
     * the parent has no parent.
     * 
     * @return parent of this parent, or <code>null</code> if this parent has
     *         no parent.
     */
    public Parent getParent();
    
}
