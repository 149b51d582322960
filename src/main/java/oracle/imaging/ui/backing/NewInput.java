/*
 * Drives a multi-stop wizard that builds a new Input definition or edits an existing one. The
 * stops are basic info, sample file, column-to-field mapping, security and summary. The Input is
 * created lazily with a CSV source, a "|" delimiter and full rights for the current user, and most
 * getters and setters read or write it. A chosen sample file is read through InputService into a
 * line cache. Its columns and the selected application's field definitions together produce the
 * InputMapping rows shown to the user. Changing the sample, delimiter, encoding or application
 * nulls or clears the affected caches, so the next getter rebuilds them. On commit,
 * placeUiDataInInput copies the UI rows and security back into the Input before it is created or
 * modified.
 */
package oracle.imaging.ui.backing;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.activation.DataHandler;
import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;
import javax.faces.event.ValueChangeEvent;
import javax.faces.model.SelectItem;
import javax.faces.validator.ValidatorException;

import oracle.adf.view.rich.event.DialogEvent;
import oracle.adf.view.rich.event.QueryEvent;
import oracle.imaging.Application;
import oracle.imaging.ApplicationService;
import oracle.imaging.AuditEvent;
import oracle.imaging.Connection;
import oracle.imaging.ConnectionService;
import oracle.imaging.Definition;
import oracle.imaging.FieldType;
import oracle.imaging.ImagingException;
import oracle.imaging.Input;
import oracle.imaging.InputService;
import oracle.imaging.InputStreamDataSource;
import oracle.imaging.NameId;
import oracle.imaging.SecurityMember;
import oracle.imaging.SecurityService;
import oracle.imaging.ValidationException;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.common.StringHelper;
import oracle.imaging.common.logging.LogPoint;
import oracle.imaging.config.ServerInfo;
import oracle.imaging.input.ParseUtils;
import oracle.imaging.repository.ucm.UcmRequest;
import oracle.imaging.repository.ucm.UcmResponse;
import oracle.imaging.ui.backing.input.InputDisplayText;
import oracle.imaging.ui.backing.input.SampleItemElFeed;
import oracle.imaging.ui.model.cache.ListApplicationsCache;
import oracle.imaging.ui.model.inputs.InputsNavigationBranch;
import oracle.imaging.ui.model.preferences.user.InputFileCharEncodingSelector;
import oracle.imaging.ui.model.security.ItemSecurity;
import oracle.imaging.ui.resources.ResourceStrings;
import oracle.imaging.validation.ValidationService;
import oracle.stellent.ridc.model.TransferFile;

import org.apache.myfaces.trinidad.model.UploadedFile;

/**
 * Besides the wizard logic, the class carries Map-shaped members near its end (get, size, keySet
 * and so on), and getSampleFeed passes this instance to SampleItemElFeed so that sample values can
 * be looked up per column.
 */
public class NewInput extends TrainStopSupport {
	
	/**************************************
	 * Train Stop Ids                     */
	public static final String TRAIN_STOP_BASIC_INFO = "basicInfo";
	public static final String TRAIN_STOP_BROWSE_SAMPLES = "browseSamples";
	public static final String TRAIN_STOP_CREATE_MAP = "createMap";
	public static final String TRAIN_STOP_SECURITY = "security";
	public static final String TRAIN_STOP_SUMMARY = "summary";
	
	/**
	 * The order of this list is the order of the stops in the route that getTrainRoute hands to
	 * the train support code.
	 */
	private static final List<String> STOP_IDS;
	static {
		STOP_IDS = new ArrayList<String>();
		STOP_IDS.add(TRAIN_STOP_BASIC_INFO   );
		STOP_IDS.add(TRAIN_STOP_BROWSE_SAMPLES);
		STOP_IDS.add(TRAIN_STOP_CREATE_MAP   );
		STOP_IDS.add(TRAIN_STOP_SECURITY     );
		STOP_IDS.add(TRAIN_STOP_SUMMARY      );
	}
	/**************************************
	 * End Train Stop Ids                 */
	
	/**************************************
	 * Constants                          */
	public static final String CSV_INPUT_SOURCE_NAME = "CSV Input Source";
	
	/**
	 * Source-property key for the file encoding. It is present only while overrideEncoding is on;
	 * setOverrideEncoding removes it otherwise, and getCharEnc then falls back to the user
	 * preference.
	 */
	public static final String INPUT_FILE_ENCODING = "InputFileEncoding";
	public static final String KEY_DELIMITER = "Delimiter";
	
	/**
	 * Id of the pseudo field that maps the column naming the input file. It is not an application
	 * field, so placeUiDataInInput routes a row with this id to the file input section instead of
	 * the primary mappings.
	 */
	public static final int INPUT_FILE_FIELD_ID = -1;
	public static final int COMMAND_FIELD_COUNT = 1;
	/**************************************
	 * End Constants                      */
	
	protected Input theInput;
	
	// resource strings
	protected ResourceStrings resStrings = new ResourceStrings();
	
	/**
	 * Cached UI mapping rows. A null value means the next getInputMappings or getAllMappings call
	 * rebuilds them from the Input, so setters that invalidate columns or fields simply set it to
	 * null.
	 */
	protected List<InputMapping> inputMappings;

	protected List<InputMapping> allMappings;
	
	/**
	 * Last encoding value seen. setCharEnc compares against it to detect a real change, and
	 * setOverrideEncoding copies it into the source properties.
	 */
	protected String myCharEnc;
	
	/**
	 * Column-id string to value map for the currently selected sample line. It is null until get
	 * needs it, and is reset whenever the line, sample or delimiter changes.
	 */
	private Map<String, String> parsedSampleLine = null;
	
	/**
	 * Index into sampleDataCache of the line shown as the sample. It is reset to 0 whenever that
	 * cache is cleared, so it never points past a reloaded list.
	 */
	private int selectedSampleLine = 0;
	
	/**
	 * Counter appended to the message built by generateError, so consecutive calls produce
	 * distinguishable messages.
	 */
	private long errorInc = 0;
	
	/**
	 * Editable security view, built lazily from the Input's security by getLtInputSecurity.
	 * validateSecurity checks it only once it exists.
	 */
	private ItemSecurity ltInputSecurity;
	
	private InputFileCharEncodingSelector localIFCES;
	
	/**
	 * True when the user chose an explicit encoding, and false for autodetect. It decides whether
	 * setCharEnc writes the encoding into the source properties.
	 */
	private boolean overrideEncoding = false;
	
	private boolean inEditMode = false;
	
	/**
	 * Application list, loaded once from the cache by getApplications. It is replaced by an empty
	 * list after a failed load, so a failure is not retried.
	 */
	private List<NameId> applicationList;
	
	/**
	 * Id of the chosen application, with 0 meaning none. Several methods fill it from the Input's
	 * saved application when it is still 0.
	 */
	protected long selectedApplicationId = 0;
	
	/**
	 * Application id for which fieldList was last built. getApplicationFieldNames compares it with
	 * selectedApplicationId to decide on a reload.
	 */
	private long lastSelectedApplicationId = 0;
	
	private List<String> fieldList;
	
	/**
	 * Field definitions of the selected application. setSelectedApplicationId nulls this list, and
	 * getApplicationFields refetches it whenever it is null or empty.
	 */
	private List<Application.FieldDefinition> appFieldDefs;
	
	/**
	 * Sample columns as NameIds with 1-based ids in file order. Id 0 therefore never matches a
	 * real column, and the lookups use 0 for "not found".
	 */
	private List<NameId> columnList;
	
	/**
	 * Sample lines after command filtering. An empty list means not loaded yet; after a read
	 * failure the list holds only the error message.
	 */
	private ArrayList<String> sampleDataCache = new ArrayList<String>();
	/**
	 * Names of the sample data sources. It is reused while non-empty and cleared by
	 * validateSampleCombo and refreshSampleFiles to force a refetch.
	 */
	private List<String> dataSourceCache = new ArrayList<String>();
	
	private SampleItemElFeed sampleFeed;
	
	private UploadedFile sampleFile;

	/**
	 * Stream taken from the uploaded file when setInputSample runs. uploadFile wraps it in a
	 * DataHandler for saving.
	 */
	private InputStream sampleInputStream;
	
	protected InputDisplayText displayText;
	
	/**
	 * Set after the first failed listing, so that getDataSourceList reports an error at most once
	 * per wizard instance.
	 */
	private boolean getDataSourceListErroredOnce;
	private UIComponent fileSelectorPopup;
	
	/**
	 * No-op setter paired with getItemId; the train has no item id.
	 * @param newitemId - ignored
	 */
	public void setItemId(String newitemId) {
	}

	/**
	 * Return the item id value if any.
	 * @return always an empty string.
	 */
	public String getItemId() {
		return "";
	}
	
	public NewInput() {
		displayText = new InputDisplayText();
		setCurrentStopId("");
	}
	
