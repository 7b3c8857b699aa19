// Stand-in for the host engine that loads this plug-in: a function's failure, shown to the caller.
package com.torneno.core.expr.exceptions;

public class FunctionException extends RuntimeException {

  public FunctionException(String message) {
    super(message);
  }
}
