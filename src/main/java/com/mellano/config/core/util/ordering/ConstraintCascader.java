/*
 * Rewrites an order constraint list for a new constraint "A relation B", where C is the far
 * operand of an existing constraint. The caller routes each existing constraint through the is*
 * predicates to one hook, then calls commitConstraint once. Subclasses handle B, usually by
 * keeping a constraint in postCons or preCons for commit. The A hooks here remove constraints that
 * start at A and move those that point at A to a sibling.
 */
package com.mellano.config.core.util.ordering;

import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.ExpandedNodeImpl;
import com.mellano.config.core.util.ordering.OrderConstraintList.OrderConstraint;
import com.mellano.config.core.util.ordering.OrderConstraintList.OrderType;

import java.util.List;

public abstract class ConstraintCascader {
	/**
	 * The constraint being added; in every predicate its first operand is A and its second is B.
	 */
	protected OrderConstraint m_newConstraint;
	protected OrderConstraintList m_constraints;
	/**
	 * Set when cPostA or cPreA drops a constraint for lack of a sibling; the commits of the post
	 * and pre constraint subclasses then return without adding anything.
	 */
	protected boolean skipCommit = false;
	/**
	 * Filled by subclass B hooks during a backward scan, so the constraint kept is the matching
	 * one nearest the start of the list.
	 */
	protected OrderConstraint postCons, preCons;
	private ExpandedNodeImpl m_parentNode;

	protected ConstraintCascader(OrderConstraint newConstraint, OrderConstraintList constraints, ExpandedNodeImpl parentNode){
		m_newConstraint = newConstraint;
		m_constraints = constraints;
		m_parentNode = parentNode;
	}	
	
	public abstract void bPostC (OrderConstraint constraintToChange);

	public abstract void cPostB (OrderConstraint constraintToChange);

	public void aPostC(OrderConstraint constraintToChange) {
		m_constraints.remove(constraintToChange);
	}

	/**
	 * Handles "C post A": C is re-anchored after the sibling just before A, or else before the
	 * sibling two after A. Example: children [X, A, Y] give C post X; [A, Y, Z] give C pre Z; [A,
	 * Y] give neither, so the constraint is removed.
	 */
	public void cPostA(OrderConstraint constraintToChange) throws ConfigException {
		String sourceName = constraintToChange.getSecondOperand();
		ExpandedNodeImpl currentNode = getNodeBySourceName(sourceName);

		List<ExpandedNodeImpl> children = m_parentNode.getAllChildren();

		int index = children.indexOf(currentNode);

		if (index > 0) {
			constraintToChange.setSecondOperand(children.get(index - 1).getSourceName());
		} else if (index < children.size() - 2) {
			//no previous sibling: apply pre the sibling after next instead.
			constraintToChange.setSecondOperand(children.get(index + 2).getSourceName());
			constraintToChange.setRelation(OrderType.PRE);
		} else {
			//no sibling to move the constraint to, so it is dropped.
			m_constraints.remove(constraintToChange);
			skipCommit = true;
		}
	}
		
	public abstract void bPreC(OrderConstraint constraintToChange);

	public abstract void cPreB(OrderConstraint constraintToChange);

	public void aPreC(OrderConstraint constraintToChange) {
		m_constraints.remove(constraintToChange);
	}

	/**
	 * Mirror for "C pre A": children [X, A, Y] give C pre Y; [X, Y, A] give C post X; [Y, A]
	 * remove the constraint.
	 */
	public void cPreA(OrderConstraint constraintToChange) throws ConfigException {
		String sourceName = constraintToChange.getSecondOperand();
		ExpandedNodeImpl currentNode = getNodeBySourceName(sourceName);

		List<ExpandedNodeImpl> children = m_parentNode.getAllChildren();

		int index = children.indexOf(currentNode);

		if (index < children.size() - 1) {
			constraintToChange.setSecondOperand(children.get(index + 1).getSourceName());
		} else if (index > 1) {
			//no next sibling: apply post the sibling before previous instead.
			constraintToChange.setSecondOperand(children.get(index - 2).getSourceName());
			constraintToChange.setRelation(OrderType.POST);
		} else {
			//no sibling to move the constraint to, so it is dropped.
			m_constraints.remove(constraintToChange);
			skipCommit = true;
		}
	}

	/**
	 * Splits at the first '@', so "item@7" looks for a child named "item" whose override ID or ID
	 * is "7"; the last match wins, and null comes back when none matches. A name without '@' goes
	 * to getChildNode.
	 */
	private ExpandedNodeImpl getNodeBySourceName(String sourceName) throws ConfigException {
		ExpandedNodeImpl currentNode = null;

		int index = sourceName.indexOf("@");

		if (index == -1)
			currentNode = (ExpandedNodeImpl) m_parentNode.getChildNode(sourceName);
		else {
			String name = sourceName.substring(0, index);
			String id = sourceName.substring(index + 1);
			List<ExpandedNodeImpl> childrenWithSameName = m_parentNode.getAllChildren(name);

			for (ExpandedNodeImpl child : childrenWithSameName) {
				if (id.equals(child.getOverrideID()) || id.equals(child.getID())) {
					currentNode = child;
				}
			}

		}
		return currentNode;
	}

	public abstract void commitConstraint() throws ConfigException;

	public boolean isCpostA(OrderConstraint constraintToCheck) {
		return constraintToCheck.getSecondOperand().equals(m_newConstraint.getFirstOperand()) && constraintToCheck.getOrderType().equals(OrderType.POST);
	}

	public boolean isApostC(OrderConstraint constraintToCheck) {
		return constraintToCheck.getFirstOperand().equals(m_newConstraint.getFirstOperand()) && constraintToCheck.getOrderType().equals(OrderType.POST);
	}

	public boolean isCpreA(OrderConstraint constraintToCheck) {
		return constraintToCheck.getSecondOperand().equals(m_newConstraint.getFirstOperand()) && constraintToCheck.getOrderType().equals(OrderType.PRE);
	}

	public boolean isApreC(OrderConstraint constraintToCheck) {
		return constraintToCheck.getFirstOperand().equals(m_newConstraint.getFirstOperand()) && constraintToCheck.getOrderType().equals(OrderType.PRE);
	}

	/**
	 * These four compare against B, so they cannot match when B is null, as on node removal.
	 */
	public boolean isCpostB(OrderConstraint constraintToCheck) {
		return constraintToCheck.getSecondOperand().equals(m_newConstraint.getSecondOperand()) && constraintToCheck.getOrderType().equals(OrderType.POST);
	}

	public boolean isBpostC(OrderConstraint constraintToCheck) {
		return constraintToCheck.getFirstOperand().equals(m_newConstraint.getSecondOperand()) && constraintToCheck.getOrderType().equals(OrderType.POST);
	}

	public boolean isCpreB(OrderConstraint constraintToCheck) {
		return constraintToCheck.getSecondOperand().equals(m_newConstraint.getSecondOperand()) && constraintToCheck.getOrderType().equals(OrderType.PRE);
	}

	public boolean isBpreC(OrderConstraint constraintToCheck) {
		return constraintToCheck.getFirstOperand().equals(m_newConstraint.getSecondOperand()) && constraintToCheck.getOrderType().equals(OrderType.PRE);
	}

}
