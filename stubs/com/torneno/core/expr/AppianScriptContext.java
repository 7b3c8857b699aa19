// Stand-in for the host engine that loads this plug-in: the context of one evaluation.
package com.torneno.core.expr;

import java.util.Locale;

public class AppianScriptContext {

  private final Locale locale;

  public AppianScriptContext(Locale locale) {
    this.locale = locale;
  }

  public Locale getLocale() {
    return locale;
  }
}
