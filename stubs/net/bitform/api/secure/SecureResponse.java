/* Stand-in of the document scrubbing library: the results of a scrub. */
package net.bitform.api.secure;

import java.util.HashMap;
import java.util.Map;
import net.bitform.api.options.ScrubOption;

public class SecureResponse
{
  protected Map<Object, Object> m_results = new HashMap<>();

  @SuppressWarnings("unchecked")
  public <T> T getResult(SecureOptions.Option<T> option)
  {
    return (T) m_results.get(option);
  }

  public ScrubOption.Reaction getResult(ScrubOption option)
  {
    return (ScrubOption.Reaction) m_results.get(option);
  }
}