	/**
	 * JSF validator for the name field. A ValidationException becomes a ValidatorException
	 * carrying a localized summary and the service's detail, which makes JSF reject the value. Any
	 * other ImagingException is only reported in the UI and lets the value pass, and no check runs
	 * at all when there is no validation service.
	 */
	public void validateInputName(FacesContext context, UIComponent component, Object value){
		ValidationService validationService = getValidationService();

		if(validationService != null){
			try{
				validationService.validateInputName(value.toString());
			}
			catch(ValidationException e){
				FacesMessage message = new FacesMessage();
				message.setSummary(super.getResourceStrings().getInputString("TEXT_INP_NAME_FAILED_VALIDATION_SUMMARY"));
				message.setDetail(e.getMessage());
				message.setSeverity(FacesMessage.SEVERITY_ERROR);
				throw new ValidatorException(message);
			}
			catch(ImagingException e){
				super.reportErrorInUI(e);
			}
		}
	}
	
	/**
	 * Looks up the encoding preference implementor once and keeps it for later calls.
	 */
	protected InputFileCharEncodingSelector getInputFileCharEncodingSelector() {
		if (localIFCES == null)
		{
			localIFCES = getPreferenceImplementor(InputFileCharEncodingSelector.class);
		}
		return localIFCES;
	}
	
	public Boolean getDefinitionChanged() {
		return false;
	}
	
	public SelectItem[] getCharEncodingOptions() {
		return getI18nPreferenceBean().getCommonCharacterSets();
	}
	
	/**
	 * Prefers the encoding stored on the Input, which exists only in override mode. Otherwise it
	 * returns the user's preferred encoding. Every call also refreshes myCharEnc, which setCharEnc
	 * later compares against.
	 */
	public String getCharEnc() {	
		myCharEnc = getCurrentInputDefinition().getSourceProperties().getProperty(INPUT_FILE_ENCODING);
		if (myCharEnc == null) {
			myCharEnc = getInputFileCharEncodingSelector().getValue();
		}
		return myCharEnc;
	}

	/**
	 * Cache clearing happens only when both the old and new values are non-null and differ
	 * ignoring case. For example, "UTF-8" to "utf-8" keeps the cache, while "UTF-8" to
	 * "ISO-8859-1" empties it so the sample is re-read. The value is written into the Input only
	 * in override mode.
	 */
	public void setCharEnc(String newCharEnc) {
		if (newCharEnc != null) {
			if ((myCharEnc != null) && (myCharEnc.equalsIgnoreCase(newCharEnc) == false)) {
				// encoding has changed, clear the caches
				selectedSampleLine = 0;
				sampleDataCache.clear();
			}
		}
		if (overrideEncoding) {
			getCurrentInputDefinition().getSourceProperties().setProperty(INPUT_FILE_ENCODING, newCharEnc);
		}
		myCharEnc = newCharEnc;
	}
	
	/**
	 * Nearly every accessor goes through this method, so the first call creates a blank CSV Input.
	 * The blank Input has an empty mask, a "|" delimiter, empty mappings and a security list
	 * granting the current user everything. Creation rights are checked only on that first call
	 * and only outside edit mode. When the check fails, the access-denied page is shown and the
	 * Input is still returned.
	 */
	protected Input getCurrentInputDefinition() {
		if (null == theInput) {
			theInput = new Input();
			theInput.setName("");
			theInput.setDescription("");
			theInput.setProperties(new Input.Properties());
			theInput.setSourceProperties(new Input.SourceProperties());
			theInput.getSourceProperties().setDataSource("");
			theInput.getSourceProperties().setInputSource(CSV_INPUT_SOURCE_NAME);
			theInput.getSourceProperties().setProperty(KEY_DELIMITER, "|");
			theInput.setSecurity(createInputSecurity(getCurrentUser()));
			theInput.setMappings(new Input.Mappings());
			if (!getInEditMode() && !checkCanCreate()) {
				
				logger.finest("unauthorized attempt to create input");
				showAccessDeniedErrorPage(new ImagingException(super.getUserLocale(), "TCM-00027", new String[0]));
			}
		}
		return theInput;
	}
	
	private boolean checkCanCreate() {
		return super.getSystemSecurity().getCanCreateInputDefinition();
	}

	public List<AuditEvent> getAuditEvents() {
		return getCurrentInputDefinition().getHistory();
	}

	public String cancelTrain(ActionEvent event) {
		closeCurrentPage(event);
		return "";
	}
	
	public void setLtInputSecurity(ItemSecurity newltInputSecurity) {
		this.ltInputSecurity = newltInputSecurity;
	}
	/**
	 * Wraps a copy of the Input's security list the first time it is needed. If building it
	 * throws, the error is shown and null is returned, and the next call tries again.
	 */
	public ItemSecurity getLtInputSecurity() {
		try
		{
			if (null == ltInputSecurity)
			{
				ArrayList<Definition.Security> security = new ArrayList<Definition.Security>(getCurrentInputDefinition().getSecurity());

				ltInputSecurity = new ItemSecurity(Definition.Security.class, security);
			}
		}
		catch(Exception e)
		{
			reportErrorInUI(e);
		}
		return ltInputSecurity;
	}

	@Override
	public SecurityService getSecurityService() {
		try {
			return super.getSecurityService();
		}
		catch(Exception e) {
			reportErrorInUI(e);
		}
		return null;
	}
	
	/**
	 * Opens the browse dialog by its full client id, so this string has to follow any change to
	 * the page's component nesting.
	 */
	public String browseForInputSample(QueryEvent theEvent) {
		
		showClientSidePopup("imgMTP:Inputs_New1:ImagingNewInputBasicInfo:browseDialog");
		
		return "";
	}
	
    private void showAccessDeniedErrorPage(ImagingException ie) {
		String errorTitle = getResourceStrings().getUserCommonString("ERROR_ACCESS_DENIED");
		super.showMessagePageError(ie.getMessage(), errorTitle);
	}

	public void setFileSelectorPopup(UIComponent newfileSelectorPopup) {
		this.fileSelectorPopup = newfileSelectorPopup;
	}
	public UIComponent getFileSelectorPopup() {
		return fileSelectorPopup;
	}
	
	/**
	 * Returns an empty list when there is no current user, so a new Input then starts without any
	 * security entries.
	 */
	private ArrayList<Definition.Security> createInputSecurity(SecurityMember user) {
		
		ArrayList<Definition.Security> inpSecurity = new ArrayList<Definition.Security>();
		Definition.Security security = new Definition.Security();
		
		if (user != null)
		{
			// current user
			security.setName(user.getName());
			security.setType(SecurityMember.Type.USER);
			// grant all permissions
			security.getPermissions().setAll(true);
			
			inpSecurity.add(security);
		}
		return inpSecurity;
	}

	public String getName() {
		return getCurrentInputDefinition().getName();
	}

	public void setName(String newName) {
		getCurrentInputDefinition().setName(newName);
	}

	public String getDescription() {
		return getCurrentInputDefinition().getDescription();
	}

	public void setDescription(String newDescription) {
		getCurrentInputDefinition().setDescription(newDescription);
	}
	
	/**
	 * Copies the list into an array and delegates to the array overload. That overload matches
	 * names exactly and case-sensitively, and returns 0 when no column has that name.
	 */
	private static long getColumnId(String columnName, List<NameId> columnList) {
		NameId[] cols = columnList.toArray(new NameId[columnList.size()]);
		return getColumnId(columnName, cols);
	}
	
	private static long getColumnId(String columnName, NameId[] columnList) {
		for (int i = 0; i < columnList.length; i++) {
			if (columnList[i].getName().compareTo(columnName) == 0) {
				return columnList[i].getId();
			}
		}
		return 0;
	}
	
	/**
	 * In read-only summary mode the lookup is skipped and every column id is 0. Since columns are
	 * numbered from 1, get then treats those columns as having no sample value.
	 */
	protected long getColumnId_Instance(String columnName, List<NameId> columnList){
		if(getIsReadOnlySummary()){
			return 0;
		}
		else{
			return getColumnId(columnName, columnList);
		}
	}
	
	/**
	 * Returns null for an unknown id. alignInputMappings stores that null as the column name,
	 * which leaves the row unmapped.
	 */
	private static String getColumnName(long columnId, NameId[] columnList) {
		for (int i = 0; i < columnList.length; i++) {
			if (columnList[i].getId() == columnId) {
				return columnList[i].getName();
			}
		}
		return null;
	}
	
	/**
	 * Returns 0 when the application has no field of that name.
	 */
	private static long getApplicationFieldId(String fieldName, List<Application.FieldDefinition> fieldList) {
		for (Application.FieldDefinition field : fieldList) {
			if (field.getName().compareTo(fieldName) == 0) {
				return field.getId();
			}
		}
		return 0;
	}
	
	private static FieldType getApplicationFieldType(String fieldName, List<Application.FieldDefinition> fieldList) {
		for (Application.FieldDefinition field : fieldList) {
			if (field.getName().equals(fieldName)) {
				return field.getType();
			}
		}
		return null;
	}
	
