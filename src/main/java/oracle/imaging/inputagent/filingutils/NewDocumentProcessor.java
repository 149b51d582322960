/*
 * Converts one parsed input record into typed field values and files it as a new document in the
 * current batch, returning the new document id. The process method looks up each primary mapping's
 * application field, converts its text through convertFieldValue (which uses the locale-aware
 * number parser, date-style guessing and picklist checks), collects the results in docValues and
 * hands them with the image stream to the batch service. The number formatter and parsing locale
 * are instance state, so setParsingLocale must run before process for its locale to apply.
 * fetchRestartedDocId supports resuming after a restart, and workflowInjectDocument is called
 * separately once a document id exists.
 */
package oracle.imaging.inputagent.filingutils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.zip.DataFormatException;

import oracle.imaging.Application;
import oracle.imaging.Batch;
import oracle.imaging.Document;
import oracle.imaging.ImagingException;
import oracle.imaging.Input;
import oracle.imaging.InputAgentException;
import oracle.imaging.LocalDocumentService;
import oracle.imaging.NameId;
import oracle.imaging.PickList;
import oracle.imaging.ServicesFactory;
import oracle.imaging.TypedValue;
import oracle.imaging.config.IpmSystemConfig;
import oracle.imaging.input.inputagent.FilingStateEJB;
import oracle.imaging.input.inputsources.ParsedInput;
import oracle.imaging.session.SessionContext;

/**
 *This class is resposible for taking the parsed values and converting them
 *to correct types and inserting the new document into the system.
 */
public class NewDocumentProcessor extends BaseCommandProcessor {

  //The current set of mappings from the input definition
  private Input.Mappings mappings;

  //Container for the converted field mappings
  private ArrayList<Document.FieldValue> docValues = new ArrayList<Document.FieldValue>();

  //The locale used for parsing date and number values.
  private Locale parsingLocale = Locale.getDefault();

  //This is the object responsible for performing the appropriate parsing operation on field values based on the current locale setting.
  private NumberFormat localizedFormatter = NumberFormat.getNumberInstance(Locale.getDefault());

  /**
   * Set in the constructor from the application's workflow configuration; workflowInjectDocument
   * does nothing while it is false.
   */
  private boolean workflowEnabled = true;


  public NewDocumentProcessor(Application app,
                              Input inputDef,
                              FilingMetrics stats,
                              Batch filing,
                              ServicesFactory con,
                              String filingTenant)
    throws ImagingException {

    // The base constructor fills jobInput, jobApp, filingBatch, filingStats, batchService and
    // docService, which every method here reads.
    super(app, inputDef, filing, stats, con, filingTenant);
    this.mappings = jobInput.getMappings();
    // Workflow counts as enabled only when the application has a workflow configuration and that
    // configuration is switched on; a missing configuration disables it.
    if (app.getWorkflowConfig() != null && app.getWorkflowConfig().isEnabled()) {
        this.workflowEnabled = true;
    }
    else {
        this.workflowEnabled = false;
    }

      // Must run after the field initializers so the default-locale formatter also parses to
      // BigDecimal.
      setUpNumberParser();
  }

