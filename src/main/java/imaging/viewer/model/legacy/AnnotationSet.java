package imaging.viewer.model.legacy;

import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 *
 *         Series of annotation objects
 *         Annotation ids must be unique within the set
 *         Hidden redaction annotations are not allowed
 */
@XmlRootElement(name="AnnotationSet")
@XmlAccessorType(XmlAccessType.FIELD)
public class AnnotationSet implements Serializable {
    private static final long serialVersionUID = 1L;

    @XmlTransient
    protected boolean dirty = false;

    protected Integer version;

    @XmlElementRef
    protected List<ImagingBaseAnnot> annotationList;

    /**
     * Default constructor
     */
    public AnnotationSet() {
        this.version = 1;
    }


    /**
     * Constructor allows for setting the annotation list
     * @param newAnnotationList
     * @throws ServiceException
     */
    private AnnotationSet(final List<ImagingBaseAnnot> newAnnotationList) throws ServiceException {
        setAnnotationList(newAnnotationList);

        this.version = 1;


    }

    public void validate() throws ServiceException {

        if (null == this.annotationList) return;

        for (ImagingBaseAnnot annot : this.annotationList) {
            if (annot instanceof ImagingGuiAnnot) {
                ImagingGuiAnnot guiAnnot = (ImagingGuiAnnot) annot;
                try {
                    guiAnnot.validate();
                } catch (Exception e) {
                    throw new ServiceException(e);
                }
            }
        }
    }



    /**
     * Add a single new annotation.  Rotation annotations with a zero
     * rotation stop are not added
     * @param newAnnotation
     * @throws ServiceException
     */
    private void addNewAnnotation(final ImagingBaseAnnot newAnnotation) throws ServiceException {
        try {
            newAnnotation.validate();
        } catch (Exception e) {
            throw new ServiceException(e);
        }

        List<ImagingBaseAnnot> annotList = getAnnotationList();

        if (null != findAnnotation(annotList, newAnnotation.getUniqueId())) {
            String errMsg = LocaleUtils.encodeMessage("csErrorDuplicateAnnotID", null);
            throw new ServiceException(errMsg);
        }

        if (newAnnotation instanceof RotationAnnot) {
            if (false == updateRotation((RotationAnnot) newAnnotation))
                return;
        }

        countAnnotType(newAnnotation);

        getAnnotationList().add(newAnnotation);
        this.dirty = true;
    }

    private void countAnnotType(ImagingBaseAnnot annot) throws ServiceException {
        if (annot instanceof ImagingGuiAnnot) {
            ImagingGuiAnnot guiAnnot = (ImagingGuiAnnot) annot;

            // A redaction may not be hidden
            if ("HIDDEN".equals(guiAnnot.getSecuritySetting())
                    && ImagingBaseAnnot.AnnotationType.REDACT == annot.getAnnnotType()) {
                String errMsg = LocaleUtils.encodeMessage("csErrorInvalidAnnotList", null);
                throw new ServiceException(errMsg);
            }
        }



    }

    /**
     * Hide the annotations based on user security
     * @param hasStandardPermission -- True if user has STANDARD permission
     * @param hasRestrictedPermission -- True if user has RESTRICTED permission
     * @param hasHiddenPermission -- True if user has HIDDEN permission
     */
    public void setUserSecurity(final boolean hasStandardPermission, final boolean hasRestrictedPermission, final boolean hasHiddenPermission) {

        if (false == hasHiddenPermission) {
            extractHiddenAnnotations();
        }

        for (ImagingBaseAnnot annot : getAnnotationList()) {
            if (annot instanceof ImagingGuiAnnot) {
                ImagingGuiAnnot guiAnnot = (ImagingGuiAnnot) annot;
// Add permission checks for STANDARD and RESTRICTED annots here
                String securitySetting = guiAnnot.getSecuritySetting();
                if (null == securitySetting)
                    securitySetting = "STANDARD";

                if (securitySetting.contains("RESTRICTED") && !hasRestrictedPermission) {
                    // TODO Hide or destroy.  For now?
                }

                if (securitySetting.contains("STANDARD") && !hasStandardPermission) {
                    // TODO Hide or destroy.  For now?
                }
            }
        }




    }

