/*
 * Uploads one content item to the content server as an executor task, returning a CheckinResponse
 * or throwing UploadException. call builds a CHECKIN_UNIVERSAL request from the CheckinSource
 * fields, its primary and optional alternate file, and the custom metadata. It sends the request
 * through the shared AbstractTool, checks for a server error, and reads the new item's
 * identifiers, size and timing from the response. Whatever the outcome, the finally block closes
 * the source's files and logs the tool out. Log lines go through the tool's logger, prefixed with
 * the thread name and task number.
 */
package oracle.ucm.idcws.client.bulk;

import java.util.Map;
import java.util.concurrent.Callable;

import oracle.ucm.client.i18n.ClientMessages;
import oracle.ucm.idcws.client.AbstractTool;
import oracle.ucm.idcws.client.model.content.CheckinSource;
import oracle.ucm.idcws.client.model.content.TransferFile;
import oracle.ucm.idcws.client.model.response.CheckinResponse;
import oracle.ucm.idcws.client.utils.GenericUtils;
import oracle.ucm.idcws.client.utils.LogUtils;
import oracle.ucm.idcws.generic.obj.Generic;

/**
 * A task that checks in a content item described by the checkin source
 * that has been passed down to us.
 */
public class UploadThread implements Callable<CheckinResponse>
{
	// passed in to us at construction time

	/**
	 * The task number of this task
	 */
	private int m_taskNumber;
	/**
	 * Supplies the request builder, transport, verbosity flags and logger, and is logged out when
	 * call ends.
	 */
	private AbstractTool m_tool;
	private CheckinSource m_checkinSource;
	/**
	 * Every entry becomes a request property, added after the standard fields and files; an empty
	 * map adds nothing.
	 */
	private Map<String,String> m_customMetadata;


	/**
	 * Set up this task with everything it needs for its operation.
	 * @param taskNumber - number identifying this task
	 * @param tool - tool used to talk to the server
	 * @param checkinSource - the content item to check in
	 * @param customMetadata - extra metadata to send with the check-in
	 */
	public UploadThread( int taskNumber
						, AbstractTool tool
						, CheckinSource checkinSource
						, Map<String,String> customMetadata
						)
	{
		m_taskNumber = taskNumber;
		m_tool = tool;
		m_checkinSource = checkinSource;
		m_customMetadata = customMetadata;
	}

