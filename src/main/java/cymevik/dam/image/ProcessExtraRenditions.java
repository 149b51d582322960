/*
 * Turns one native image into a set of renditions and packages them. convert first checks the
 * input: it unpacks a zip that holds exactly one file, takes the data fork out of a MacBinary
 * file, and publishes the resolved path as InFilePath. It then checks the requested rendition
 * sets, optionally extracts XMP metadata into an XML rendition and into the script binder, and
 * lets the shared rendition processor create the image variations. zipResults walks the
 * processor's result list. Web or primary results become the web-viewable file, thumbnails are
 * copied to their additional rendition path, and the other results go into the BRANOLIO zip
 * with a manifest.hda built from m_renditionData. initStep must run before convert, because it
 * creates the processor and helper that every later method uses.
 */
package cymevik.dam.image;

import cymevik.convert.engines.BaseCodeStep;
import cymevik.dam.utils.DamRenditionProcessor;
import cymevik.dam.utils.DamRenditionResultsHelper;
import cymevik.dam.utils.SearchExportUtils;
import cymevik.data.AdditionalRenditionUtils;
import cymevik.utils.DosFileUtils;
import cymevik.utils.mac.MacBinaryDecoder;
import cymevik.utils.mac.MacInfo;

import zendatra.common.FileUtils;
import zendatra.common.Parser;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StackTrace;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.io.zip.IdcZipFile;
import zendatra.refinery.RefineryUtils;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcMessage;
import zendatra.util.IdcMessageUtils;
import zendatra.util.IdcVector;
import zendatra.zip.IdcZipFunctions;
import zendatra.zip.ZipFunctions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 *
 * multiple renditions used for images
 */
public class ProcessExtraRenditions extends BaseCodeStep
{
	// full product name
	protected final String m_addonName = new String("Image Manager");
	// version string
	protected final String m_addonVersion = new String("8.0");
	// manifest rows describing the created renditions
	protected DataResultSet m_renditionData = new DataResultSet(DamRenditionProcessor.MANIFEST_COLUMNS);

	/**
	 * Created in initStep and shared by the whole flow: convert reads its extra rendition data and
	 * has it create the renditions, createMetaDataRendition appends to its m_renditionResults, and
	 * zipResults reads those results back in order.
	 */
	protected DamRenditionProcessor m_renditionProcessor;

	/**
	 * Helper that writes the XMP resources and runs the metadata engine; it is null until initStep
	 * runs.
	 */
	protected SearchExportUtils sxUtil;

  /**
   * Initialize this component for use and cache it in the context.
   */
	@Override
	public void initStep()
	{
		// create common rendition processor object for all formats
		m_renditionProcessor = new DamRenditionProcessor(this, DamRenditionProcessor.RENDITION_TYPE.image);
		// cache this step in the context so it can be found later
		m_cxt.setCachedObject("ProcessExtraRenditions", this);

		// Built from the same context that now caches this step.
		sxUtil = new SearchExportUtils(m_cxt);
	}

