// Stand-in for the host engine that loads this plug-in: where in an expression an evaluation stands.
package com.torneno.core.expr;

public class EvalPath {
}
