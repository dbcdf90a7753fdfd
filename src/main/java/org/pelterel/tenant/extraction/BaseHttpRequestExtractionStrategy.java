/*
 * Turns a bearer token from an HTTP request into a tenant authentication. Subclasses supply the
 * request, and extractJwt pulls the token from the Authorization header. containsTnT keeps only
 * tokens that carry a tnt claim, and the tenant id is then checked against TenantService. A
 * request with no token or no tnt claim yields empty, while an unknown tenant throws
 * TenantException.
 */
package org.pelterel.tenant.extraction;

import com.auth0.jwt.JWT;
import com.auth0.jwt.impl.NullClaim;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import org.pelterel.api.service.TenantService;
import org.pelterel.api.tenant.TenantAuthentication;
import org.pelterel.api.tenant.TenantIdExtractionStrategy;
import org.pelterel.tenant.DefaultTenantAuthentication;
import org.pelterel.tenant.TenantException;

abstract class BaseHttpRequestExtractionStrategy implements TenantIdExtractionStrategy<String> {

  private static final String AUTHORIZATION_HEADER = "Authorization";
  private static final String TOKEN_PREFIX = "Bearer";

  private final TenantService service;

  private static final String ERR_NO_TENANT = "No tenant registered for id[%s]";

  protected BaseHttpRequestExtractionStrategy(TenantService service) {
    this.service = service;
  }

  @Override
  public Optional<TenantAuthentication<String>> extract(Object... args) {
    return extractJwt(args)
        .flatMap(this::containsTnT)
        .map(DefaultTenantAuthentication::ofToken)
        .map(
            auth -> {
              validateTenant(auth.getTenantId());
              return auth;
            });
  }

  /**
   * For "Bearer abc.def" the result is "abc.def"; a missing header, or one that does not start
   * with the case-sensitive "Bearer", gives empty.
   */
  protected Optional<String> extractJwt(Object... args) {
    return extractHttpRequest(args)
        .map(r -> r.getHeader(AUTHORIZATION_HEADER))
        .filter(h -> h != null && h.startsWith(TOKEN_PREFIX))
        .map(h -> h.substring(TOKEN_PREFIX.length()).trim());
  }

  protected abstract Optional<HttpServletRequest> extractHttpRequest(Object... args);

  /**
   * A malformed token makes JWT.decode throw rather than return empty.
   */
  protected Optional<String> containsTnT(String token) {
    return JWT.decode(token).getClaim("tnt") instanceof NullClaim
        ? Optional.empty()
        : Optional.of(token);
  }

  protected void validateTenant(String tenantId) {
    service
        .findBy(tenantId)
        .orElseThrow(
            () -> new TenantException(String.format(ERR_NO_TENANT, tenantId))
        );
  }
}