  public String process(ParsedInput parsed)
    throws Exception {

    // Stays null until the batch service returns; an empty record instead returns the empty
    // string.
    String newDocId;

    //Step 1: Fetch a list of parsed values from the datasource.
    Map<String, String> indexValues = parsed.getIndexValues();

    //Step 2: Check for empty
    //Ignore an empty set of values.
    //Output complete success for this record.
    if (indexValues.size() == 0)  {

      // The log uses the count plus one because the skipped record is counted only on the next
      // line.
      logger.fine("Parsed an empty value set on document " + (filingStats.getTotalDocCount() + 1) + " skipping parsed value");
      filingStats.incrementTotalDocs();
      // Returns an empty string, not null, so callers can tell a skipped empty record from a filed
      // one.
      return "";
    }

     //Step 3:Verify that the mappings are correct.
      logger.finest("checking value mappings");

     // The flag is read once per record and decides below whether bad values in optional fields
     // are dropped or fail the record.
     IpmSystemConfig config = new IpmSystemConfig();
     boolean inputAgentConvertInvalidNonrequiredToBlank = config.getInputAgentConvertInvalidNonrequiredToBlank();

      // When the mappings name a file input section but the record carries no document reference,
      // the record cannot be filed and fails with TCM-70010.
      if ( jobInput.getMappings().getFileInputSection() != null && 
           jobInput.getMappings().getFileInputSection().length() > 0   &&
           (parsed.getDocument() == null || parsed.getDocument().length() == 0)) {

          throw new InputAgentException(SessionContext.getUserLocale(),"TCM-70010");
      }

      //Step 4:Convert the currently parsed set of values into objects appropriate to the field data types.
      logger.finest("converting parsed values to types");
      // docValues is reused across calls, so it must be emptied or values from the previous record
      // would be filed with this one.
      docValues.clear();
      for(Input.FieldMap fieldMap: mappings.getPrimaryMappings()){
          logger.finest("working on field "+ fieldMap.getApplicationField().getName());
          Object value = null;
          // Throws TCM-70013 if the mapped field no longer exists in the application, which stops
          // the whole record.
          Application.FieldDefinition appField = findApplicationField(fieldMap.getApplicationField(),jobApp.getFieldDefinitions());
          if(indexValues.containsKey(fieldMap.getInputSection())){
              String fieldValue  = indexValues.get(fieldMap.getInputSection());
              // A blank or whitespace-only value is treated like a missing one, so only the
              // default rule can supply a value.
              if (fieldValue!=null && fieldValue.trim().length()>0) {
                  logger.finest("Attempting to convert parsed value "+fieldValue+" to proper data type");
                  try
                  {
                    value=convertFieldValue(appField,fieldValue,fieldMap.getDateFormat());
                  }
                  catch (InputAgentException e)
                  {
                    // A conversion failure is forgiven only when the configuration flag is set and
                    // the field is optional; then the default is used if the mapping allows it,
                    // otherwise the field is left out.
                    if(inputAgentConvertInvalidNonrequiredToBlank)
                    {
                      if(!appField.isRequired())
                      {
                        logger.finest("Since inputAgentConvertInvalidNonrequiredToBlank is TRUE and application field is not required, we are making it blank");
                        if(fieldMap.getUseDefault())
                        {
                          value = appField.getDefaultValue();
                        }
                        else
                        {
                          value = null;
                        }
                      }
                      else
                      {
                        // Required fields always keep their conversion error, whatever the
                        // configuration flag says.
                        throw e;
                      }
                    }
                    else
                    {
                      throw e;
                    }
                  }
              } else if(fieldMap.getUseDefault()){
                  logger.finest("Mapped field value is empty - using default value");
                  value = appField.getDefaultValue();
              }
          } else{
              if(fieldMap.getUseDefault()){
                  logger.finer("empty value in mapping, using default value");
                  value = appField.getDefaultValue();
              }
              else{
                  //we were given no value and default is not enabled
                  logger.finer("no value provided for mapping, skipping value");
              }
          }
          // Null values, which come from skipped mappings, unset defaults or unsupported field
          // types, are never passed to the batch service, so those fields stay unset.
          if(value != null){
              logger.finest("adding value to converted field set");
              docValues.add(new Document.FieldValue(appField,value));
          }else {
            logger.finer("parsed value is blank - not adding to value set");  
          }
      }

      //Step 5:Insert the document with the given field values into the system.
      logger.fine("Attempting to add document to system");
      // Declared outside the try so the finally block can close it.
      FileInputStream docStream = null;
      newDocId = null;
      try{
        docStream = parsed.getImageStream();
        logger.finest("calling add doc");
        // The create-document timer covers only the indexBatchDocument call.
        this.filingStats.startCreateDocTimer();
        // The record's field values, its image stream and its file name go to the batch in one
        // call; the returned id is what process hands back.
        newDocId = this.batchService.indexBatchDocument(filingBatch,docStream,docValues,parsed.getDocumentFileName(), false,tenant);
      }
      catch(FileNotFoundException e)
      {
        //if fewer than 2 fields were parsed from the index line,
        //the delimiter is probably wrong for the file being processed
        if(parsed.getIndexValues().size() < 2)
        {
          // The message carries the configured Delimiter property so the user can check it; with
          // two or more fields the original missing-file error is rethrown unchanged.
          throw new InputAgentException(SessionContext.getUserLocale(), "TCM-71011",
                                        new String[]{this.jobInput.getSourceProperties().
                                                     getProperty("Delimiter")});
        }
        else
        {
          throw e;
        }
      }
      finally{
        // The stream is closed and the timer stopped only when getImageStream returned a stream,
        // so a failure while opening it skips both.
        if(docStream != null){
        	this.filingStats.stopCreateDocTimer();
          docStream.close();
        }
      }
    logger.finest("add doc succeeded");
    return newDocId;
  }


