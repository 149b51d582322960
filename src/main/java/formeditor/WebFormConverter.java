/*
 * Turns a form file into dynamic HTML or idoc markup by walking the chunk list loaded into a
 * WebForm and writing raw markup, attribute includes and resource includes to a writer.
 * handleFormConversion and previewWebForm load the file and call createWebForm, which makes two
 * passes. The first pass writes everything up to the body start tag, then walks the rest with
 * output off to count table rows and gather loop init data. The second pass writes the remaining
 * chunks. Repeat chunks recurse through handleRepeat, and the includes read their context from
 * binder local data that this code sets chunk by chunk, so calls must follow chunk order.
 */
package formeditor;

import zendatra.common.DynamicHtml;
import zendatra.common.FileUtils;
import zendatra.common.HtmlChunk;
import zendatra.common.IdcCharArrayWriter;
import zendatra.common.IdcStringBuilder;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.ParseLocationInfo;
import zendatra.common.ParseOutput;
import zendatra.common.ParseSyntaxException;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.filestore.IdcFileDescriptor;
import zendatra.resource.ResourceLoader;
import zendatra.server.DataUtils;
import zendatra.server.PageMerger;
import zendatra.server.Service;
import zendatra.server.WebViewableConverterOutput;
import zendatra.shared.SharedObjects;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * WebFormConverter handles the creation of dynamic htmls from
 * form files (hcsw).
 */

public class WebFormConverter
{
	/** Main data object. */
	protected DataBinder m_binder;

	/** Service object. */
	protected Service m_service;

	/** Web output object */
	protected WebViewableConverterOutput m_webOutput;

	/** pageMerger */
	protected PageMerger m_pageMerger;

	/** Web form file merger for processing tables */
	protected WebForm m_webFormMerger;

	/** Table names to current loop properties */
	protected Map m_curTableMap;

	/** Stack of tables from outermost to innermost currently being worked on */
	protected List m_curTables;

	/** Table state per table chunk */
	protected Map m_tableStates;

	/** Watched tags (for post processing a tag) */
	protected Map m_watchedTags;

	/** Current nesting tags */
	protected List m_curNestingTags;

	/** Latest tags on page (map from tagname to chunk data) */
	protected Map m_latestTagMap;

	/** Debug string builder */
	protected IdcStringBuilder m_debugBuilder;

	/** Whether to process just tables */
	protected boolean m_isProcessTables;

	/** Whether output is currently being outputted */
	protected boolean m_isAllowOutput;

	/** List of captured chunk information for templates */
	protected List m_templates;

	/** Columns for table information */
	protected final String TABLE_COLUMNS[] = {
		"tableName",
		"newRowTemplate",
		"rowPrefix",
		"container"
	};

	/** <code>DataResultSet</code> with table information for javascript */
	protected DataResultSet m_tableSet;

	/** <code>DataResultSet</code> to collect initialization function names */
	protected DataResultSet m_onLoadSet;

	/** If this form should be made into a idoc file instead of a normal form file. */
	protected boolean m_isIdocFile;

	/** Counter for hcsf file idoc string substitutions */
	protected int	  m_chunkCounter;

	/** Map for names of generated attribute includes */
	protected HashMap m_attributeIncludeMap = new HashMap();

	/**
	 * Constructor
	 */
	public WebFormConverter(DataBinder binder, WebViewableConverterOutput output,
							Service service)
	{
		m_binder = binder;
		m_service = service;
		m_webOutput = output;
		//The page merger to handle includes
		m_pageMerger = (PageMerger)service.getCachedObject("PageMerger");
		m_webFormMerger = new WebForm();
		m_curTableMap = new HashMap();
		m_curTables = new ArrayList();
		m_tableStates = new HashMap();
		m_templates = new ArrayList();
		m_watchedTags = new HashMap();
		m_curNestingTags = new ArrayList();
		m_latestTagMap = new HashMap();
		// Registers this converter on the service as "WebFormConverter". The two result sets below
		// are added to the binder by reference, so rows added later by writeNewRow and
		// writeOnLoadScript are visible to the includes.
		m_service.setCachedObject("WebFormConverter", this);
		m_debugBuilder = new IdcStringBuilder();

		//Setup result set for table information
		m_tableSet = new DataResultSet(this.TABLE_COLUMNS);
		m_binder.addResultSet("TableList", m_tableSet);
		m_isIdocFile = false;

		//Setup result set for init function
		m_onLoadSet = new DataResultSet(new String[]{"initFunction"});
		m_binder.addResultSet("FeScripts", m_onLoadSet);
	}

	/**
	 * Generate a preview of the dynamic html that would be created
	 * for the form file.
	 */
	public void previewWebForm() throws DataException, ServiceException
	{
		BufferedReader reader = null;
		BufferedWriter bw = null;
		try
		{
			// The path comes from the binder key "primaryFile:path". createWebForm never reads
			// from the reader it is given; it works only from the chunks that loadWebForm stores
			// on m_webFormMerger.
			String fileName = m_binder.getLocal("primaryFile:path");
			File file = new File(fileName);
			String enc[] = new String[1];
			reader = ResourceLoader.openResourceReader(file, enc);
			m_webFormMerger.loadWebForm(reader, fileName);
			// Output is collected in memory so the generated script can be parsed as a whole. The
			// flush must come before toString, or text still held in the BufferedWriter would be
			// missing.
			IdcCharArrayWriter charArray = new IdcCharArrayWriter();
			bw = new BufferedWriter(charArray);
			createWebForm(reader, bw);
			bw.flush();
			// The parsed template is left on the service under "ParsedResponseTemplate" for the
			// response step. In preview nothing is written to the file store.
			DynamicHtml dynHtml = m_pageMerger.parseScriptInternalEx(charArray.toString(), true);
			m_service.setCachedObject("ParsedResponseTemplate", dynHtml);
		}
		catch(IOException e)
		{
			// I/O failures become a DataException with a localized message. Parse failures become
			// a ServiceException whose text createErrorMessage builds with file context.
			String msg = LocaleUtils.encodeMessage("csFeIOError",e.getMessage());
			throw new DataException(msg);
		}
		catch(ParseSyntaxException e)
		{
			ParseLocationInfo parseInfo = e.m_parseInfo;
			String errMsg = createErrorMessage(parseInfo,e.getMessage());
			throw new ServiceException(errMsg);
		}
		finally
		{
			// Runs whether conversion succeeded or failed; both the reader and the writer may
			// still be null here.
			FileUtils.closeObjects(reader,bw);
		}
	}

