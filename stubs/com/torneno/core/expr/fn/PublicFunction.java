// Stand-in for the host engine that loads this plug-in: a function open to every expression.
package com.torneno.core.expr.fn;

import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.portable.Value;

import java.util.Set;

public abstract class PublicFunction extends Function {

  private String[] keywords;

  protected void setKeywords(String[] keywords) {
    this.keywords = keywords;
  }

  /**
   * Refuses a call whose argument count is outside min to max.
   */
  protected void check(Value[] values, int min, int max) {
    int count = values == null ? 0 : values.length;
    if (count < min || count > max) {
      throw new FunctionException("Expected " + min + " to " + max + " parameters but got " + count);
    }
  }

  public abstract Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes();
}
