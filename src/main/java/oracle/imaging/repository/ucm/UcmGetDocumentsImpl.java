/*
 * Fetches Imaging documents from the Content Server in one IPM_GET_DOCUMENTS service call and
 * turns each returned result set into a Document. getDocuments packs the requested ids and
 * revisions into a DOCUMENTS result set, then follows each response row's rsName to a per-document
 * result set that getDocument converts. getDocument fills only the sections named in the section
 * set, using the property, field value, permission and history helpers. Field values depend on the
 * application context map, keyed by the application id taken from the document id, to map Imaging
 * field ids to repository columns. Two admin calls check a status change and resolve a batch
 * position to a document id.
 */
package oracle.imaging.repository.ucm;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.imaging.AuditEvent;
import oracle.imaging.Connection;
import oracle.imaging.Document;
import oracle.imaging.FieldType;
import oracle.imaging.ImagingException;
import oracle.imaging.common.logging.IpmLogger;
import oracle.imaging.config.IpmSystemConfig;
import oracle.imaging.repository.ApplicationContext;
import oracle.imaging.repository.AuditSearchOptions;
import oracle.imaging.repository.RepositoryDetail;
import oracle.imaging.session.SessionContext;
import oracle.imaging.system.SystemManager;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.DataResultSet;
import oracle.stellent.ridc.model.impl.DataObjectImpl;
import oracle.stellent.ridc.model.impl.DataResultSetImpl;
import oracle.stellent.ridc.protocol.ServiceException;

/**
 * connectionDetails, getRepositoryProperty, validateDocId and getLockedBy used below come from
 * UcmRepositoryOperationImpl.
 */
public class UcmGetDocumentsImpl extends UcmRepositoryOperationImpl {
	
	/**
	 * Shared repository logger; in this class only getBatchDocument writes to it, at fine level.
	 */
	private static final IpmLogger logger = IpmLogger.getRepositoryLogger();
	
    /**
     * Constructor
     * 
     * @param connectionDetails Connection details.
     * @param reposDetail Repository details.
     */
	public UcmGetDocumentsImpl(Connection.Details connectionDetails, RepositoryDetail reposDetail){
		super(connectionDetails, reposDetail);	
	}
	
	
	/**
	 * Retrieve the specified documents with the provided sections of data
	 * 
	 * @param documentIds The IDs of the documents to retrieve
	 * @param versions The versions of each document to retrieve
	 * @param appsContextData Hash map of ApplicationContext objects referred to by the specified documents
	 * @param sectionSet Set of sections to return with the Document object
     * @return Documents List of Document objects
     * @throws ImagingException - An oracle.imaging.ImagingException
     */
	public List<Document> getDocuments(String[] documentIds, long[] versions, Map<Long, ApplicationContext> appsContextData, EnumSet sectionSet)
			throws ImagingException {
		
		// build the data result set for the docs
		DataResultSet dataResultSet = new DataResultSetImpl();
		// The request rows carry three columns; IpmDocId holds the Imaging-format id so each
		// response row can be matched back to the id that getDocument needs.
		ArrayList<DataResultSet.Field> fields = new ArrayList<DataResultSet.Field>();        
		fields.add(new DataResultSet.Field("dDocName"));
		fields.add(new DataResultSet.Field("dRevisionID"));
		fields.add(new DataResultSet.Field("IpmDocId"));
		dataResultSet.setFields(fields);
		DataObject nextRow;
		String dDocName, dRevisionId, ipmDocId;
		// documentIds and versions are read in parallel by index, so versions must be at least as
		// long as documentIds; an empty array sends a result set with no rows.
		for (int i=0; i < documentIds.length; i++) {
			nextRow = new DataObjectImpl();
			dDocName = UcmDocUtils.getDDocName(documentIds[i]);
			// Null values are stored as empty strings so every row has all three columns.
			nextRow.put("dDocName", (dDocName == null) ? "" : dDocName);
			// The revision is sent as its decimal text, for example version 3 becomes "3".
			dRevisionId = versions[i] + "";
			nextRow.put("dRevisionID", (dRevisionId == null) ? "" : dRevisionId);
			ipmDocId = documentIds[i];
			nextRow.put("IpmDocId", (ipmDocId == null) ? "" : ipmDocId);
			dataResultSet.addRow(nextRow);
		}
		
		List<Document> documents = new ArrayList<Document>();
		// The request runs as the session user and tenant, unlike hasStatusChanged and
		// getBatchDocument, which build admin requests.
		String userName = SessionContext.getUser().getName();
		String userTenant = SessionContext.getUser().getTenantName();
		UcmRequest request = new UcmRequest(connectionDetails, userName, userTenant, "IPM_GET_DOCUMENTS", null);
		request.addResultSet("DOCUMENTS", dataResultSet);
		UcmResponse response;
		try {
			response = request.makeServiceCall();
			DataResultSet documentRs = response.getDataResultSet("DOCUMENTS");
			// Each response row names in rsName the separate result set holding that document's
			// data; rows with a missing or blank rsName are skipped, so the result can be shorter
			// than documentIds and follows the response row order.
			for (DataObject dataObject : documentRs.getRows()) {
				String rsName = (String) dataObject.get("rsName");
				if ((rsName != null) && (rsName.trim().length() > 0)) {
					DataResultSet docInfoRs = response.getDataResultSet(rsName);
					// The document id comes from the response row's IpmDocId column, not from the
					// documentIds array.
					Document document = getDocument(docInfoRs, sectionSet, (String) dataObject.get("IpmDocId"), appsContextData);
					if (document != null) { // null when no data was returned for the document
						documents.add(document);
					}
				}
			}
		} catch (ServiceException e) {
			// Content Server service failures are converted so callers see only ImagingException.
			throw UcmErrors.convertRepositoryError(e);
		}
		
		return documents;
	}
	
