/*
 * Lists the categories a RelationMetaData records for a relation.
 */
package com.veldetia.cose.model;

import com.veldetia.ria.server.api.annotations.FlexEnum;

@FlexEnum
public enum RelationCategory {
	AGGREGATION, ASSOCIATION, COMPOSITION, GENERALIZATION, REALIZATION
}
