/*
 * Represents data security permission routing, built from configuration routing entries; instances
 * hold no state.
 */
package com.veldetia.cose.configuration;

import com.veldetia.cose.configuration.jaxb.DataSecurityPermissionRoutingType;

import java.util.Collection;

public class COSEDataSecurityRouting
{
	public COSEDataSecurityRouting(Collection<DataSecurityPermissionRoutingType> routingTypes)
	{
		super();
	}

}