	/**
     * Retrieve the specified document with the provided sections of data
     * 
     * @param docInfoRs DataResultSet retrieved from UCM for the document
     * @param sectionSet Set of sections to return with the Document object
     * @param docId The ID (in Imaging format) of the document to retrieve
     * @param appsContextData Hash map of ApplicationContext objects referred to by the specified documents
     * @return Document The requested Document
     * @throws ImagingException - An oracle.imaging.ImagingException
     */
	private Document getDocument(DataResultSet docInfoRs, EnumSet sectionSet, String docId, Map<Long, ApplicationContext> appsContextData)
			throws ImagingException {
		// A missing or empty result set gives null, which getDocuments drops instead of failing
		// the whole request.
		if ((docInfoRs == null) || (docInfoRs.getRows().size() == 0)) {
			// no data was returned for the document
			return null;
		}
		
		// The application id is derived from the Imaging id and selects the context used both for
		// validation, reported with code TCM-02038, and for field mapping.
		long appId = UcmDocUtils.getApplicationId(docId);
		ApplicationContext applicationContext = appsContextData.get(appId);
		validateDocId(docId, applicationContext, docInfoRs, "TCM-02038");
				
		
		// Only the first row is read; any further rows are ignored.
		DataObject row = docInfoRs.getRows().get(0);
		
		Document doc = new Document();
		doc.setId(docId);
		// The name is set whatever sections are requested, because HISTORY below uses it as the
		// audit title.
		doc.setName((String)row.get(UcmInternalConstants.SystemFields.UCM_ORIGINAL_NAME));

		if (sectionSet.contains(Document.SectionFlag.PROPERTIES)){
			doc.setProperties(getDocumentProperties(row));
		}
		
		if (sectionSet.contains(Document.SectionFlag.FIELDVALUES)) {
			// When FIELDVALUES is requested, appsContextData must hold an entry for appId, since
			// getDocumentFields iterates that context's keys.
			ApplicationContext contextData = appsContextData.get(appId);
			doc.setFieldValues(getDocumentFields(appId, row, contextData, docInfoRs.getFields()));	
		}
		
		if (sectionSet.contains(Document.SectionFlag.PERMISSIONS)) {
			doc.setPermissions(getDocumentPermissions(row));
		}
		
		if (sectionSet.contains(Document.SectionFlag.HISTORY)) {
			doc.setHistory(getDocumentHistory(row, appId, doc.getName()));
		}
		
		return doc;
	}
	
