/*
 * Stand-in of the host server core's batch loader: loads a batch load file into the server. The
 * file holds records of name=value lines, each ended by <<EOD>>; lines starting with # are
 * comments. A record's Action=update changes the revision's metadata through UPDATE_DOCINFO (the
 * revision of dID, else the latest of dDocName, or its dRevLabel); other actions are errors here.
 * It counts the records processed, succeeded and failed, stops after MaxErrorsAllowed (default
 * 50) failures or when told it is exiting; with EnableErrorFile a failed record and its error go
 * to an error file beside the load file (<name>_errors.txt). It reports its progress to its
 * frame, enables the frame's load button again and calls displayDone at the end.
 */
package zendatra.apputilities.batchloader;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import zendatra.apps.shared.AppLauncher;
import zendatra.apps.shared.StandAloneApp;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.shared.SharedObjects;

public class BatchLoaderApp
{
  protected StandAloneApp m_standAlone;
  protected boolean m_doBackground;
  protected boolean m_initialized;
  /** The server's settings and the load's own (MaxErrorsAllowed, EnableErrorFile, BatchLoaderUserName, ...). */
  protected Properties m_idcProperties = new Properties();
  protected BatchLoaderFrame m_frame;
  protected String m_batchLoaderPath;
  protected boolean m_enableErrorFile;
  protected String m_errorFilePath;
  protected String m_errorFileName;
  protected int m_totalRecords;
  protected int m_numRdsProcessed;
  protected int m_numSucceeded;
  protected int m_numErrors;
  protected boolean m_batchLoaderStarted;
  protected boolean m_isExiting;

  public BatchLoaderApp(StandAloneApp standAlone, boolean doBackground)
  {
    m_standAlone = standAlone;
    m_doBackground = doBackground;
  }

  /** The server's settings (those of its configuration files, loaded at its start). */
  public void readZendatraCfgFile() throws ServiceException
  {
    m_idcProperties.putAll(SharedObjects.getEnvironment());
  }

  public void setBatchLoaderPath(String path)
  {
    m_batchLoaderPath = path;
  }

  public void setEnableErrorFile(boolean flag)
  {
    m_enableErrorFile = flag;
  }

  public void loadBatchLoader() throws ServiceException
  {
    List<Properties> records = new ArrayList<>();
    try
    {
      Properties record = new Properties();
      for (String line : Files.readAllLines(new File(m_batchLoaderPath).toPath()))
      {
        if (line.trim().equals("<<EOD>>"))
        {
          records.add(record);
          record = new Properties();
        }
        else if (!line.startsWith("#") && line.indexOf('=') > 0)
        {
          record.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
        }
      }
    }
    catch (IOException e)
    {
      displayBatchFileError(LocaleUtils.encodeMessage("csBatchLoaderFileReadError", null, m_batchLoaderPath, e.getMessage()));
      throw new ServiceException(e, "!csBatchLoaderFileReadError," + m_batchLoaderPath);
    }
    m_enableErrorFile |= StringUtils.convertToBool(m_idcProperties.getProperty("EnableErrorFile"), false);
    int maxErrors = zendatra.common.NumberUtils.parseInteger(m_idcProperties.getProperty("MaxErrorsAllowed"), 50);
    File batchFile = new File(m_batchLoaderPath).getAbsoluteFile();
    m_errorFilePath = batchFile.getParent();
    m_errorFileName = batchFile.getName().replaceFirst("(\\.[^.]*)?$", "_errors.txt");
    m_totalRecords = records.size();
    m_numRdsProcessed = m_numSucceeded = m_numErrors = 0;
    m_batchLoaderStarted = true;
    for (int i = 0; i < records.size() && !m_isExiting && m_numErrors < maxErrors; i++)
    {
      Properties record = records.get(i);
      m_numRdsProcessed++;
      try
      {
        loadRecord(record);
        m_numSucceeded++;
      }
      catch (ServiceException e)
      {
        m_numErrors++;
        writeErrorRecord(record, e);
      }
      m_frame.reportProgress(0, LocaleUtils.encodeMessage("csBatchLoaderProgress", null, m_numRdsProcessed, m_totalRecords),
        new BigDecimal(m_numRdsProcessed * 100 / m_totalRecords), new BigDecimal(100));
    }
    m_frame.m_loadBtn.setEnabled(true);
    displayDone();
  }

  protected void loadRecord(Properties record) throws ServiceException
  {
    if (!"update".equalsIgnoreCase(record.getProperty("Action")))
    {
      throw new ServiceException("!csBatchLoaderUnknownAction," + record.getProperty("Action"));
    }
    DataBinder binder = new DataBinder();
    binder.setLocalData((Properties) record.clone());
    if (binder.getLocal("dID") == null)
    {
      DataBinder rev = new DataBinder();
      rev.putLocal("dDocName", String.valueOf(record.getProperty("dDocName")));
      if (record.getProperty("dRevLabel") != null)
      {
        rev.putLocal("RevisionSelectionMethod", "Specific");
        rev.putLocal("dRevLabel", record.getProperty("dRevLabel"));
      }
      AppLauncher.executeService("DOC_INFO_BY_NAME", rev);
      binder.putLocal("dID", rev.getLocal("dID"));
    }
    AppLauncher.executeService("UPDATE_DOCINFO", binder);
  }

  protected void writeErrorRecord(Properties record, ServiceException e)
  {
    if (!m_enableErrorFile)
    {
      return;
    }
    try (FileWriter out = new FileWriter(new File(m_errorFilePath, m_errorFileName), m_numErrors > 1))
    {
      out.write("# " + LocaleResources.localizeMessage(e.getMessage(), null) + "\n");
      for (String name : record.stringPropertyNames())
      {
        out.write(name + "=" + record.getProperty(name) + "\n");
      }
      out.write("<<EOD>>\n");
    }
    catch (IOException io)
    {
      displayBatchFileError(LocaleUtils.encodeMessage("csBatchLoaderErrorFileWriteError", null, io.getMessage()));
    }
  }

  public void dispose()
  {
  }

  protected void displayDone()
  {
    String msg = LocaleUtils.encodeMessage("csBatchLoaderDone", null, m_batchLoaderPath, m_numRdsProcessed, m_numSucceeded, m_numErrors);
    m_batchLoaderStarted = false;
    m_isExiting = true;
    SystemUtils.info(msg);
    System.out.println(LocaleResources.localizeMessage(msg, null));
  }

  /** A problem with the load file, to the error stream. */
  protected void displayBatchFileError(String msg)
  {
    System.err.println(LocaleResources.localizeMessage(msg, null));
  }
}
