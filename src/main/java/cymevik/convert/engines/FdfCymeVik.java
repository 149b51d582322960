/*
 * Turns a submitted FDF form into a filled, rendered form. preConversionStep reads the FDF at
 * InFilePath and stamps the dID, dDocName, dRevisionID and dRevLabel converter properties into its
 * /Fields entries. It also rewrites the /F template reference from a web URL into a backslash path
 * under WeblayoutDir, writes the result to tempform.fdf in the data exchange directory and points
 * InFilePath at it. convert then runs the SubmitForm sub-step on that file and runs
 * PostscriptToPDF only when the last step result is PostScript. postConversionStep deletes the
 * temporary FDF, whose path m_tempFile carries between the two steps.
 */
package cymevik.convert.engines;

import cymevik.data.StepResult;

import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.fdf.Fdf;
import zendatra.fdf.FdfParseException;
import zendatra.server.DirectoryLocator;
import zendatra.shared.SharedObjects;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

public class FdfCymeVik extends BaseCodeStep
{
	/**
	 * Path of the rewritten FDF, set only once the writer has created it; postConversionStep
	 * deletes it only when non-null.
	 */
	protected String m_tempFile = null;

	/**
	 * Perform the step.
	 */
	public void convert() throws Exception
	{
		// Must run first because it swaps InFilePath for the rewritten FDF that SubmitForm
		// consumes; read errors are rethrown, while other failures are recorded on m_stepResult
		// and convert goes on to the sub-step.
		String origInPath = m_convProps.getProperty("InFilePath");
		preConversionStep();
		// InFilePath changes only when preConversionStep completes without recording a failure.
		boolean preFailed = m_convProps.getProperty("InFilePath").equals(origInPath);

		executeSubStep("SubmitForm");

		// An abort during SubmitForm also skips the temporary file cleanup and the result settings
		// below.
		if ((m_wait != null) && m_wait.isAborting())
		{
			return;
		}

		// The last entry of m_stepsResultsVector is taken as the SubmitForm output; only a
		// PostScript output needs the extra PostscriptToPDF pass.
		StepResult lsr = (StepResult)m_stepsResultsVector.lastElement();
		if (lsr.getFormat().equals("application/postscript"))
		{
			executeSubStep("PostscriptToPDF");
		}

		postConversionStep();

		m_format = "application/fdf";
		// The form as submitted: the temporary FDF that preConversionStep may have put in
		// InFilePath is already deleted.
		m_convertedFile = origInPath;
		if (!preFailed)
		{
			m_stepResult.setErrorCode(1);
		}
	}

