/*
 * Read-only views over the property map inherited from AbstractItem. Each getter looks up one
 * fixed key and casts the stored value to the type it returns, so an unset key gives null.
 * AssetBasketItem describes an asset and holds its revisions, each AssetRevision holds its
 * renditions, and Rendition derives a display name and type tests from its flag and content
 * category. Each class hands AbstractItem its own primary key value: the asset name, the
 * revision's DID, or the rendition label.
 */
package oracle.wcc.adf.model;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;

/**
 * Domain class for container asset basket items.
 *
 */
public class AssetBasketItem extends AbstractItem {
    /**
     * Property name for the primary key attribute of this object.
     *
     * <p>Provided only for use from within the <code>getProperty()</code> method.
     */
    public static final String PROPERTY_DDOCNAME = "dDocName_cb";

    /**
     * Property name for the original name attribute of this object.
     *
     * <p>Provided only for use from within the <code>getProperty()</code> method.
     */
    public static final String PROPERTY_DORIGINALNAME = "dOriginalName_cb";

    /**
     * Property name for the revisions attribute of this object.
     *
     * <p>Provided only for use from within the <code>getProperty()</code> method.
     */
    public static final String PROPERTY_REVISIONS = "revisions";

    /**
     * Property name for the new revision exists attribute of this object.
     *
     * <p>Provided only for use from within the <code>getProperty()</code> method.
     */
    public static final String PROPERTY_NEWREV_EXISTS = "newRevision";


    /**
     * Returns the Doc Name for this item.
     *
     * @return The Doc Name, or null if the value is not set.
     *
     * @see #PROPERTY_DDOCNAME
     */
    public String getDDocName() {
        // A value stored under this key with another type throws ClassCastException here, not when
        // the properties are set.
        return (String)getProperties().get(PROPERTY_DDOCNAME);
    }

    /**
     * Returns the Original Name for this item.
     *
     * @return The Original Name, or null if the value is not set.
     *
     * @see #PROPERTY_DORIGINALNAME
     */
    public String getDOriginalName() {
        return (String)getProperties().get(PROPERTY_DORIGINALNAME);
    }

    /**
     * Gets the list of all revisions for this asset
     *
     * @return The array of asset revisions
     *
     * @see #PROPERTY_REVISIONS
     */
    public ArrayList<AssetRevision> getRevisions() {
        // The cast is unchecked: element types are not verified here, so a wrong element only
        // fails when it is used as an AssetRevision.
        return (ArrayList<AssetRevision>)getProperties().get(PROPERTY_REVISIONS);
    }

