/*
 * Checks and converts the inputs of document operations, throwing ImagingException with a TCM code
 * and the session user's locale whenever a check fails. Simple guards cover ids, versions, file
 * names, section sets, streams and application ids. Permission checks read the permissions section
 * of the document or application, and field values are matched against the application's field
 * definitions. The two render-safety checks share one fixed table of renderable types, which pairs
 * file extensions with accepted MIME types and leading header bytes. The first check tests a
 * document's declared MIME type against that table, and the second tests the bytes actually read.
 */
package oracle.imaging.document;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.activation.DataHandler;
import javax.mail.util.ByteArrayDataSource;

import oracle.imaging.Application;
import oracle.imaging.Document;
import oracle.imaging.ImagingException;
import oracle.imaging.NameId;
import oracle.imaging.ValidationException;
import oracle.imaging.session.SessionContext;
import oracle.imaging.validation.FieldValuesValidator;
import oracle.imaging.validation.Validator;

public class DocumentServiceUtils
{
    /**
     * Built once when the class loads and wrapped as unmodifiable. Its insertion order is the
     * order in which findRenderableTypeRule tries the rules.
     */
    private static final Map<String, RenderableTypeRule> RENDERABLE_TYPE_RULES = createRenderableTypeRules();

    /**
     * Validates document Id.
     * 
     * @param id {@link String} to validate
     * @throws ImagingException 
     */
    public void validateId(String id) throws ImagingException
    {
        // Only the presence of a dot is checked here; the text before the first dot is parsed
        // later by getApplicationIdFromDocumentId.
        if (null == id || !id.contains("."))
            throw new ImagingException(SessionContext.getUserLocale(),"TCM-00007");
    }
    /**
     * Validates document Versions.
     * 
     * @param version version number to validate
     * @throws ImagingException 
     */
    public void validateVersion(long version) throws ImagingException
    {
        // Versions start at 1, so 0 and every negative value are rejected.
        if (version < 1)
            throw new ImagingException(SessionContext.getUserLocale(), "TCM-02034");
    }

    /**
     * Returns Application Id from the unique document id
     * 
     * @param documentId {@link String} to validate
     * @throws ImagingException 
     */
    public long getApplicationIdFromDocumentId(String documentId) throws ImagingException
    {
        // validateId runs first, so a null id or one with no dot fails with TCM-00007 before
        // indexOf could return -1.
        validateId(documentId);
        
        int index = documentId.indexOf(".",0);
        // The application id is the text before the first dot, so "12.345.6" gives 12. A prefix
        // that is not a long, as in ".abc" or "x.1", makes Long.parseLong throw
        // NumberFormatException, which is not wrapped here.
        return Long.parseLong(documentId.substring(0, index));
    }

    /**  
     * Returns the input stream of the provided data handler, or <code>null</code> if there is none.
     * 
     * @param data  The {@link DataHandler data} to read.
     * @throws ImagingException 
     */
    public InputStream dataHandlerToStream(DataHandler data) throws ImagingException
    {
        try
        {
            if( data == null )
            {
                return null;
            }
            // The stream is returned as the handler gives it; this method never closes it.
            return data.getInputStream();
        }
        catch( IOException e )
        {
            // An IOException from getInputStream becomes an ImagingException that carries it as
            // the cause.
            throw new ImagingException(SessionContext.getUserLocale(), e);
        }
    }

    /**  
     * Wraps the provided stream in a binary data handler, or returns <code>null</code> if there is none.
     * 
     * @param stream The stream to wrap.
     * @return The data handler.
     * @throws ImagingException 
     */
    public DataHandler streamToDataHandler(InputStream stream) throws ImagingException
    {
        try
        {
            if( stream == null )
            {
                return null;
            }
            // ByteArrayDataSource reads the whole stream into memory at this point, so the
            // returned handler holds its own copy of the bytes. The content is always labelled as
            // generic binary, whatever its real type, and the stream is not closed here.
            return new DataHandler( new ByteArrayDataSource( stream, "application/octet-stream" ) );
        }
        catch( IOException e )
        {
            throw new ImagingException(SessionContext.getUserLocale(), e);
        }
    }
    /**
     * Verifies that the section set is non-null and non-empty.
     * 
     * @param sectionSet
     * @throws ImagingException 
     */
    public void validateSectionSet(Document.SectionSet sectionSet) throws ImagingException
    {
        // A set with no flags fails the same way as a null one.
        if( sectionSet == null || sectionSet.size() == 0 )
        {
            throw new ImagingException(SessionContext.getUserLocale(), "TCM-00008");
        }
    }

