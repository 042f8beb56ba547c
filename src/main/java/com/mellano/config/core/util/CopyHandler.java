/*
 * Decides whether a node may be copied under a target node, and performs the copy. canCopy runs
 * ordered checks: first on the target, then on the source against any same-named child. It records
 * the outcome code in canCopyStatus, which getCanCopyStatus returns afterwards. copy exports the
 * source subtree and imports it under the target through Import, optionally renaming it and also
 * copying the array elements of an array template. The shorter overloads of canCopy and copy take
 * their force-rename and update-paths settings from the instance fields.
 */
package com.mellano.config.core.util;

import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.importer.Import;
import com.mellano.config.core.model.MutableNode;
import com.mellano.config.core.model.MutableNodeImpl;
import com.mellano.config.core.util.logging.log4j.MessagesRepository;

import java.util.List;
import java.util.Objects;

public class CopyHandler
{  
	
	/**
	 * Status codes: 0 until canCopy first runs, 1 or 2 when the copy may go ahead as a paste or a
	 * merge, and 10 and up naming the check that refused it.
	 */
	public static final  int CANCOPY_NOTEVALUATED 					 = 0;
	
	public static final  int COPY_WILL_PASTE 						 = 1;
	
	public static final  int COPY_WILL_MERGE 						 = 2;
	
	public static final  int TARGET_IS_INSTANCE 					 = 10; 
	
	public static final  int TARGET_IS_ARRAYELEM 					 = 11; 

	public static final  int TARGET_IS_NOT_CUSTOMIZABLE 			 = 12; 
	
	public static final  int TARGET_IS_PARAM 						 = 13; 

	public static final  int TARGET_MISSING_TEMPLATE_FOR_COPIED_ARRAYELEM = 14; 

	public static final  int TARGET_SOURCE_TEMPLATES_NOT_SIMILAR_IDS 	  = 15; 

	public static final  int NODE_TO_BE_MERGED_IS_NOCUSTOMIZABLE 	 = 20; 

	public static final  int COPY_PARAM_NODE 						 = 21; 
	
	public static final  int COPY_NODE_PARAM 						 = 22; 

	public static final  int PARAMS_NOT_SIMILAR_TYPE 				 = 23; 
	
	public static final  int NODES_NOT_SIMILAR_TYPE  				 = 24;

	public static final  int DUPLICATE_IS_INSTANCE					 = 25;

	public static final  int COPIED_IS_INSTANCE 					 = 26;

	public static final  int COPY_SAME_ELEMENT  					 = 27;

	public static final  int DUPLICATE_IS_NOT_CUSTOMIZABLE 			 = 28;

	private boolean mForceRename = false;
	
	/**
	 * Result of the most recent canCopy call; each call starts by resetting it to COPY_WILL_PASTE.
	 */
	private int canCopyStatus = CANCOPY_NOTEVALUATED;
	
	private boolean updatePaths = true;
	
