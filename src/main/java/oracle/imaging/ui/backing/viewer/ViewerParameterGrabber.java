/*
 * Reads the viewer's launch options from context values and turns them into typed values for the
 * viewer flow. Every Boolean option goes through getBooleanParameter: a missing or empty value
 * takes the option's default, "false" in any case or exactly "0" gives false, and anything else
 * gives true. The document id comes from "documentId" if present, otherwise from "docId" when the
 * ADF viewer is the default, and it is remembered in curDocId. The remaining fields are plain
 * settable properties with no defaults.
 */
package oracle.imaging.ui.backing.viewer;

import oracle.imaging.ui.model.ImagingADFBean;

public class ViewerParameterGrabber extends ImagingADFBean {

/**
 * Holds the last id resolved or set. When neither parameter applies, getViewerDocumentId returns
 * this earlier value, which may be null.
 */
public String curDocId = null;
    
        public ViewerParameterGrabber() {
    }
    
    
    public String getViewerDocumentId() {
        
        // A "documentId" parameter means a URL tool call is being handled.
        
        String retdocId = getContextValue("documentId");
        
        if (retdocId != null) {
            curDocId = retdocId;
        } else {
            // Otherwise fall back to the "docId" parameter when the ADF viewer is the default.
            if (isViewerAdfByDefault()) {
                // If the ADF viewer is not the default, curDocId is left unchanged, even when
                // "docId" is present.
                curDocId = getContextValue("docId");
            }
        }
        
        return curDocId;
    }
    
    
    public String getViewerFolderName() {
        
        String folder = getContextValue("folder");
        // Falls back to "default", the same name as ViewerFlowParameters.DEFAULT_FOLDER_NAME, so
        // both resolve the same folder content key.
        if (null==folder ||
            folder.isEmpty()) {
            folder = "default";
        }
        
        return folder;
    }
    
    /**
     * Specifies whether or not tabs are shown:  "false" (any case) and "0" are false,
     * any other value is interpreted as true.  Note null == "true"
     * @return whether tabs are shown
     */
    public Boolean getShowTabs() {
        
        return getBooleanParameter("showTabs", "true");
     
    }
    
    /**
     * Specifies whether or not the footer is shown:  "false" (any case) and "0" are false,
     * any other value is interpreted as true.  Note null == "true"
     * @return whether the footer is shown
     */
    public Boolean getShowFooter() {
        
        return getBooleanParameter("showFooter", "true");
        
    }
    
    /**
     * Specifies whether or not the menu bar is shown:  "false" (any case) and "0" are false,
     * any other value is interpreted as true.  Note null == "true"
     * @return whether the menu bar is shown
     */
    public Boolean getShowMenuBar() {
                
        return getBooleanParameter("showMenuBar", "true");

    }
    
    
    /**
     * These hide options default to false, so they only take effect when a value is given. For
     * example, "yes" or "1" gives true.
     */
    public Boolean getForceHideProperties() {
        
        return getBooleanParameter("forceHideProperties", "false");

    }
    
    public Boolean getForceHideStickyNotes() {
        
        return getBooleanParameter("forceHideStickyNotes", "false");

    }
    
    public Boolean getForceHideHistory() {
        
        return getBooleanParameter("forceHideHistory", "false");

    }

    
    public Boolean getShowCloseWindowMenu() {
        
        // Defaults to true like the tab, footer and menu bar options, so only "false" or "0" turns
        // it off.
        return getBooleanParameter("showCloseWindowMenu", "true");

    }
    
    
    public Boolean getCheckOpenDocuments() {
        
        return getBooleanParameter("checkOpenDocuments", "true");
    }
    

    public boolean getExitFlow() {
        System.out.println("Returnign from viewer task flow");
        return true;
    }  
    
    
    private Boolean getBooleanParameter(String paramName, String defaultValue) {
        
        String param = getContextValue(paramName);
        
        // An empty string is treated like a missing value, so "showTabs=" still takes the default
        // of true.
        if (null==param ||
            param.isEmpty()) {
            param = defaultValue;
        }

            Boolean retVal = true;
            // The "0" check is exact. "0" gives false, but "00" or " 0" gives true, while "FALSE"
            // and "False" both give false.
            if ( (param.compareToIgnoreCase("false") == 0) ||  
                 (param.compareTo("0") == 0) ) {
                retVal = false;
            } 
        
        return retVal;

    }
    
    
    public void setCurDocId(String curDocId) {
        this.curDocId = curDocId;
    }

    
    /**
     * refreshViewer, viewerDocumentName, curDocDid and launchInInlineFrame are public and have no
     * default, so they stay null until set.
     */
    public Boolean refreshViewer;
    public void setRefreshViewer(Boolean refreshViewer) {
        this.refreshViewer = refreshViewer;
    }

    public Boolean getRefreshViewer() {
        return refreshViewer;
    }
    
    public String viewerDocumentName;
    public String getViewerDocumentName() {
        return viewerDocumentName;
    }

    public void setViewerDocumentName(String viewerDocumentName) {
        this.viewerDocumentName = viewerDocumentName;
    }
    public String curDocDid;
    public void setCurDocDid(String curDocDid) {
        this.curDocDid = curDocDid;
    }

    public String getCurDocDid() {
        return curDocDid;
    }
    
    public Boolean launchInInlineFrame;
    public void setLaunchInInlineFrame(Boolean launchInInlineFrame) {
        this.launchInInlineFrame = launchInInlineFrame;
    }

    public Boolean getLaunchInInlineFrame() {
        return launchInInlineFrame;
    }
}
