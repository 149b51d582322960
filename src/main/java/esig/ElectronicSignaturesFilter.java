/*
 * Hooks service stages by dispatching on the "filterParameter" string cached in the execution
 * context, sending each known stage name to one handler that reads or rewrites values in the
 * request DataBinder. During checkin validation it resets the signature flag and checksum
 * metadata. After validation it stamps xChecksum with the primary file checksum plus the digest
 * algorithm name. When renditions are deleted it removes stored signatures for the revision,
 * before the response it picks an error page from the ESig* flags, and at workflow advance it sets
 * isCheckinStepSignature. The handlers keep no instance state: everything passes through the
 * binder, workspace and context given to doFilter, and every path returns CONTINUE so later
 * filters still run.
 */
package esig;

import zendatra.common.ExecutionContext;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.idcwls.CalvoNorRequestContext;
import zendatra.idcwls.ServletActiveLocalData;
import zendatra.server.Service;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcMessage;

import java.util.ArrayList;

/**
 * This filter modifies behaviour at different stages in the service execution.
 */
public class ElectronicSignaturesFilter implements FilterImplementor
{
	/**
	 * doFilter
	 * 
	 * Is where all the code for the processing is done.
	 */
	@Override
	public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt) throws DataException, ServiceException
	{
		trace(false,"doFilter","Function entry ...");

		// Without a context there is no filter parameter to dispatch on, so an error is reported
		// and processing continues instead of throwing.
		if (cxt == null)
		{
			IdcMessage msg = new IdcMessage("csFilterNoContext");
			Report.error("esig", null, msg);
			return CONTINUE;
		}

		String param = null;
		Object paramObj = cxt.getCachedObject("filterParameter");
		// The parameter names the stage this filter was called for; a missing or non-String value
		// skips every handler and just returns CONTINUE.
		if ((paramObj != null) && (paramObj instanceof String))
		{
			param = (String)paramObj;
			trace(false,"doFilter","Called with param = "+param);
	
			if ( param.equals("preProcessRequest")) {
				// When there is no servlet request context or it has no active data, no header is
				// added and the request goes on unchanged.
				CalvoNorRequestContext request = (CalvoNorRequestContext)cxt.getCachedObject("CalvoNorRequestContext");
				ServletActiveLocalData activeData = (request == null) ? null : request.getActiveData();
				if (activeData != null) {
					// add a header marking the request as an HTTP connection
					if (activeData.m_additionalHeaders == null)
					{
						// The header list is created on first use; each entry is a two-element
						// name/value array.
						activeData.m_additionalHeaders = new ArrayList();
					}

					activeData.m_additionalHeaders.add(new String[]{"isHttpConnection", "1"});
				}
			}
			
			// preProcessRequest is handled above and is not part of this chain, so it also falls
			// to the final else and gets traced as unexpected; that branch only traces and changes
			// nothing.
			if( param.equals("validateCheckinData") )
			{
				doMetadataFieldReset(binder);
			}
			else if( param.equals("postValidateCheckinData") )
			{
				doCheckinChecksum(binder);
			}
			/*  IN Case of delete from rewiew we must remove the signature*/ 
			else if( param.equals("docHandlerDeleteRenditions") )
			{
				doDeleteSignatures(binder, ws);
			}
			else if( param.equals("preDoResponse") )
			{
				doOverrideErrorPage(ws, binder, cxt);
			}
			
			else if ( param.equals("advanceDocumentStateStart") )
			{
				doOverrideadvanceDocumentState(ws, binder, cxt);
			}
			else
        {
				trace(false,"doFilter","Unexpected call with parameter "+param);
        }

			// workflowSignAndApprove is tested outside the chain above, so the chain's final else
			// has already traced it before it is signed here.
			if(param.equals("workflowSignAndApprove"))
			{
				signWorkflowDocument(ws, binder, cxt);
			}

       return CONTINUE;
		}
			
		return CONTINUE;
	}

	/**
	 * Sets isCheckinStepSignature to 1 only when dWfStepIsSignature converts to true and wfAction
	 * equals CHECKIN ignoring case, otherwise to 0. For example, dWfStepIsSignature=1 with
	 * wfAction=approve gives 0, and a missing dWfStepIsSignature counts as false.
	 */
	protected void doOverrideadvanceDocumentState(Workspace ws,DataBinder binder, ExecutionContext cxt)
	{
		// use dWfStepIsSignature and wfAction to find whether a signature step is being checked in
		String wfStepIsSignatureStr = binder.getLocal("dWfStepIsSignature");
		boolean wfStepIsSignature = StringUtils.convertToBool(wfStepIsSignatureStr, false);
		String wfAction = binder.getLocal("wfAction");
		if (wfAction == null)
		{
			binder.putLocal("isCheckinStepSignature", "0");// not sign or not checkin
		}
		
		if (wfStepIsSignature && wfAction != null && wfAction.equalsIgnoreCase("CHECKIN"))
		{
			binder.putLocal("isCheckinStepSignature", "1");//we need to sign, and checkin is executed 
		}
		else
		{
			binder.putLocal("isCheckinStepSignature", "0");// not sign or not checkin
		}
		
	}
	
	/**
	 * Runs QdocInfo for a single dID through a fresh binder, so no other request values feed the
	 * query, and copies the rows into a DataResultSet that can be added to a binder. An empty
	 * result is only traced: the caller then gets a set with zero rows.
	 */
	protected DataResultSet getDocInfoResultSet( Workspace ws, String dID) throws DataException, ServiceException
	{
		trace(false,"getDocInfoResultSet","Function entry with dID = " + dID);
		DataBinder finderBinder = new DataBinder();
		DataResultSet drsDocInfo = new DataResultSet();
		finderBinder.putLocal("dID", dID);
		ResultSet rs = ws.createResultSet("QdocInfo", finderBinder);
		if ( rs.isEmpty() )
		{
			trace(false,"getDocInfoResultSet","QdocInfo returned NULL ResultSet ...?");
		}

		drsDocInfo.copy(rs);
		trace(false,"getDocInfoResultSet","DOC_INFO found with "+drsDocInfo.getNumFields()+" columns and "+drsDocInfo.getNumRows()+" rows");

		return drsDocInfo;
	}
	
	protected void doOverrideErrorPage( Workspace ws, DataBinder binder, ExecutionContext cxt) throws DataException, ServiceException
	{
		String isInvalidPasswordStr, isWorkflowInvalidPasswordStr, isContentCheckedOutStr, isWorkflowContentCheckedOutStr;

		// Only a Service can take an override error page, so other contexts leave the response as
		// it is.
		if( cxt instanceof Service)
		{
			Service service = null;
			service = (Service)cxt;

			// depending of the content of pass etc. we will show a page or another one
			
			isInvalidPasswordStr = binder.getLocal("ESigInvalidPassword");
			isWorkflowInvalidPasswordStr = binder.getLocal("ESigWorkflowInvalidPassword");
			isContentCheckedOutStr = binder.getLocal("ESigContentCheckedOut");
			isWorkflowContentCheckedOutStr = binder.getLocal("ESigWorkflowContentCheckedOut");

			boolean isInvalidPassword = StringUtils.convertToBool(isInvalidPasswordStr, false);
			boolean isWorkflowInvalidPassword = StringUtils.convertToBool(isWorkflowInvalidPasswordStr, false);
			boolean isContentCheckedOut = StringUtils.convertToBool(isContentCheckedOutStr, false);
			boolean isWorkflowContentCheckedOut = StringUtils.convertToBool(isWorkflowContentCheckedOutStr, false);

			// The four checks are not exclusive, and each true flag overwrites the page set by an
			// earlier one, so the last true flag wins. For example, ESigInvalidPassword=1 together
			// with ESigContentCheckedOut=1 ends on ESIG_SIGN_CONTENT_RESULT_PAGE.
			if (isInvalidPassword)
			{
				service.setOverrideErrorPage("ESIG_SIGN_CONTENT_FORM");
			}

			if (isWorkflowInvalidPassword)
			{
				// The workflow signing form is shown again, so the binder must carry DOC_INFO for
				// the document and the user-defined signature field definitions before the page is
				// chosen.
				String dID = binder.getLocal("dID");
				
				// do a query DOC_INFO
				DataResultSet drsDocInfo = getDocInfoResultSet(ws,dID);

				binder.addResultSet("DOC_INFO", drsDocInfo);
				
				// get the signature fields and add them in the binder
            DataResultSet drsUDSF = ESigDataBinder.getUserDefinedSignatureFields();
            trace(false,"","Got UDSF ResultSet with "+drsUDSF.getNumRows()+" rows");
				binder.addResultSet( "ESigUserDefinedSignatureFields", drsUDSF );

				service.setOverrideErrorPage("ESIG_SIGN_WORKFLOW_FORM");
			}

			if (isContentCheckedOut)
			{
				service.setOverrideErrorPage("ESIG_SIGN_CONTENT_RESULT_PAGE");
			}

			if (isWorkflowContentCheckedOut)
			{
				service.setOverrideErrorPage("ESIG_SIGN_WORKFLOW_RESULT_PAGE");
			}
		}
	}
	
	/**
	 * doCheckinChecksum
	 * 
	 * This function takes the primaryFile checksum and places it in the xChecksum
	 * metadata field in the binder if not already there.
	 * The digest algorithm to use is configurable.
	 */
	protected void doCheckinChecksum(DataBinder binder)
	{
		String xChecksumField, primaryFileChecksum, strDigestAlgorithmName, primaryFileChecksumWithAlgorithm;
		String primaryFileChecksumFieldName = "xChecksum";

		// A missing checksum means the request carried no file; the empty string then keeps the
		// condition below from writing xChecksum.
		primaryFileChecksum = binder.getLocal("primaryFile:checksum");
		if( primaryFileChecksum == null ) {
			trace(false,"doCheckinChecksum","MISSING primaryFile:checksum in the binder !!!!");
			primaryFileChecksum = ""; // no file in the request
		}
				
		// check if already in right format or not
		xChecksumField = binder.getLocal(primaryFileChecksumFieldName);
		
		// Checksum_Algorithm is read from the server environment; null or empty falls back to
		// SHA-256, and the name is trimmed before it is appended.
		strDigestAlgorithmName = SharedObjects.getEnvironmentValue("Checksum_Algorithm");
		
		if(strDigestAlgorithmName == null || strDigestAlgorithmName.length() == 0)
		{
			// default to SHA-256
			strDigestAlgorithmName = "SHA-256";
			trace(false,"doCheckinChecksum","Defaulting digestAlgorithm to "+strDigestAlgorithmName);
		}
		
		// The stored form is checksum/algorithm; for example, checksum abc123 with SHA-256 gives
		// abc123/SHA-256.
		primaryFileChecksumWithAlgorithm = primaryFileChecksum + "/" + strDigestAlgorithmName.trim();
			
		// The field is written when it is missing, empty or different from the computed value
		// (compared ignoring case), and only when a non-empty file checksum exists. A value that
		// already matches is left untouched.
		if((xChecksumField == null || xChecksumField.isEmpty()
				|| (xChecksumField.equalsIgnoreCase(primaryFileChecksumWithAlgorithm) == false))
				&& primaryFileChecksumFieldName != null &&
 primaryFileChecksum != null &&
 primaryFileChecksum.length() > 0 && primaryFileChecksumFieldName.length() > 0){
			/*
			 * If not already there we set the field.
			 * This should not normally happen for checkins, but it should happen for
			 * updates since checksum field should be removed in doMetadataFieldReset.
			 */
			String checksum = null;
			if(strDigestAlgorithmName.trim() == null)
			{
				checksum = primaryFileChecksum + "/";
			}
			else
			{
				checksum = primaryFileChecksumWithAlgorithm;
			}
			binder.putLocal(primaryFileChecksumFieldName, checksum);
		}
	}
	
	/** 
	* doDeleteSignatures
	* 
	* Function is called when renditions are deleted, removes related entries in Esig table, if available
	 * @throws ServiceException 
	* 
	*/
	protected void doDeleteSignatures(DataBinder binder, Workspace ws) throws DataException, ServiceException
	{
		boolean isRevisions;
		String dRevisionID, dDocName, hasSigs, dStatus, dIsCheckedOut;
		
		trace(false,"doDeleteSignatures","Function Entry ...");
		/*
		*	NOTE:	We must cover both the REVISIONS case and the DOC_INFO case;
		* we determine which case we are in by checking which ResultSet is defined in the binder ...
		*/
		isRevisions = true;
		// REVISIONS is preferred when it has at least one row; otherwise the DOC_INFO result set
		// is used.
		DataResultSet drsDocInfo = (DataResultSet)binder.getResultSet("REVISIONS") ;
		if( drsDocInfo == null || drsDocInfo.getNumRows() < 1)
		{
			// try DOC_INFO case ... 
			drsDocInfo = (DataResultSet)binder.getResultSet("DOC_INFO");
			isRevisions = false;
		}

		// let's make sure we have a valid ResultSet
		if( drsDocInfo != null && drsDocInfo.getNumRows() >= 1)
		{
			if(isRevisions == false)
			{
				// NOTE: If DOC_INFO, move to the first record;
				//				If REVISIONS, the current record is used ...
				drsDocInfo.first();
			}


			dStatus = drsDocInfo.getStringValueByName("dStatus");
			dIsCheckedOut = drsDocInfo.getStringValueByName("dIsCheckedOut");
			boolean isCheckedOut = StringUtils.convertToBool(dIsCheckedOut,false);
			//here we discover is it a remove from review function? if it is then just abort 
			if(dStatus.equalsIgnoreCase("REVIEW") && isCheckedOut)
			{
				return;
			}
			hasSigs = drsDocInfo.getStringValueByName("xESigHasElectronicSignatures");
			
			dRevisionID = drsDocInfo.getStringValueByName("dRevisionID");
			dDocName = drsDocInfo.getStringValueByName("dDocName");
		   trace(false,"doDeleteSignatures","Found dRevisionID = " + dRevisionID+"and dDocName = "+dDocName+"; hasSignatures count = "+hasSigs);
			
			// xESigHasElectronicSignatures holds a count; when it is missing or "0" the signature
			// table is not touched.
			if (hasSigs != null &&
            !hasSigs.equals("0"))
			{
				// remove related signatures from the Esig table, if any
				trace(false,"doDeleteSignatures","Call ESigTableWriter.deleteSignaturesForRevisionIDDocName with dRevisionID = "+dRevisionID+"and dDocName = "+dDocName);
         
				ESigTableWriter.deleteSignaturesForRevisionIDDocName(dRevisionID, dDocName, ws);
			}

			trace(false,"doDeleteSignatures","Normal Exit");

			return;
		}

		// Reached only when neither result set has a row; the exception stops the rendition
		// deletion with a localized error.
		trace(false,"doDeleteSignatures","MISSING DOC_INFO !!!!");
		throw new ServiceException("!csESigErrInvalidDocInfoResultSet");
	}
	
	/** Sets value for xESigHasElectronicSignatures field to 0 if checkin; if update, removes xESigHasElectronicSignatures and xChecksum from the binder
	* 
	*/
	protected void doMetadataFieldReset(DataBinder binder) throws DataException, ServiceException
	{
		boolean isCheckin, isUpdate;
		
		trace(false,"doMetadataFieldReset","Function Entry ...");

		String serviceName = binder.getLocal("IdcService");
		trace(false,"doMetadataFieldReset","Called for IdcService "+serviceName);
		isCheckin = DataBinderUtils.getBoolean(binder,"isCheckin",false);
		isUpdate = DataBinderUtils.getBoolean(binder,"isUpdate",false);

		// The two flags are read independently. A checkin sets the signature flag to 0 so new
		// content starts unsigned. An update drops both fields from local data, so
		// doCheckinChecksum later finds xChecksum missing and sets it again whenever a file
		// checksum is present.
		if( isCheckin )
		{
			binder.putLocal("xESigHasElectronicSignatures","0");
		}
		if(isUpdate)
		{
			if (binder.getLocal("xESigHasElectronicSignatures") != null) binder.removeLocal("xESigHasElectronicSignatures");
			if (binder.getLocal("xChecksum") != null) binder.removeLocal("xChecksum");
		}

		trace(false,"doMetadataFieldReset","Normal Exit");

		return;
	}
	
	/**
	 * signWorkflowDocument
	 * 
	 * @param ws	Workspace
	 * @param binder	binder
	 * @param cxt  ExecutionContext
	 
	 *
	 */
	public void signWorkflowDocument( Workspace ws, DataBinder binder, ExecutionContext cxt) throws DataException, ServiceException
	{
		String redirectParams;
		String docID;
		String inQueueRedirect;
		String ESigWorkflowName;

      docID = binder.getLocal("dID");
		inQueueRedirect = binder.getLocal("inQueueRedirect");
		ESigWorkflowName =  binder.getLocal("ESigWorkflowName");
		
	   // Builds the query string for the confirm page. The <$...$> tokens stay as literal text in
	   // the string, and a missing binder value is concatenated as the text null.
	   redirectParams = "IdcService=ESIG_SIGN_WORKFLOW_CONFIRM&isSimplePage=1&dID=" + docID
		                   + "&inQueueRedirect=" + inQueueRedirect + "&ESigWorkflowName=" + ESigWorkflowName
      					+ "&ESigSignContentStatus=<$ESigSignContentStatus$>&ESigSignContentFailureMessage=<$ESigSignContentFailureMessage$>";
		
		binder.putLocal("RedirectParams", redirectParams);
		// The cast requires the context to be a Service; RedirectParams is put into the binder
		// before the sub-service runs.
		Service service = (Service) cxt;
		service.executeService("ESIG_SIGN_CONTENT_SUB");
	}

   /** 
    * Return version info.
    *
    */
   public static Object idcVersionInfo(Object context) 
   {
		String ch="$Rev: 124465 $";
      return "releaseInfo=dev,"+
      		 "releaseRevision="+ch;
   }
   
	/**
	 * trace
	 * 
	 * This is just a dressed-up trace log report.
	 */
	protected void trace(boolean force,String caller, String msg)
	{
		// Prefixes each message with the class and caller name and writes it to the
		// electronicsignatures trace section; force also echoes it to standard output, and every
		// call in this class passes false.
		String origin = getClass().getName()+"."+caller+"( )";
		String fullMsg = origin+" - "+msg;

		Report.trace("electronicsignatures",fullMsg,null);
		
		if( force )
		{
			// output on out console also
			System.out.println(fullMsg);
		}
	}
	/**
	 * Shorthand that never echoes to the console.
	 */
	protected void trace(String caller, String msg)
	{
		trace(false,caller,msg);
	}
}
