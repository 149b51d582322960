/* Stand-in of the maker's globalization library: a format or item the library does not offer. */
package oracle.i18n.util;

public class UnsupportedItemException extends RuntimeException
{
  public UnsupportedItemException(String message)
  {
    super(message);
  }
}
