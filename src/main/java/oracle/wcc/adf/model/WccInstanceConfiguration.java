/* The configuration of one content server instance as the web views read it: its name and whether content is proxied. */
package oracle.wcc.adf.model;

public interface WccInstanceConfiguration
{
  String getName();

  boolean isProxiedContentEnabled();
}
