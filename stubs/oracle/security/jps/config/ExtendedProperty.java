/* Stand-in of the platform security API: extra attributes of a policy object. */
package oracle.security.jps.config;

public class ExtendedProperty extends java.util.HashMap<String, String>
{
  private static final long serialVersionUID = 1L;
}