	/**
	 * Checks run in a fixed order and the first failing one sets the status and returns false, so
	 * a caller sees only one reason even when several apply.
	 */
	public boolean canCopy( MutableNode source, MutableNode target, String copiedName, boolean forceRename) throws ConfigException
	{
		// 1. evaluate can paste
		canCopyStatus = COPY_WILL_PASTE;
		if ( target.isImplicitInstance( true ) )
		{
			canCopyStatus = TARGET_IS_INSTANCE;
			return false;
		}
		if ( target.isArrayElement() )
		{
			canCopyStatus = TARGET_IS_ARRAYELEM;
			return false;
		}
		if ( !ConfigUtil.isNode(target) && !target.isGroup() )
		{
			canCopyStatus = TARGET_IS_PARAM;
			return false;
		}
		if ( !target.isCustomizable() )
		{
			canCopyStatus = TARGET_IS_NOT_CUSTOMIZABLE;
			return false;
		}

		// An array element skips the name-clash checks. The target only needs a template under
		// copiedName whose source id matches that of the source's own template; Objects.equals
		// treats two null ids as matching.
		if (source.isArrayElement())
		{
			if (target.getArrayTemplate(copiedName) == null)
			{
				canCopyStatus = TARGET_MISSING_TEMPLATE_FOR_COPIED_ARRAYELEM;
				return false;
			}
			
			MutableNode sourceTemplate = (MutableNode)source.getParent().getArrayTemplate(source.getName());
			MutableNode targetTemplate = (MutableNode)target.getArrayTemplate(copiedName);
			
			if (!Objects.equals(sourceTemplate.getSourceId(), targetTemplate.getSourceId()))
			{
				canCopyStatus = TARGET_SOURCE_TEMPLATES_NOT_SIMILAR_IDS;
				return false;
			}
			
			canCopyStatus = COPY_WILL_PASTE;
			return true;
		}
		List<MutableNode> nodeWithSimilarName = target.getAllChildren(copiedName);
		// With no same-named child, or with forceRename set, the copy is pasted as a new child;
		// copy then picks a free name when renaming is forced.
		if ( (nodeWithSimilarName.size() == 0) || forceRename )
		{
			canCopyStatus = COPY_WILL_PASTE;
			return true;
		}
		
		// 2. evaluate can merge
		MutableNode duplicateNameNode = nodeWithSimilarName.get(0);
		
		if ( !duplicateNameNode.isCustomizable() )
		{
			canCopyStatus = DUPLICATE_IS_NOT_CUSTOMIZABLE;
			return false;
		}
		// A duplicate with the same source id as the source means the element would be copied onto
		// itself.
		if ( duplicateNameNode.getSourceId().equals(source.getSourceId()) )
		{
			canCopyStatus = COPY_SAME_ELEMENT;
			return false;
		}
		if ( duplicateNameNode.isArrayTemplate() && ConfigUtil.isArrayAsNode(duplicateNameNode) && !ConfigUtil.isNode(source) )
		{
			canCopyStatus = COPY_PARAM_NODE;
			return false;
		}
		if ( !ConfigUtil.isNode(source) && ConfigUtil.isNode(duplicateNameNode) )
		{
			canCopyStatus = COPY_PARAM_NODE;
			return false;
		}
		// Two non-node elements are merge candidates, unless either is an implicit instance or
		// their kinds differ.
		if ( !ConfigUtil.isNode(source) && !ConfigUtil.isNode(duplicateNameNode))
		{
			canCopyStatus= COPY_WILL_MERGE;
			if ( source.isImplicitInstance(true))
			{
				canCopyStatus= COPIED_IS_INSTANCE;
				return false;
			}
			if ( duplicateNameNode.isImplicitInstance(true))
			{
				canCopyStatus= DUPLICATE_IS_INSTANCE;
				return false;
			}

			// Value types 13, 6, 7 and 9 must match exactly on both sides, while any other pair
			// may merge. For example, types 6 and 2 are refused, but 2 and 3 pass.
			if ((source.isGroup() && !duplicateNameNode.isGroup() )                          ||
				(source.getValueType() == 13 && (duplicateNameNode.getValueType() != 13) )     ||
				(source.getValueType() == 6  && (duplicateNameNode.getValueType() != 6)  )     ||
				(source.getValueType() == 7  && (duplicateNameNode.getValueType() != 7)  )     ||
				(source.getValueType() == 9  && (duplicateNameNode.getValueType() != 9)  )     ||          
                (source.getValueType() != 13 && (duplicateNameNode.getValueType() == 13) )     ||
                (source.getValueType() != 6  && (duplicateNameNode.getValueType() == 6)  )     ||
                (source.getValueType() != 7  && (duplicateNameNode.getValueType() == 7)  )     ||                    
                (source.getValueType() != 9  && (duplicateNameNode.getValueType() == 9)  ))
			{
				canCopyStatus = PARAMS_NOT_SIMILAR_TYPE;
				return false;
			}
			if (source.isArrayTemplate())
			{
				if (!duplicateNameNode.isArrayTemplate())
				{
					canCopyStatus = PARAMS_NOT_SIMILAR_TYPE;
					return false;
				}
				if ( !ConfigUtil.isParameter(source) && ConfigUtil.isParameter(duplicateNameNode))
				{
					canCopyStatus = PARAMS_NOT_SIMILAR_TYPE;
					return false;
				}
				if ( ConfigUtil.isParameter(source) && !ConfigUtil.isParameter(duplicateNameNode))
				{
					canCopyStatus = PARAMS_NOT_SIMILAR_TYPE;
					return false;
				}
			}
		}
		if ( ConfigUtil.isNode(source) && !ConfigUtil.isNode(duplicateNameNode))
		{
			canCopyStatus = COPY_NODE_PARAM;
			return false;
		}
		if ( ConfigUtil.isNode(source) && ConfigUtil.isNode(duplicateNameNode))
		{
			canCopyStatus= COPY_WILL_MERGE;
			if ( source.isImplicitInstance(true))
			{
				canCopyStatus= COPIED_IS_INSTANCE;
				return false;
			}
			if ( duplicateNameNode.isImplicitInstance(true))
			{
				canCopyStatus= DUPLICATE_IS_INSTANCE;
				return false;
			}

			// Each pair of flags must agree, since a == !b is true exactly when a and b differ.
			// For example, a child-template source over a non-template duplicate gives true ==
			// !false, which is refused.
			if ( (source.isChildTemplate() == !duplicateNameNode.isChildTemplate()) ||
				 (source.isProxy() == !duplicateNameNode.isProxy()) ||
				 (source.isArrayTemplate() == !duplicateNameNode.isArrayTemplate()) )
			{
				canCopyStatus = NODES_NOT_SIMILAR_TYPE;
				return false;
			}

		}
		// Any path reaching this line has set the status to COPY_WILL_MERGE.
		return true;
	}