  /**
   * Creates the renditions of the rendition set(s) then creates a zip file with the results
   */
	@Override
	public void convert() throws Exception
	{
		// cannot proceed with invalid native file
		if (!isValidNativeFile()) {
			// isValidNativeFile has already forced a failure on the step result, so the method
			// just stops.
			return;
		}
		// load the extra rendition data
		if (!m_renditionProcessor.m_extraRenditionData.init()) {
			// When init returns false no rendition set is checked and nothing is created.
			return;
		}
		// get all rendition set names
		String packagedConversion = m_convProps.getProperty("xPackagedConversions");
		// Without xPackagedConversions there are no set names to check, so the step fails here
		// rather than producing an empty zip.
		if (packagedConversion == null) {
			m_stepResult.forceFailure(IdcMessageUtils.lc("csRenditionSetNotPassedError"), null);
			return;
		}
		// validate rendition set(s) against configuration data
		writeLogEntry(IdcMessageUtils.lc("csLoadingSetData", packagedConversion));
		// A null result means the named sets did not pass validation, and no renditions are
		// attempted.
		DataResultSet renditionSet = m_renditionProcessor.validateRenditionSet(packagedConversion, false);
		if (renditionSet == null) {
			return;
		}

		// ExtractImageMetadata defaults to true, so metadata extraction runs unless the
		// environment turns it off.
		boolean loadXmpData = SharedObjects.getEnvValueAsBoolean(
				"ExtractImageMetadata", true);
		if (loadXmpData) {
			// attempt to load all XMP properties for use by additional renditions
			String nativeFile = m_convProps.getProperty("InFilePath");
			// The extension of the resolved native file is the key looked up in the first column
			// of ImageFormatsWithMetadata.
			String nativeType = FileUtils.getExtension(nativeFile);

			// check if format is supported
			DataResultSet xmpFormatsTbl = new DataResultSet();
			xmpFormatsTbl.copy(SharedObjects.getTable("ImageFormatsWithMetadata"));
			// if additional formats/file extension is supplied, add it to xmpFormatsTbl
			String extraMetaFormats = m_renditionProcessor.m_extraRenditionData
					.getData("AdditionalMetadataFormats");
			// AdditionalMetadataFormats is a comma-separated list of extensions; each entry
			// becomes a row with the extension in the first column and DamConverterRenditionData
			// in the second. For example, "heic,dng" adds two rows.
			if (extraMetaFormats != null && extraMetaFormats.length() > 0) {
				Vector<String> extra = StringUtils.parseArray(extraMetaFormats, ',', ',');
				for (int i = 0; i < extra.size(); i++) {
					String fmdFormat = extra.elementAt(i);
					// The rows are appended to a local copy of the table returned by
					// SharedObjects.getTable.
					List<String> extraRow = new IdcVector(1);
					extraRow.add(fmdFormat);
					extraRow.add("DamConverterRenditionData");
					xmpFormatsTbl.addRowWithList(extraRow);
				}
			}
			// Only a format found in the first column gets a metadata rendition; any other format
			// skips extraction and goes straight to the conversions.
			Vector row = xmpFormatsTbl.findRow(0,nativeType);
			if (row != null && row.size() > 0) {
				createMetaDataRendition(nativeFile);
			}
		}
		// create all image variations
		boolean createdRendition = m_renditionProcessor.processConversions(renditionSet);
		// processConversions reports whether at least one rendition was created; only then is
		// anything copied or zipped.
		if (createdRendition) {
			zipResults();
		} else {
			// single report here, error messages are already in m_stepData.m_report
			m_stepResult.forceFailure(IdcMessageUtils
					.lc("csRenditionSetNotCreatedError"), new StackTrace());
		}
	}

  /**
   * All result processing was done in the convert() method.  This method is a no-op
   */
	@Override
	public void loadResults()
	{
	}

	// To consider a string as 7bit clean
	public static boolean is7bitClean(String text) {
		// Returns true for an empty string; a null argument throws NullPointerException at the
		// length call.
		for (int i=0; i < text.length(); i++) {
			char ch = text.charAt(i);
			// Any char above 0x7F makes the text not 7-bit clean, so "café" returns false at the
			// 'é'.
			if (ch < 0x00 || ch > 0x7F)
				return false;
		}
		return true;
	}

	protected boolean isValidNativeFile()
	{
		String nativeFile = m_convProps.getProperty("InFilePath");
		// The extraction folder sits inside the step's working directory.
		String extractedDir = m_workingDir + "extracted/";
		String nativeExt = DosFileUtils.getFileExtension(nativeFile);
		// The extension check is on the literal "zip", as returned by
		// DosFileUtils.getFileExtension.
		if (nativeExt.equals("zip")) {
			try {
				// Clearing the folder first keeps files left by an earlier run from being counted
				// in the single-file check below.
				FileUtils.deleteDirectory(new File(extractedDir), false);
				ZipFunctions.extractZipFiles(nativeFile, extractedDir);
			} catch (ServiceException badZip) {
				SystemUtils.dumpException("refinery", badZip);
				m_stepResult.forceFailure(IdcMessageUtils.lc("csMacBinCorruptZipErr"), badZip);
				return false;
			}
			// get a list of files in the zip
			String[] resultList = FileUtils.getMatchingFileNames(extractedDir, "*.*");
			int numResults = resultList.length;
			// The zip must hold exactly one matching file; zero files and two or more files both
			// fail the step.
			if (numResults != 1) {
				m_stepResult.forceFailure(IdcMessageUtils.lc("csMacBinMulitpleFilesInZipErr"), null);
				return false;
			}
			// the native file is the only file in the zip
			nativeFile = extractedDir + resultList[0];
		}
		String macDataFile = null;
		// check to see if file is in MacBinary format
		// if it is we'll need extract the data from it
		try {
			// Returns null for a file that is not MacBinary, so nativeFile stays unchanged in that
			// case.
			macDataFile = extractDataFromMacFile(nativeFile);
		} catch (Exception badMacExtract) {
			SystemUtils.dumpException("refinery", badMacExtract);
			m_stepResult.forceFailure(IdcMessageUtils.lc("csMacBinExtractErr"), badMacExtract);
			return false;
		}
		// For a MacBinary input the decoded data fork replaces the native path for all later
		// processing.
		if (macDataFile != null) {
			// it was a mac file, now use extracted data
			// file for subsequent processing
			nativeFile = macDataFile;
		}
		// update InFilePath for other Rendition functions
		// to have valid native file
		Properties binderProps = new Properties();
		binderProps.put("InFilePath", nativeFile);
		// Merging into the binder publishes the resolved path, whether unzipped, decoded or
		// unchanged, under InFilePath before any rendition work reads it.
		m_scriptEvaluator.mergerToBinder(binderProps);
		// everything is fine
		return true;
	}

