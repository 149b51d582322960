/*
 * Turns a watermark template binder into in-memory watermark objects and PDF security settings for
 * one rendering request. Both constructors end in init. The path constructor first reads the
 * binder from disk and runs it through PdfwUtils.upgradeTemplate; the other constructor hands its
 * binder to init unchanged. init reads the version, security level, passwords and permission flags
 * from the binder's local values, builds signature, image and text watermarks row by row from
 * three result sets, then scans the text marks to set the user- and time-specific flags. The
 * getters only expose that state, so they carry meaning once a constructor has returned.
 */
package pdfwatermark;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.conversion.CryptoPasswordUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.Workspace;
import zendatra.resource.ResourceUtils;

import java.util.Vector;

public class PdfwTemplate
{
	//PROPERTIES
	protected boolean				m_bIsUserSpecific	= false;	//Any watermark references User-Name substitution variables
	/**
	 * Both flags start false and are only ever set to true, by the final scan in init. Only text
	 * marks are looked at, so image and signature marks never change them.
	 */
	protected boolean				m_bIsTimeSpecific	= false;	//Any watermark references Date-Time substitution variables

    /**
     * Each list is filled in result-set row order by init. The getters return these same Vector
     * instances, so callers see the template's own lists, not copies made here.
     */
    protected Vector<PdfwImageWatermark>	m_vImageMarks	= new Vector<PdfwImageWatermark>();
    protected Vector<PdfwTextWatermark>	m_vTextMarks	= new Vector<PdfwTextWatermark>();
    protected Vector<PdfwSignatureWatermark>	m_vSignatureMarks	= new Vector<PdfwSignatureWatermark>();
	/**
	 * These come straight from the template's local values, and the code treats a missing key as
	 * possibly null. After init, the two password fields hold plaintext, decrypted first when
	 * pdfwPasswordsEncrypted is "1".
	 */
	protected String				m_version;
	protected String				m_secLevel;
	protected String				m_secUserPwd;
	protected String				m_secOwnerPwd;
	protected String				m_secPwdsEncrypted;
	protected String				m_secAllowPrint;
	protected String				m_secAllowCopy;

	//CONSTRUCTORS
	public PdfwTemplate(	Workspace		ws,
						ExecutionContext	cxt,
						String			dUser,
						DataResultSet		drsPdfInfo,
						DataBinder            svcBinder,
						DataBinder		rawTemplate     )
		throws ServiceException, DataException
	{
		// No upgradeTemplate step runs on this path, so init reads the binder in whatever layout
		// it arrives.
		init(ws, cxt, dUser, drsPdfInfo, svcBinder, rawTemplate);
	}


	public PdfwTemplate(	Workspace		ws,
						ExecutionContext	cxt,
						String			dUser,
						DataResultSet		drsPdfInfo,
						DataBinder		svcBinder,
						String			templatePath    )
		throws ServiceException, DataException
	{
		String methodName = "PdfwTemplate";
		trace(methodName, "PDFWatermark template path constructor with templatePath = " + templatePath );

		// The path is split so that ResourceUtils.readDataBinder can load the template file from
		// its directory by name.
		String templDir  = FileUtils.getDirectory(templatePath);
		String templName = FileUtils.getName(templatePath);
		trace(methodName, "Calling ResourceUtils.readDataBinder for template dir = " + templDir + "; template name = " + templName );
		DataBinder tmplBinder = ResourceUtils.readDataBinder(templDir, templName);
		// A null binder means the template could not be read. The error message carries only the
		// file name, not the directory.
		if ( tmplBinder == null )
		{
			trace(methodName, "Calling ResourceUtils.readDataBinder( ) returned NULL");
			String msg = LocaleUtils.encodeMessage("csPdfwInvalidTemplateID", null, templName);
			throw new ServiceException(msg);
		}

		//Make sure we have an UPDATED template before instantiating the object
		String userPwd   = tmplBinder.getLocal("pdfwUserPassword");
		String ownerPwd  = tmplBinder.getLocal("pdfwOwnerPassword");
		// Passwords are traced only as null or masked, both before and after the upgrade. The pair
		// of traces shows whether upgrading added or dropped them without exposing their values.
		trace(methodName, "BEFORE upgrade got userPwd = " + (userPwd == null ? "null" : "****") + "; ownerPwd = " + (ownerPwd == null ? "null" : "****") );
		trace(methodName, "Calling PdfwUtils.upgradeTemplate( )");
		// From here on, the upgraded binder replaces the raw one. A null result stops construction
		// before init runs.
		DataBinder newBinder = PdfwUtils.upgradeTemplate(tmplBinder);
		if (newBinder == null)
		{
			trace(methodName, "Internal Error: Unrecognized PDFWatermark Template");
			throw new ServiceException("Internal Error: Unrecognized PDFWatermark Template");
		}
		userPwd   = newBinder.getLocal("pdfwUserPassword");
		ownerPwd  = newBinder.getLocal("pdfwOwnerPassword");
		trace(methodName, "AFTER upgrade got userPwd = " + (userPwd == null ? "null" : "****") + "; ownerPwd = " + (ownerPwd == null ? "null" : "****") );

		trace(methodName, "Calling init( )");
		init(ws, cxt, dUser, drsPdfInfo, svcBinder, newBinder);
		trace(methodName, "Done with Constructor");
	}


