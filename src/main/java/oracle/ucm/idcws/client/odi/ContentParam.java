/*
 * Implements an ODI open tool parameter whose label, help text and flags come either from a
 * resource bundle keyed by its code or from constructor arguments. Besides the plain value that
 * ODI sets, it offers getProcessedValue. That method applies the trim and submit-if-empty flags,
 * so execute in ContentDownload can treat blank input as unset.
 */
package oracle.ucm.idcws.client.odi;

import java.util.ResourceBundle;

import oracle.odi.sdk.opentools.IOpenToolParameter;

/**
 * Content Service Tool - ODI Parameter.
 */
public class ContentParam implements IOpenToolParameter {
    private String mCode;
    private String mName;
    private String mHelp;
    private Object mValue;
    private boolean mMandatory;
    private boolean mTrimValue;
    private boolean mSubmitIfEmpty;

    public ContentParam(String pCode, ResourceBundle pBundle) {
        // All five keys must exist: CONTENT_PARAM_ plus the code, and the same with the _Desc,
        // _Mandatory, _TrimValue and _SubmitIfEmpty suffixes. ResourceBundle.getString throws
        // MissingResourceException instead of returning null.
        String pName = pBundle.getString("CONTENT_PARAM_" + pCode);
        String pHelp = pBundle.getString("CONTENT_PARAM_" + pCode + "_Desc");
        String pMandatory =
            pBundle.getString("CONTENT_PARAM_" + pCode + "_Mandatory");
        String pTrimValue =
            pBundle.getString("CONTENT_PARAM_" + pCode + "_TrimValue");
        String pSubmitIfEmpty =
            pBundle.getString("CONTENT_PARAM_" + pCode + "_SubmitIfEmpty");
        // Store the basic values
        this.mCode = pCode;
        this.mName = pName;
        this.mHelp = pHelp;
        // A flag is true only when the trimmed text is true in any letter case; any other text,
        // such as yes, leaves it false.
        this.mMandatory =
                pMandatory != null && "true".equalsIgnoreCase(pMandatory.trim());
        // Store "TrimValue" and "SubmitIfEmpty" with default values.
        // Trim is off by default
        this.mTrimValue = 
                pTrimValue != null && "true".equalsIgnoreCase(pTrimValue.trim());
        // Submitting empty strings is off by default
        this.mSubmitIfEmpty =
                pSubmitIfEmpty != null && "true".equalsIgnoreCase(pSubmitIfEmpty.trim());
    }

    /**
     * Bundle-free variant. Trimming and empty submission are always off here, so only null counts
     * as unset.
     */
    public ContentParam(String pCode, String pName, String pHelp,
                        boolean pMandatory) {
        this.mCode = pCode;
        this.mName = pName;
        this.mHelp = pHelp;
        this.mMandatory = pMandatory;
        // Trim is off by default
        this.mTrimValue = false;
        // Submitting empty strings is off by default
        this.mSubmitIfEmpty = false;
    }

    /**
     * Get the parameter code.
     *
     * @return The parameter code.
     */
    public String getCode() {
        return mCode;
    }

    /**
     * Set the parameter code.
     */
    public void setCode(String pCode) {
        this.mCode = pCode;
    }

    /**
     * Get the parameter help message.
     *
     * @return The parameter help string.
     */
    public String getHelp() {
        return mHelp;
    }

    /**
     * Set the parameter help message.
     */
    public void setHelp(String pHelp) {
        this.mHelp = pHelp;
    }

    /**
     * Is the parameter mandatory?
     *
     * @return <i>true</i> if the parameter is mandatory.
     */
    public boolean isMandatory() {
        return mMandatory;
    }

    /**
     * Set the parameter as mandatory.
     */
    public void setMandatory(boolean pMandatory) {
        this.mMandatory = pMandatory;
    }

    /**
     * Get the parameter name.
     *
     * @return The parameter name.
     */
    public String getName() {
        return mName;
    }

    /**
     * Set the parameter name.
     */
    public void setName(String pName) {
        this.mName = pName;
    }

    /**
     * Get the current value of the parameter.
     * A null value means that the parameter was not set.
     *
     * @return The value of the parameter. <i>null</i> if not set.
     */
    public Object getValue() {
        return mValue;
    }

    /**
     * Set the value of the parameter.
     */
    public void setValue(Object pValue) {
        this.mValue = pValue;
    }


    public boolean isValueTrimmed() {
        return mTrimValue;
    }

    public boolean isValueSubmittedIfEmpty() {
        return mSubmitIfEmpty;
    }

    public String getProcessedValue() {
        String result = null;
        if (mValue != null) {
            // The value must be a String; any other object set through setValue throws
            // ClassCastException here.
            result = (String)mValue;
            if (isValueTrimmed())
                result = result.trim();
            // Example: with trim on and empty submission off, a value of two spaces trims to an
            // empty string and becomes null. With trim off, the same value has length 2 and is
            // kept.
            if (!isValueSubmittedIfEmpty() && result.length() == 0)
                result = null;
        }
        
        return result;
    }
    /**
     * Returns a fixed release and revision marker and ignores its argument.
     */
    public static Object idcVersionInfo(Object o){return "releaseInfo=dev,releaseRevision=$Rev: 128393 $";}
}
