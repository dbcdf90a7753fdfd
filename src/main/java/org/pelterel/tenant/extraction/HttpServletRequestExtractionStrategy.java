/*
 * Picks the HttpServletRequest out of a call's arguments for the base strategy through
 * extractHttpRequest, and accepts a call exactly when that lookup finds one.
 */
package org.pelterel.tenant.extraction;

import java.util.Arrays;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import org.pelterel.api.service.TenantService;

/**
 * Takes the request from the call arguments; accepts only when one is passed.
 */
public class HttpServletRequestExtractionStrategy extends BaseHttpRequestExtractionStrategy {

  public HttpServletRequestExtractionStrategy(TenantService service) {
    super(service);
  }

  @Override
  public boolean accept(Object... args) {
    return extractHttpRequest(args).isPresent();
  }

  @Override
  public int priority() {
    return 100;
  }

  @Override
  protected Optional<HttpServletRequest> extractHttpRequest(Object... args) {
    // Only the first request counts when several are passed; other arguments, nulls included, are
    // skipped, and no arguments give an empty result.
    return Arrays.stream(args)
        .filter(HttpServletRequest.class::isInstance)
        .map(HttpServletRequest.class::cast)
        .findFirst();
  }
}
