/*
 * Builds quoted text lines for an IRMT transfer or pickup file and writes each one through
 * RecordsProcessingUtils.writeStreamLine to a FileOutputStream the caller owns. The three
 * folder-line writers (ACCT, LOAN, MED) take values from the current row of drset through
 * getIrmtMappedFieldValue, using the fieldMappings result set and a category tag. Pickup lines are
 * written one per nonzero count. The location helpers read the service binder and run workspace
 * queries. getShipToLocationInfo also overwrites dShipToCode in the current row. The remaining
 * helpers supply a default date, a district ID and a requestor cut to five characters.
 */
package evvotia;

import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.ServiceHandler;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import norrano.RecordsProcessingUtils;

/**
 * ServiceHandler supplies m_service, m_binder and m_workspace from the running service. Every
 * method is private, and the class keeps no fields of its own between calls.
 */
public class PcmIrmtHandler extends ServiceHandler
{
	/**
	 * Writes one space-separated line of double-quoted values from drset's current row, with every
	 * value followed by a space. A non-MntFolder line has 16 columns: customer ID, box, customer
	 * box, department, record code, from date, to date, two descriptions, destruction date, two
	 * extras, third-party ID, division, volume and barcode. A MntFolder line inserts the folder
	 * number as column 4, which gives 17.
	 */
	private void writeIRMTTransferAcctFolderLine(FileOutputStream fos, DataResultSet drset, DataResultSet fieldMappings, String irmtCustomerID, String transferType)
			throws IOException, ServiceException, DataException
	{
		String outputLine = "";
		outputLine = "\"" + irmtCustomerID + "\" ";
		outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dSkpBoxNumber", "ACCT") + "\" ";

		//Customer box number of the folder's box
		outputLine = outputLine + "\"" + this.getIrmtFolderCustBoxNumberFieldValue(drset, fieldMappings) + "\" ";
		
		// equals is called on transferType, so a null transfer type throws NullPointerException
		// here before anything is written.
		if (transferType.equals("MntFolder"))
    	{
			outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dSkpFolderNumber", "ACCT") + "\" ";
    	}
		outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dDeptID", "ACCT") + "\" ";
		outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dRecordCode", "ACCT") + "\" ";
		outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dFromDate", "ACCT") + "\" ";
		outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dToDate", "ACCT") + "\" ";
		outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dFileDesc1", "ACCT") + "\" ";
		outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dFileDesc2", "ACCT") + "\" ";
		outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dDestructionDate", "ACCT") + "\" ";
		outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dExtra1", "ACCT") + "\" ";
		outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dExtra2", "ACCT") + "\" ";

		//For folder maintenance transfers this attribute is 'N'
		if (transferType.equals("MntFolder"))
    	{
			outputLine = outputLine + "\"N\" ";
      	}
		else
    	{
			// Both branches add exactly one column, so the third-party position is the same for
			// every transfer type.
			outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dThirdPartyID", "ACCT") + "\" ";
    	}
  
		outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dDivisionID", "ACCT") + "\" ";
		outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dVolumeNumber", "ACCT") + "\" ";
		outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dUniqueBarcode", "ACCT") + "\" ";
		// The whole line is assembled in memory first, so an exception from any lookup above
		// leaves nothing written for this row.
		RecordsProcessingUtils.writeStreamLine(fos, outputLine, true);
	}

	/**
	 * Uses the same first three columns as the ACCT writer, but maps values under the "LOAN" tag
	 * and adds loan-specific columns, with no division column. That gives 15 columns, or 16 for
	 * MntFolder with the folder number at position 4.
	 */
	private void writeIRMTTransferLoanFolderLine(FileOutputStream fos, DataResultSet drset, DataResultSet fieldMappings, String irmtCustomerID, String transferType)
			throws IOException, ServiceException, DataException
	{
		String outputLine = "";
		outputLine = "\"" + irmtCustomerID + "\" ";
		outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dSkpBoxNumber", "LOAN") + "\" ";

		//Customer box number of the folder's box
		outputLine = outputLine + "\"" + this.getIrmtFolderCustBoxNumberFieldValue(drset, fieldMappings) + "\" ";
		
		if (transferType.equals("MntFolder"))
    	{
			outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dSkpFolderNumber", "LOAN") + "\" ";
     	}

		// The column order here (description, old loan number, second description) differs from
		// the ACCT layout, so the two writers cannot share a column list.
		outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dFileDesc1", "LOAN") + "\" ";
		outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dOldLoanNumber", "LOAN") + "\" ";
		outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dFileDesc2", "LOAN") + "\" ";
		outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dCostCenter", "LOAN") + "\" ";
		outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dFileType", "LOAN") + "\" ";
		outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dAquisitionCode", "LOAN") + "\" ";
		outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dDestructionDate", "LOAN") + "\" ";
		outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dExtra1", "LOAN") + "\" ";
		outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dExtra2", "LOAN") + "\" ";

	//For folder maintenance transfers this attribute is 'N'
		if (transferType.equals("MntFolder"))
    	{
      		outputLine = outputLine + "\"N\" ";
    	}
		else
    	{
    		outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dThirdPartyID", "LOAN") + "\" ";
    	}

		outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dVolumeNumber", "LOAN") + "\" ";
		outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dUniqueBarcode", "LOAN") + "\" ";
		RecordsProcessingUtils.writeStreamLine(fos, outputLine, true);
	}

