package com.mellano.config.core.diff;

import com.mellano.config.core.model.MutableNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Holds the details about policy application after merge policy invocation
 * 
 */
public class MergePolicyReport {

	/**
	 * Conflicts grouped by conflict type (error name). HashMap order makes the order of combined
	 * lists unspecified.
	 */
	private HashMap<String, ArrayList<MergePolicyConflictData>> mergeConflicts;
	/**
	 * Stays true unless applyPolicy finds class-18 errors left after its final validation.
	 */
	private boolean m_allConflictsResolved = true;

	/**
	 * Constructor
	 */
	public MergePolicyReport() {
		mergeConflicts = new HashMap<String, ArrayList<MergePolicyConflictData>>();
	}
	
	/**
	 * Adds conflict to the list of conflicts
	 * @param conflict Merge Policy conflict data
	 */
	public void addConflict(MergePolicyConflictData conflict) {
		
		String conflictType = conflict.getConflictType();
		ArrayList<MergePolicyConflictData> conflictsWithSameType;
		
		if(mergeConflicts.containsKey(conflictType)) {
			conflictsWithSameType = mergeConflicts.get(conflictType);
		}
		else {
			conflictsWithSameType = new ArrayList<MergePolicyConflictData>();
		}
		
		// Only one entry per node per conflict type is kept. A later object for the same node is
		// dropped, so status changes made on it do not reach the report.
		if(!alreadyExists(conflictsWithSameType, conflict)) {
			conflictsWithSameType.add(conflict);
			// Put back only when something was added, so no type ever maps to an empty list.
			mergeConflicts.put(conflictType, conflictsWithSameType);
		}	
	}
	