	/**
	 * Check in the content item and return the response describing it.
	 */
	@Override
	public CheckinResponse call() throws Exception
	{

		// new up a response to keep track of what
		// we have been doing. We are going to fill
		// it with all our good pertinent data for
		// later reference
		CheckinResponse checkinResponse = null;
		// Read before the try so the catch and finally blocks can use the source and identifier
		// for messages and cleanup.
		CheckinSource source = this.getCheckinSource();
		String identifier = source.getIdentifier();
		try
		{
			// build a CHECKIN_UNIVERSAL service request
			Generic request = m_tool.createServiceRequest("CHECKIN_UNIVERSAL");

			// only send dDocName when the source has one
			String dDocName = source.getDDocName();
			// Without a dDocName the field is left out of the request; the name actually used is
			// read back from the response below.
			if( dDocName!=null )
				{ GenericUtils.addRequestProperty(request, "dDocName",dDocName); }

			// these are required and must be resolved prior to us coming in here
			GenericUtils.addRequestProperty(request, "dSecurityGroup",source.getDSecurityGroup());
			GenericUtils.addRequestProperty(request, "dDocAccount",source.getDDocAccount());
			GenericUtils.addRequestProperty(request, "dDocType",source.getDDocType());
			GenericUtils.addRequestProperty(request, "dDocTitle",source.getDDocTitle());

			TransferFile primary = source.getPrimaryFile();

			// add primary file for transfer to server
			GenericUtils.addPrimaryRequestFile( request, primary );
			// Character set and language are optional and are sent only when present, tied to the
			// primary file by the primaryFile: prefix.
			if (source.getPrimaryFileCharacterSet() != null)
			{
				GenericUtils.addRequestProperty(request,
						"primaryFile:dCharacterSet",
						source.getPrimaryFileCharacterSet());
			}
			if (source.getPrimaryFileLanguage() != null)
			{
				GenericUtils.addRequestProperty(request,
						"primaryFile:dLanguage",
						source.getPrimaryFileLanguage());
			}

			// add alternate file for transfer - if we have one
			TransferFile alternate = source.getAlternateFile();
			// The alternate file and its character set and language are all skipped when the
			// source has no alternate file.
			if(alternate!=null)
			{
				GenericUtils.addAlternateRequestFile( request, alternate );
				if (source.getAlternateFileCharacterSet() != null)
				{
					GenericUtils.addRequestProperty(request,
							"alternateFile:dCharacterSet",
							source.getAlternateFileCharacterSet());
				}
				if (source.getAlternateFileLanguage() != null)
				{
					GenericUtils.addRequestProperty(request,
							"alternateFile:dLanguage",
							source.getAlternateFileLanguage());
				}
			}

			// now add all the custom metadata to the request
			for( Map.Entry<String,String> entry : m_customMetadata.entrySet() )
				{ GenericUtils.addRequestProperty(request,entry.getKey(), entry.getValue()); }

			// show them the request payload if we are a in a high verbiage state
			if( this.isVerbose() )
				{
					this.log();
					this.log( ClientMessages.ucmclient_content_server_request_payload().toString() );
					this.log( request );
				}

			// submit request to the server and fill the response object
			long initial, completion, duration;
			double durationDouble;
			// Timing starts before the progress message and the send, and stops after the response
			// fields are parsed, so both figures cover the whole round trip.
			initial = System.currentTimeMillis();
			// log only if we are not in a quiet state from the user
			if (!this.isSilent() && !this.isQuiet() )
				{ this.log(ClientMessages.ucmclient_performing_upload().toString()); }
			Generic response = m_tool.sendRequest(request);

			// A null response becomes an exception here, so it takes the same catch path as other
			// failures and reaches the caller as an UploadException.
			if (response == null)
			{
				throw new IllegalStateException(ClientMessages.ucmclient_upload_response_null_error().toExceptionString());
			}
			// throw if we have an error
			GenericUtils.throwOnResponseError(response);

			// Missing keys give null, except dFileSize, which must parse as a number or the upload
			// is reported as failed.
			Map<String,String> responseBinder = GenericUtils.getResponseLocalData(response);
			String dID = responseBinder.get("dID");
			// The requested name is replaced by the one the server reports, which matters when
			// none was sent.
			dDocName = responseBinder.get("dDocName");
			String dDocTitle = responseBinder.get("dDocTitle");
			String dOriginalName = responseBinder.get("dOriginalName");
			long dFileSize = new Long(responseBinder.get("dFileSize")).longValue();
			completion = System.currentTimeMillis();
			// Whole seconds, truncated: 1234 ms gives 1.
			duration = (completion - initial) / 1000;
			// Seconds rounded to two decimals: 1234 ms gives 1.234, times 100 is 123.4, rounded to
			// 123, divided by 100 is 1.23.
			durationDouble = (Math.round(((double) (completion - initial) / 1000) * 100.0)) / 100.0;

			// new up a successful content info object to return to them
			checkinResponse = new CheckinResponse( identifier, m_taskNumber, dID, dDocName, dDocTitle, dOriginalName, dFileSize, duration, durationDouble );

			// Verbose adds the timing stats and the full response binder, while silent or quiet
			// suppresses only the success line below.
			if (this.isVerbose())
			{
				this.log(ClientMessages.ucmclient_upload_stats(durationDouble).toString());
				this.log();
				this.log(ClientMessages.ucmclient_content_server_response_payload().toString());
				this.log(response);
			}

			// no output if they asked for silent or quiet operation
			if (!this.isSilent() && !this.isQuiet() )
				{ this.log(ClientMessages.ucmclient_upload_successful().toString() + " [dID=" + dID + " | dDocName=" + dDocName + "]");}

		}
		// something went wrong persisting this checkin source
		catch( Exception e )
		{
			// log a short error message about the file we could not upload
			this.log(String.format("ERROR - \"%s\" ; Error occurred uploading primaryFile \"%s\" with dDocTitle \"%s\" and checkin identifier \"%s\".",
					   e.getMessage(),
					   source.getPrimaryFile().getFileName(),
					   source.getDDocTitle(),
					   identifier
					 )
			 );

			// output all the details if more verbiage
			// is being asked to be output to them...
			if (m_tool.isVerbose())
			{ this.log(e); }

			// throw it up to the caller with the task details
			throw new UploadException( String.format("ERROR - \"%s\" ; Error occurred for task %d uploading primaryFile \"%s\" with dDocTitle \"%s\" and checkin identifier \"%s\".",
											e.getMessage(),
											m_taskNumber,
											source.getPrimaryFile().getFileName(),
											source.getDDocTitle(),
											identifier
											),
											e,
											identifier,
											m_taskNumber
									);
		}
		// always clean up after ourselves
		finally
			{
				// Runs on success and also after the catch has rethrown, so files are released and
				// the tool logged out before any exception reaches the caller.
				source.closePrimaryFile();
				source.closeAlternateFile();
				// log out from the tool we were given
				this.logout();
			}

		// Reached only when the try completed, so the returned response is never null here.
		return checkinResponse;
	}