	/**
	 * Returns the field's default as text, or null both when the field is unknown and when it has
	 * no default. Callers use a non-null result to mark that a default exists.
	 */
	private static String getApplicationFieldDefault(String fieldName, List<Application.FieldDefinition> fieldList) {
		for (Application.FieldDefinition field : fieldList) {
			if (field.getName().equals(fieldName)) {
				if (field.getDefaultValue() == null) {
					return null;
				} else {
					return field.getDefaultValue().toString();
				}
			}
		}
		return null;
	}
	
	/**
	 * Keeps reading until the buffer is full or the stream ends, and returns the number of bytes
	 * placed. For example, with bufferSize 10, a first read of 4 moves the offset to 4. A second
	 * read of 6 then equals the remaining space and returns 10. If the stream had ended after the
	 * 4 bytes instead, the result would be 4.
	 */
	private int fillBuffer(InputStream inputStream, byte[] buffer, int bufferSize)
			throws IOException {
		
		int maxRead = bufferSize;
		int numBytes = -1;
		int startOffset = 0;
		int bytesRead = 0;
		
		while (true) {
			numBytes = inputStream.read(buffer, startOffset, maxRead
					- startOffset);
			
			if (numBytes == maxRead) {
				bytesRead = numBytes;
				break;
			}
			else if (numBytes > 0)
			{
				if (maxRead - startOffset != numBytes) {
					startOffset += numBytes;
					continue;
				}
				bytesRead = maxRead;
				break;
			}
			else if (numBytes == -1) {
				bytesRead = startOffset;
				break;
			}
		}
		
		return bytesRead;
	}
	
	/**
	 * Searches the repository connections for the first one whose "IPM_GET_SYSTEM_DATA" response
	 * carries an "IpmSecGrpSupporting" value. It then checks the uploaded sample in through
	 * CHECKIN_NEW under that security group, as the agent service user. When the check-in reports
	 * status 0, it deletes the new document using the dDocName and dID from that response.
	 */
	private void performUCMVirusScan() throws ImagingException, Exception {

		LogPoint lpEnter = logger.logEnteringMethod("performUCMVirusScan");

		// determine connection to use.
		ConnectionService service = super.getConnectionService();

		Connection theConnection = null;
		String supportingCntSecurityGroup = "";

		try {
			// find a UCM connection.
			List<NameId> connections = service
					.listConnections(Connection.Ability.REPOSITORY);
			for (NameId conn : connections) {
				try {
					Connection connection = service.getConnection(conn,
							Connection.SectionSet.all());

					UcmRequest request = UcmRequest.createRequestForAdmin(
							connection.getDetails(), "IPM_GET_SYSTEM_DATA");
					UcmResponse response = request.makeServiceCall();
					if (response.getLocalDataValue("IpmSecGrpSupporting") != null) {
						supportingCntSecurityGroup = response
								.getLocalDataValue("IpmSecGrpSupporting");
						theConnection = connection;
						break;
					}
				} catch (Exception ex) {
					// dont Log anything. Dont throw.
					// Its not an error.
				}
			}
		} catch (Exception e) {
			throw new Exception("Error : No UCM connections have been found. Please contact your Administrator.");
		}

		// Reached when no connection answered with the supporting security group, either because
		// none has it or because every probe threw.
		if (theConnection == null) {
			throw new Exception("No UCM connections have been found. Please contact your Administrator.");
		}

		try {
			LogPoint lpDepends = logger.logEnteringDependency(
					"performUCMVirusScan", service.getClass());

			Map<String, String> serviceParams = UcmRequest.createServiceParams();
			FacesContext
					.getCurrentInstance().getExternalContext().getUserPrincipal().getName();
			serviceParams.put("dDocTitle", sampleFile.getFilename());
			serviceParams.put("dExtension", sampleFile.getContentType());
			serviceParams.put("dSecurityGroup", supportingCntSecurityGroup);
			serviceParams.put("dDocType", "Document");
			serviceParams.put("dOriginalName", sampleFile.getFilename());

			UcmRequest ucmReq = new UcmRequest(theConnection.getDetails(),
					"IPM_AgentServiceUser", null, "CHECKIN_NEW", serviceParams);
			ucmReq.setTransferFileToUpload(new TransferFile(sampleFile.getInputStream(), sampleFile.getFilename(), sampleFile.getLength(), sampleFile.getContentType()));
			ucmReq.setFileContentName("primaryFile");
			UcmResponse response = ucmReq.makeServiceCall();

			// The delete runs only on a zero status code; any other status throws, so the
			// sample is not saved.
			if (response.getStatusCode() == 0) {
				Map<String, String> serviceParamsDelete = UcmRequest.createServiceParams();

				serviceParamsDelete.put("dDocName", response.getLocalDataValue("dDocName"));
				serviceParamsDelete.put("dID", response.getLocalDataValue("dID"));

				UcmRequest ucmDeleteReq = new UcmRequest(theConnection.getDetails(), "IPM_AgentServiceUser", null, "DELETE_DOC", serviceParamsDelete);
				ucmDeleteReq.makeServiceCall();
			} else {
				throw new Exception("The sample file was not accepted by the content server.");
			}
			
			logger.logExitingDependency(lpDepends);
		} finally {
			logger.exiting(lpEnter);
		}
	}
	
	public void setInputMappings(List<InputMapping> newMapping)
	{
		inputMappings = newMapping;
	}
	
	/**
	 * Probes the sample by requesting content from InputService. Any exception is logged and
	 * ignored, and it shows a "missing sample" message whose "%d" placeholder is replaced by the
	 * current mask. The flag is inverted on return, so true means the sample could not be read.
	 */
	public Boolean getSampleFileMissing() {
		LogPoint lp = logger.logEnteringMethod("getSampleFileMissing");
		Boolean noProblem = true;
		try {
			String sampleSource = getCurrentInputDefinition().getSourceProperties().getDataSample();
			LogPoint lpc = logger.logEnteringDependency("getDataSourceContent", oracle.imaging.InputService.class);
			getInputService().getDataSourceContent(getCurrentInputDefinition(), sampleSource, 0, 10);
			logger.logExitingDependency(lpc);
			noProblem = true;
		} catch (Exception e) {
			String msg = getResourceStrings().getInputString("USER_MESSAGE_MISSING_SAMPLE");
			msg = msg.replace("%d", getCurrentInputDefinition().getSourceProperties().getDataSource()); // replace special char
			setCommonMessage(msg, getResourceStrings().getInputString("USER_TITLE_MISSING_SAMPLE"), true);
			logger.finest(lp, "Sample file could not be found.");
			noProblem = false;
			// squash the error
			ExceptionHandler.logAndIgnoreException(e);
		} finally {
			logger.exiting(lp);
		}
		return !noProblem;
	}
	
	/**
	 * Re-reads each cached row's column name by id from the current column list, because cached
	 * rows may hold names from an older parse. An id missing from the list yields a null name.
	 * Nothing runs without cached rows or in read-only mode.
	 */
	private void alignInputMappings(){
		if(inputMappings == null)
			return;
		if(getIsReadOnlySummary())
			return;
		
		List<NameId> colNms = getInputColumnNames();
		if(colNms != null){
			NameId[] colNmIds = new NameId[colNms.size()];
			colNmIds = colNms.toArray(colNmIds);
			for(InputMapping map : inputMappings){
				NameId col = map.getColumnName();
				map.getColumnName().setName(getColumnName(col.getId(), colNmIds));
			}
		}
	}
	
	/**
	 * Builds only the rows that have a mapping: the input-file row, if a file section is set,
	 * followed by each primary mapping that has a non-empty column. getAllMappings, by contrast,
	 * returns one row per field.
	 */
	public List<InputMapping> getInputMappings() {
		LogPoint lp = logger.logEnteringMethod("getInputMappings");
		try {
			// A cached list with one row per field came from getAllMappings. If any of its rows is
			// unmapped, the UI state is first pushed into the Input and the cache is then dropped,
			// so the rebuild below keeps only mapped rows. placeUiDataInInput must run before the
			// null assignment because it reads the cached rows.
			if(inputMappings != null && inputMappings.size() == getAppAndSystemFields().size()){
				// an unmapped entry means the mappings must be rebuilt from the input
				for(InputMapping map : inputMappings){
					if(StringHelper.isNullOrEmpty(map.columnName.getName(), true)){
						placeUiDataInInput();
						inputMappings = null;
						break;
					}
				}
			}
			
			
			if (inputMappings == null) {
				Input.Mappings mappings = getCurrentInputDefinition().getMappings();
				List<NameId> colList = getInputColumnNames();
				inputMappings = new ArrayList<InputMapping>();
				boolean systemField = false;
				
				if(!StringHelper.isNullOrEmpty(mappings.getFileInputSection(), true)){
					long fieldId = INPUT_FILE_FIELD_ID;
					FieldType type = FieldType.TEXT;
					String appDefault = null;
					systemField = true;
					
					String colName = mappings.getFileInputSection();
					
					InputMapping fieldMap = new InputMapping(new NameId(fieldId,
							resStrings.getInputString("INPUT_FILE_FIELD_NAME")),
							new NameId(getColumnId_Instance(colName, colList), colName), type,
							appDefault != null, systemField, "");
					
					
					fieldMap.setDefaultValue(false);
					
					
					inputMappings.add(fieldMap);					
				}
				
				// add the application fields
				List<Application.FieldDefinition> appFieldList = getApplicationFields();
				List<Input.FieldMap> fieldMaps = mappings.getPrimaryMappings();
				
				// Primary mappings without a column are skipped, so unmapped fields do not appear
				// in this view.
				for (Input.FieldMap map : fieldMaps) {
					if (map.getInputSection() == null ||
							map.getInputSection().length() == 0) {
						continue;
					}
					
					String fldName = map.getApplicationField().getName();
					
					// A field name missing from the current application yields id 0, a null type
					// and no default, but the row is still added.
					long fieldId = getApplicationFieldId(fldName, appFieldList);
					FieldType type = getApplicationFieldType(fldName, appFieldList);
					String appDefault = getApplicationFieldDefault(fldName, appFieldList);
					NameId appFldNameId = new NameId(fieldId, fldName);
					String colName = map.getInputSection();
					NameId colNameId = new NameId(getColumnId_Instance(colName, colList), colName);
					
					InputMapping fieldMap = new InputMapping(appFldNameId, colNameId, type,
							appDefault != null, systemField, map.getDateFormat());
					
					fieldMap.setDefaultValue(map.getUseDefault());
					inputMappings.add(fieldMap);
				}
			}
			else{
				// The cached rows are reused, and only their column names are re-synced with the
				// current column list.
				alignInputMappings();
			}
		} catch(Exception e){
			reportErrorInUI(e);
		} finally {
			logger.exiting(lp);
		}
		
		if(inputMappings == null)
			return new ArrayList<InputMapping>();
		
		return inputMappings;
	}
	
