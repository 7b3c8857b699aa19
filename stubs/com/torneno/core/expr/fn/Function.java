// Stand-in for the host engine that loads this plug-in: a function that expressions call.
package com.torneno.core.expr.fn;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.portable.Value;

public abstract class Function {

  public abstract Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context);
}
