/*
 * Runs a metadata search against a WebCenter Content server from the command line and prints the
 * hits as aligned text rows. main creates the tool, lets the inherited setup parse the options,
 * then calls run. run reads the options processor, may resolve a collection path to an ID, fills a
 * GET_SEARCH_RESULTS request, sends it, and prints a heading plus one line per result row. The
 * options processor is shared state: run writes a resolved xCollectionID into it before
 * buildQueryString reads it back. The results also come back as SearchResults holding SearchResult
 * items with a fixed set of ten columns, whichever columns were printed.
 */
package oracle.ucm.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.stellent.ridc.IdcClientException;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.DataResultSet;
import oracle.stellent.ridc.protocol.ServiceResponse;
import oracle.ucm.client.i18n.ClientMessages;
import oracle.ucm.dbconfig.utils.ClientUtils;
import oracle.ucm.dbconfig.utils.ProgramOptionsProcessor;
import oracle.ucm.idcws.client.utils.SearchUtils;

/**
 * WebCenter Content Search tool.
 * <p>
 * The parameters and options supported by the tool are read through the
 * program options processor of the tool.
 * </p>
 *
 * @see AbstractTool for parameters and options supported
 */
public class SearchTool extends AbstractTool {
	/**
	 * Returned by getToolHeader as the banner text for this tool.
	 */
	private static final String TOOL = "Oracle WebCenter Content Document Search Utility";

	/**
	 * Both resources name the same properties file: this one carries the package path, while
	 * TOOL_DEFAULT_OPTIONS_RESOURCE uses the bare name. AbstractTool decides how each one is
	 * looked up.
	 */
	private static final String TOOL_RESTRICTIONS_OPTIONS_RESOURCE = "oracle/ucm/client/SearchTool.properties"; // Properties
																												// file
																												// aligning
																												// with
																												// tool

	private static final String TOOL_DEFAULT_OPTIONS_RESOURCE = "SearchTool.properties";

	/**
	 * This is the main entry point for the WebCenter Content Search utility
	 * tool.
	 * <p>
	 * This will exit with 0 on success and 1 on error. This is simply a
	 * wrapper around the standard main exit.
	 * </p>
	 */
	public static void main(String[] args) {
		// The outer try turns any exception, including the one rethrown below, into exit status 1.
		// Only a normal finish of run reaches exit status 0.
		try {
			/* create the tool */
			SearchTool tool = new SearchTool();

			try {
				// When setup returns true, run is skipped and main returns without calling
				// System.exit. The finally block still logs out and closes the log first.
				if (tool.setup(args)) {
					return;
				}
				tool.run();
			} catch (Exception e) {
				// The blank line and then the message are written even in silent or quiet mode.
				// The full exception is logged only when neither mode is on.
				tool.log();
				tool.log("Error - " + e.getMessage()); //$NON-NLS-1$
				if (!tool.isSilent() && !tool.isQuiet()) {
					tool.log(e);
				}

				/* rethrow */
				throw e;
			} finally {
				/* perform final tool clean up */
				tool.logout();
				// Runs on success, on failure and on the early return, so logout always comes
				// before the log is closed once this try has been entered.
				tool.closeLog();
			}
		} catch (Exception e) {
			System.exit(1);
			return;
		}

		/* exit success */
		System.exit(0);
	}

	/**
	 * Constructor.
	 */
	public SearchTool() {
	}