	public Boolean getIsReadOnlySummary(){
		return false;
	}
	
	/**
	 * Builds the full grid: the input-file row first, then one row per application field, with
	 * unmapped fields carrying an empty NameId, no date format and no default. The result always
	 * passes through validateInputMappings, which sets the validity flag and message on every row.
	 */
	public List<InputMapping> getAllMappings(){
		LogPoint lp = logger.logEnteringMethod("getAllMappings");
		try{
			// A cache shorter than the field count plus one usually comes from getInputMappings
			// and is discarded. For example, an application with 5 fields has a 4-row cache (file
			// row plus 3 mapped fields), and 4 < 6 forces a rebuild.
			if(inputMappings != null && inputMappings.size() < getApplicationFields().size() + 1){
				inputMappings = null;
			}
			
			
			if(inputMappings == null || inputMappings.size() == 0){
				Input.Mappings mappings = getCurrentInputDefinition().getMappings();
				List<Input.FieldMap> fieldMaps = mappings.getPrimaryMappings();
				// With no saved mappings, default positional mappings are generated first, so a
				// fresh wizard opens with columns already assigned.
				if(fieldMaps == null || fieldMaps.size() == 0){
					applyDefaultMappings();
				}
				columnList = getInputColumnNames();
								
				List<Application.FieldDefinition> appFieldList = getApplicationFields();
				
				inputMappings = new ArrayList<InputMapping>();
				boolean systemField = false;
				for(Application.FieldDefinition appField : getAppAndSystemFields()){
					String fldName = appField.getName();
					long fieldId = appField.getId();
					systemField = false;
					
					FieldType type;
					String appDefault;
					Input.FieldMap map = null;
					
					// The -1 id marks the pseudo field from getAppAndSystemFields. Its mapping
					// comes from the file input section rather than the primary mappings.
					if(fieldId == -1){
						fieldId = INPUT_FILE_FIELD_ID;
						type = FieldType.TEXT;
						appDefault = null;
						systemField = true;
						if(!StringHelper.isNullOrEmpty(mappings.getFileInputSection(), true)) {
							map = new Input.FieldMap(mappings.getFileInputSection(), appField.toNameId());
						}
					} 
					else{
						fieldId = getApplicationFieldId(fldName, appFieldList);
						type = getApplicationFieldType(fldName, appFieldList);
						appDefault = getApplicationFieldDefault(fldName, appFieldList);
						map = mappings.getMappingIfExists(appField);
					}
					
					String dateFormat = "";
					NameId colNameId = new NameId();
					boolean defaultValue = false;
					if(map != null){
						if(map.getInputSection() != null){
							String colName = map.getInputSection();
							long colId = getColumnId_Instance(colName, columnList);
							
							colNameId.setId(colId);
							colNameId.setName(colName);
							dateFormat = map.getDateFormat();
							defaultValue = map.getUseDefault();
						}
					}
					

					
					NameId appFldNameId = new NameId(fieldId, fldName);
					InputMapping fieldMap = new InputMapping(appFldNameId,  colNameId, type, appDefault != null, systemField, dateFormat);
					fieldMap.setDefaultValue(defaultValue);
					fieldMap.setIsRequired(appField.isRequired());
					inputMappings.add(fieldMap);			
				}
			}
			else{
				alignInputMappings();
			}
		} catch(Exception e){
			reportErrorInUI(e);
		} finally {
			logger.exiting(lp);
		}
		
		if(inputMappings == null)
			return new ArrayList<InputMapping>();
		
		return validateInputMappings(inputMappings);
	}
	
	protected Boolean allMappingsAreValid(){
		List<InputMapping> mappings = getAllMappings();
		
		for(InputMapping im : mappings){
			if(!im.getIsValid()){
				return false;
			}
		}
		
		return true;
	}
		
	/**
	 * Runs three passes over the rows. The first marks rows valid, except required rows with no
	 * column. The second sets the first row, which must be the input-file row, valid exactly when
	 * it has a column. The third checks whether any non-system row is mapped; if none is, every
	 * non-system row becomes invalid with the "at least one" message. For example, with the file
	 * mapped and fields A (required) and B both unmapped, A fails in the first pass and A and B
	 * end with the "at least one" message.
	 */
	protected List<InputMapping> validateInputMappings(List<InputMapping> theMappings){
		String validMsg = getResourceStrings().getInputString("DESCRIPTION_MAPPING_GOOD");
		String invalidMsg = getResourceStrings().getInputString("HINT_APP_FIELD_IS_REQUIRED");
		
		for(InputMapping im : theMappings){
			im.setIsValid(true);
			im.setValidateDescription(validMsg);
			
			if(im.getIsRequired())
			{
				if(im.getColumnName().getName() == null || im.getColumnName().getName().isEmpty()){
					im.setIsValid(false);
					im.setValidateDescription(invalidMsg);
				}
			}
		}
		
		String inputFileMissingMsg = getResourceStrings().getInputString("HINT_INPUT_FILE_IS_REQUIRED");
		InputMapping imFileName = theMappings.get(0);
		
		if(imFileName.getColumnName().getName() != null && !imFileName.getColumnName().getName().isEmpty())
		{
			imFileName.setIsValid(true);
			imFileName.setValidateDescription(validMsg);
		}
		else
		{
			imFileName.setIsValid(false);
			imFileName.setValidateDescription(inputFileMissingMsg);
		}
		
		Boolean oneMappingFound = false;
		for(InputMapping im : theMappings){
			if(!im.isSystemField()){
				if(im.getColumnName().getName() != null && !im.getColumnName().getName().isEmpty()){
					oneMappingFound = true;
					break;
				}
			}
		}
		
		if(!oneMappingFound){
			String atLeastOne = getResourceStrings().getInputString("HINT_AT_LEAST_ONE");
			for(InputMapping im : theMappings){
				if(!im.isSystemField()){
					im.setIsValid(false);
					im.setValidateDescription(atLeastOne);
				}
			}
		}
		return theMappings;
	}
	
	/**
	 * Assigns columns by position. The first column becomes the file input section, and each
	 * application field takes the next column until the columns run out; later fields get a null
	 * section. For example, with columns 1, 2 and 3 and fields A, B and C, the file gets 1, A gets
	 * 2, B gets 3 and C stays unmapped. The result replaces all primary mappings.
	 */
	private void applyDefaultMappings() {
		int inputColNum = 0;
		columnList = getInputColumnNames();
	    Input.Mappings mappings = getCurrentInputDefinition().getMappings();
	    mappings.setFileInputSection(columnList.get(inputColNum).getName());
	    inputColNum++;
	    List<Application.FieldDefinition> applicationFieldList = getApplicationFields();
	    List<Input.FieldMap> generatedMaps = new ArrayList<Input.FieldMap>(applicationFieldList.size());
	    for (Application.FieldDefinition fieldDef: applicationFieldList) {
	    	String inputCol = null;
	    	if (inputColNum < columnList.size()) {
	    		// Don't set a default mapping for the input file field
	    		if(fieldDef.getId() != INPUT_FILE_FIELD_ID){
		    		inputCol = columnList.get(inputColNum).getName();
		    		inputColNum++;
	    		}
	    	}
	    	NameId appField = new NameId(fieldDef.getId(), fieldDef.getName());
	    	generatedMaps.add(new Input.FieldMap(inputCol, appField));
	    }
	    mappings.setPrimaryMappings(generatedMaps);
	}
	
