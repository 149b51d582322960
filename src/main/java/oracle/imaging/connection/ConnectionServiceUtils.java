/*
 * Section handling of the connection service: which sections a call may name, merging the sections
 * a change sets into the stored connection, and leaving out the sections a read did not ask for.
 */
package oracle.imaging.connection;

import oracle.imaging.Connection;
import oracle.imaging.Connection.SectionFlag;
import oracle.imaging.Connection.SectionSet;
import oracle.imaging.ImagingException;
import oracle.imaging.session.SessionContext;

public class ConnectionServiceUtils
{
  /** A call names its sections; a change cannot set the permissions or history, which are only read. */
  public void validateSectionSet(SectionSet sectionSet, boolean forModify) throws ImagingException
  {
    if (sectionSet == null || sectionSet.size() == 0
        || (forModify && (sectionSet.contains(SectionFlag.PERMISSIONS) || sectionSet.contains(SectionFlag.HISTORY))))
    {
      throw new ImagingException(SessionContext.getUserLocale(), "TCM-00024", new String[] {String.valueOf(sectionSet)});
    }
  }

  /** The stored connection with the sections of the change taken from the changed one. */
  public Connection mergeSections(Connection changed, Connection existing, SectionSet sectionSet)
  {
    if (sectionSet.contains(SectionFlag.NAME))
    {
      existing.setName(changed.getName());
    }
    if (sectionSet.contains(SectionFlag.DESCRIPTION))
    {
      existing.setDescription(changed.getDescription());
    }
    if (sectionSet.contains(SectionFlag.PROPERTIES))
    {
      existing.setProperties(changed.getProperties());
    }
    if (sectionSet.contains(SectionFlag.DETAILS))
    {
      existing.setDetails(changed.getDetails());
    }
    if (sectionSet.contains(SectionFlag.SECURITY))
    {
      existing.setSecurity(changed.getSecurity());
    }
    return existing;
  }

  /** Clears the sections a read did not ask for. */
  public void copySections(Connection connection, SectionSet sectionSet)
  {
    if (!sectionSet.contains(SectionFlag.PROPERTIES))
    {
      connection.setProperties(null);
    }
    if (!sectionSet.contains(SectionFlag.DETAILS))
    {
      connection.setDetails(null);
    }
    if (!sectionSet.contains(SectionFlag.PERMISSIONS))
    {
      connection.setPermissions(null);
    }
  }
}
