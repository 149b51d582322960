/*
 * Supplies the English text for validation error codes as a Java resource bundle. Each row pairs a
 * code such as VM-01002 with a message pattern, and the pattern's {n} markers are filled from
 * arguments by whoever formats the message. ListResourceBundle finds keys through getContents, so
 * adding a message means adding one row, and where the row sits in the table has no effect on
 * lookup. Codes are grouped by their middle digits: 01 is field definitions and repositories, 02
 * field values, 03 retention, storage and volumes, 04 security, 06 workflow, 07 definition names
 * and references, 08 inputs, 09 searches and 10 connections.
 */
package oracle.imaging.resources;

import java.util.ListResourceBundle;

import oracle.imaging.ValidationExceptionCode;

/**
 * The ValidationMessages class represents all the exception messages of the validation.
 */
public class ValidationMessages extends ListResourceBundle implements ValidationExceptionCode {
    
    /**
     * Each row is {key, pattern}. The number in a marker picks the argument by its index, not by
     * its place in the text. So VM-03004 shows argument 1 before argument 0: with the arguments
     * "Vol1" and 7 it reads "The supplied volume Id, 7, is not valid for volume "Vol1"." Under
     * java.text.MessageFormat quoting, the doubled apostrophes in VM-10009 print as one apostrophe
     * each, which puts the code in single quotes. A lone apostrophe would instead start quoted
     * text and stop the markers after it from being filled. The \\ in VM-02007 is a single
     * backslash in the message.
     */
    private final static Object[][] contents = { 
    {"VM-01002", "Field \"{0}\" has an invalid field type."},
    {"VM-01003", "Field \"{0}\" contains an invalid length definition. Length must be at least {1} and not greater than {2}"},
    {"VM-01004", "Field \"{0}\" contains an invalid scale definition. The scale must be from 1 to 15."},
    {"VM-01030", "Field \"{0}\" scale definition must be 0."},
    {"VM-01005", "Invalid default value for field \"{0}\". {1}"},
    {"VM-01006", "Field \"{0}\", Picklist item \"{1}\" is invalid: {2}"},
    {"VM-01010", "Field \"{0}\", invalid pick list item display name."},
    {"VM-01007", "Field \"{0}\" scale exceeds the application definition scale for this field which would cause truncation."},
    {"VM-01008", "Field \"{0}\" text value exceeds maximum length of {1}."},
    {"VM-01031", "Field \"{0}\" length must be 0."},
    {"VM-01009", "Value does not match the field datatype."},
    {"VM-01039", "FieldDefinition \"{0}\" name exceeds maximum length of {1}."},
    {"VM-01040", "The application's repository does not support fast check-in."},
    {"VM-01041", "The version flag, {0}, is not supported by the repository."},
    {"VM-01011", "Field name \"{0}\" is used more than once. Field Definition names must be unique."},
    {"VM-01033", "The application cannot have more than {0} fields configured."},
    {"VM-01027", "The requested application was not found."},
    {"VM-01042", "There is not enough room in the repository for the new field definitions. The repository has room for {0} fields."},
    {"VM-01043", "There is not enough room in the repository for the new non-text field definitions. The repository has room for {0} non-text fields."},
    {"VM-01044", "The application's repository does not support full-text searching."},
    {"VM-01014", "Field name \"{0}\" is a system field. User defined fields cannot be named the same as system fields."},
    {"VM-02001", "The field cannot be located in the application. Field: Id - {0}, Name - {1}"},
    {"VM-02002", "A value has been given for the field more than once. Field: Id - {0}, Name - {1}"},
    {"VM-02003", "A value has not been given for a required field. Field: Id - {0}, Name - {1}"},
    {"VM-02004", "A required field cannot be set to an empty or null value. Field: Id - {0}, Name - {1}"},
    {"VM-02005", "The value \"{0}\" is not contained in the picklist. Field: Id - {1}, Name - {2}"},
    {"VM-02006", "Type for field {0} does not match existing field. Field type changes are not allowed."},
    {"VM-01015", "Picklists cannot contain null values."},
    {"VM-01016", "Picklists cannot contain duplicate values."},
    {"VM-01026", "A field definition cannot be defined as null."},
    {"VM-01017", "The value {0} for field \"{1}\" must be greater than {2} and less than {3}."},
    {"VM-02007", "Field names cannot be empty or null, contain a tab, newline or carriage-return and cannot include the characters \\ / : * ? \" < > | and cannot end with a period."},
    {"VM-03001", "The retention policy \"{0}\" was not found."},
    {"VM-03002", "A storage policy with at least one storage stage must be provided."},
    {"VM-03003", "A volume with the name \"{0}\" cannot be found."},
    {"VM-03004", "The supplied volume Id, {1}, is not valid for volume \"{0}\"."}, 
    {"VM-03005", "The supplied media type, {1}, is not valid for volume \"{0}\"."}, 
    {"VM-03006", "The specified volume, {0} is read only."},
    {"VM-03007", "The supplied storage group, {1}, is not valid for volume \"{0}\"."}, 
    {"VM-04001", "The security list must provide at least one entry."}, 
    {"VM-04002", "Duplicate User or Group given for {0}({1})."},
    {"VM-04003", "The Name and Type must specified if the Id is not given."},
    {"VM-04004", "The SecurityMember Type for \"{0}\" must be provided."},
    {"VM-04005", "Type \"{0}\" provided without a Name."},
    {"VM-04006", "User Name \"{0}\" was not found."},
    {"VM-04007", "Group Name \"{0}\" was not found."},
    {"VM-04008", "The SecurityMember is null."},
    {"VM-04009", "At least one Group must be given the Grant Access permission."},
    {"VM-04010", "Unable to provision user \"{0}\"."},
    {"VM-04011", "At least one User or Group must be given the Administrator permission."},
    {"VM-04012", "Unable to identify SecurityMember without a Name or Sid."},
    {"VM-04013", "Document Security only allows groups assignments."},
    {"VM-04014", "Policy Store Error: {0}"},
    {"VM-04015", "Access is denied."},
    {"VM-04016", "The security member must have the View permission for {0}({1})."},
    {"VM-04017", "The security member must have the Create permission for {0}({1})."},
    {"VM-06001", "A connection name must be provided."},
    {"VM-06002", "A user name must be provided."},
    {"VM-06005", "A composite must be provided."},
    {"VM-06006", "A service must be provided."},
    {"VM-06007", "An operation must be provided."},
    {"VM-06008", "The workflow connection {0} is invalid or maps to a malformed provider url. {1}"},
    {"VM-06009", "Unable to obtain deployed workflow components with provided workflow server properties. {0}"},
    {"VM-06010", "Unable to find composite \"{0}\"."},
    {"VM-06011", "Unable to find service \"{0}\"."},
    {"VM-06012", "Unable to find operation \"{0}\"."},
    {"VM-06013", "Payload element \"{0}\" is required."},
    {"VM-06014", "Payload element \"{0}\" mapping error. Application field \"{1}\" not found."},
    {"VM-06015", "Payload element \"{0}\" mapping error. Function \"{1}\" is not compatible with element type \"{2}.\""},
    {"VM-06016", "Workflow Mapping key \"{0}\" does not reference a valid workflow payload element."},
    {"VM-06017", "Payload element \"{0}\" workflow mapping function \"{1}\" requires a value."},
    {"VM-06018", "The value provided for payload element \"{0}\" workflow mapping function \"{1}\" is too long. The maximum length is {2} characters."},
    {"VM-06019", "Payload element \"{0}\" name exceeds maximum length of {1}."},
    {"VM-06020", "Payload element \"{0}\" workflow mapping function \"{1}\" requires a key value."},
    {"VM-06021", "Payload element \"{0}\" workflow mapping function \"{1}\" requires an XPath value."},
    {"VM-06022", "The value provided for payload element \"{0}\" workflow mapping function \"{1}\" key is too long. The maximum length is {2} characters."},
    {"VM-06023", "The value provided for payload element \"{0}\" workflow mapping function \"{1}\" XPath is too long. The maximum length is {2} characters."},
    {"VM-07001", "Definition names cannot contain a tab, newline or carriage-return."},
    {"VM-07002", "The name of the definition cannot be blank."},
    {"VM-07003", "The definition name may not be longer than {0} characters."},
    {"VM-07004", "The definition cannot be added because the name {0} already exists."},
    {"VM-07005", "The definition description may not be longer than {0} characters."},
    {"VM-07006", "The application definition cannot be deleted.  It is referenced in the search {0}."},
    {"VM-07007", "The application definition field(s) {0} cannot be deleted.  The fields are referenced in the search {1}."},
    {"VM-08001", "Invalid Input properties"},
    {"VM-07009", "The application definition field {0} must be indexed.  Search {1} is a Full-Text search."},
    {"VM-08002", "The file mask {0} is invalid because it contains path information in addition to the file mask.  Remove the additional path information."},
    {"VM-08003", "The Input does not define any mappings, or one or more mappings are invalid"},
    {"VM-08004", "Application {0}({1}) specified in the mapping cannot be found.  Verify that the application exists and you have permissions to it."},
    {"VM-08005", "The mapping for input section {0} is invalid"},
    {"VM-08006", "The field mapping for section {0} is flagged to use the default value for application field {1}, {2}, but that field does not have a default value set."},
    {"VM-08008", "Cannot find the field {0}, id {1} in the Application, check the Application and Input for proper mappings."},
    {"VM-08010", "The Input's Source Properties section is invalid"},
    {"VM-08011", "The specified data source is invalid"},
    {"VM-08012", "Input source must be set"},
    {"VM-09001", "Invalid Search properties"},
    {"VM-09002", "Search DisplayColumns value is null or empty.  At least one ResultColumn and one SelectedField is required."},
    {"VM-09003", "Search DisplayColumn SelectedField is invalid.  Application name or ID is required."},
    {"VM-09004", "Search DisplayColumn SelectedField is invalid.  Field name or ID is required."},
    {"VM-09005", "Operator {0} is invalid for fields of type {1}."},
    {"VM-09006", "Search DisplayColumn Title is null or empty.  A value is required."},
    {"VM-09007", "Default operator {0} is not in the possible operators for parameter {1}."},
    {"VM-09008", "The search does not have any fields selected in the DisplayColumns.  At least one SelectedField is required."},
    {"VM-09009", "The search's defined application(s) do not exist or are invalid."},
    {"VM-09010", "Search contains a condition for document content for an application that does not support full-text searching."},
    {"VM-09011", "The search, \"{0}\", includes search conditions for an application, \"{1}\", which has no fields displayed in any search results columns."},
    {"VM-01029", "Field id \"{0}\" is used more than once. Field Definition ids must be unique."},
    {"VM-01028", "Field id \"{0}\" is invalid"},
    {"VM-08014", "The Date Format {0} in the field mapping {1} is invalid, reason provided is {2}"},
    {"VM-08015", "The application definition cannot be deleted.  It is referenced in the input {1}."},
    {"VM-08016", "The application definition field(s) {0} cannot be deleted.  The fields are referenced in the input {1}."},
    {"VM-01034", "Picklist items on required fields cannot be blank."},
    {"VM-01035", "Picklist item contains an invalid {0} type format."},
    {"VM-07008", "The {0} section is required for this operation."},
    {"VM-08017", "Input {0} is missing a mapping to the required Application field {1}"},
    {"VM-01036", "The repository information was blank or missing."},
    {"VM-01037", "The repository specified cannot be found."},
    {"VM-01038", "The repository cannot be changed for an existing application."},
    {"VM-10014", "The repository type is invalid.  It must be 'UCM'."},
    {"VM-10001", "The UCM repository {0} is already defined in the connection."},
    {"VM-10012", "The only valid value for local Content Server is localhost.  Please place {0} into the server pool."},
    {"VM-10002", "The machine name is missing from the Connection."},
    {"VM-10003", "The port is missing from the Connection."},
    {"VM-10004", "The port is not valid. It must be a number between {0} and {1}."},
    {"VM-10009", "Invalid credential key ''{0}''"},
    {"VM-10010", "The connection included information that was not needed to configure the connection; {0}:{1}."},
    {"VM-08018", "The Input Source {0} cannot be loaded for validation.  The error message provided is:  {1}"},
    {"VM-08019", "A priority setting of {0} is invalid, the value must be between 0 and 9, inclusive"},
    {"VM-08020", "The Input Source is blank or missing"},
    {"VM-08022", "The Application Field {0} has been mapped multiple times"},
    {"VM-08023", "The default value for Application Field {0} has been removed which is used by a mapping in Input {1}."},    
    {"VM-08024", "The mappings file input section is not valid."},    
    {"VM-08025", "The Delimiter property is blank or has not been set."},  
    {"VM-10011", "The connection must have at least localhost or a Content Server Pool defined."},
    {"VM-10013", "The front end address is missing from the Connection."}
};
    
     /**
      * Returns a fixed release and revision tag string. The argument is never read, so any value,
      * including null, gives the same result.
      */
     public static Object idcVersionInfo(Object o) {
        return "releaseInfo=dev,releaseRevision=$Rev: 120175 $";
    }

    /**
     * Returns the content of the bundle.
     * @return The resource content.
     */
    @Override
    protected Object[][] getContents() {
      // Hands out the shared table itself, not a copy. ListResourceBundle reads it on the first
      // key lookup and builds its own key-to-value map from the rows. Two rows with the same key
      // would leave only the last one visible, and a null key or value in any row would make that
      // load fail with a NullPointerException.
      return contents;
    }
    
}
