/*
 * Computes the revision folder name for a file's storage path and writes it into the local
 * properties map, under the key that the FieldName property names. It runs only when the algorithm
 * name begins with "revisionLabel". The folder name is built from dRevLabel, or from dRevisionID
 * when the algorithm is revisionLabel3. During release and unrelease events, revisionLabel2 and
 * revisionLabel3 also set a flag on the parent context so that the release step uses a link. All
 * inputs come from objects cached on the execution context, so the caller must fill that context
 * before calling the filter.
 */
package zendatra.filestore.filter;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Parameters;
import zendatra.data.Workspace;
import zendatra.filestore.BaseFileStore;
import zendatra.shared.FilterImplementor;

import java.util.Map;
import java.util.Properties;

/*
************************************************************************************
  This class builds the revision path segment used to create directories on the 
  file system of storage, from one of these fields: 
      <key>dRevLabel</key>
      <key>dRevisionID</key>
************************************************************************************
*/

public class RevisionLabelFilter implements FilterImplementor
{
	/**
	 * Returns 1 once it has written a value for one of the revisionLabel algorithms, and 0 for any
	 * other algorithm, in which case nothing is changed.
	 */
	public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt ) throws DataException, ServiceException
	{
		BaseFileStore fsProvider = (BaseFileStore) cxt.getCachedObject( "FileSystemFileStore" );
		Properties props = (Properties)cxt.getCachedObject( "FieldProperties" );
		Parameters docInfo = (Parameters)cxt.getCachedObject("FileParameters");
		Map docProps = (Map)cxt.getCachedObject("LocalProperties");
		String algoName = (String)cxt.getCachedObject("AlgorithmName");
		// The value named here is the key in docProps under which every branch below stores its
		// result.
		String dirField = props.getProperty("FieldName");

		// The prefix test accepts revisionLabel, revisionLabel2, revisionLabel3 and any other name
		// with this prefix; only the two suffixed names get extra handling below.
		if(algoName.startsWith("revisionLabel"))
		{
			String dirMetaField = "dRevLabel";
			//std revision label algo takes dRevLabel and turns it into a path
			if(docInfo  != null) 
			{

				String rendition = docInfo.get("RenditionId"); 
				// Primary, alternate and any rendition-prefixed file ids all force the release
				// state R into the local properties map.
				if((rendition != null && rendition.equals("primaryFile"))
						||(rendition != null && rendition.equals("alternateFile"))
						||(rendition != null && rendition.startsWith("rendition")))
				{
					if(SystemUtils.m_verbose)
						Report.trace("filestore", "forcing dReleaseState to R because this is a vault file or alternate rendition.", null);
					docProps.put("dReleaseState","R");
				}
			}

			boolean isDocInReleaseEvent = false;
			boolean isDocInUnreleaseEvent = false;
			String eventType = (String)cxt.getCachedObject("EventType");
			if(eventType != null)
			{
				isDocInReleaseEvent   = eventType.equals("event_released");
				isDocInUnreleaseEvent = eventType.equals("event_unreleased");
			}
			//force the use of a link during release and unrelease events
			if(algoName.equals("revisionLabel2")&&(isDocInReleaseEvent||isDocInUnreleaseEvent))
			{
				ExecutionContext parentCxt = (ExecutionContext) cxt.getCachedObject( "ParentContext" );
				parentCxt.setCachedObject("FileSystemFileStoreReleaseUseLink","1");
			}

			if(algoName.equals("revisionLabel3"))
			{
				// Without file parameters, revisionLabel3 records the field name dRevisionID
				// instead of a path segment and returns early.
				if(docInfo==null)
				{        
					docProps.put(dirField,"dRevisionID");
					return 1;
				}

				if(isDocInReleaseEvent||isDocInUnreleaseEvent)
				{
					//force the use of a link during release and unrelease events
					ExecutionContext parentCxt = (ExecutionContext) cxt.getCachedObject( "ParentContext" );
					parentCxt.setCachedObject("FileSystemFileStoreReleaseUseLink","1");
				}
				// From here on, the revision field read below is dRevisionID instead of dRevLabel.
				dirMetaField = "dRevisionID";
			}

			if(docInfo==null)
			{        
				// For the other revisionLabel algorithms, a missing parameter set likewise records
				// only the field name.
				docProps.put(dirField,"dRevLabel");
				return 1;
			}

			// Y, I, U or blank release state gives an empty path segment; anything else
			// uses the revision separator followed by the lower-cased revision field
			String final_path = "";
			String dState = docInfo.get("dReleaseState");
			if(dState==null||dState.length()==0||"YIU".indexOf(dState)>=0)
			{
				docProps.put(dirField,"");
				return 1;
			}
			String dRevLabel = docInfo.get(dirMetaField);  // this is the rev letter
			// An empty or missing revision value is an error, not a blank segment, because a
			// release state that is not excluded requires a revision folder.
			if(dRevLabel==null||dRevLabel.length()==0)
			{
				String msg = LocaleUtils.encodeMessage("csRequiredFieldMissing2",null,dirMetaField);
				throw new DataException(msg);
			}
			String revSep = fsProvider.getProviderData().getLocal("RevisionSeparator");
			if(revSep==null)
				revSep = "~" ;
			// For example, with no RevisionSeparator set and dRevLabel "B", the stored segment is
			// "~b".
			final_path = revSep + dRevLabel.toLowerCase();
			docProps.put(dirField,final_path);
			return 1;
		}
		return 0;
	}

	public static Object idcVersionInfo(Object obj) {
		return "releaseInfo=dev,releaseRevision=$Rev: 91119 $";
	}
}
