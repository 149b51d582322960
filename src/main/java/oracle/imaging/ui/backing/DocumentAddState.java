/*
 * Backs a page for adding a document to an imaging application. It builds per-field type, hint,
 * pick list and default value maps from the application's field definitions, all keyed by field
 * name, so the page can bind to them. The constructor must first resolve the application from the
 * appId or appName value and only then fill the defaults. On submit, the edited values are
 * converted back into document field values in field-definition order and sent to the document
 * service with the uploaded file, returning "success" or "error" as the navigation outcome. When a
 * current document is present, its stored values overwrite the defaults and submit updates that
 * document instead of creating one.
 */
package oracle.imaging.ui.backing;

import java.io.InputStream;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;

import oracle.imaging.Application;
import oracle.imaging.ApplicationService;
import oracle.imaging.Document;
import oracle.imaging.FieldType;
import oracle.imaging.ImagingException;
import oracle.imaging.LocalDocumentService;
import oracle.imaging.NameId;
import oracle.imaging.PickList;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.common.logging.LogPoint;
import oracle.imaging.ui.common.InvalidRequestIdParameter;
import oracle.imaging.ui.common.RequestUtils;
import oracle.imaging.ui.model.ImagingADFBean;

import org.apache.myfaces.trinidad.model.UploadedFile;

public class DocumentAddState extends ImagingADFBean
{
    /**
     * The resource bundle for this bean.
     */
    private final ResourceBundle resourceBundle =
        ResourceBundle.getBundle("oracle.imaging.ui.resources.user.UserDocumentStrings",
        FacesContext.getCurrentInstance().getViewRoot().getLocale());


    private String appId;
    private String appName;
    private String errorMessage;

    private Application currentApplication;
    private Document currentDocument;
    private UploadedFile uploadedFile;

    /**
     * Holds either PICKLIST or the name of the field's FieldType; like the three maps below, it is
     * keyed by field name.
     */
    private HashMap<String, String> fieldTypes = new HashMap<String, String>();
    private HashMap<String, String> fieldHints = new HashMap<String, String>();
    private HashMap<String, PickList> fieldPickLists = new HashMap<String, PickList>();
    /**
     * Values bound to the form. They are seeded with defaults and read back by
     * syncBackingBeanToDocumentFields, which only looks up names from the field definitions, so
     * other keys are never sent.
     */
    private HashMap<String, Object> fieldValuesByName = new HashMap<String, Object> ();

    public DocumentAddState() {        
        // Must run first, because initDefaultFieldValues reads the field definitions of
        // currentApplication.
        retrieveCurrentApplication();
        
        initDefaultFieldValues();
        
        //For the document edit page, sync the values for this document to
        //the backing bean so they will show up in the UI
        if (currentDocument != null) {
            syncDocumentFieldsToBackingBean(currentDocument.getFieldValues());
        }
    }

    public void retrieveCurrentApplication()
    {
        LogPoint lp = logger.logEnteringMethod("retrieveCurrentApplication");
        try
        {
            final String appIdParameter = getAppId();
            final String appNameParameter = getAppName();
            // Builds the lookup key from the name and id values, which getAppName and getAppId
            // take from the context when not already set. A null key leaves currentApplication
            // unset.
            final NameId appNameId = RequestUtils.getRequestNameId(
                appNameParameter, appIdParameter);
            // Get the current application
            if (appNameId != null)
            {
                final ApplicationService appService = getApplicationService();
                // Only the name and field-definition sections are requested; the field definitions
                // drive every map built in initDefaultFieldValues.
                currentApplication = 
                        appService.getApplication(appNameId,
                                                  Application.SectionSet.of(Application.SectionFlag.NAME, 
                                                                            Application.SectionFlag.FIELDDEFINITIONS));
            }
        } catch (InvalidRequestIdParameter e)
        {
            // A bad id or name parameter is shown to the user, while any other failure is only
            // logged; in both cases currentApplication keeps its previous value.
            reportErrorInUI(e);
            return;
        }
        catch (Exception e)
        {
            logger.logException(lp, e);
            return;
        }
        finally
        {
            logger.exiting(lp);
        }
    }

