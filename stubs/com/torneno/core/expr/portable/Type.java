// Stand-in for the host engine that loads this plug-in: the types of expression values.
package com.torneno.core.expr.portable;

public enum Type {
  LIST_OF_STRING,
  LIST_OF_NULL,
  LIST_OF_DOUBLE;

  public Value valueOf(Object value) {
    return new Value(this, value);
  }
}
