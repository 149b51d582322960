/*
 * Filter hook that prepares one access-log record for webdav GET requests and leaves it in the
 * execution context under "SctWebdavAccessProperties". doFilter only does this work when the
 * filter parameter is "webdavGet", logging and webdav access logging are both enabled, the service
 * has no registered SctServiceExtraInfo, and the binder has no "SctSequence" local. getLogOutput
 * then gathers request, document and status fields into a Properties object, using "-" for absent
 * values, and may first dump the binder to a debug file. findUser and findValidRef add derived
 * fields to that same Properties. Every path through doFilter returns CONTINUE, so the filter
 * never stops request processing.
 */
package pelravia.server;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.resource.ResourceUtils;
import zendatra.server.Service;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.TimeZone;

public class PelraViaWebdavFilter implements FilterImplementor
{
	protected static final String SCT_SVCE_LOG_EVENT								= "SCT_LOG_EVENT";
	/**
	 * Environment setting that turns on dumpBinder; only a case-insensitive "true" enables it.
	 */
	protected static final String SCT_DEBUG_PROP_SERVICE_BINDER_DUMP_ENABLED		= "SctDebugServiceBinderDumpEnabled";
	
	/**
	 * Binder local holding the service name; it is used for the registry lookup, the logged
	 * sc_scs_idcService field and the dump file name.
	 */
	protected static final String SCT_PROP_SERVICE									= "IdcService";
	protected static final String SCT_PROP_API_SERVICE								= "SctIdcService";
	
	/**
	 * getLogOutput copies this binder local into the record when it is non-empty; doFilter reads
	 * the same key by its literal name.
	 */
	protected static final String SCT_SERVICE_SEQUENCE_KEY							= "SctSequence";
	protected static final String SCT_EVENT_SEQUENCE_KEY							= "SctEventSequenceKey";


	/**
	 * Set only when the context is a Service; otherwise it keeps whatever an earlier call stored.
	 * findUser uses it as the last source for a user name.
	 */
	protected Service m_service	= null;

