/*
 * Wraps a JWT bearer token as a Spring Security authentication whose tenant id and principal are
 * both the tnt claim, read once in ofToken, with the raw token as the credentials.
 */
package org.pelterel.tenant;

import com.auth0.jwt.JWT;

import org.pelterel.api.tenant.TenantAuthentication;
import org.springframework.security.authentication.AbstractAuthenticationToken;

/**
 * Authentication of a bearer token whose tenant is the token's tnt claim.
 */
public class DefaultTenantAuthentication extends AbstractAuthenticationToken
    implements TenantAuthentication<String> {

  private final String token;
  private final String tenantId;

  private DefaultTenantAuthentication(String token, String tenantId) {
    super(null);
    this.token = token;
    this.tenantId = tenantId;
  }

  public static DefaultTenantAuthentication ofToken(String token) {
    // JWT.decode checks no signature and throws on a malformed token; a missing tnt claim yields a
    // null tenant id.
    return new DefaultTenantAuthentication(token, JWT.decode(token).getClaim("tnt").asString());
  }

  @Override
  public String getTenantId() {
    return tenantId;
  }

  @Override
  public Object getCredentials() {
    return token;
  }

  @Override
  public Object getPrincipal() {
    return tenantId;
  }
}