	/**
	 * Returns the cached definitions only while they are non-empty, so an application with no
	 * fields is fetched again on every call. With no application selected, it returns a fresh
	 * empty list and does not cache it. On failure the error is reported and whatever the cache
	 * held is returned.
	 */
	private List<Application.FieldDefinition> getApplicationFields() {
		LogPoint lp = logger.logEnteringMethod("getApplicationFields");
		if ((this.appFieldDefs != null) && (this.appFieldDefs.size() > 0)) {
			return this.appFieldDefs;
		}
		
		try {
			Application selApp = getSelectedApplication();
			if (null == selApp){
				return new ArrayList<Application.FieldDefinition>();
			}
			this.appFieldDefs = selApp.getFieldDefinitions();
		} catch(Exception e){
			reportErrorInUI(e);
		} finally {
			logger.exiting(lp);
		}
		
		return this.appFieldDefs;
	}
	
	/**
	 * Fills selectedApplicationId from the Input's saved application when it is 0, and returns
	 * null if there is still none. Otherwise it fetches only the field-definition, name and
	 * properties sections of that application.
	 */
	private Application getSelectedApplication() throws Exception{
		LogPoint lp = logger.logEnteringMethod("getSelectedApplication");
		try{
			if(selectedApplicationId == 0){
				
				selectedApplicationId = getApplicationIdFromCurrentInputDefinition();
				if (selectedApplicationId == 0) {
					return null;
				}
			}
			
			LogPoint lpc = logger.logEnteringDependency("getApplicationService", ApplicationService.class);
			ApplicationService appServ = getApplicationService();			
			logger.logExitingDependency(lpc);
			
			LogPoint lpd = logger.logEnteringDependency("getApplication", ApplicationService.class);
			Application.SectionSet fieldDefSectionSet = Application.SectionSet.of(Application.SectionFlag.FIELDDEFINITIONS
					, Application.SectionFlag.NAME
					, Application.SectionFlag.PROPERTIES);

			Application selApp = appServ.getApplication(new NameId(selectedApplicationId), fieldDefSectionSet);
			logger.logExitingDependency(lpd);
			return selApp;
		}
		finally{
			logger.exiting(lp);
		}
	}
	
	public boolean getHasMappings() {
		 return getInputMappings().size() > 0;
	}
	
	/**
	 * Copies the UI rows back into the Input. With one or no cached rows (at most the file row)
	 * the list stays empty, so the primary mappings are cleared and the file section is left as it
	 * was. The -1 row sets the file section even when its column is empty. Other rows are stored
	 * only when mapped, with the date format trimmed. The selected application and the edited
	 * security are written last.
	 */
	protected void placeUiDataInInput() {
		
		List<InputMapping> uiMappings = new ArrayList<InputMapping>();
		
		if(inputMappings != null && inputMappings.size() > 1){
			// make sure that we have a complete set of mappings.
			uiMappings = getAllMappings();
		}
		
		ArrayList<Input.FieldMap> fieldMappings = new ArrayList<Input.FieldMap>(uiMappings.size());
		for (InputMapping map : uiMappings) {
			
			if(map.getApplicationField().getId() == -1){ // id of -1 should mean file name
				getCurrentInputDefinition().getMappings().setFileInputSection(map.getColumnName().getName());
			}
			else{
				if(map.getColumnName() != null && map.getColumnName().getName() != null && map.getColumnName().getName().length() > 0 ){
					Input.FieldMap mapping = new Input.FieldMap(map.columnName.getName(),
							map.applicationField);
					
					mapping.setDefaultValue(map.getDefaultValue());
					String dateFormat = null;
					if (map.getDateFormat() != null) {
						dateFormat = map.getDateFormat().trim();
					}
					mapping.setDateFormat(dateFormat);
					fieldMappings.add(mapping);					
				}
			}
		}
		getCurrentInputDefinition().getMappings().setPrimaryMappings(fieldMappings);
		getCurrentInputDefinition().getMappings().setApplication(new NameId(getSelectedApplicationId(), getSelectedApplicationName()));
		List<Definition.Security> security = getLtInputSecurity().getUpdatedSecurityItems();
		getCurrentInputDefinition().setSecurity(security);
	}
	
	/**
	 * The UI state is pushed into the Input before saving, so the service sees the current
	 * mappings and security. Edit mode modifies the existing Input, limited to the given sections,
	 * and returns "cancel". New mode creates the Input and navigates to its summary page using the
	 * new id. A failure is reported and returns "TryToFix". The inputs navigation cache is flushed
	 * after a successful save so lists show the change.
	 */
	public String saveNewOrApplyModify(Input.SectionSet sectionSet, ActionEvent event) {
		LogPoint lp = logger.logEnteringMethod("saveNewOrApplyModify");
		String action = "";
		try {
			placeUiDataInInput();
			
			LogPoint lpd = logger.logEnteringDependency("getInputService", this.getClass());
			InputService im = getInputService();			
			logger.logExitingDependency(lpd);
			
			LogPoint lpc = logger.logEnteringDependency("addInputDefinition", im.getClass());
			long newIdL;
			if (getInEditMode()) {
				newIdL = getCurrentInputDefinition().getId();
				im.modifyInput(getCurrentInputDefinition(), sectionSet);
			}
			else {
				NameId newId = im.createInput(getCurrentInputDefinition());
				newIdL = newId.getId();
			} 
			logger.logExitingDependency(lpc);

			logger.finest(lp, "Flush InputsNavigationBranch cache");
			invalidateNavigationBranchCache(InputsNavigationBranch.class);
			if (!getInEditMode()) {
				navigateToURL("InputSummary.jspx?UID="+Long.toString(newIdL), event);
			}
			else {
				action = "cancel";				
			}
		} catch(Exception e) {
			reportErrorInUI(e);
			action = "TryToFix";
		} finally {
			logger.exiting(lp);
		}

		
    	
		return action;
	}
	
	/**
	 * Passes a null section set to saveNewOrApplyModify and always returns an empty outcome;
	 * navigation on success is done inside the save.
	 */
	public String commitTrain(ActionEvent event) {
		LogPoint lp = logger.logEnteringMethod("commitTrain");
		String action = "";
		try {
			action = saveNewOrApplyModify(null, event);
		} catch(Exception e) {
			reportErrorInUI(e);
			return "";
		} finally {
			logger.exiting(lp);
		}

		return "";
	}
	
	public String generateError(ActionEvent event) {
		reportErrorInUI(new Exception("Test Error Reporting in UI ["+errorInc+"]."));
		errorInc++;
		return "";
	}
	
	public String getIdString() {
		return Long.toString(getId());
	}
	
	/**
	 * Replaces the Input with the one fetched by the given id, with all sections. It then takes
	 * the selected application from the loaded mappings and drops the cached rows, so the next
	 * mapping getter rebuilds them from the loaded definition.
	 */
	protected void initializeUsingApplication(long applicationId) throws Exception {

		LogPoint lp = logger.logEnteringMethod("initializeUsingApplication");
		try {
			LogPoint lpd = logger.logEnteringDependency("getInputService", this.getClass());
			InputService im = getInputService();			
			logger.logExitingDependency(lpd);
			
			Input.SectionSet requestedSections = Input.SectionSet.all();
			LogPoint lpc = logger.logEnteringDependency("getInput", im.getClass());
			theInput = im.getInput(new NameId(applicationId), requestedSections);
			selectedApplicationId = getApplicationIdFromCurrentInputDefinition();
			logger.logExitingDependency(lpc);
			inputMappings = null;
		} finally {
			logger.exiting(lp);
		}
	}
	
	protected void setInEditMode(boolean editMode) {
		inEditMode = editMode;
	}
	
	public boolean getInEditMode() {
		return inEditMode;
	}

	/**
	 * Beyond answering, this getter sets a "need applications" message when the list is empty or
	 * failed to load, and it refreshes the display text on every call.
	 */
	public boolean getApplicationsExist()
	{
		LogPoint lp = logger.logEnteringMethod("getApplicationsExist");
		boolean appsExist = false;
		try 
		{
			appsExist = (getApplications().size() > 0);
		} 
		catch(Exception e) 
		{
			reportErrorInUI(e);
		} 
		finally 
		{
			logger.exiting(lp);
		}
		if (appsExist == false)
		{
			setCommonMessage(getResourceStrings().getInputString("USER_MESSAGE_NEED_APPLICATIONS"), 
							 getResourceStrings().getInputString("USER_MESSAGE_NEED_APPLICATIONS_TITLE"),
							 true);
		}
		setupDisplayText();
		return appsExist;
	}
	
	public long getId()
	{
		return getCurrentInputDefinition().getId();
	}
	