    /**
     * Number of annotations in this set
     * @return
     */
    public int getCount() {
        return getAnnotationList().size();
    }

    /**
     * Sets the annotation list
     * @param newAnnotationList
     */
    public void setAnnotationList(List<ImagingBaseAnnot> newAnnotationList) throws ServiceException {
        if (null == newAnnotationList) {
            String errMsg = LocaleUtils.encodeMessage("csErrorInvalidAnnotList", null);
            throw new ServiceException(errMsg);
        }

        if (null != getAnnotationList())
            getAnnotationList().clear();

        // Validate and add each annotation of the new list
        for (ImagingBaseAnnot annot : newAnnotationList) {
            addNewAnnotation(annot);
        }

        this.dirty = true;
    }

    /**
     * Returns the list of annotations
     * @return
     */
    public List<ImagingBaseAnnot> getAnnotationList() {
        if (null == this.annotationList)
            this.annotationList = new ArrayList<ImagingBaseAnnot>();

        return this.annotationList;
    }

    /**
     * Adds a new annotation to the set
     * @param newAnnotation
     */
    public void addAnnotation(ImagingBaseAnnot newAnnotation) throws ServiceException {

        if (null == newAnnotation) {
            String errMsg = LocaleUtils.encodeMessage("csErrorInvalidAnnotObject", null);
            throw new ServiceException(errMsg);
        }

        addNewAnnotation(newAnnotation);
    }

    /**
     * Update rotation settings
     * @param newAnnotation
     * @return true if this set still needs the rotation annoatation added
     */
    private boolean updateRotation(RotationAnnot newAnnotation) {
        // TODO Not sure how to handle specific pages here

        if (RotationAnnot.PageRotationStops.Zero == newAnnotation.getRotationStop()) {
            return false;
        }

        return true;
    }

    /**
     * Find the specified annotation in the given list
     * @param searchList
     * @param annotId
     * @return
     */
    private ImagingBaseAnnot findAnnotation(final List<ImagingBaseAnnot> searchList, final String annotId) throws ServiceException {

        if (null == searchList) {
            String errMsg = LocaleUtils.encodeMessage("csErrorInvalidAnnotList", null);
            throw new ServiceException(errMsg);
        }

        if (null == annotId || annotId.isEmpty()) {
            String errMsg = LocaleUtils.encodeMessage("csErrorInvalidAnnotID", null);
            throw new ServiceException(errMsg);
        }

        ImagingBaseAnnot targetAnnot = null;

        for (ImagingBaseAnnot annot : searchList) {
            if (annotId.equalsIgnoreCase(annot.getUniqueId())) {
                targetAnnot = annot;
                break;
            }
        }

        return targetAnnot;
    }

    /**
     * Retrieve the annotation being requested
     * @param annotationId
     * @return
     */
    public ImagingBaseAnnot getAnnotation(String annotationId) throws ServiceException {

        if (null == annotationId || annotationId.isEmpty()) {
            String errMsg = LocaleUtils.encodeMessage("csErrorInvalidAnnotID", null);
            throw new ServiceException(errMsg);
        }

        ImagingBaseAnnot annot = findAnnotation(getAnnotationList(), annotationId);

        return annot;
    }

    /**
     * Remove a single annotation
     * @param annotationId
     */
    public void deleteAnnotation (String annotationId) throws ServiceException {

        if (null == annotationId || annotationId.isEmpty()) {
            String errMsg = LocaleUtils.encodeMessage("csErrorInvalidAnnotID", null);
            throw new ServiceException(errMsg);
        }

        ImagingBaseAnnot annot = findAnnotation(getAnnotationList(), annotationId);

        if(null == annot) {
            String errMsg = LocaleUtils.encodeMessage("csErrorInvalidAnnotID", null);
            throw new ServiceException(errMsg);
        }

        removeAnnotation(annot);
    }

    /**
     * Remove this annotation from the list and mark the set dirty
     * @param annot
     */
    private void removeAnnotation(final ImagingBaseAnnot annot) {
            getAnnotationList().remove(annot);
            this.dirty = true;
    }