	/**
	 * Checks if conflict already exists in list of conflicts and return true if so 
	 */
	private boolean alreadyExists(ArrayList<MergePolicyConflictData> conflicts, MergePolicyConflictData conflictToCheck) {
		for(MergePolicyConflictData conf:conflicts) {
			// Duplicates are decided by node equality alone, not by status or fix type.
			if(conf.getNode().equals(conflictToCheck.getNode())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Return a union list of all conflicts
	 */
	public List<MergePolicyConflictData> getAllConflicts() {
		// A new list on each call, so changing it does not change the report.
		ArrayList<MergePolicyConflictData> listOfConflicts = new ArrayList<MergePolicyConflictData>();
			
		Collection<ArrayList<MergePolicyConflictData>> listOfConflictLists = mergeConflicts.values();
		for (Iterator<ArrayList<MergePolicyConflictData>> iterator = listOfConflictLists.iterator(); iterator.hasNext();) {
			ArrayList<MergePolicyConflictData> conflictsWithSameType = iterator.next();
			listOfConflicts.addAll(conflictsWithSameType);
		}
		return listOfConflicts;
	}
	
	/**
	 * Returns true if all policy actions were applied. False otherwise
	 * @return true if all policy actions were applied. False otherwise.
	 */
	public boolean allConflictsResolved() {
		return m_allConflictsResolved;
	} 
	
	public void setAllConflictsResolved(boolean allConflictsResolved) {
		this.m_allConflictsResolved = allConflictsResolved;
	} 
	
	/**
	 * Return the conflicts for conflict type (errorName)
	 * @param errorName
	 */
	public List<MergePolicyConflictData> getConflicts(String errorName) {
		if(mergeConflicts.containsKey(errorName)) {
			// Returns the stored list itself, so changes to it alter the report. An unknown type
			// gives null, not an empty list.
			return mergeConflicts.get(errorName);
		}
		return null;
	}
	
	/**
	 * Return a group of conflicts with status input.
	 * @param status
	 * @return List of conflicts with input status 
	 */
	private List<MergePolicyConflictData> getConflicts(MergePolicyStatus status) {

		ArrayList<MergePolicyConflictData> listOfConflicts = new ArrayList<MergePolicyConflictData>();
		
		Collection<ArrayList<MergePolicyConflictData>> listOfConflictLists = mergeConflicts.values();
		for (Iterator<ArrayList<MergePolicyConflictData>> iterator = listOfConflictLists.iterator(); iterator.hasNext();) {
			ArrayList<MergePolicyConflictData> conflictsWithSameType = iterator.next();
			for(MergePolicyConflictData conflict:conflictsWithSameType) {
				// Identity comparison works because MergePolicyStatus instances are created only
				// inside their own class.
				if(conflict.getStatus() == status) {
					listOfConflicts.add(conflict);
				}
			}
		}
		return listOfConflicts;
	}
	
	private List<MergePolicyConflictData> getFailedConflicts() {
		return getConflicts(MergePolicyStatus.FAILED);
	}
	
	public List<MergePolicyConflictData> getNotAppliedConflicts() {
		return getConflicts(MergePolicyStatus.NOT_APPLIED);
	}
	
	public List<MergePolicyConflictData> getDefaultAppliedConflicts() {
		return getConflicts(MergePolicyStatus.APPLIED_DEFAULT);
	}
	
	public List<MergePolicyConflictData> getCustomAppliedConflicts() {
		return getConflicts(MergePolicyStatus.APPLIED_CUSTOMIZED);
	}
	
	/**
	 * MergePolicyConflictData data class, holds the information of how the policy action was applied.
	 */
	public class MergePolicyConflictData {
		
		/**
		 * The node identifies this entry when the report checks for duplicates.
		 */
		private MutableNode m_node;
		private MergePolicyStatus m_status;
		private String m_conflictType;
		private String m_fixType;
		private String m_failCause;
		
		/**
		 * Constructor
		 * @param node
		 * @param conflictType
		 * @param fixType
		 * @param status
		 */
		public MergePolicyConflictData(MutableNode node, String conflictType, String fixType, MergePolicyStatus status){
			m_node = node;
			m_status = status;
			m_conflictType = conflictType;
			// The failure cause stays null until setFailCause is called.
			m_fixType = fixType;
		}
		
		public MutableNode getNode() {
			return m_node;
		}
		
		public MergePolicyStatus getStatus() {
			return m_status;
		}
		
		public String getConflictType() {
			return m_conflictType;
		}
		
		/*
		 * Returns the fix type merge policy taken for that conflict.
		 */
		public String getFixType() {
			return m_fixType;
		}
		
		public String getFailureCause() {
			return m_failCause;
		}
		
		public void setNode(MutableNode node) {
			m_node = node;
		}
		
		public void setStatus(MergePolicyStatus status) {
			m_status = status;
		}
		
		public void setConflictType(String conflictType) {
			m_conflictType = conflictType;
		}
		
		public void setFixType(String fixType) {
			m_fixType = fixType;
		}
		
		public void setFailCause(String failCause) {
			m_failCause = failCause;
		}
		
	}

	/**
	 * Strongly typed enums to Indicate how the policy actions are applied.
	 * The possible values are in
	 * {@link MergePolicyStatus}
	 */
	public static class MergePolicyStatus {
		
		public static MergePolicyStatus FAILED = new MergePolicyStatus("FAILED");
		/**
		 * getOrderType returns "DEFAULT" for this constant, not the field name.
		 */
		public static MergePolicyStatus APPLIED_DEFAULT = new MergePolicyStatus("DEFAULT");
		public static MergePolicyStatus APPLIED_CUSTOMIZED = new MergePolicyStatus("CUSTOMIZED");
		public static MergePolicyStatus NOT_APPLIED = new MergePolicyStatus("NOT_APPLIED");

		private String m_orderType;
		/**
		 * A private constructor keeps the set of statuses closed to the four constants above.
		 */
		private MergePolicyStatus(String orderType){
			m_orderType = orderType;
		}
		
		/**
		 * Get the policy status as string
		 * @return m_orderType
		 */
		public String getOrderType(){
			return m_orderType;
		}

	}

}