    private void initDefaultFieldValues() 
    {
        // Clearing the upload here means resetValues also discards a chosen file.
        uploadedFile = null;
        
        if (currentApplication == null)
        {
            return;
        }

        for (Application.FieldDefinition nextFieldDef : currentApplication.getFieldDefinitions())
        {
          // Retrieve the pickList for the current document
          PickList pickList = nextFieldDef.getPickList();
          // A field with a non-empty pick list is typed PICKLIST whatever its declared type; an
          // empty pick list falls through to the declared type name.
          if (pickList != null && pickList.size() > 0) {
            fieldTypes.put(nextFieldDef.getName(), "PICKLIST");
            fieldPickLists.put(nextFieldDef.getName(), pickList);            
          }
          else
          {
            // Retrieve the right type for each field
            fieldTypes.put(nextFieldDef.getName(), nextFieldDef.getType().name());
          }
          
          // Retrieve the default value, or just set it to 0/blank if there is
          // null.  Also, if there is a hint for this type of field, add it
          Object defaultValue = nextFieldDef.getDefaultValue();
          String hint = "";
          try
          {
              // The hint key is the type name plus a suffix, so a DECIMAL field looks up
              // DECIMAL_FORMAT_HINT. A missing key is logged and leaves the hint as an empty
              // string.
              hint = resourceBundle.getString(nextFieldDef.getType() +
                  "_FORMAT_HINT");
          }
          catch (MissingResourceException ignored)
          {
              ExceptionHandler.logAndIgnoreException(ignored);
          }

          // The switch uses the declared type even for pick-list fields, so their defaults and
          // hints follow that type.
          switch (nextFieldDef.getType())
          {
            // Defaults replace nulls so every field has a value in the map: 0 for NUMBER, 0f for
            // DECIMAL, the current date and time for DATE, and an empty string otherwise.
            case NUMBER:
              if (defaultValue == null)
              {
                defaultValue = 0;
              }
              break;
              
            case DECIMAL:
              if (defaultValue == null)
              {
                defaultValue = 0f;
              }
              // The scale fills the hint's first placeholder; with a hint containing {0} and a
              // scale of 2, the placeholder becomes 2.
              hint = MessageFormat.format(hint, nextFieldDef.getScale());
              break;
              
            case DATE:
              if (defaultValue == null)
              {
                defaultValue = new Date();
              }
              break;

            default:
              if (defaultValue == null)
              {
                defaultValue = "";
              }
              // Other types take the field length instead. MessageFormat groups digits, so a
              // length of 1000 appears as 1,000 in an English default locale.
              hint = MessageFormat.format(hint, nextFieldDef.getLength());
              break;
          }
          // Re-running this method, as resetValues does, puts each field's default value and hint
          // back over any edited ones.
          fieldHints.put(nextFieldDef.getName(), hint);
          fieldValuesByName.put(nextFieldDef.getName(), defaultValue);        
        }        
    }
    
    private void syncDocumentFieldsToBackingBean(List<Document.FieldValue> fieldValues) 
    {
        // Entries with a null name or null value are skipped, so that field keeps its default in
        // the map.
        for (Document.FieldValue nextFieldValue: fieldValues) {
            final String nextFieldName = nextFieldValue.getName();
            if (nextFieldName == null) {
                continue;
            }
            final Object nextValue = nextFieldValue.getValue();
            if (nextValue == null) {
                continue;
            }
            
            fieldValuesByName.put(nextFieldName, nextValue);            
        }                
    }
    
