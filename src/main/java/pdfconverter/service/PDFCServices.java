/*
 * Exposes two service actions that share one path: each builds an InDesignConfigurator on the
 * parent context and, only when it reports itself installed, configures it and merges its PDF
 * export binder into the response binder. The two actions differ only in whether caches are
 * refreshed.
 */
package pdfconverter.service;

import zendatra.common.ServiceException;
import zendatra.configpage.ConfigPageService;
import zendatra.data.DataBinder;

import pdfconverter.configuration.InDesignConfigurator;

public class PDFCServices extends ConfigPageService {

	public PDFCServices()
	{		
	} // end of constructor

	public void loadInDesignOptions() throws ServiceException
	{
		configureInDesign(false);
	}

	public void refreshInDesignPdfExportNames() throws ServiceException
	{
		configureInDesign(true);
	} // End of refreshInDesignPdfExportNames service

	protected void configureInDesign(boolean refreshCaches) throws ServiceException
	{
		InDesignConfigurator c = new InDesignConfigurator(m_parentCxt);
		if(c.isInstalled())
		{		
			c.doConfigure(refreshCaches);
			DataBinder jobsBinder = c.getInDesignPDFExportBinder();
			// Merging adds the configurator's values to m_binder for the caller; when not
			// installed, m_binder is left untouched.
			m_binder.merge(jobsBinder);
		}
	} // End of configureInDesign

  public static Object idcVersionInfo(Object o)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 87414 $";
  }
} // End of PDFC Services class