    /**
     * Add/Replace set of annotations to a page
     * Existing annotations on the specified page
     * will be replaced
     * @param additions annotations for this page
     */
    public void replacePageAnnotations(AnnotationSet additions, int pageNo) throws ServiceException {

        if (null == additions)
            return;

        // Verify all additions are on the same page
        for (ImagingBaseAnnot testAnnot : additions.getAnnotationList()) {
            int annotPageNo = testAnnot.getPageNumber();
            if (pageNo != annotPageNo) {
                String errMsg = LocaleUtils.encodeMessage("csErrorAnnotErrorReplacing", null);
                throw new ServiceException(errMsg);
            }
        }

        // Remove existing annotations for this page
        extractAnnotationsForPage(pageNo);
        mergeAnnotationList(additions.getAnnotationList());
    }

    /**
     * Allows users to merge additional annotations into this set
     * @param additions
     * @throws ServiceException
     */
    public void mergeAnnotations(AnnotationSet additions) throws ServiceException {

        if (null == additions)
            return;

        mergeAnnotationList(additions.getAnnotationList());
    }

    /**
     * Allows users to merge additional annotations into this set
     * @param newList
     * @throws ServiceException
     */
    public void mergeAnnotationList(List<ImagingBaseAnnot> newList) throws ServiceException {

        if (null == newList)
            return;

        if (newList == getAnnotationList()) {
            String errMsg = LocaleUtils.encodeMessage("csErrorDuplicateAnnotList", null);
            throw new ServiceException(errMsg);
        }

        for (ImagingBaseAnnot annot : newList) {
            ImagingBaseAnnot existingAnnot = findAnnotation(getAnnotationList(), annot.getUniqueId());
            if (null != existingAnnot) {
                String errMsg = LocaleUtils.encodeMessage("csErrorDuplicateAnnotID", null);
                throw new ServiceException(errMsg);
            }

            addNewAnnotation(annot);
        }
    }

    //removes all the restricted annotations from the list and returns the same

/**
     * Remove all Restricted annotations from the annotation list and return
     * the removed  annotations
     * @return - list of removed annotations
     */
    public List<ImagingBaseAnnot> extractRestrictedAnnotations() {

        List<ImagingBaseAnnot> lockedList = new ArrayList<ImagingBaseAnnot>();
        List<ImagingBaseAnnot> currentList = getAnnotationList();

        for (ImagingBaseAnnot annot : currentList) {
            if (annot instanceof ImagingGuiAnnot) {
                ImagingGuiAnnot guiAnnot = (ImagingGuiAnnot) annot;
                String customSecurity = guiAnnot.getSecuritySetting();
                if (null != customSecurity && customSecurity.contains("RESTRICTED"))
                    lockedList.add(annot);
            }
        }

        for (ImagingBaseAnnot annot : lockedList) {
            removeAnnotation(annot);
        }

        return lockedList;
    }


    //removes all the hidden annotations from the list and returns the same

/**
     * Removes all Hidden annotations from the list and returns the same
     * @return
     */
    public List<ImagingBaseAnnot> extractHiddenAnnotations() {

            List<ImagingBaseAnnot> hiddenList = new ArrayList<ImagingBaseAnnot>();

            List<ImagingBaseAnnot> currentList = getAnnotationList();

            for (ImagingBaseAnnot annot : currentList) {
                    if (annot instanceof ImagingGuiAnnot) {
                            ImagingGuiAnnot guiAnnot = (ImagingGuiAnnot)annot;
                            String securitySetting = guiAnnot.getSecuritySetting();
                            if(null != securitySetting && securitySetting.contains("HIDDEN"))
                                hiddenList.add(annot);
                    }
            }

            for (ImagingBaseAnnot annot : hiddenList) {
                    removeAnnotation(annot);
            }

        return hiddenList;
    }