	/**
	 * Given the query parameters specified, the query is executed and any
	 * response shown.
	 * <p>
	 * There are numerous ways to execute the query
	 * </p>
	 * <ul>
	 * <li>Explicitly specifying the query criteria using command line options
	 * or properties file options.</li>
	 * <li>Set the QueryText property with the query text explicitly.</li>
	 * </ul>
	 * <p>
	 * Queries specified with the query criteria using options will construct
	 * the actual query sent to WebCenter Content server.
	 * </p>
	 * <p>
	 * If the QueryText property is set with the query text explicitly, that
	 * will be used as the actual query sent to WebCenter Content server.
	 * </p>
	 *
	 * @return Result of the search query.
	 * @throws Exception
	 *             thrown on any error which includes command line usage errors.
	 * @see SearchUtils#processStringQueryParam
	 * @see SearchUtils#processDateNumberQueryParam
	 */
	public SearchResults run() throws Exception {
		// The same processor is read throughout and is also written to below, so later reads see
		// the resolved collection ID.
		ProgramOptionsProcessor op = getOptionsProcessor();

		/* ping to see if server responded */
		boolean ping = ClientUtils.getBooleanValue(op.get("ping", "testConnection"), false, true);
		// A ping cuts the whole search short: no search request is built and null is returned, so
		// callers of run must allow for a null result.
		if (ping) {
			/* ping and exit */
			ping();
			return null;
		}

		String dCollectionPath = ClientUtils.getStringIfPostTrimNonEmpty(op.get("dCollectionPath",
				"xCollectionPath", "collectionPath"));
		// The path is resolved with a separate server call before the query is built. The ID is
		// stored in the options, so buildQueryString picks it up as xCollectionID. It only affects
		// the query when QueryText is not given explicitly.
		if (dCollectionPath != null) {
			/* retrieve the xcollectionID */
			String xCollectionID = getCollectionId(dCollectionPath);

			/* save the xcollectionID */
			op.put("xCollectionID", xCollectionID);
		}

		/* create the request to perform the search */
		DataBinder request = createServiceRequest("GET_SEARCH_RESULTS");
		// The flag is sent as the string 1 or 0. The default passed here is false, so the cache is
		// off unless the option turns it on.
		boolean useSearchCache = ClientUtils.getBooleanValue(op.get("useSearchCache"), false, true);
		addRequestProperty(request, "UseSearchCache", useSearchCache ? "1" : "0");

		boolean triggerRowsCount = ClientUtils.getBooleanValue(
				op.get("triggerRowsCount", "totalRowsCount"), true, true);
		// The server property is the inverse of the option: the default triggerRowsCount of true
		// sends DisableTotalItemsSearchQuery=0, and triggerRowsCount=false sends 1.
		addRequestProperty(request, "DisableTotalItemsSearchQuery",
				triggerRowsCount ? "0" : "1");

		/* override default engine to database if requested */
		boolean allDocs = ClientUtils.getBooleanValue(op.get("allDocs"), false, true);
		// allDocs takes precedence, so any SearchEngineName or engine option is ignored when it is
		// set.
		if (allDocs) {
			addRequestProperty(request, "SearchEngineName",
					"DATABASE.METADATA.ALLDOCS");
		} else {
			/* set search engine if any */
			String engine = ClientUtils.getStringIfPostTrimNonEmpty(op.get(
					"SearchEngineName", "engine"));
			if (engine != null) {
				addRequestProperty(request, "SearchEngineName", engine);
			}
		}

		/* determine query text */
		String queryText = ClientUtils.getStringIfPostTrimNonEmpty(op
				.get("QueryText"));

		/* build the query text if not explicitly provided */
		if (queryText == null) {
			/* build the query text from the parameters */
			queryText = buildQueryString(op);

			/* search query format */
			addRequestProperty(request, "SearchQueryFormat", "UNIVERSAL");
		} else {
			/* search query format */
			String queryFormat = ClientUtils.getStringIfPostTrimNonEmpty(op
					.get("SearchQueryFormat"));
			// An explicit QueryText may carry its own SearchQueryFormat and otherwise defaults to
			// UNIVERSAL. A built query is always tagged UNIVERSAL and ignores that option.
			addRequestProperty(request, "SearchQueryFormat", (queryFormat == null ? "UNIVERSAL" : queryFormat));
		}

		if (queryText.length() == 0) {
		}
		// queryText is never null here, because either QueryText or buildQueryString supplied it.
		// It is sent as is, even when empty.
		addRequestProperty(request, "QueryText", queryText);

		/* add sort fields */
		String sortSpec = ClientUtils.getStringIfPostTrimNonEmpty(op.get("SortSpec"));
		// SortSpec wins outright; SortField and SortOrder are only read when it is absent.
		if (sortSpec == null) {
			/* retrieve the individual sort fields */
			String sortField = ClientUtils.getStringIfPostTrimNonEmpty(op
					.get("SortField"));
			String sortOrder = ClientUtils.getStringIfPostTrimNonEmpty(op
					.get("SortOrder"));

			/* add if not null */
			if (sortField != null) {
				// SortOrder is sent only together with a SortField and defaults to ASC, so a
				// SortOrder given alone is dropped.
				addRequestProperty(request, "SortField", sortField);

				/* add sort order only if sort field specified */
				addRequestProperty(request, "SortOrder",
						(sortOrder == null ? "ASC" : sortOrder));
			}
		} else {
			/* define sort specification */
			addRequestProperty(request, "SortSpec", sortSpec);
		}

		/* request start row */
		int startRow = ClientUtils.getPositiveIntValue(op.get("StartRow"), 1);
		// StartRow is always sent, with 1 as the fallback handed to getPositiveIntValue.
		addRequestProperty(request, "StartRow", String.valueOf(startRow));

		/* request end row */
		String endRow = ClientUtils.getStringIfPostTrimNonEmpty(op.get("EndRow"));
		// EndRow is sent only when given. 10 is the fallback value handed to getPositiveIntValue.
		if (endRow != null) {
			addRequestProperty(
					request,
					"EndRow",
					String.valueOf(ClientUtils
							.getPositiveIntValue(endRow, 10)));
		}

		/* request result count */
		String count = ClientUtils.getStringIfPostTrimNonEmpty(op.get("ResultCount"));
		// Handled like EndRow: left out entirely when not given, otherwise passed through
		// getPositiveIntValue with fallback 10.
		if (count != null) {
			addRequestProperty(
					request,
					"ResultCount",
					String.valueOf(ClientUtils
							.getPositiveIntValue(count, 10)));
		}

		/* add any allowable Custom Metadata fields */
		Map<String, String> metadata = getCustomMetadataIfPresent(op);
		// Custom metadata is added after every standard property, so it is the last content placed
		// in the request.
		for (Map.Entry<String, String> entry : metadata.entrySet()) {
			addRequestProperty(request, entry.getKey(), entry.getValue());
		}

		if (isVerbose()) {
			/* request showing search request */
			log(ClientMessages.ucmclient_content_server_request_payload()
					.toString());
			// Logged before sending, so the payload shows in verbose mode even if the request then
			// fails.
			log(request);
		}

		/* issue the search and wait for response */
		long initial = System.currentTimeMillis();
		if (!isSilent() && !isQuiet()) {
			log(ClientMessages.ucmclient_performing_search().toString());
		}
		// The timer started before the progress message and the send, so the measured duration
		// covers that logging, the round trip and the response checks.
		ServiceResponse response = sendRequest(request);

		/* throw if no response */
		if (response == null) {
			// A null response and a non-binder response both end run with IllegalStateException,
			// which main logs before exiting with status 1.
			throw new IllegalStateException(ClientMessages
					.ucmclient_search_response_null_error()
					.toExceptionString());
		}

		/* expecting a binder response */
		if (!response.getResponseType().equals(ServiceResponse.ResponseType.BINDER)) {
			throw new IllegalStateException(
					ClientMessages
							.ucmclient_search_response_not_a_binder_error()
							.toExceptionString());
		}

		/* retrieve the binder from response */
		DataBinder responseBinder = response.getResponseAsBinder();

		/* compute query response time in seconds */
		long duration = (System.currentTimeMillis() - initial) / 1000;
		// duration was computed with integer division, so 2750 ms is reported as 2 seconds and
		// anything under one second as 0.
		if (isVerbose()) {
			log(ClientMessages.ucmclient_search_stats(duration).toString());
			log();
			log(ClientMessages.ucmclient_content_server_response_payload()
					.toString());
			log(responseBinder);
		}

		// The completion message is hidden only in silent mode, while the progress message is
		// hidden in quiet mode too.
		if (!isSilent()) {
			log(ClientMessages.ucmclient_search_completed().toString());
		}

		/* acceptable alignment for display */
		boolean padData = ClientUtils.getBooleanValue(op.get("padData", "pad"), true, true); // default
																											// true

		/* displays the header */
		boolean writeFieldHeading = ClientUtils.getBooleanValue(op.get("writeFieldHeading"), true, true);

		/* writes the name for the value following immediate */
		boolean writeFieldNames = ClientUtils.getBooleanValue(op.get("writeFieldNames"), false, true);

		/* prefix the row with row prefix */
		boolean writeRowPrefix = ClientUtils.getBooleanValue(op.get("writeRowPrefix"), false, true);

		/* suffix the row with the row suffix */
		boolean writeRowSuffix = ClientUtils.getBooleanValue(op.get("writeRowSuffix"), false, true);

		/* delimiter tokenized */
		String delim = op.get("delimiter", "delim");
		// With no delimiter, padded output uses a single space because the padding already lines
		// up the columns, and unpadded output uses a pipe.
		if (delim == null || delim.length() == 0) {
			delim = (padData ? " " : "|");
		} else {
			// Only the two-character escapes \t and \n are translated, compared after trimming.
			// Any other delimiter is used untrimmed, spaces included.
			if (delim.trim().equals("\\t")) {
				delim = "\t";
			} else if (delim.trim().equals("\\n")) {
				delim = "\n";
			}
		}

		/* human readable result row prefix */
		String rowprefix = op.get("rowprefix");
		// Unlike the delimiter, an empty rowprefix is kept as empty; only a missing option falls
		// back to the bracket.
		if (rowprefix == null) {
			/* default values */
			rowprefix = "[";
		} else {
			if (rowprefix.trim().equals("\\t")) {
				rowprefix = "\t";
			} else if (rowprefix.trim().equals("\\n")) {
				rowprefix = "\n";
			}
		}

		/* human readable result row suffix */
		String rowsuffix = op.get("rowsuffix");
		// Same rule as the prefix: only a missing rowsuffix becomes the closing bracket, and an
		// empty one stays empty.
		if (rowsuffix == null) {
			/* default values */
			rowsuffix = "]";
		} else {
			/* handle tab and line breaks - allows wrapping */
			if (rowsuffix.trim().equals("\\t")) {
				rowsuffix = "\t";
			} else if (rowsuffix.trim().equals("\\n")) {
				rowsuffix = "\n";
			}
		}

		/* determine the fields to output on the result row */
		boolean showDefaultFields = ClientUtils.getBooleanValue(op.get("defaultFields"), true, true);
		boolean showMoreFields = ClientUtils.getBooleanValue(op.get("moreFields", "more"), false, true);
		// The insertion order of this LinkedHashMap is the column order for both the heading and
		// every data row.
		Map<String, ClientUtils.Pad> fields = new LinkedHashMap<String, ClientUtils.Pad>();
		// moreFields takes precedence over defaultFields. If both are off and no fields option is
		// given, the map stays empty and every printed line holds only the optional prefix and
		// suffix.
		if (showMoreFields) {
			fields.put("dID", new ClientUtils.Leftpad(10));
			fields.put("dDocName", new ClientUtils.Rightpad(25));
			fields.put("dDocTitle", new ClientUtils.Rightpad(35));
			fields.put("dOriginalName", new ClientUtils.Rightpad(35));
			// The Plus variants carry heading text that replaces the column name in the heading
			// row, here Size instead of VaultFileSize.
			fields.put("VaultFileSize", new ClientUtils.LeftpadPlus(10, "Size"));
			fields.put("dDocLastModifiedDate", new ClientUtils.Rightpad(20));
			fields.put("dDocLastModifier", new ClientUtils.Rightpad(20));
			fields.put("dSecurityGroup", new ClientUtils.Rightpad(20));
			fields.put("dDocAccount", new ClientUtils.Rightpad(30));
			fields.put("xStorageRule", new ClientUtils.Rightpad(17));
		} else if (showDefaultFields) {
			fields.put("dID", new ClientUtils.Leftpad(8));
			fields.put("dDocName", new ClientUtils.Rightpad(22));
			fields.put("dDocTitle", new ClientUtils.Rightpad(26));
			fields.put("dDocLastModifiedDate", new ClientUtils.RightpadPlus(10, "Modified"));
			fields.put("dDocLastModifier", new ClientUtils.RightpadPlus(8, "Modifer"));
		}

		/* output fields are added to defaultFields, moreFields */
		String outputFields = ClientUtils.getStringIfPostTrimNonEmpty(op.get("fields", "outputFields"));
		// Extra fields are appended after the preset columns. Naming a preset column again keeps
		// its position but replaces its padding, so dID#l4 with the default set leaves dID first
		// at width 4.
		if (outputFields != null) {
			String[] fieldsUnprocessed = outputFields.split(",");
			for (int i = 0; i < fieldsUnprocessed.length; i++) {
				/* skip empty fields */
				String field = fieldsUnprocessed[i];
				if (field == null || field.trim().length() <= 0) {
					continue;
				}

				/* process the field to see if special padding prescribed */
				String f = field.trim();
				// A trailing #l or #r with digits, in either case, sets the padding. dDocType#r12
				// gives dDocType a right pad of 12, and dID#L6 gives dID a left pad of 6. A name
				// without such a suffix gets a null pad and is printed unpadded.
				String expr = "^(.+)#(l|r)(\\d+)$";
				Pattern pattern = Pattern.compile(expr, Pattern.CASE_INSENSITIVE);
				Matcher matcher = pattern.matcher(f);
				if (matcher.matches()) {
					f = matcher.group(1);
					// Integer.valueOf throws NumberFormatException when the digits exceed the int
					// range, which ends run.
					int size = Integer.valueOf(matcher.group(3));
					fields.put(f, ("l".equalsIgnoreCase(matcher.group(2)) ? new ClientUtils.Leftpad(
							size) : new ClientUtils.Rightpad(size)));
				} else {
					fields.put(f, null);
				}

			}
		}

		/*
		 * display fields on result row derived from configuration. custom field
		 * names supported using overrides as well
		 */
		if (writeFieldHeading) {
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, ClientUtils.Pad> entry : fields.entrySet()) {
				String field = entry.getKey();
				ClientUtils.Pad p = entry.getValue();
				// The delimiter goes before every field but the first. The row prefix goes only
				// before the first, found by the builder still being empty.
				if (sb.length() > 0) {
					sb.append(delim);
				} else {
					if (writeRowPrefix) {
						sb.append(rowprefix);
					}
				}

				// Padding applies only when padData is on and the field has a pad; otherwise the
				// raw field name is written.
				if (padData && p != null) {
					/* create padded text based on left pad or right pad */
					if (p instanceof ClientUtils.Leftpad) {
						// The heading text comes from a Plus variant when there is one, otherwise
						// from the field name. The Leftpad check chooses left or right padding.
						sb.append(ClientUtils.leftPad(p instanceof ClientUtils.LeftpadPlus ? ((ClientUtils.LeftpadPlus) p).getHeader() : field, p.getSize()));
					} else {
						sb.append(ClientUtils.rightPad(p instanceof ClientUtils.RightpadPlus ? ((ClientUtils.RightpadPlus) p).getHeader() : field, p.getSize()));
					}
				} else {
					sb.append(field);
				}
			}
			if (writeRowSuffix) {
				sb.append(rowsuffix);
			}

			/* display the heading now */
			if (!isSilent()) {
				// The heading line is printed even when the result set turns out to be empty.
				log(sb.toString());
			}
		}

