/* Stand-in of the host server core: makes string builders. */
package zendatra.common;

public class IdcStringBuilderFactory
{
  public IdcStringBuilder getIdcStringBuilder()
  {
    return new IdcStringBuilder();
  }
}
