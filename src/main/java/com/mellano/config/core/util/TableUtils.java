package com.mellano.config.core.util;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;

import java.util.ArrayList;
import java.util.List;

/**
 * General helpers for tables over CNode
 */
public final class TableUtils
{
  private TableUtils()
  {
  }

  /**
   * Return representation of table as list
   * 
   * @param <T>
   *          type to return
   * @param parentNode
   *          the parent node for the table
   * @param tableName
   *          the name of the table
   * @param factory
   *          a factory for the list elements
   * @return list representing the table
   * @throws ConfigException 
   */
  public static <T> List<T> getTableAsList(CNode parentNode, String tableName, TableRowTypeFactory<T> factory) throws ConfigException
  {
    // One row object per array element, in element order; an empty table gives an empty list. A
    // factory exception propagates and no partial list is returned.
    List<T> retVal = new ArrayList<T>();
    List<CNode> array = parentNode.getArrayElements(tableName);
    for (CNode row : array)
    {
      retVal.add(factory.createRowType(row));
    }
    return retVal;
  }



  /**
   * Interface for classes which convert an array elements to the original table row type
   * 
   * @param <T>
   *          the return type for each element
   */
  public static interface TableRowTypeFactory<T>
  {
    /**
     * Returns a new row value object representing the array elements
     * 
     * @param row
     *          the array element
     * @return the row value object
     * @throws ConfigException 
     */
    T createRowType(CNode row) throws ConfigException;
  }
}
