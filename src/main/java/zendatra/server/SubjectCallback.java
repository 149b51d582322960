package zendatra.server;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;

/**
 * Callback through which the Subject framework hands subject names
 * to an application for refresh.
 */
public interface SubjectCallback
{
	/* Version of the interface is $Rev: 66660 $ */
	public final static String IDC_VERSION_INFO =
			"releaseInfo=dev,releaseRevision=$Rev: 66660 $";

	/*
	 * Refreshes the given subject.
	 */
	public void refresh(String subject) throws DataException, ServiceException;

	/**
	 * Loads the binder with params for the given subject.
	 */
	public void loadBinder(String subject, DataBinder binder, ExecutionContext cxt);

}