	/**
	 * Loads the list once. If the current selection is non-zero but missing from the list, the
	 * selection is reset to 0, so a stale id from the Input cannot stay selected.
	 */
	public List<NameId> getApplications() {
		LogPoint lp = logger.logEnteringMethod("getApplications");
		try {
			if(applicationList == null){
				LogPoint lpd = logger.logEnteringDependency("getCacheList", ListApplicationsCache.class);
				applicationList = getCacheList(ListApplicationsCache.class, NameId.class);
				logger.logExitingDependency(lpd);
				
				if (applicationList.size() <= 0 || selectedApplicationId != 0){
					Boolean wasFound = false;
					for(int i = 0; i < applicationList.size(); i++){
						if(applicationList.get(i).getId() == selectedApplicationId){
							wasFound = true;
							break;
						}
					}
					if(!wasFound){
						logger.finest(lp, "Application [" + selectedApplicationId + "] was not found resetting selectedApplicationId to 0");
						selectedApplicationId = 0;
					}
				}		
			}
		} catch (Exception e){
			applicationList = new ArrayList<NameId>();
			reportErrorInUI(e);		
		} finally {
			logger.exiting(lp);
		}

		return applicationList;
	}
	
	/**
	 * Stores the mask trimmed, so the value passed in must not be null.
	 */
	public void setDataSource(String newInputParserConfig){
		getCurrentInputDefinition().getSourceProperties().setDataSource(newInputParserConfig.trim());	
	}
	
	// if DataSource gets highlighted it will show missing filename
	public String getDataSourceName() {
	    LogPoint lp = logger.logEnteringMethod("getDataSource");
		String retval = null;
		try{
			retval = getCurrentInputDefinition().getSourceProperties().getDataSource();			
		}
		catch(Exception e){
			reportErrorInUI(e);
			retval = null;
		}
		finally {
			logger.exiting(lp);
		}
		return retval;		
	}
	
	/**
	 * When the mask is the empty string, it is replaced by the last
	 * path segment of the sample name. For example, a sample "in/batch.csv" on a system whose
	 * separator is "/" gives the mask "batch.csv", and a name without a separator is used whole.
	 * Errors return null, and are reported in the UI only outside read-only mode.
	 */
	public String getDataSource() {
		LogPoint lp = logger.logEnteringMethod("getDataSource");
		String retval = null;
		Boolean inReadOnly = getIsReadOnlySummary();
		try{
			if("".equals(getCurrentInputDefinition().getSourceProperties().getDataSource())){
				String sampleSource = getCurrentInputDefinition().getSourceProperties().getDataSample();
				String fileMask = "";
				if(sampleSource.indexOf(File.separator) > -1){
					fileMask = sampleSource.substring(sampleSource.lastIndexOf(File.separator) + 1, sampleSource.length());
				}
				else
					fileMask = sampleSource;
					
				getCurrentInputDefinition().getSourceProperties().setDataSource(fileMask);
			}
			
			return getCurrentInputDefinition().getSourceProperties().getDataSource();			
		}
		catch(Exception e){
			if (!inReadOnly) {
				reportErrorInUI(e);
				retval = null;
			}
			else {
				ExceptionHandler.logAndIgnoreException(e);
				retval = null;
			}
		}
		finally {
			logger.exiting(lp);
		}
		return retval;
	}

	/**
	 * Changing the application makes every earlier mapping meaningless. So the cached rows, the
	 * Input's primary mappings and the cached field definitions are all dropped here, and they
	 * rebuild for the new application on next use.
	 */
	public void setSelectedApplicationId(long newselectedApplicationId) {
		this.selectedApplicationId = newselectedApplicationId;
		this.inputMappings = null;
		getCurrentInputDefinition().getMappings().getPrimaryMappings().clear();
		this.appFieldDefs = null;
	}
	/**
	 * With no selection it only makes sure the application list is loaded. It does not pick an
	 * application, so the result can still be 0.
	 */
	public long getSelectedApplicationId() {
		LogPoint lp = logger.logEnteringMethod("getSelectedApplicationId");
		try {
			if (selectedApplicationId == 0)
			{
				getApplications();
			}
		} catch(Exception e){
			reportErrorInUI(e);
		} finally {
			logger.exiting(lp);
		}
			
		return selectedApplicationId;
	}
	
	/**
	 * Returns "" when the selected id is not in the application list or the lookup fails.
	 */
	public String getSelectedApplicationName() {
		LogPoint lp = logger.logEnteringMethod("getSelectedApplicationName");
		String selApp = "";
		try{
			long said = getSelectedApplicationId();
			List<NameId> apps = getApplications();
			
			NameId[] appsArr = new NameId[apps.size()];
			appsArr = apps.toArray(appsArr);
			
			for(int i = 0; i < appsArr.length; i++){
				if(appsArr[i].getId() == said){
					selApp = appsArr[i].getName();
					break;
				}
			}
			
		} catch(Exception e){
			reportErrorInUI(e);
			selApp = "";
		} finally {
			logger.exiting(lp);
		}
		
		return selApp;
	}
	
	/**
	 * Reads the column names from the sample through InputService, requesting them with the
	 * arguments true, 0 and 50. The mask is briefly replaced by the sample name so the service
	 * reads the sample, then restored. Columns get 1-based ids in the order returned. Without a
	 * sample, in read-only mode or after a failure, it falls back to 50 columns named "1" to "50".
	 * The result is cached until a setter nulls columnList.
	 */
	public List<NameId> getInputColumnNames() { 
		LogPoint lp = logger.logEnteringMethod("getInputColumnNames");
		Input currInput = null;
		String inputMask = null;
		
		try {
			String sampleSource = getCurrentInputDefinition().getSourceProperties().getDataSample();
			Boolean isReadonly = getIsReadOnlySummary();
			
			if((columnList == null) && !isReadonly && (sampleSource != null) && (sampleSource.trim().length() > 0))
			{
				currInput = getCurrentInputDefinition();
				inputMask = currInput.getSourceProperties().getDataSource();				
				currInput.getSourceProperties().setDataSource(sampleSource);
				InputService inServ = getInputService();
				LogPoint lpc = logger.logEnteringDependency("getInputSectionsForDataSource", InputService.class);
				List<String> inputSections = inServ.getInputSectionsForDataSource(currInput, true, 0, 50);
				logger.logExitingDependency(lpc);
				currInput.getSourceProperties().setDataSource(inputMask);


				int counter = 1;
				columnList = new ArrayList<NameId>(inputSections.size());
				for (String section : inputSections) {
					columnList.add(new NameId(counter, section));
					counter++;
				}
			}
		} 
		catch (Exception e) {
			reportErrorInUI(e);
		} 
		finally 
		{
			// Restores the mask if the service call threw before the normal restore above ran.
			if((currInput != null) && (inputMask != null))
			{
				currInput.getSourceProperties().setDataSource(inputMask);
			}
			logger.exiting(lp);
		}
		
		if(columnList == null){
			columnList = new ArrayList<NameId>(50);
			for(int i = 1; i < 51; i++){
				String colName = Integer.toString(i);
				columnList.add(new NameId(i, colName));
			}		
		}
		return columnList;
	}
	
	/**
	 * Builds a new list on each call, with the pseudo input-file field always at index 0 followed
	 * by the application's fields. validateInputMappings relies on that first position.
	 */
	private List<Application.FieldDefinition> getAppAndSystemFields(){
		List<Application.FieldDefinition> appFields = getApplicationFields();
		List<Application.FieldDefinition> fieldSet = new ArrayList<Application.FieldDefinition>(appFields.size() + 1);
		
		Application.FieldDefinition field = new Application.FieldDefinition(resStrings.getInputString("INPUT_FILE_FIELD_NAME"), FieldType.TEXT);
		field.setId(INPUT_FILE_FIELD_ID);
		fieldSet.add(field);
		
		for(Application.FieldDefinition appField : appFields){
			fieldSet.add(appField);
		}
		
		return fieldSet;
	}
	
	private long getApplicationIdFromCurrentInputDefinition() {
		
		NameId curApp= getCurrentInputDefinition().getMappings().getApplication();
		
		if (null == curApp) {
			return 0;
		} else {
			return curApp.getId();
		}
	}
	
	/**
	 * Reloads the field names whenever the selection differs from the one they were built for. The
	 * reload drops the cached rows and clears the Input's primary mappings when the Input's saved
	 * application differs from the selection. With nothing selected, the empty lists set below,
	 * together with a last id of 0, skip the reload.
	 */
	public List<String> getApplicationFieldNames(){
		LogPoint lp = logger.logEnteringMethod("getApplicationFieldNames");
		try {
			if(selectedApplicationId == 0){
				selectedApplicationId = getApplicationIdFromCurrentInputDefinition();
				if (selectedApplicationId == 0) {
					fieldList = new ArrayList<String>();
					appFieldDefs = new ArrayList<Application.FieldDefinition>();
				}
			}
			if (lastSelectedApplicationId != selectedApplicationId || fieldList == null) {
				
				Application selApp = getSelectedApplication();
				
				fieldList = new ArrayList<String>();
				this.appFieldDefs = (selApp == null) ? new ArrayList<Application.FieldDefinition>() : selApp.getFieldDefinitions();
				for(Application.FieldDefinition field : appFieldDefs){
					fieldList.add(field.getName());
				}
				// Now if appl fields are different and clear existing mappings
				// selected input columns may no longer be valid.
				lastSelectedApplicationId = selectedApplicationId;
				inputMappings = null;
				Input currDef = getCurrentInputDefinition();
				if (currDef.getMappings().getApplication() != null &&
					currDef.getMappings().getApplication().getId() != selectedApplicationId) {
						currDef.getMappings().getPrimaryMappings().clear();
				}
			}
		} catch(Exception e){
			reportErrorInUI(e);
		} finally {
			logger.exiting(lp);
		}
		
		return fieldList;
	}


