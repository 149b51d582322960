/*
 * Abstract base for the rules an SccRequest runs. execute must return 1 to mark the rule as fired
 * and must first set value, which the request then reads.
 */
package renreno;

/**
 * Common base for the rules that an SccRequest runs against a document.
 */
public abstract class SccRule  implements SccSearchCallback {
  public String name;
  public String key;
  public int count;
  public int flags;
  public String value;

  public abstract int execute( SccRequest req, SccDocument doc );
  public abstract int checkNode( String name, String data );
  public abstract int allText( String text, String fieldName );

  public static Object idcVersionInfo(Object param)
  {
    String retval = "";

    retval += "releaseInfo=dev";

    retval += ",releaseRevision=$Rev: 88053 $";

    return retval;
  }

}