	/**
	 * look to see if this is a Macintosh file
	 * return the name if data fork was extracted
	 * null otherwise
	 *
	 * @param    macBinFile Name of single file containing binary data
	 * @return the name to the data fork of the original mac file
	 */
	public static String extractDataFromMacFile(String macBinFile)
			throws Exception
	{
		// Static, so it depends only on its argument and writes the decoded file next to the
		// input.
		File macFile = new File(macBinFile);
		MacBinaryDecoder decoder = new MacBinaryDecoder(macFile);
		InputStream macStream = decoder.getDataFork();
		// getDataFork returning null is treated as "not MacBinary", and the caller keeps using the
		// original file.
		if (macStream == null) {
			// not in MacBinary format
			Report.trace("refinery", "Not a mac file, no decode needed", null);
			return null;
		}
		// Fallback name, used when neither the stored Mac name nor a ".bin" suffix gives one.
		String name = "unknownMacFile"; // default
		MacInfo macInfo = decoder.getMacInfo();
		String originalMacName = macInfo.getOriginalFilename();
		if (originalMacName != null && originalMacName.length() > 0) {
			// The name stored inside the MacBinary header wins over anything derived from the file
			// name.
			name = originalMacName;
		} else {
			// for some reason the mac name wasn't in there
			// try just changing the extension
			String curMacName = DosFileUtils.getFileName(macBinFile);
			int binIndx = curMacName.lastIndexOf(".bin");
			// The check is binIndx > 0 rather than >= 0, so a file named just ".bin" keeps the
			// default name; "photo.jpg.bin" becomes "photo.jpg".
			if (binIndx > 0) {
				name = curMacName.substring(0, binIndx);
			}
		}
		// we have real Mac file, write data fork into work file
		String dir = FileUtils.getDirectory(macBinFile);
		String dataForkFile = dir + name;
		// The header name could point outside dir; for example dir "/work/" with name "sub/a.jpg"
		// resolves to the parent /work/sub, which fails the check and the fallback name is used
		// instead.
		if (!isFileInDirectory(dir, dataForkFile)) {
			// the stored name does not denote a file in the work directory
			name = "unknownMacFile";
			dataForkFile = dir + name;
		}
		// Any existing file with the same name in dir is overwritten.
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(dataForkFile);
			int length = 0;
			byte[] buf = new byte[1024];
			// Copies the data fork 1024 bytes at a time until read returns 0 or -1.
			while ((length = macStream.read(buf)) > 0)
			{
				fos.write(buf, 0, length);
			}
			fos.close();
		} finally {
			FileUtils.closeObject(fos);
			FileUtils.closeObject(macStream);
		}
		Report.trace("refinery", "decoded Mac format file to "+dataForkFile, null);
		// The returned path is always inside the input's directory.
		return dataForkFile;
	}

	private static boolean isFileInDirectory(String dir, String path) throws IOException
	{
		// An empty or null dir means the current directory; both sides are made canonical, so ".."
		// and symbolic links are resolved before comparing.
		File base = new File((dir == null || dir.length() == 0) ? "." : dir).getCanonicalFile();
		// Only the direct parent is compared, so a path that is two folders deep returns false
		// even when it lies under dir.
		File parent = new File(path).getCanonicalFile().getParentFile();
		// A path with no parent, such as a filesystem root, returns false.
		return parent != null && parent.equals(base);
	}

	/**
	 * Extracts metadata information from the source image and renders it to an XML file in the working directory and adds it as a rendition
	 * @param nativeFile
	 */
	protected void createMetaDataRendition(String nativeFile) throws ServiceException {
		// name of keywords data
		String fileName = "index-metadata.xml";
		// The XML is written at the top of the working directory; the rendition registered below
		// points at the same name and directory.
		String xmpDataFile = m_workingDir + fileName;

		// write the XMP resources needed before loading the image metadata,
		// fail if they cannot be written
		try {
  		writeLogEntry(IdcMessageUtils.lc("csSearchExportWriteResources"));
  		// The resources must exist before the engine runs in loadImageMetaData.
  		sxUtil.writeXMPResourceForConversion();
		} catch (IOException ioExp) {
			// On failure the step is marked failed and no metadata rendition is registered.
			m_stepResult.forceFailure(IdcMessageUtils.lc("csSearchExportFailCannotWriteResource"), ioExp);
			return;
		}

		writeLogEntry(IdcMessageUtils.lc("csExportPDFLaunchSX"));
		// A null rendition name is passed through to the metadata handler built in
		// parseXmpToScript.
		boolean parsed = loadImageMetaData(null, nativeFile, xmpDataFile);
		// check if a wait tracker is being used and if a stop has
		// been requested
		if (m_wait != null && m_wait.isAborting()) {
			// if aborting exit
			return;
		}
		// if metadata was parsed then add it to rendition results
		if (parsed) {
			// The "metadata" type makes zipResults store this file in the zip and skip the
			// image-details lookup for it.
			DamRenditionResultsHelper result = new DamRenditionResultsHelper();
			result.init("indexData", "image metadata", null, "metadata",
					"text/xml", "index-metadata.xml", m_workingDir, false,
					null);
			// Appended to the same list processConversions fills, so the metadata result is listed
			// before the image variations.
			m_renditionProcessor.m_renditionResults.add(result);
		} else {
			Report.trace("refinery", "The image metadata rendition was not created", null);
		}
	}

	/**
	 * Runs the engine to write xmpDataFile, then parses that file into the binder; the result is
	 * true only when both steps succeed.
	 */
	public boolean loadImageMetaData(String renditionName, String imagePath, String xmpDataFile)
			throws ServiceException {
		// obtain the XMP engine timeout from the environment
		long xmpTimeout = SharedObjects.getTypedEnvironmentInt(
				"DAMXmpTimeoutInSeconds", 120000, 18, 24);
		// The same timeout value is passed for both timeout arguments; the trailing flag is passed
		// through to executeEngine unchanged.
		int exitValue = sxUtil.executeEngine(imagePath, xmpDataFile,
				m_stepData.m_report, xmpTimeout, xmpTimeout, 0x01);
		if (m_wait != null && m_wait.isAborting()) {
			// An abort request after the engine returns means the output is not parsed, even when
			// the exit value is 0.
			return false;
		}
		// check error
		if (exitValue == 0) {
			// Only exit value 0 leads to parsing; any other exit value returns false without
			// reading the file.
			return parseXmpToScript(xmpDataFile, renditionName);
		}
		return false;
	}

	/**
	 * Merge into the script binder the XMP data that was extracted by
	 * executeEngine
	 *
	 * @return true if the XMP data was parsed and merged
	 */
	protected boolean parseXmpToScript(String xmpDataFile, String rendName) {
		// Kept outside the try so the finally block can close it on every path.
		FileReader saxReader = null;
		try {
			// get the ExifToXmpMap from the IBR - if ExifToXmpMap is null than no conversion data table was passed
			DataResultSet exifToXmpMap = m_scriptEvaluator.getConversionDataTable("ExifToXmpMap");
			// Without the ExifToXmpMap conversion table the handler has no mapping to use, so
			// parsing is not attempted.
			if (exifToXmpMap == null) {
				Report.trace("refinery", "The 'ExifToXmpMap' table was not passed to the IBR, XMP data cannot be used in rendition set definitions", null);
				return false;
			}
			// this handler will parse the metadata in xmp into IBR env
			ImageMetadataHandler xmpMetaDataHandler = new ImageMetadataHandler(
					exifToXmpMap, rendName);
			// parse metadata which will be handled by ImageMetadataHandler
			XMLReader xmlReader = XMLReaderFactory.createXMLReader();
			// Runs before the two external-entity features are set, so those explicit settings are
			// the last word on entity loading.
			Parser.setXMLParserFeatures(xmlReader, false, true);
			// do not resolve external entities
			xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Report.trace("refinery", "reading '" + xmpDataFile
					+ "' with XML SAX parser: "
					+ xmlReader.getClass().getName(), null);
			xmlReader.setContentHandler(xmpMetaDataHandler);
			// need to close the reader after parse is completed
			saxReader = new FileReader(xmpDataFile);
			xmlReader.parse(new InputSource(saxReader));
			// The properties gathered during parsing are merged into the binder, where rendition
			// set definitions can then use them.
			Properties xmpProps = xmpMetaDataHandler.getXmpProps();
			m_scriptEvaluator.mergerToBinder(xmpProps);
		} catch (Exception exp) {
			// Any failure in creating the reader, parsing or merging ends up here and yields
			// false.
			Report.trace("refinery", null, exp);
			return false;
		} finally {
			if (saxReader != null) {
				try {
					saxReader.close();
					saxReader = null;
				} catch (IOException ignore) {
					// An error while closing is only logged; it does not change the method's
					// result.
					Report.debug(null, null, ignore);
				}
			}
		}
		return true;
	}

	/**
	 * build a property list from a string containing name value pairs
	 *
	 * @param iedFlags comma delimited list of name value pairs
	 * @return propList HashMap list of name/value property pairs
	 */
	public static Map buildFlags(String iedFlags)
	{
		// Returns an empty map for null or empty input, never null.
		HashMap<String, String> props = new HashMap<String, String>();
		if (iedFlags != null && iedFlags.length() > 0) {
			Vector v = StringUtils.parseArray(iedFlags, ',', ',');
			for (int i = 0; i < v.size(); i++) {
				// Get the names/value pairs out one by one
				String nvpair = (String)v.elementAt(i);
				// Entries without '=' are skipped; the value starts after the first '=', so
				// "x=a=b" maps x to "a=b".
				int eq = nvpair.indexOf('=');
				if (eq >= 0) {
					String key = nvpair.substring(0, eq);
					String value = nvpair.substring(eq + 1);
					// Only the key is trimmed here; for duplicate keys the last entry wins. For
					// example "a=1,b=2,a=3" gives a=3 and b=2.
					props.put(key.trim(), value);
				}
			}
		}
		return props;
	}

	/**
	 * This method builds a zip file containing the created renditions.
	 * It also inserts data about the renditions into binder's m_renditionData
	 * and passes this information in manifest.hda
	 */
	protected void zipResults() throws ServiceException, DataException
	{
		// Stays null on full success, and is set only when some rendition failed or the zip could
		// not be made.
		String conversionResultMsg = null;
		// start with success
		int conversionFlag = 1;
		// Counts results that came back with m_hadErr set.
		int numFailure = 0;
		// Collects the on-disk paths that createZip will add after the manifest.
		Vector filesInZip = new IdcVector();
		// Set by a web or primary result; when none exists, the native file is used after the
		// loop.
		String primaryFile = null;
		// storage for preliminary renditionsPath
		String extRenditionPath = "";
		// One helper reused for every result; init is called again with each file before its
		// details are read.
		ImageRenditionData rendProps = new ImageRenditionData(m_cxt);
		// indicate creating web viewable
		updateStatusMsg(IdcMessageUtils.lc("csCreatingWebFilesStatus"));
		// Way to skip image rendition info be setting
		// environment variable SkipDAMImageRenditionInfo
		for (int r = 0; r < m_renditionProcessor.m_renditionResults.size(); r++) {
			// Read again on each pass because the metadata branch sets it to true, and that must
			// not carry over to later results.
			boolean skipRenditionData = SharedObjects.getEnvValueAsBoolean(
					"SkipDAMImageRenditionInfo", false);
			// Results are processed in list order, which is also the row order of the manifest.
			DamRenditionResultsHelper result = m_renditionProcessor.m_renditionResults.elementAt(r);
			String name = result.m_name;
			String details = null;
			writeLogEntry(IdcMessageUtils.lc("csAnalizeRenditionFileResult", name));
            // check if the conversion failed for this format
			if (!result.m_hadErr) {
                // conversion result found ok - ie, no conversion error
				// handle conversion results, types are in a comma/space separated strings
				Vector typeList = StringUtils.parseArray(result.m_type, ',', ' ');
				boolean storeInZip;
				if (checkType(typeList, "web")) {
					// will not be stored in the zip file
					storeInZip = false;
					// copy file to standard place (may change ext)
					primaryFile = createWebviewable(result.m_fullPath, name);
					// check if operation succeeded
					if (primaryFile == null) {
						// createWebviewable has already forced a failure, so no manifest or zip is
						// written.
						return;
					}
					// An empty stored path makes the manifest's file column empty for the
					// web-viewable rendition.
					extRenditionPath = "";
				} else if (checkType(typeList, "thumbnail")) {
					// copy file to standard place - already has correct extension
					AdditionalRenditionUtils thumbnailRendUtils = new AdditionalRenditionUtils(m_cxt);
					// A false result is only logged; the copy below still uses whatever path the
					// helper reports.
					if (! thumbnailRendUtils.setAdditionRenditionByExtension(result.m_extension)) {
						writeLogEntry(IdcMessageUtils.lc("csThumbnailErrorSettingRendition"));
					}
					String rendPath = thumbnailRendUtils.getRenditionFilePath();
					// The working-directory file, not the copy, is the one later added to the zip.
					extRenditionPath = result.m_fullPath;
					// compute rendition order
					thumbnailRendUtils.computeRenditionOrder();
					try {
						Report.trace("refinery", "Copy \"" + result.m_fullPath + "\" \""
								+ rendPath + "\"", null);
						// The thumbnail goes both to its additional rendition path and into the
						// zip.
						FileUtils.copyFile(result.m_fullPath, rendPath);
					} catch (ServiceException badCopy) {
						m_stepResult
								.forceFailure(IdcMessageUtils.lc("csRenditionCopyThumbnailError"),
										badCopy);
						// A failed thumbnail copy ends the whole packaging step.
						return;
					}
					// file will also be stored in zip
					storeInZip = true;
					writeLogEntry(IdcMessageUtils.lc("csCopyRenditionAsThumbnail", name));
				} else if (checkType(typeList, "metadata")) {
					// Metadata XML goes into the zip, but no image details are computed for it.
					extRenditionPath = result.m_fullPath;
					// skip rendition data(Dimensions, format, etc.)
					// for metadata rendition
					skipRenditionData = true;
					// store file in ZIP
					storeInZip = true;
				} else {
					// Any type not listed above is treated as a plain file for the zip.
					extRenditionPath = result.m_fullPath;
					// plain file for later packaging
					storeInZip = true;
					writeLogEntry(IdcMessageUtils.lc("csRenditionIsCompressed", name));
				}
                // check if current file must be stored
				if (storeInZip) {
					// The file's base name becomes its entry name in createZip.
					filesInZip.addElement(extRenditionPath);
				}
				// format detailed information about the
				// image; not a part of conversion status message
				if (!skipRenditionData) {
					// get the required image properties
					rendProps.init(result.m_fullPath, name);
					// Computed only for results that succeeded and are not metadata; otherwise the
					// details stay null and become an empty string in the manifest.
					details = rendProps.getImageDetailsAsString();
				}
			} else {
				// transfer error message to details field
				details = result.m_errMsg;
				// mark the rendition as not converted
				extRenditionPath = "<Not Converted>";
				// increase errors count
				numFailure++;
				// log it in stepdata
				IdcMessage msg = IdcMessageUtils.lc("csRenditionFileInternalError", result.m_name);
				// The failed result still gets a manifest row below, with its error message as the
				// details and "<Not Converted>" as the stored path.
				writeLogEntry(msg);
			}
			// and now add this record to report
			insertRenditionData(result.m_name, result.m_fullPath, extRenditionPath, 
					result.m_description, result.m_type, details);
		}
		/*---------------- conversion cycle is done ---------------------- */
		// if no web rendition was created, use the native file as primary
		if (primaryFile == null) {
			// Used only when no web or primary result appeared in the loop.
			String nativeFile = m_convProps.getProperty("InFilePath");
			// copy file to standard place (may change ext)
			primaryFile = createWebviewable(nativeFile, "Native File");
			// createWebviewable has already forced a failure
			if (primaryFile == null) {
				return;
			}
		}
		// determine the conversion result
		if (numFailure == 0) {
			// conversion is fully successful
			Report.trace("refinery", "All renditions created successfully", null);
		} else if (numFailure > 0) {
			// not all renditions were created
			conversionResultMsg = "!csConversionIncomplete";
			// Partial success is reported through the message and flag; the primary file and the
			// zip are still produced.
			conversionFlag = 5;
		}
		// to the renditionData report add the information about the native
		// file so it can be checked in as the primary if desired
		String vaultFile = m_convProps.getProperty("InFilePath");
		// get the info for the native image
		ImageRenditionData imageProps = new ImageRenditionData(m_cxt);
		// A manifest row is always added for the vault file, even when every rendition failed.
		imageProps.init(vaultFile, "Native Vault File");
		String details = imageProps.getImageDetailsAsString();
		// An empty stored path and the type "native" mark this row as the original file.
		insertRenditionData("Native File", vaultFile, "", "Native Vault File", "native", details);

		// create the zip with the renditions
		if (!createZip(filesInZip)) {
			// the packaging went wrong, inform about this
			conversionResultMsg = "!csConversionIncompleteCompressedFileMissing";
			// A zip failure overrides any earlier message with one about the missing compressed
			// file.
			conversionFlag = 5;
		}
		// get mime type for vaulted file (a web-viewable file)
		String primaryFormat = m_renditionProcessor.getFormat(primaryFile);
		// setting result will finish rendition conversion
		m_stepResult.setResults(conversionResultMsg, FileUtils.getExtension(primaryFile),
				primaryFormat, primaryFile, conversionFlag, null);
	}

	/**
	 * copy the rendition file to the web file path
	 * with its own extension
	 *
	 * @throws ServiceException
	 */
	protected String createWebviewable(String scrWebViewable, String renditionName)
			throws ServiceException
	{
		// The target keeps the WebFilePath location; only the extension comes from the source.
		String primary = m_convProps.getProperty("WebFilePath");
		// For example, a source "r.png" with a WebFilePath ending in ".pdf" gives a target path
		// ending in ".png".
		String webExt = FileUtils.getExtension(scrWebViewable);
		String primaryFile = DosFileUtils.changeFileExt(primary, webExt);
		try {
			Report.trace("refinery", "Copy \"" + scrWebViewable + "\" \"" + primaryFile + "\"", null);
			FileUtils.copyFile(scrWebViewable, primaryFile);
		} catch (ServiceException badCopy) {
			// Returning null signals the failure to the caller, which checks for null after the
			// loop's call.
			m_stepResult.forceFailure(IdcMessageUtils.lc("csRenditionCopyPrimaryError"), badCopy);
			return null;
		}
		// log
		writeLogEntry(IdcMessageUtils.lc("csCopyRenditionAsWebviewable", renditionName));
		// The returned path is what zipResults reports as the primary file and uses to look up its
		// format.
		return primaryFile;
	}

	/** ########## Data helper methods region ########## */
	/**
	 * Insert row into report being produced for manifest of ZIP file. All the
	 * necessary information is passed as arguments, after the data is entered
	 * into renditionData.
	 */
	protected void insertRenditionData(String renName, String rendPath,
			String storedPath, String rendDesc, String rendType, String imageInfo)
	{
		// The column order is name, description, file name, path, image details, then type, and it
		// must line up with the columns m_renditionData was built with.
		Vector manifestRow = new IdcVector();
		manifestRow.addElement(renName); // rendition name
		manifestRow.addElement(rendDesc); // rendition description
		// Only the lower-cased base name is stored, so "/Work/Thumb.JPG" becomes "thumb.jpg"; an
		// empty stored path gives an empty file name.
		manifestRow.addElement(FileUtils.getName(storedPath.toLowerCase())); // rendition file
		manifestRow.addElement(""); // rendition path, always empty
		if (imageInfo == null) {
			imageInfo = "";
		}
		// imageInfo is a plain string with dimensions,
		// it'll be parsed upstream
		manifestRow.addElement(imageInfo);
		manifestRow.addElement(rendType);
		Report.trace("refinery", "adding row to manifest: "
				+ manifestRow.toString(), null);
		// Rows pile up on this instance field; createZip later writes all of them as the manifest.
		m_renditionData.addRow(manifestRow);
	}
	/** ########## end Data helper methods region ########## */

	protected boolean createZip(Vector filesInZip)
	{
		// ======= Variables ==================
		ZipOutputStream zos = null;
		// Held outside the loop so the finally block can close the last stream opened if a copy
		// fails partway.
		InputStream is = null;
		ZipFile zipFile = null;
		// ====================================
		try {
			AdditionalRenditionUtils zipRendUtils = new AdditionalRenditionUtils(m_cxt);
			// Without a BRANOLIO rendition definition there is no target path, so nothing is
			// written and the caller marks the conversion incomplete.
			if (! zipRendUtils.setAdditionRenditionByProdStep("BRANOLIO")) {
				writeLogEntry(IdcMessageUtils.lc("csRenditionUndefined", "BRANOLIO"));
				return false;
			}
			// calculate the rendition order
			zipRendUtils.computeRenditionOrder();
			String rendPath = zipRendUtils.getRenditionFilePath();
			// RefineryUtils.m_useIdcZip chooses between the JDK zip stream and IdcZip; both write
			// manifest.hda first and then one entry per file.
			if (! RefineryUtils.m_useIdcZip) {
				zos = new ZipOutputStream(new FileOutputStream(rendPath));
				// create new manifest from rendition report
				ZipEntry entry = new ZipEntry("manifest.hda");
				// add the entry to the output stream
				zos.putNextEntry(entry);
				DataBinder tempBinder = new DataBinder();
				tempBinder.addResultSet("manifest", m_renditionData);
				// The manifest is serialized from a temporary binder that holds only the
				// "manifest" result set.
				byte[] manifestBuf = tempBinder.sendBytes(FileUtils.m_javaSystemEncoding, m_cxt);
				zos.write(manifestBuf);
				// walk list of all zippable files and add them into zip
				for (int i = 0; i < filesInZip.size(); i++) {
					// path to real file on disk
					String realPath = (String)filesInZip.elementAt(i);
					// name of the entry in zip file
					String zipEntryName = FileUtils.getName(realPath);
					// Only this path encodes the entry name; the IdcZip path uses the raw base
					// name.
					zipEntryName = StringUtils.encodeHttpHeaderStyle(
							zipEntryName, false);
					is = new FileInputStream(realPath);
					byte[] buf = new byte[10000];
					int nread = -1;
					// add zip entry for a rendition/thumbnail
					ZipEntry newEntry = new ZipEntry(zipEntryName);
					// Entry names are base names only, so two files with the same name would
					// trigger a duplicate-entry ZipException, which is caught below and returns
					// false.
					zos.putNextEntry(newEntry);
					// write compressed rendition data to zip
					while ((nread = is.read(buf)) > 0) {
						zos.write(buf, 0, nread);
					}
					FileUtils.closeObject(is);
				}
				FileUtils.closeObjects(zos, zipFile);
			} else {
				// use IdcZip to create the zip
				IdcZipFile idcZip = IdcZipFunctions.newIdcZipFile(rendPath);
				// create manifest.hda from manually created report
				DataBinder tempBinder = new DataBinder();
				tempBinder.addResultSet("manifest", m_renditionData);
				IdcZipFunctions.addEntryFromDataBinder(idcZip, "manifest.hda", tempBinder, null);
				// walk list of all zippable files and add them into zip
				for (int i = 0; i < filesInZip.size(); i++) {
					// path to real file on disk
					String path = (String)filesInZip.elementAt(i);
					// name of the entry in zip file
					String zipEntryName = FileUtils.getName(path);
					IdcZipFunctions.addEntryFromFile(idcZip, zipEntryName, path, null);
				}
				idcZip.finish(-1);
			}
		} catch (Exception exp) {
			// Any failure, including a missing file or a duplicate entry, is logged and returns
			// false instead of throwing.
			Report.trace("refinery", null, exp);
			writeLogEntry(IdcMessageUtils.lc(exp, "csInternalZipError"));
			return false;
		} finally {
			FileUtils.closeObjects(zos, is, zipFile);
		}
		return true;
	}
	
	/** check if given type exists in list */
	protected boolean checkType(Vector list, String key) {
		// treat primary as web
		if (key.equalsIgnoreCase("primary")) {
			// "primary" and "web" count as the same type, compared without regard to case.
			key = "web";
		}
		// in list of types
		for (int i = 0; i < list.size(); i++) {
			String type = (String)list.elementAt(i);
			if (type.equalsIgnoreCase("primary")) {
				// The list entries get the same mapping, so ["Primary","thumbnail"] matches the
				// key "web".
				type = "web";
			}
			if (key.equalsIgnoreCase(type)) {
				return true;
			}
		}
		return false;
	}
	
	public static Object idcVersionInfo(Object arg) {
		// Returns the same fixed string whatever arg is passed.
		return "releaseInfo=dev,releaseRevision=$Rev: 152873 $";
	}
}
