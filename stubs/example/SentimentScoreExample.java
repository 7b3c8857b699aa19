// The example that plays the host: it loads the plug-in's Spring configuration with the beans the
// host hands in, and evaluates sys sentimentScore on the command-line texts.
package example;

import com.appian.aiservices.audit.AiAuditor;
import com.torneno.aiservices.AiServicesSpringConfig;
import com.torneno.aiservices.function.SentimentScoreFunction;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.core.expr.portable.AppianVersionConfig;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Locale;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public final class SentimentScoreExample {

  private SentimentScoreExample() {
  }

  public static void main(String[] args) {
    BasicConfigurator.configure();
    Logger.getRootLogger().setLevel(Level.INFO);
    try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
      context.registerBean(AppianVersionConfig.class, () -> new AppianVersionConfig("example"));
      context.registerBean(AiAuditor.class, () -> (feature, source, inputJson, outputJson) ->
          System.out.println("audit " + feature + ": " + inputJson + " -> " + outputJson));
      context.register(AiServicesSpringConfig.class);
      context.refresh();
      Value scores = context.getBean(FunctionSupplier.class).getFunction(SentimentScoreFunction.FN_ID)
          .eval(new EvalPath(), new Value[] {Type.LIST_OF_STRING.valueOf(args)}, new AppianScriptContext(Locale.getDefault()));
      for (Double score : (Double[]) scores.getValue()) {
        System.out.println(score);
      }
    } catch (FunctionException e) {
      System.err.println(e.getMessage());
      System.exit(1);
    }
  }
}