	//METHODS
	protected boolean init(	Workspace		ws,
					ExecutionContext	cxt,
					String			user,
					DataResultSet		drsPdfInfo,
					DataBinder		svcBinder,
					DataBinder		dbTemplate     )
		throws ServiceException, DataException
	{
		// init always returns true. Failures surface only as exceptions thrown by the binder,
		// crypto or watermark init calls.
		String methodName = "init";
		trace(methodName, "Function entry ...");

		m_version            = dbTemplate.getLocal("pdfwTemplateVersion");
		m_secLevel           = dbTemplate.getLocal("pdfwSecurityLevel"   );
		trace(methodName, "Found m_version = " + m_version + "; m_secLevel = " + m_secLevel);

		m_secPwdsEncrypted   = dbTemplate.getLocal("pdfwPasswordsEncrypted" );
		trace(methodName, "Got m_secPwdsEncrypted = " + m_secPwdsEncrypted );
		// Only the exact value "1" selects decryption. Any other value makes the stored values be
		// used as plaintext.
		if ("1".equals(m_secPwdsEncrypted))
		{
			trace(methodName, "Checking password encoding fields ..." );
			String userPwdEnc = dbTemplate.getLocal("pdfwUserPasswordEncoding" );
			// A missing or empty encoding field is written back into dbTemplate as AES before
			// decryption, so determinePassword finds an encoding for each password. This changes
			// the binder that was passed in.
			if ( ( userPwdEnc == null ) ||
			     ( userPwdEnc.length() == 0 ) )
			{
				trace(methodName, "Reset user password encoding" );
				dbTemplate.putLocal("pdfwUserPasswordEncoding", "AES");
			}
			String ownerPwdEnc = dbTemplate.getLocal("pdfwOwnerPasswordEncoding" );
			if ( ( ownerPwdEnc == null ) ||
			     ( ownerPwdEnc.length() == 0 ) )
			{
				trace(methodName, "Reset owner password encoding" );
				dbTemplate.putLocal("pdfwOwnerPasswordEncoding", "AES");
			}
			trace(methodName, "Decrypting passwords" );
			// determinePassword receives the field name together with the binder that holds both
			// the stored value and its encoding field.
			m_secUserPwd	   = CryptoPasswordUtils.determinePassword("pdfwUserPassword",  dbTemplate, false);
			trace(methodName, "Got decrypted User password" );
			m_secOwnerPwd	   = CryptoPasswordUtils.determinePassword("pdfwOwnerPassword", dbTemplate, false);
			trace(methodName, "Got decrypted Owner password" );
		}
		else
		{
			trace(methodName, "?Using UNENCRYPTED Passwords" );
			m_secUserPwd         = dbTemplate.getLocal("pdfwUserPassword"    );
			m_secOwnerPwd        = dbTemplate.getLocal("pdfwOwnerPassword"   );
		}
		m_secAllowPrint      = dbTemplate.getLocal("pdfwAllowPrinting"   );
		m_secAllowCopy       = dbTemplate.getLocal("pdfwAllowCopy"       );

		// We will build Signature, Image and Text watermarks
		//Build Signature Watermarks
		DataResultSet drsSignatures = (DataResultSet)dbTemplate.getResultSet("PdfwSignatureWatermarks" );
		if (    ( drsSignatures != null ) &&
		        ( drsSignatures.getNumRows () > 0 ) )
		{
			// first() positions at the first row and next() advances until isRowPresent is false.
			// Without next(), the loop would build the first row forever.
			drsSignatures.first();
			while (drsSignatures.isRowPresent() )
			{
				trace(methodName, "Build a Signature watermark");
				PdfwSignatureWatermark sig = new PdfwSignatureWatermark();
				// Signature and text marks get the user, the PDF info and the service binder for
				// substitution.
				sig.init(cxt, user, drsPdfInfo, svcBinder, drsSignatures.getCurrentRowValues());
				m_vSignatureMarks.addElement(sig);

				drsSignatures.next();
			}
		}

		//Build Image Watermarks
		DataResultSet drsImage = (DataResultSet)dbTemplate.getResultSet("PdfwImageWatermarks" );
		if (    ( drsImage != null ) &&
		        ( drsImage.getNumRows () > 0 ) )
		{
			drsImage.first();
			while (drsImage.isRowPresent() )
			{
				trace(methodName, "Build an Image watermark");
				PdfwImageWatermark im = new PdfwImageWatermark();
				// Image marks receive the workspace and their row only, with no user or PDF info.
				im.init(ws, cxt, drsImage.getCurrentRowValues());
				m_vImageMarks.addElement(im);

				drsImage.next();
			}
		}

		//Build Text Watermarks
		DataResultSet drsText = (DataResultSet)dbTemplate.getResultSet("PdfwTextWatermarks" );
		if (    ( drsText != null ) &&
		        ( drsText.getNumRows () > 0 ) )
		{
			drsText.first();
			while (drsText.isRowPresent() )
			{
				trace(methodName, "Build a Text watermark");
				PdfwTextWatermark txt = new PdfwTextWatermark();
				txt.init(cxt, user, drsPdfInfo, svcBinder, drsText.getCurrentRowValues());
				m_vTextMarks.addElement(txt);

				drsText.next();
			}
		}

		//Set flags on custom values
		for (int idx = 0; idx < m_vTextMarks.size(); ++idx)
		{
			if (m_vTextMarks.elementAt(idx).haveUserName() )
			{
				m_bIsUserSpecific = true;
			}
			if (m_vTextMarks.elementAt(idx).haveDateTime() )
			{
				m_bIsTimeSpecific = true;
			}
		}

		trace(methodName, "init complete ....");

		return true;
	}


