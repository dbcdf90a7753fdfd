/*
 * Unchecked error thrown when a requested tenant is not registered.
 */
package org.pelterel.tenant;

public class TenantException extends RuntimeException {

  private static final long serialVersionUID = 4854871015793246988L;

  public TenantException(String msg) {
    super(msg);
  }
}
