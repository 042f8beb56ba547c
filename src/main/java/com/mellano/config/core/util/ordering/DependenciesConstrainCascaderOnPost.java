/*
 * Dependency cascader for a new "A post B". Only an existing "C post B" is recorded, in postCons,
 * and the inherited commit turns it into "C post A", so C follows A and A follows B. The other B
 * hooks ignore their constraint.
 */
package com.mellano.config.core.util.ordering;

import com.mellano.config.core.model.ExpandedNodeImpl;
import com.mellano.config.core.util.ordering.OrderConstraintList.OrderConstraint;

import java.util.ArrayList;

public class DependenciesConstrainCascaderOnPost extends DependenciesConstrainCascader {
	boolean skipConstraints = false;
	ArrayList<OrderConstraint> cPostAToHandle = new ArrayList<OrderConstraint>();
	ArrayList<OrderConstraint> cPreAToHandle = new ArrayList<OrderConstraint>();
	
	protected DependenciesConstrainCascaderOnPost(OrderConstraint newConstraint, OrderConstraintList constraints, ExpandedNodeImpl parentNode) {
		super(newConstraint, constraints, parentNode);
	}
	
	public void bPostC(OrderConstraint constraintToChange) {
	}

	public void cPostB(OrderConstraint constraintToChange) {
		postCons = constraintToChange;
	}

	public void bPreC(OrderConstraint constraintToChange) {
	}
	
	public void cPreB(OrderConstraint constraintToChange) {
	}

}
