/*
 * Builds the sentiment scoring function from the evaluation config and auditor beans, then
 * registers it in a FunctionSupplier under its function id. The imported server evaluation
 * environment configuration is loaded alongside this one.
 */
package com.torneno.aiservices;

import com.appian.aiservices.audit.AiAuditor;
import com.torneno.aiservices.function.SentimentScoreFunction;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.core.expr.portable.AppianVersionConfig;
import com.torneno.expr.server.environment.ServerEvaluationEnvironmentSpringConfig;
import com.google.common.collect.ImmutableMap;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(ServerEvaluationEnvironmentSpringConfig.class)
public class AiServicesSpringConfig {

  @Bean
  public SentimentScoreFunction sentimentScoreFunction(final AppianVersionConfig evaluationConfig, AiAuditor aiAuditor) {
    return new SentimentScoreFunction(evaluationConfig, aiAuditor);
  }

  @Bean
  public FunctionSupplier aiServicesFunctions(final SentimentScoreFunction sentimentScoreFunction) {
    // Guava's ImmutableMap builder throws on a duplicate key at build time, so a second function
    // registered under the same id fails when the context starts.
    ImmutableMap<Id, Function> functions = ImmutableMap.<Id, Function> builder()
        .put(SentimentScoreFunction.FN_ID, sentimentScoreFunction)
        .build();
    return new FunctionSupplier(functions);
  }
}
