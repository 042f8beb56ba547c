/*
 * Applies a new constraint against the constraint list of a node passed as parent. The "C post A"
 * and "C pre A" hooks only queue their constraint, and any "A post C" or "A pre C" sets
 * skipConstraints. commitConstraint therefore either does nothing or, after the whole scan, moves
 * the queued constraints with the inherited sibling logic and points postCons or preCons at A.
 */
package com.mellano.config.core.util.ordering;

import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.ExpandedNodeImpl;
import com.mellano.config.core.util.ordering.OrderConstraintList.OrderConstraint;

import java.util.ArrayList;

public abstract class DependenciesConstrainCascader extends ConstraintCascader{
	boolean skipConstraints = false;
	ArrayList<OrderConstraint> cPostAToHandle = new ArrayList<OrderConstraint>();
	ArrayList<OrderConstraint> cPreAToHandle = new ArrayList<OrderConstraint>(); 
	
	protected DependenciesConstrainCascader(OrderConstraint newConstraint, OrderConstraintList constraints, ExpandedNodeImpl parentNode) {
		super(newConstraint, constraints, parentNode);	
	}
	
	public void cPostA(OrderConstraint constraintToChange) {
		cPostAToHandle.add(constraintToChange);
	}

	public void aPostC(OrderConstraint constraintToChange) {
		skipConstraints = true;		
	}

	public void aPreC(OrderConstraint constraintToChange) {
		skipConstraints = true;		
	}

	public void cPreA(OrderConstraint constraintToChange) {
		cPreAToHandle.add(constraintToChange);		
	}
	
	public void commitConstraint() throws ConfigException {
		if (skipConstraints)
			return;

		for(OrderConstraint cons: cPostAToHandle){
			super.cPostA(cons);
		}
		
		for(OrderConstraint cons: cPreAToHandle){
			super.cPreA(cons);
		}

		// Runs even if a queued constraint was dropped and skipCommit was set.
		if (postCons != null) {
			postCons.setSecondOperand(m_newConstraint.getFirstOperand());

		} else if (preCons != null) {
			preCons.setSecondOperand(m_newConstraint.getFirstOperand());

		}

	}
	

}