	protected Vector getImageMarks()
	{
		return m_vImageMarks;
	}


	protected Vector getTextMarks()
	{
		return m_vTextMarks;
	}


	protected Vector getSignatureMarks()
	{
		return m_vSignatureMarks;
	}


	protected boolean doSecurity()
	{
		// Security applies whenever a level is set and is not exactly "NONE". A null level turns
		// it off, and the comparison is case-sensitive, so "none" still turns it on.
		return  ( m_secLevel != null ) &&
		        ( ! m_secLevel.equals("NONE") );
	}


	protected String getSecurityLevel()
	{
		return m_secLevel;
	}


	protected String getUserPassword()
	{
		// Only the call itself is traced; the password value stays out of the log.
		trace(false, "getUserPassword", "Returning User password" );
		return m_secUserPwd;
	}


	protected String getOwnerPassword()
	{
		trace(false, "getOwnerPassword", "Returning Owner password" );
		return m_secOwnerPwd;
	}


	protected String getAllowPrint()
	{
		return m_secAllowPrint;
	}


	protected String getAllowCopy()
	{
		return m_secAllowCopy;
	}


	protected boolean isUserSpecific()
	{
		return m_bIsUserSpecific;
	}


	protected boolean isTimeSpecific()
	{
		return m_bIsTimeSpecific;
	}


	public static Object idcVersionInfo(Object arg)
	{
		// Returns a fixed release string and ignores arg.
		return "releaseInfo=dev,"
		+"releaseRevision=$Rev: 92323 $";
	}


    protected void trace(	boolean force,
    						String methodName,
				 		String msg)
    {
		// Every message is prefixed with the class and method name and sent to the pdfwatermark
		// trace section. force also echoes it to standard output, and getClass() reports a
		// subclass's name when called on one.
		String origin  = getClass().getName() + "." + methodName + "( )";
    		String fullMsg = origin + " - " + msg;
    		Report.trace("pdfwatermark", fullMsg, null);
    		if (force)
    			System.out.println(fullMsg);
    }


    protected void trace(	String methodName,
				String	  msg)
    {
		// This shorthand never echoes to the console.
		trace(false, methodName, msg);
    }


}