  /**
   * Returns the id of a document already filed for this batch and sequence number, or null when
   * filing should start fresh at that sequence.
   */
  public String fetchRestartedDocId( FilingStateEJB stateHolder, int nextSeqNum)
          throws ImagingException
  {
    //If we are here, then the server restarted, so we need to check and see if this document was already inserted
    //If so we need to get the document's ID and flow through the rest.
    logger.fine("Beginning restart check.  Doc Count = " +
                filingStats.getTotalDocCount());
    logger.fine("Running check for Batch " + filingBatch.getBatchId() + " and sequence number " + nextSeqNum);

    // The batch id and sequence number together identify the document that may have been inserted
    // before the restart.
    String docid = batchService.findDocumentForBatchSequence( filingBatch.getBatchId(),  nextSeqNum);

    if (docid == null)
    {
      logger.fine("Document find returned not there, beginning new insertions.");
    } else
    {
      logger.fine("Document find returned doc exists, updating counters.");
      
      // When the document exists, the state holder and sequence number go to syncFilingCounters,
      // so the counters match the documents already in the batch before processing continues.
      syncFilingCounters(stateHolder, nextSeqNum);
    }
    return docid;
    
  }

  /**
   * The date parsers read parsingLocale on each call, but the number formatter is built once, so
   * it is rebuilt here and configured again for BigDecimal parsing.
   */
  public void setParsingLocale(Locale updatedLocale)
  {
    this.parsingLocale = updatedLocale;
    localizedFormatter = NumberFormat.getNumberInstance(parsingLocale);
    setUpNumberParser();
  }
  /**
   * Calls the workflow injection call for the newly ingested document 
   * @param docId the id of the document to inject
   * @throws ImagingException
   */
  public void workflowInjectDocument(String docId)
          throws ImagingException  
  {
     
     // The cast below requires docService to be a LocalDocumentService; any other implementation
     // fails with ClassCastException.
     if (this.workflowEnabled) {
         //docservice will be an instance of LocalDocumentService.
         LocalDocumentService localDocService = (LocalDocumentService)this.docService;
         // The batch id is passed with the document id so the workflow submission is tied to the
         // batch it was filed in.
         localDocService.submitToWorkflow(docId, this.filingBatch.getBatchId());
     }
  } 

  //Helper used to pulled the approriate application field object from the application metadata object representing the field.
  private Application.FieldDefinition findApplicationField(NameId desiredField,
                                               List<Application.FieldDefinition> fieldList)
          throws InputAgentException{
      // Takes the first definition whose id matches the mapped field's id; names are not compared.
      for(Application.FieldDefinition field : fieldList){
          if(field.getId() == desiredField.getId()){
              return field;
          }
      }
      //we didn't find the field we requested
      throw new InputAgentException(SessionContext.getUserLocale(), "TCM-70013", new String[]{desiredField.getName(), String.valueOf(desiredField.getId())});
  }

