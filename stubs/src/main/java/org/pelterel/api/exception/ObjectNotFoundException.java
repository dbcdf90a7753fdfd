package org.pelterel.api.exception;

/** Stand-in of the host API: a looked-up object does not exist. */
public class ObjectNotFoundException extends RuntimeException {

  public ObjectNotFoundException(String msg) {
    super(msg);
  }
}
