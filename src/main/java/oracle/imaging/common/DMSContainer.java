/*
 * One monitoring noun of the imaging server: a named node under a path noun, typed by its metric
 * table, beneath which the callers create their event and phase sensors.
 */
package oracle.imaging.common;

import oracle.dms.instrument.Event;
import oracle.dms.instrument.Noun;
import oracle.dms.instrument.PhaseEvent;

public class DMSContainer
{
  /** The metric table of the requests sent to the content repository. */
  public static final String TABLENAME_IMAGING_UCMREQUEST = "IPM UCM Request";

  private final Noun root;

  public DMSContainer(String pathName, String name, String metricsTableName)
  {
    root = Noun.create(Noun.create(pathName), name, metricsTableName);
  }

  /** A container under the path named by the owner's class. */
  public DMSContainer(Object owner, String name, String metricsTableName)
  {
    this("/" + owner.getClass().getName().replace('.', '/'), name, metricsTableName);
  }

  public Event createEvent(String name, String description)
  {
    return Event.create(root, name, description);
  }

  public PhaseEvent createPhaseEvent(String name, String description)
  {
    return PhaseEvent.create(root, name, description);
  }
}