	/**
	 * Uses the same first three columns, mapped under the "MED" tag and followed by the person and
	 * date columns. That gives 14 columns, or 15 for MntFolder. There is neither a division column
	 * nor a cost-center column.
	 */
	private void writeIRMTTransferMedFolderLine(FileOutputStream fos, DataResultSet drset, DataResultSet fieldMappings, String irmtCustomerID, String transferType)
			throws IOException, ServiceException, DataException
	{
		String outputLine = "";
		outputLine = "\"" + irmtCustomerID + "\" ";
		outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dSkpBoxNumber", "MED") + "\" ";

		//Customer box number of the folder's box
		outputLine = outputLine + "\"" + this.getIrmtFolderCustBoxNumberFieldValue(drset, fieldMappings) + "\" ";
  
  	if (transferType.equals("MntFolder"))
    {
      outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dSkpFolderNumber", "MED") + "\" ";
    }
  
    outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dFileDesc1", "MED") + "\" ";
    outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dBirthDate", "MED") + "\" ";
    outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dFileDesc2", "MED") + "\" ";
    outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dFirstName", "MED") + "\" ";
    outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dDestructionDate", "MED") + "\" ";
    outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dEntryYear", "MED") + "\" ";
    outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dExtra1", "MED") + "\" ";
    outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dExtra2", "MED") + "\" ";

	//For folder maintenance transfers this attribute is 'N'
    if (transferType.equals("MntFolder"))
    {
    	outputLine = outputLine + "\"N\" ";
    }
    else
    {
    	outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dThirdPartyID", "MED") + "\" ";
    }
    outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dVolumeNumber", "MED") + "\" ";
    outputLine = outputLine + "\"" + this.getIrmtMappedFieldValue(drset, fieldMappings, "dUniqueBarcode", "MED") + "\" ";
    RecordsProcessingUtils.writeStreamLine(fos, outputLine, true);
	}
  
  /**
   * Writes at most four lines in a fixed order: new boxes, refile boxes, new folders, refile
   * folders. A zero or negative count writes nothing. Example: newBoxes=3, refileFolders=2 and the
   * rest 0 write ("1","1",3) and then ("2","3",2).
   */
  private void writeIrmtPickupRequestLine(FileOutputStream fos, int newBoxes, int newFolders, int refileBoxes, int refileFolders) throws IOException
  {
    if (newBoxes > 0) {
      writeIrmtPickupRequestLine(fos, "1", "1", newBoxes);
    }
    if (refileBoxes > 0) {
      writeIrmtPickupRequestLine(fos, "1", "2", refileBoxes);
    }
    if (newFolders > 0) {
      writeIrmtPickupRequestLine(fos, "2", "4", newFolders);
    }
    if (refileFolders > 0)
      writeIrmtPickupRequestLine(fos, "2", "3", refileFolders);
  }