    //removes all the standard annotations from the list and returns the same

/**
     * Remove all Standard annotations from the annotation list and return
     * @return
     */
    public List<ImagingBaseAnnot> extractStandardAnnotations() {

        List<ImagingBaseAnnot> standardList = new ArrayList<ImagingBaseAnnot>();
        List<ImagingBaseAnnot> currentList = getAnnotationList();

        for (ImagingBaseAnnot annot : currentList) {
            if (annot instanceof ImagingGuiAnnot) {
                ImagingGuiAnnot guiAnnot = (ImagingGuiAnnot) annot;
                String customSecurity = guiAnnot.getSecuritySetting();
                if (null == customSecurity || customSecurity.contains("STANDARD"))
                    standardList.add(annot);
            }
        }

        for (ImagingBaseAnnot annot : standardList) {
            removeAnnotation(annot);
        }

        return standardList;
    }

    //removes all the rotation annotations from the list and returns the same

/**
     * Remove all rotation annotations from the annotation list
     * @return
     */
    public List<ImagingBaseAnnot> extractRotationAnnotations() {
        List<ImagingBaseAnnot> rotationList = new ArrayList<ImagingBaseAnnot>();
        List<ImagingBaseAnnot> currentList = getAnnotationList();

        for (ImagingBaseAnnot annot : currentList) {
            if (annot instanceof RotationAnnot)

                rotationList.add(annot);
        }


        for (ImagingBaseAnnot annot : rotationList) {
            removeAnnotation(annot);
        }

        return rotationList;
    }


    public AnnotationSet extractAnnotationsForPage(final int pageNumber) throws ServiceException {
        AnnotationSet pageList = new AnnotationSet();

        for (ImagingBaseAnnot annot : getAnnotationList()) {
            int annotPage = annot.getPageNumber();
            if (pageNumber == annotPage)
                pageList.addAnnotation(annot);


        }

        for (ImagingBaseAnnot annot : pageList.getAnnotationList())
            removeAnnotation(annot);


        return pageList;
    }


    /**
     * Remove all the read only annotations from the
     * list
     */
    public void deleteReadOnlyAnnotations() {
        List<ImagingBaseAnnot> readOnlyList = new ArrayList<ImagingBaseAnnot>();
        List<ImagingBaseAnnot> currentList = getAnnotationList();

        for (ImagingBaseAnnot annot : currentList) {
            if (annot instanceof ImagingGuiAnnot
                    && (((ImagingGuiAnnot) annot).isReadOnly())) {
                readOnlyList.add(annot);
            }
        }

        for (ImagingBaseAnnot annot : readOnlyList) {
            removeAnnotation(annot);
        }
    }


    /**
     * Delete all annotations for the specified page
     * @param pageNumber
     */
    public void deleteAnnotationsForPage(int pageNumber) throws ServiceException {

        List<ImagingBaseAnnot> currentList = getAnnotationList();
        List<ImagingBaseAnnot> updatedList = null;

        for (ImagingBaseAnnot annot : currentList) {
            if(pageNumber != annot.getPageNumber()) {
                if(null == updatedList)
                    updatedList = new ArrayList<ImagingBaseAnnot>();

                updatedList.add(annot);
            }
        }

        // Do it this way so we'll re-validate list as we go
        if (null != updatedList)
            setAnnotationList(updatedList);
        else if (!currentList.isEmpty())
            setAnnotationList(new ArrayList<ImagingBaseAnnot>());
    }


    /**
     * Change annotations from one page number
     * to another
     * @param origPageNumber
     * @param newPageNumber
     */
    public void moveAnnotationsForPage(int origPageNumber, int newPageNumber) throws ServiceException {

        List<ImagingBaseAnnot> updatedList = new ArrayList<ImagingBaseAnnot>();

        for(ImagingBaseAnnot annot : getAnnotationList() ) {
            if(origPageNumber == annot.getPageNumber()) {
                annot.setPageNumber(newPageNumber);
                updatedList.add(annot);
            }
            else {
                updatedList.add(annot);
            }
        }

        setAnnotationList(updatedList);
    }

    public void shiftAnnotationsForInsert (int docPageCount, int startingPage, int countPagesInserted) throws ServiceException
    {
        // This equation avoids page duplications
        for (int pageNo = docPageCount; pageNo >= startingPage; pageNo--) {
            moveAnnotationsForPage(pageNo, pageNo + countPagesInserted);
        }
    }