	// helpers delegating to the tool that we are using to get stuff done

	/**
	 * return true if they asked us to be verbose.
	 */
	protected boolean isVerbose()
		{ return m_tool.isVerbose(); }

	/**
	 * return true if they asked us to be silent
	 */
	protected boolean isSilent()
		{ return m_tool.isSilent(); }

	/**
	 * return true if they asked us to be quiet
	 */
	protected boolean isQuiet()
		{ return m_tool.isQuiet(); }

	/**
	 * Log the user out of the server. We are done for good
	 */
	protected void logout()
		{ m_tool.logout(); }

	/** 
	 * return the logger in effect for this thread
	 */
	protected LogUtils getLogger()
		{ return m_tool.getLogger(); }

	/** 
	 * Log to our logger a blank line and return
	 */
	protected void log()
		{ this.getLogger().log(); }

	/** 
	 * Log a message to the logger we have, prefixed by
	 * the thread name and task number
	 * @param txt - text we want to write
	 */
	protected void log( String txt)
	{
		// variable - line to log
		String indented = Thread.currentThread().getName() + " " + "task:" + m_taskNumber + " - " + txt;
		// Example: a thread named worker-2 on task 7 logging hello writes worker-2 task:7 - hello.
		this.getLogger().log(indented);
	}

	/** 
	 * Log an exception line and stack trace to the logger, prefixed by
	 * the thread name and task number
	 * @param e - the exception to write out (entire stack trace)
	 */
	protected void log( Exception e )
	{
		// variable - line to log
		String indented = Thread.currentThread().getName() + " " + "task:" + m_taskNumber + " - " + "Exception: " + e.getMessage();
		// log the line about the exception
		this.getLogger().log(indented);
		// explicitly log the exception itself
		this.getLogger().logException(e);
	}

	/** 
	 * Log a Generic object to the logger, below a line with
	 * the thread name and task number
	 * @param g - the Generic object you want written into the log
	 */
	protected void log( Generic g )
	{
		// variable - line to log
		String indented = Thread.currentThread().getName() + " " + "task:" + m_taskNumber + " - " + "Binder: ";
		// log the header line
		this.getLogger().log(indented);
		// log the generic itself with the default indent
		String otherIndent = this.getLogger().getDefaultIndent();
		// The header line comes first, then the binder indented by the logger's default indent.
		this.getLogger().logGeneric(g,otherIndent);
	}

	/**
	 * return the checkin source this task uploads
	 */
	protected CheckinSource getCheckinSource()
		{ return m_checkinSource; }

	/* **************************************************************** */
	
	/** 
	 * Return the release and revision info of this class.
	 */
	public static Object idcVersionInfo( Object who )
	{
		// Fixed release string; who is ignored.
		String classSource="releaseInfo=dev,releaseRevision=$Rev: 130890 $";
			return classSource;
	}
}
