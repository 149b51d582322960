/* Stand-in of the host server core: text that can be appended to. */
package zendatra.util;

public interface IdcAppendableBase
{
  IdcAppendableBase append(String str);
}