    /**
     * Returns only the annotations for a given page
     * @param pageNumber
     * @return
     */
    public AnnotationSet getAnnotationsForPage(final int pageNumber) throws ServiceException {
        AnnotationSet pageList = new AnnotationSet();
        List<ImagingBaseAnnot> currentList = getAnnotationList();

        for (ImagingBaseAnnot annot : currentList) {
            int annotPage = annot.getPageNumber();
            if (pageNumber == annotPage)
                pageList.addAnnotation(annot);
        }

        return pageList;
    }

   /**
     * For only the annotations for a given page set
     * @param pageSet
     * @return
     */
    public AnnotationSet getAnnotationsForPageSet(final Set<Integer> pageSet) throws ServiceException {
        AnnotationSet pageList = new AnnotationSet();

        for (ImagingBaseAnnot annot : getAnnotationList()) {
            int annotPage = annot.getPageNumber();

            if (pageSet.contains(annotPage))
                pageList.addAnnotation(annot);
        }

        return pageList;
    }

    /**
     * Check if the list contains restricted annotations
     * @return true if contains restricted annotations
     */
    public boolean containsRestricted() {
        for (ImagingBaseAnnot annot : getAnnotationList()) {
            if (annot instanceof ImagingGuiAnnot) {
                ImagingGuiAnnot guiAnnot = (ImagingGuiAnnot) annot;
                if("RESTRICTED".equals(guiAnnot.getSecuritySetting()))
                    return true;
            }
        }

        return false;
    }

    /**
     * Check if the list contains hidden annotations
     * @return true if contains hidden annotations
     */
    public boolean containsHidden() {
        for (ImagingBaseAnnot annot : getAnnotationList()) {
            if (annot instanceof ImagingGuiAnnot) {
                ImagingGuiAnnot guiAnnot = (ImagingGuiAnnot) annot;
                if("HIDDEN".equals(guiAnnot.getSecuritySetting()))
                    return true;
            }
        }

        return false;
    }

    public boolean containsStandard() {
        for (ImagingBaseAnnot annot : getAnnotationList()) {
            if (annot instanceof ImagingGuiAnnot) {
                ImagingGuiAnnot guiAnnot = (ImagingGuiAnnot) annot;
                if("STANDARD".equals(guiAnnot.getSecuritySetting()))
                    return true;
            }
        }

        return false;
    }


    /**
     * Set dirty flag manually, which will then need cleared by user
     * @param newDirtyValue
     */
    public void setDirty(boolean newDirtyValue) {
        this.dirty = newDirtyValue;
    }

    public boolean isDirty() {
        return this.dirty;
    }

    public boolean isRedacted() {
        for (ImagingBaseAnnot annot : getAnnotationList()) {
            if (annot instanceof RedactAnnot)
                return true;
        }

        return false;
    }

    /**
     * Sets the version of this annotation set
     * @param version
     */
    public void setVersion(Integer version) {
        this.version = version;
    }

    public Integer getVersion() {
        return this.version;
    }

    @Override
    public boolean equals(Object other) {
        boolean same = false;

        if(other instanceof AnnotationSet) {
            AnnotationSet otherSet = (AnnotationSet) other;
            if(null == this.annotationList && null == otherSet.annotationList) {
                same = true;
            }
            else if(null != this.annotationList && null != otherSet.annotationList){
                if(this.annotationList.size() == otherSet.annotationList.size()) {
                    same = true;
                    for(int i=0; same && i<this.annotationList.size(); i++) {
                        ImagingBaseAnnot thisOne = this.annotationList.get(i);
                        ImagingBaseAnnot thatOne = otherSet.annotationList.get(i);
                        same = thisOne.equals(thatOne);
                    }
                }
            }

            if(same) {
                if(isRedacted() != otherSet.isRedacted()
                    || containsHidden() != otherSet.containsHidden()
                    || containsRestricted() != otherSet.containsRestricted()
                    || containsStandard() != otherSet.containsStandard()) {
                    same = false;
                }
            }
        }

        return same;
    }

    @Override
    public int hashCode() {
        return (null == this.annotationList) ? 0 : this.annotationList.size();
    }

    public static Object idcVersionInfo(Object arg) {
        return "releaseInfo=dev,releaseRevision=$Rev: 151304 $";
    }

}
