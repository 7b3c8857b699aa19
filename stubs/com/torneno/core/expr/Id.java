// Stand-in for the host engine that loads this plug-in: a function's id.
package com.torneno.core.expr;

public record Id(Domain domain, String name) {
}
