/*
 * Commits a new "A post B" constraint by rewriting one existing constraint around B into the chain
 * B, A, C. The hooks keep an existing "C post B" in postCons and a "B pre C" in preCons.
 * commitConstraint rewrites postCons in place if present, else preCons, and otherwise appends the
 * new constraint; it does nothing when skipCommit is set.
 */
package com.mellano.config.core.util.ordering;

import com.mellano.config.core.model.ExpandedNodeImpl;
import com.mellano.config.core.util.ordering.OrderConstraintList.OrderConstraint;
import com.mellano.config.core.util.ordering.OrderConstraintList.OrderType;

import java.util.ArrayList;

public class ConstraintCascaderOnPostConstraint extends ConstraintCascader {
	protected ConstraintCascaderOnPostConstraint(OrderConstraint newConstraint, OrderConstraintList constraints, ExpandedNodeImpl parentNode) {
		super(newConstraint, constraints, parentNode);
	}

	public void bPostC(OrderConstraint constraintToChange) {
	}

	public void cPostB(OrderConstraint constraintToChange) {
		postCons = constraintToChange;
	}

	public void bPreC(OrderConstraint constraintToChange) {
		preCons = constraintToChange;
	}

	public void cPreB(OrderConstraint constraintToChange) {
	}

	public void commitConstraint() {
		if (skipCommit)
			return;

		if (postCons != null) {
			//replace the existing post constraint by the new one and a post constraint on its first operand
			ArrayList<OrderConstraint> newConstraints = new ArrayList<OrderConstraint>();

			// Replacing C post B with A post B and C post A orders B, then A, then C, at the old
			// constraint's position.
			newConstraints.add(m_newConstraint);
			newConstraints.add(m_constraints.new OrderConstraint(OrderType.POST, postCons.getFirstOperand(), m_newConstraint.getFirstOperand()));

			m_constraints.replaceConstraint(postCons, newConstraints);

		} else if (preCons != null) {
			//replace the existing pre constraint by two pre constraints
			ArrayList<OrderConstraint> newConstraints = new ArrayList<OrderConstraint>();

			// B pre C becomes A pre C and B pre A, again B, A, C; the new constraint object itself
			// is not stored in this branch.
			newConstraints.add(m_constraints.new OrderConstraint(OrderType.PRE, m_newConstraint.getFirstOperand(), preCons.getSecondOperand()));
			newConstraints.add(m_constraints.new OrderConstraint(OrderType.PRE, m_newConstraint.getSecondOperand(), m_newConstraint.getFirstOperand()));

			m_constraints.replaceConstraint(preCons, newConstraints);

		} else {
			m_constraints.addConstraintRaw(m_newConstraint);
		}

	}

}
