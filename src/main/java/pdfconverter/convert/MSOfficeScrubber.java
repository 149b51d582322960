/*
 * Scrubs a Microsoft Office document with the bitFORM secure API as a post-processing step,
 * removing only macros and code and weak protections. initStep creates the request, convert
 * configures it and calls scrubFile to run it. On success the scrubbed copy replaces the input,
 * possibly under a new extension taken from a configuration table. The step result records either
 * success with the original format or a failure message.
 */
package pdfconverter.convert;

import cymevik.convert.engines.BaseCodeStep;
import cymevik.utils.DosFileUtils;

import zendatra.common.FileUtils;
import zendatra.common.Report;
import zendatra.data.DataResultSet;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcMessageUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import net.bitform.api.options.ScrubOption;
import net.bitform.api.secure.SecureOptions;
import net.bitform.api.secure.SecureRequest;
import net.bitform.api.secure.SecureResponse;

/**
 * This conversion is a post-processing step to use the bitFORM API to scrub a
 * Microsoft Office document.
 */

public class MSOfficeScrubber extends BaseCodeStep
{
    /**
     * Created in initStep and configured in convert, so convert assumes initStep has already run.
     */
    protected SecureRequest m_request;

    public MSOfficeScrubber()
    {
        super();
    }

    /**
     * Create the bitFORM request.
     */
    @Override
    public void initStep()
    {
        m_request = new SecureRequest();
    }

    /**
     * Get the source document and setup the bitform request for processing.
     *
     */
    @Override
    public void convert() throws Exception
    {
        Report.trace("refinery", "Scrubbing MSOffice file", null);
        String inFile = m_convProps.getProperty("InFilePath");

        // Source and Target files
        String scrubbedFile = inFile + ".scrubbed";
        // Set before scrubbing so scrubFile's log and failure messages name the input file.
        m_convertedFile = inFile;

        boolean scrubSuccess = false;

        // Falls back to 120000 when the environment does not set MSOfficeScrubTimeout.
        long timeout = SharedObjects.getTypedEnvironmentInt("MSOfficeScrubTimeout", 120000, 18, 19);
        m_request.setOption(SecureOptions.RequestTimeout, timeout);

        // Set bitFORM request params
        m_request.setOption(SecureOptions.JustAnalyze, false);
        m_request.setOption(SecureOptions.SourceDocument, new File(inFile));
        m_request.setOption(SecureOptions.ScrubbedDocument, new File(scrubbedFile));

        // Configure default scrub behavior
        m_request.setOption(SecureOptions.DefaultScrubBehavior, ScrubOption.Action.NONE);

        // Leave Office properties untouched by default
        m_request.setOption(SecureOptions.Properties.defaultAction, SecureOptions.Properties.Action.None);

        // Turn on scrubbing of Macros/Code and Weak Protections.
        setOptionToScrub(SecureOptions.MacrosAndCode);
        setOptionToScrub(SecureOptions.WeakProtections);

        // Do actual scrubbing.
        scrubSuccess = scrubFile(m_request);

        // if scrub was ok, replace input file with the scrubbed file
        if (scrubSuccess) {

            // delete the original doc
            FileUtils.deleteFile(inFile);

            // need to translate the extension from the ones that if we receive it, will
            // be translated to the proper extension for MIREDEX to apply the appropriate converters
            String orgExt = FileUtils.getExtension(inFile);
            DataResultSet renameExtensions = SharedObjects.getTable("MsScrubRenameExtensions");
            // The first column is matched against the input's extension, and a matching row gives
            // the replacement extension in column 1.
            List<String> row = renameExtensions.findRow(0, orgExt, 0, 0);

            if (row != null) {// if it is a new extension
              String clnExt = row.get(1);
              String clnPath = DosFileUtils.changeFileExt(inFile, clnExt);
              FileUtils.copyFile(scrubbedFile, clnPath);
              // and now to set the new path into properties
              m_convProps.put("InFilePath", clnPath);
              m_scriptEvaluator.mergerToBinder(m_convProps);
            } else {// if it isn't a different extension
              FileUtils.copyFile(scrubbedFile, inFile);
            }

            m_stepResult.setErrorCode(1); // ok result
            // Scrubbing keeps the document's format, so the incoming dFormat is passed on
            // unchanged.
            m_format = m_convProps.getProperty("dFormat"); // always the same format
        }
    }

    /**
     * Process the file with a bitForm request.
     *
     * @param request request to process.
     * @return true if bitFORM processed the file
     */
    protected boolean scrubFile(SecureRequest request)
    {
        boolean wasScrubbed = false;
        try
        {
            // Start by writing a message to the log
            writeLogEntry(IdcMessageUtils.lc("csStartScrub", new Object[] { m_convertedFile }));
            updateStatusMsg(IdcMessageUtils.lc("csStartScrubStatus", new Object[0]));
            // Do scrubbing
            request.execute();
            updateStatusMsg(IdcMessageUtils.lc("csCompletedScrubStatus", new Object[0]));
            //Get results from request
            SecureResponse response = request.getResponse();
            // Only WasProcessed decides success; the per-option reactions below are just traced.
            wasScrubbed = response.getResult(SecureOptions.WasProcessed);
            String sourceFormat = response.getResult(SecureOptions.SourceFormat).getName();

            //Write Scrub results to log
            if (wasScrubbed) {
                if (response.getResult(SecureOptions.MacrosAndCode) == ScrubOption.Reaction.DOESNOTEXIST) {
                    Report.trace("refinery", "The document did not contain Code", null);
                } else if (response.getResult(SecureOptions.MacrosAndCode) == ScrubOption.Reaction.SCRUBBED) {
                    Report.trace("refinery", "Code was removed from the document", null);
                }
                if (response.getResult(SecureOptions.WeakProtections) == ScrubOption.Reaction.DOESNOTEXIST) {
                    Report.trace("refinery", "The document did not contain any weak protections", null);
                } else if (response.getResult(SecureOptions.WeakProtections) == ScrubOption.Reaction.SCRUBBED) {
                    Report.trace("refinery", "Weak protections were removed from the document", null);
                }
                writeLogEntry(IdcMessageUtils.lc("csScrubSuccess", new Object[] { m_convertedFile, sourceFormat }));
            }
            else
            {
                // An unprocessed document becomes a step failure that names the detected source
                // format.
                m_stepResult.forceFailure(IdcMessageUtils.lc("csScrubFailed", new Object[] { m_convertedFile, sourceFormat }), null);
            }
        }
        catch (IOException unexpected)
        {
            Report.trace("refinery", null, unexpected);
            m_stepResult.forceFailure(IdcMessageUtils.lc("csScrubHadErr", new Object[] { m_convertedFile }), unexpected);
            wasScrubbed = false;
        }
        return wasScrubbed;
    }

    /**
     * This allows overriding the defaults to turn on scrubbing for specific bitFORM options
     * @param opt The option to turn on.
     */
    protected void setOptionToScrub(ScrubOption opt)
    {
        // Only options passed here change from the NONE default set in convert; it acts on
        // m_request, which initStep must have created.
        m_request.setOption(opt, ScrubOption.Action.SCRUB);
    }

    public static Object idcVersionInfo(Object o)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 96669 $";
    }
}
