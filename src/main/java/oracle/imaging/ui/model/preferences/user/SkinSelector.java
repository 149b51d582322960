/*
 * String user preference for the UI skin that always resolves to the alta skin. getValue always
 * returns ALTA_SKIN, isReadOnly always reports true, and the value list holds only the alta entry,
 * so overrideSkin and validate accept nothing else. getDefaultValue also checks the system's
 * default color set and, when a configured value is not allowed, rewrites it in the system
 * configuration before returning ALTA_SKIN.
 */
package oracle.imaging.ui.model.preferences.user;

import java.util.ArrayList;
import java.util.List;

import javax.faces.application.FacesMessage;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;
import javax.faces.validator.ValidatorException;
import javax.servlet.http.HttpServletRequest;

import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.common.logging.IpmLogger;
import oracle.imaging.config.IpmSystemConfig;
import oracle.imaging.config.ServerInfo;
import oracle.imaging.ui.model.preferences.userPreference.StringUserPreference;

public class SkinSelector extends StringUserPreference
{
	public SkinSelector()
	{
		super(USER_PREFERENCE_KEY,String.class,ALTA_SKIN);
		String prompt 		= getResourceStrings().getUserCommonString("PREF_PROMPT_UI_SKIN");			
		String section 		= getResourceStrings().getUserCommonString("PREF_SECTION_USER_INFO");		
		String icon 		= "/Images/user_ena.png";				
		initialize(section,prompt,icon,Boolean.TRUE);       
	}

    @Override
    protected String getDefaultValue()
	{
        // default to alta as skin for IPM.
        String strDefaultValue = null;
        
        // Holds the raw configured value so the write-back below runs only when a value was
        // actually configured, not when the config returned null.
        String originalValue = null;
		try
		{
            IpmSystemConfig config = new IpmSystemConfig();			
            strDefaultValue = config.getDefaultColorSet();
            originalValue = strDefaultValue;
            if (strDefaultValue != null) {
              // The ".desktop" suffix is removed only for the check, so "skyros-v1.desktop" passes
              // as "skyros-v1" while strDefaultValue keeps the suffix.
              String checkValue = strDefaultValue.replace(".desktop", "");
              if (!ALLOWED_SKIN_NAMES.contains(checkValue)) {
                  strDefaultValue = null;
              }
            }
		}
		catch (Exception e)		{
            ExceptionHandler.logAndIgnoreException(e);
            strDefaultValue = null;
        }
		 // A current FacesContext holding a servlet request is required here. In Fusion apps mode
		 // a request URL containing "Viewer.jspx" forces ALTA_SKIN, which also skips the
		 // write-back.
		 FacesContext facesContext = FacesContext.getCurrentInstance();
		 ExternalContext ec = facesContext.getExternalContext();
		 HttpServletRequest request = (HttpServletRequest)ec.getRequest(); 
		 StringBuffer url = request.getRequestURL();
         if (ServerInfo.isFusionAppsMode() && url.indexOf("Viewer.jspx")>0) {
            strDefaultValue = ALTA_SKIN;
         }
         // For example, a configured "foo" fails the allowed-name check and becomes null. It is
         // then replaced with "blafplus-rich", and because originalValue is "foo", that
         // replacement is saved to the system configuration and logged. A failure while saving is
         // logged and ignored.
         if (strDefaultValue == null || strDefaultValue.compareTo("") == 0) {
            // Override the value because it is invalid
            strDefaultValue = "blafplus-rich";
            try {
                if (originalValue != null) {
                    IpmSystemConfig config = new IpmSystemConfig();
                    config.setDefaultColorSet(strDefaultValue);
                    String message = "The configuration value " + originalValue +
                        " is not a valid value for the DefaultColorSet. It has been changed to " + strDefaultValue +  ".";
                    IpmLogger logger = IpmLogger.getUILogger(this);
                    logger.fine(message);
                }
            }
            catch (Exception ex) {
                ExceptionHandler.logAndIgnoreException(ex);
            }
         }
		// always use the alta skin
		strDefaultValue = ALTA_SKIN;
		// Whatever the steps above decided, the result is ALTA_SKIN. Their only lasting effect is
		// the configuration write-back.
		return strDefaultValue;

	}	
	public List<SelectItem> getValueList()
    {
		// The list is built once on first use and cached in possibleValues, holding one item with
		// value "alta-v1" and label "alta".
		if (possibleValues == null)
        {
			possibleValues = new ArrayList();
			SelectItem selItem;

            selItem = new SelectItem(ALTA_SKIN,ALTA_SKIN_FAMILY);
            possibleValues.add(selItem);

        }
		return possibleValues;
       }
	public void overrideSkin(String newSkinName)
	{
		boolean success = false;
		// The value is set only when newSkinName equals a list value. A null or unknown name
		// leaves the preference unchanged and is logged at finest level.
		if (newSkinName != null)
		{
			for (SelectItem item:getValueList())
			{
				if (newSkinName.equals(item.getValue()))
				{
					success = true;
					break;
				}
			}
			if (success)
			{
				setValue(newSkinName);
			}
		}
		if (!success)
			logger.finest("Skin name ["+newSkinName+"] not found.  Not used.");
	}

	/**
	 * Returns true only for a non-null value equal to one of the list item values.
	 */
	private boolean isAvailableSkin(String proposedValue)
	{
		if (proposedValue != null)
		{
	       for (SelectItem item:getValueList())
	       {
	           if (proposedValue.equals(item.getValue()))
	        	   return true;
	       }
		}
       return false;
	}

	/**
	 * A null proposedValue, or any value other than a listed one, throws ValidatorException
	 * carrying an "Invalid option" message.
	 */
	public void validate(Object proposedValue) 
    {
		if (proposedValue != null)
		{
	       for (SelectItem item:getValueList())
	       {
	           if (proposedValue.equals(item.getValue()))
	        	   return ;
	       }
		}
        throw new ValidatorException(new FacesMessage("Invalid option "+proposedValue));
    }
    public boolean isReadOnly()
    {
    	return true;
    }

    /**
     * Ignores any stored value, so a value set through overrideSkin is never returned here.
     */
    public String getValue()
    {
    	return ALTA_SKIN;
    }
	static final String USER_PREFERENCE_KEY	= "IMAGINGUI_PREFSEC_VIEWER.IMAGINGUI_PREF_USER_SKIN";
	static final String USE_DEFAULT_SKIN	= "useDefaultSkin";

	List<SelectItem> possibleValues;
    
    /**
     * Names accepted for the configured default color set. ALTA_SKIN is a compile-time constant,
     * so using it in the static block before its declaration still gives "alta-v1".
     */
    private static final List<String> ALLOWED_SKIN_NAMES = new ArrayList<String>();
    static
    {
        ALLOWED_SKIN_NAMES.add("blafplus-medium");
        ALLOWED_SKIN_NAMES.add("blafplus-rich");
        ALLOWED_SKIN_NAMES.add("blafplus");
        ALLOWED_SKIN_NAMES.add("fusion");
        ALLOWED_SKIN_NAMES.add("fusion-11.1.1.3.0");
        ALLOWED_SKIN_NAMES.add("fusion-simple");
        ALLOWED_SKIN_NAMES.add("skyros-v1");
        ALLOWED_SKIN_NAMES.add(SkinSelector.ALTA_SKIN);
    }
    
	static final String ALTA_SKIN = "alta-v1";
	static final String ALTA_SKIN_FAMILY = "alta";
}