   /**
	* Determine if a form file is involved and perform the conversion
	* to dynamic html if necessary.
	*/
	public void handleFormConversion()
		throws DataException, ServiceException
	{
		IdcFileDescriptor orgDescriptor = null;
		String nativeFileName = null;
		//Check if this file needs to be converted to dynamic html
		if(m_webOutput.m_extension == null || m_webOutput.m_extension.length() == 0||
		   m_webOutput.m_docServiceHandler == null)
		{
			// Nothing is done unless the output has an extension and a doc service handler, and
			// only the "hcsw" extension is converted.
			return;
		}
		if(!m_webOutput.m_extension.equals("hcsw"))
		{
			return;
		}
		// AllowFeConversion defaults to true. When it is false, conversion still runs if the
		// binder's isFePreview is true or absent, because that also defaults to true. For example,
		// AllowFeConversion=false with isFePreview=0 returns without producing anything.
		boolean allowConversion = SharedObjects.getEnvValueAsBoolean("AllowFeConversion",true);
		if(!allowConversion)
		{
			allowConversion = DataUtils.getBoolean(m_binder,"isFePreview",true);
			if(!allowConversion) return;
		}
		// Prefers the original path. If there is none, the filesystem path is resolved from the
		// original descriptor through the file store.
		nativeFileName = m_webOutput.m_orgPath;
		if(nativeFileName == null)
		{
			orgDescriptor = m_webOutput.m_orgDescriptor;
			nativeFileName = m_webOutput.m_fileStore.getFilesystemPath(orgDescriptor,null);
		}
		File file = new File(nativeFileName);
		if(!file.exists())
		{
			// A missing native file is reported as a DataException that carries the path.
			String msg = LocaleUtils.encodeMessage("csFeCannotAccessNativeFile",
											 null, nativeFileName);
			throw new DataException(msg);
		}

		BufferedReader reader = null;
		BufferedWriter bw = null;
		String webPath = null;
		try
		{
			String enc[] = new String[1];
			reader = ResourceLoader.openResourceReader(file, enc);
			m_webFormMerger.loadWebForm(reader, nativeFileName);
			// This flag picks the extension, the format and the writer used: createIdocFile or
			// createWebForm. For idoc it also puts isIdocFile in the binder for the includes.
			m_isIdocFile = m_webFormMerger.isIdoc();

			//If we need idoc output instead of hsf output adjust output
			//properties of the web output object to reflect this
			if(m_isIdocFile)
			{
				m_webOutput.m_webExtension = "idoc";
				m_webOutput.m_webFormat = "application/idoc";
				m_binder.putLocal("isIdocFile","1");
			}
			else
			{
				//Otherwise the output is a normal hcsf form file
				m_webOutput.m_webExtension = "hcsf";
				m_webOutput.m_webFormat = "text/hcsf";
			}
			// These flags and the extension are set before createWebFileName and
			// prepareWebFileCreation, so the web file name is built with the extension chosen
			// above.
			m_binder.putLocal("reserveLocation","1");
			m_webOutput.m_determinedWebExtension = true;
			m_webOutput.createWebFileName();

			//Prepare for web file creation and get the corresponding filename
			m_webOutput.prepareWebFileCreation();
			File webFile = null;
			// If preparation produced no web descriptor, nothing is written, webPath stays null
			// and the storage step below is skipped.
			if(m_webOutput != null && m_webOutput.m_webDescriptor != null)
			{
				webPath = m_webOutput.m_webDescriptor.getProperty("path");
				//Make sure the related directory exists
				FileUtils.checkOrCreateDirectory(FileUtils.getDirectory(webPath),6);
				webFile = new File(webPath);
				// This writer is closed in the finally block before the storage step, so the file
				// is complete on disk before it is stored and its length is taken.
				bw = FileUtils.openDataWriter(webFile);
				//Create the dynamic html data from the form
				if(m_isIdocFile)
				{
					createIdocFile(reader,bw);
				}
				else
				{
					createWebForm(reader, bw);
				}
			}
		}
		catch(IOException e)
		{
			String msg = LocaleUtils.encodeMessage("csFeIOError",e.getMessage());
			throw new DataException(msg);
		}
		catch(ParseSyntaxException e)
		{
			ParseLocationInfo parseInfo = e.m_parseInfo;
			String errMsg = createErrorMessage(parseInfo,e.getMessage());
			throw new ServiceException(errMsg);
		}
		finally
		{
			FileUtils.closeObjects(reader,bw);
		}

		//Update web file information
		try
		{
			if(webPath != null)
			{
				//Store the created file
				File webFile = new File(webPath);
				Map args = new HashMap();
				// Marks the stored file as new and to be stored from the local file in place. The
				// options are passed straight to the file store.
				args.put("isNew","1");
				args.put("localInPlace","1");
				m_webOutput.m_fileStore.storeFromLocalFile(m_webOutput.m_webDescriptor,
								webFile,args, m_service);
				//Update the file information
				m_webOutput.postProcessWebFileCreation(webFile.length());
				m_webOutput.m_didWebFileCreation = true;
			}
		}
		catch(IOException e)
		{
			String msg = LocaleUtils.encodeMessage("csFeIOError",e.getMessage());
			throw new DataException(msg);
		}
	}

   /**
	* Create an idoc file from a form file
	*/
	protected void createIdocFile(BufferedReader reader, BufferedWriter idocBw)
		throws IOException, ParseSyntaxException, ServiceException
	{
		// Builds the complete dynamic HTML in memory first. It is then parsed again only to split
		// it into typed chunks, so that chunks of type 12 can be rewritten with idoc delimiters.
		IdcCharArrayWriter charArray = new IdcCharArrayWriter();
		BufferedWriter bw = new BufferedWriter(charArray);
		createWebForm(reader, bw);
		bw.flush();
		String str = charArray.toString();

		//Parse the generated form with a DynamicHtml to split it into chunks
		//and write the chunks out in idoc syntax.

		DynamicHtml dynHtml = new DynamicHtml();
		// Grammar parsing is turned off because only chunk boundaries and chunk types are used
		// below.
		dynHtml.m_isNotParseGrammar = true;
		dynHtml.setIsXmlSyntax(true);
		StringReader strReader = new StringReader(str);
		ParseOutput parseOutput = m_pageMerger.getOrCreateParseOutput(null,true);
		dynHtml.loadHtmlInContext(strReader,parseOutput);
		List htmlChunks = dynHtml.m_htmlChunks;
		int nChunks = htmlChunks.size();
		for(int i = 0; i < nChunks; i++)
		{

			HtmlChunk chunk = (HtmlChunk)htmlChunks.get(i);
			// Empty chunks are skipped. All other chunks are copied in order, so markup outside
			// type 12 chunks passes through unchanged. For example, a type 12 chunk holding
			// inc("x") is written as <$inc("x")$>.
			if(chunk.m_chars.length == 0) continue;
			//Script chunks are written out wrapped in <$...$>
			if(chunk.m_chunkType == 12)
			{
				idocBw.write("<$");
				idocBw.write(chunk.m_chars);
				idocBw.write("$>");
			}
			else
			{
				idocBw.write(chunk.m_chars);
			}
		}
	}

	/**
	 * Create the dynamic html output for the loaded form
	 * and write it to the writer.
	 */
	protected void createWebForm(BufferedReader reader, BufferedWriter bw)
		throws IOException, ServiceException
	{
		// Uses only the chunks already loaded into m_webFormMerger; the reader argument is not
		// read here.
		List htmlChunks = m_webFormMerger.m_htmlChunks;
		int nChunks = htmlChunks.size();
		//Iterate over the list of chunks and create output
		//Iterate in 2 passes where:
		// Pass 1 writes out content up to the body tag and then processes tables
		// Pass 2 writes out the content after the body tag
		createDynamicData();

		// Carries the index just after the body start tag from the first pass to the second, so
		// the second pass resumes there.
		int startIndex = 0;
		for(int count = 0; count < 2; count++)
		{
			// Each pass starts with output on and table processing off. In the first pass the body
			// start tag flips both flags, so later chunks only gather state (row counts, latest
			// tags, loop init includes) until the second pass writes them.
			m_isAllowOutput = true;
			m_isProcessTables = false;
			for(int i = startIndex; i < nChunks; i++)
			{
				HtmlChunk chunk = (HtmlChunk)htmlChunks.get(i);
				FormChunkData chunkData = (FormChunkData)chunk.m_extraData;
				String tag = chunkData.m_tag;
				//If this is a starting body tag and we haven't processed table
				//data then start the table processing phase without output.
				if(count == 0 && tag != null && chunkData.m_isStartTag && tag.equals("body"))
				{
					// modifyChunk makes sure the body chunk has the maps that handleAndWriteChunk
					// and handlePostTagAction read. The body start is written here while output is
					// still on, and the second pass starts after it, so it is written once.
					modifyChunk(chunk);
					handleAndWriteChunk(chunk,bw,null);
					m_isAllowOutput = false;
					m_isProcessTables = true;
					// For example, with the body start tag at index 5, the second pass covers
					// indexes 6 through nChunks-1.
					startIndex = i + 1;
				}
				else
				{
					handleAndWriteChunk(chunk,bw,null);
				}
			}
		}
	}

   /**
	* Add advanced properties for use a temp data store for processing/tracking
	* html chunks.
	*/
	public void modifyChunk(HtmlChunk chunk)
	{
		// Safe to call repeatedly: the advanced flag and maps are created only if they are
		// missing, so existing properties are kept. Once a chunk is marked advanced,
		// writeChunkIncludes takes the include-based path for it.
		FormChunkData chunkData = (FormChunkData)chunk.m_extraData;
		if(!chunkData.m_isAdvanced)
		{
			chunkData.m_isAdvanced = true;
			chunkData.m_advProps = new HashMap();
		}
		if(chunkData.m_attributes == null)
		{
			chunkData.m_attributes = new HashMap();
		}
	}

