/*
 * The input source plug-ins of this server, found on the class path as services of InputSource
 * and kept by their common names.
 */
package oracle.imaging.input.inputsources;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import oracle.imaging.InputAgentException;
import oracle.imaging.session.SessionContext;

public class InputSourceLoader implements Iterable<InputSource>
{
  /**
   * Keyed by each plug-in's common name, in the order ServiceLoader found them; when two plug-ins
   * give the same name, the later one replaces the earlier but keeps the first one's place.
   */
  private final Map<String, InputSource> sources = new LinkedHashMap<String, InputSource>();

  public InputSourceLoader()
  {
    // ServiceLoader makes each provider as the loop reaches it; a provider that cannot be made
    // throws ServiceConfigurationError out of this constructor.
    for (InputSource source : ServiceLoader.load(InputSource.class))
    {
      sources.put(source.getInputSourceCommonName(), source);
    }
  }

  public boolean containsInputSource(String name)
  {
    return sources.containsKey(name);
  }

  public InputSource loadInputSource(String name) throws InputAgentException
  {
    InputSource source = sources.get(name);
    if (source == null)
    {
      // An unknown name fails with TCM-70007, naming it.
      throw new InputAgentException(SessionContext.getUserLocale(), "TCM-70007", new String[] {name});
    }
    return source;
  }

  public List<String> listInputSources()
  {
    return new ArrayList<String>(sources.keySet());
  }

  @Override
  public Iterator<InputSource> iterator()
  {
    return sources.values().iterator();
  }

  public void close()
  {
    for (InputSource source : sources.values())
    {
      source.close();
    }
    // Emptied after closing, so later lookups fail with TCM-70007.
    sources.clear();
  }
}
