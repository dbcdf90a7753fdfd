package org.pelterel.api.tenant;

import java.util.Map;

/** Stand-in of the host API's tenant. */
public interface Tenant {

  String getTenantId();

  String getTenantName();

  Map<String, Object> getTenantProperties();
}