   /**
	* Set up local data part of binder for form parameters.
	* These parameters are required to have flexible dynamic htmls
	* to be generated.Include the following keys:
	* 	resultsets -- List of Table resultset names with xml data
	*	ExtraRootNodes -- List of document root nodes
	*/
	public void createDynamicData()
	{
		//Get and construct the list of result sets with the key "resultsets"
		Map tables = m_webFormMerger.m_tableMap;
		// Only tables flagged as xml are listed. For example, xml table A and non-xml table B give
		// resultsets="A". The order follows the iteration order of m_tableMap.
		Set keys = tables.keySet();
		Vector setList = new Vector();
		for(Iterator iter = keys.iterator(); iter.hasNext();)
		{
			String key = (String)iter.next();
			FormTableInfo info = (FormTableInfo)tables.get(key);
			//Only add sets with xml data to the list
			if(info.m_isXml)
			{
				setList.add(key);
			}
		}
		m_binder.putLocal("resultsets",
			StringUtils.createString(setList,',','^'));

		//Get and construct the list of extra root nodes with the key
		//"ExtraRootNodes"
		Vector extraNodes = new Vector();
		// Every root node key is listed, with no filtering, joined the same way as resultsets.
		Map nodes = m_webFormMerger.m_rootNodes;
		Set nodeKeys = nodes.keySet();
		for(Iterator iter = nodeKeys.iterator(); iter.hasNext();)
		{
			String key = (String)iter.next();
			extraNodes.addElement(key);
		}
		m_binder.putLocal("ExtraRootNodes",
			StringUtils.createString(extraNodes,',','^'));
	}

	/**
	 * Handle currently pending HtmlChunk and write
	 * it to the specified writer
	 */
	public void handleAndWriteChunk(HtmlChunk chunk, BufferedWriter bw, FeParseState state)
		throws IOException, ServiceException
	{
		// The per-chunk step shared by both passes and by the template replays. The chunk's
		// includes are written first, then the nesting and watched-tag state is updated, and last
		// any repeat children are processed.
		FormChunkData chunkData = (FormChunkData)chunk.m_extraData;
		String tag = chunkData.m_tag;

		//Write out includes related to each chunk
		writeChunkIncludes(chunk, bw, state);

		//If doing preprocessing of tables for FeTableList just remember
		//the last tag seen
		if(m_isProcessTables)
		{
			// In the table pass only the most recent advanced non-closing chunk for each tag name
			// is kept. handleRepeat reads the latest "div" from this map to attach idoc tables to
			// it.
			if(!chunkData.m_isClosingTag && chunkData.m_isAdvanced)
			{
				m_latestTagMap.put(tag, chunkData);
			}
		}
		else
		{
			//If state is non null and a group of chunks are being captured then
			//note the chunk
			if(state != null) state.addCaptured(chunk);

			//Handle initial include for head tag
			if(tag != null)
			{
				//Watch certain tags for 'postProcessing' at an ending tag
				if(chunkData.m_isStartTag)
				{
					// The head start tag gets fe_head_begin_extra. Because writeChunkIncludes has
					// already run, the extra include follows the head tag's own output.
					if(tag.equals("head"))
					{
						writeIncludeForChunkContext("fe_head_begin_extra", chunkData, bw);
					}
					else if(tag.equals("body"))
					{
						// body is always watched. Other start tags are watched only when they are
						// advanced and have an idcType. A later start tag with the same name
						// replaces the earlier entry, and the matching end tag triggers
						// handlePostTagAction.
						m_watchedTags.put(tag,chunkData);
					}
					else if(chunkData.m_isAdvanced)
					{
						String type = (String) chunkData.m_advProps.get("idcType");
						if(type != null) m_watchedTags.put(tag,chunkData);
					}
					// Start tags flagged m_isClosingTag are not pushed. The pop below removes the
					// top entry, so pushes and pops must match in chunk order.
					if(!chunkData.m_isClosingTag)
					{
						m_curNestingTags.add(chunkData);
					}
				}
				else
				{
					//Handling ending tags for watched tags
					if(chunkData.m_isClosingTag)
					{
						// The post action runs before the pop, while the nesting entry of the tag
						// being closed is still on the stack.
						handlePostTagAction(chunkData, bw);
						m_curNestingTags.remove(m_curNestingTags.size() - 1);
					}
				}
			}
		}

		//If this chunk contains child chunks then recursively call
		//this procedure.
		if(chunkData.m_isRepeat)
		{
			// Repeat children are processed after the repeat chunk's own includes and nesting
			// push, so their nesting lookups see the repeat chunk.
			handleRepeat(chunk, bw);
		}
	}

   /**
	* Process evaluation of "repeat" style tables and adjust ordering
	* and helper text in the output.
	*/
	protected void handleRepeat(HtmlChunk chunk, BufferedWriter bw)
		throws IOException, ServiceException
	{
		// rState stays null until the first start tr, so chunks before it are handled with no
		// parse state, which means no capture and no loop addressing.
		FeParseState rState = null;
		FormChunkData chunkData = (FormChunkData)chunk.m_extraData;
		FeTableState tableState = null;

		//If processing tables--then maintain additional state information in
		//a table state object and add it to the map on first run.Otherwise,
		//it is retrieved and used.
		if(m_isProcessTables == true)
		{
			// The table pass creates one FeTableState per repeat chunk, keyed by the chunk. The
			// output pass fetches the same object, which by then holds m_totalRowCount from the
			// table pass.
			tableState = new FeTableState();
			tableState.m_parent = chunk;
			m_tableStates.put(chunk,tableState);
			//For idoc files, find the nesting div tag to queue-up
			//dynamic html / resource includes when a non-nested table is found.
			if(m_isIdocFile && chunkData.m_parentTable == null)
			{
				//Find the latest div tag
				FormChunkData curInclude = (FormChunkData)m_latestTagMap.get("div");
				// Only for idoc output and top-level tables. The table name is appended to binder
				// key DynTables_<id> of the latest div, and a dynamichtml opening is forced out
				// even though output is off. For example, div id "main" with tables t1 then t2
				// gives DynTables_main="t1,t2". The block is closed after the loop below.
				if(curInclude != null)
				{
					String id = (String)curInclude.m_attributes.get("id");
					String key = "DynTables_" + id;
					String tableStr = m_binder.getLocal(key);
					if(tableStr != null)
					{
						tableStr += "," + chunkData.m_table;
					}
					else
					{
						tableStr = chunkData.m_table;
					}
					m_binder.putLocal(key, tableStr);
					writeToOutput("<@dynamichtml " + chunkData.m_table + "@>",bw,true);
				}
			}
		}
		else
		{
			tableState = (FeTableState)m_tableStates.get(chunk);
		}
		// Starts at -1, so the first start tr makes it 0. Row roles are matched against this
		// index.
		int row = -1;
		//Process tr tags and use the row counter to add capturing tags
		//for the "fe_..." include scripts that use the row counter to
		//determine where extra elements (template dialogs, user display)
		//should be added.
		List htmlChunks = chunkData.m_htmlChunks;
		int size = htmlChunks.size();
		for(int i = 0; i < size; i++)
		{
			boolean isStart = false;
			boolean isEnd = false;

			HtmlChunk subChunk = (HtmlChunk)htmlChunks.get(i);
			FormChunkData subChunkData = (FormChunkData)subChunk.m_extraData;
			// Marks every child as inside a loop. writeEditField later replays only advanced
			// chunks that carry this flag.
			subChunkData.m_isInLoop = true;
			//Capture each chunks including include/variable output
			if(subChunkData.m_isCondition && rState != null)
			{
				rState.m_isInCondition = true;
			}
			if(subChunkData.m_tag != null)
			{
				// Inside a conditional, tr tags are not counted as rows. The conditional ends at
				// the next closing table tag.
				if(rState != null && rState.m_isInCondition)
				{
					if(subChunkData.m_tag.equals("table") && subChunkData.m_isClosingTag)
					{
						rState.m_isInCondition = false;
					}
				}
				else if(subChunkData.m_tag.equals("tr"))
				{
					if(subChunkData.m_isStartTag)
					{
						isStart = true;
						row++;
					}
					else
					{
						isEnd = true;
					}
				}
			}

			// The current row index is published on the shared table state before
			// handleWriteRowTag reads it.
			tableState.m_curRow = row;

			//If this should be captured then adjust chunk and capture it
			if(isStart)
			{
				// A start tr replaces rState with a new state that classifies the row. A display
				// row turns capture on, so the tr itself becomes the first captured chunk.
				// fe_row_begin is then written in place of the tr markup.
				rState = handleWriteRowTag(subChunk,bw,chunk,
							tableState,isStart);
				if(rState.m_isCapture)
				{
					rState.addCaptured(subChunk);
				}
				adjustAndWriteRowChunk(subChunk,bw,rState.m_outputType);
			}
			else
			{
				// Non-row chunks use the current rState; while it is capturing,
				// handleAndWriteChunk adds them to its list.
				handleAndWriteChunk(subChunk,bw,rState);
			}

			//If this is an ending chunk then call the 2nd version of the tr handler
			//for finalizing the chunks.
			if(isEnd)
			{
				// In the output pass, the end of a captured row of an xml table stops capture. The
				// captured chunks are replayed once as an edit row and saved in m_templates for
				// the form's closing tag.
				if(m_isProcessTables == false)
				{
					if(rState.m_isCapture && chunkData.m_isXml)
					{
						rState.m_isCapture = false;
						writeCaptured(rState, bw);
					}
				}
				// The end tr goes through handleWriteRowTag again with isStart false. For display
				// and empty rows this closes their loop. The returned state replaces rState, so
				// capture is off for the chunks that follow.
				rState = handleWriteRowTag(subChunk,bw,chunk,tableState,isStart);
			}
		}

		//If processing tables remember the totalRowCount
		//(starting at -1 that corresponds to the header)
		if(m_isProcessTables)
		{
			// For example, with header, display and empty rows at 0, 1 and 2, this stores 2.
			// handleWriteRowTag checks that value against the highest special row in the output
			// pass.
			tableState.m_totalRowCount = row;

			//Close out the table set
			if(m_isIdocFile && chunkData.m_parentTable == null)
			{
				writeToOutput("<@end@>",bw,true);
			}
		}
	}

