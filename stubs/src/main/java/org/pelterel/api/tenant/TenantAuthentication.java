package org.pelterel.api.tenant;

import org.springframework.security.core.Authentication;

/** Stand-in of the host API: an authentication that names the caller's tenant. */
public interface TenantAuthentication<T> extends Authentication {

  T getTenantId();
}