	/**
	 * Check to see if the supplied row is a redaction.
	 * @param row DataObject containing document data
	 * @return <code>true</code> if the document is redacted, otherwise <code>false</code>
	 */
	private boolean isRedacted(DataObject row) {
		// xAnnotationDetails is a bit mask; a missing or empty value counts as 0, meaning not
		// redacted, while a non-numeric value throws NumberFormatException out of the method.
		boolean isRedacted = false;
		int xAnnotationDetails = 0;
		String xAnnotationDetailsString = (String) row.get("xAnnotationDetails");
		boolean hasAnnotationRendition = false;
		if (xAnnotationDetailsString != null && xAnnotationDetailsString.length() > 0 ) {
			xAnnotationDetails = Integer.parseInt(xAnnotationDetailsString);
		}
			// Example: "6" sets both flag bits and "2" only the standard one, so either gives
			// true; "1" sets neither and gives false.
			boolean hasStandardRedactions = 
				((UcmInternalConstants.Repository.HAS_STANDARD_REDACTIONS & xAnnotationDetails) != 0);	
			boolean hasRestrictedRedactions = 
				((UcmInternalConstants.Repository.HAS_RESTRICTED_REDACTIONS & xAnnotationDetails) != 0);
		  if (hasStandardRedactions || hasRestrictedRedactions) {
			  isRedacted = true;
		  } 
		return isRedacted;
	}

    /**
     * Retrieve the document properties
     * 
     * @param row a DataObject containing document information
     * @return Properties containing the information about the doc
     */ 	
	public Document.Properties getDocumentProperties(DataObject row) throws ImagingException {
		
		Document.Properties properties = new Document.Properties();
		// Read once because the same date is also used as the volume date at the end.
		Date createDate = row.getDate(getRepositoryProperty(UcmInternalConstants.SystemFields.KEY_IPMSYS_CREATE_DATE));
		
		// Imaging system fields are looked up through getRepositoryProperty, which maps a system.*
		// key to its column, while Content Server columns such as dRevisionID are read by name
		// directly.
		properties.setBatchId(row.getInteger(getRepositoryProperty(UcmInternalConstants.SystemFields.KEY_IPMSYS_BATCH_ID)));
		properties.setVersion(row.getInteger(UcmInternalConstants.SystemFields.UCM_REV_ID));
		// A missing latest-version flag defaults to false.
		properties.setIsLatestVersion(row.getBoolean(UcmInternalConstants.SystemFields.IPMSYS_IS_LATEST, false));
		properties.setCreateDate(createDate);
		properties.setCreator((String)row.get(getRepositoryProperty(UcmInternalConstants.SystemFields.KEY_IPMSYS_CREATOR)));
		properties.setLastModifiedBy((String)row.get(getRepositoryProperty(UcmInternalConstants.SystemFields.KEY_IPMSYS_MODIFIER)));
		properties.setLastModifiedDate(row.getDate(getRepositoryProperty(UcmInternalConstants.SystemFields.KEY_IPMSYS_MODIFIED_DATE)));
		properties.setStatus((String)row.get(getRepositoryProperty(UcmInternalConstants.SystemFields.KEY_IPMSYS_STATUS)));
		String lockedBy = getLockedBy(row);
		properties.setLockedBy(lockedBy);
		boolean isRedacted = isRedacted(row);
		properties.setIsRedacted(isRedacted);
		properties.setMimeType((String)row.get(UcmInternalConstants.SystemFields.UCM_MIME_TYPE));
		if (row.containsKey(UcmInternalConstants.SystemFields.UCM_FILESIZE)) {
			properties.setSize(row.getInteger(UcmInternalConstants.SystemFields.UCM_FILESIZE));
		} else {
			// fall back to the vault file size when dFileSize is absent
			properties.setSize(row.getInteger(UcmInternalConstants.SystemFields.UCM_VAULTFILESIZE));
		}
		// Volume name is taken from the document's storage rule column.
		properties.setVolumeName((String)row.get(UcmInternalConstants.SystemFields.UCM_STORAGE_RULE));
		// doc has no volume date -- use the create date instead
		properties.setVolumeDate(createDate);
		
		return properties;
	}
	
