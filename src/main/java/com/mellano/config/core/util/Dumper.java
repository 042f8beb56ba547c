/*
 * Writes a configuration tree as MellanoConfig XML text to a resource's OutputStreamWriter. The
 * static dumpTree methods build a Dumper with a default Format and set its include and expand
 * flags. The private dump methods then fetch the writer and call dumpToStream, which writes
 * header, body and trailer in that order. The recursive dump(ExpandedNode, int) writes one
 * element: it builds the attribute string, gathers prebuilt meta lines, picks a one-line or an
 * open/close form, and recurses through writeChildren. The writer and the root's segment are held
 * in fields that every writing step reads, so both must be set before any output starts.
 */
package com.mellano.config.core.util;

import com.mellano.config.ConfigManager;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.ExpandedNode;
import com.mellano.config.core.model.ExpandedNodeImpl;
import com.mellano.config.core.model.NodeImpl;
import com.mellano.config.core.model.XMLToResource;
import com.mellano.config.core.util.logging.ConfigLogManager;
import com.mellano.config.core.util.logging.IConfigLogger;
import com.mellano.config.core.util.ordering.OrderConstraintList;
import org.jdom.Comment;
import org.jdom.output.XMLOutputter;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class Dumper
{
  /**
   * Used only to escape element text in escapeXmlTokens.
   */
  private XMLOutputter m_jdomOutputter = new XMLOutputter();
  /**
   * Taken from the resource in dump(res, ...) and written by every output method; dumpToStream
   * relies on it having been set first.
   */
  private OutputStreamWriter m_streamWriter;
  private Format m_format = new Format();
  /**
   * Segment of the root being dumped; md:include values equal to it are treated as part of this
   * segment and are not kept as references.
   */
  private String m_segmentLocation = null;
 
  /**
   * Switches that steer the layout; the defaults below apply unless dumpTree or the Format
   * constructor changes them.
   */
  class Format
  {
    boolean m_inheritFirst = false;
    boolean m_valueFirst = false;
    boolean m_expandEmptyValue = false;
    boolean m_oneLineNoChildren = true;
    boolean m_indentMultilineContent = false;
    boolean m_ignoreID = false;
    boolean m_ignoreInclude = true;
    boolean m_flattenInclude = false;
    boolean m_writeInclude = false;
    boolean m_expand = false;
  }

  static final private int VAL_MAX_LENGTH = 80;
  static final private String METADATA_ISEXPANDED = "isexpanded";
 
  private IConfigLogger m_logger       = ConfigLogManager.getInstance().getLogger(this.getClass().getName());
 
  private Dumper()
  {
  }
  
  /**
   * Replaces the default Format, so every switch comes from the given object.
   */
  Dumper(Format format)
  {
	m_format = format;
  }

  /**
   * Dumps the whole tree of the manager, writing only the children of its absolute root.
   * writeInclude is honoured only together with flattenInclude; otherwise it stays false.
   */
  static public void dumpTree(XMLToResource res, ConfigManager mgr, 
		                      boolean flattenInclude, boolean writeInclude, boolean expand) throws IOException, ConfigException
  {
    Dumper dumper = new Dumper();
    dumper.m_format.m_flattenInclude = flattenInclude;
    dumper.m_format.m_expand = expand;
    
    if (flattenInclude) dumper.m_format.m_writeInclude = writeInclude;
    
    dumper.dump(res, mgr);
  }
  
  /**
   * Dumps the given subtree with its own element written at indent 0, using the same flag rules as
   * the manager variant.
   */
  static public void dumpTree(XMLToResource res, ExpandedNode tree, 
                              boolean flattenInclude, boolean writeInclude, boolean expand) throws IOException, ConfigException
  {
    Dumper dumper = new Dumper();
    dumper.m_format.m_flattenInclude = flattenInclude;
    dumper.m_format.m_expand = expand;
    if (flattenInclude) dumper.m_format.m_writeInclude = writeInclude;
    
    dumper.dump(res, tree);
  }

  private void dump(XMLToResource res, ExpandedNode tree) throws IOException, ConfigException
  {
	// In expand mode, a tree whose non-zero layer is below the root's layer produces no output. An
	// existing target file is closed and deleted; if there is no file, the method simply returns.
	if (m_format.m_expand && tree.getLayerRepresentation() != 0)
	{
      if (tree.getLayerRepresentation() < ((ExpandedNode)tree.getConfigManager().getRoot()).getLayerRepresentation())
	  {
	    File outFile = new File(res.getXMLURL().getFile());
        if(outFile.exists())
        {
          res.getOutputStreamWriter().close();
	      outFile.delete();
        }
        return;
	  }		
	}
	
    m_streamWriter = res.getOutputStreamWriter();
    
    // Without a writer nothing can be written, so the error is logged and raised before any
    // output.
    if(m_streamWriter == null)
    {
      String msg = m_logger.format("config_DumperOutputStreamNotSpecified");
      m_logger.error("config_DumperOutputStreamNotSpecified");
      throw new ConfigException(msg);
    }

    dumpToStream(tree);
  }

  private void dump(XMLToResource res, ConfigManager mgr) throws IOException, ConfigException
  {
    m_streamWriter = res.getOutputStreamWriter();
    
    if(m_streamWriter == null)
    {
      String msg = m_logger.format("config_DumperOutputStreamNotSpecified");
      m_logger.error("config_DumperOutputStreamNotSpecified");
      throw new ConfigException(msg);
    }

    dumpToStream(mgr);
  }

  void dumpToStream(ExpandedNode tree) throws IOException 
  {
    try
    {
      // Must be set before dump(tree, 0), because include decisions compare against it.
      m_segmentLocation = tree.getNodeSegment();
      writeHeader( (ExpandedNode)tree.getAbsoluteRoot() );
      dump(tree, 0);
      writeTrailer();
    }
    catch(ConfigException e) { throw new IOException(e); }
  }

  private void dumpToStream(ConfigManager mgr) throws IOException 
  {
    // The header takes its version attribute from this absolute root, not from a subtree.
    ExpandedNode tree = (ExpandedNode)mgr.getAbsoluteRoot();
    m_segmentLocation = tree.getNodeSegment();
    
    try
    {
      List children = getChildren(tree);
      writeHeader(tree);
      // Depth -1 places the root's children directly under MellanoConfig at two spaces. The root
      // element itself is not written.
      writeChildren(-1, null, children);
      writeTrailer();
    }
    catch(ConfigException e)
    {
      throw new IOException(e);
    }
  }

  private void writeTrailer() throws IOException 
  {
    m_streamWriter.write("</MellanoConfig>\n\n");
    
    m_streamWriter.flush();
  }

  private void writeHeader(ExpandedNode tree) throws IOException 
  {
	  String expandedAttribute = "";
	  if (m_format.m_expand)
	  {
		  // Marks the document as carrying computed values rather than raw ones.
		  expandedAttribute = " " + METADATA_ISEXPANDED + "=\"true\"";
	  }
    // The empty entity is declared here for the values written as &empty;.
    m_streamWriter.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE ASC [\n<!ENTITY empty \"&#x2400;\" >]>\n\n<MellanoConfig xmlns:md=\"mellano.com\" version=\"" + ((ExpandedNodeImpl) tree).getAttributeValue("version") + "\"" + expandedAttribute + ">" + "\n");
  }

  private void dump(ExpandedNode tree, int indent)
          throws IOException, ConfigException
  {
    String id = null;
    boolean needWriteChildren = true;
    String include = null;
    boolean hasChildren = false;
    ArrayList<String> firstHardChildLines = new ArrayList<>();
    String val = null;
    // getID never returns null, so the closest attribute can be appended to it directly.
    id = getID(tree);

    id = updateIDForInlcude(tree, id);
    List children = null;
	
    children = getChildren(tree);
    
    // With flattening, md:include elements themselves are dropped, and include stays null for the
    // rest of this method.
    if(m_format.m_flattenInclude)
    {
    	if (tree.getName().equals("md:include"))
    	{
    		return;
    	}
    }
    else
    {
        include = getRawChildString(tree, "md:include");
    }
    
    // An include from another segment makes the element open/close and skips the inherit and order
    // meta lines.
    if(include != null && !m_segmentLocation.equals(include))
    {
    	hasChildren = true;
    }
    else
    {
    	hasChildren = prepareRemainingLinesForHardOrder(tree, indent, children, firstHardChildLines, hasChildren);
    }

    val = prepareValue(tree);

    needWriteChildren = writeCurrentNode(tree, indent, id, hasChildren, val);
    
    
    // With m_valueFirst the value goes out right after the opening tag, before any children.
    if(m_format.m_valueFirst)
      writeValue(indent, val);
 
    if(!needWriteChildren)
      return;

    // an include from another segment is written as its md:include child only
    if(!ConfigUtil.isEmptyString(include) && !m_segmentLocation.equals(include) && m_format.m_ignoreInclude)
    {
      ExpandedNode mdInclude = getRawChild(tree, "md:include");
      children = new ArrayList<>();
      children.add(mdInclude);
    }
    
    writeChildren(indent, firstHardChildLines, children);

    if(!m_format.m_valueFirst)
      writeValue(indent, val);
 
    writeWithIndent(indent, "</"+tree.getName()+">");
  }

/**
 * Appends closest="..." only when the node has that attribute and its include is absent, is in
 * this segment, or is being flattened.
 */
private String updateIDForInlcude(ExpandedNode tree, String id) throws ConfigException
{
	boolean isClosest = ((NodeImpl)tree).hasClosestInheritanceAttribute();
	
	if(isClosest)
	{
		String include = getRawChildString(tree, "md:include");
		if(include == null || m_segmentLocation.equals(include) || m_format.m_flattenInclude)	
	    {	
	        id += " "+"closest"+"=\""  +((NodeImpl)tree).getClosestInheritanceAttribute()+"\"";
	    }
	}
	
	return id;
}

private String prepareValue(ExpandedNode tree) throws ConfigException
{
	String val = tree.getValueRaw();
    // In expand mode a node with no md:expression child uses its computed string when that string
    // is non-empty; otherwise the raw value stays.
    if(m_format.m_expand && tree.getChildren("md:expression").isEmpty())
    {
    	String tempVal = tree.getString();  
        if(!ConfigUtil.isEmptyString(tempVal))
        	val = tempVal;
    }

    // &empty; refers to the entity declared in the DOCTYPE written by writeHeader.
    if (val == "") 
      val = "&empty;";
    else 
      val = escapeXmlTokens(val);

    return val;
}

/**
 * Returns true when any child counts as present or when an inherit, isarray or order line was
 * prepared. These lines are written before the real children, so the element must not collapse to
 * one line.
 */
private boolean prepareRemainingLinesForHardOrder(ExpandedNode tree, int indent, List children,
		ArrayList<String> firstHardChildLines, boolean hasChildren)
		throws ConfigException
{
	hasChildren = hasChildren(children, hasChildren);
	
    String inheritedLine = getInheritedLine(tree, indent);
    if(inheritedLine != null)
      firstHardChildLines.add(inheritedLine);
  
    String constrainsLine = getOrderConstraintsLine(tree, indent);
    if(constrainsLine != null)
      firstHardChildLines.add(constrainsLine);

    if(!firstHardChildLines.isEmpty())
      hasChildren = true;
	
	return hasChildren;
}

/**
 * Returns whether children and a closing tag must follow. With no children and a null value, it
 * writes a self-closing tag unless m_expandEmptyValue is set. A value such as "abc" (3 characters,
 * no newline) is written inline as <name>abc</name>. Metadata nodes are always inline whatever
 * their length. Anything else gets an opening tag only.
 */
private boolean writeCurrentNode(ExpandedNode tree, int indent, String id, boolean hasChildren, String val) throws IOException
{
	if(!hasChildren) 
    {
      if(val == null && !m_format.m_expandEmptyValue) 
      {
    	  writeWithIndent(indent, "<"+tree.getName()+id+" />");
        return false;
      } 
      else if(val != null && (ConfigUtil.isMetadata(tree) || (m_format.m_oneLineNoChildren && (val.length() < VAL_MAX_LENGTH && val.indexOf('\n') == -1)))) 
      {
    	  writeWithIndent(indent, "<"+tree.getName()+id+">"+val+"</"+tree.getName()+">");
        return false;
      }
    } 
  	writeWithIndent(indent, "<"+tree.getName()+id+">"); 

    return true;
}

  private void writeMDInclideHardLine(
      ArrayList<String> firstHardChildLines) throws IOException
  {
    for(String line : firstHardChildLines)
    {
        // Each line already carries its indent and newline from metaValueLine.
        m_streamWriter.write(line);
    }
  }

  private boolean isExternalInclude(ExpandedNode tree)
  {
	  return false;
  }

  /**
   * Only switches the flag to true: a comment counts, and a node counts when it is physical or
   * when expand mode is on.
   */
  private boolean hasChildren(List children, boolean hasChildren)
  {
    Iterator iter = children.iterator();
    while(iter.hasNext())
    {
      Object ele = iter.next();
      if(ele instanceof Comment)
      {
        hasChildren = true;
        continue;
      }
      
      ExpandedNode node = (ExpandedNode)ele;
      if(node.isPhysical() || m_format.m_expand)
    	  hasChildren = true;
    }

    return hasChildren;
  }

  private String getID(ExpandedNode tree) throws ConfigException
  {
    String id = null;
    // With m_ignoreID, only array elements keep their ID. Metadata nodes get an ID only when their
    // name requires one.
    if((!ConfigUtil.isMetadata(tree) || ConfigUtil.requiredIDForMetadata(tree.getName())) && !(m_format.m_ignoreID && !tree.isArrayElement() ))
      id = ((NodeImpl)tree).getID();
    if(id == null) id = "";
    else id = " ID=\"" + id + "\"";
    
    String overID = ((NodeImpl)tree).getOverrideID();
    if(overID != null)
    {
      // For example, ID "a" with override "b" gives the string  ID="a" overrideid="b", with a
      // leading space so it can follow the tag name.
      id += " "+"overrideid"+"=\""  + overID + "\"";
    }
    
    boolean isRemoved = ((NodeImpl)tree).isRemovedArrayElement();
    if(isRemoved)
    {
      id += " "+"removed"+"=\"\"";
    }
    
    return id;
  }

  private List getRawChildren(ExpandedNode tree) throws ConfigException
  {
    // Raw children, including included ones and comments, are used when values are not being
    // computed.
    return ((NodeImpl)tree).getAllChildrenRawWithIncludeWithComments(false);
  }
  
  private List getChildrenWithInit(ExpandedNode tree) throws ConfigException
  {
    return ((NodeImpl)tree).getAllChildrenWithComments();
  }
  
  private List getChildren(ExpandedNode tree) throws ConfigException
  {
	  List children;
	  if (m_format.m_expand)
	  {
	    children = getChildrenWithInit(tree);
	  }
	  else
	  {
		children = getRawChildren(tree);
	  }
	  
	  return children;
  }
  
  private String escapeXmlTokens(String val)
  {
    if(val == null)
      return null;

    val = m_jdomOutputter.escapeElementEntities(val);
    
    return val;
  }

  /**
   * Replaces every occurrence. For example, ("aXbX", "X", "YY") gives "aYYbX" with the search
   * resuming at 3, then "aYYbYY" with the search resuming at 6, then returns.
   */
  String replaceStr(String val, String from, String to)
  {
    int last = 0;
    
    while(true)
    {
      int p = val.indexOf(from, last);
      if(p == -1)
        return val;

      val = val.substring(0,p) + to + val.substring(p+from.length());
      // continue after the inserted text so a replacement containing 'from' is not rescanned
      last = p + to.length();
    }
  }

  private void writeChildren(int indent,
      ArrayList<String> firstHardChildLine, List children) throws IOException, ConfigException
  {
    	if(firstHardChildLine != null)
    	{
    		writeMDInclideHardLine(firstHardChildLine);
    	}

        Iterator iter = children.iterator();
        while(iter.hasNext())
        {
          Object ele = iter.next();
          if(ele instanceof Comment)
          {
            writeComment(indent+1, (Comment)ele);
            continue;
          }

          ExpandedNode child = (ExpandedNode)ele;
          
          // Expand mode skips children from a lower non-zero layer than the root's; a child with
          // layer 0 is never skipped here. Outside expand mode, non-physical children are skipped.
          if(m_format.m_expand && child.getLayerRepresentation() != 0)
          {
            if (child.getLayerRepresentation() < ((ExpandedNode)child.getConfigManager().getRoot()).getLayerRepresentation())
          	  continue;		
          }
          else if(!m_format.m_expand && !child.isPhysical())
          {
            continue;
          }
          
          String name = child.getName();
          // When include elements are not written, one that names this segment is dropped. With
          // m_ignoreInclude off, every one is dropped.
          if(name.equals("md:include")  && !m_format.m_writeInclude)
          {
        	String include = getRawChildString((ExpandedNode)child.getParent(), "md:include");  
        	if(m_segmentLocation.equals(include) || !m_format.m_ignoreInclude)
        	{
        		continue;
        	}
          }
          
          // Inherit and instance children are skipped in expand mode, and also with
          // m_inheritFirst, which has already written one as a meta line.
          boolean p1 = m_format.m_expand && ((name.equals("md:inherit")) || (name.equals("md:instance")));
          boolean p2 = m_format.m_inheritFirst && ((name.equals("md:inherit")) || (name.equals("md:instance")));
          if(p1 || p2)
          {
        	//Do nothing
          }
          else
          {
            dump(child, indent+1);
          }
        }
  }

  private void writeValue(int indent, String val) throws IOException 
  {
    if(val != null) 
    {
      if (m_format.m_indentMultilineContent) 
      {
        // Splits on CR and LF; StringTokenizer drops empty tokens, so blank lines are not written.
        StringTokenizer tok = new StringTokenizer(val, "\r\n");
        while(tok.hasMoreTokens()) 
        {
          String line = tok.nextToken();
          writeWithIndent(indent+1, line);
        }
      } 
      else 
      {
    	 writeWithIndent(indent+1, val);
      }
    }
  }

  private String metaValueLine(int indent, String metaName, String str)
  {
    // For example, indent 0 with md:isarray and "true" gives four spaces, then
    // <md:isarray>true</md:isarray> and a newline.
    return dumpindent(indent+1) + "<"+metaName+">" + str + "</"+metaName+">\n";
  }

  private String getInheritedLine(ExpandedNode tree, int indent) throws ConfigException
  {
    String metaName = "md:inherit";
    // md:inherit wins over md:instance, and either one wins over md:isarray, because at most one
    // line is returned.
    if(m_format.m_inheritFirst) 
    {
      String inh = getRawChildString(tree, metaName);
      if (inh != null)
        return metaValueLine(indent, metaName, inh);

      inh = getRawChildString(tree, "md:instance");
      if(inh != null)
        return metaValueLine(indent, "md:instance", inh);
    }

    metaName = "md:isarray";
    if(tree.isArrayTemplate()) 
    {
      return metaValueLine(indent, metaName, "true");
    }

    return null;
  }

  private String getOrderConstraintsLine(ExpandedNode tree, int indent)
  {
    String metaName = "md:order";
 
    OrderConstraintList constraintList = tree.getOrderConstraints();
    
    if(!constraintList.hasConstraints())
    {
      return null;
    }
    
    StringBuffer buffer = new StringBuffer();
    Iterator<OrderConstraintList.OrderConstraint> iter = constraintList.getConstraints().iterator();
    // hasNext is read before appending, so ";" goes only between entries; for constraints A and B
    // the result is "A;B".
    for(boolean hasNext = iter.hasNext() ; hasNext; )
    {
      OrderConstraintList.OrderConstraint cons = iter.next();
      buffer.append(cons.toString());
      hasNext = iter.hasNext();
      if(hasNext)
      {
      	buffer.append(";");
      }
    }
 
    return metaValueLine(indent, metaName, buffer.toString());
  }

  private static final String INDENTSTR =
    "                                                                                  ";

  String dumpindent(int indent)
  {
    // Two spaces per level plus two: -1 gives 0, 0 gives 2, 1 gives 4. A depth past the constant's
    // length makes substring throw.
    return INDENTSTR.substring(0, 2+indent*2); 
  }

  void writeWithIndent(int indent, String line) throws IOException
  {
    m_streamWriter.write(dumpindent(indent));
    m_streamWriter.write(line);
    m_streamWriter.write('\n');
  }

  void writeComment(int indent, Comment comment) throws IOException
  {
    m_streamWriter.write(dumpindent(indent));
    m_streamWriter.write("<!--");
    // The comment text is written unchanged.
    m_streamWriter.write(comment.getText());
    m_streamWriter.write("-->");
    m_streamWriter.write('\n');
  }

  String getRawChildString(ExpandedNode node, String name) throws ConfigException
  {
    NodeImpl child = null;
    ((NodeImpl) node).openInclude(false);
    child = (NodeImpl)((NodeImpl)node).getChildNodeRawNoFilter(name);

    if(child == null)
      return null;

    return child.getValueRaw();
  }
  
  /**
   * Unlike getRawChildString, this does not open includes first.
   */
  ExpandedNode getRawChild(ExpandedNode node, String name) throws ConfigException
  {
    return (ExpandedNode)((NodeImpl)node).getChildNodeRawNoFilter(name);
  }
  
  boolean isAnyRawChildExists(ExpandedNode node) throws ConfigException
  {
	List children = ((NodeImpl)node).getAllChildrenRaw();
	return !ConfigUtil.isEmptyList(children);
  }
  
  /**
   * True only when the named child exists and itself has raw children.
   */
  boolean isRawSubChildExists(ExpandedNode node, String nameChild) throws ConfigException
  {
	ExpandedNode mdInlcude = getRawChild(node, nameChild);
	if(mdInlcude != null)
	{
		List children = ((NodeImpl)mdInlcude).getAllChildrenRaw();
		return !ConfigUtil.isEmptyList(children);
	}
	else
	{
	 return false;
	}
  }
}
