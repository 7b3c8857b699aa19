// Stand-in for the host engine that loads this plug-in: the functions a plug-in adds, by id.
package com.torneno.core.expr.fn;

import com.torneno.core.expr.Id;

import java.util.Map;

public class FunctionSupplier {

  private final Map<Id, Function> functions;

  public FunctionSupplier(Map<Id, Function> functions) {
    this.functions = functions;
  }

  public Function getFunction(Id id) {
    return functions.get(id);
  }
}
