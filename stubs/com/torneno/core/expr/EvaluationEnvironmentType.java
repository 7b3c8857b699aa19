// Stand-in for the host engine that loads this plug-in: the environments an expression runs in.
package com.torneno.core.expr;

import java.util.Set;

public enum EvaluationEnvironmentType {
  SERVER;

  public static final Set<EvaluationEnvironmentType> UNSUPPORTED_IN_PORTALS = Set.of(SERVER);
}
