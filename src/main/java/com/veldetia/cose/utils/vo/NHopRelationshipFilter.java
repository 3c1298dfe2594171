package com.veldetia.cose.utils.vo;

import com.veldetia.cose.model.DomainObject;
import com.veldetia.cose.session.RelationshipHopType;
import com.veldetia.ria.server.api.annotations.FlexEntity;

/**
 * The filter on the n hop relationship field.
 * 
 */
@FlexEntity
public class NHopRelationshipFilter extends RelationshipFilter {
	/**
	 * Exactly one target is set: the class name or the instance, depending on the constructor. The
	 * other stays null, and neither has a setter.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Number of hops to the expected relationship. The default value is 1.
	 */
	public int hops = 1;

	/**
	 * The relationship hop direction. Default value is {@link RelationshipHopType#BOTH}.
	 */
	private RelationshipHopType hopType = RelationshipHopType.BOTH;
	
	/**
	 * a boolean value which is true if the traversal can occur using the same relationship.
	 */
	private boolean isAllowTraversalViaSameRelation = false;
	
	/**
	 * The numbers of one type of relationship.
	 */
	private int repetitionLength = 1;

	/**
	 * The numbers of similar relationship.
	 */
	private int recursionLength = 1;

	/**
	 * The class name of the items which are expected as result.
	 */
	private String targetClass;

	/**
	 * The instance which is expected as result.
	 */
	private DomainObject targetInstance;
	
	/**
	 * Constructor of the n hop relationship filter using a target class.
	 */
	public NHopRelationshipFilter(String targetClass) {
		// All other settings keep their defaults: 1 hop, BOTH, lengths 1, targetInstance null.
		this.targetClass = targetClass;
	}
	/**
	 * Constructor of the n hop relationship filter using a target instance.
	 */
	public NHopRelationshipFilter(DomainObject targetInstance) {
		// All other settings keep their defaults: 1 hop, BOTH, lengths 1, targetClass null.
		this.targetInstance = targetInstance;
	}
	
	/**
	 * Constructor of n hop relationship filter with default filter values.
	 * @param hops Number of hops to the expected relationship
	 * @param hopType The relationship hop type. Value values are; INCOMING, OUTGOING and BOTH.
	 * @param targetClass The class name of the items which are expected as result.
	 */
	public NHopRelationshipFilter(int hops, RelationshipHopType hopType, String targetClass) {
		// Sets the target first through the one-argument constructor, then overwrites hops and
		// direction.
		this(targetClass);
		this.hops = hops;
		this.hopType = hopType;
	}
	
	/**
	 * Constructor of n hop relationship filter using a selected target instance.
	 * @param hops Number of hops to the expected relationship
	 * @param hopType The relationship hop type. Value values are; INCOMING, OUTGOING and BOTH.
	 * @param targetInstance The instance which is expected as result.
	 */
	public NHopRelationshipFilter(int hops, RelationshipHopType hopType, DomainObject targetInstance) {
		this(targetInstance);
		this.hops = hops;
		this.hopType = hopType;
	}
	
	/**
	 * Constructor of n hop relationship filter using the given parameters.
	 * @param hops Number of hops to the expected relationship. 
	 * @param hopType The relationship hop type. Value values are; INCOMING, OUTGOING and BOTH.
	 * @param targetClass The class name of the items which are expected as result.
	 * @param repetitionLength The numbers of one type of relationship.
	 * @param recursionLength The numbers of similar relationship
	 */
	public NHopRelationshipFilter(int hops, RelationshipHopType hopType, String targetClass, int repetitionLength, int recursionLength) {
		// Builds through the three-argument constructor, then sets the lengths through the
		// setters, so a change in those setters applies here too.
		this(hops, hopType, targetClass);
		setRepetitionLength(repetitionLength);
		setRecursionLength(recursionLength);
	}
	
	/**
	 * Constructor of n hop relationship filter using a selected target instance and the given parameters.
	 * @param hops Number of hops to the expected relationship
	 * @param hopType The relationship hop type. Value values are; INCOMING, OUTGOING and BOTH.
	 * @param targetInstance The instance which is expected as result.
	 * @param repetitionLength The numbers of one type of relationship.
	 * @param recursionLength The numbers of similar relationship
	 */
	public NHopRelationshipFilter(int hops, RelationshipHopType hopType, DomainObject targetInstance, int repetitionLength, int recursionLength) {
		// Same order as the class-name variant: target, then hops and direction, then lengths.
		this(hops, hopType, targetInstance);
		setRepetitionLength(repetitionLength);
		setRecursionLength(recursionLength);
	}

	/**
	 * Returns number of hops to the expected relationship.
	 * @return Number of hops to the expected relationship.
	 */
	public int getHops() {
		return hops;
	}

	/**
	 * Set number of hops to the expected relationship.
	 * @param hops Number of hops to the expected relationship.
	 */
	public void setHops(int hops) {
		this.hops = hops;
	}

	/**
	 * Return the hop direction.
	 * @return The hop direction of the filter.
	 */
	public RelationshipHopType getHopType() {
		return hopType;
	}

	/**
	 * Set the hop direction. The value can be INCOMING, OUTGOING or BOTH.
	 * @param hopType The hop direction.
	 */
	public void setHopType(RelationshipHopType hopType) {
		this.hopType = hopType;
	}

	public String getTargetClass() {
		return targetClass;
	}

	public DomainObject getTargetInstance() {
		return targetInstance;
	}

	public boolean isAllowTraversalViaSameRelation() {
		return isAllowTraversalViaSameRelation;
	}

	public void setAllowTraversalViaSameRelation(boolean isAllowTraversalViaSameRelation) {
		this.isAllowTraversalViaSameRelation = isAllowTraversalViaSameRelation;
	}

	public int getRepetitionLength() {
		return repetitionLength;
	}

	public void setRepetitionLength(int repetitionLength) {
		this.repetitionLength = repetitionLength;
	}

	public int getRecursionLength() {
		return recursionLength;
	}

	public void setRecursionLength(int recursionLength) {
		this.recursionLength = recursionLength;
	}
	
	
}
