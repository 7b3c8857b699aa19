// Stand-in for the host engine that loads this plug-in: an expression value; a list of Text holds a String[].
package com.torneno.core.expr.portable;

public class Value {

  private final Type type;
  private final Object value;

  public Value(Type type, Object value) {
    this.type = type;
    this.value = value;
  }

  public Type getType() {
    return type;
  }

  public Object getValue() {
    return value;
  }
}
