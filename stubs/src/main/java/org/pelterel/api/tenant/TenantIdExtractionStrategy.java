package org.pelterel.api.tenant;

import java.util.Optional;

/** Stand-in of the host API: finds the tenant of a call; the host tries these by priority. */
public interface TenantIdExtractionStrategy<T> {

  boolean accept(Object... args);

  Optional<TenantAuthentication<T>> extract(Object... args);

  int priority();
}
