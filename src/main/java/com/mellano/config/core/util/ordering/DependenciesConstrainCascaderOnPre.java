/*
 * Dependency cascader for a new "A pre B". Only an existing "C pre B" is recorded, in preCons, and
 * the inherited commit turns it into "C pre A", so C precedes A and A precedes B. The other B
 * hooks ignore their constraint.
 */
package com.mellano.config.core.util.ordering;

import com.mellano.config.core.model.ExpandedNodeImpl;
import com.mellano.config.core.util.ordering.OrderConstraintList.OrderConstraint;

import java.util.ArrayList;

public class DependenciesConstrainCascaderOnPre extends DependenciesConstrainCascader {
	boolean skipConstraints = false;
	ArrayList<OrderConstraint> cPostAToHandle = new ArrayList<OrderConstraint>();
	ArrayList<OrderConstraint> cPreAToHandle = new ArrayList<OrderConstraint>();

	protected DependenciesConstrainCascaderOnPre(OrderConstraint newConstraint, OrderConstraintList constraints, ExpandedNodeImpl parentNode) {
		super(newConstraint, constraints, parentNode);
	}
	
	public void bPostC(OrderConstraint constraintToChange) {
	}

	public void cPostB(OrderConstraint constraintToChange) {
	}

	public void bPreC(OrderConstraint constraintToChange) {
	}
	
	public void cPreB(OrderConstraint constraintToChange) {
		preCons = constraintToChange;
	}
	

}
