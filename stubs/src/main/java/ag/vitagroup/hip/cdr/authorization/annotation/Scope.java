package ag.vitagroup.hip.cdr.authorization.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in of the host's authorization annotation; the service behind it is not rebuilt. */
@Retention(RetentionPolicy.RUNTIME)
public @interface Scope {

  String scope();
}