    private List<Document.FieldValue> syncBackingBeanToDocumentFields() 
    {
        ArrayList<Document.FieldValue> newFieldValues = new ArrayList<Document.FieldValue>();        
        // Iterates the field definitions rather than the map, so only defined fields are sent and
        // in definition order; fields whose value is null are left out.
        for (Application.FieldDefinition nextFieldDef : 
            currentApplication.getFieldDefinitions()) 
        {
            final String nextFieldName = nextFieldDef.getName();
            if (nextFieldName == null) {
                continue;
            }
            
            Object nextValue = fieldValuesByName.get(nextFieldName);
            if (nextValue == null) {
                continue;
            }
          
            //Convert string to BigDecimal
            if (nextFieldDef.getType() == FieldType.DECIMAL && nextValue instanceof String) {
                // Text entered for a DECIMAL field is parsed and scaled, so "12.5" with scale 2
                // becomes 12.50. setScale gets no rounding mode, so "12.345" with scale 2 throws
                // ArithmeticException, and non-numeric text throws NumberFormatException.
                // submitDocument turns either into "error".
                nextValue = BigDecimal.valueOf(Double.parseDouble((String)nextValue)).setScale(nextFieldDef.getScale());
            }
            
            newFieldValues.add(new Document.FieldValue(nextFieldName, nextValue));   
        }
        
        return newFieldValues;
    }
    
    public String submitDocument() {
        LogPoint lp = logger.logEnteringMethod("commitTrain");        
        try {
            List<Document.FieldValue> newFieldValues = 
                    syncBackingBeanToDocumentFields();
            
            LocalDocumentService docService = getDocumentService();
          
            // Creating a document requires an uploaded file, because its stream and filename are
            // passed to the service.
            if (currentDocument == null)
            {
                docService.createDocument(uploadedFile.getInputStream(),                                   
                                          uploadedFile.getFilename(),
                                          new NameId(currentApplication.getId()),
                                          newFieldValues, true);
            }
            else
            {
                // An update passes no content and no filename, so only the field values are sent;
                // the id becomes a string by concatenation.
                docService.updateDocument(currentDocument.getId() + "", 
                                          (InputStream)null, (String)null, 
                                          newFieldValues, false);                
            }
            // Reached only after the service call returns, so a failed submit keeps the upload for
            // another try.
            uploadedFile = null;
            return "success";
        } catch (ImagingException ie) {
      
            // Imaging errors are shown to the user, while other exceptions are only logged; both
            // yield the "error" outcome.
            reportErrorInUI(ie);
            return "error";
        } catch (Exception ie) {
            logger.logException(lp, ie);
            return "error";
      
        } finally {
            logger.exiting(lp);
        }
    }
    
    /**
     * Restores the default for every field and drops the uploaded file.
     */
    public void resetValues(ActionEvent ae) {
        initDefaultFieldValues();
    }

    public Application getCurrentApplication()
    {
        return currentApplication;
    }

    public void setCurrentApplication(Application app)
    {
        currentApplication = app;
    }

    public HashMap<String, String> getFieldTypes()
    {
        return fieldTypes;
    }

    public void setFieldTypes(HashMap<String, String> newTypes)
    {
        fieldTypes = newTypes;
    }

    public HashMap<String, Object> getFieldValues()
    {
        return fieldValuesByName;
    }

    public void setFieldValues(HashMap<String, Object> newValues)
    {
        fieldValuesByName = newValues;
    }

    public HashMap<String, String> getFieldHints()
    {
        return fieldHints;
    }

    public void setFieldHints(HashMap<String, String> newHints)
    {
        fieldHints = newHints;
    }

    public HashMap<String, PickList> getFieldPickLists()
    {
        return fieldPickLists;
    }

    public void setFieldPickLists(HashMap<String, PickList> newPickLists)
    {
        fieldPickLists = newPickLists;
    }

    public UploadedFile getDocumentImage()
    {
        return uploadedFile;
    }

    public void setDocumentImage(UploadedFile uploadedFile)
    {
        this.uploadedFile = uploadedFile;
    }

    public boolean getHasError() {
        return errorMessage != null;
    }
    
    public String getErrorMessage() {
        return errorMessage;
    }


    public void setAppId(String newappId)
    {
        this.appId = newappId;
    }

    public String getAppId()
    {
        // Falls back to the context value named appId only when no id has been set, and keeps that
        // value for later calls.
        if (null == appId)
        {
            appId = getContextValue("appId");
        }

        return appId;
    }

    public void setAppName(String newappName)
    {
        this.appName = newappName;
    }

    public String getAppName()
    {
        // Same lazy lookup as getAppId, using the context value named appName.
        if (null == appName)
        {
            appName = getContextValue("appName");
        }

        return appName;
    }
}