	/**
	 * Write out the appropriate include for the associated chunk
	 * along with parameters to render output.
	 */
	protected void writeChunkIncludes(HtmlChunk chunk, Writer writer, FeParseState state)
		throws IOException
	{
		// Decides whether to copy the chunk as it is or to write include-driven markup. An end tag
		// whose opening chunk is advanced takes the include path and uses the opening chunk's
		// properties.
		FormChunkData chunkData = (FormChunkData)chunk.m_extraData;
		FormChunkData openData = chunkData.m_openChunk;
		boolean hasOpenData = (openData != null) && openData.m_isAdvanced;

			//Write out includes for attribute properties
			writeNestingAttributes(chunkData, writer, state,false);

			//If this doesn't contain advanced properties or doesn't
			//call an openChunk with advanced properties then just use original content.
			if(!chunkData.m_isAdvanced && ! hasOpenData)
			{
				// A plain chunk with value chunks goes through writeValue in non-idoc mode, so
				// type 1 parts become <!--$...--> blocks. Otherwise the raw characters are
				// written.
				if(chunkData.m_valueChunks != null)
				{
					writeValue(writer,chunkData.m_valueChunks,false,false,false,'\'',false);
				}
				else
				{
					writeToOutput(chunk.m_chars,writer,false);
				}
			}
			else  //Do special processing for advanced properties
			{
				//If an open chunk is defined then it is used to provide the advanced tokens
				FormChunkData attribChunkData = chunkData;
				// With an advanced opening chunk, its property include is written again outside
				// any parse state, so the end-tag include sees the same values the start tag had.
				if(hasOpenData)
				{
					attribChunkData = openData;
					if(state == null)
					{
						writeAdvancedProperties(openData, writer, false);
					}
				}
				else
				{
					//Process/write attributes
					writeAttributes(chunkData, writer, state);
				}
				//Adjust clear flag for conditionals
				if(chunkData.m_isClosingTag)
				{
					// Tells the begin and end includes whether this chunk is an end tag. It is
					// reset for every advanced chunk, so no value carries over from the previous
					// one.
					m_binder.putLocal("isClosed","1");
				}
				else
				{
					m_binder.putLocal("isClosed","");
				}
				// For end tags the directives come from the opening tag's attributes, because
				// attribChunkData was switched above.
				addBlockDirectives(attribChunkData, state);

				//Write out script include for tag begin
				if(chunkData.m_isStartTag)
				{
					// Start tags get fe_display_tag_begin and all others get fe_display_tag_end.
					// Both read the binder keys set just before.
					writeIncludeForChunkContext("fe_display_tag_begin", chunkData, writer);
				}
				else
				{
					writeIncludeForChunkContext("fe_display_tag_end", chunkData, writer);
				}

				//Now write out content for advanced properties
				if(state == null)
				{
					// After the tag include, the clearing variant of the property includes is
					// written, so values set for this tag do not carry over to later tags. This is
					// skipped while a parse state is active.
					writeAdvancedProperties(attribChunkData, writer, true);
				}
			}

		//Write out includes to clear values and css values if necessary
		writeNestingAttributes(chunkData, writer, state,true);
	}

   /**
	* Write out 'attribute includes' from enclosing tags.
	*/
	protected void writeNestingAttributes(FormChunkData tagData,
					Writer writer, FeParseState state,boolean isClear)
		throws IOException
	{
		//Write out nesting attributes
		if(tagData.m_isAdvanced && tagData.m_isStartTag)
		{
			// Only advanced start tags trigger this. The nesting stack is walked from the
			// innermost entry outward, and the walk stops at the first advanced ancestor, whose
			// property include (or clearing include) is written. For example, with [form(adv),
			// div, table(adv)] only table's include is written. For idoc a div ancestor still
			// stops the walk but writes nothing.
			int size = m_curNestingTags.size();
			if(size > 0)
			{
				for(int i = size - 1; i >= 0; i--)
				{
					FormChunkData chunkData = (FormChunkData)m_curNestingTags.get(i);
					if(chunkData.m_isAdvanced)
					{
						Map advProps = chunkData.m_advProps;
						Map propMap = chunkData.m_propMap;
						if(advProps != null && !advProps.isEmpty())
						{
							//If this is idoc and div then don't write advanced props include
							if(!m_isIdocFile || !chunkData.m_tag.equals("div"))
							{
								String incName = chunkData.createIncludeName(true,isClear);
								writeAttributeInclude(incName,advProps, propMap, writer,false,isClear);
							}
						}
						break;
					}
				}
			}
		}
	}

   /**
	* Prepare binder to with directives with nesting and inheritance information
	*/
	protected void addBlockDirectives(FormChunkData chunkData, FeParseState state)
	{
		// When a state exists but is not capturing, as in the replays, all six keys are blanked.
		// Otherwise each key gets its trimmed attribute, or "" when absent, so stale values never
		// remain. For example, id=" r1 " becomes "r1".
		boolean isClear = state != null && !state.m_isCapture;
		String keys[] = {"isRepeat","conditiondef","begintag","endtag","id","rowconditiondef"};
		for(int i = 0; i < keys.length; i++)
		{
			String key = keys[i];
			String val = (String)chunkData.m_attributes.get(key);
			if(isClear || val == null)
			{
				val = "";
			}
			else
			{
				val = val.trim();
			}
			m_binder.putLocal(key,val);
		}
	}

   /**
	* Reset state information in the binder related to current table
	*/
	protected void clearLoopData()
	{
		// Called before attributes are written, so loop keys from the previous chunk do not apply
		// to this one.
		m_binder.putLocal("isXml","");
		m_binder.putLocal("loopId","");
		m_binder.putLocal("counter","");
	}

	/**
	 * Write out attributes noting special attribute properties
	 */
	protected void writeAttributes(FormChunkData chunkData, Writer writer, FeParseState state)
		throws IOException
	{
		// When a state is given, its parent is the repeat chunk, which supplies the table name for
		// loop addressing.
		FormChunkData parentData = null;
		if(state != null)
		{
			parentData = (FormChunkData)state.m_parent.m_extraData;
		}

		//Clear linked data map
		clearLoopData();

		//Set table data in the local data if this loops over xml data
		if(chunkData.m_isXml)
		{
			m_binder.putLocal("isXml","1");
		}

		//If this should be included in a loop, then we include initialization
		//code for each element. That is, include constructor information for
		//value and display attributes into the text.

		//Get table/key/vals from chunk data convert to structure/values for
		//each table:depth.
		boolean isInLoop = false;
		// Loop addressing applies only inside a parse state and never to the header row, so header
		// cells are written like static markup.
		if(parentData != null)
		{
			//Exclude headerRow from looping values
			if(!state.m_outputType.equals("headerRow"))
			{
				isInLoop = checkAndUpdateTableInfo(chunkData, parentData);
			}
		}

		//Write out static parameters (once) as well as loop constructors
		if(isInLoop)
		{
			// In the table pass the TagProps set is built once per chunk. Output is turned on just
			// long enough for fe_prepare_row_field_init, then suppression is restored. The output
			// pass writes fe_prepare_row_field, which reads the fid, loopId and counter set by
			// checkAndUpdateTableInfo.
			if(m_isProcessTables)
			{
				createTagPropsSet(chunkData);
				//Write out script include to setup user defined tag properties
				m_isAllowOutput = true;
				writeIncludeForChunkContext("fe_prepare_row_field_init", chunkData, writer);
				m_isAllowOutput = false;
			}
			else
			{
				writeIncludeForChunkContext("fe_prepare_row_field", chunkData, writer);
			}
		}
		else
		{
			//Write out advanced properties/attributes
			writeAdvancedProperties(chunkData, writer, false);
		}
	}