	// main entry point
	public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt ) throws DataException, ServiceException {

		Object paramObj = cxt.getCachedObject("filterParameter");

		// A null or non-String parameter skips everything and reaches the trace at the end.
		if ( paramObj != null && paramObj instanceof String ) {

			String param = (String)paramObj;

			trace(false, "doFilter", "Function entry with param = " + param);

			if ( param.equals("webdavGet") == false ) {
				return CONTINUE;
			}

			// Captured before the configuration checks, so it is updated even when logging turns
			// out to be disabled.
			if ( cxt instanceof Service ) {

				m_service = (Service)cxt;

			} // look for service
				
			if ( SctConfigInfo.isLogEnabled() == false ) {
				trace(false, "doFilter", "Logging disabled. Get Out Now.");
				return CONTINUE;
			}
			
			if ( SctConfigInfo.isWebdavAccessEnabled() == false ) {
				trace(false, "doFilter", "Webdav Access Logging disabled. Get Out Now.");
				return CONTINUE;
			}

			String svcName = binder.getLocal(SCT_PROP_SERVICE);

			trace(false, "doFilter", "Called for Service " + svcName);

			/*
			 * Get the standard service-specific information
			 */
			SctServiceExtraInfo sei = SctServiceFilter.getServiceInfo(svcName);

			
			// A registered service already has its own service information, so this filter leaves
			// it alone.
			if ( sei != null ) {

				trace(false, "doFilter", "Logging service " + svcName + " normally. Get Out Now.");
				
				return CONTINUE;

			} // done looking for registered services

			/*
			 * Check for the scenario where the filter hook is re-executed.
			 */
			String	existingSeq = binder.getLocal("SctSequence");
			
			// Any non-null value, even an empty one, counts as a repeat of the hook, and nothing
			// is collected twice.
			if ( existingSeq != null ) {

				trace(false, "doFilter", "Duplicate Filter Callback. Get Out Now.");

				return CONTINUE;
			}

			// A null result means the service name was missing or was SCT_LOG_SERVICE, and no
			// record is cached.
			Properties p = getLogOutput(binder, cxt, "webdavGet");

			if ( p != null ) {

				trace(false, "doFilter", "Saving cached event details.");

				cxt.setCachedObject("SctWebdavAccessProperties", p);

			} // found valid service properties to log
					
			return CONTINUE;

		} // check params

		trace(false, "doFilter", "Unexpected or missing filterParameter");

		return CONTINUE;

	} // doFilter( )



	// Collect the event details for the webdav access log entry
	protected Properties getLogOutput(DataBinder binder, ExecutionContext cxt, String filter) throws ServiceException {

		// Builds the record from binder locals and environment values; callers treat a null return
		// as "nothing to log".
		trace(false, "getLogOutput", "Function Entry for Service = " + binder.getLocal(SCT_PROP_SERVICE) 
														+ "; Service Sequence = " + binder.getLocal(SCT_SERVICE_SEQUENCE_KEY)
														+ "; Event Sequence = " + binder.getLocal(SCT_EVENT_SEQUENCE_KEY));


		String svcName = binder.getLocal(SCT_PROP_SERVICE);

		if ( svcName == null || svcName.length() == 0 ) {

			trace(false, "getLogOutput", "PREMATURE EXIT - No " + SCT_PROP_SERVICE + " value for service " + binder.getLocal(SCT_PROP_SERVICE));
			return null;
		}
			
		trace(false, "getLogOutput", "Found Service Name " + svcName);

		// filter out calls caused by SCT itself
		if ( "SCT_LOG_SERVICE".equals(svcName) ) {

			trace(false, "getLogOutput", "Disregard special SCT logging service service " + svcName);

			return null;

		} // check for special SCT logging service

		// A DataException from the dump is only traced, but a ServiceException from it escapes to
		// the caller.
		try {	
			dumpBinder(binder, cxt, filter);
		} catch ( DataException de ) {
			trace(false, "getLogOutput", "Unexpected DataException " + de + " returned from dumpBinder( )");
		}

		// The timestamp is fixed here, after any binder dump and before the fields are read.
		GregorianCalendar rightNow					= new GregorianCalendar( );
		Properties  props							= new Properties( );

		trace(false, "getLogOutput", "Collecting standard fields for Service = " + binder.getLocal(SCT_PROP_SERVICE) 
														+ "; Service Sequence = " + binder.getLocal(SCT_SERVICE_SEQUENCE_KEY)
														+ "; Event Sequence = " + binder.getLocal(SCT_EVENT_SEQUENCE_KEY));


		String seq = binder.getLocal(SCT_SERVICE_SEQUENCE_KEY);
		
		if ( seq != null && seq.length() > 0 ) {
			trace(false, "doFilter", "Reusing previously assigned Sequence " + seq);
			props.put(SCT_SERVICE_SEQUENCE_KEY, seq);
		}

		String ps = binder.getLocal("SctParentSequence");
		
		if ( ps != null && ps.length() > 0 ) {
			trace(false, "doFilter", "Reusing previously assigned Parent Sequence " + ps);
			props.put("SctParentSequence", ps);
		}

		// Absent or empty environment values become "-"; for example, a request with no
		// REMOTE_HOST logs c_ip as "-".
		props.put("c_ip", getEnvAllowMissing(binder, "REMOTE_HOST"));
		props.put("cs_username", getEnvAllowMissing(binder, "HTTP_INTERNETUSER"));
		props.put("cs_method", getEnvAllowMissing(binder, "REQUEST_METHOD"));
		props.put("cs_uriStem", getEnvAllowMissing(binder, "HTTP_CGIPATHROOT"));
		props.put("cs_uriQuery", getEnvAllowMissing(binder, "QUERY_STRING"));
		props.put("cs_host", getEnvAllowMissing(binder, "SERVER_NAME"));
		
		/*
		 * Check env setting that allows the raw user agent to be logged
		 */
		String ua = replaceSpaces(getEnvAllowMissing(binder, "HTTP_USER_AGENT"));
		// Simplification is on unless SctSimplifyUserAgent is set to false. With it on, "Java;
		// Client" is kept and every other agent, including "-", becomes "browser". With it off,
		// spaces become plus signs, so "Some Agent 1.0" logs as "Some+Agent+1.0".
		boolean simple_ua = SharedObjects.getEnvValueAsBoolean("SctSimplifyUserAgent", true);
		
		if ( simple_ua) {
			trace(false, "getLogOutput", "Found Simplify User Agent enabled for ua = " + ua );

			/*
			 * Keep Java client agents, report everything else as a browser
			 */
			if (ua == null || ua.startsWith("Java;" ) == false) {

				ua = "browser";

			}
		}

		props.put("cs_userAgent", ua);

		props.put("cs_cookie", replaceSpaces(getEnvAllowMissing(binder,"HTTP_COOKIE")));
		props.put("cs_referer", getEnvAllowMissing(binder, "HTTP_REFERER"));
		props.put("sc_scs_dID", getLocalAllowMissing(binder, "dID"));
		props.put("sc_scs_dUser", getLocalAllowMissing(binder, "dUser"));
		props.put("sc_scs_dDocName", getLocalAllowMissing(binder, "dDocName"));
		props.put("sc_scs_idcService", svcName);
		// A missing StatusCode is stored as "-", which findValidRef then treats as having no
		// status.
		props.put("sc_scs_status", getLocalAllowMissing(binder, "StatusCode"));
		
		String stsMsg = binder.getLocal("StatusMessage");
		
		// Unlike the other fields, the message is added only when present, after localisation, and
		// never as "-".
		if ( stsMsg != null && stsMsg.length() != 0 ) {
			
			String locMsg = LocaleResources.localizeMessage(stsMsg, null);
		
			trace(false, "getLogOutput", "Localized StatusMessage from " + stsMsg + " to " + locMsg);
			
			stsMsg = locMsg;
			props.put("sc_scs_serviceMsg", stsMsg);		
		}


		trace(false, "getLogOutput", "Collecting special/custom fields for Service = " + binder.getLocal(SCT_PROP_SERVICE) 
														+ "; Service Sequence = " + binder.getLocal(SCT_SERVICE_SEQUENCE_KEY)
														+ "; Event Sequence = " + binder.getLocal(SCT_EVENT_SEQUENCE_KEY));

		props.put("sc_scs_callingProduct", "Core Server");
		props.put("sc_scs_eventType", "Webdav Content Access");

		trace(false, "getLogOutput", "Calling findUser for Service " + svcName);

		// Both helpers read and extend props; findValidRef depends on sc_scs_status having been
		// stored above.
		findUser( binder, props);

		trace(false, "getLogOutput", "Calling findValidRef for Service " + svcName);

		findValidRef( binder, props);


		Date d = rightNow.getTime();

		/*
		 * GMT date generation is optional
		 */
		String sctUseGMT = SharedObjects.getEnvironmentValue("SctUseGMT");

		// Only a case-insensitive "true" shifts the time; any other value or an unset value keeps
		// local time.
		if ( "true".equalsIgnoreCase(sctUseGMT) ) {

			trace(false, "getLogOutput", "Compute GMT timestamp for Service " + svcName);

			TimeZone z = rightNow.getTimeZone( );
			// In a zone with a raw offset of one hour that is in daylight time, the offset becomes
			// 7200000 ms. That amount is subtracted, so the calendar's local fields read as GMT.
			int  gmtOffset = z.getRawOffset( );
			if (z.inDaylightTime( rightNow.getTime( ) ) && z.useDaylightTime( ))
				gmtOffset += (1000*60*60);			
			d.setTime(d.getTime() - gmtOffset);
		}
		
		rightNow.setTime( d);

		// The calendar object itself is stored, not a formatted string.
		props.put("SctWebdavAccessTimestamp", rightNow);		

		trace(false, "getLogOutput", "Normal exit.");

		return props;


	} // getLogOutput( )


	/**
	 * Takes the first non-empty name from, in order, HTTP_INTERNETUSER, REMOTE_USER, the dUser
	 * local and the attached service's UserData. If none is found, comp_username is left out of
	 * the record.
	 */
	protected void findUser( DataBinder binder, Properties props) {
	
		String user = null;

		trace(false, "findUser", "Try for username from binder environment field HTTP_INTERNETUSER");

		String hiu = binder.getEnvironmentValue("HTTP_INTERNETUSER");

		if ( hiu != null && hiu.equals("") == false ) {

			trace(false, "findUser", "Selecting username " + hiu + " from binder LocalData HTTP_INTERNETUSER");

			user = hiu;

		} // found a good one

		if ( user == null ) {

			// if we don't have one, check the REMOTE_USER
			trace(false, "findUser", "Try for username from DataBinder field REMOTE_USER");

			String ru = binder.getEnvironmentValue("REMOTE_USER");

			if ( ru != null && ru.equals("") == false ) {

				trace(false, "findUser", "Selecting username " + ru + " from binder environment field REMOTE_USER");

				user = ru;

			} // found a good one
		}
	
		if ( user == null ) {

			// if we don't have one, check the dUser
			trace(false, "findUser", "Try for username from DataBinder field dUser");

			String du = binder.getLocal("dUser");

			if ( du != null && du.equals("") == false ) {

				trace(false, "findUser", "Selecting username " + du + " from binder LocalData dUser");

				user = du;

			} // found a good one
		}
	
		if ( user == null ) {

			// if we don't have one, check the UserData from the service
			trace(false, "findUser", "Try for username from UserData object");


			if ( m_service != null ) {

				UserData ud = m_service.getUserData( );

				if ( ud != null ) {

					String n = ud.m_name;

					if ( n != null && n.equals("") == false ) {

						trace(false, "findUser", "Selecting username " + n + " from attached UserData object");

						user = n;

					} // found a good one

				} // found the UserData
			}
		}

		if ( user != null )
			props.put("comp_username", user);
	
		

	} // findUser( )


	/**
	 * Adds comp_validRef "1" only when the status is null, empty or "-"; any real status code
	 * leaves the field absent.
	 */
	protected void findValidRef( DataBinder binder, Properties props) {
	

		trace(false, "findValidRef", "Checking Service Status");

		/*
		 * Check for no status code
		 */
		String sts = (String)props.get("sc_scs_status");

		if ( sts == null || sts.equals("") || sts.equals("-") ) {

			trace(false, "findValidRef", "Found NULL Service Status - setting comp_validRef = 1");

			props.put("comp_validRef", "1");

		} // found a null value
	
		
	} // findValidRef( )


	/**
	 * Both lookups turn null and empty alike into "-", so every field filled this way is
	 * non-empty.
	 */
	protected String getEnvAllowMissing(DataBinder binder, String key) {
		String val = binder.getEnvironmentValue(key);
		if ((val == null) || (val.length() == 0)) {
			return "-";
		}
		return val;
	}

	protected String getLocalAllowMissing(DataBinder binder, String key) {
		String val = binder.getLocal(key);
		if ((val == null) || (val.length() == 0)) {
			return "-";
		}
		return val;
	}

	/**
	 * A null argument would fail in the StringBuffer constructor; the callers here pass results of
	 * getEnvAllowMissing, which are never null.
	 */
	protected String replaceSpaces(String data) {

		StringBuffer buf = new StringBuffer(data);

		for (int idx = 0; idx < buf.length(); idx++) {

			if (buf.charAt(idx) == ' ') {
				buf.setCharAt(idx, '+');
			}
		}

		return buf.toString();

	} // replaceSpaces( )



	/**
	 * Returns the version information of this class.
	 *
	 * @param arg
	 *            - unused
	 * @return version information
	 */
	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 94032 $";
	}

	protected void trace( boolean force, String caller, String msg) {

		String origin = this.getClass( ).getName( )+ "." + caller + "( )";
		String fullMsg = origin + " - " + msg;
			
		Report.trace("pelravia", fullMsg, null);

		if ( force ) {
			System.out.println(fullMsg);
		}
	}

	/**
	 * Shorthand that never forces console output.
	 */
	protected void trace( String caller, String msg) {
		trace(false, caller, msg);
	}


	//
	// Dump the contents of a binder to a text file
	//
	protected void dumpBinder( DataBinder binder, ExecutionContext cxt, String filter) throws DataException, ServiceException {

		final String EOL = "\n";

		// Does nothing unless the setting is "true". For service X with filter webdavGet and file
		// counter 7, it writes X_webdavGet_7.hda under DEBUG_BINDERDUMP in the component log path.
		String enabled = SharedObjects.getEnvironmentValue(SCT_DEBUG_PROP_SERVICE_BINDER_DUMP_ENABLED);

		trace(false, "dumpBinder", "Found " + SCT_DEBUG_PROP_SERVICE_BINDER_DUMP_ENABLED + " = " + enabled);


		if ( enabled != null && enabled.equalsIgnoreCase("true") ) {


			if ( binder != null ) {
				
				trace(false, "dumpBinder", "Sequence = " + binder.getLocal("SctSequence"));
				// get the name of the service
				String svc = binder.getLocal(SCT_PROP_SERVICE);
				String co_name = null;

				// The controlling object is used only to name it in the trace.
				Object o = cxt.getControllingObject( );

				// get the name of the controlling object
				if ( o != null ) {

					Class c = o.getClass( );

					co_name = c.getName( );

					trace(false, "dumpBinder", "ControllingObject " + co_name);

				} else {
				
					co_name = "NULL";
				
					trace(false, "dumpBinder", "NULL ControllingObject???");
						
				} // verify controlling object


				String binderDump = svc + "_" + filter + "_" + DataBinder.getNextFileCounter() + ".hda";
				String dir = FileUtils.fileSlashes(SctConfigInfo.getComponentLogPath( ) + File.separator + "DEBUG_BINDERDUMP" + File.separator);
				
				trace(false, "dumpBinder", "For IdcService " + svc + "; Controlled by " + co_name + " - Dumping binder to " + binderDump + " in directory " + dir);

				// The directory must exist before the binder is serialized into it.
				FileUtils.checkOrCreateDirectory(dir, 255);


				// dump binder data first
				ResourceUtils.serializeDataBinder(dir, binderDump, binder, true, false);

				// now append rest of binder environment
				FileOutputStream fos = null;
				try {

					// Opened in append mode, so the environment listing follows the serialized
					// binder data instead of replacing it.
					fos = new FileOutputStream(dir + binderDump, true);
					OutputStreamWriter osw = new OutputStreamWriter(fos);

					Enumeration envKeys = binder.getEnvironment().keys();

					// mark the start
					osw.write("Dumping Binder Environment ..." + EOL);
					osw.write("============================" + EOL);

					while (envKeys.hasMoreElements()) {

						String k = (String) envKeys.nextElement();
						osw.write(k + " = " + binder.getEnvironmentValue(k) + EOL);

					}

					// mark the end
					osw.write("=======================" + EOL);
					osw.write("End of Binder Environment" + EOL);
					osw.write(EOL);

					osw.flush();
					osw.close();

				} catch ( Exception ex ) {

					// Failures while writing the environment are only traced; the serialized
					// binder part already written stays in the file.
					trace(false, "dumpBinder", "Unexpected Exception " + ex + " writing to binder dump file " + dir + binderDump);
				} finally {
					FileUtils.closeObject(fos);
				}

			} else {
				trace(false, "dumpBinder", "NULL binder ");
			}// verify binder

		} else {
				trace(false, "dumpBinder", "Dump not enabled");
		}

	} // dumpBinder( )

} // PelraViaWebdavFilter