    /**  
     * Verifies that the stream is non-null and has data available.
     * 
     * @param stream The stream to be validated.
     * @param streamFileName The file name reported in the error.
     * @throws ImagingException 
     */
    public void validateInputStream(InputStream stream, String streamFileName) throws ImagingException
    {
        // Keeps the message argument non-null: a null or empty name is reported as an empty
        // string.
        String fileName = "";
        if( streamFileName != null && !streamFileName.isEmpty() )
        {
            fileName = streamFileName;
        }

        try
        {
            // Null is reported with TCM-02012 and a stream whose available() returns 0 with
            // TCM-02035. An IOException from available() is reported with TCM-02012 plus its
            // cause; the ImagingExceptions thrown inside the try are not IOExceptions, so they
            // pass straight out.
            if( stream == null )
            {
                throw new ImagingException(SessionContext.getUserLocale(),"TCM-02012", fileName);
            }
            else if( stream.available() == 0 )
            {
                throw new ImagingException(SessionContext.getUserLocale(),"TCM-02035", fileName);
            }
        }
        catch (IOException e)
        {
            throw new ImagingException(SessionContext.getUserLocale(),e,"TCM-02012", fileName);
        }
    }
    /**  
     * Validates the provided binary download data.
     * @param data  The {@link DataHandler data} to be validated.
     * @throws ImagingException The binary data is <code>null</code>.
     */
    public void validateDataHandler(DataHandler data) throws ImagingException
    {
        // Only null is rejected; the handler's content is not read.
        if( data == null )
        {
            throw new ImagingException(SessionContext.getUserLocale(),"TCM-02026");
        }
    }

    /**
     * Validates that the document declares a MIME type and a file name, and that
     * for file extensions listed in the renderable type rules the declared MIME type
     * matches the expected MIME family for that extension. Other extensions are not checked.
     */
    public void validateRenderSafeDocument(Document document) throws ImagingException
    {
        // Unlike validateRenderSafeHeader, which returns quietly on missing input, this check
        // fails on a null document, missing properties, a blank MIME type or a blank name.
        if (document == null || document.getProperties() == null)
            throw new ImagingException(SessionContext.getUserLocale(), "TCM-02001");

        String mimeType = document.getProperties().getMimeType();
        String fileName = document.getName();

        if (mimeType == null || mimeType.trim().isEmpty())
            throw new ImagingException(SessionContext.getUserLocale(), "TCM-07028",
                    "retrievePage", "mimeType = null");

        if (fileName == null || fileName.trim().isEmpty())
            throw new ImagingException(SessionContext.getUserLocale(), "TCM-07028",
                    "retrievePage", "fileName = null");

        // The name is lowered with a fixed locale so that extension matching does not depend on
        // the server's default locale.
        String lowerName = fileName.toLowerCase(Locale.ENGLISH);
        RenderableTypeRule rule = findRenderableTypeRule(lowerName);
        // A name whose extension is not in the table, such as "notes.txt", passes with any MIME
        // type.
        if (rule == null)
            return;

        // Example: "Scan.TIF" declared as "image/tiff" matches the TIFF rule and passes, while the
        // same name declared as "application/pdf" fails.
        validateMimeAgainstRule(mimeType, fileName, rule);
    }
    
    /**
     * Validates that the header bytes of a document whose extension is listed in the
     * renderable type rules start with one of the signatures supported for that extension.
     * Missing input and other extensions are not checked.
     */
    public void validateRenderSafeHeader(Document document, byte[] headerBytes) throws ImagingException
    {
        // A missing document, missing properties, missing header bytes or a blank name all return
        // without error, so a header that cannot be checked never causes a failure.
        if (document == null || document.getProperties() == null || headerBytes == null)
            return;

        String fileName = document.getName();
        if (fileName == null || fileName.trim().isEmpty())
            return;

        // Uses the same lookup as validateRenderSafeDocument, so both checks always pick the same
        // rule for a given name.
        RenderableTypeRule rule = findRenderableTypeRule(fileName.toLowerCase(Locale.ENGLISH));
        if (rule == null)
            return;

        // The header only has to begin with a signature, so trailing bytes do not matter. It must,
        // however, be at least as long as the signature: a 3-byte header for a ".pdf" name is
        // shorter than the 5-byte PDF signature and fails.
        if (matchesAnySupportedSignature(headerBytes, rule.supportedSignatures))
            return;

        // The message names the file, so the failing document can be identified.
        throw new ImagingException(SessionContext.getUserLocale(), "TCM-07028",
                "retrievePage", "header signature mismatch for " + fileName);
    }