	/**
	 * Write out advanced properties for the html chunk
	 */
	protected void writeAdvancedProperties(FormChunkData chunkData, Writer writer, boolean isClear)
		throws IOException
	{
		// Writes two includes, one for the advanced properties and one for the plain attributes,
		// each named by createIncludeName. Both take value chunks from propMap. Nothing is written
		// during the table pass or when there are no advanced properties. isClear selects the
		// clearing variant of both.
		Map advProps = chunkData.m_advProps;
		//Don't write out advanced properties if none are needed or
		//only tables are being processed
		if(advProps != null && advProps.size() != 0 && !m_isProcessTables)
		{
			//Don't write out div advanced include for idoc
			if(m_isIdocFile && chunkData.m_tag.equals("div")) return;
			String advIncName = chunkData.createIncludeName(true,isClear);
			Map propMap = chunkData.m_propMap;
			writeAttributeInclude(advIncName,advProps,propMap,writer,false,isClear);
			String incName = chunkData.createIncludeName(false,isClear);
			Map attribs = chunkData.m_attributes;
			writeAttributeInclude(incName,attribs,propMap,writer,false,isClear);
		}
	}

	protected void writeAttributeInclude(String incName, Map props, Map propMap, Writer writer,
			boolean isAddSeparator, boolean isClear)
		throws IOException
	{
		//If there is no include for the advanced attributes then
		//add it and make the attribute include
		Object obj = m_attributeIncludeMap.get(incName);
		// The include body is defined in the generated page, through setResourceInclude, only the
		// first time a name is seen in this converter. Later calls with that name emit only the
		// inc call. For example, the first call for name "x" writes the script, setResourceInclude
		// and inc("x"); the second writes just inc("x").
		if(obj == null)
		{
			writeToOutput("<!--$script=\"<$",writer,false);
			writeAttributeSet(props, propMap, writer, isClear);
			writeToOutput("$>\"-->\n",writer,false);
			writeToOutput("<!--$exec setResourceInclude(\"" + incName + "\", script)-->\n",writer,false);
			m_attributeIncludeMap.put(incName,props);
		}
		writeToOutput("<!--$inc(\"" + incName + "\")-->\n",writer,false);
	}

	protected boolean writeAttributeSet(Map props, Map propMap, Writer writer,boolean isClear)
		throws IOException
	{
		// Produces comma-separated key=value assignments inside the script. In clear mode every
		// key gets ''. Reserved keys get their raw value XML-escaped in single quotes. Other keys
		// are written only when propMap has value chunks for them. The return value is true
		// whenever props has at least one key.
		Set keys = props.keySet();
		boolean isReserved = false;
		boolean isAddSeparator = false;
		for(Iterator iter = keys.iterator(); iter.hasNext();)
		{
			String key = (String)iter.next();
			isReserved = isReservedKey(key);
			if(isClear)
			{
				if(isAddSeparator)
				{
					writeToOutput(",",writer,false);
				}
				writeToOutput(key,writer,false);
				writeToOutput("=''",writer,false);
			}
			else
			{
				//Get value chunks and retrieve the chunks separated by commas
				String value = (String)props.get(key);
				if(isReserved)
				{
					if(isAddSeparator)
					{
						writeToOutput(",",writer,false);
					}
					writeToOutput(key,writer,false);
					writeToOutput("='",writer,false);
					value = StringUtils.encodeXmlEscapeSequence(value);
					writeToOutput(value, writer,false);
					writeToOutput("'",writer,false);
				}
				else
				{
					List valueChunks = (List)propMap.get(key);
					if(valueChunks != null)
					{
						if(isAddSeparator)
						{
							writeToOutput(",",writer,false);
						}
						writeToOutput(key,writer,false);
						writeToOutput("=",writer,false);
						// The value is written in idoc mode as a script, so literal parts are
						// XML-escaped and quoted and script parts are joined with " & ".
						writeValue(writer,valueChunks,true,false,true,'\'',false);
					}
				}
			}
			isAddSeparator = true;
		}
		return isAddSeparator;
	}

	/**
	 * Check and update address information for this html chunk
	 */
	protected boolean checkAndUpdateTableInfo(FormChunkData chunkData, FormChunkData parentData)
	{
		// Conditions never get loop addressing. A chunk already initialized in the table pass
		// (m_isInitForLoop) republishes its stored fid and counter. Otherwise a table open in
		// m_curTableMap gives the chunk the next counter. For example, table "T" at counter "2"
		// gives fid "T_f2" and stores counter "3".
		boolean isInLoop = false;
		if(chunkData.m_isCondition) return isInLoop;
		String table = parentData.m_table;

		//If this is an initializing for a loop then assign appropriate fields
		if(chunkData.m_isInitForLoop)
		{
			// The initialized path keeps the chunk's existing in-loop flag rather than forcing
			// true.
			isInLoop = chunkData.m_isInLoop;
			m_binder.putLocal("fid",chunkData.m_fid);
			m_binder.putLocal("loopId",chunkData.m_parentTable);
			m_binder.putLocal("counter","" + chunkData.m_fCounter);
			m_binder.putLocal("curTable",table);
		}
		else if(table != null)
		{
			//Get the table data
			Map data = (Map)m_curTableMap.get(table);
			//Only update if the table is currently being looped over
			if(data != null)
			{
				// The table's loop properties (loopId, counter) are copied into local data, so the
				// row-field include sees the loop of the enclosing table.
				DataBinder.mergeHashTables(m_binder.getLocalData(), data);
				int counter = NumberUtils.parseInteger((String)data.get("counter"),0);
				m_binder.putLocal("curTable",table);
				chunkData.m_isInLoop = true;
				chunkData.updateBlockInfo(table, counter);
				chunkData.m_fid = table + "_f" + counter;
				chunkData.m_fCounter = counter;
				m_binder.putLocal("fid",chunkData.m_fid);
				//Increment counter and save table info
				data.put("counter", "" + (counter + 1));
				isInLoop = true;
			}
		}
		return isInLoop;
	}

	/**
	 * Write out value associated with data.
	 */
	protected void writeValue(Writer writer, List valueChunks,
				 boolean isInIdoc, boolean isEval, boolean isScript,
				 char quote, boolean isForceOutput)
		throws IOException
	{
		// isInIdoc writes an idoc expression: literal parts are quoted and script parts are joined
		// by " & ". isEval wraps the whole value in quotes with script parts as <$...$>. With
		// neither, literals are written raw and script parts as <!--$...-->. isForceOutput
		// bypasses suppression.
		if(!m_isAllowOutput && !isForceOutput) return;
		String str = null;
		char[] chars = null;
		boolean isAppend = false;

		//Get size of the collection of chunks
		int size = valueChunks.size();

		// Since && binds tighter than ||, this is (size==0 && isInIdoc) || isEval. An empty idoc
		// value becomes two quotes, for example ''. In eval mode only the opening quote is written
		// here, and the closing one at the end.
		if(size == 0 && isInIdoc || isEval)
		{
			writeToOutput(quote,writer,isForceOutput);
			if(!isEval)
			{
				writeToOutput(quote,writer,isForceOutput);
			}
		}
		for(int i = 0; i < size; i++)
		{
			HtmlChunk chunk = (HtmlChunk)valueChunks.get(i);
			if(SystemUtils.m_verbose)
			{
				m_debugBuilder.setLength(0);
				m_debugBuilder.append(chunk.m_chars);
				SystemUtils.trace("formeditor","WebFormConverter.writeValue:" + m_debugBuilder);
			}
			int type = chunk.m_chunkType;
			switch(type)
			{
				//Write script chunks as <$...$>, <!--$...--> or appended with '&'
				case 1:
					if(isEval)
					{
						writeToOutput("<$",writer,isForceOutput);
					}
					else if(isInIdoc != true)
					{
						writeToOutput("<!--$",writer,isForceOutput);
					}
					else if(isAppend != false) //Append if necessary '&'
					{
						writeToOutput(" & ",writer,isForceOutput);
					}
					// Script text is XML-unescaped before it is written.
					str = StringUtils.decodeXmlEscapeSequence(chunk.m_chars,0,chunk.m_chars.length);
					writeToOutput(str, writer,isForceOutput);
					if(isEval)
					{
						writeToOutput("$>",writer,isForceOutput);
					}
					else if(!isInIdoc)
					{
						writeToOutput("-->",writer,isForceOutput);
					}
					isAppend = true;
					break;
				// For example, in idoc mode [literal "a", type 1 "x"] gives 'a' & x. In eval mode
				// with '"' it gives "a<$x$>".
				case 0:
					if(isInIdoc && !isEval)
					{
						writeToOutput(quote,writer,isForceOutput);
					}
					//Encode literal if this is a script value
					chars = chunk.m_chars;
					if(isScript)
					{
						String encStr = StringUtils.encodeXmlEscapeSequence(new String(chars));
						chars = encStr.toCharArray();
					}
					writeToOutput(chars,writer,isForceOutput);
					if(isInIdoc && !isEval)
					{
						writeToOutput(quote,writer,isForceOutput);
					}
					isAppend = true;
					break;
				// Any other chunk type is copied without change. It still sets isAppend, so a
				// following type 1 chunk in idoc mode is preceded by " & ".
				default: //Write other chunk types as is
					writeToOutput(chunk.m_chars,writer,isForceOutput);
					isAppend = true;
					break;
			}
		}
		if(isEval)
		{
			writeToOutput(quote,writer,isForceOutput);
		}
	}

