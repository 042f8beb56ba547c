/*
 * Updates constraints when a node is removed by posing as a constraint of type NONE whose first
 * operand is the node's source name and whose second is null, under the node's parent. Only the
 * inherited A hooks act: constraints starting at the node are removed, and those pointing at it
 * move to a neighbouring sibling. The B hooks and commit do nothing.
 */
package com.mellano.config.core.util.ordering;

import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.ExpandedNodeImpl;
import com.mellano.config.core.util.ordering.OrderConstraintList.OrderConstraint;
import com.mellano.config.core.util.ordering.OrderConstraintList.OrderType;

public class ConstraintCascaderOnRemove extends ConstraintCascader{
	
	protected ConstraintCascaderOnRemove(ExpandedNodeImpl nodeToRemove, OrderConstraintList constraints) throws ConfigException{
		super(constraints.new OrderConstraint(OrderType.NONE, nodeToRemove.getSourceName(), null), constraints,(ExpandedNodeImpl)nodeToRemove.getParent());
	}

	public void bPostC(OrderConstraint constraintToChange) {
		//nothing to do		
	}

	public void bPreC(OrderConstraint constraintToChange) {
		//nothing to do		
	}

	public void cPostB(OrderConstraint constraintToChange) {
		//nothing to do		
	}

	public void cPreB(OrderConstraint constraintToChange) {
		//nothing to do		
	}

	public void commitConstraint() throws ConfigException {
		//nothing to do		
	}

}
