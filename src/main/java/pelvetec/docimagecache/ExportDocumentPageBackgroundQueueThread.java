/*
 * Runs a background loop that takes pending page-export jobs from the workspace and renders each
 * document's page images into its zip rendition folder. init must be called before run, because it
 * supplies the workspace and an execution context tagged for converter tracing. Each job's rows
 * are copied out of the query and the connection is released before any work starts. After each
 * export attempt, the job is reported as processed, and conversion summary totals are updated.
 * When there are no jobs, the loop rests in short sleeps until the server stops.
 */
package pelvetec.docimagecache;

import pelvetec.DynConverterUtils;

import zendatra.common.ExecutionContext;
import zendatra.common.ExecutionContextAdaptor;
import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.refinery.RefineryUtils;
import zendatra.resource.ResourceUtils;
import zendatra.server.converter.ConverterUtils;
import zendatra.shared.SharedObjects;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import branolio.ZipRenditionUtils;
import branolio.BranoLioData;
import branolio.BranoLioHelper;

/**
 * A list of jobs to cache the document pages is obtained from the
 * background page export job query. For each job a doc info binder
 * is retrieved and the pages of the document are cached.
 */
public class ExportDocumentPageBackgroundQueueThread implements Runnable
{
	/**
	 * The template name serves two purposes. It is the lookup key in ImageTemplateRules, and it is
	 * the last part of the conversion key written to the summary stats.
	 */
	final String F_EXPORT_TEMPLATE_NAME = "Export Document Page";

	protected Workspace m_ws;
	protected ExecutionContext m_context;
	/**
	 * When this is true, the idle wait ends at its next five-second check. The loop only ever
	 * resets it to false, after each wait.
	 */
	protected boolean m_needJobCheck;

	public void init(Workspace ws)
	{
		m_ws = ws;
		m_context = new ExecutionContextAdaptor();
		m_context.setCachedObject("ConverterLaunchTraceSection",
				"pelvetec");
		m_context.setCachedObject("ConvertLaunchMasterTaskId", "DCPageExport");
	}

	@Override
	public void run()
	{
		long restTime = SharedObjects.getTypedEnvironmentInt(
				"DCPageExportJobRest", 10 * 1000, 18, 24);
		// The rest time is split into five-second slices so a stop or job request is noticed
		// quickly. The default of 10000 ms gives two slices. A value under 5000 gives zero slices,
		// so the queue is polled again at once.
		long sleepCount = restTime / 5000;
		while (!SystemUtils.m_isServerStopped)
		{
			try
			{
				ResultSet rs = m_ws.createResultSet(
						"QnextBackgroundPageExportJob", null);
				DataResultSet jobs = new DataResultSet();
				// The rows are copied into a DataResultSet so the connection can be released
				// before the slower export work runs.
				jobs.copy(rs);
				m_ws.releaseConnection();
				if (!jobs.isEmpty())
				{
					for (jobs.first(); jobs.isRowPresent(); jobs.next())
					{
						Properties curJob = jobs.getCurrentRowProps();
						// get doc info
						DataBinder binder = new DataBinder();
						try
						{
							RefineryUtils.buildCurrentDocData(m_ws, binder, curJob);
							doBackgroundExport(binder);
						} finally
						{
							// This runs in finally, so a job is reported as processed even when
							// its export throws or returns early. An exception still leaves the
							// loop, and the rest of the batch waits for the next poll.
							m_ws.execute("DrefineryProcessedWork", binder);
						}
					}
				} else
				{
					int count = 0;
					while ((!m_needJobCheck) && (count < sleepCount)
							&& (!SystemUtils.m_isServerStopped))
					{
						SystemUtils.sleep(5000);
						count++;
					}
					m_needJobCheck = false;
				}
			} catch (Exception e)
			{
				// Any failure is only traced, and the outer loop keeps polling until the server
				// stops.
				Report.trace(null, null, e);
			}
		}
	}

	protected void doBackgroundExport(DataBinder jobBinder)
			throws DataException, ServiceException, IOException
	{
		String itrImageRule = getImageTemplateRule();

		PagesExportDriver pageExportDrv = new PagesExportDriver(m_context);
		pageExportDrv.init(jobBinder.get("dID"));
		pageExportDrv.setPageRule(itrImageRule);

		BranoLioHelper zipHelper = ZipRenditionUtils.createZipHelper(
				jobBinder, m_ws, m_context);

		final String renditionType = "D";
		jobBinder.putLocal("renditionCreateType", renditionType);

		BranoLioData zipParams = new BranoLioData(jobBinder, null);

		// If no zip rendition is found, nothing is exported. The caller's finally block still
		// marks the job as processed.
		if (!zipHelper.findZipRendition(zipParams, true))
		{
			return;
		}
		String outputDirectory = zipHelper.m_renPath;
		FileUtils.checkOrCreateDirectory(outputDirectory, 999);

		String inputPath = null;

		jobBinder.putLocal("inputFilePath", inputPath);
		PreviewCacheCreator docPageCache = new PreviewCacheCreator(jobBinder,
				m_context, zipHelper.m_alreadyExists, zipHelper, pageExportDrv);
		docPageCache.createDocPageImages();
		ResourceUtils.serializeDataBinder(outputDirectory,
				"forcedconversion.hda", jobBinder, false,
				true);

		// Update Conversion Stats
		Properties sumProps = new Properties();
		// read conversion sum props;
		sumProps = ConverterUtils.getConversionSumValues(m_ws);
		// Running totals are read, the size of this rendition folder is added, and the file count
		// is incremented. After clear, only these four keys are written back.
		long totalCached = Long.parseLong(sumProps
				.getProperty("dTotalCached"));
		long totalFiles = Long.parseLong(sumProps
				.getProperty("dTotalFiles"));
		long currentOutputDirSize = DynConverterUtils
				.getOutputDirSize(outputDirectory);
		totalCached += currentOutputDirSize;
		totalFiles++;
		String currentDateStr = LocaleUtils.formatODBC(new Date());
		// For example, dDocID 42 gives "local~42~Export Document Page".
		String conversionKey = "local~" + jobBinder.get("dDocID") + "~"
				+ F_EXPORT_TEMPLATE_NAME;

		sumProps.clear();
		sumProps.put("dTotalCached",
				String.valueOf(totalCached));
		sumProps.put("dTotalFiles", String.valueOf(totalFiles));
		sumProps.put("dLastAccessed", currentDateStr);
		sumProps.put("dLastKey", conversionKey);
		DynConverterUtils.setConversionSumValues(m_ws, sumProps);
	}

	protected String getImageTemplateRule()
	{
		DataResultSet imageTemplateRules = SharedObjects
				.getTable("ImageTemplateRules");
		// This finds the row whose first column matches the template name and returns its second
		// column as the page rule. If there is no such row, it returns null.
		List<String> imageTemplate = imageTemplateRules.findRow(0,
				F_EXPORT_TEMPLATE_NAME, 0, 0);
		if (null != imageTemplate)
		{
			return imageTemplate.get(1);
		}
		return null;
	}

	public static Object idcVersionInfo(Object obj)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 99862 $";
	}
}
