/* The model's one set of metrics. */
package oracle.wcc.adf.model.impl.metrics;

public final class MetricsFactory
{
  private static final Metrics s_Metrics = new Metrics();

  private MetricsFactory()
  {
  }

  public static Metrics getMetrics()
  {
    return s_Metrics;
  }
}
