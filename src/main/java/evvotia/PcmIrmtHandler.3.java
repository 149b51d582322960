/*
 * Builds the lines of a delimited request file and writes each one to a FileOutputStream that the
 * caller supplies, through RecordsProcessingUtils.writeStreamLine. The lines are a header record,
 * one transfer line per box or folder (in one of four folder layouts), and a footer record. Header
 * values are read from a result set row by column name through getIrmtResultSetValue. Transfer
 * values are looked up through getIrmtMappedFieldValue with a field-mapping result set and a
 * section tag: Box, FILE, INS1, INS2 or LAW. No method keeps state; each builds one whole line in
 * a local string and writes it once at the end. The footer's count assumes one header line plus
 * the detail lines passed in, so a file is written header first, then transfer lines, then the
 * footer.
 */
package evvotia;
import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.server.ServiceHandler;
import java.io.FileOutputStream;
import java.io.IOException;
import norrano.RecordsProcessingUtils;

/**
 * Service handler whose private writers share one output convention: every value is wrapped in
 * double quotes. Header and footer lines separate fields with commas, while box lines separate
 * them with single spaces.
 */
public class PcmIrmtHandler extends ServiceHandler
{

/**
 * Builds the header line from the fixed record type H, from the caller's customer id, order type,
 * delivery priority and delivery date, and from values read out of drset by column name. The line
 * carries no field names, so position alone identifies each field; adding, removing or reordering
 * a field shifts every field after it. The last field, attention country, has no trailing comma.
 */
private void writeIRMTRequestHeader(FileOutputStream fos, String custID, String orderType, String deliveryPriority, String deliveryDate, DataResultSet drset)
throws IOException, DataException, ServiceException
{
    // writes the request header record as a comma separated line of quoted values

    String outputLine = "";

    // record type
    outputLine += "\"H\",";
    // district id
    outputLine += "\""+ getIrmtResultSetValue(drset, "xdIrmtDistrictID") +"\",";
    // filler
    outputLine += "\"0\",";
    // customer id
    outputLine += "\""+ custID +"\",";
    // ship to city
    outputLine += "\""+ getIrmtResultSetValue(drset, "dShipToCity") +"\",";
    // ship to city
    outputLine += "\""+ getIrmtResultSetValue(drset, "dShipToCity") +"\",";
    // order type
    outputLine += "\""+ orderType +"\",";
    // delivery priority
    outputLine += "\""+ deliveryPriority +"\",";
    // delivery date
    outputLine += "\""+ deliveryDate +"\",";

    // orderType must be non-null because equals is called on it. Only the exact string "2" selects
    // the block from getPickupRequestLocationInfo, which takes no row data. Any other value,
    // including an empty string, uses the block built from drset by getShipToLocationInfo. Each
    // helper's text is appended as is, so it must supply its own quotes and trailing comma for the
    // next field to start correctly.
    if (orderType.equals("2"))
    {
        // return block of fields for pickup request
        outputLine += getPickupRequestLocationInfo();
    }
    else
    {
        // return block of fields for non-pickup request
        outputLine += getShipToLocationInfo(drset);
    }

    // attention name
    outputLine += "\""+ getIrmtResultSetValue(drset, "dAttnName") +"\",";
    // attention address1
    outputLine += "\""+ getIrmtResultSetValue(drset, "dAttnAddress1") +"\",";
    // attention address2
    outputLine += "\""+ getIrmtResultSetValue(drset, "dAttnAddress2") +"\",";
    // attention address3, not used
    outputLine += "\"\",";
    // attention city
    outputLine += "\""+ getIrmtResultSetValue(drset, "dAttnCity") +"\",";
    // attention state
    outputLine += "\""+ getIrmtResultSetValue(drset, "dAttnState") +"\",";
    // attention zip
    outputLine += "\""+ getIrmtResultSetValue(drset, "dAttnZip") +"\",";
    // attention floor
    outputLine += "\""+ getIrmtResultSetValue(drset, "dAttnFloor") +"\",";
    // attention contact
    outputLine += "\""+ getIrmtResultSetValue(drset, "dAttnContact") +"\",";
    // attention phone
    outputLine += "\""+ getIrmtResultSetValue(drset, "dAttnPhone") +"\",";

    // special instructions
    outputLine += "\""+ getIrmtResultSetValue(drset, "dSpecialInstr") +"\",";
    // PO number
    outputLine += "\""+ getIrmtResultSetValue(drset, "dPONumber") +"\",";
    // ship to code
    outputLine += "\""+ getIrmtResultSetValue(drset, "dShipToCode") +"\",";
    // division id
    outputLine += "\""+ getIrmtResultSetValue(drset, "dDivisionID") +"\",";
    // billing division id
    outputLine += "\""+ getIrmtResultSetValue(drset, "dBillDivisionID") +"\",";
    // ship to country
    outputLine += "\""+ getIrmtResultSetValue(drset, "dShipToCountry") +"\",";
    // attention country
    outputLine += "\""+ getIrmtResultSetValue(drset, "dAttnCountry") +"\"";

    // write output line to file
    RecordsProcessingUtils.writeStreamLine(fos, outputLine, true);
}

/**
 * Writes the closing record, with commas between fields: the type F, a total line count, an EOF
 * marker and the contact email. The count passed in is the number of lines written after the
 * header; one is added for the header itself, so the footer line is not counted.
 */
private void writeIRMTRequestFooter(FileOutputStream fos, int recCount, String email)
throws IOException
{
    // recCount is a local copy of the int argument, so incrementing it leaves the caller's counter
    // unchanged. Example: after a header and 12 transfer lines the caller passes 12 and the footer
    // carries "13".
    String outputLine = "";

    // increment record count to account for header record
    recCount++;

    // record type
    outputLine += "\"F\",";
    // total record count
    outputLine += "\""+ recCount +"\",";
    // end of file marker
    outputLine += "\"EOF\",";
    // contact email
    outputLine += "\""+ email +"\"";

    // write output line to file
    RecordsProcessingUtils.writeStreamLine(fos, outputLine, true);
}

/**
 * Builds one box transfer line from the current drset row, looking up each field under the Box
 * section of fieldMappings. transferType must be non-null. When it is exactly MntBox, one constant
 * field is inserted after the destruction indicator, so MntBox lines carry one more field than
 * other box lines. The long description is spread over a fixed block of quoted fields, and the
 * remaining mapped fields follow that block. The last field has no trailing space.
 */
private void writeIRMTTransferBoxLine(FileOutputStream fos, DataResultSet drset,
                                      DataResultSet fieldMappings,
                                      String irmtCustomerID,
                                      String transferType)
throws IOException, ServiceException
{
    // writes a box transfer record as a space separated line of quoted values

    String outputLine = "";
    // Number of 50-character description fields every box line carries, whether or not the
    // description fills them. Changing it changes the field count of every box line and shifts all
    // later fields.
    int irmtArraySize = 8;

    // customer id
    outputLine = "\""+ irmtCustomerID +"\" ";
    // filler 1
    outputLine += "\"\" ";
    // box number
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dCustBoxNumber", "Box") +"\" ";
    // department id
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dDeptID", "Box") +"\" ";
    // record type id
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dRecordCode", "Box") +"\" ";
    // creation date
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dFromDate", "Box") +"\" ";
    // discontinued date
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dToDate", "Box") +"\" ";
    // title
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dMajorDesc", "Box") +"\" ";
    // sub title
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dMinorDesc", "Box") +"\" ";
    // destruction date
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dDestructionDate", "Box") +"\" ";
    // destruction indicator
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dDestructionIndicator", "Box") +"\" ";

    if (transferType.equals("MntBox"))
    {
        // books papers mixed
        outputLine += "\"N\" ";
    }

    // long description up to 50 chars per array element
    String longDesc = getIrmtMappedFieldValue(drset, fieldMappings, "dLongDesc", "Box");
    // desc holds the chunk for the current array field. It is reset at the top of each pass, so
    // once longDesc is used up the remaining fields are written as empty quotes rather than
    // repeating the last chunk.
    String desc = "";
    // The loop always runs irmtArraySize times, so the line has a fixed number of description
    // fields. Example: a 120-character description gives chunks of 50, 50 and 20 characters
    // followed by five empty fields. A description longer than 400 characters fills all eight
    // fields, and the text past character 400 is not written.
    for (int line=0; line<irmtArraySize; line++)
    {
        // get next 50 char substring of longDesc
        desc = "";
        // An empty remainder skips the split, leaving desc empty for this field.
        if (!longDesc.equals(""))
        {
            // check if more than one block of 50 chars remains
            if (longDesc.length() > 50)
            {
                // Takes the first 50 characters as this field's value.
                desc = longDesc.substring(0, 50);
                // Keeps the rest for the next pass; this is how the loop walks through the text 50
                // characters at a time.
                longDesc = longDesc.substring(50);
            }
            else
            {
                // A remainder of 50 characters or fewer goes into one field whole. Exactly 50
                // characters lands here too, because the test is strictly greater than 50.
                desc = longDesc;
                // Clearing longDesc makes every later pass take the empty branch.
                longDesc = "";
            }
        }

        // add array field to output
        outputLine += "\""+ desc +"\" ";
    }

    // house keeping
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dExtra1", "Box") +"\" ";
    // section container
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dExtra2", "Box") +"\" ";
    // division id
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dDivisionID", "Box") +"\" ";
    // create date
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dCreateDate", "Box") +"\" ";
    // event date
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dEventDate", "Box") +"\" ";
    // reference
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dReference", "Box") +"\" ";
    // box hold code
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dBoxHoldCode", "Box") +"\"";

    // write output line to file
    RecordsProcessingUtils.writeStreamLine(fos, outputLine, true);
}

/**
 * Builds one standard folder transfer line, reading fields under the FILE section of
 * fieldMappings. The exception is the customer box number, which comes from
 * getIrmtFolderCustBoxNumberFieldValue with no section tag. transferType must be non-null and
 * changes the line in two places. MntFolder adds a folder key, giving those lines one more field.
 * The slot between section container and division id holds either a constant or the third party
 * id.
 */
private void writeIRMTTransferStdFolderLine(FileOutputStream fos, DataResultSet drset, DataResultSet fieldMappings,
                                            String irmtCustomerID,
                                            String transferType)
throws IOException, DataException, ServiceException
{
    // writes a standard folder transfer record as a space separated line of quoted values

    String outputLine = "";

    // customer id
    outputLine = "\""+ irmtCustomerID +"\" ";

    // parent box number
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dSkpBoxNumber", "FILE") +"\" ";

    // customer box number
    outputLine += "\""+ getIrmtFolderCustBoxNumberFieldValue(drset, fieldMappings) +"\" ";

    // Only an exact MntFolder adds the folder key right after the customer box number. Every later
    // field in a MntFolder line therefore sits one position further right than in other transfer
    // types.
    if (transferType.equals("MntFolder"))
    {
        // folder key
        outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dSkpFolderNumber", "FILE") +"\" ";
    }
    // department code
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dDeptID", "FILE") +"\" ";
    // record type id
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dRecordCode", "FILE") +"\" ";
    // creation date
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dFromDate", "FILE") +"\" ";
    // discontinued date
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dToDate", "FILE") +"\" ";
    // title
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dFileDesc1", "FILE") +"\" ";
    // sub title
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dFileDesc2", "FILE") +"\" ";
    // destruction date
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dDestructionDate", "FILE") +"\" ";
    // house keeping
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dExtra1", "FILE") +"\" ";
    // section container
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dExtra2", "FILE") +"\" ";

    // This slot is present for every transfer type, but its content differs. MntFolder always
    // writes the constant N; other types write the mapped third party id. The fields after it keep
    // the same order either way.
    if (transferType.equals("MntFolder"))
    {
        // advise UPC
        outputLine += "\"N\" ";
    }
    else
    {
        // third party id
        outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dThirdPartyID", "FILE") +"\" ";
    }
    // division id
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dDivisionID", "FILE") +"\" ";
    // description line 3
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dFileDesc3", "FILE") +"\" ";
    // description line 4
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dFileDesc4", "FILE") +"\" ";
    // create date
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dCreateDate", "FILE") +"\" ";
    // birth date
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dBirthDate", "FILE") +"\" ";
    // discharge date
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dDischargeDate", "FILE") +"\" ";
    // social security number
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dSocialSecurityNumber", "FILE") +"\" ";
    // volume number
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dVolumeNumber", "FILE") +"\" ";
    // barcode
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dUniqueBarcode", "FILE") +"\" ";

    // write output line to file
    RecordsProcessingUtils.writeStreamLine(fos, outputLine, true);
}

/**
 * Builds one ins1 folder transfer line from the INS1 section of fieldMappings. It shares the
 * folder frame: customer id, parent box number and customer box number first, then the MntFolder
 * switch, volume number and barcode at the end. Its middle fields are the claim indicator, office,
 * expiration year, symbol, type and eis values, in place of the standard line's department, record
 * type and dates.
 */
private void writeIRMTTransferIns1FolderLine(FileOutputStream fos, DataResultSet drset, DataResultSet fieldMappings,
                                             String irmtCustomerID,
                                             String transferType)
throws IOException, ServiceException, DataException
{
    // writes an ins1 folder transfer record as a space separated line of quoted values

    String outputLine = "";

    // customer id
    outputLine = "\""+ irmtCustomerID +"\" ";

    // parent box number
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dSkpBoxNumber", "INS1") +"\" ";

    // customer box number
    outputLine += "\""+ getIrmtFolderCustBoxNumberFieldValue(drset, fieldMappings) +"\" ";

    // As in the other folder writers, only an exact MntFolder adds the folder key, making the line
    // one field longer.
    if (transferType.equals("MntFolder"))
    {
        // folder key
        outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dSkpFolderNumber", "INS1") +"\" ";
    }
    // claim indicator
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dClaimIndicator", "INS1") +"\" ";
    // office
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dOffice", "INS1") +"\" ";
    // expiration year
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dExpirationYear", "INS1") +"\" ";
    // symbol
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dSymbol", "INS1") +"\" ";
    // type
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dType", "INS1") +"\" ";
    // eis
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dEIS", "INS1") +"\" ";
    // title
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dFileDesc1", "INS1") +"\" ";
    // sub title
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dFileDesc2", "INS1") +"\" ";
    // destruction date
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dDestructionDate", "INS1") +"\" ";
    // house keeping
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dExtra1", "INS1") +"\" ";
    // section container
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dExtra2", "INS1") +"\" ";

    // The slot before volume number holds the constant N for MntFolder and the mapped third party
    // id otherwise, so both layouts keep the same field count from here on.
    if (transferType.equals("MntFolder"))
    {
        // advise UPC
        outputLine += "\"N\" ";
    }
    else
    {
        // third party id
        outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dThirdPartyID", "INS1") +"\" ";
    }
    // volume number
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dVolumeNumber", "INS1") +"\" ";
    // barcode
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dUniqueBarcode", "INS1") +"\" ";

    // write output line to file
    RecordsProcessingUtils.writeStreamLine(fos, outputLine, true);
}

/**
 * Builds one ins2 folder transfer line from the INS2 section of fieldMappings, in the same frame
 * as the other folder writers. Its type-specific fields are title, sub title, date of loss and
 * ccl. It is the shortest folder layout, with no department, record type, division or description
 * 3 and 4 fields.
 */
private void writeIRMTTransferIns2FolderLine(FileOutputStream fos, DataResultSet drset, DataResultSet fieldMappings,
                                             String irmtCustomerID,
                                             String transferType)
throws IOException, ServiceException, DataException
{
    // writes an ins2 folder transfer record as a space separated line of quoted values

    String outputLine = "";

    // customer id
    outputLine = "\""+ irmtCustomerID +"\" ";

    // parent box number
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dSkpBoxNumber", "INS2") +"\" ";

    // customer box number
    outputLine += "\""+ getIrmtFolderCustBoxNumberFieldValue(drset, fieldMappings) +"\" ";

    // Only an exact MntFolder inserts the folder key. Any other transferType omits it, so the
    // title sits one position earlier in those lines.
    if (transferType.equals("MntFolder"))
    {
        // folder key
        outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dSkpFolderNumber", "INS2") +"\" ";
    }
    // title
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dFileDesc1", "INS2") +"\" ";
    // sub title
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dFileDesc2", "INS2") +"\" ";
    // date of loss
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dDateOfLoss", "INS2") +"\" ";
    // ccl
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dCCL", "INS2") +"\" ";
    // destruction date
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dDestructionDate", "INS2") +"\" ";
    // house keeping
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dExtra1", "INS2") +"\" ";
    // section container
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dExtra2", "INS2") +"\" ";

    // MntFolder writes N here and other types the mapped third party id; the choice changes the
    // content of the slot, not the field count.
    if (transferType.equals("MntFolder"))
    {
        // advise UPC
        outputLine += "\"N\" ";
    }
    else
    {
        // third party id
        outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dThirdPartyID", "INS2") +"\" ";
    }
    // volume number
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dVolumeNumber", "INS2") +"\" ";
    // barcode
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dUniqueBarcode", "INS2") +"\" ";

    // write output line to file
    RecordsProcessingUtils.writeStreamLine(fos, outputLine, true);
}

/**
 * Builds one law folder transfer line from the LAW section of fieldMappings, using the shared
 * folder frame. Its type-specific fields carry two lawyers, matter number, letter, sub number and
 * description, file type, number of files and closing date. Here dType is written as the file
 * type, while the ins1 line reads the same column name under INS1 for its type field.
 */
private void writeIRMTTransferLawFolderLine(FileOutputStream fos, DataResultSet drset, DataResultSet fieldMappings,
                                            String irmtCustomerID,
                                            String transferType)
throws IOException, ServiceException, DataException
{
    // writes a law folder transfer record as a space separated line of quoted values

    String outputLine = "";

    // customer id
    outputLine = "\""+ irmtCustomerID +"\" ";

    // parent box number
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dSkpBoxNumber", "LAW") +"\" ";

    // customer box number
    outputLine += "\""+ getIrmtFolderCustBoxNumberFieldValue(drset, fieldMappings) +"\" ";

    // As in the other folder writers, only an exact MntFolder adds the folder key field after the
    // customer box number.
    if (transferType.equals("MntFolder"))
    {
        // folder key
        outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dSkpFolderNumber", "LAW") +"\" ";
    }
    // lawyer 1
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dLawyer1", "LAW") +"\" ";
    // lawyer 2
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dLawyer2", "LAW") +"\" ";
    // title
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dFileDesc1", "LAW") +"\" ";
    // sub title
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dFileDesc2", "LAW") +"\" ";
    // matter number
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dMatterNumber", "LAW") +"\" ";
    // matter letter
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dLetter", "LAW") +"\" ";
    // sub number
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dSubNumber", "LAW") +"\" ";
    // matter description
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dMatterDesc", "LAW") +"\" ";
    // file type
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dType", "LAW") +"\" ";
    // number of files
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dNumberOfFiles", "LAW") +"\" ";
    // destruction date
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dDestructionDate", "LAW") +"\" ";
    // closing date
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dClosingDate", "LAW") +"\" ";
    // house keeping
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dExtra1", "LAW") +"\" ";
    // section container
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dExtra2", "LAW") +"\" ";

    // Last branch in the line: N for MntFolder, the mapped third party id otherwise. Volume number
    // and barcode always close the line. In all four folder layouts the barcode field ends with a
    // trailing space, unlike the box line.
    if (transferType.equals("MntFolder"))
    {
        // advise UPC
        outputLine += "\"N\" ";
    }
    else
    {
        // third party id
        outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dThirdPartyID", "LAW") +"\" ";
    }
    // volume number
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dVolumeNumber", "LAW") +"\" ";
    // barcode
    outputLine += "\""+ getIrmtMappedFieldValue(drset, fieldMappings, "dUniqueBarcode", "LAW") +"\" ";

    // write output line to file
    RecordsProcessingUtils.writeStreamLine(fos, outputLine, true);
}

}