	protected void preConversionStep() throws Exception
	{
		String inPath = m_convProps.getProperty("InFilePath");
		Vector v;
		try
 		{
			FileReader r = new FileReader(inPath);
			// Fdf.read returns the parsed top-level objects, with dictionaries as Properties,
			// which the /FDF search below relies on.
			try
			{
				v = Fdf.read(r);
			}
			finally
			{
				r.close();
			}
		}
		catch (FileNotFoundException e)
		{
			// Each read failure is logged, recorded on the step result under its own message key
			// and rethrown, so convert stops before any sub-step.
			String errmsg = "!csFDFNativeFileMissingError";
			SystemUtils.err(e, errmsg);
			m_stepResult.forceFailure(errmsg, e);
			throw e;
		}
		catch (IOException e)
		{
			String errmsg = "!csFDFReadingFDFError," + inPath;
			SystemUtils.err(e, errmsg);
			m_stepResult.forceFailure(errmsg, e);
			throw e;
		}
		catch (FdfParseException e)
		{
			String errmsg = "!csFDFInvalidFile," + inPath;
			SystemUtils.err(e, errmsg);
			m_stepResult.forceFailure(errmsg, e);
			throw e;
		}

		// search v for /FDF dictionary
		Properties fdf = null;
		// Takes the first top-level dictionary holding a /FDF entry; the assignment inside the
		// test both captures and checks it.
		int length = v.size();
		for (int i = 0;i < length;i++)
		{
			Object obj = v.elementAt(i);
			if (obj instanceof Properties)
			{
				Properties props = (Properties)obj;

				// search for /FDF
				if ((fdf = (Properties)props.get("/FDF")) != null)
				{
					break;
				}
			}
		}

		// check to see if we found one
		if (fdf == null)
		{
			// Without a /FDF dictionary nothing is rewritten and InFilePath keeps the original
			// file.
			String msg = "Unable to find /FDF dictionary.";
			m_stepResult.forceFailure(msg, new Throwable());
			return;
		}

		// These are the standard FDF properties
		Vector fields = (Vector)fdf.get("/Fields");
		String templateUrl = fdf.getProperty("/F");

		// These are our defaults
		String dID = m_convProps.getProperty("dID");
		String dDocName = m_convProps.getProperty("dDocName");
		String dRevisionID = m_convProps.getProperty("dRevisionID");
		String dRevLabel = m_convProps.getProperty("dRevLabel");

		Properties dictionary;
		String fieldName;
		String value;
		// Both /F and /Fields are required; if either is missing the step fails with the
		// fields-missing message after this block.
		if ((templateUrl != null) && (fields != null))
		{
			// remove parens around the path to the postscript template
			length = templateUrl.length();
			// FDF string values keep their parentheses, e.g. (abc) of length 5 becomes abc via
			// substring(1, 4); field names below are still compared with the parentheses on.
			templateUrl = templateUrl.substring(1, length - 1);
			// Check fields for fields to replace
			length = fields.size();

			// these will be the values we want
			boolean isFinalVersion = false;
			// These flags record which known fields already exist, so the blocks after the loop
			// append only the missing ones.
			boolean dIDfinished = false;
			boolean dDocNameFinished = false;
			boolean dRevisionIDFinished = false;
			boolean dRevLabelFinished = false;

			for (int i = 0;i < length;i++)
			{
				dictionary = (Properties)fields.elementAt(i);
				// The /T value is cast and compared directly, so every field dictionary is
				// expected to carry a name.
				fieldName = (String)dictionary.get("/T");

				// Check name and compare against our expected values
				// Check for finalVersion, then dID, dDocName, dRevisionID, dRevLabel
				if (fieldName.equals("(finalVersion)"))
				{
					value = (String)dictionary.get("/V");
					// A value of two characters or fewer is only the parentheses, e.g. (), so it
					// counts as not final.
					if ((value != null) && (value.length() > 2))
					{
						value = value.substring(1, value.length() - 1);
						isFinalVersion = StringUtils.convertToBool(value, false);
					}
					else
					{
						isFinalVersion = false;
					}
				}
				else if ((dID != null) && fieldName.equals("(dID)"))
				{
					dictionary.put("/V", "(" + dID + ")");
					// In the FDF format /SetFf sets field flags and bit 1 is read-only, so dID,
					// dDocName and dRevisionID become read-only; dRevLabel stays editable.
					dictionary.put("/SetFf", "1");
					dIDfinished = true;
				}
				else if ((dDocName != null) && fieldName.equals("(dDocName)"))
				{
					dictionary.put("/V", "(" + dDocName + ")");
					dictionary.put("/SetFf", "1");
					dDocNameFinished = true;
				}
				else if (fieldName.equals("(dRevisionID)"))
				{
					// overapplied this, to insure default, properly used in blank forms case
					dictionary.put("/V", "("+((dRevisionID != null)? dRevisionID : "")+")");
					dictionary.put("/SetFf", "1");
					dRevisionIDFinished = true;
				}
				else if ((dRevLabel != null) && fieldName.equals("(dRevLabel)"))
				{
					dictionary.put("/V", "(" + dRevLabel + ")");
					dRevLabelFinished = true;
				}
			}

			Properties field;
			// Fields the form lacks are appended with the same name, value and flag layout, so the
			// values still reach the output.
			if (!dIDfinished && (dID != null))
			{
				field = new Properties();
				field.put("/T", "(dID)");
				field.put("/V", "(" + dID + ")");
				field.put("/SetFf", "1");
				fields.addElement(field);
			}
			if (!dDocNameFinished && (dDocName != null))
			{
				field = new Properties();
				field.put("/T", "(dDocName)");
				field.put("/V", "(" + dDocName + ")");
				field.put("/SetFf", "1");
				fields.addElement(field);
			}
			if (!dRevisionIDFinished && (dRevisionID != null))
			{
				field = new Properties();
				field.put("/T", "(dRevisionID)");
				field.put("/V", "(" + dRevisionID + ")");
				field.put("/SetFf", "1");
				fields.addElement(field);
			}
			if (!dRevLabelFinished && (dRevLabel != null))
			{
				field = new Properties();
				field.put("/T", "(dRevLabel)");
				field.put("/V", "(" + dRevLabel + ")");
				fields.addElement(field);
			}

			if (isFinalVersion)
			{
				// Mark the resulting PDF to be made final
				m_cxt.setCachedObject("makePDFFinal", Boolean.TRUE);
			}

			// We have the path to the postscript file set currently using
			// http://host[:port]/weblayout/groups/group/doctype/doc.ps
			// we want to have the windows path on disk.  Update /F.
			// /F(http://host.example/weblayout/groups/group/doctype/doc.ps)
			// /F(Y:\\...\\doc.ps)
			String relRoot = DirectoryLocator.getWebRoot(true);
			// Cuts everything up to and including the first //, leaving host, optional port and
			// path; a value without // is used as it stands.
			int i = templateUrl.indexOf("//");
			if (i >= 0)
			{
				templateUrl = templateUrl.substring(i + 2);
			}
			i = templateUrl.indexOf(relRoot);
			// If the web root is absent the template cannot be mapped to a disk path, so the step
			// fails.
			if (i < 0)
			{
				// couldn't find us, fail
				m_stepResult.forceFailure("!csFDFURLError." + templateUrl, new Throwable());
				return;
			}
			// E.g. with relRoot /r/ and remaining text h/r/groups/a.ps, relPath is groups/a.ps;
			// the replace below turns every slash in the joined path, WeblayoutDir included, into
			// a backslash.
			String relPath = templateUrl.substring(i + relRoot.length());
			String webLayoutDir = SharedObjects.getEnvironmentValue("WeblayoutDir");
			String templatePath = webLayoutDir + relPath;
			templatePath = templatePath.replace('/','\\');

			// Postscriptize this string, otherwise we won't be able to write it
			// to the fdf.
			templatePath = Fdf.postscriptString(templatePath);
			fdf.put("/F", templatePath);

			// Write the FDF back out and do the conversion
			inPath = (String)m_cxt.getCachedObject("dataExchangePath") + "tempform.fdf";
			FileWriter w;
			try
			{
				w = new FileWriter(inPath);
				// Set as soon as the file exists, so postConversionStep removes it even when the
				// write below fails.
				m_tempFile = inPath;
				try
				{
					Fdf.write(w, v);
				}
				finally
				{
					w.close();
				}
			}
			catch (IOException e)
			{
				// On a write failure InFilePath still names the original FDF.
				m_stepResult.forceFailure("!csFDFCreatedNewFDFError," + inPath, e);
				return;
			}

			// Set inPath in converter properties
			m_convProps.put("InFilePath",inPath);
			return;
		}
		m_stepResult.forceFailure("!csFDFFieldsMissingError", new Throwable());
		return;
	}

	protected void postConversionStep()
	{
		if (m_tempFile != null)
		{			
			File f = new File(m_tempFile);
			// The result of the delete is not checked.
			f.delete();
		}
	}

	/**
	 * version information
	 */
	public static Object idcVersionInfo(Object arg)
	{
		// Returns a fixed release string; the argument is ignored.
		return "releaseInfo=dev,releaseRevision=$Rev: 152873 $";
	}
}