	/**
	 * Works on theInput directly, so the Input must already have been created by an earlier
	 * accessor.
	 */
	public void setIsOnline(boolean newisOnline) {
		theInput.getProperties().setOnline(newisOnline);
	}

	public boolean isIsOnline() {
		return theInput.getProperties().isOnline();
	}

	/**
	 * Returns the cached list while it is non-empty; otherwise it asks InputService for the sample
	 * sources of the CSV input source. Only the first failure is reported, and later ones pass
	 * silently, leaving the last cached list.
	 */
	public List<String> getDataSourceList() {
		LogPoint lp = logger.logEnteringMethod("getDataSourceList");
		Boolean isReadonly = getIsReadOnlySummary();
		if ((dataSourceCache.size() > 0)){
			return dataSourceCache;
		} 
		
		try {
			InputService inServ = getInputService();			
			LogPoint lpc = logger.logEnteringDependency("listSampleDataSources", InputService.class);
			
			dataSourceCache = inServ.listSampleDataSources(CSV_INPUT_SOURCE_NAME);
			
			logger.logExitingDependency(lpc);
		} catch (Exception e) {
			// try to suppress excessive number of errors, just report first in error case
			if (!getDataSourceListErroredOnce) {
				getDataSourceListErroredOnce = true;
				if (!isReadonly) {	
					reportErrorInUI(e);
				}
				else {
					// if in readonly mode, squash errors 
					ExceptionHandler.logAndIgnoreException(e);
				}
			}
		} finally {
			logger.exiting(lp);
		}
		return dataSourceCache;
	}
	
	/**
	 * Also sets the mask to the sample name whenever the two differ. When a previously set sample
	 * is replaced by a different name, the line cache, line index, parsed line, columns and rows
	 * are all reset so they rebuild from the new file. The first sample chosen needs no reset,
	 * since nothing is cached yet.
	 */
	public void setSampleSource(String newSampleSource) {
		Input.SourceProperties sourceProps = getCurrentInputDefinition().getSourceProperties();
		String dataSource = sourceProps.getDataSource();
		
		if(dataSource == null || dataSource == "" ||
				!dataSource.equals(newSampleSource)){
			sourceProps.setDataSource(newSampleSource);
		}
		
		if(sourceProps.getDataSample() != null && !newSampleSource.equals(sourceProps.getDataSample())){
			if(sampleDataCache != null)
				sampleDataCache.clear();
			selectedSampleLine = 0;
			parsedSampleLine = null;
			columnList = null;
			inputMappings = null;
		}
		sourceProps.setDataSample(newSampleSource);
	}
	
	public String getSampleSource() {
		return getCurrentInputDefinition().getSourceProperties().getDataSample();
	}
	
	/**
	 * Used as a JSF validator, but it never rejects the value: it stores the chosen sample
	 * directly. Clearing dataSourceCache makes the next getDataSourceList call fetch a fresh list.
	 * A changed sample resets the same caches as setSampleSource.
	 */
	public void validateSampleCombo(FacesContext facesContext, UIComponent uIComponent, Object object) {
	    dataSourceCache.clear();
		Input.SourceProperties sourceProps = getCurrentInputDefinition().getSourceProperties();
		
		if(sourceProps.getDataSample() != null && !sourceProps.getDataSample().equals((String)object)){
			sampleDataCache.clear();
			selectedSampleLine = 0;
			parsedSampleLine = null;
			columnList = null;
			inputMappings = null;
		}
		
		sourceProps.setDataSample((String)object);
	}

	/**
	 * A changed delimiter splits lines differently, so the parsed line, columns and rows are
	 * dropped here. The setter writes through theInput, which must already exist.
	 */
	public void setDelimiter(String newDelimiter) {
		String oldDelimiter = getCurrentInputDefinition().getSourceProperties().getProperty(KEY_DELIMITER);
		if((oldDelimiter != null)&&(!newDelimiter.equals(oldDelimiter))){  
			parsedSampleLine = null;
			columnList = null;
			inputMappings = null;
		}
		theInput.getSourceProperties().setProperty(KEY_DELIMITER, newDelimiter);
	}

	public String getDelimiter() {
		return theInput.getSourceProperties().getProperty(KEY_DELIMITER);
	}

	public List<String> getSampleFileContent() {

		String sampleSource = getCurrentInputDefinition().getSourceProperties().getDataSample();
		
		if ((sampleSource == null) || (sampleSource.length() == 0)) {
			return new ArrayList<String>();
		}
		else if (sampleDataCache.size() > 0) {
			return sampleDataCache;			
		}
		
		LogPoint lp = logger.logEnteringMethod("getSampleFileContent");
		try {
			InputService inServ = getInputService();
			sampleCacheIsError = false;
			LogPoint lpc = logger.logEnteringDependency("getDataSourceContent", InputService.class);
			List<String> sampleData = inServ.getDataSourceContent(getCurrentInputDefinition(), sampleSource, 0, 10);
			logger.logExitingDependency(lpc);
			for(String line : sampleData){
				line = line.trim();
				String commandCheck = line.toLowerCase();
				
				if(commandCheck.startsWith("@locale") ||
						commandCheck.startsWith("@support") ||
						commandCheck.startsWith("@annotation") ||
						commandCheck.startsWith("@attachment") ||
						commandCheck.startsWith("@workflowinjectdoc")){
					continue;
				}
				else if (commandCheck.startsWith("@new")) {
					String delimiter = getDelimiter();
					String remove = "@new" + delimiter;
					if (remove.length() >= line.length()) {
						sampleDataCache.add("");
					}
					else {
						line = line.substring(remove.length());
						sampleDataCache.add(line);
					}
					continue;
				}
				if(line.length() > 0){
					sampleDataCache.add(line);
				}
				else{
					sampleDataCache.add("");
				}
			}
		} catch (Exception e) {
			reportErrorInUI(e);
			sampleCacheIsError = true;
			
			selectedSampleLine = 0;
			sampleDataCache.clear();
			sampleDataCache.add(e.getMessage());
		} finally {
			logger.exiting(lp);
		}
		return sampleDataCache;
	}
	
	private Boolean sampleCacheIsError = false;
	
	public Boolean getSampleCacheIsError(){
		return sampleCacheIsError;
	}

	public void setAutodetectEncoding(Boolean autodetect) {
		setOverrideEncoding(!autodetect);
	}
	
	/**
	 * Turning override on stores the last encoding seen. Turning it off removes the property, so
	 * the service autodetects and getCharEnc shows the user preference.
	 */
	public void setOverrideEncoding(Boolean overrideEncoding) {
		this.overrideEncoding = overrideEncoding;
		if (overrideEncoding) {
			getCurrentInputDefinition().getSourceProperties().setProperty(INPUT_FILE_ENCODING, myCharEnc);
		}
		else
		{
			getCurrentInputDefinition().getSourceProperties().removeProperty(INPUT_FILE_ENCODING);
		}
	}

	public Boolean getAutodetectEncoding() {
		return !getOverrideEncoding();
	}

	public Boolean getOverrideEncoding() {
		return overrideEncoding;
	}
	
	public int size() {
		return 0;
	}
	
	public SampleItemElFeed getSampleFeed(){
		if(sampleFeed == null){
			sampleFeed = new SampleItemElFeed(this);
		}
		return sampleFeed;
	}
	
	/**
	 * Parses the selected line with the current delimiter into a map keyed by column-id strings.
	 * The selected index must point into a non-empty sample cache.
	 */
	private Map<String, String> getParsedSampleLine(){
		if(parsedSampleLine == null) {
			String sampleRow = getSampleFileContent().get(selectedSampleLine);
			String delim = getDelimiter();
			parsedSampleLine = ParseUtils.parseLineIds(sampleRow, delim);
		}
		
		return parsedSampleLine;
	}
	
	public String showPrevSample(){
		LogPoint lp = logger.logEnteringMethod("showPrevSample");
		try{
			if(selectedSampleLine > 0){
				selectedSampleLine--;
				parsedSampleLine = null;
			}
		} catch(Exception e){
			reportErrorInUI(e);
		} finally {
			logger.exiting(lp);
		}
		return "";
	}
	
	public Boolean getShowPrevSampleButton(){
		return selectedSampleLine > 0;
	}
	
	/**
	 * With an empty cache the bound is -1, so the button stays hidden.
	 */
	public Boolean getShowNextSampleButton(){
		return selectedSampleLine < (getSampleFileContent().size() - 1);
	}
	