  /**
   * Coverts a string into the appropriate data object for its given data type and formatting
   * string as required by the given application field definition.
   * @param targetField - the application field metadata
   * @param strValue - parsed value to be converted
   * @param dateFormat - a user specified formatting string for dates
   * @return the converted value, or null for unsupported field types
   */
  private Object convertFieldValue(Application.FieldDefinition targetField,
                                   String strValue,
                                   String dateFormat)
              throws InputAgentException
  {
      logger.finest("Converting field value "+strValue+" for application field "+targetField.getName());
      Object value = null;
      // The switch has no default branch, so field types not listed leave value null and process
      // leaves that field out.
      switch(targetField.getType()){
          case TEXT:
               value = strValue;
              int maxLength = targetField.getLength();
              // Length is counted in Java chars; a value longer than the field's length is
              // rejected with TCM-70037 rather than cut short.
              if (strValue != null && strValue.length() > maxLength) {
                  throw new InputAgentException(SessionContext.getUserLocale(), "TCM-70037", new String[]{targetField.getName(), String.valueOf(maxLength)});
              }
              validatePicklist(targetField, strValue);
              break;
          case NUMBER:
              try {
                  // longValueExact throws ArithmeticException when the number has a nonzero
                  // fraction or does not fit in a long, so "3.5" fails with TCM-70022 while "3.0"
                  // becomes 3.
                  BigDecimal dec = this.convertStringToBigDecimal(strValue);
                  value = dec.longValueExact();
                  // The picklist is checked against the original text, not the converted number.
                  validatePicklist(targetField, strValue);
              } catch (DataFormatException e) {
                  logger.finest("Failed to parse value "+strValue+" due to extra data being in the string");
                  throw new InputAgentException(SessionContext.getUserLocale(), "TCM-70022", new String[]{strValue});
              }
              catch(InputAgentException iae)
              {
                //if we already built an InputAgentException, then rethrow that one
                throw iae;
              }
              catch (Exception e) {
                  logger.finest("Failed to parse value "+strValue+" error is: "+e.getMessage());
                  throw new InputAgentException(SessionContext.getUserLocale(), "TCM-70022", e, new String[]{strValue});
              }
              break;
          case DECIMAL:
              try {
                  value = this.convertStringToBigDecimal(strValue);
                  if ( value != null) {
                      BigDecimal decimalValue = (BigDecimal)value;
                      
                      // A value with more decimal places than the field allows is rejected instead
                      // of rounded, so "1.234" fails TCM-70036 for a field of scale 2.
                      if ( decimalValue.scale() > targetField.getScale()) {
                          logger.finest("Decimal field scale exceeds the application definition scale for this decimal field which would cause truncation.");
                          throw new InputAgentException(SessionContext.getUserLocale(), "TCM-70036", new String[]{targetField.getName()});                          
                      }
                  }
                  validatePicklist(targetField, strValue);
              }
              catch(InputAgentException iae)
              {
                //if we already built an InputAgentException, then rethrow that one
                throw iae;
              }
              catch (Exception e) {
                logger.finest("Failed to parse value "+strValue+" error is: "+e.getMessage());
                throw new InputAgentException(SessionContext.getUserLocale(), "TCM-70023", e, new String[]{strValue});
              }
              break;
          case DATE:
              // Dates are compared with the picklist in yyyy-MM-dd form with the US locale,
              // whatever format the input used.
              DateFormat dateFormatForComparison = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
              dateFormatForComparison.setLenient(true);
              if(dateFormat != null && dateFormat.length() > 0){
                  ParsePosition pos = new ParsePosition(0);
                  SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
                  // Strict parsing rejects out-of-range parts such as a month of 13 instead of
                  // rolling them into the next year.
                  formatter.setLenient(false);
                  value = formatter.parse(strValue,pos);
                  // A failed parse leaves the index at 0, and a partial one stops before the end,
                  // so both cases throw TCM-70021 here.
                  if(pos.getIndex()<strValue.length()) {
                      throw new InputAgentException(SessionContext.getUserLocale(), "TCM-70021",new String[]{strValue});
                  }
                  if (value != null) {
                    validatePicklist(targetField, dateFormatForComparison.format(value));
                  }
                  break;

              }else{
                  // Tries progressively longer styles; a value that matches only the start of a
                  // style throws inside tryParseDateFormat, so the longer styles are never tried
                  // for it.
                  value = tryParseDateFormat(strValue,SimpleDateFormat.SHORT);
                  if(value != null){
                    validatePicklist(targetField, dateFormatForComparison.format(value));  
                    break;
                  }
                  value = tryParseDateFormat(strValue,SimpleDateFormat.MEDIUM);
                  if(value != null){
                      validatePicklist(targetField, dateFormatForComparison.format(value));
                      break;
                  }
                  value = tryParseDateFormat(strValue,SimpleDateFormat.LONG);
                  if(value != null) {
                      validatePicklist(targetField, dateFormatForComparison.format(value));
                      break;
                  }
                  //If we reach here we can't parse the value
                  throw new InputAgentException(SessionContext.getUserLocale(), "TCM-70021",new String[]{strValue});
              }
          case DATETIME:
              // Datetimes are compared with the picklist as yyyy-MM-dd HH:mm:ss Z in the US
              // locale.
              DateFormat dateTimeFormatForComparison = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
              dateTimeFormatForComparison.setLenient(true);
              if(dateFormat != null && dateFormat.length() > 0){
                  ParsePosition pos = new ParsePosition(0);
                  SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
                  formatter.setLenient(false);
                  Date parsedDate = formatter.parse(strValue,pos);

                  // Unlike the DATE branch, a null parse result is checked here explicitly before
                  // it is used to build the Timestamp.
                  if(parsedDate == null || pos.getIndex()<strValue.length()) {
                      throw new InputAgentException(SessionContext.getUserLocale(), "TCM-70021",new String[]{strValue});
                  }
                  // Stored as java.sql.Timestamp rather than a plain Date, keeping the time of
                  // day.
                  value= new java.sql.Timestamp(parsedDate.getTime());
                  if (value != null) {
                      validatePicklist(targetField, dateTimeFormatForComparison.format(value));
                  }
              }
              else{
                // Without a mapping format, datetimes must match the parsing locale's short date
                // with medium time style; this path keeps the formatter's default leniency.
                DateFormat dateTimeInstance =
                  DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.MEDIUM,parsingLocale);
                  try {
                      value = new java.sql.Timestamp(dateTimeInstance.parse(strValue).getTime());
                  } catch (ParseException e) {
                      // Parse failures here are reported with TCM-00030, a different key from the
                      // explicit-format path.
                      throw new InputAgentException(SessionContext.getUserLocale(), "TCM-00030", new String[]{strValue});
                  }
                  if (value == null) {
                      throw new InputAgentException(SessionContext.getUserLocale(), "TCM-00030", new String[]{strValue});
                  }
                  validatePicklist(targetField, dateTimeFormatForComparison.format(value));
              }
              break;
      }
      return value;
  }
    
    /**
     * Parses with the locale formatter and rejects text that has trailing content, throwing
     * DataFormatException for it.
     */
    private BigDecimal convertStringToBigDecimal(String strValue) throws ParseException, DataFormatException, IllegalArgumentException {
        BigDecimal value;
        ParsePosition pos = new ParsePosition(0);
        // parse with a ParsePosition returns null instead of throwing when nothing can be read,
        // leaving the index at 0.
        Number parsedVal = this.localizedFormatter.parse(strValue, pos);

        // Compared against the trimmed length so trailing whitespace is accepted, while "12abc"
        // stops at index 2 of 5 and is rejected.
        if (pos.getIndex() > 0 && (pos.getIndex() < strValue.trim().length())) {
          throw new DataFormatException();
        }
        // With setParseBigDecimal enabled the result is already a BigDecimal; other formatters
        // return Long or Double and go through text conversion.
        if (parsedVal instanceof  BigDecimal) {
          value = (BigDecimal) parsedVal;
        }
        else {
          // A null parse result reaches here, and formatting null throws IllegalArgumentException,
          // which the callers report as a parse error for the field.
          value = this.convertNumberToBigDecimal(parsedVal);
        }
        return value;
    }

  /**
   * Rebuilds the number as text in the default locale with grouping off, so a value parsed as 1234
   * becomes "1234" rather than "1,234" before BigDecimal reads it.
   */
  private BigDecimal convertNumberToBigDecimal(Number parsedVal) throws IllegalArgumentException {
      //format the number without grouping in the default locale and parse that into a bigdecimal.
      NumberFormat defaultFormatter = NumberFormat.getNumberInstance(Locale.getDefault());
      defaultFormatter.setGroupingUsed(false);
      FieldPosition parsePos = new FieldPosition(0);
      StringBuffer paramBuffer = new StringBuffer();
      logger.fine("Attempting to convert " + parsedVal + " to local format");
      StringBuffer parsedBuf = defaultFormatter.format(parsedVal, paramBuffer, parsePos);
      logger.fine("Successfully Converted value to " + parsedBuf);
      return new BigDecimal(parsedBuf.toString());
  }

  //Used when trying to guess a date format: tries the date time and then the date format of the given style
  //for the parsing locale. Returns null if neither matches.
  private Date tryParseDateFormat(String value, int dateType)
    throws InputAgentException{

      // Returns a date only when the whole value matched, null when neither the date-time nor the
      // date-only pattern of this style matched at the start, and throws on a partial match.
      Date parsedVal = null;
      ParsePosition pos = new ParsePosition(0);
      // The same style is used for the date and the time part, so SHORT tries a short date with a
      // short time first.
      DateFormat dateFormatter = DateFormat.getDateTimeInstance(dateType, dateType, parsingLocale);
      dateFormatter.setLenient(false);
      parsedVal = dateFormatter.parse(value,pos);
      if(parsedVal == null){
          //NB: Need to set this back to the zero position since we did a parse attempt using the date time instance earlier
          String error = "Parse attempt for date " + value + " as Date Time failed.   DateType is " + dateType ;
          logger.log(Level.FINEST, error);
          // A failed parse leaves the index at 0, but it is reset anyway so the date-only attempt
          // starts at the beginning.
          pos.setIndex(0);
          dateFormatter = DateFormat.getDateInstance(dateType,parsingLocale);
          dateFormatter.setLenient(false);
          parsedVal = dateFormatter.parse(value,pos);
          if(parsedVal == null){
              //Still haven't managed to parse it at this level so we give up.
              error = "Parse attempt for date " + value + " as Date failed.   DateType is " + dateType ;
              logger.log(Level.FINEST, error);
          }
      }
      if(parsedVal != null){
          //Here we go ahead and use the parsed position to check against the full length of the value rather than doing a indexOf call.
          //This rejects values where only a leading part matched the format.
          if(pos.getIndex()<value.length()) {
              // Throws rather than returning null, so a value with trailing text is never retried
              // at the next style.
              throw new InputAgentException(SessionContext.getUserLocale(), "TCM-70021",new String[]{value});
          }
          return parsedVal;
      }

      return null;
  }

    /**
     * Makes DecimalFormat parse straight to BigDecimal so large or fractional values keep their
     * exact digits.
     */
    private void setUpNumberParser() {
        if (this.localizedFormatter instanceof DecimalFormat) {
          DecimalFormat format = (DecimalFormat)this.localizedFormatter;
          format.setParseBigDecimal(true);
            //We need to convert any weird charaterset constructs used by some locales where the thousands
            //separator has been set to an unusual character like non-breaking whitespace. Note there are additional
            //likely issues with some locales in terms of how such unique characters may be formatted when converted to text
            
          if ( format.getDecimalFormatSymbols().getGroupingSeparator() == (char)160) {
              // getDecimalFormatSymbols returns a copy, so the changed symbols take effect only
              // after being set back on the format.
              DecimalFormatSymbols symb = format.getDecimalFormatSymbols();
              symb.setGroupingSeparator((char)32);
              format.setDecimalFormatSymbols(symb);
          }
        }
        else {
            logger.fine("The number formatter used for parsing is not a DecimalFormatter instance.  Big Decimal formatting will have to use string manipulations.");
        }
    }

    /**
     * Checks the passed value against a picklist if the field has one.
     * @param targetField the field definition object
     * @param strValue the value to check.  Note this will be checked as a string unless it is a date, in which
     * case it is checked in the yyyy-MM-dd format
     * @throws InputAgentException thrown if picklist exists but strValue is not in it
     */
    private void validatePicklist(Application.FieldDefinition targetField, String strValue) throws InputAgentException {
        boolean foundValue = false;
        PickList picklist = targetField.getPickList();
        // A field with no picklist, or an empty one, accepts any value.
        if (picklist == null || picklist.isEmpty() || picklist.size() <= 0) {
            return;
        }
        // Empty text is not checked, so it never fails the picklist.
        if ( strValue == null || strValue.isEmpty()) {
            return;
        }
        //We already did checks to verify that we are parsing the numeric or other types correctly so at this  point
        // we assume the value has been converted back to an identical string representation, so we can just do a string compare here.
        for (TypedValue pickValue : picklist) {
            if ( pickValue == null) {
                continue;
            }
      
            String picklistValue = pickValue.toString();    
            // The match ignores case, so "abc" is accepted when the picklist holds "ABC".
            if ( picklistValue.equalsIgnoreCase(strValue)) {
                foundValue = true;
                break;
            }
        }
        if (!foundValue) {
          // The error names the rejected value and the field's id and name.
          throw new InputAgentException(SessionContext.getUserLocale(), "TCM-70038", new String[]{strValue, String.valueOf(targetField.getId()), targetField.getName()});
        }
    }
}