	/**
	 * Handle specialized capturing for tr tags to overcome the limitation
	 * of one form element per parent type.
	 */
	protected FeParseState handleWriteRowTag(HtmlChunk chunk, Writer writer,
		HtmlChunk parentChunk, FeTableState tableState, boolean isStart)
		throws IOException,ServiceException
	{
		FormChunkData tableData = (FormChunkData)tableState.m_parent.m_extraData;
		// Row roles come from the table's headerRow, displayRow and emptyRow properties, which
		// default to 0, 1 and 2.
		int headerRow = NumberUtils.parseInteger((String)tableData.m_advProps.get("headerRow"),0);
		int displayRow = NumberUtils.parseInteger((String)tableData.m_advProps.get("displayRow"),1);
		int emptyRow = NumberUtils.parseInteger((String)tableData.m_advProps.get("emptyRow"),2);

		FeParseState state = new FeParseState(parentChunk);
		state.m_isStart = isStart;

		//If an emptyRow is specified with a higher index than displayRow. that is ok
		//just treat it as a capturing row
		int max = displayRow;
		// With the defaults, max is 2, so the table needs m_totalRowCount of at least 2, that is
		// three rows.
		if(emptyRow > -1)
		{
			max = emptyRow;
		}

		if(isStart && m_isProcessTables == false)
		{
			// Checked only on start tags in the output pass, when the row count from the table
			// pass is known. The error cases are: no display row, too few rows, a display row not
			// after the header, or an empty row not after the display row.
			if(displayRow == -1 ||
				(tableState.m_totalRowCount < max) ||
				((headerRow > -1) && (displayRow <= headerRow)) ||
				((emptyRow > -1) && (emptyRow <= displayRow)))
			{
				String errMsg = LocaleUtils.encodeMessage("csFeTableCreationError",null,
					tableData.m_table);
				this.m_service.createServiceException(null, errMsg);
			}
		}

		//Set the isLastSpecialRow if necessary (for display row)
		m_binder.putLocal("isLastSpecialRow","");
		// For example, emptyRow -1 with displayRow 1 sets isLastSpecialRow to "1". The default 2
		// and 1 leave it "".
		if(emptyRow < displayRow)
		{
			m_binder.putLocal("isLastSpecialRow","1");
		}

		//Determine the type of row that we should be working with
		if(tableState.m_curRow == headerRow)
		{
			state.m_outputType = "headerRow";
		}
		else if(tableState.m_curRow == displayRow)
		{
			state.m_outputType = "displayRow";
			state.m_isCapture = isStart;
			writeLoopTag(chunk,writer,state,tableState);
		}
		else if(tableState.m_curRow == emptyRow)
		{
			state.m_outputType = "emptyRow";
			writeLoopTag(chunk,writer,state,tableState);
		}
		else
		{
			state.m_outputType = "";
		}

		// The tr's data is pushed so the chunks inside the row see it as their nearest nesting
		// tag.
		m_curNestingTags.add(chunk.m_extraData);
		return state;
	}

	/**
	 * Write out DynamicHtml loop tag for displayRow (begin) and emptyRow (end)
	 */
	protected void writeLoopTag(HtmlChunk chunk, Writer writer, FeParseState state, FeTableState tableState)
		throws IOException
	{
		FormChunkData parentData = (FormChunkData)state.m_parent.m_extraData;
		String table = parentData.m_table;
		// Repeat chunks without a table name get no loop includes.
		if(table == null) return;
		int nestingLevel = 0;
		Map props = null;
		// A start pushes the table and creates fresh loop props with counter "0", and nestingLevel
		// is the depth after the push. An end removes the props and pops. For example, with T1
		// open, T2 starting gives level 2; T2 ending gives level 1, and loopId becomes T1.
		if(state.m_isStart)
		{
			m_curTables.add(table);
			props = new HashMap();
			m_curTableMap.put(table,props);
			props.put("loopId",table);
			props.put("counter","0");
			nestingLevel = m_curTables.size();
		}
		else
		{
			props = (Map)m_curTableMap.remove(table);
			if(props != null)
			{
				nestingLevel = m_curTables.size() - 1;
				m_curTables.remove(nestingLevel);
			}
		}
		m_binder.putLocal("nestingLevel", "" + nestingLevel);
		if(props != null)
		{
			// Puts loopId and counter into local data for the loop include.
			DataBinder.mergeHashTables(m_binder.getLocalData(), props);
		}

		String inc = null;
		FormChunkData chunkData = (FormChunkData)chunk.m_extraData;
		m_binder.putLocal("outputType",state.m_outputType);
		m_binder.putLocal("tableRows","" + tableState.m_totalRowCount);
		m_binder.putLocal("curRow","" + tableState.m_curRow);
		if(state.m_isStart)
		{
			//Write out advanced properties for tr and table tags
			FormChunkData tableChunk = (FormChunkData)tableState.m_parent.m_extraData;
			// The table's and the tr's property includes come before fe_start_loop.
			// writeAdvancedProperties suppresses both during the table pass.
			writeAdvancedProperties(tableChunk,writer,false);
			writeAdvancedProperties(chunkData,writer,false);
			inc = "fe_start_loop";
			//For first row tag processed output special processing to gather row and column information (if possible)
			if(m_isProcessTables && state.m_outputType.equals("displayRow"))
			{
				inc = "fe_start_loop_init";
				m_isAllowOutput = true;
			}
		}
		else
		{
			if(nestingLevel > 0)
			{
				m_binder.putLocal("loopId", (String)m_curTables.get(nestingLevel - 1));
			}
			else
			{
				m_binder.putLocal("loopId","");
			}
			inc = "fe_end_loop";
		}
		writeIncludeForChunkContext(inc, chunkData, writer);
		if(m_isProcessTables)
		{
			m_isAllowOutput = false;
		}
		// outputType is removed so it does not affect later includes.
		m_binder.removeLocal("outputType");
	}

	/**
	 * Adjust chunk attributes for the chunk to position and display row activities
	 */
	protected void adjustAndWriteRowChunk(HtmlChunk chunk, Writer writer, String type)
		throws IOException
	{
		FormChunkData chunkData = (FormChunkData)chunk.m_extraData;
		// The tr start is not copied. Only fe_row_begin is written, with rowType in the binder,
		// for example displayRow, editRow or displayTemplateRow.
		m_binder.putLocal("rowType",type);
		writeIncludeForChunkContext("fe_row_begin",chunkData,writer);
	}

