/*
 * Tenant extraction that ignores its arguments and reads the HttpServletRequest stored for the
 * current thread, so callers need not pass the request in.
 */
package org.pelterel.tenant.extraction;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import org.pelterel.api.service.TenantService;
import org.pelterel.api.tenant.TenantAuthentication;
import org.pelterel.api.tenant.ThreadLocalSupplier;

public class ThreadLocalExtractionStrategy extends BaseHttpRequestExtractionStrategy {

  public ThreadLocalExtractionStrategy(TenantService service) {
    super(service);
  }

  @Override
  public boolean accept(Object... args) {
    // Accepts only when the current thread holds a request.
    return extractHttpRequest(args).map(req -> true).orElse(false);
  }

  @Override
  public Optional<TenantAuthentication<String>> extract(Object... args) {
    // The request passed to super.extract is not used directly: the base class calls
    // extractHttpRequest again, which re-reads the thread-local value.
    return extractHttpRequest(args)
        .flatMap((HttpServletRequest req) -> super.extract(req));
  }

  @Override
  public int priority() {
    return 50;
  }

  @Override
  protected Optional<HttpServletRequest> extractHttpRequest(Object... args) {
    return Optional.ofNullable(ThreadLocalSupplier.supplyFor(HttpServletRequest.class).get());
  }
}