	/**
	 * Sends the document's dDocName and the given status to IPM_DOC_STATUS_CHANGED as an admin
	 * request and returns the IpmDocStatusResult flag from local data, false when that value is
	 * missing.
	 */
	boolean hasStatusChanged(String documentId, String status) throws ImagingException {
		Map<String, String> serviceParams = UcmRequest.createServiceParams();
		String dDocName = UcmDocUtils.getDDocName(documentId);
		serviceParams.put(UcmInternalConstants.SystemFields.UCM_DOCUMENT_ID, dDocName);
		serviceParams.put(UcmInternalConstants.Repository.IPM_DOC_STATUS, status);
		UcmRequest request = UcmRequest.createRequestForAdmin(connectionDetails, "IPM_DOC_STATUS_CHANGED", serviceParams);
		UcmResponse response;
		try {
			response = request.makeServiceCall();
			return response.getLocalDataValueAsBoolean(UcmInternalConstants.Repository.IPM_DOC_STATUS_RESULT, false);
		} catch (ServiceException e) {
			throw UcmErrors.convertRepositoryError(e);
		}		
	}	
	/**
	 * Parse a DataObject retrieved via UCM call and build a list of
	 * FieldValue objects representing the metadata for the doc
	 * 
	 * @param appId the appId context of the document
	 * @param row the DataObject containing the document data
	 * @param contextData	the ApplicationContext data for the document
	 * @param fieldList the DataResultSet list of Fields for the
	 * document
	 * @return List of FieldValue objects containing the metadata
	 * @throws ImagingException - an Imaging exception
	 */
	private List<Document.FieldValue> getDocumentFields(long appId, DataObject row, ApplicationContext contextData, List<DataResultSet.Field> fieldList) throws ImagingException {
		List<Document.FieldValue> fields = new ArrayList<Document.FieldValue>();
		// scan through the contextData properties for any field definitions
		Pattern p = Pattern.compile(UcmInternalConstants.Context.UCM_COL_NAME_KEY_PATTERN);
		for (String key : contextData.keySet()) {
			// is this a field definition?
			Matcher m = p.matcher(key);
			if (m.matches()) {
				long fieldId = Long.parseLong(m.group(1));
				String ucmFieldName = contextData.get(key);
				// get the data
				Document.FieldValue fieldValue = null;
				// The Imaging type comes from the result set's column metadata, defaulting to
				// TEXT.
				FieldType fieldType = getFieldType(appId, ucmFieldName, fieldList);
				switch (fieldType) {
				case TEXT:
					// TEXT passes the raw column value through unconverted.
					fieldValue = new Document.FieldValue(fieldId, fieldType, row.get(ucmFieldName));
					break;
				case NUMBER:
					Object nextColValue = row.getInteger(ucmFieldName);
					if ((nextColValue != null) && nextColValue.equals(-1)) {
						// getInteger yields -1 for an empty string, so
						// check the raw string value and treat an empty
						// value as null
						String rawValue = (String) row.get(ucmFieldName);
						if ((rawValue != null) && rawValue.equals("")) {
							nextColValue = null;
						}
					}
					fieldValue = new Document.FieldValue(fieldId, fieldType, nextColValue);
					break;
				case DECIMAL:
					// The column's declared scale is applied when the raw value is turned into a
					// BigDecimal.
					int scale = UcmDocUtils.getFieldScale(ucmFieldName, fieldList);
					Object nextColumnValue = row.get(ucmFieldName);
					BigDecimal decimalValue = UcmDocUtils.getDecimalValue(nextColumnValue, scale);
					fieldValue = new Document.FieldValue(fieldId, fieldType, decimalValue);
					break;
				case DATE:
					Date date = row.getDate(ucmFieldName);
					if (date != null) {
						// Read the date in GMT and map it to the
						// equivalent date in the local time zone
						Calendar tvCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), SessionContext.getUserLocale());
						tvCalendar.setTime(date);
						Calendar defaultTzCalendar = Calendar.getInstance(TimeZone.getDefault(), SessionContext.getUserLocale());
						// set to a time of 11:00 to minimize risk
						// of the date shifting across time zones
						defaultTzCalendar.set(tvCalendar.get(Calendar.YEAR), tvCalendar.get(Calendar.MONTH), tvCalendar.get(Calendar.DAY_OF_MONTH), 11, 0, 0);
						date = defaultTzCalendar.getTime();
					}
					fieldValue = new Document.FieldValue(fieldId, fieldType, date);
					break;
				case DATETIME:
					// DATETIME keeps the full instant as a Timestamp; a missing value stays null.
					Timestamp datetime = null;
					if (null != row.getDate(ucmFieldName))
						datetime = new Timestamp(row.getDate(ucmFieldName).getTime());
					fieldValue = new Document.FieldValue(fieldId, fieldType, datetime);
					break;
				}
				// Each matching context key adds exactly one entry, even when its value is null.
				fields.add(fieldValue);
			}
		}
		
		return fields;
	}

	/**
     * Retrieve the permissions data for a document
     * 
     * @param row a DataObject containing document information
     * @return Permissions for the document
     */
	private Document.Permissions getDocumentPermissions(DataObject row) {
		// A new permission manager is built per call and derives the permissions from the row
		// alone.
		UcmPermissionManager pm = new UcmPermissionManager(connectionDetails);
		return pm.getDocumentPermissions(row);
	}
	
	/**
	 * Retrieve the audit history for a document
	 * 
	 * @param row a DataObject containing document information
	 * @param appId The application ID of the document
	 * @param docName The name of the document
	 * @return List of AuditEvent objects
	 * @throws ImagingException 
	 */
	private List<AuditEvent> getDocumentHistory(DataObject row, long appId, String docName) throws ImagingException {
		// History is a separate audit query keyed by the row's dDocName, the application id and
		// the document name as title.
		UcmAuditManager am = new UcmAuditManager(connectionDetails);
		AuditSearchOptions options = new AuditSearchOptions();
		options.setDocumentName((String)row.get(UcmInternalConstants.SystemFields.UCM_DOCNAME));
		options.setAppId(appId);
		options.setTitle(docName);
		return am.retrieveAuditHistory(options);
	}
	
	/**
	 * Search through the DataResultSet field list for a field and
	 * determine its Imaging data type
	 * @param appId The application ID for the repository columns (only
	 * needed to check Imaging field data type)
	 * @param fieldName Name of the field to check
	 * @param fieldList List of the fields in the DataResultSet
	 * @return FieldType
	 * @throws ImagingException 
	 */
	private FieldType getFieldType(long appId, String fieldName, List<DataResultSet.Field> fieldList) throws ImagingException {
		// A field absent from fieldList, or with a column type not listed below, stays TEXT.
		FieldType fieldType = FieldType.TEXT; // default for unresolvable fields
		boolean isSysMgrCreated = false;
		SystemManager manager = null;
		for (DataResultSet.Field field : fieldList) {
			if (field.getName().equals(fieldName)) {
				switch (field.getType()) {
					case STRING:
					case CHAR:
						fieldType = FieldType.TEXT;
						break;
					// a repository DATE column may hold either a date or a
					// date/time, so ask the system manager which it is
					case DATE:
						// SystemManager is built lazily, only when a DATE column is met; because
						// the loop stops at the first name match, it is built at most once per
						// call.
						if (!isSysMgrCreated) {
							manager = new SystemManager();
							isSysMgrCreated = true; // create the manager only once
						}
						if (manager.getFieldType(fieldName, appId) == FieldType.DATETIME) {
							fieldType = FieldType.DATETIME;
						} else {
							fieldType = FieldType.DATE;
						}
						break;
					case INT:
						fieldType = FieldType.NUMBER;
						break;
					case DECIMAL:
						fieldType = FieldType.DECIMAL;
						break;
				}
				// This break leaves the for loop after the first column whose name matches; the
				// breaks inside the switch only leave the switch.
				break;
			}
		}
		return fieldType;
	}
	
	/**
	 * Get the string form of the document ID for a document given
	 * its batch ID and sequence number within the batch.
	 * 
	 * @param batchId Batch ID
	 * @param batchSeq Batch sequence number
	 * @param csAppId Content Server application ID
	 * @return the document ID, or null if no document was found */
	
	String getBatchDocument(long batchId, long batchSeq, String csAppId) throws ImagingException {
		// Resolves a batch id and sequence number to an Imaging document id through the admin
		// service IPM_GET_BATCH_DOCUMENT.
		Map<String, String> serviceParams = UcmRequest.createServiceParams();
		serviceParams.put(UcmInternalConstants.Repository.IPM_BATCH_ID, Long.valueOf(batchId).toString());
		serviceParams.put(UcmInternalConstants.Repository.IPM_BATCH_SEQ, Long.valueOf(batchSeq).toString());
		// pass the Content Server app ID
			serviceParams.put("ipmAppId", csAppId);
			
		String useBindAwareHint = "false";	
		// The initial "false" is always overwritten by the configured hint, sent as "true" or
		// "false".
		useBindAwareHint = String.valueOf(new IpmSystemConfig().getUseBindAwareHint());
		serviceParams.put("UseBindAwareHint", useBindAwareHint);
		
		UcmRequest request = UcmRequest.createRequestForAdmin(connectionDetails, "IPM_GET_BATCH_DOCUMENT", serviceParams);
		UcmResponse response;
		try {
			response = request.makeServiceCall();
			String dDocName = response.getLocalDataValue(UcmInternalConstants.SystemFields.UCM_DOCUMENT_ID);
			String appIdStr = response.getLocalDataValue("ipmImagingAppId");
			logger.fine("getBatchDocument call returned a Doc Name of " + dDocName + " and an App ID of " + appIdStr + " for Batch ID " + batchId + " Sequence Number " + batchSeq + " and Application " + csAppId);
				// Both dDocName and ipmImagingAppId must be non-blank; otherwise control falls
				// through to return null.
				if ((dDocName != null) && (dDocName.trim().length() > 0)
						&& (appIdStr != null) && (appIdStr.trim().length() > 0)) {
				// A non-numeric app id raises NumberFormatException, which is wrapped in
				// ImagingException with the user's locale; for example dDocName X with "5" gives
				// getDocumentId(X, 5).
				long appId = Long.parseLong(appIdStr);
				String docId = UcmDocUtils.getDocumentId(dDocName, appId);
				logger.fine("The getBatchDocument resolved to document ID " + docId);
				return docId;
			}
		} catch (ServiceException e) {
			throw UcmErrors.convertRepositoryError(e);
		}
		catch (NumberFormatException nfe) {
			throw new ImagingException(SessionContext.getUserLocale(), nfe);
		}
		return null;
	}
	
}
