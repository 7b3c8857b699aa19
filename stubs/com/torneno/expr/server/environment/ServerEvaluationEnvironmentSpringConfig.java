// Stand-in for the host engine that loads this plug-in: its server evaluation configuration, which holds nothing here.
package com.torneno.expr.server.environment;

import org.springframework.context.annotation.Configuration;

@Configuration
public class ServerEvaluationEnvironmentSpringConfig {
}