    /**
     * @return Returns true if a new revision was detected
     *
     * @see #PROPERTY_NEWREV_EXISTS
     */
    public Boolean getNewRevisionExists() {
        // The value is a boxed Boolean, so it is null, not false, when the flag was never set, and
        // unboxing it directly would then throw.
        return (Boolean)getProperties().get(PROPERTY_NEWREV_EXISTS);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Serializable getPrimaryKeyValue() {
        // The asset name is the key, so two items with the same name share a primary key value
        // whatever their other properties are.
        return getDDocName();
    }

    /**
     * One revision of the asset. Instances sit in the list from getRevisions and carry their own
     * renditions.
     */
    public static class AssetRevision extends AbstractItem {
        /**
         * Property name for the DID attribute of this object.
         *
         * <p>Provided only for use from within the <code>getProperty()</code> method.
         */
        public static final String PROPERTY_DID = "dID_cb";

        /**
         * Property name for the Doc Title attribute of this object.
         *
         * <p>Provided only for use from within the <code>getProperty()</code> method.
         */
        public static final String PROPERTY_DDOCTITLE = "dDocTitle_cb";

        /**
         * Property name for the RevLabel attribute of this object.
         *
         * <p>Provided only for use from within the <code>getProperty()</code> method.
         */
        public static final String PROPERTY_DREVLABEL = "dRevLabel_cb";

        /**
         * Property name for the Rendition1 attribute of this object.
         *
         * <p>Provided only for use from within the <code>getProperty()</code> method.
         */
        public static final String PROPERTY_DRENDITION1 = "dRendition1_cb";

        /**
         * Property name for the Rendition2 attribute of this object.
         *
         * <p>Provided only for use from within the <code>getProperty()</code> method.
         */
        public static final String PROPERTY_DRENDITION2 = "dRendition2_cb";

        /**
         * Property name for the revision id attribute of this object.
         *
         * <p>Provided only for use from within the <code>getProperty()</code> method.
         */
        public static final String PROPERTY_DREVISIONID = "dRevisionID_cb";

        /**
         * Property name for the renditions attribute of this object.
         *
         * <p>Provided only for use from within the <code>getProperty()</code> method.
         */
        public static final String PROPERTY_RENDITIONS = "renditions";

        /**
         * Returns the DID for this revision.
         *
         * @return The DID, or null if the value is not set.
         *
         * @see #PROPERTY_DID
         */
        public BigInteger getDID() {
            // The DID is read as BigInteger while the revision id is read as Long, so each key
            // must be stored with its own type or the cast fails.
            return (BigInteger)getProperties().get(PROPERTY_DID);
        }

        /**
         * Returns the Title for this revision.
         *
         * @return The Title, or null if the value is not set.
         *
         * @see #PROPERTY_DDOCTITLE
         */
        public String getDDocTitle() {
            return (String)getProperties().get(PROPERTY_DDOCTITLE);
        }

        /**
         * Returns the internal revision id for this revision.
         *
         * @return The internal revision id, or null if the value is not set.
         */
        public Long getDRevisionID() {
            return (Long)getProperties().get(PROPERTY_DREVISIONID);
        }

        /**
         * Returns the name of the first rendition for this revision.
         *
         * @return The name of the first rendition, or null if the value is not set.
         *
         * @see #PROPERTY_DRENDITION1
         */
        public String getDRendition1() {
            return (String)getProperties().get(PROPERTY_DRENDITION1);
        }

        /**
         * Returns the name of the second rendition for this revision.
         *
         * @return The name of the second rendition, or null if the value is not set.
         *
         * @see #PROPERTY_DRENDITION2
         */
        public String getDRendition2() {
            return (String)getProperties().get(PROPERTY_DRENDITION2);
        }

        /**
         * Returns the label for this revision.
         *
         * @return The label, or null if the value is not set.
         *
         * @see #PROPERTY_DREVLABEL
         */
        public String getDRevLabel() {
            return (String)getProperties().get(PROPERTY_DREVLABEL);
        }

        /**
         * Returns the renditions for this revision.
         *
         * @return The renditions, or null if the value is not set.
         *
         * @see #PROPERTY_RENDITIONS
         */
        public ArrayList<Rendition> getRenditions() {
            // This cast is unchecked in the same way as getRevisions, and its elements are
            // expected to be Rendition objects.
            return (ArrayList<Rendition>)getProperties().get(PROPERTY_RENDITIONS);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected Serializable getPrimaryKeyValue() {
            // Revisions are identified by DID, so a revision without a DID has a null primary key
            // value.
            return getDID();
        }
    }

    /**
     * One rendition of a revision. Its flag decides how it is named, and its content category
     * decides whether it counts as video.
     */
    public static class Rendition extends AbstractItem {
        /**
         * Property name for the DID attribute of this object.
         *
         * <p>Provided only for use from within the <code>getProperty()</code> method.
         */
        public static final String PROPERTY_DID = "dID_cb";

        /**
         * Property name for the renFlag attribute of this object.
         *
         * <p>Provided only for use from within the <code>getProperty()</code> method.
         */
        public static final String PROPERTY_RENFLAG = "renFlag_cb";

        /**
         * Property name for the renLabel attribute of this object.
         *
         * <p>Provided only for use from within the <code>getProperty()</code> method.
         */
        public static final String PROPERTY_RENLABEL = "renLabel_cb";

        /**
         * Property name for the renUrl attribute of this object.
         *
         * <p>Provided only for use from within the <code>getProperty()</code> method.
         */
        public static final String PROPERTY_RENURL = "renUrl_cb";

        /**
         * Property name for the contentCategory attribute of this object.
         *
         * <p>Provided only for use from within the <code>getProperty()</code> method.
         */
        public static final String PROPERTY_CONTENTCATEGORY = "contentCategory_cb";

        /**
         * Returns the DID for this rendition.
         *
         * @return The DID, or null if the value is not set.
         *
         * @see #PROPERTY_DID
         */
        public BigInteger getDID() {
            return (BigInteger)getProperties().get(PROPERTY_DID);
        }

        /**
         * Returns the renFlag for this rendition.
         *
         * @return The renFlag, or null if the value is not set.
         *
         * @see #PROPERTY_RENFLAG
         */
        public String getRenFlag() {
            return (String)getProperties().get(PROPERTY_RENFLAG);
        }

        /**
         * Returns the renLabel for this rendition.
         *
         * @return The renLabel, or null if the value is not set.
         *
         * @see #PROPERTY_RENLABEL
         */
        public String getRenLabel() {
            return (String)getProperties().get(PROPERTY_RENLABEL);
        }

        /**
         * Returns the renUrl for this rendition.
         *
         * @return The renUrl, or null if the value is not set.
         *
         * @see #PROPERTY_RENURL
         */
        public String getRenUrl() {
            return (String)getProperties().get(PROPERTY_RENURL);
        }

        /**
         * Returns the contentCategory for this rendition.
         *
         * @return The contentCategory, or null if the value is not set.
         *
         * @see #PROPERTY_CONTENTCATEGORY
         */
        public String getContentCategory() {
            return (String)getProperties().get(PROPERTY_CONTENTCATEGORY);
        }

        /**
         * Returns the name for this rendition.
         *
         * @return "Primary" for the native rendition, "Web" for the web rendition,
         *         otherwise the renLabel.
         *
         * @see #PROPERTY_RENFLAG
         */
        public String getRenditionName() {
            // Every branch overwrites the empty initial value. The result is null when the flag is
            // neither "n" nor "w" and no label is set.
            String renditionName = "";
            // Calling equals on the constant keeps a null flag from throwing, and a null flag
            // falls through to the label.
            if ("n".equals(getRenFlag())) {
                renditionName = "Primary";
            } else if ("w".equals(getRenFlag())) {
                renditionName = "Web";
            } else {
                // Flag "n" gives "Primary" and flag "w" gives "Web". Any other flag, including
                // null, gives the value of getRenLabel().
                renditionName = getRenLabel();
            }

            return renditionName;
        }

        /**
         * Returns whether this rendition is native type
         *
         * @return true if the rendition is native type; otherwise false
         *
         * @see #PROPERTY_RENFLAG
         */
        public boolean isNativeRendition() {
            // This uses the same "n" test as getRenditionName, so a native rendition is always
            // named "Primary".
            return "n".equals(getRenFlag());
        }

        /**
         * Returns whether this rendition is web type
         *
         * @return true if the rendition is web type; otherwise false
         *
         * @see #PROPERTY_RENFLAG
         */
        public boolean isWebRendition() {
            // This uses the same "w" test as getRenditionName, so a web rendition is always named
            // "Web".
            return "w".equals(getRenFlag());
        }

        /**
         * Returns whether this rendition is video type
         *
         * @return true if the rendition is video type; otherwise false
         *
         * @see #PROPERTY_CONTENTCATEGORY
         */
        public boolean isVideoRendition() {
            // The test depends only on the content category, not on the flag, so a native or web
            // rendition can also be a video rendition. The match is exact and case-sensitive.
            return "video".equals(getContentCategory());
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected Serializable getPrimaryKeyValue() {
            // Renditions are keyed by label, not DID. The fixed names from getRenditionName are
            // not used here, so a native or web rendition without a stored renLabel has a null
            // key.
            return getRenLabel();
        }
    }
}
