/* Stand-in of the host server core: text whose ranges can be searched. */
package zendatra.common;

public interface IdcCharSequence extends CharSequence
{
  /** The first index in [start, end) where the range [strStart, strEnd) of the string begins; -1 for none. */
  int indexOf(int start, int end, String str, int strStart, int strEnd, boolean ignoreCase);
}
