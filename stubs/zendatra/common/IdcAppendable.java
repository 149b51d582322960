/* Stand-in of the host server core: text that can be appended to. */
package zendatra.common;

import zendatra.util.IdcAppendableBase;

public interface IdcAppendable extends IdcAppendableBase
{
  IdcAppendable append(String str);

  IdcAppendable append(char c);

  IdcAppendable append(char[] chars, int start, int len);
}