		/* retrieve result set in a parsable format */
		DataResultSet resultSet = responseBinder.getResultSet("SearchResults");
		ArrayList<SearchResult> searchResults = new ArrayList<SearchResult>(resultSet.getRows().size());
		for (DataObject dataObject : resultSet.getRows()) {
			/* parse the returned object and populate search result instance */
			SearchResult result = new SearchResult();
			// These ten columns are always copied into SearchResult, whichever columns are chosen
			// for display.
			result.setDID(dataObject.get("dID"));
			result.setDDocName(dataObject.get("dDocName"));
			result.setDDocTitle(dataObject.get("dDocTitle"));
			result.setDOriginalName(dataObject.get("dOriginalName"));
			result.setVaultFileSize(dataObject.get("VaultFileSize"));
			result.setDDocLastModifiedDate(dataObject
					.get("dDocLastModifiedDate"));
			result.setDDocLastModifier(dataObject.get("dDocLastModifier"));
			result.setDSecurityGroup(dataObject.get("dSecurityGroup"));
			result.setDDocAccount(dataObject.get("dDocAccount"));
			result.setXStorageRule(dataObject.get("xStorageRule")); /*
																			 * provider
																			 * rule
																			 */
			searchResults.add(result);

			/* show human readable search result now - respect field name if true */
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, ClientUtils.Pad> entry : fields.entrySet()) {
				String field = entry.getKey();
				ClientUtils.Pad p = entry.getValue();
				if (sb.length() > 0) {
					sb.append(delim);
				} else {
					if (writeRowPrefix) {
						sb.append(rowprefix);
					}
				}

				/* pad value after string pad - use pad data attribute */
				String value = dataObject.get(field);
				// Data cells choose left or right padding only by the Leftpad check; the Plus
				// headings play no part here.
				if (padData && p != null) {
					/* create padded text based on left pad or right pad */
					value = (p instanceof ClientUtils.Leftpad ? ClientUtils
							.leftPad(value, p.getSize()) : ClientUtils
							.rightPad(value, p.getSize()));
				}

				// With writeFieldNames each cell becomes name=value, for example dDocName=ABC when
				// unpadded.
				if (writeFieldNames) {
					sb.append(field).append("=").append(value);
				} else {
					sb.append(value);
				}
			}