	/**
	 * Write out the appropriate resource include for chunk context into
	 * output.
	 */
	protected void writeIncludeForChunkContext(String inc, FormChunkData chunkData, Writer writer)
		throws IOException
	{
		// Does nothing while output is off, so callers that need an include in the table pass turn
		// m_isAllowOutput on first.
		if(!m_isAllowOutput) return;
		//Set tag/values related to the chunk in the binder
		if(chunkData.m_tag != null)
		{
			// type and savedprops are set, or removed when absent, so values from a previous tag
			// never leak. tagName is left unchanged for chunks without a tag.
			m_binder.putLocal("tagName",chunkData.m_tag);
			if(chunkData.m_attributes != null)
			{
				String keys[] = {"type","savedprops"};
				for(int i = 0; i < keys.length; i++)
				{
					String key = keys[i];
					String val = (String)chunkData.m_attributes.get(key);
					if(val != null)
					{
						m_binder.putLocal(key,val);
					}
					else
					{
						m_binder.removeLocal(key);
					}
				}
			}
		}

		//Output an include with just the script in it
		SystemUtils.trace("formeditor","WebFormConverter.writeIncludeForChunkContext:include=" + inc + " chunk=" + chunkData +
			"  LocalData:" + m_binder.getLocalData());
		m_pageMerger.writeResourceInclude(inc,writer, true);
		// In verbose mode the include is evaluated a second time just for the trace.
		if(SystemUtils.m_verbose)
		{
			String template = m_pageMerger.evaluateResourceInclude(inc);
			SystemUtils.trace("formeditor","writeIncludeForChunkContext:evaluated include=\n");
			SystemUtils.trace("formeditor",template);
		}
	}

	/**
	 * Reset the row counter for the table of the parent chunk
	 */
	protected void clearTableCounters(FormChunkData parentData)
	{
		// Resets the table's counter to "0", first creating loop props with the table as loopId if
		// the table has none yet.
		String table = parentData.m_table;
		Map props = (Map)m_curTableMap.get(table);
		if(props == null)
		{
			props = new HashMap();
			m_curTableMap.put(table,props);
			props.put("loopId",table);
		}
		props.put("counter","0");
	}

   /**
	* Create a <code>DataResultSet</code> object and pass it with the binder
	* with parameters for creating a tag.
	*/
	protected void createTagPropsSet(FormChunkData chunkData)
		throws IOException
	{
		// Runs once per chunk. Setting m_isInitForLoop makes checkAndUpdateTableInfo reuse this
		// chunk's fid and counter afterwards. fid was assigned just before by
		// checkAndUpdateTableInfo, and values are stored quoted, for example "T_f0".
		if(chunkData.m_isInitForLoop) return;
		chunkData.m_isInitForLoop = true;
		DataResultSet drset = new DataResultSet(new String[]{"key","value"});
		Vector row = drset.createEmptyRow();
		row.setElementAt("fid",0);
		row.setElementAt("\"" + chunkData.m_fid + "\"",1);
		drset.addRow(row);

		row = drset.createEmptyRow();
		row.setElementAt("ttype",0);
		row.setElementAt("\"" + chunkData.m_editTemplate + "\"",1);
		drset.addRow(row);

		row = drset.createEmptyRow();
		row.setElementAt("pTable",0);
		row.setElementAt("\"" + chunkData.m_parentTable + "\"",1);
		drset.addRow(row);
		Map advProps = chunkData.m_advProps;
		if(advProps != null)
		{
			addPropertiesToSet(advProps, chunkData, drset);
		}

		Map props = chunkData.m_attributes;
		if(props != null)
		{
			addPropertiesToSet(props, chunkData, drset);
		}

		//Add the set to the list of result sets
		m_binder.addResultSet("TagProps",drset);
	}

	protected void addPropertiesToSet(Map props, FormChunkData chunkData, DataResultSet drset)
		throws IOException
	{
		// Keys ending in savedprops are skipped. A value without chunks is wrapped in double
		// quotes as it is. A value with chunks goes through writeValue in eval mode with forced
		// output, so it is produced even while output is suppressed. For example, [literal "a",
		// type 1 "x"] gives "a<$x$>".
		Map propMap = chunkData.m_propMap;
		//Use properties and set advanced properties.
		Set keys = props.keySet();
		for(Iterator iter = keys.iterator(); iter.hasNext();)
		{
			String key = (String)iter.next();
			if(key.endsWith("savedprops")) continue;
			String value = null;
			List valList = (List)propMap.get(key);
			if(valList == null)
			{
				value = (String)props.get(key);
				value = "\"" + value + "\"";
			}
			else //Write out value chunk set
			{
				StringWriter writer = new StringWriter();
				writeValue(writer, valList, true, true, false, '"', true);
				value = writer.toString();
			}

			Vector row = drset.createEmptyRow();
			row.setElementAt(key,0);
			row.setElementAt(value,1);
			drset.addRow(row);
		}
	}

	/**
	 * Check for keys not referenced through script/localized attributes
	 */
	protected boolean isReservedKey(String key)
	{
		// Only exact matches count.
		String keys[] = {"savedprops","advproperties"};
		for(int i = 0; i < keys.length; i++)
		{
			if(key.equals(keys[i])) return true;
		}
		return false;
	}
	/**
	 * Post tag action is for processing enclosing tag action for the few cases
	 * of watched tags such as &lt;body&gt;
	 */
	public void handlePostTagAction(FormChunkData chunkData, BufferedWriter bw)
		throws IOException, ServiceException
	{
		String type = null;
		FormChunkData startChunk = null;
		String tag = chunkData.m_tag;
		//Process the post tag if necessary
		startChunk = (FormChunkData)m_watchedTags.remove(tag);
		if(startChunk == null) return;
		type = (String)startChunk.m_advProps.get("idcType");
		if(type == null)
		{
			m_pageMerger.writeResourceInclude("fe_" + tag + "_close", bw, true);
		}
		else if(type.equals("xmlForm"))
		{
			// For an xmlForm, the templates collected since the last form are written and the
			// form's init script is registered. Then the templates and the table list are cleared,
			// so the next form starts empty.
			String formName = (String)startChunk.m_attributes.get("name");

			//Write out templated tables for the form with name equal to
			//the form name.
			m_binder.putLocal("formName",formName);
			writeTemplates(bw);

			//Write out include with onload attribute if necessary
			writeOnLoadScript(formName, bw);

			//Reset templates and tables
			m_templates.clear();
			m_tableSet.removeAll();
		}
	}

	/**
	 * Write out captured output from an endTable tag to the writer
	 */
	public void writeCaptured(FeParseState state, BufferedWriter writer)
		throws IOException,ServiceException
	{
		//Add the state to the list of states
		m_templates.add(state);

		// The state is saved for writeTemplates. Capture is already off, so replayed chunks are
		// not captured again, and addBlockDirectives blanks the directives. From a condition chunk
		// until its matching end, tr tags are handled as ordinary chunks instead of edit rows.
		List chunks = state.m_capturedList;

		//Write out chunk data to display input for new row
		m_binder.putLocal("isEditRow","1");

		FormChunkData conditionChunk = null;
		for(int i = 0; i < chunks.size(); i++)
		{
			HtmlChunk chunk = (HtmlChunk)chunks.get(i);
			FormChunkData data = (FormChunkData)chunk.m_extraData;
			String tag = data.m_tag;
			if(data.m_isCondition)
			{
				conditionChunk = data;
				state.m_isInCondition = true;
			}
			if(state.m_isInCondition || tag == null ||
				!tag.equals("tr"))
			{
				handleAndWriteChunk(chunk,writer,state);
			}
			else
			{
				//Write starting row tags as edit rows
				if(data.m_isStartTag)
				{
					adjustAndWriteRowChunk(chunk,writer,"editRow");
				}
				else
				{
					handleAndWriteChunk(chunk,writer,state);
				}
			}
			// Ends conditional mode at the chunk whose opening chunk is the condition.
			if(data.m_openChunk == conditionChunk)
			{
				state.m_isInCondition = false;
			}
		}
		m_binder.putLocal("isEditRow","");
	}

   /**
	* Write out replacement values for template include scripts.
	*/
	public void writeTemplates(BufferedWriter bw)
		throws IOException,ServiceException
	{
		//Write out include for starting table fields for tab controls
		m_pageMerger.writeResourceInclude("fe_template_section_start", bw,true);

		//Process each state and write out templates for add/edit rows and information
		//for tabs.
		int size = m_templates.size();
		// For each captured display row, in capture order, the new-row templates are written and
		// then the edit fields, between the section start and end includes.
		for(int i = 0; i < size; i++)
		{
			FeParseState state = (FeParseState)m_templates.get(i);
			writeNewRow(state,bw);
			writeEditField(state,bw);
		}
		m_pageMerger.writeResourceInclude("fe_template_section_end", bw,true);
	}

