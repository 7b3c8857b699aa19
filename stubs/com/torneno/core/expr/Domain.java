// Stand-in for the host engine that loads this plug-in: the domain of a function id.
package com.torneno.core.expr;

public enum Domain {
  SYS
}
