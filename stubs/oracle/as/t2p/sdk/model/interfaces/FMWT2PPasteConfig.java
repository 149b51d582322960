/* Stand-in of the environment-move (test to production) framework that loads and calls the plug-in: the paste side of a plug-in; its files come out of the archive, a directory here. */
package oracle.as.t2p.sdk.model.interfaces;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import oracle.as.t2p.sdk.model.bean.FMWT2PPasteBean;
import oracle.as.t2p.sdk.model.exception.FMWT2PPasteConfigException;

public abstract class FMWT2PPasteConfig
{
  public abstract void doPasteConfigValidation(FMWT2PPasteBean bean) throws FMWT2PPasteConfigException;

  public abstract void doPrePasteConfig(FMWT2PPasteBean bean) throws FMWT2PPasteConfigException;

  public abstract void doPasteConfig(FMWT2PPasteBean bean) throws FMWT2PPasteConfigException;

  public abstract void doPostPasteConfig(FMWT2PPasteBean bean) throws FMWT2PPasteConfigException;

  /** Copies archive/archiveDir/fileName into the folder destDir; a file the archive lacks is not copied. */
  public void extractFileFromRepository(String archive, String archiveDir, String fileName, String destDir)
    throws IOException
  {
    File source = new File(new File(archive, archiveDir), fileName);
    if (source.isFile())
    {
      new File(destDir).mkdirs();
      Files.copy(source.toPath(), new File(destDir, fileName).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
  }
}