			if (writeRowSuffix) {
				sb.append(rowsuffix);
			}
			// Printing and collecting are independent: in silent mode nothing is printed, but
			// every row still lands in the returned results.
			if (!isSilent()) {
				log(sb.toString());
			}
		}

		/* show total row count */
		int totalRows = ClientUtils.getIntValue(responseBinder.getLocal("TotalRows"), -1);

		/* show the results summary */
		boolean writeResultCountStats = ClientUtils.getBooleanValue(op.get("writeCounts"), true, true);
		// The summary pairs the number of rows in this response with totalRows. totalRows is -1
		// when TotalRows could not be read, that being the fallback handed to getIntValue.
		if (!isSilent() && writeResultCountStats) {
			log(ClientMessages
					.ucmclient_search_resultcounts(resultSet.getRows().size(),
							totalRows).toString());
		}

		/* build the search results */
		SearchResults results = new SearchResults();
		// The stored query text is the one actually sent, whether it was given explicitly or
		// built.
		results.setDuration(duration);
		results.setResults(searchResults);
		results.setQueryText(queryText);
		results.setTotalRows(totalRows);

		return results;
	}

	/**
	 * Builds the search query text from any parameters specified.
	 *
	 * @param op
	 *            Program options.
	 *
	 * @return Search query string.
	 */
	private static String buildQueryString(ProgramOptionsProcessor op) {
		// Each helper call receives this same builder, so the order of the calls fixes the order
		// of the criteria in the query text.
		StringBuilder queryBuilder = new StringBuilder();

		SearchUtils.processDateNumberQueryParam(op, queryBuilder, "dID");
		SearchUtils.processDateNumberQueryParam(op, queryBuilder,
				"dRevisionID", "revision");
		SearchUtils.processStringQueryParam(op, queryBuilder, "dDocName");
		SearchUtils.processStringQueryParam(op, queryBuilder, false, false,
				"dDocTitle", "title");
		SearchUtils.processStringQueryParam(op, queryBuilder, false, false,
				"dOriginalName", "name");
		SearchUtils.processStringQueryParam(op, queryBuilder, false, true,
				"dExtension", "ext");
		SearchUtils.processStringQueryParam(op, queryBuilder, false, true,
				"xComments", "comments");
		SearchUtils.processStringQueryParam(op, queryBuilder, "xStorageRule",
				"provider");

		SearchUtils.processDateNumberQueryParam(op, queryBuilder, "dFileSize",
				"size");

		SearchUtils.processDateNumberQueryParam(op, queryBuilder,
				"dDocCreatedDate", "created", "createDate");
		SearchUtils.processDateNumberQueryParam(op, queryBuilder,
				"dDocLastModifiedDate", "modified", "lastModified",
				"lastModifiedDate");
		SearchUtils.processDateNumberQueryParam(op, queryBuilder, "dInDate",
				"released", "releaseDate");

		SearchUtils.processStringQueryParam(op, queryBuilder, "dDocType",
				"type");

		SearchUtils.processStringQueryParam(op, queryBuilder, "dFormat",
				"format");

		SearchUtils.processStringQueryParam(op, queryBuilder, "dDocAuthor",
				"author");

		SearchUtils.processStringQueryParam(op, queryBuilder, "dSecurityGroup",
				"group");

		SearchUtils.processStringQueryParam(op, queryBuilder, true, true,
				"dDocAccount", "account");

		SearchUtils.processStringQueryParam(op, queryBuilder, "dDocCreator",
				"creator");
		SearchUtils.processStringQueryParam(op, queryBuilder,
				"dDocLastModifier", "modifier", "lastModifier");

		/* collection identifier */
		SearchUtils.processDateNumberQueryParam(op, queryBuilder,
				"xCollectionID", "dCollectionID", "collectionID");

		// xCollectionID is processed last, so a collection ID stored by run from a resolved path
		// comes after all other criteria. When no helper appends anything the result is an empty
		// string.
		String queryText = queryBuilder.toString();
		return queryText;
	}

	/**
	 * Retrieves the collectionID for the specified collection path.
	 *
	 * @param dCollectionPath
	 *            Path of the collection.
	 *
	 * @return The xCollectionID value for the collection path.
	 *
	 * @throws IdcClientException
	 *             thrown on service response error.
	 */
	protected String getCollectionId(String dCollectionPath)
			throws IdcClientException {
		// The service name is kept in a local so the error below can name it.
		String service = "COLLECTION_GET_COLLECTION";
		DataBinder request = createServiceRequest(service);
		addRequestProperty(request, "hasCollectionPath", "true");
		addRequestProperty(request, "dCollectionPath", dCollectionPath);

		if (isVerbose()) {
			/* show the request payload for the collection lookup */
			log(ClientMessages.ucmclient_content_server_request_payload()
					.toString());
			log(request);
		}

		ServiceResponse response = sendRequest(request);

		/* expecting a response from server */
		if (response == null
				|| !response.getResponseType().equals(ServiceResponse.ResponseType.BINDER)) {
			// A null response and a non-binder response share one error that names the service.
			throw new IllegalStateException(
					ClientMessages.ucmclient_invalid_response_error(service)
							.toExceptionString());
		}

		DataBinder responseBinder = response.getResponseAsBinder();
		if (isVerbose()) {
			/* show the response payload for the collection lookup */
			log();
			log(ClientMessages.ucmclient_content_server_response_payload()
					.toString());
			log(responseBinder);
		}

		DataResultSet resultSet = responseBinder.getResultSet("COLLECTION");
		// Only the first row is used. An empty COLLECTION result set makes get(0) throw
		// IndexOutOfBoundsException, which stops the tool before any search is sent.
		DataObject dataObject = resultSet.getRows().get(0);
		String collectionID = dataObject.get("dCollectionID");

		return collectionID;
	}

	@Override
	protected String getToolClassAndRevision() {
		// The unqualified call reaches SearchTool's static idcVersionInfo and the qualified one
		// reaches AbstractTool's, so the label shows both, as in SearchTool [r<tool>]/[p<parent>].
		String revision = ClientUtils.getRevision(idcVersionInfo(null));
		String parentRevision = ClientUtils.getRevision(AbstractTool
				.idcVersionInfo(null));

		// Only this tool's revision is checked. When it is null or empty the label is just the
		// class name; the parent revision is concatenated as is.
		return SearchTool.class.getSimpleName()
				+
				(revision == null || revision.length() <= 0 ? "" : " [r" +
						revision + "]" +
						"/[p" + parentRevision + "]");
	}

	@Override
	protected String getUsage() {
		return ClientMessages.ucmclient_search_usage().toString();
	}

	@Override
	protected String getToolHeader() {
		return TOOL;
	}

	@Override
	protected String getToolRestrictionsOptionsResource() {
		return TOOL_RESTRICTIONS_OPTIONS_RESOURCE;
	}

	@Override
	protected String getToolDefaultOptionsResource() {
		return TOOL_DEFAULT_OPTIONS_RESOURCE;
	}

	/**
	 * Version information of this tool.
	 *
	 * @param arg
	 *            Unused.
	 * @return Release information string.
	 */
	public static Object idcVersionInfo(Object arg) {
		// arg is ignored. getToolClassAndRevision passes this string to ClientUtils.getRevision.
		return "releaseInfo=dev,releaseRevision=$Rev: 128399 $";
	}

	/**
	 * Represents a search result item.
	 */
	public static class SearchResult {
		/**
		 * Each field holds the string from the same-named column of a SearchResults row, or null
		 * until it is set. The setters are protected, so only this package and subclasses fill an
		 * instance.
		 */
		private String m_dID;
		private String m_dDocName;
		private String m_dDocTitle;
		private String m_dOriginalName;
		private String m_VaultFileSize;
		private String m_dDocLastModifiedDate;
		private String m_dDocLastModifier;
		private String m_dSecurityGroup;
		private String m_dDocAccount;
		private String m_xStorageRule;

		/**
		 * Constructor.
		 */
		public SearchResult() {
		}

		/**
		 * Sets the dID value.
		 *
		 * @param dID
		 *            dID value.
		 */
		protected void setDID(String dID) {
			m_dID = dID;
		}

		/**
		 * Retrieves the dID value.
		 *
		 * @return dID value.
		 */
		public String getDID() {
			return m_dID;
		}

		/**
		 * Sets the dDocName value.
		 *
		 * @param dDocName
		 *            dDocName value.
		 */
		protected void setDDocName(String dDocName) {
			m_dDocName = dDocName;
		}

		/**
		 * Retrieves the dDocName value.
		 *
		 * @return dDocName value.
		 */
		public String getDDocName() {
			return m_dDocName;
		}

		/**
		 * Sets the dDocTitle value.
		 *
		 * @param dDocTitle
		 *            dDocTitle value.
		 */
		protected void setDDocTitle(String dDocTitle) {
			m_dDocTitle = dDocTitle;
		}

		/**
		 * Retrieves the dDocTitle value.
		 *
		 * @return dDocTitle value.
		 */
		public String getDDocTitle() {
			return m_dDocTitle;
		}

		/**
		 * Sets the dOriginalName value.
		 *
		 * @param dOriginalName
		 *            dOriginalName value.
		 */
		protected void setDOriginalName(String dOriginalName) {
			m_dOriginalName = dOriginalName;
		}

		/**
		 * Retrieves the dOriginalName value.
		 *
		 * @return dOriginalName value.
		 */
		public String getDOriginalName() {
			return m_dOriginalName;
		}

		/**
		 * Sets the VaultFileSize value.
		 *
		 * @param VaultFileSize
		 *            VaultFileSize value.
		 */
		protected void setVaultFileSize(String VaultFileSize) {
			m_VaultFileSize = VaultFileSize;
		}

		/**
		 * Retrieves the VaultFileSize value.
		 *
		 * @return VaultFileSize value.
		 */
		public String getVaultFileSize() {
			return m_VaultFileSize;
		}

		/**
		 * Sets the dDocLastModifiedDate value.
		 *
		 * @param dDocLastModifiedDate
		 *            dDocLastModifiedDate value.
		 */
		protected void setDDocLastModifiedDate(String dDocLastModifiedDate) {
			m_dDocLastModifiedDate = dDocLastModifiedDate;
		}

		/**
		 * Retrieves the dDocLastModifiedDate value.
		 *
		 * @return dDocLastModifiedDate value.
		 */
		public String getDDocLastModifiedDate() {
			return m_dDocLastModifiedDate;
		}

		/**
		 * Sets the dDocLastModifier value.
		 *
		 * @param dDocLastModifier
		 *            dDocLastModifier value.
		 */
		protected void setDDocLastModifier(String dDocLastModifier) {
			m_dDocLastModifier = dDocLastModifier;
		}

		/**
		 * Retrieves the dDocLastModifier value.
		 *
		 * @return dDocLastModifier value.
		 */
		public String getDDocLastModifier() {
			return m_dDocLastModifier;
		}

		/**
		 * Sets the dSecurityGroup value.
		 *
		 * @param dSecurityGroup
		 *            dSecurityGroup value.
		 */
		protected void setDSecurityGroup(String dSecurityGroup) {
			m_dSecurityGroup = dSecurityGroup;
		}

		/**
		 * Retrieves the dSecurityGroup value.
		 *
		 * @return dSecurityGroup value.
		 */
		public String getDSecurityGroup() {
			return m_dSecurityGroup;
		}

		/**
		 * Sets the dDocAccount value.
		 *
		 * @param dDocAccount
		 *            dDocAccount value.
		 */
		protected void setDDocAccount(String dDocAccount) {
			m_dDocAccount = dDocAccount;
		}

		/**
		 * Retrieves the dDocAccount value.
		 *
		 * @return dDocAccount value.
		 */
		public String getDDocAccount() {
			return m_dDocAccount;
		}

		/**
		 * Sets the xStorageRule value.
		 *
		 * @param xStorageRule
		 *            xStorageRule value.
		 */
		protected void setXStorageRule(String xStorageRule) {
			m_xStorageRule = xStorageRule;
		}

		/**
		 * Retrieves the xStorageRule value.
		 *
		 * @return xStorageRule value.
		 */
		public String getXStorageRule() {
			return m_xStorageRule;
		}
	}

	/**
	 * Represents a collection of search results.
	 */
	public static class SearchResults {
		/**
		 * Stays null until setResults is called, and getResultCount treats that as zero results.
		 */
		private ArrayList<SearchResult> m_results;
		/**
		 * Whole seconds, truncated by the integer division in run.
		 */
		private long m_duration;
		private String m_queryText;
		/**
		 * Holds -1 when run could not read TotalRows from the response.
		 */
		private int m_totalRows;

		/**
		 * Constructor.
		 */
		public SearchResults() {
		}

		/**
		 * Sets roll-up duration of the query performed.
		 *
		 * @param duration
		 *            Query duration in seconds.
		 */
		protected void setDuration(long duration) {
			m_duration = duration;
		}

		/**
		 * Retrieves roll-up duration of the query performed.
		 *
		 * @return Query duration in seconds.
		 */
		public long getDuration() {
			return m_duration;
		}

		/**
		 * Retrieves roll-up of the number of search results.
		 *
		 * @return Number of search results.
		 */
		public int getResultCount() {
			// Reports the size of the stored list, so it counts only the rows of this response and
			// not totalRows.
			return (m_results == null ? 0 : m_results.size());
		}

		/**
		 * Sets the search results.
		 *
		 * @param results
		 *            Search result list.
		 */
		protected void setResults(ArrayList<SearchResult> results) {
			m_results = results;
		}

		/**
		 * Retrieves the search results.
		 *
		 * @return Search result list.
		 */
		public ArrayList<SearchResult> getResults() {
			// Returns the stored list itself, so changes made by the caller show up in later calls
			// and in getResultCount.
			return m_results;
		}

		/**
		 * Sets the query text performed for the metadata search.
		 *
		 * @param queryText
		 *            Query performed.
		 */
		protected void setQueryText(String queryText) {
			m_queryText = queryText;
		}

		/**
		 * Retrieves the query text performed for the metadata search.
		 *
		 * @return Query performed.
		 */
		public String getQueryText() {
			return m_queryText;
		}

		/**
		 * Sets the total rows count of the results set matching the search
		 * criteria.
		 *
		 * @param totalRows
		 *            Total rows count.
		 */
		protected void setTotalRows(int totalRows) {
			m_totalRows = totalRows;
		}

		/**
		 * Retrieves the total rows count of the results set matching the search
		 * criteria.
		 *
		 * @return Total rows count.
		 */
		public int getTotalRows() {
			return m_totalRows;
		}
	}
}
