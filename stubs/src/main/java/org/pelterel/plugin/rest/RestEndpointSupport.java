package org.pelterel.plugin.rest;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/** Stand-in of the host API's error helper for plugin endpoints. */
public final class RestEndpointSupport {

  private RestEndpointSupport() {}

  public static ResponseEntity<Object> prepareErrorResponse(
      Exception ex, String message, HttpHeaders headers, HttpStatus status) {
    return new ResponseEntity<>(message, headers, status);
  }
}
