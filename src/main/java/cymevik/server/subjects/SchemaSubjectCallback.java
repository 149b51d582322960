/*
 * Registers as a subject callback whose refresh does nothing, so refreshing this subject has no
 * effect.
 */
package cymevik.server.subjects;

import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.server.SubjectCallbackAdapter;

public class SchemaSubjectCallback extends SubjectCallbackAdapter
{

	public SchemaSubjectCallback()
	{
	}

	public void refresh(String subject) throws DataException,
			ServiceException
	{
	}

	public static Object idcVersionInfo(Object o)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 80807 $";
	}

}