	/**
	 * Write out new row template information for tables and table like info.
	 * These are actually setup so that they are used by include scripts to
	 * insert table like data and tables into the dom tree. These are used
	 * to insert divs into tree for example. (That is, each newRow can be used
	 * to insert a div element for example with attributes filled in.
	 */
	public void writeNewRow(FeParseState state, BufferedWriter bw)
		throws IOException,ServiceException
	{
		// The captured row is written twice: first as the display template and then, with
		// isEditRow set, as the edit template.
		FormChunkData parentData = (FormChunkData)state.m_parent.m_extraData;
		String table = parentData.m_table;
		m_binder.putLocal("curTable",table);

		//Write out include noting beginning of a new row
		m_pageMerger.writeResourceInclude("fe_template_newrow_begin",bw,true);
		List chunks = state.m_capturedList;

		m_binder.putLocal("isTemplateRowField","1");

		//Write template section including the following parts:
		// A) Display template (textbox)
		// B) Edit template (textbox+button or textbox+value template)
		writeTemplateRow(chunks,state,"displayTemplateRow",bw);
		m_binder.putLocal("isEditRow","1");
		writeTemplateRow(chunks,state,"editTemplateRow",bw);

		//Write out include noting end of a new row
		m_pageMerger.writeResourceInclude("fe_template_newrow_end",bw,true);
		m_binder.putLocal("isEditRow","");
		m_binder.putLocal("isTemplateRowField","");

		//Add the table to some list for javascript init for the content tabbed control
		Vector row = m_tableSet.createEmptyRow();
		row.setElementAt(table,0);
		row.setElementAt(table + "_newRow",1);
		row.setElementAt(table,2);
		m_tableSet.addRow(row);
	}

	/**
	 * Write out a template row
	 */
	protected void writeTemplateRow(List chunks, FeParseState state, String type, BufferedWriter bw)
		throws IOException,ServiceException
	{

		// Replays the captured chunks with the same conditional handling as writeCaptured, but
		// start tr tags get the given row type.
		int size = chunks.size();
		FormChunkData conditionChunk = null;
		for(int i = 0; i < size; i++)
		{
			HtmlChunk chunk = (HtmlChunk)chunks.get(i);
			FormChunkData chunkData = (FormChunkData)chunk.m_extraData;
			if(chunkData.m_isCondition)
			{
				conditionChunk = chunkData;
				state.m_isInCondition = true;
			}
			if(state.m_isInCondition || chunkData.m_tag == null ||
			   !chunkData.m_tag.equals("tr"))
			{
				handleAndWriteChunk(chunk,bw,state);
			}
			else if(chunkData.m_isStartTag)
			{
				adjustAndWriteRowChunk(chunk,bw,type);
			}
			else
			{
				handleAndWriteChunk(chunk,bw,state);
			}
			if(conditionChunk == chunkData.m_openChunk)
			{
				state.m_isInCondition = false;
			}
		}
	}

	/**
	 * Write out edit field information
	 */
	public void writeEditField(FeParseState state, BufferedWriter bw)
		throws IOException,ServiceException
	{
		//Write out include here for each normal element that contains advanced properties (that have also been
		//used in tabs) and handleAndWrite
		m_binder.putLocal("isTemplateEditField","1");

		//Process each element in this group seeking elements that are looped and are advanced
		//To handle this case you have to write out tags that are advanced and then
		//use the handleAndWrite procedure to fill-in their proper loop counter
		try
		{
			// Only advanced in-loop chunks, and end tags whose opening chunk is advanced and in a
			// loop, are replayed. The flag is reset in finally even if writing fails.
			List chunks = state.m_capturedList;
			int size = chunks.size();
			for(int i = 0; i < size; i++)
			{
				HtmlChunk chunk = (HtmlChunk)chunks.get(i);
				FormChunkData data = (FormChunkData)chunk.m_extraData;
				if(data.m_isAdvanced && data.m_isInLoop)
				{
					handleAndWriteChunk(chunk,bw,state);
				}
				//Also handle closing start tag if both are advanced
				if(data.m_isClosingTag && data.m_openChunk != null &&
					data.m_openChunk.m_isAdvanced && data.m_openChunk.m_isInLoop)
				{
					 handleAndWriteChunk(chunk,bw,state);
				}
			}
		}
		finally
		{
			m_binder.putLocal("isTemplateEditField","");
		}
	}

	/**
	 * Write out html include to handle calling initialization function for this table.
	 */
	public void writeOnLoadScript(String name, Writer writer)
		throws IOException
	{
		//Write out init script for this form
		m_pageMerger.writeResourceInclude("fe_init_script",writer,true);

		//Save this name in an internal result set for use later
		Vector row = m_onLoadSet.createEmptyRow();
		// For example, form "f1" adds initFunction "init_f1" to FeScripts. The include is written
		// before the row is added, so it sees only rows from earlier forms.
		row.setElementAt("init_" + name,0);
		m_onLoadSet.addRow(row);
	}

	/** Method for writing strings to appropriate output stream */
	public void writeToOutput(String str, Writer writer, boolean isForce) throws IOException
	{
		// Every write goes through these methods. isForce bypasses the suppression used during the
		// table pass.
		if(m_isAllowOutput || isForce)
		{
			writer.write(str);
		}
	}

	/** Method for writing characters to appropriate output stream */
	public void writeToOutput(char[] chars, Writer writer, boolean isForce) throws IOException
	{
		if(m_isAllowOutput || isForce)
		{
			writer.write(chars);
		}
	}

	/** Method for writing a character to appropriate output stream */
	public void writeToOutput(char ch, Writer writer, boolean isForce) throws IOException
	{
		if(m_isAllowOutput || isForce)
		{
			writer.write(ch);
		}
	}

	/**
	 * Method to proper error handling whenever a parse error occurs
	 * during dynamic html conversion.
	 */

	public String createErrorMessage(ParseLocationInfo parseInfo, String msg)
	{
		int line = parseInfo.m_parseLine;
		int charOffset = parseInfo.m_parseCharOffset;
		String errFile = parseInfo.m_fileName;
		msg = LocaleUtils.encodeMessage("csFeHTMLErrorMessage", msg,
					new Integer(line+1), new Integer(charOffset+1));

		//Try to get a few lines from the file
		IdcStringBuilder context = new IdcStringBuilder();
		if(errFile != null)
		{
			BufferedReader reader = null;
			try
			{
				reader = new BufferedReader(new FileReader(errFile));
				// Skips the lines before the reported one, then appends up to three lines starting
				// with it, each prefixed "\n->". ready() ends early at the end of the file.
				for(int i = 0; i < line; i++)
				{
					reader.readLine();
				}
				for(int j = 0; j < 3; j++)
				{
					if(reader.ready())
					{
						context.append("\n->");
						context.append(reader.readLine());
					}
				}
			}
			catch(Exception ignore)
			{
				// A read failure is printed, and the message is returned without file context.
				ignore.printStackTrace();
			}
			finally
			{
				FileUtils.closeObject(reader);
			}
		}
		return LocaleUtils.appendMessage(context.toString(),msg);
	}

	/**
	 * Get rcs version information.
	 */
	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 80007 $";
	}

	/**
	 * Parser state object
	 */
	class FeParseState
	{
		/** Parent chunk */
		public HtmlChunk m_parent;

		/** Current output type */
		public String m_outputType;

		/** Whether this is a starting or ending tag */
		public boolean m_isStart;

		/** Whether this statement is in a templated conditional */
		public boolean m_isInCondition;

		/** Whether in a capture state or not */
		public boolean m_isCapture;

		/** List of captured chunks */
		public List m_capturedList;

		/**
		 * Constructor
		 */
		public FeParseState(HtmlChunk parent)
		{
			// A new state defaults to displayRow with capture off. Callers turn m_isCapture on to
			// collect chunks.
			m_parent = parent;
			m_outputType = "displayRow";
			m_isCapture = false;
			m_capturedList = new ArrayList();
		}

		/**
		 * Add a captured chunk
		 */
		public void addCaptured(HtmlChunk chunk)
		{
			// Chunks are collected only while capture is on. Callers start and stop collection by
			// setting m_isCapture.
			if(m_isCapture)
			{
				m_capturedList.add(chunk);
			}
		}
	}

	/**
	 * Start/end chunk processing state
	 */
	class FeTableState
	{
		/** Parent chunk */
		public HtmlChunk m_parent;

		/** Index of the last row found in the table */
		public int m_totalRowCount;

		/** Current row */
		public int m_curRow;

		/**
		 * Constructor
		 */
		public FeTableState()
		{
			// -1 means no rows seen yet. The first start tr moves the current row to 0.
			m_totalRowCount = -1;
			m_curRow = -1;
		}
	}
}
