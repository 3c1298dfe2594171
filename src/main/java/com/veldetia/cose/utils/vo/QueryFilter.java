package com.veldetia.cose.utils.vo;

import com.veldetia.ria.server.api.annotations.FlexEntityInterface;

import java.io.Serializable;

/**
 * Base interface for all Filters that can be added to {@link QueryRequest} in order to limit the results
 *
 * @see FieldFilter
 * @see Filter
 */

@FlexEntityInterface(implementingClass=Filter.class)
public interface QueryFilter extends Serializable {

}
