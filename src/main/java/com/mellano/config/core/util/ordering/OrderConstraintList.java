package com.mellano.config.core.util.ordering;

import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.ExpandedNodeImpl;
import com.mellano.config.core.util.logging.ConfigLogManager;
import com.mellano.config.core.util.logging.IConfigLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The order constraints of a node or tree of nodes
 */
public class OrderConstraintList {
	/**
	 * Null whenever there are no constraints. remove() resets it to null when the last one goes,
	 * so hasConstraints() means non-empty.
	 */
	ArrayList<OrderConstraint> m_constraints;

	private IConfigLogger logger = ConfigLogManager.getInstance().getLogger(getClass().getName());
	
	/**
	 * defines the post relation between operand 1 and operand 2 "a post b" means that a source appears after b source
	 * @param operand1 - source node
	 * @param operand2 - source node for post
	 */
	private void addPostConstraintRaw(String operand1,String operand2){
		addConstraintRaw(OrderType.POST,operand1,operand2);
	}
	
	/**
	 * defines the pre relation between operand 1 and operand 2 "a pre b" means that a source appears before b source
	 * @param operand1
	 * @param operand2
	 */
	
	private void addPreConstraintRaw(String operand1,String operand2){
		addConstraintRaw(OrderType.PRE,operand1,operand2);
	}
	public void addConstraintRaw(OrderType orderType,String operand1,String operand2){
		addConstraintRaw(new OrderConstraint(orderType, operand1, operand2));
	}
	

	
	/**
	 * adds raw constraint to the list
	 * WARNING!!!!!
	 * this method does not do any validation and does not check parent dependences - this is done in addConstraint vs parent node.
	 * @param constraint
	 */
		
	void addConstraintRaw(OrderConstraint constraint){
		// Created lazily, because null stands for an empty list.
		if (m_constraints==null)
			m_constraints = new ArrayList<OrderConstraint>();
		m_constraints.add(constraint);
	}
	
	/**
	 * replaces oldConstraint with newConstraints, maintains order.
	 * @param oldConstraint
	 * @param newConstraints
	 * @return boolean is succeded?
	 */
	boolean replaceConstraint(OrderConstraint oldConstraint, List<OrderConstraint> newConstraints){
		if (m_constraints == null)
			return false;

		// indexOf uses equals, which OrderConstraint does not override, so only the same object is
		// found.
		int index = m_constraints.indexOf(oldConstraint);
		if (index == -1)
			return false;

		m_constraints.remove(index);
		// The new constraints go into the freed slot in order: [p, old, q] with [n1, n2] gives [p,
		// n1, n2, q].
		m_constraints.addAll(index, newConstraints);
		return true;
	}
	/**
	 * Returns the constraints of this list
	 * @return list of constraints, empty if there are none
	 */
	
	public List<OrderConstraint> getConstraints(){
		// The empty result is immutable. Otherwise the live list is returned, and changes to it
		// affect this object.
		if (m_constraints==null)
			return Collections.EMPTY_LIST;
		return m_constraints;
	}
	
	public class OrderConstraint{
		String m_operand1;
		String m_operand2;
		OrderType m_relation;
		
		/**
		 * Constructor
		 * @param relation
		 * @param operand1
		 * @param operand2
		 */
		public OrderConstraint(OrderType relation,String operand1,String operand2){
			m_operand1 = operand1;
			m_operand2 = operand2;
			m_relation = relation;

		}
		
		
		
		/**
		 * @return the m_operand1
		 */
		public String getFirstOperand() {
			return m_operand1;
		}
		/**
		 * @return the m_operand2
		 */
		public String getSecondOperand() {
			return m_operand2;
		}

		/**
		 * @return the relation
		 */
		public OrderType getOrderType() {
			return m_relation;
		}
		/**
		 * Returns the constraint in format operand1 relation operand2, e.g. 1@BillGroup post 2@BillGroup
		 */
		public String toString(){
			return m_operand1+" "+m_relation.getOrderType().toString() + " " + m_operand2;
		}

		public boolean isPreConstraint() {
			return m_relation.equals(OrderType.PRE);
		}
		
		public boolean isPostConstraint() {
			return m_relation.equals(OrderType.POST);
		}
		
		public void setFirstOperand(String operand1){
			m_operand1 = operand1;

		}
		public void setSecondOperand(String operand2){
			m_operand2 = operand2;

		}
		
		public void setRelation(OrderType orderType){
			m_relation = orderType;

		}
	}
	
	public boolean hasConstraints(){
		return m_constraints!=null;
	}

	/**
	 * The string passed holds constraints separated by ';', each in format operand1 relation operand2, e.g. 1@BillGroup post 2@BillGroup
	 * @param constraintsString
	 */
	public void readFromString(String constraintsString) throws ConfigException{
		
		// String.split drops trailing empty pieces, so "x post y;" is accepted. An empty input or
		// ";;" yields an empty piece that fails the three-token check.
		String[] constraints = constraintsString.split(";");
		
		for (String cons:constraints)
			loadConstraint(cons);
	}

	private void loadConstraint(String cons) throws ConfigException {
		// Tokens must be separated by exactly one space. Leading, trailing or doubled spaces
		// change the count and are rejected.
		String [] tokens =cons.split(" ");
		if (tokens.length!=3){
			String message = logger.format("config_OrderConstraintNotValid",cons);
			throw new ConfigException(message);
		}
			
		String operand1 = tokens[0];
		String relation = tokens[1];
		String operand2 = tokens[2];
		
		// Relations are case-sensitive, and only "post" or "pre" are accepted; "none" is rejected.
		if (relation.equals("post"))
			addPostConstraintRaw(operand1, operand2);
		else if (relation.equals("pre"))
			addPreConstraintRaw( operand1, operand2);
		else{
			String message = logger.format("config_OrderConstraintRelationNotValid",cons);
			throw new ConfigException(message);
		}
	}
	