    private RenderableTypeRule findRenderableTypeRule(String lowerName)
    {
        // Rules are tried in table order, and each extension is tested as a suffix of the whole
        // lowered name. So "report.final.pdf" matches PDF, and "archive.docx" matches OOXML_OFFICE
        // because it does not end with ".doc". Returns null when no suffix matches.
        for (RenderableTypeRule rule : RENDERABLE_TYPE_RULES.values())
        {
            for (String extension : rule.fileExtensions)
            {
                if (lowerName.endsWith(extension.toLowerCase(Locale.ENGLISH)))
                    return rule;
            }
        }
        return null;
    }

    private void validateMimeAgainstRule(String mimeType, String fileName, RenderableTypeRule rule) throws ImagingException
    {
        // Both sides are lowered, so "Image/PNG" matches "image/png".
        String lowerMime = mimeType.toLowerCase(Locale.ENGLISH);

        for (String allowed : rule.allowedMimeTypesOrPrefixes)
        {
            String lowerAllowed = allowed.toLowerCase(Locale.ENGLISH);
            // Each allowed entry works as either an exact type or a prefix. For example,
            // "application/vnd.ms-excel" declared for ".xls" passes through the
            // "application/vnd.ms-" entry.
            if (lowerMime.equals(lowerAllowed) || lowerMime.startsWith(lowerAllowed))
                return;
        }

        // Reached only when no entry matched. The message lists the allowed entries through
        // Arrays.asList.
        throw new ImagingException(SessionContext.getUserLocale(), "TCM-07028",
                "retrievePage",
                "mimeType mismatch for " + fileName + ": got " + mimeType +
                ", expected one of " + Arrays.asList(rule.allowedMimeTypesOrPrefixes));
    }

    /**
     * One row of the renderable-type table: the name suffixes it covers, the MIME types or
     * prefixes it accepts, and the leading byte sequences its content may start with. The arrays
     * are stored as given, not copied.
     */
    private static final class RenderableTypeRule
    {
        private final String[] fileExtensions;
        private final String[] allowedMimeTypesOrPrefixes;
        /**
         * Each inner array is one alternative signature. A null outer array turns the header check
         * off for that rule.
         */
        private final byte[][] supportedSignatures;

        private RenderableTypeRule(String[] fileExtensions, String[] allowedMimeTypesOrPrefixes, byte[][] supportedSignatures)
        {
            this.fileExtensions = fileExtensions;
            this.allowedMimeTypesOrPrefixes = allowedMimeTypesOrPrefixes;
            this.supportedSignatures = supportedSignatures;
        }
    }
    
    private boolean matchesAnySupportedSignature(byte[] headerBytes, byte[][] supportedSignatures)
    {
        // Null means the rule sets no signature, which counts as a match; every rule in the table
        // does set at least one.
        if (supportedSignatures == null)
            return true;

        // Any one alternative is enough; the TIFF and GIF rules each list two.
        for (int i = 0; i < supportedSignatures.length; i++)
        {
            if (startsWith(headerBytes, supportedSignatures[i]))
                return true;
        }
        return false;
    }

    private boolean startsWith(byte[] headerBytes, byte[] signature)
    {
        // A header shorter than the signature cannot match, and this test also keeps the loop
        // below inside headerBytes.
        if (headerBytes.length < signature.length)
            return false;

        // Compares byte by byte from offset 0. The (byte) casts in the table make values above
        // 0x7F compare correctly with the signed bytes in headerBytes.
        for (int i = 0; i < signature.length; i++)
        {
            if (headerBytes[i] != signature[i])
                return false;
        }
        return true;
    }
    
