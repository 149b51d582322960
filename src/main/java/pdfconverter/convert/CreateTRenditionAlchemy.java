/*
 * Step that makes a JPEG thumbnail rendition by running the external engine at
 * ImageAlchemyExePath. convert resolves the rendition output path from thumbnailformat and takes
 * the source from the srcImage parameter, falling back to the previous step's result when that
 * file is missing. It then builds the engine command line and runs it through ConverterLaunch. The
 * engine's stderr is kept in m_alchemyErrMsg, and when no output file exists it is trimmed into
 * the failure message.
 */
package pdfconverter.convert;

import cymevik.convert.ConversionScriptEvaluator;
import cymevik.convert.ConverterLaunch;
import cymevik.convert.engines.BaseCodeStep;
import cymevik.data.AdditionalRenditionUtils;
import cymevik.utils.DosFileUtils;

import zendatra.common.FileUtils;
import zendatra.common.ServiceException;
import zendatra.common.StackTrace;
import zendatra.shared.SharedObjects;

/**
 * Creates a thumbnail rendition using Image Alchemy.
 */
public class CreateTRenditionAlchemy extends BaseCodeStep {
    protected AdditionalRenditionUtils m_rendUtils;
    protected boolean m_thumbnailCreated = true;
    protected String m_sourceFile;
    protected String m_thumbnailEngine;
    protected String m_alchemyErrMsg = null;

    public void initStep() {
        m_rendUtils = new AdditionalRenditionUtils(m_cxt);
    }

    public void convert() throws Exception {
        // Set up the thumbnail rendition output path, then build and run the
        // engine command line.
        String thumbnailExtension = SharedObjects.getEnvironmentValue("thumbnailformat");
        // The output path is only valid after the rendition has been set up by extension, so setup
        // failure ends the step before anything else runs.
        if (!m_rendUtils.setAdditionRenditionByExtension(thumbnailExtension)) {
            m_stepResult.forceFailure("!csThumbnailErrorSettingRendition", new StackTrace());
            return;
        }
        m_convertedFile = m_rendUtils.getRenditionFilePath();
        ConversionScriptEvaluator scriptEvaluator = (ConversionScriptEvaluator) m_cxt.getCachedObject("ConversionScriptEvaluator");
        // The evaluated parameters are only checked for null; srcImage is read separately below.
        String stepParams = scriptEvaluator.evaluateScript(m_stepData.m_parameters);
        if (stepParams == null) {
            m_stepResult.forceFailure("!csThumbnailNoInputFilePassedError", new StackTrace());
            return;
        }

        m_sourceFile = m_stepData.getValueFromParameters("srcImage", m_cxt);

        if (m_sourceFile == null || m_sourceFile.length() == 0) {
            m_stepResult.forceFailure("!csThumbnailNoInputFilePassedError", new StackTrace());
            return;
        }

        // If the source file does not exist, use the result of the previous
        // step as the input file.
        if (FileUtils.checkFile(m_sourceFile, true, false) != 0) {
            m_sourceFile = m_prevResult.getResultPath();
        }

        m_thumbnailEngine = SharedObjects.getEnvironmentValue("ImageAlchemyExePath");
        if (FileUtils.checkFile(m_thumbnailEngine, true, false) != 0) {
            m_stepResult.forceFailure("!csAlchemyMissing", new StackTrace());
            return;
        }

        setupAlchemyEngine();
        // An aborting wait returns without setting any step result.
        if (m_wait != null && m_wait.isAborting()) {
            return;
        }

        String clnMsg = "";
        if (FileUtils.checkFile(m_convertedFile, true, false) != 0) {
            if (m_alchemyErrMsg != null) {
                // strip the fixed-length prefix and the last two characters
                clnMsg = m_alchemyErrMsg.length() > 85
                        ? m_alchemyErrMsg.substring(83, m_alchemyErrMsg.length() - 2) : m_alchemyErrMsg;
            }
            m_stepResult.forceFailure(clnMsg.length() > 0 ? clnMsg : "!csAlchemyNoOutput", new StackTrace());
            writeLogEntry("!csAlchemyNoOutput,!$ " + clnMsg);
        } else {
            // On success the rendition order is recomputed and the output is reported as
            // image/jpeg with error code 1.
            m_rendUtils.computeRenditionOrder();
            m_format = "image/jpeg";
            m_stepResult.setErrorCode(1);
        }
    }

    protected void executeEngine(String engineParams) throws ServiceException {
        // The results file in the working directory is given as the default message file, and the
        // timeouts are set from the step timeout together with the source file.
        String msgFile = m_workingDir + "DocConverterResults.hda";
        ConverterLaunch launch = new ConverterLaunch(m_cxt);
        launch.setExeInfo(m_thumbnailEngine, engineParams);
        launch.setDefaultMsg(m_stepData.m_report, msgFile);
        launch.setTimeOuts(m_stepData.m_timeout, m_sourceFile);
        launch.execute();
        // stderr is read only after execute returns, so a failed run leaves its text for convert
        // to inspect.
        m_alchemyErrMsg = launch.getStdErrText();
    }

    protected void setupAlchemyEngine() throws ServiceException {
        String params = buildAlchemyCmdLine();
        writeLogEntry("!csAlchemyLaunchedCmd," + m_thumbnailEngine + " " + params);
        executeEngine(params);
    }

    protected String buildAlchemyCmdLine() {
        // Index 0 is the width and index 1 is the height. Both paths are quoted so spaces survive.
        String[] thumbnailDem = getThumbnailDemensions();
        String thumbnailHeight = thumbnailDem[1];
        String thumbnailWidth = thumbnailDem[0];
        String param = "\"" + m_sourceFile + "\" " + "\"" + m_convertedFile + "\"" + " -o -j";

        String jpegParams = SharedObjects.getEnvironmentValue("AlchemyJPEGOption");

        // AlchemyJPEGOption is appended right after "-j" with no space added.
        if (jpegParams != null) {
            param += jpegParams;
        }

        String extraParam = SharedObjects.getEnvironmentValue("AlchemyParameters");
        // AlchemyParameters replaces the default size options entirely. With dimensions 80 by 60
        // and no overrides, the result is "-o -j -Xd80p  -Yd60p  -+ --+ -24 -Za4".
        if (extraParam != null) {
            param += " " + extraParam;
        } else {
            param += " -Xd" + thumbnailWidth + "p "
                    + " -Yd" + thumbnailHeight + "p "
                    + " -+ --+ -24 -Za4";
        }

        String ext = DosFileUtils.getFileExtension(m_sourceFile);
        // The extension test ignores case, so both .PDF and .pdf sources get the extra options.
        if (ext.equalsIgnoreCase("pdf")) {
            param += " -Zm2 -Zd30 30";
        }

        return param;
    }

    public static Object idcVersionInfo(Object arg) {
        return "releaseInfo=dev,releaseRevision=$Rev: 152873 $";
    }
}
