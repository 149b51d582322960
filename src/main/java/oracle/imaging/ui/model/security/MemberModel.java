/*
 * Holds the rows of a security members table, using each row's unique name as its row key.
 * getMemberIndex finds a row by moving the model's row cursor and then restoring it. addMember,
 * deleteMember and getMemberRowData all locate rows through it; addMember and deleteMember then
 * change the backing List at the row's position in that List. The nested Member class carries the fields that createNewMemberRow turns into a
 * row, which grants every permission to admins and the given defaults to everyone else.
 */
package oracle.imaging.ui.model.security;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.imaging.BasePermissions;
import oracle.imaging.SecurityMember;
import oracle.imaging.common.ExceptionHandler;

import org.apache.myfaces.trinidad.model.SortableModel;

/**
 * <code>MemberModel</code> is the <code>tableModel</code> for the Members table.
 * <p>
 * The underlying <code>wrappedData</code> for the {@link javax.faces.model.DataModel DataModel}
 * is a <code>List</code>, and each element of which is a row which is a <code>Map</code>,
 * where the key is a column name, and the corresponding key value is the cell value for that
 * row column.
 */
public class MemberModel extends SortableModel {

    /** Column key for member unique name */
    public static final String KEY_MEMBER_UNIQUENAME = "member_uniquename";
    /** Column key for member name */
    public static final String KEY_MEMBER_NAME = "member_name";
    /** Column key for member type */
    public static final String KEY_MEMBER_TYPE = "member_type";
    /** Column key for 'Is an admin?' column */
    public static final String KEY_MEMBER_ISADMIN = "member_isadmin";
    
    /** Type name for 'USER' */
    public static final String TYPE_USER = SecurityMember.Type.USER.toString();
    /** Type name for 'GROUP' */
    public static final String TYPE_GROUP = SecurityMember.Type.GROUP.toString();
    /** Type name for 'ROLE' */
    public static final String TYPE_ROLE = SecurityMember.Type.ROLE.toString();

    protected Logger logger = Logger.getLogger(MemberModel.class.getPackage().getName());
    
    
    public MemberModel () {
        // Starts from an empty mutable list so addMember can append rows.
        super(new ArrayList());
    }

    /**
     * Get the row key for the member associated with the current row index.
     */
    @Override
    public Object getRowKey() {
        // Returns null when the cursor is not on a valid row, such as index -1.
        return isRowAvailable() ? ((Map)getRowData()).get(KEY_MEMBER_UNIQUENAME) : null;
    }

    /**
     * Set the row index to the member index associated with the member key.
     */
    @Override
    public void setRowKey(Object key) {
        // An unknown or null key gives -1, which leaves the model on no current row.
        setRowIndex(getMemberIndex(key));
    }

    /**
     * Return the member index associated with the member key.
     * @param rowKey member key.
     * @see #getRowKey
     * @return the row index of the member, or -1 if not found.
     */
    public int getMemberIndex(Object rowKey) {
        if(rowKey == null)
            return -1;
        
        // The scan below moves the shared row cursor, so the caller's position is saved here and
        // restored in the finally block, even when a match returns early.
        int oldIndex = getRowIndex();
        try {
        String memberUniqueName = (String)rowKey;
        // Linear scan from row 0 until no row is available; the first match wins, so duplicate
        // unique names resolve to the lowest index.
        for (int index = 0; isRowAvailable(index); ++index) {
            setRowIndex(index);
            Map rowData = (Map)getRowData();
            // Every row must hold a unique name under this key; a row without one throws
            // NullPointerException, which the catch does not handle.
            if (rowData.get(KEY_MEMBER_UNIQUENAME).equals(memberUniqueName)) {
                return index;
            }
        }
        } catch(ClassCastException e) {
            // the key is not a String or a row is not a Map
            ExceptionHandler.logAndIgnoreException(e);
            // A non-String key or a non-Map row is treated as not found.
            return -1;
        } finally {
            setRowIndex(oldIndex);
        }
        return -1;
    }

    /**
     * Return the position in the given backing list of the row with the given unique name.
     */
    private int getBaseIndex(List list, Object uniqueName) {
        if (uniqueName == null)
            return -1;
        for (int i = 0; i < list.size(); ++i) {
            Object row = list.get(i);
            if (row instanceof Map && uniqueName.equals(((Map)row).get(KEY_MEMBER_UNIQUENAME)))
                return i;
        }
        return -1;
    }

    /**
     * Add a new member row or update an existing member row.
     * @param member
     * @return {@code true} if the member row was added or updated, {@code false} otherwise.
     */
    public boolean addMember(Map member) {
        boolean changed = false;
        // A row without a unique name passes a null key, gets -1 and is therefore appended.
        int existingMemberIdx = getMemberIndex(member.get(KEY_MEMBER_UNIQUENAME));
        Object wrappedData = getWrappedData();
        if(wrappedData != null && wrappedData instanceof List) {
            List wrappedDataList = (List)wrappedData;
            if(existingMemberIdx >= 0)
                existingMemberIdx = getBaseIndex(wrappedDataList, member.get(KEY_MEMBER_UNIQUENAME));
            if(existingMemberIdx < 0) {
                // new member row
                wrappedDataList.add(member);
                changed = true;
            } else {
                // replace existing member row
                if(wrappedDataList.remove(existingMemberIdx) != null) {
                    wrappedDataList.add(existingMemberIdx, member);
                    changed = true;
                }
            }
        } else if (wrappedData != null) {
            logger.log(Level.WARNING, "Method getWrappedData has returned an incompatible type.");
        }
        return changed;
    }

