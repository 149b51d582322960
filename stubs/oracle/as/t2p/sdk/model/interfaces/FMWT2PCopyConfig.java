/* Stand-in of the environment-move (test to production) framework that loads and calls the plug-in: the copy side of a plug-in; its files go into the archive, a directory here. */
package oracle.as.t2p.sdk.model.interfaces;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import oracle.as.t2p.sdk.model.bean.FMWT2PCopyBean;
import oracle.as.t2p.sdk.model.exception.FMWT2PCopyConfigException;
import oracle.as.t2p.sdk.model.jaxb.moveplan.MovableComponent;

public abstract class FMWT2PCopyConfig
{
  /** The archive the framework writes; set by the framework before the copy steps. */
  public File m_archive;

  public abstract void doCopyConfigValidation(FMWT2PCopyBean bean) throws FMWT2PCopyConfigException;

  public abstract List<MovableComponent> doCopyConfig(FMWT2PCopyBean bean) throws FMWT2PCopyConfigException;

  public abstract void doPostCopyConfig(FMWT2PCopyBean bean) throws FMWT2PCopyConfigException;

  /** Puts the file into the archive's folder archiveDir. */
  public void addFileToRepository(String file, String archiveDir) throws IOException
  {
    File dir = new File(m_archive, archiveDir);
    dir.mkdirs();
    Files.copy(new File(file).toPath(), new File(dir, new File(file).getName()).toPath(),
      StandardCopyOption.REPLACE_EXISTING);
  }
}