    /**
     * Supported renderable file types with their expected MIME types and header signatures.
     *
     * Notes:
     * - Office Open XML formats can be reported as 'application/zip'.
     */
    private static Map<String, RenderableTypeRule> createRenderableTypeRules()
    {
        // LinkedHashMap keeps insertion order, which findRenderableTypeRule relies on when it
        // walks the values. The string keys only label the rules.
        Map<String, RenderableTypeRule> rules = new LinkedHashMap<String, RenderableTypeRule>();

        rules.put("OLE2_OFFICE", new RenderableTypeRule(
                new String[] {".doc", ".xls", ".ppt"},
                new String[] {"application/msword", "application/vnd.ms-"},
                new byte[][] {
                    {(byte) 0xD0, (byte) 0xCF, 0x11, (byte) 0xE0, (byte) 0xA1, (byte) 0xB1, 0x1A, (byte) 0xE1}
                }));

        // A ".docx" name cannot fall into OLE2_OFFICE above, since it does not end with ".doc", so
        // each suffix maps to one rule.
        rules.put("OOXML_OFFICE", new RenderableTypeRule(
                new String[] {".docx", ".xlsx", ".pptx"},
                new String[] {"application/vnd.openxmlformats-officedocument", "application/zip"},
                new byte[][] {
                    {'P', 'K', 0x03, 0x04}
                }));

        rules.put("PDF", new RenderableTypeRule(
                new String[] {".pdf"},
                new String[] {"application/pdf"},
                new byte[][] {
                    {'%', 'P', 'D', 'F', '-'}
                }));

        // Two alternative signatures; header matching needs only one of them.
        rules.put("TIFF", new RenderableTypeRule(
                new String[] {".tif", ".tiff"},
                new String[] {"image/tiff"},
                new byte[][] {
                    {'I', 'I', 0x2A, 0x00},
                    {'M', 'M', 0x00, 0x2A}
                }));

        rules.put("JPEG", new RenderableTypeRule(
                new String[] {".jpg", ".jpeg"},
                new String[] {"image/jpeg"},
                new byte[][] {
                    {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF}
                }));

        rules.put("PNG", new RenderableTypeRule(
                new String[] {".png"},
                new String[] {"image/png"},
                new byte[][] {
                    {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'}
                }));

        rules.put("GIF", new RenderableTypeRule(
                new String[] {".gif"},
                new String[] {"image/gif"},
                new byte[][] {
                    {'G', 'I', 'F', '8', '7', 'a'},
                    {'G', 'I', 'F', '8', '9', 'a'}
                }));

        rules.put("BMP", new RenderableTypeRule(
                new String[] {".bmp"},
                new String[] {"image/bmp"},
                new byte[][] {
                    {'B', 'M'}
                }));

        // Callers get a read-only view, on which put throws UnsupportedOperationException.
        return Collections.unmodifiableMap(rules);
    }
    /**
     * Verifies that the current user has permissions to create documents in the
     * specified application.
     * 
     * @param application The {@link Application application} to check.
     * @throws ImagingException The user does not have create permissions in
     *             the application.
     */
    protected void checkCanCreateDocuments(Application application) throws ImagingException
    {
        // A null application or a missing permissions section is treated the same as lacking write
        // permission.
        if( application == null || application.getDocumentPermissions() == null || !application.getDocumentPermissions().getWrite() )
            throw new ImagingException(SessionContext.getUserLocale(), "TCM-08005");
    }

    /**
     * Verifies that the current user has view permissions on the document
     * to be copied.
     * 
     * @param toDocument The {@link Document  document} to check.
     * @throws ImagingException The user does not have view permissions on
     *             the document.
     */
    protected void checkCanCopyDocument(Document toDocument) throws ImagingException
    {
        // A null document, or one without a permissions section, is refused in the same way as one
        // whose view flag is false.
        if( !hasPermissionsSection(toDocument) || !toDocument.getPermissions().getView() )
            throw new ImagingException(SessionContext.getUserLocale(), "TCM-02031");
    }

    /**
     * Verifies the user has Permissions to Move the document
     * 
     * @param targetDocument The {@link Document  document} to check.
     * @throws ImagingException The document is locked by another user or the
     *             user does not have delete permissions on the document.
     */
    void checkCanMoveDocument(Document targetDocument) throws ImagingException
    {
        if (targetDocument == null)
        {
            throw new ImagingException(SessionContext.getUserLocale(), "TCM-02032");
        }

        //Check to see if the document is locked 
        String documentLock = targetDocument.getProperties().getLockedBy();
        // A null or empty lockedBy value means the document is unlocked.
        boolean isLocked = null != documentLock && !documentLock.isEmpty();
        // A lock held by the session user does not block the move; one held by anyone else fails
        // with TCM-02006 naming the holder. This check runs before the permission check, so a
        // locked document reports the lock first.
        if( isLocked && !SessionContext.getUser().getName().equals(documentLock))
        {
            throw new ImagingException(SessionContext.getUserLocale(), "TCM-02006", documentLock);
        }

        // Moving requires the delete flag, and a missing permissions section counts as no
        // permission.
        if (!hasPermissionsSection(targetDocument) || !targetDocument.getPermissions().getDelete())
        {
            throw new ImagingException(SessionContext.getUserLocale(), "TCM-02032");
        }
    }

    /**
     * Validates that the user has permissions to delete documents in the
     * specified application.
     * 
     * @param document The {@link Document document} to check.
     * @throws ImagingException The user does not have delete
     *             permissions on the document.
     */
    public void checkCanDeleteDocument(Document document) throws ImagingException
    {
        // A null document or an absent permissions section counts as denied, reported with
        // TCM-08006.
        if( !hasPermissionsSection(document) || !document.getPermissions().getDelete() )
            throw new ImagingException(SessionContext.getUserLocale(), "TCM-08006");
    }

    /**
     * Validates that the field definition values provided by the user conform
     * to the field definitions in the application.
     * 
     * @param application The application to be checked.
     * @param fieldValues {@link List list} of {@link FieldValue field values}
     *            to validate.
     * @param checkRequired <code>true</code> if required fields are
     *            to be checked.
     * @throws ImagingException A field value does not conform to the
     *             field definitions in the application.
     */
    public void validateFieldValues(Application application, List<Document.FieldValue> fieldValues, boolean checkRequired) throws ImagingException, ValidationException
    {
        // The context carries checkRequired and the application. Validator.validate then applies
        // FieldValuesValidator to the whole list with that context.
        FieldValuesValidator.Context context = new FieldValuesValidator.Context(checkRequired, application);
        Validator.validate(fieldValues, context, FieldValuesValidator.class);
    }

    /**
     * Verifies that the filename is non-null and non-empty.
     * 
     * @param fileName {@link String filename} to be validated
     * @throws ImagingException the provided filename is null or empty
     */
    public void validateFileName(String fileName) throws ImagingException
    {
        // Names made only of whitespace count as empty.
        if( fileName == null || fileName.trim().length() < 1 )
            throw new ImagingException(SessionContext.getUserLocale(), "TCM-02016");

        // Also make sure we have a period following some valid characters
        String[] fileNameParts = fileName.split("\\.");
        // split drops trailing empty parts, so "scan." gives one part and is rejected, while
        // "a.pdf" gives two. ".pdf" also passes, because it splits into an empty part and "pdf".
        if( fileNameParts.length < 2 )
            throw new ImagingException(SessionContext.getUserLocale(), "TCM-02016");

        // Either separator is refused, so the name cannot carry a path such as "dir/a.pdf".
        if( fileName.contains("\\") || fileName.contains("/") )
            throw new ImagingException(SessionContext.getUserLocale(), "TCM-02016");
    }

    /**
     * Verifies that the applicationID is non-null and has either an id or a name.
     * 
     * @param applicationId {@link NameId application id} to be validated
     * @throws ImagingException the provided application id is null or empty
     */
    public void validateApplicationId(NameId applicationId) throws ImagingException
    {
        // Passes when the id is at least 1 or the name is non-empty. For example, id 0 with name
        // "Invoices" passes, while id 0 with an empty name fails.
        if( applicationId == null || (!(applicationId.getId() >= 1) && (applicationId.getName() == null || applicationId.getName().length() == 0)))
            throw new ImagingException(SessionContext.getUserLocale(), "TCM-01025");
    }

    /**
     * Runs through the list of field values and if any have an ID of
     * zero or less, tries to look the field ID up by name
     * 
     * @param fieldValues field values to be checked
     * @param application application to check for fields in
     */
    public void verifyFieldValueIds(List<Document.FieldValue> fieldValues, Application application)
    {
        // Changes the FieldValue objects in place; the list itself is not altered. Values whose id
        // is already positive are left untouched.
        for( Document.FieldValue fieldValue : fieldValues )
        {
            if( fieldValue.getId() <= 0 )
            {
                // Names match case-insensitively and the first matching definition wins. If none
                // matches, the value keeps its old id of zero or less.
                for( Application.FieldDefinition fieldDef : application.getFieldDefinitions() )
                {
                    // No id, but had name, see if field definition matches name and set id
                    // Note: there could theoretically be more than 1 field with same name, so we use first field found here
                    if( fieldValue.getName() != null && fieldValue.getName().equalsIgnoreCase(fieldDef.getName()) )
                    {
                        fieldValue.setId(fieldDef.getId());
                        break;
                    }
                }
            }
        }
    }

    /**
     * Safely checks to see if the provided document contains a
     * non-null DocumentPermissions section.
     * 
     * @param document The document to be tested.
     * @return <code>true</code> if the document contains a permissions
     *         section.
     * 
     */
    private boolean hasPermissionsSection(Document document)
    {
        // The short-circuit keeps getPermissions from being called on null.
        return (document != null && document.getPermissions() != null);
    }
}