  /**
   * Builds a comma-separated line of 19 quoted fields: "L", a YES/NO flag, eight empty fields, the
   * pickup type, one empty field, two count fields and five empty fields. Unlike the folder lines,
   * fields are joined by commas with no spaces.
   */
  private void writeIrmtPickupRequestLine(FileOutputStream fos, String itemsType, String pickupType, int totalItems)
    throws IOException
  {
    String outputLine = "";

    outputLine = outputLine + "\"L\",";

    // The four-count overload above passes only "1" or "2", so its lines always carry "YES".
    if ((itemsType.equals("1")) || (itemsType.equals("2")))
    {
      outputLine = outputLine + "\"YES\",";
    }
    else
    {
      outputLine = outputLine + "\"NO\",";
    }

    outputLine = outputLine + "\"\",";

    outputLine = outputLine + "\"\",";

    outputLine = outputLine + "\"\",";

    outputLine = outputLine + "\"\",";

    outputLine = outputLine + "\"\",";

    outputLine = outputLine + "\"\",";

    outputLine = outputLine + "\"\",";

    outputLine = outputLine + "\"\",";

    outputLine = outputLine + "\"" + pickupType + "\",";

    outputLine = outputLine + "\"\",";

    // The item count goes into the first count field and "0" into the second. Example: ("2","4",5)
    // yields "5","0". Any other items type swaps the two fields.
    if ((itemsType.equals("1")) || (itemsType.equals("2")))
    {
      outputLine = outputLine + "\"" + totalItems + "\",";
      outputLine = outputLine + "\"0\",";
    }
    else
    {
      outputLine = outputLine + "\"0\",";
      outputLine = outputLine + "\"" + totalItems + "\",";
    }

    outputLine = outputLine + "\"\",";

    outputLine = outputLine + "\"\",";

    outputLine = outputLine + "\"\",";

    outputLine = outputLine + "\"\",";

    // The last field has no trailing comma. The location helpers below return comma-terminated
    // fields instead, so their output can be joined in front of further fields.
    outputLine = outputLine + "\"\"";
    RecordsProcessingUtils.writeStreamLine(fos, outputLine, true);
  }
  
  /**
   * Picks a storage location ID from the binder, looks it up and returns ten comma-terminated
   * quoted fields: name, two address lines, an empty field, city, state, zip, contact location,
   * contact and phone. If the lookup finds no row it returns "".
   */
  private String getPickupRequestLocationInfo() throws DataException, ServiceException
  {
    Workspace ws = this.m_service.getWorkspace();
    String outputLine = "";

    String locationType = this.m_binder.getLocal("pickupRequestLocationType");
    String location = this.m_binder.getLocal("pickupRequestLocation");

    // isManual is optional in the binder and defaults to false when it is missing.
    boolean isManual = StringUtils.convertToBool(this.m_binder.getAllowMissing("isManual"), false);
    boolean isBarcode = false;
    if (isManual) {
      // In manual mode the stored location type is ignored. The ship-to code is used as an object
      // ID, or the barcode is used when the code is empty.
      locationType = "storage";
      location = this.m_binder.getLocal("dShipToCode");
      if ((location == null) || (location.length() == 0)) {
        // isBarcode sends the lookup below to getStorageInfoFromBarcode instead of getStorageInfo.
        location = this.m_binder.getLocal("dShipToCode_Barcode").toUpperCase();
        isBarcode = true;
      }
    }
    else if ((locationType == null) || (location == null))
    {
      // When the type or the location is missing, the location falls back to the ID "1".
      location = "1";
    }
    else if (locationType.equals("user"))
    {
      // The current user name is read before fillUserData replaces the user data, so that it can
      // be reloaded afterwards.
      String dUser = this.m_binder.getLocal("dUser");

      // Load the location user's data to read its location, then restore the current user
      this.m_service.fillUserData(location);
      location = this.m_binder.getAllowMissing("uPcmLocation");
      this.m_service.fillUserData(dUser);
      // A location user with no uPcmLocation also falls back to "1".
      if ((location == null) || (location.length() <= 0))
      {
        location = "1";
      }

    }

    // Only an empty value reaches this exception. That happens in manual mode with an empty
    // barcode, or when a non-user type arrives with an empty location, which the branches above
    // pass through unchanged.
    if ((location == null) || (location.length() == 0))
    {
      throw new ServiceException(LocaleResources.getString("csPickupRequestLocationMissing", null));
    }

    // This empty set is replaced in both branches below. It only gives rset a non-null starting
    // value.
    DataResultSet rset = new DataResultSet();
    if (isBarcode) {
      rset = PcmLocationUtils.getStorageInfoFromBarcode(location, ws);
    }
    else {
      // A separate binder carries dObjectID for the lookup, so m_binder is left unchanged.
      DataBinder tempBinder = new DataBinder();
      tempBinder.putLocal("dObjectID", location);
      rset = PcmLocationUtils.getStorageInfo(location, tempBinder, ws);
    }

    if (rset.isRowPresent())
    {
      outputLine = outputLine + "\"" + ResultSetUtils.getValue(rset, "dObjectName") + "\",";
      outputLine = outputLine + "\"" + ResultSetUtils.getValue(rset, "dAddress1") + "\",";
      outputLine = outputLine + "\"" + ResultSetUtils.getValue(rset, "dAddress2") + "\",";
      outputLine = outputLine + "\"\",";
      outputLine = outputLine + "\"" + ResultSetUtils.getValue(rset, "dCity") + "\",";
      outputLine = outputLine + "\"" + ResultSetUtils.getValue(rset, "dState") + "\",";
      outputLine = outputLine + "\"" + ResultSetUtils.getValue(rset, "dZipCode") + "\",";
      outputLine = outputLine + "\"" + ResultSetUtils.getValue(rset, "dContactLocation") + "\",";
      outputLine = outputLine + "\"" + ResultSetUtils.getValue(rset, "dContact") + "\",";
      outputLine = outputLine + "\"" + ResultSetUtils.getValue(rset, "dPhone") + "\",";
    }

    return outputLine;
  }
  
