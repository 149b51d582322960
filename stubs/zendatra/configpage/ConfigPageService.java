/* Stand-in of the host server core: the service of the configuration pages; its pages' actions are the subclass's. */
package zendatra.configpage;

public class ConfigPageService extends zendatra.server.Service
{
  /** The conversion's name as a form field takes it: each character but a letter or digit becomes "_". */
  public String cleanConversionNameForWeb(String name)
  {
    return name.replaceAll("[^A-Za-z0-9]", "_");
  }
}
