package com.veldetia.cose.session;

import com.veldetia.cose.model.RelationCategory;
import com.veldetia.ria.server.api.annotations.FlexEnum;

/**
 * Session relationship hop type. Used in traversal methods to define which end of the relationship to traverse towards.  
 *
 */


@FlexEnum
public enum RelationshipHopType {	
	/**
	 * Traverse associations only
	 */
	ASSOCIATION,
	/**
	 * Traverse compositions only
	 */
	COMPOSITION,
	/**
	 * Traverse associations and compositions
	 */
	BOTH, 
	/**
	 * Traverse composition relationships only towards child objects
	 */
	COMPOSITION_PARENT_TO_CHILD, 
	/**
	 * Traverse composition relationships only towards parent objects
	 */
	COMPOSITION_CHILD_TO_PARENT;

	/**
	 * Helper method for translating to underlying RelationshipCategory
	 * 
	 * @param hopType
	 * @return RelationCategory[]->relationCategory, otherEndRelationCategory
	 */
	public static RelationCategory[] parseHopTypeToRelationCategory(RelationshipHopType hopType) {
		// Always a two-element array. Index 0 is the category to traverse and index 1 the category
		// at the other end. Either may be null.
		RelationCategory[] relationCategories = new RelationCategory[2];

		RelationCategory relationCategory = null;
		RelationCategory otherEndRelationCategory = null;
		// A null hop type yields [null, null].
		if (hopType != null) {
			switch (hopType) {
			case ASSOCIATION:
				relationCategory = RelationCategory.ASSOCIATION;
				break;
			case COMPOSITION:
				relationCategory = RelationCategory.COMPOSITION;
				break;
			// The two directional hops share index 0 and differ only at the other end: parent to
			// child gives [COMPOSITION, COMPOSITION], child to parent gives [COMPOSITION,
			// ASSOCIATION].
			case COMPOSITION_PARENT_TO_CHILD:
				relationCategory = RelationCategory.COMPOSITION;
				otherEndRelationCategory = RelationCategory.COMPOSITION;
				break;
			case COMPOSITION_CHILD_TO_PARENT:
				relationCategory = RelationCategory.COMPOSITION;
				otherEndRelationCategory = RelationCategory.ASSOCIATION;
				break;
			// BOTH lands here, so it yields [null, null], the same as a null hop type.
			default:
				relationCategory = null;
				break;
			}
		}
		relationCategories[0] = relationCategory;
		relationCategories[1] = otherEndRelationCategory;
		return relationCategories;
	}

}