  /**
   * Returns ten comma-terminated fields in the same layout as getPickupRequestLocationInfo. It
   * uses the storage record whose dObjectID equals the row's dShipToCode, but contact location and
   * contact always come from drset. If no record matches, it falls back to the row's own ship-to
   * columns.
   */
  private String getShipToLocationInfo(DataResultSet drset)
    throws DataException
  {
    Workspace ws = this.m_service.getWorkspace();

    String outputLine = "";

    String phone = "";
    String phoneOverride = "";
    String irmtShipToCode = "";
    boolean locationInfoSet = false;

    String shipToCode = ResultSetUtils.getValue(drset, "dShipToCode");
    if ((shipToCode != null) && (!shipToCode.equals(""))) {
      Properties queryProps = new Properties();
      PropParameters args = new PropParameters(queryProps);
      queryProps.put("dObjectID", shipToCode);
      // The row's ship-to code is the key of the Qstorage query.
      ResultSet rset = ws.createResultSet("Qstorage", args);
      if (rset.isRowPresent())
      {
        outputLine = outputLine + "\"" + ResultSetUtils.getValue(rset, "dObjectName") + "\",";
        outputLine = outputLine + "\"" + ResultSetUtils.getValue(rset, "dAddress1") + "\",";
        outputLine = outputLine + "\"" + ResultSetUtils.getValue(rset, "dAddress2") + "\",";
        outputLine = outputLine + "\"\",";
        outputLine = outputLine + "\"" + ResultSetUtils.getValue(rset, "dCity") + "\",";
        outputLine = outputLine + "\"" + ResultSetUtils.getValue(rset, "dState") + "\",";
        outputLine = outputLine + "\"" + ResultSetUtils.getValue(rset, "dZipCode") + "\",";
        outputLine = outputLine + "\"" + ResultSetUtils.getValue(drset, "dContactLocation") + "\",";
        outputLine = outputLine + "\"" + ResultSetUtils.getValue(drset, "dContact") + "\",";

        irmtShipToCode = ResultSetUtils.getValue(rset, "dIrmtShipToCode");
        phone = ResultSetUtils.getValue(rset, "dPhone");
        locationInfoSet = true;
      }
    }

    // This branch runs when the code is empty or no storage row matched. In that case phone stays
    // "", so only dShipToPhone can supply a phone value.
    if (!locationInfoSet)
    {
      outputLine = outputLine + "\"" + ResultSetUtils.getValue(drset, "dShipToCode") + "\",";
      outputLine = outputLine + "\"" + ResultSetUtils.getValue(drset, "dShipToAddress1") + "\",";
      outputLine = outputLine + "\"" + ResultSetUtils.getValue(drset, "dShipToAddress2") + "\",";
      outputLine = outputLine + "\"\",";
      outputLine = outputLine + "\"" + ResultSetUtils.getValue(drset, "dShipToCity") + "\",";
      outputLine = outputLine + "\"" + ResultSetUtils.getValue(drset, "dShipToState") + "\",";
      outputLine = outputLine + "\"" + ResultSetUtils.getValue(drset, "dShipToZip") + "\",";
      outputLine = outputLine + "\"" + ResultSetUtils.getValue(drset, "dShipToFloor") + "\",";
      outputLine = outputLine + "\"" + ResultSetUtils.getValue(drset, "dShipToContact") + "\",";
    }
  
    // A non-empty dShipToPhone in the row overrides the storage phone. Otherwise the storage phone
    // is used, or "" when no storage row matched.
    phoneOverride = ResultSetUtils.getValue(drset, "dShipToPhone");
    if ((phoneOverride != null) && (!phoneOverride.equals("")))
      outputLine = outputLine + "\"" + phoneOverride + "\",";
    else {
      outputLine = outputLine + "\"" + phone + "\",";
    }

    // Replace the ship-to code in the current row with the IRMT ship-to code
    FieldInfo temp = new FieldInfo();
    // The current row's dShipToCode is replaced with the storage record's dIrmtShipToCode, or with
    // "" when nothing matched. Call this only once per row, because a second call would look up
    // the replaced code.
    drset.getFieldInfo("dShipToCode", temp);
    int index = temp.m_index;

    if (irmtShipToCode != null)
      drset.setCurrentValue(index, irmtShipToCode);
    else {
      drset.setCurrentValue(index, "");
    }

    return outputLine;
  }
  
