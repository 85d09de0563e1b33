/*
 * Models a boolean filter tree: each node holds a list of clauses plus optional left and right
 * GroupedFilter subtrees, all joined by one AND or OR operator. serialize writes Clauses,
 * LeftGrouped, LogicFiltersOperators and RightGrouped in that order and recurses into the
 * subtrees. deserialize rebuilds the tree from nodes with those names, and toString renders it as
 * a parenthesised expression.
 */
package com.obrovio.data.services.entities;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * 
 * GroupedFilter Server/Client implementation
 * 
 */

public class GroupedFilter extends Serializable{
	
	ArrayList<Clause> mClauses;
	GroupedFilter mLeftGrouped;
	GroupedFilter mRightGrouped;	
	/**
	 * Defaults to AND. The constructor or the setter may replace it with null, which serialize
	 * writes as AND, but toString needs it non-null whenever it inserts a separator.
	 */
	LogicFiltersOperators mLogicFiltersOperators = LogicFiltersOperators.AND;

	public enum LogicFiltersOperators {
		AND, 
		OR;
	}

	/**
	 * Leaves the clause list null; addClause creates it on first use.
	 */
	public GroupedFilter() {}
	
	/**
	 * Constructor class.
	 * @param mClauses
	 * @param mLeftGrouped
	 * @param mRightGrouped
	 * @param mLogicFiltersOperators
	 */
	public GroupedFilter(ArrayList<Clause> mClauses, GroupedFilter mLeftGrouped,
			GroupedFilter mRightGrouped, LogicFiltersOperators mLogicFiltersOperators) {
		this.mClauses = mClauses;
		this.mLeftGrouped = mLeftGrouped;
		this.mRightGrouped = mRightGrouped;
		this.mLogicFiltersOperators = mLogicFiltersOperators;
	}

	public ArrayList<Clause> getClauses() {
		return mClauses;
	}

	public void setClauses(ArrayList<Clause> mClauses) {
		this.mClauses = mClauses;
	}

	public GroupedFilter getLeftGrouped() {
		return mLeftGrouped;
	}

	public void setLeftGrouped(GroupedFilter mLeftGrouped) {
		this.mLeftGrouped = mLeftGrouped;
	}

	public GroupedFilter getRightGrouped() {
		return mRightGrouped;
	}

	public void setRightGrouped(GroupedFilter mRightGrouped) {
		this.mRightGrouped = mRightGrouped;
	}

	public LogicFiltersOperators getLogicFiltersOperators() {
		return mLogicFiltersOperators;
	}

	public void setLogicFiltersOperators(LogicFiltersOperators mLogicFiltersOperators) {
		this.mLogicFiltersOperators = mLogicFiltersOperators;
	}
	
	public void addClause(Clause clause) {
		if(mClauses == null)
			mClauses = new ArrayList<Clause>();
		
		mClauses.add(clause);
	}
	
	@Override
	public void serialize(Serializer serializer, boolean named) {
		String prefix = (named) ? "GroupedFilter" : "";
		serializer.initData(prefix);
	    super.serialize(serializer, named);     

		serializer.addProperty("Clauses", null);
		if (mClauses != null)
			for (Clause clause : mClauses) {
				clause.serialize(serializer, true);
			}
		
		serializer.addProperty("LeftGrouped", null);
		if (mLeftGrouped != null)
			 mLeftGrouped.serialize(serializer, false);
		
		// A null operator is written as "AND", so it reads back as AND.
		serializer.addProperty("LogicFiltersOperators", mLogicFiltersOperators == null ? String.valueOf(LogicFiltersOperators.AND) : String.valueOf(mLogicFiltersOperators));
		
		serializer.addProperty("RightGrouped", null);
		if (mRightGrouped != null)
			 mRightGrouped .serialize(serializer, false);

		serializer.endData(named);
	}

	@Override
	public void deserialize(ArrayList<Serializer.SerializedNode> serializedNodes) {
		if (serializedNodes == null)
			return;
		
		for (Serializer.SerializedNode serializedNode : serializedNodes) {
			if (serializedNode.name.equals("Clauses")) {
				this.mClauses = new ArrayList<Clause>();
				if (serializedNode.list != null && serializedNode.list.size() > 0)
					for (Serializer.SerializedNode node : serializedNode.list) {
						Clause clause = new Clause();
						clause.deserialize(node.list);
						this.mClauses.add(clause);	
					}
			}
			else if (serializedNode.name.equals("LeftGrouped")) {
				// An empty or missing subtree node leaves that side at its previous value, which
				// is null for a new instance.
				if (serializedNode.list != null && serializedNode.list.size() > 0) {
					this.mLeftGrouped = new GroupedFilter();
					this.mLeftGrouped.deserialize(serializedNode.list);
			    }
			}
			else if (serializedNode.name.equals("RightGrouped")) {
				if (serializedNode.list != null && serializedNode.list.size() > 0) {
					this.mRightGrouped = new GroupedFilter();
					this.mRightGrouped.deserialize(serializedNode.list);
			    }
			}
			else if (serializedNode.name.equals("LogicFiltersOperators")) {
			    try {
			    	// Enum.valueOf throws for a null value or for any name other than exactly AND
			    	// or OR, and the catch then falls back to AND.
			    	mLogicFiltersOperators = Enum.valueOf(LogicFiltersOperators.class, serializedNode.value);
				} catch (Exception e) {
					mLogicFiltersOperators = LogicFiltersOperators.AND;
				}
			}
		} 
	}
	
	@Override
	public String toString() {
		StringBuilder clauseString = new StringBuilder();
		
		if(mClauses != null && mClauses.size() > 0) {
			clauseString.append("(");
			
			for(Clause c : mClauses) {
				// A length above 1 means something follows the opening parenthesis, so the
				// operator goes between clauses but not before the first: clauses c1 and c2 with
				// OR give "(c1 OR c2)".
				if(clauseString.length() > 1)
					clauseString.append(" ").append(mLogicFiltersOperators.name()).append(" ");
				clauseString.append(c.toString());
			}
			clauseString.append(")");
		}
		
		if(mLeftGrouped != null) {
			// Subtrees are appended after the clause group with the same operator and get no extra
			// parentheses of their own: with OR and a left subtree L the result is "(c1 OR c2) OR
			// L".
			if(clauseString.length() > 0)
				clauseString.append(" ").append(mLogicFiltersOperators.name()).append(" ");
			clauseString.append(mLeftGrouped.toString());
		}
		
		if(mRightGrouped != null) {
			if(clauseString.length() > 0)
				clauseString.append(" ").append(mLogicFiltersOperators.name()).append(" ");
			clauseString.append(mRightGrouped.toString());
		}
		return clauseString.toString();
	}


}