	public String showNextSample(){
		LogPoint lp = logger.logEnteringMethod("showNextSample");
		try{
			if(selectedSampleLine < getSampleFileContent().size() - 1){
				selectedSampleLine++;
				parsedSampleLine = null;
			}
		} catch(Exception e){
			reportErrorInUI(e);
		} finally {
			logger.exiting(lp);
		}
		return "";
	}
	
	/**
	 * Returns sample text for a column key. A null key or a non-NameId key yields a diagnostic
	 * string, and ids of 0 or less, such as unmapped rows, yield "". In the error state every
	 * column shows the stored error message. Otherwise the value is looked up by the id as a
	 * string, so id 3 reads key "3"; a missing key yields the localized "no column" message with
	 * the id.
	 */
	public Object get(Object key) {
		if(key == null)
			return "- key was null -";
		
		if(!NameId.class.isAssignableFrom(key.getClass())){
			return key.getClass().getName() + " cannot be used in get - must be a NameId.";
		}
		
		NameId reqColumn = (NameId) key;
		String retVal = "";
		if(reqColumn.getId() > 0){
			if(getSampleCacheIsError()){
				retVal = getSampleFileContent().get(0);
			}
			else {
				Map<String, String> sampleMap = getParsedSampleLine();
				
				Long id = reqColumn.getId();
				
				if (sampleMap.containsKey(id.toString())){
					retVal = sampleMap.get(id.toString());
				} else {
					Object[] args = {reqColumn.getId()};
					retVal = resStrings.getInputString("ERROR_INPUT_NO_COLUMN", args);
				}
			}
		}
		return retVal;
	}

	/**
	 * These Map-shaped members are fixed stubs: the instance reports no keys and no values and
	 * ignores writes, so only get carries data.
	 */
	public boolean isEmpty() {
		return false;
	}

	public boolean containsKey(Object key) {
		return false;
	}

	public boolean containsValue(Object value) {
		return false;
	}

	
	public Object put(Object key, Object value) {
		return null;
	}

	public Object remove(Object key) {
		return null;
	}

	public void putAll(Map m) {
	}

	public void clear() {
	}

	public Set keySet() {
		return Collections.emptySet();
	}

	public Collection values() {
		return Collections.emptySet();
	}

	public Set entrySet() {
		return Collections.emptySet();
	}
	
	/**
	 * Wraps the stream captured by setInputSample and saves it as a CSV sample under the uploaded
	 * file's name. When ServerInfo.isFusionAppsMode() is true, performUCMVirusScan runs first, and
	 * any exception from it skips the save; all errors are reported in the UI.
	 */
	public void uploadFile() {
		try {
			DataHandler dataHandler = new DataHandler (new InputStreamDataSource(sampleInputStream));
		
			InputService im = getInputService();
			
			if(ServerInfo.isFusionAppsMode()){
				performUCMVirusScan();
			}
			
			im.saveSampleDataSource(CSV_INPUT_SOURCE_NAME,
									dataHandler,
									sampleFile.getFilename());		
		} catch (Exception e) {
			reportErrorInUI(e);
		}
	}
    
	public UploadedFile getInputSample() {
        return sampleFile;
    }

    /**
     * The stream is taken at once from the uploaded file. A null file throws there, and the
     * exception is caught and reported.
     */
    public void setInputSample(UploadedFile file) {
    	try {
            sampleFile = file;
            sampleInputStream =  sampleFile.getInputStream();
    	} catch (Exception e) {
    		reportErrorInUI(e);
    	}
    }
    
    /**
     * Setting the sample source before the upload resets the caches, so later pages parse the
     * uploaded file. Nothing happens when no file or a blank file name was given.
     */
    public void uploadDialogListener(DialogEvent dialogEvent) {
		if ((sampleFile != null) && (sampleFile.getFilename().trim().length() > 0)) {
			setSampleSource(sampleFile.getFilename());
			uploadFile();
		}
    }

	public InputDisplayText getDisplayText() {
		return displayText;
	}
	
	protected void setupDisplayText() {
		displayText.setDefinitionName(getName());
		displayText.setEditMode(true);
		displayText.setNewDefinition(true);
	}

	/**
	 * Only clears the list cache, so the next getDataSourceList call fetches a fresh list. The
	 * null outcome leaves JSF on the current view.
	 */
	public String refreshSampleFiles(ActionEvent event) {
		dataSourceCache.clear();
		return null;
	}

	public void trainDependentValueChanged(ValueChangeEvent valueChangeEvent) {
	}

	protected List<String> getTrainRoute() {
		return STOP_IDS;
	}
	
	/**
	 * Validates the stop being left; its check may redirect nextStop to that stop. When the target
	 * is the summary, whether chosen directly or left unchanged, all four checks run in route
	 * order, and the first failure redirects and skips the rest. For example, leaving basic info
	 * for the summary with a sample but no delimiter passes basic info twice, then validateSamples
	 * returns browseSamples. An exception in those checks keeps the user on the current stop.
	 */
	protected String validateCurrentStop(String nextStopId) {
		String nextStop = nextStopId;
		
		if(getCurrentStopId().equals(TRAIN_STOP_BASIC_INFO))
		{
			nextStop = validateBasicInfo(nextStop);
		}
		else if(getCurrentStopId().equals(TRAIN_STOP_BROWSE_SAMPLES))
		{
			nextStop = validateSamples(nextStop);
		}
		else if(getCurrentStopId().equals(TRAIN_STOP_CREATE_MAP))
		{
			nextStop = validateMap(nextStop);
		}
		else if(getCurrentStopId().equals(TRAIN_STOP_SECURITY))
		{
			nextStop = validateSecurity(nextStop);
		}
		// must check summary, if because other checks may have
		// redirected to summary
		if(nextStop.equals(TRAIN_STOP_SUMMARY))
		{
			try
			{
				if(nextStop.equals(TRAIN_STOP_SUMMARY))
				{
					nextStop = validateBasicInfo(nextStop);
				}
				if(nextStop.equals(TRAIN_STOP_SUMMARY))
				{
					nextStop = validateSamples(nextStop);
				}
				if(nextStop.equals(TRAIN_STOP_SUMMARY))
				{
					nextStop = validateMap(nextStop);
				}
				if(nextStop.equals(TRAIN_STOP_SUMMARY))
				{
					nextStop = validateSecurity(nextStop);
				}
			}
			catch(Exception ex)
			{
				// squash the error
				ExceptionHandler.logAndIgnoreException(ex);
				// force stay on current page
				nextStop = getCurrentStopId();
			}
		}
		
		return nextStop;
	}
	
	protected String validateBasicInfo(String nextStop)
	{
		// have to have a sample to make sense of the data
		if(getSampleSource() == null || getSampleSource().length() == 0)
		{
			reportErrorInUI(getResourceStrings().getInputString("USER_MESSAGE_SAMPLE_FILE_REQUIRED"));
			return TRAIN_STOP_BASIC_INFO;
		}
		return nextStop;
	}
	
	/**
	 * Each failed check reports its own message and does not return early, so several errors can
	 * appear together, all pointing back to the samples stop. getDataSource may derive the mask
	 * from the sample name before the last check.
	 */
	protected String validateSamples(String nextStop)
	{
		if(sampleCacheIsError)
		{
			reportMessageInUI(getResourceStrings().getInputString("USER_MESSAGE_INVALID_SAMPLE_FILE"));
			nextStop = TRAIN_STOP_BROWSE_SAMPLES;
		}
		
		// can't continue if we don't have a delimiter
		String delimiter = getDelimiter();
		if(delimiter == null || delimiter.trim().length() == 0)
		{
			reportErrorInUI(getResourceStrings().getApplicationString("MUST_HAVE_DELIMITER"));
			nextStop = TRAIN_STOP_BROWSE_SAMPLES;
		}
		
		// can't continue if we have no application selected
		if(selectedApplicationId == 0)
		{
			reportErrorInUI(getResourceStrings().getApplicationString("MUST_SELECT_APPLICATION"));
			nextStop = TRAIN_STOP_BROWSE_SAMPLES;
		}
		
		// must have input file mask defined
		String ds = getDataSource();
		if(ds == null || ds.length() < 1)
		{
			reportErrorInUI(getResourceStrings().getInputString("LABEL_INPUT_MASK_REQUIRED"));
			nextStop = TRAIN_STOP_BROWSE_SAMPLES;
		}
		return nextStop;
	}
	
	protected String validateMap(String nextStop)
	{
		if(!allMappingsAreValid())
		{
			reportErrorInUI(getResourceStrings().getInputString("WIZARD_ERROR_BAD_MAPPING"));
			return TRAIN_STOP_CREATE_MAP;
		}
		return nextStop;
	}
	
	/**
	 * Security is checked only after the security stop has built ltInputSecurity; before that,
	 * this check always passes.
	 */
	protected String validateSecurity(String nextStop)
	{
		if(ltInputSecurity != null)
		{
			if(!super.validateSecurity(ltInputSecurity.getUpdatedSecurityItems()))
			{
				return TRAIN_STOP_SECURITY;
			}
		}
		return nextStop;
	}
}
