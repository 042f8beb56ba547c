/*
 * Commits a new "A pre B" constraint by rewriting one existing constraint around B into the chain
 * C, A, B. bPostC keeps a "B post C" in postCons and cPreB keeps a "C pre B" in preCons.
 * commitConstraint rewrites postCons in place if present, else preCons, and otherwise appends the
 * new constraint; it does nothing when skipCommit is set.
 */
package com.mellano.config.core.util.ordering;

import com.mellano.config.core.model.ExpandedNodeImpl;
import com.mellano.config.core.util.ordering.OrderConstraintList.OrderConstraint;
import com.mellano.config.core.util.ordering.OrderConstraintList.OrderType;

import java.util.ArrayList;

public class ConstraintCascaderOnPreConstraint extends ConstraintCascader {
	protected ConstraintCascaderOnPreConstraint(OrderConstraint newConstraint, OrderConstraintList constraints, ExpandedNodeImpl parentNode) {
		super(newConstraint, constraints, parentNode);
	}

	public void bPostC(OrderConstraint constraintToChange) {
		postCons = constraintToChange;
	}

	public void cPostB(OrderConstraint constraintToChange) {
	}

	public void bPreC(OrderConstraint constraintToChange) {
	}

	public void cPreB(OrderConstraint constraintToChange) {
		preCons = constraintToChange;
	}

	public void commitConstraint() {
		if (skipCommit)
			return;

		if (postCons != null) {
			//replace the existing post constraint by two post constraints
			ArrayList<OrderConstraint> newConstraints = new ArrayList<OrderConstraint>();

			// B post C becomes A post C and B post A, ordering C, A, B; the new constraint object
			// itself is not stored in this branch.
			newConstraints.add(m_constraints.new OrderConstraint(OrderType.POST, m_newConstraint.getFirstOperand(), postCons.getSecondOperand()));
			newConstraints.add(m_constraints.new OrderConstraint(OrderType.POST, m_newConstraint.getSecondOperand(), m_newConstraint.getFirstOperand()));

			m_constraints.replaceConstraint(postCons, newConstraints);

		} else if (preCons != null) {
			//replace the existing pre constraint by the new one and a pre constraint on its first operand
			ArrayList<OrderConstraint> newConstraints = new ArrayList<OrderConstraint>();

			// C pre B becomes A pre B and C pre A, again C, A, B, at the old constraint's
			// position.
			newConstraints.add(m_newConstraint);
			newConstraints.add(m_constraints.new OrderConstraint(OrderType.PRE, preCons.getFirstOperand(), m_newConstraint.getFirstOperand()));

			m_constraints.replaceConstraint(preCons, newConstraints);

		} else {
			m_constraints.addConstraintRaw(m_newConstraint);
		}

	}

}