	/**
	 * Returns the constraints whose first operand is the given source node
	 * @param sourceNode
	 * @return
	 */
	public List<OrderConstraint> getNodeConstraints (String sourceNode){
		ArrayList<OrderConstraint> relatedConstraints = new ArrayList<OrderConstraint>();
		
		for (OrderConstraint cons:getConstraints()){
			if (cons.getFirstOperand().equals(sourceNode))
				relatedConstraints.add(cons);
		}
		
		return relatedConstraints;
	}


	public List<OrderConstraint> getNodeDependantConstraints(String sourceNode) {
		ArrayList<OrderConstraint> relatedConstraints = new ArrayList<OrderConstraint>();
		for (OrderConstraint cons:getConstraints()){
			if (cons.getSecondOperand().equals(sourceNode))
				relatedConstraints.add(cons);
		}
		return relatedConstraints;
	}

	/**
	 * The constructor is private, so these three are the only instances and are compared by
	 * identity.
	 */
	public static class OrderType {
		public static OrderType PRE = new OrderType("pre");
		public static OrderType POST = new OrderType("post");
		public static OrderType NONE = new OrderType("none");

		private String m_orderType;
		
		private OrderType(String orderType){
			m_orderType = orderType;
		}
		public String getOrderType(){
			return m_orderType;
		}
	}

	/**
	 * add order constraint under the given parent. The new constraint might cause other constraints to be adjusted as well.
	 * @param orderType
	 * @param operand1
	 * @param operand2
	 * @param parent
	 * @return the new constraint
	 * @throws ConfigException 
	 */
	public OrderConstraint addConstraint(OrderType orderType, String operand1,String operand2, ExpandedNodeImpl parent) throws ConfigException{
		OrderConstraint newConstraint = new OrderConstraint(orderType, operand1,operand2);
		return addConstraint(parent, newConstraint);
	}
	
	/**
	 * Nodes that depend on the parent are adjusted first, each using its own children for sibling
	 * lookups; then this list is cascaded against the parent. Any relation other than POST goes to
	 * the PRE cascaders. The returned object is not in the list when the commit was skipped or
	 * when it was split into new constraints.
	 */
	private OrderConstraint addConstraint(ExpandedNodeImpl parent, OrderConstraint newConstraint) throws ConfigException {
		for (Object parentDependantObject : parent.getDependenceMap().getDependentNodes(parent)){
			ExpandedNodeImpl parentDependant = (ExpandedNodeImpl)parentDependantObject;
			ConstraintCascader orderMinimizer;
			if (newConstraint.getOrderType()==OrderType.POST)
				orderMinimizer = new DependenciesConstrainCascaderOnPost(newConstraint, this, parentDependant);
			else
				orderMinimizer = new DependenciesConstrainCascaderOnPre(newConstraint, this, parentDependant);

			List <OrderConstraint> parentDependantConstraints = parentDependant.getOrderConstraints().getConstraints();
			cascadeConstraints(orderMinimizer, parentDependantConstraints);

			
		}
		ConstraintCascader orderMinimizer;
		if (newConstraint.getOrderType()==OrderType.POST)
			orderMinimizer = new ConstraintCascaderOnPostConstraint(newConstraint, this, parent);
		else
			orderMinimizer = new ConstraintCascaderOnPreConstraint(newConstraint, this, parent);
		
		cascadeConstraints(orderMinimizer, m_constraints);
		
		return newConstraint;
	}
	
	private void cascadeConstraints(ConstraintCascader orderMinimizer, List<OrderConstraint> constraintList) throws ConfigException {
		if (constraintList!=null)
			for (int i=constraintList.size()-1;i>=0;i--) {
				OrderConstraint cons = constraintList.get(i);
				if (orderMinimizer.isCpostA(cons)) orderMinimizer.cPostA(cons);
				else if (orderMinimizer.isBpostC(cons)) orderMinimizer.bPostC(cons);
				else if (orderMinimizer.isApostC(cons)) orderMinimizer.aPostC(cons);
				else if (orderMinimizer.isCpostB(cons)) orderMinimizer.cPostB(cons);
				else if (orderMinimizer.isCpreA(cons)) orderMinimizer.cPreA(cons);
				else if (orderMinimizer.isBpreC(cons)) orderMinimizer.bPreC(cons);
				else if (orderMinimizer.isApreC(cons)) orderMinimizer.aPreC(cons);
				else if (orderMinimizer.isCpreB(cons)) orderMinimizer.cPreB(cons);	
			}
		
		// Runs even when the list is null, so the first constraint still gets added.
		orderMinimizer.commitConstraint();
	}
	
	
	public void remove(OrderConstraint constraint){
		if (m_constraints == null)
			return;
		m_constraints.remove(constraint);
		// Keeps null meaning empty.
		if (m_constraints.size()==0)
			m_constraints = null;
	}


	public void clear() {
		m_constraints = null;
	}
	
	public void updateConstraintsOnRemove (ExpandedNodeImpl removedNode) throws ConfigException{
		// Constraints of the removed node are deleted, and constraints referring to it are moved
		// to a neighbouring sibling.
		ConstraintCascaderOnRemove cascader = new ConstraintCascaderOnRemove(removedNode, this);
		cascadeConstraints(cascader, getConstraints());
	}

}