	public boolean canCopy( MutableNode source, 
							MutableNode target, 
							String copiedName ) throws ConfigException
	{
		 return canCopy( source, target, copiedName, mForceRename );
	}



	public void copy( MutableNode source, 
					  MutableNode target, 
					  String copiedName, 
					  boolean forceRename,
					  boolean updatePaths,
					  boolean copyTemplatesElements) throws ConfigException
	{
		String renamedcopyName = copiedName;
		
		if ( forceRename )
			renamedcopyName = rename( copiedName, target );
		// The exported copy carries the updatePaths flag into getCopiedTreeNode; Import then
		// attaches it under the target with the possibly renamed name.
		MutableNode exportNode = (MutableNode)source.getCopiedTreeNode(false, updatePaths);
	
		Import importer = new Import(renamedcopyName, 
									exportNode, 
									target,
									true,
									false);

		importer.execute();
		
		if (copyTemplatesElements)
		{
			if (source.isArrayTemplate())
			{
				// Array elements are exported under the same root as the template copy. They are
				// found on the source's parent by the template's name and imported under the new
				// name.
				MutableNode exportRootNode = (MutableNode)exportNode.getParent();
				List<MutableNode> arrayElements = source.getParent().getArrayElements(source.getName());
				
				for (MutableNode arrayNode : arrayElements)
				{
					MutableNode exportArrayNode  = (MutableNode) arrayNode.getCopiedTreeNode(exportRootNode, false, updatePaths);
					target.importNode(exportArrayNode  , renamedcopyName);
				}
			}
		}	
	}

	public void copy( MutableNode source, 
					  MutableNode target, 
					  String copiedName, boolean copyTemplateElements) throws ConfigException
	{
		
		// Uses the instance's force-rename and update-paths settings.
		copy( source, target, copiedName, mForceRename,this.updatePaths, copyTemplateElements);
	}



	/**
	 * The Boolean is unboxed, so passing null throws NullPointerException.
	 */
	public void setForceRenaming( Boolean forceRename )
	{
		 this.mForceRename = forceRename;
	}



	public boolean isForceRenaming()
	{
		 return this.mForceRename;
	}



	/**
	 * Tries the bare name first. While a child with that name exists, it builds a prefix from the
	 * configured message with 1, then 2 and so on, and prepends it. The target must be a
	 * MutableNodeImpl for the cast to succeed.
	 */
	private String rename( String oldName, MutableNode target ) throws ConfigException
	{
		String prefix = "";
		int number = 1;
		
		while (!((MutableNodeImpl)target).getAllChildren(prefix + oldName).isEmpty())
		{
			prefix = MessagesRepository.getInstance().getFormattedMessage("config_CopyHandler_RenamingPrefix", new Object[]{number++});
		}
		
		return prefix + oldName;
	}



	public int getCanCopyStatus()
	{
		 return this.canCopyStatus;
	}



	public boolean isUpdatePaths() {
		return updatePaths;
	}



	public void setUpdatePaths(boolean updatePaths) {
		this.updatePaths = updatePaths;
	}
	
	
}