    /**
     * Add a new member row or update an existing member row.
     * @param member
     * @param defaultPermissions Used to set initial permissions on new member rows.
     *        For an addition of a new member row, the existing <code>getWrappedData</code>
     *        rows are not even looked at. The new row is added using the default
     *        permissions provided.
     * @return {@code true} if the member row was added or updated, {@code false} otherwise.
     */
    public boolean addMember(Member member, BasePermissions defaultPermissions) {
        // The fresh row goes through addMember(Map), so an existing row with the same unique name
        // is replaced whole, including its earlier permission values.
        Map memberRow = createNewMemberRow(member, defaultPermissions);
        return addMember(memberRow);
    }
    
    /**
     * Deletes the member row corresponding to the uniqueMemberName.
     * @param memberUniqueName
     * @return {@code true} if the member was deleted, or {@code false} otherwise.
     */
    public boolean deleteMember(String memberUniqueName) {
        boolean changed = false;
        // An unknown name gives -1, so nothing is removed and false is returned.
        int index = getMemberIndex(memberUniqueName);
        if(index > -1) {
            Object wrappedData = getWrappedData();
            if(wrappedData != null && wrappedData instanceof List) {
                if(((List)wrappedData).remove(getBaseIndex((List)wrappedData, memberUniqueName)) != null)
                    changed = true;
            } else if (wrappedData != null) {
                logger.log(Level.WARNING, "Method getWrappedData has returned an incompatible type.");
            }
        }
        return changed;
    }
    
    /**
     * Returns the row data for the member given the member unique name.
     * @param memberUniqueName
     * @return {@code Map} The member row data. If no rows match the given name then
     *                     an empty {@code Map} is returned.
     */
    public Map getMemberRowData(String memberUniqueName) {
        int index = getMemberIndex(memberUniqueName);
        if(index > -1) {
            // The cast requires rows to be HashMaps, as createNewMemberRow builds them; a row
            // added as another Map type throws ClassCastException here.
            Map rowData = (HashMap)getRowData(index);
            return rowData;
        }
        // Collections.emptyMap is immutable, so callers cannot add to the result when the member
        // is absent.
        return Collections.emptyMap();
    }

    /**
     * Returns a representation of a new member in the table, given a Member object.
     * @param member Contains the member unique name, name and type.
     * @param defaultPermissions Contains the initial state of the member's permissions.
     * @return New Map of field name/value.
     */
    private Map createNewMemberRow(Member member, BasePermissions defaultPermissions) {
        // Each row gets the four fixed column keys plus one key per permission, named by the
        // permission's toString.
        Map<String,Object> newRow = new HashMap<String,Object>();
        newRow.put(KEY_MEMBER_UNIQUENAME, member.memberUniqueName);
        newRow.put(KEY_MEMBER_NAME, member.memberName);
        // The type is stored as the enum. A Member from the no-argument constructor has a null
        // type, which makes valueOf throw.
        newRow.put(KEY_MEMBER_TYPE, SecurityMember.Type.valueOf(member.memberType));
        newRow.put(KEY_MEMBER_ISADMIN, member.admin);
        for(BasePermissions.Permission key : defaultPermissions.getKeys()) {
            // Admins get true for every permission whatever the defaults; a default of false for a
            // key stays false for a non-admin but becomes true for an admin.
            newRow.put(key.toString(), (member.admin ? true : defaultPermissions.getPermission(key)));
        }
        return newRow;
    }

    /*
     * The Member class represents a member of a list of members. The member
     * unique name is built from the member type and name by the constructor.
     */
    public static class Member {
        private String memberUniqueName;
        private String memberName;
        private String memberType;
        private boolean admin;

        /**
         * Leaves every field unset, and no setter exists for the unique name.
         */
        public Member() {
        }

        public Member(String memberName, String memberType, boolean isAdmin) {
            // The unique name is the type, a colon, then the name, for example USER:member1. It is
            // computed once and is not updated by the later setters. The name assigned here also
            // skips the blank check in setMemberName.
            memberUniqueName = memberType + ":" + memberName;
            this.memberName = memberName;
            setMemberType(memberType);
            this.admin = isAdmin;
        }

        public String getMemberUniqueName() {
            return memberUniqueName;
        }

        public void setMemberName(String memberName) {
            // Rejects null, empty and whitespace-only names; the exception message is the rejected
            // value.
            if(memberName == null || memberName.trim().length() == 0)
                throw new IllegalArgumentException(memberName);
            this.memberName = memberName;
        }

        public String getMemberName() {
            return memberName;
        }
        
        public void setMemberType(String memberType) {
            // Only the exact, case-sensitive names of USER, GROUP and ROLE pass; the constructor
            // validates through this method as well.
            if(memberType == null || memberType.trim().length() == 0 
                    || (!memberType.equals(TYPE_USER) 
                    && !memberType.equals(TYPE_GROUP) 
                    && !memberType.equals(TYPE_ROLE)))
                throw new IllegalArgumentException(memberType);
            this.memberType = memberType;
        }

        public String getMemberType() {
            return memberType;
        }

        public void setAdmin(boolean isAdmin) {
            this.admin = isAdmin;
        }
        
        public boolean isAdmin() {
            return admin;
        }
    }
}
