/*
 * Runs the external CVista executable named by the CVistaPath environment value to build a PDF
 * next to the input file. A plain input is converted straight to a .pdf path. A zip, tiz or tifz
 * input is unpacked into a merge folder, filtered to the allowed formats and merged into an output
 * folder, and the resulting PDF is copied to that same .pdf path. On success the PDF becomes the
 * converted file with format application/pdf and code 1.
 */
package cymevik.convert.engines;

import cymevik.convert.ConverterLaunch;
import cymevik.utils.DosFileUtils;

import zendatra.common.EnvUtils;
import zendatra.common.FileUtils;
import zendatra.common.Report;
import zendatra.common.StackTrace;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.shared.SharedObjects;
import zendatra.zip.ZipFunctions;

import java.io.File;
import java.util.Vector;

public class CVistaPDFCompress extends BaseCodeStep {
	/**
	 * The target PDF path is the input path with its extension changed to pdf.
	 */
	protected String m_webViewable;

	public void convert()
			throws Exception {
		String cvistaExe = SharedObjects.getEnvironmentValue("CVistaPath");
		// Fails the step when the setting is missing or does not point at an existing file.
		if ((cvistaExe == null) || (FileUtils.checkFile(cvistaExe, true, false) != 0)) {
			String err = "!csTiffConvertErrorNoPath";
			writeLogEntry(err);
			this.m_stepResult.forceFailure(err, new StackTrace());
			return;
		}
		String params = buildCompressionOptionString();
		// Null means CVistaOptions is unset or empty, and the step does not run without it.
		if (params == null) {
			String err = "!csTiffConvertNoParameters";
			writeLogEntry(err);
			this.m_stepResult.forceFailure(err, new StackTrace());
			return;
		}
		String inFile = this.m_convProps.getProperty("InFilePath");
		String ext = FileUtils.getExtension(inFile);
		this.m_webViewable = DosFileUtils.changeFileExt(inFile, "pdf");
		boolean isZipInput = (ext.equalsIgnoreCase("zip")) || (ext.equalsIgnoreCase("tiz")) || (ext.equalsIgnoreCase("tifz"));

		// Both folders sit beside the input file and are used only for zip input.
		String workingDir = FileUtils.getDirectory(inFile) + "/merge/";
		String mergeOutputDir = FileUtils.getDirectory(inFile) + "/output/";
		if (isZipInput) {
			// The list is pipe-separated and lowercased so it can be matched against lowercased
			// file names; it defaults to tif|tiff.
			String allowedMergeFormats = SharedObjects.getEnvironmentValue("CVistaMergeFormats");
			if ((allowedMergeFormats == null) || (allowedMergeFormats.length() == 0)) {
				allowedMergeFormats = "tif|tiff";
			}
			allowedMergeFormats = allowedMergeFormats.toLowerCase();
			Report.trace("refinery", "Formats allowed to merge: " + allowedMergeFormats, null);

			// Both folders are prepared and cleared before extraction, so leftover files are
			// neither merged nor taken as output.
			FileUtils.checkOrCreateDirectory(mergeOutputDir, 2);
			FileUtils.deleteDirectory(new File(mergeOutputDir), false);
			FileUtils.deleteDirectory(new File(workingDir), false);
			ZipFunctions.extractZipFiles(inFile, workingDir);
			Thread.sleep(3000L);
			String[] list = FileUtils.getMatchingFileNames(workingDir, "*.*");
			int numFiles = list.length;
			int filesToMerge = 0;
			// Files whose extension is not an entry of the list are deleted from the merge
			// folder, so only the allowed formats stay for CVista.
			for (int i = 0; i < numFiles; i++) {
				String fname = list[i].toLowerCase();
				ext = FileUtils.getExtension(fname);
				if (("|" + allowedMergeFormats + "|").contains("|" + ext + "|")) {
					Report.trace("refinery", "including file in merge: " + fname, null);
					filesToMerge++;
				} else {
					Report.trace("refinery", "deleting from merge: " + fname, null);
					FileUtils.deleteFile(workingDir + list[i]);
				}
			}
			Report.trace("refinery", "There were " + numFiles + " total files is zip. Number of tiff files to merge: " + filesToMerge, null);

			if (filesToMerge <= 0) {
				this.m_stepResult.forceFailure("!csCVistaNoFilesToMerge", new StackTrace());
				return;
			}

			// The list is split on | and rejoined with spaces for the -ext argument; for example,
			// tif|tiff becomes tif tiff.
			Vector<String> formats = StringUtils.parseArray(allowedMergeFormats, '|', '\\');

			String extParam = null;
			for (int i = 0; i < formats.size(); i++) {
				String format = formats.elementAt(i);
				if (i == 0) {
					extParam = format;
				} else {
					extParam = extParam + " " + format;
				}
			}
			String dosDir = EnvUtils.convertPathToOSConventions(workingDir);
			String outDosDir = EnvUtils.convertPathToOSConventions(mergeOutputDir);
			// The option string already ends in a space, so these arguments are appended directly.
			params = params + "-in -dir \"" + dosDir + "\" -ext " + extParam + " -out \"" + outDosDir + "\" -mergedir";
		} else {
			params = params + "-in \"" + inFile + "\" -out -clobber \"" + this.m_webViewable + "\"";
		}
		writeLogEntry("!csCVistaLaunch," + cvistaExe.replace('\\', '/') + "," + params);
		Report.trace("refinery", cvistaExe + " " + params, null);

		ConverterLaunch launch = new ConverterLaunch(this.m_cxt);
		launch.setExeInfo(cvistaExe, params);
		launch.setTimeOuts(this.m_stepData.m_timeout, inFile);
		launch.setDefaultMsg(this.m_stepData.m_report, "");
		launch.execute();
		// On abort the result is left unchanged, and loadResults later records the abort code.
		if ((this.m_wait != null) && (this.m_wait.isAborting())) {
			return;
		}
		if (launch.didProcessTimeOut()) {
			this.m_stepResult.timedOut();
			return;
		}
		if (isZipInput) {
			String[] list = FileUtils.getMatchingFileNames(mergeOutputDir, "*.PDF|*.pdf");
			int numPdf = list.length;
			// If the output folder has no PDF, the step fails and cites CVista's stderr text when
			// there is any.
			if (numPdf == 0) {
				String errMsg = launch.getStdErrText();
				if ((errMsg != null) && (errMsg.length() > 0)) {
					this.m_stepResult.forceFailure("!csCVistaHadError," + errMsg, new StackTrace());
				} else {
					this.m_stepResult.forceFailure("!csCVistaNoOutput", new StackTrace());
				}
				return;
			}
			// When there are several PDFs, only the first one listed is copied and the others are
			// only traced.
			if (list.length != 1) {
				SystemUtils.trace("refinery", "CVista produced multiple PDFs");
			}
			FileUtils.copyFile(mergeOutputDir + list[0], this.m_webViewable);
		}
		// A missing PDF is recorded as passthru with the stderr text attached; only an existing
		// file marks success.
		if (FileUtils.checkFile(this.m_webViewable, true, true) != 0) {
			this.m_stepResult.forcePassthru("!csCVistaHadError," + launch.getStdErrText(), new StackTrace());
		} else {
			this.m_format = "application/pdf";
			this.m_convertedFile = this.m_webViewable;
			this.m_stepResult.setErrorCode(1);
		}
	}

	/**
	 * Builds the option prefix from the optional OCR language in the document properties, then the
	 * required CVistaOptions value, then a trailing space. For example, eng and -q give "eng -q ".
	 * Without CVistaOptions it returns null even when a language is set.
	 */
	protected String buildCompressionOptionString() {
		String options = "";

		String ocrLanguage = this.m_convProps.getProperty("FenviLinCvistaOcrLang");
		if ((ocrLanguage != null) && (ocrLanguage.length() > 0)) {
			options = ocrLanguage;
		}
		String customOptions = SharedObjects.getEnvironmentValue("CVistaOptions");
		if ((customOptions != null) && (customOptions.length() > 0)) {
			options = options + " " + customOptions;
		} else {
			return null;
		}
		options = options + " ";
		return options;
	}

	public static Object idcVersionInfo(Object arg) {
		return "releaseInfo=dev,releaseRevision=$Rev: 170367 $";
	}
}
