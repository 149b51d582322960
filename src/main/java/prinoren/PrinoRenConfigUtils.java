/*
 * The adapter's configuration: the provider of the records server it talks to
 * (PrinoRenProviderName) and the name this server has as a source there (PrinoRenSourceName).
 */
package prinoren;

import zendatra.common.ExecutionContext;
import zendatra.shared.SharedObjects;

public class PrinoRenConfigUtils
{
  public static String getProviderName(ExecutionContext cxt)
  {
    return SharedObjects.getEnvironmentValue("PrinoRenProviderName");
  }

  public static String getSourceName(ExecutionContext cxt)
  {
    return SharedObjects.getEnvironmentValue("PrinoRenSourceName");
  }
}
