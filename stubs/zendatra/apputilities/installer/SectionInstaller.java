/* Stand-in of the host server core: a section of the installer. */
package zendatra.apputilities.installer;

import java.util.Properties;
import zendatra.common.ServiceException;

public interface SectionInstaller
{
  int installSection(String sectionName, String disposition, String arg, SysInstaller installer, Properties config)
    throws ServiceException;
}