  /**
   * Uses the mapped dCustBoxNumber value under the "Folder" tag as a dID for PhysicalQexternalItem
   * and returns that item's dDocName, or "" when the query returns no row. Unlike
   * getShipToLocationInfo, it queries through m_workspace.
   */
  private String getIrmtFolderCustBoxNumberFieldValue(DataResultSet drset, DataResultSet fieldMappings) throws DataException, ServiceException
  {
    String fieldValue = this.getIrmtMappedFieldValue(drset, fieldMappings, "dCustBoxNumber", "Folder");
    String custBoxNumber = "";

    Properties queryProps = new Properties();
    PropParameters args = new PropParameters(queryProps);
    queryProps.put("dID", fieldValue);
    ResultSet rset = this.m_workspace.createResultSet("PhysicalQexternalItem", args);
     
    if (!rset.isEmpty()) {
      custBoxNumber = ResultSetUtils.getValue(rset, "dDocName");
    }

    return custBoxNumber;
  }

  private String getIrmtFormattedRequestedByDate(DataResultSet drset, String fieldName)
  {
    Date requestedByDate = ResultSetUtils.getDateValue(drset, fieldName);
    // A new formatter is created on each call, so no SimpleDateFormat instance is shared between
    // requests.
    SimpleDateFormat frmt = new SimpleDateFormat("MM/dd/yyyy");
    String deliveryDate = "";

    if ((requestedByDate != null) && (!requestedByDate.equals(""))) {
      deliveryDate = frmt.format(requestedByDate);
    }
    else {
      // A missing date defaults to the current day, formatted in the same MM/dd/yyyy pattern.
      deliveryDate = frmt.format(new Date());
    }

    return deliveryDate;
  }

  /**
   * Returns the row's value for fieldName, with null turned into "", so callers can concatenate
   * the result without checks.
   */
  private String getIrmtResultSetValue(DataResultSet drset, String fieldName)
  {
    String value = ResultSetUtils.getValue(drset, fieldName);

    if (value == null) {
      value = "";
    }
    return value;
  }

  /**
   * Uses the row's xdIrmtDistrictID. When that is missing or empty, it falls back to
   * IRMTDefaultDistrictID from the binder's active data. When both are missing or empty it throws,
   * so a line is never built without a district.
   */
  private String getItrmDistrictID(DataResultSet drset) throws ServiceException
  {
    String districtID = ResultSetUtils.getValue(drset, "xdIrmtDistrictID");

    if ((districtID == null) || (districtID.equals("")))
    {
      String defaultDestrictID = this.m_binder.getActiveAllowMissing("IRMTDefaultDistrictID");
      if ((defaultDestrictID == null) || (defaultDestrictID.equals("")))
      {
        String msg = LocaleUtils.encodeMessage("wwIrmtNoDefaultDistrict", null);
        throw new ServiceException(msg);
      }

      districtID = defaultDestrictID;
    }
    return districtID;
  }
  
  /**
   * Uses the general requestor when dUseGeneralIrmtRequestor is true and that value is non-empty.
   * In every other case it uses the row's dRequestor.
   */
  private String getIrmtRequestor(DataResultSet drset) throws ServiceException
  {
    String requestor = "";
    boolean useGeneralRequestor = StringUtils.convertToBool(getIrmtEnviromentValue("dUseGeneralIrmtRequestor"), false);
    if (useGeneralRequestor) {
        requestor = getIrmtEnviromentValue("dIrmtGeneralRequestor");
    }
    if ((requestor == null) || (requestor.length() == 0)) {
      requestor = ResultSetUtils.getValue(drset, "dRequestor");
    }

    // The requestor keeps at most five characters. Example: "abcdefg" becomes "abcde", and "abc"
    // is unchanged.
    if (requestor.length() > 5) {
      requestor = requestor.substring(0, 5);
    }

    return requestor;
  }
}
