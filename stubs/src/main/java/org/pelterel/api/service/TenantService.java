package org.pelterel.api.service;

import java.util.List;
import java.util.Optional;

import org.pelterel.api.tenant.Tenant;

/** Stand-in of the host API's tenant store. */
public interface TenantService {

  String create(Tenant tenant);

  List<Tenant> getAll();

  Tenant update(Tenant tenant);

  /** Throws ObjectNotFoundException for an unknown tenant, as update does. */
  void delete(String tenantId);

  Optional<Tenant> findBy(String tenantId);

  /** The sys id of the tenant, null when unknown. */
  Short getSysTenantByTenantId(Object tenantId);
}
