/*
 * Represents one folder, file or document node of the folders framework as a Parameters source,
 * holding its field values together with cached parent, target, path, metadata-default and
 * permission lookups. Reads through get and getSystem are resolved in a fixed order: primary
 * fields come straight from the item, then inherited fields come from the parent, then pushed
 * override Parameters, then the item's own values, and last the folder metadata defaults. Every
 * setter records the first value it sees for a field in a backup map, so the state before an edit,
 * including the old path, can be rebuilt later. Storage work is delegated to the
 * FolderImplementors helpers and remembered with looked-for flags. Child-count changes build up as
 * net deltas, with id lists that make repeated calls idempotent, until recordChildCountsChange
 * persists and clears them.
 */
package zendatra.folders;

import zendatra.common.IdcStringBuilder;
import zendatra.common.LocaleResources;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.Parameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.Service;
import zendatra.shared.SecurityAccessListUtils;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcException;
import zendatra.util.IdcVector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * Implementing Parameters lets an item be handed to code that expects a plain key lookup; get and
 * getSystem resolve keys in the same way.
 */
public class FolderItem implements Parameters
{
	/**
	 * Item type codes; they also index TYPES, so getType only works for codes 0 to 3, and
	 * constructItemIdentifier falls back to the bare id for any other code.
	 */
	public static final int TYPE_FOLDER = 1;
	public static final int TYPE_FILE = 2;
	public static final int TYPE_DOCUMENT = 3;

	/**
	 * Bit flags held in m_inhibitPropagation; INHIBIT_ALL is 1 | 16 = 17, both bits together.
	 */
	public static final int INHIBIT_METADATA = 1;
	public static final int INHIBIT_FOLDER_SECURITY = 16;
	public static final int INHIBIT_ALL = 17;
	public static final int INHIBIT_NONE = 0;

	public static final int FILE_INHIBIT_DEFAULTS	= 0;
	public static final int FOLDER_INHIBIT_DEFAULTS	= 0;

	/**
	 * Index 0 is empty so that the type codes 1 to 3 map directly to their labels.
	 */
	public static String[] TYPES = { "", "Folder", "File", "Document" };

	/**
	 * Shared helper bundle; every storage lookup (parent, target, children, path, security,
	 * validation) goes through it with this item as argument.
	 */
	public FolderImplementors m_implementors;

	public int m_type;

	public String m_id;

	/**
	 * Leaf items pick the file field-info map, count as files in incrementChildCount and
	 * decrementChildCount, and never fall back to folder metadata defaults.
	 */
	public boolean m_isLeaf;
	public boolean m_isLink;
	/**
	 * Gates the lazy path and target lookups; while false, getPath returns whatever was set
	 * explicitly, possibly null.
	 */
	public boolean m_doesExist;
	
	/**
	 * Only changed through setFieldValue("fInhibitPropagation", ...); an unparsable value leaves
	 * the previous number in place.
	 */
	public int m_inhibitPropagation;

	/**
	 * Kept in step with the fParentGUID field by setParentId; getBackupFieldValue("path") swaps it
	 * temporarily.
	 */
	public String m_parentId;
	public String m_targetId;

	/**
	 * m_displayName feeds path building and getQualifiedName, while m_localizedName is what
	 * constructResultSet reports as fDisplayName.
	 */
	public String m_displayName;
	public String m_displayDesc;
	public String m_localizedName;

	/**
	 * Per-item field-info overrides, created lazily by setFieldInfo and consulted before the
	 * shared BaseFolders maps.
	 */
	protected Map<String, FieldInfo> m_fieldInfos;

	/**
	 * Current values; the backup map keeps the first value each field received.
	 */
	protected Map<String, String> m_fieldValues;
	protected Map<String, String> m_backupFieldValues;
	/**
	 * Lazily loaded cache of folder metadata defaults, filled by getMetadataDefaults and refreshed
	 * by getMetadataDefaultsAsResultset.
	 */
	protected Map<String, String> m_metadataDefaults;
	/**
	 * Override sources consulted by getSystem from the top of the stack down; the first non-null
	 * value found wins.
	 */
	protected Stack<Parameters> m_overrideFieldValues;
	/**
	 * Field names whose values getSystem asks the parent for; m_primaryFieldNames are always read
	 * from this item.
	 */
	protected Set<String> m_inheritedFieldNames;
	protected List m_primaryFieldNames;

	/**
	 * Cached path strings, computed on demand by getPath and getPathLocalized or set by
	 * regeneratePath.
	 */
	protected String m_path;
	protected String m_pathLocalized;
	protected DataResultSet m_pathResultSet;

	/**
	 * Each looked-for flag records that a lookup ran, even one that returned null, so the cached
	 * field is trusted from then on.
	 */
	protected boolean m_lookedForTarget;
	protected FolderItem m_target;

	protected boolean m_lookedForParent;
	/**
	 * Parent held before the most recent setParent call.
	 */
	protected FolderItem m_originalParent;
	protected FolderItem m_parent;

	protected boolean m_lookedForPermissions;
	protected int m_permissions;

	public boolean filterFavorites;
	public boolean filterFollows;

	/*
	 * In scenarios such as bulk upload, the count changes of ancestors of an item can be known only when
	 * we are consolidating all FolderItem instances within a changeset / transaction and then persisting
	 * it to database. For that a FolderItem instance needs an additional field to remember the change
	 * it is planning to make to the child count.
	 */
	protected long m_sizeIncrement = 0;
	/**
	 * Net signed deltas; a folder that gained two child folders and lost one holds +1 here.
	 */
	protected int m_childFoldersCountChange = 0;
	protected int m_childFilesCountChange = 0;
	/*
	 * These two set of lists are kept to ensure idempotency of operations that change counts.
	 */
	protected List<String> m_addedChildFolders;
	protected List<String> m_deletedChildFolders;
	protected List<String> m_addedChildFiles;
	protected List<String> m_deletedChildFiles;


	/**
	 * The value maps and the four id lists are built eagerly because setters and count methods use
	 * them without null checks; other collections are created lazily.
	 */
	public FolderItem(FolderImplementors implementors)
	{
		m_implementors = implementors;

		m_fieldValues = new HashMap<String, String>();
		m_backupFieldValues = new HashMap<String, String>();

		m_addedChildFolders = new ArrayList<String>();
		m_deletedChildFolders = new ArrayList<String>();
		m_addedChildFiles = new ArrayList<String>();
		m_deletedChildFiles = new ArrayList<String>();
	}

	/**
	 * Prefixes the id with the key column for its type, for example a folder with id "abc" gives
	 * "fFolderGUID:abc" and a document gives "dDocName:abc"; a null id becomes "", so a folder
	 * then yields "fFolderGUID:".
	 */
	public String constructItemIdentifier()
	{
		String id = m_id;
		if(id == null)
		{
			id = "";
		}

		String itemId;
		switch(m_type)
		{
			case TYPE_FOLDER:
			{
				itemId = "fFolderGUID" + ":" + id;
			}
			break;

			case TYPE_FILE:
			{
				itemId = "fFileGUID" + ":" + id;
			}
			break;

			case TYPE_DOCUMENT:
			{
				itemId = "dDocName" + ":" + id;
			}
			break;

			default:
			{
				itemId = id;
			}
			break;
		}

		return itemId;
	}

	/**
	 * Two distinct instances are equal when type codes and ids match; m_id must be non-null on
	 * this side once the identity check fails.
	 */
	public boolean equals(Object obj)
	{
		if(!(obj instanceof FolderItem))
		{
			return false;
		}

		FolderItem item = (FolderItem)obj;
		if(this == item)
		{
			return true;
		}

		return (m_type == item.m_type) && m_id.equals(item.m_id);
	}

	/**
	 * Gives a unique name.
	 */
	public String toString()
	{
		// Uses only the cached path, so printing never triggers a path lookup; with no cached path
		// the result is just the identifier.
		IdcStringBuilder str = new IdcStringBuilder();
		str.append(constructItemIdentifier());

		if(m_path != null)
		{
			str.append('=');
			str.append(m_path);
		}

		return str.toString();
	}

	/**
	 * The pushed params are visible to anything reading through get while the set is built, for
	 * example the path utilities during a path lookup, and the pop keeps the override stack
	 * balanced.
	 */
	public DataResultSet constructResultSetPushParameters(Parameters params)
	{
		pushOverrideFieldValues(params);
		DataResultSet itemRset = constructResultSet();
		popOverrideFieldValues();

		return itemRset;
	}

	/**
	 * Builds a one-row result set: fDisplayName and fDisplayDescription first, then every stored
	 * field plus isLeaf and itemType in sorted order, then a permissions column when needed; for
	 * stored keys fFolderName and fParentGUID the columns are fDisplayName, fDisplayDescription,
	 * fFolderName, fParentGUID, isLeaf, itemType.
	 */
	public DataResultSet constructResultSet()
	{
		Map<String, String> values = m_fieldValues;
		Set<String> keys = values.keySet();

		int numKeys = keys.size();
		// Two extra slots for the synthetic names; setFieldValue refuses to store isLeaf and
		// itemType, so they never appear twice.
		String[] sortedKeys = new String[numKeys + 2];
		keys.toArray(sortedKeys);

		sortedKeys[numKeys++] = "isLeaf";
		sortedKeys[numKeys++] = "itemType";

		// Natural String order is case-sensitive, so uppercase letters sort before lowercase ones.
		Arrays.sort(sortedKeys);

		List<FieldInfo> fields = new ArrayList<FieldInfo>();
		IdcVector<String> row = new IdcVector<String>();

		FieldInfo fi = new FieldInfo();
		fi.m_name = "fDisplayName";
		fields.add(fi);

		// The display-name column carries the localized name, not m_displayName, and is empty when
		// none has been set.
		if( m_localizedName != null )
		{
			row.add(m_localizedName);
		}
		else
		{
			row.add("");
		}
		
		boolean addedPermissions = false;

		fi = new FieldInfo();
		fi.m_name = "fDisplayDescription";
		fields.add(fi);
		if( m_displayDesc != null )
		{
			row.add(m_displayDesc);
		}
		else
		{
			row.add("");
		}
		
		for(String fieldName: sortedKeys)
		{
			String value;
			if(fieldName.equals("isLeaf"))
			{
				value = m_isLeaf ? "1" : "0";
			}
			else if(fieldName.equals("itemType"))
			{
				value = Integer.toString(m_type);
			}
			else
			{
				// Going through getFieldValue means a stored path or fQueryFilter is replaced by
				// its computed or filtered form.
				value = getFieldValue(fieldName);
			}

			FieldInfo info = getFieldInfo(fieldName);
			// Fields with no known info still get a column, carrying only their name.
			if(info == null)
			{
				info = new FieldInfo();
				info.m_name = fieldName;
			}

			fields.add(info);
			row.add((value != null) ? value : "");

			// Only the names folderPermissions and permissions, in any case, mark the column as
			// present; a stored filePermissions does not.
			if( fieldName.equalsIgnoreCase("folderPermissions") ||
				fieldName.equalsIgnoreCase("permissions"))
			{
				addedPermissions = true;
			}
		}
		
		// Appended only after permissions were looked up or set, so a result set built inside
		// getPermissions, before the flag is set, has no such column.
		if (!addedPermissions && m_lookedForPermissions)
		{
			FieldInfo info = new FieldInfo();
			info.m_name = (m_type== FolderItem.TYPE_FOLDER ? "folderPermissions" : "permissions");
			fields.add(info);
			
			row.add(SecurityAccessListUtils.getPermissionString(m_permissions));
		}

		DataResultSet drset = new DataResultSet();
		// Row values were added in the same order as the fields list, which is what lines them up
		// with their columns.
		drset.mergeFieldsWithFlags(fields, 0);
		drset.addRow(row);

		return drset;
	}

	public Map<String, String> getAllFieldValuesAsMap()
	{
		Map<String, String> map = new HashMap<String, String>();

		map.putAll(m_fieldValues);

		String queryFilter = m_fieldValues.get("fQueryFilter");
		if(queryFilter != null)
		{
			queryFilter = FoldersUtils.removeFavoritesFollowsFilterValues(m_implementors.m_framework.m_binder, queryFilter, this);
			map.put("fQueryFilter", queryFilter);
		}

		// The synthetic entries are put after the copy so they always win over stored values; path
		// is included only when already cached and is never computed here.
		map.put("isLeaf", m_isLeaf ? "1" : "0");
		map.put("itemType", Integer.toString(m_type));

		if(m_path != null)
		{
			map.put("path", m_path);
		}

		return map;
	}

	/**
	 * Lookup order: per-item override, then the shared map for leaves or folders, then the
	 * metadata-defaults map; returns null when none knows the field.
	 */
	public FieldInfo getFieldInfo(String fieldName)
	{
		Map<String, FieldInfo> fieldInfoMap = m_fieldInfos;
		FieldInfo field;
		if(fieldInfoMap != null)
		{
			field = fieldInfoMap.get(fieldName);
			if(field != null)
			{
				return field;
			}
		}

		BaseFolders framework = m_implementors.m_framework;

		fieldInfoMap = (m_isLeaf) ? BaseFolders.m_documentFilesFieldInfosMap : BaseFolders.m_foldersFieldInfosMap;

		FieldInfo finfo = fieldInfoMap.get(fieldName);
		if(finfo != null)
		{
			return finfo;
		}

		return BaseFolders.m_foldersMetaDefaultsFieldInfosMap.get(fieldName);
	}

	/**
	 * Stores a new FieldInfo filled from the given one, with the index reset to -1 and the name
	 * forced to the key, so the stored entry is not the caller's object.
	 */
	public void setFieldInfo(String fieldName, FieldInfo info)
	{
		Map<String, FieldInfo> fieldInfoMap = m_fieldInfos;
		if(fieldInfoMap == null)
		{
			fieldInfoMap = m_fieldInfos = new HashMap<String, FieldInfo>();
		}

		FieldInfo infoCopy = new FieldInfo();
		infoCopy.copy(info);
		infoCopy.m_index = -1;
		infoCopy.m_name = fieldName;

		fieldInfoMap.put(fieldName, infoCopy);
	}

	/**
	 * itemType and path are computed, fQueryFilter comes back with favorites and follows filter
	 * values removed, and anything else is the raw stored value or null; fParentPath needs
	 * m_parent to be set, as no parent lookup happens here.
	 */
	public String getFieldValue(String fieldName)
	{
		if(fieldName.equals("itemType"))
		{
			return Integer.toString(m_type);
		}
		else if(fieldName.equals("path"))
		{
			// A failed path computation is logged and gives null rather than an exception.
			return getPathNoException();
		}
		else if(fieldName.equals("fParentPath"))
		{
			return m_parent.getPathNoException();
		}
		else if(fieldName.equals("fQueryFilter"))
		{
			String queryFilter = m_fieldValues.get("fQueryFilter");
			if(queryFilter != null)
			{
				queryFilter = FoldersUtils.removeFavoritesFollowsFilterValues(m_implementors.m_framework.m_binder, queryFilter, this);
				return queryFilter;
			}
		}

		return m_fieldValues.get(fieldName);	
	}

	public void setFieldValue(String fieldName, String fieldValue)
	{
		// isLeaf and itemType are derived from fields, so attempts to set them are ignored without
		// notice.
		if(!fieldName.equals("isLeaf") && !fieldName.equals("itemType"))
		{
			if(fieldName.equals("fInhibitPropagation"))
			{
				m_inhibitPropagation = NumberUtils.parseInteger(fieldValue, m_inhibitPropagation);
			}

			// The first value ever set becomes the backup; later sets only change the current
			// value.
			m_fieldValues.put(fieldName, fieldValue);
			setBackupFieldValue(fieldName, fieldValue, false);
		}
	}

	/**
	 * The backup entry is kept, so getBackupFieldValue still reports the removed field's original
	 * value.
	 */
	public void removeFieldValue(String fieldName)
	{
		m_fieldValues.remove(fieldName);
	}

	/**
	 * First non-null value wins unless isOverride is true: setting fDisplayName to "A" and then
	 * "B" leaves the backup at "A", while an entry stored as null is replaced by the next value.
	 */
	protected void setBackupFieldValue(String fieldName, String fieldValue, boolean isOverride)
	{
		String originalValue = m_backupFieldValues.get(fieldName);
		if( (originalValue == null) || isOverride)
		{
			m_backupFieldValues.put(fieldName, fieldValue);
		}
	}

	/**
	 * For path, rebuilds the path the item had before its parent or display name changed, by
	 * swapping in the backup parent and names, computing the path, storing it as the backup path
	 * and restoring the current values; m_parentId and m_displayName must be non-null here.
	 */
	public String getBackupFieldValue(String fieldName) throws DataException, ServiceException
	{
		if(fieldName.equalsIgnoreCase("path"))
		{
			FolderItem currentParent = m_parent;
			String currentParentGUID = m_parentId;
			String currentDisplayName = m_displayName;
			String currentDisplayDesc = m_displayDesc;
			String currentLocalizedName = m_localizedName;
			String currentPath = m_path;
			String currentPathLocalized = m_pathLocalized;


			String previousParentGUID = getBackupFieldValue("fParentGUID");
			String previousDisplayName = getBackupFieldValue("fDisplayName");
			String previousDisplayDesc = getBackupFieldValue("fDisplayDescription");
			String previousLocalizedName = getBackupFieldValue("fLocalizedName");

			// Case-insensitive, so a rename that only changes letter case keeps the current path
			// as the backup.
			if(!currentParentGUID.equalsIgnoreCase(previousParentGUID) || !currentDisplayName.equalsIgnoreCase(previousDisplayName))
			{
				//Set backup values as the new values so that getPath will compute the path using these backup / previous values
				m_parentId = previousParentGUID;
				m_displayName = previousDisplayName;
				m_displayDesc = previousDisplayDesc;
				m_localizedName = previousLocalizedName;

				//Force the parent to be looked up again
				m_lookedForParent = false;

				// Cleared so getPath computes a new path instead of returning the cached current
				// one.
				m_path = null;
				m_pathLocalized = null;

				// Forces getPath to query the path utilities even for an item not yet stored.
				m_doesExist = true;
				String path = getPath();

				// Written directly rather than through setBackupFieldValue, so it replaces the
				// first-value backup that getPath's own setPath call may have left.
				m_backupFieldValues.put("path", path);

				//Set the previous values back (the original values / latest values)
				m_parent = currentParent;
				m_parentId = currentParentGUID;
				m_displayName = currentDisplayName;
				m_displayDesc = currentDisplayDesc;
				m_localizedName = currentLocalizedName;

				m_path = currentPath;
				m_pathLocalized = currentPathLocalized;
			}
		}

		// With no backup recorded the current value is used; for path it is computed now, after
		// setting m_doesExist so the lookup runs.
		String backupValue = m_backupFieldValues.get(fieldName);
		if( backupValue == null )
		{
			if( fieldName.equalsIgnoreCase("path") )
			{
				//In case the folder is newly created and does not exist in the system
				m_doesExist = true;

				backupValue = getPath();
			}
			else
			{
				backupValue = getFieldValue(fieldName);
			}
		}

		return backupValue;
	}

	/**
	 * Each push must be matched by one popOverrideFieldValues call; java.util.Stack.pop throws
	 * EmptyStackException on an empty stack.
	 */
	public void pushOverrideFieldValues(Parameters param)
	{
		Stack<Parameters> stack = m_overrideFieldValues;
		if(stack == null)
		{
			stack = m_overrideFieldValues = new Stack<Parameters>();
		}

		stack.push(param);
	}

	public void popOverrideFieldValues()
	{
		Stack<Parameters> stack = m_overrideFieldValues;
		if(stack == null)
		{
			stack = m_overrideFieldValues = new Stack<Parameters>();
		}

		stack.pop();
	}

	/**
	 * Names are kept in a set, so adding one twice has no effect.
	 */
	public void addInheritedFieldNames(Collection<String> names)
	{
		Set<String> inheritedFieldNames =  m_inheritedFieldNames;
		if(inheritedFieldNames == null)
		{
			inheritedFieldNames = m_inheritedFieldNames = new HashSet<String>();
		}

		inheritedFieldNames.addAll(names);
	}

	/**
	 * Appends to any existing list rather than replacing it.
	 */
	public void setPrimaryFieldNames(List primaryNamesList)
	{
		if(m_primaryFieldNames == null)
		{
			m_primaryFieldNames = new ArrayList();
		}

		m_primaryFieldNames.addAll(primaryNamesList);
	}

	public void setPrimaryFieldNames(String primaryNames)
	{
		if(m_primaryFieldNames == null) 
		{
			m_primaryFieldNames = new ArrayList();
		}

		// Replaces the whole list with the names parsed from the sequence string.
		m_primaryFieldNames = StringUtils.makeListFromSequenceSimple(primaryNames);
	}

	/**
	 * Appends the parsed names to the existing list; duplicates may be added, which does not
	 * change the contains check in getSystem.
	 */
	public void appendPrimaryFieldNames(String primaryNames)
	{
		if(m_primaryFieldNames == null)
		{
			setPrimaryFieldNames(primaryNames);
		}
		else
		{
			List inputPrimaryNamesList = StringUtils.makeListFromSequenceSimple(primaryNames);
			m_primaryFieldNames.addAll(inputPrimaryNamesList);
		}
	}

	/**
	 * These four keys are always primary, compared case-insensitively; names in
	 * m_primaryFieldNames are checked separately in getSystem with a case-sensitive contains.
	 */
	public boolean isPrimaryField(String key)
	{
		if( !key.equalsIgnoreCase("fFolderGUID") && 
			!key.equalsIgnoreCase("fFileGUID") &&
			!key.equalsIgnoreCase("path") && 
			!key.equalsIgnoreCase("fParentPath") )
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	public String get(String key)
	{
		return getSystem(key);
	}

	/**
	 * Resolution order for non-primary keys: inherited value from the parent (which resolves it
	 * the same way, up the chain), then overrides from top to bottom, then the stored value, then,
	 * for folders only, metadata defaults; an inherited "A" is returned even if an override holds
	 * "B".
	 */
	public String getSystem(String key)
	{
		String value = null;

		if(isPrimaryField(key) || (m_primaryFieldNames != null && m_primaryFieldNames.contains(key)))
		{
			value = getFieldValue(key);
		}
		else
		{
			if(m_parent != null && m_inheritedFieldNames != null && m_inheritedFieldNames.contains(key))
			{
				value = m_parent.get(key);
			}

			if(value == null)
			{
				Stack<Parameters> stack = m_overrideFieldValues;
				if(stack != null)
				{
					for(int s = stack.size() - 1; s >= 0; s--)
					{
						Parameters param = stack.get(s);

						try
						{
							// A failing override is traced and skipped so the next lower one can
							// still supply the value.
							value = param.getSystem(key);
							if(value != null)
							{
								//An override value takes precedence over everything else
								return value;
							}
						}
						catch(DataException de)
						{
							Report.trace("frameworkfolders", de, null);
						}
					}
				}

				value = getFieldValue(key);
			}

			// Metadata-default errors are only traced, leaving the result null.
			if(value == null && !m_isLeaf)
			{
				try
				{
					value = getMetadataDefaultValue(key);
				}
				catch(IdcException e)
				{
					Report.trace("frameworkfolders", e, null);
				}
			}
		}

		return value;
	}

	public String getPath() throws DataException, ServiceException
	{
		// Computed once per item while it exists; afterwards the cached string is reused.
		if(m_path == null && m_doesExist)
		{
			m_path = m_implementors.m_pathUtilities.getPathFromItem(this, 0);
		}
		
		// Records the path as the backup path the first time a non-null value appears.
		setPath(m_path);
		return m_path;
	}

	public String getPathLocalized() throws DataException, ServiceException
	{
		if(m_pathLocalized == null && m_doesExist)
		{
			// Same lookup as getPath but with flags 1048576, cached separately and not stored as a
			// backup here.
			m_pathLocalized = m_implementors.m_pathUtilities.getPathFromItem(this, 1048576);
		}
		
		return m_pathLocalized;
	}

	public String getPathNoException()
	{
		// Any exception is logged with csFldPathComputationError and turns into a null result.
		String path = null;
		try
		{
			path = getPath();
		}
		catch(Exception e)
		{
			Report.error("frameworkfolders", "csFldPathComputationError", e);
		}

		return path;
	}

	public void setPath(String path)
	{
		this.m_path = path;
		setBackupFieldValue("path", path, false);
	}

	public void setPathLocalized(String path)
	{
		this.m_pathLocalized = path;
		setBackupFieldValue("pathLocalized", path, false);
	}

	public void regeneratePath(BaseFolders framework) throws DataException, ServiceException
	{
		// Always recomputes both paths, ignoring the caches and m_doesExist; the localized name
		// falls back to the display name when dUser is absent or no label is mapped.
		String localizedName = m_displayName;
		String user = framework.m_binder.getLocal("dUser");
		String localizationKey = "";
		if( user != null )
		{
			// Every occurrence of the user name in the id becomes "user", so with user "u1" the id
			// "u1-home" is looked up under key "user-home".
			localizationKey = m_id.replace(user, "user");
			DataResultSet localeSet = SharedObjects.getTable("FldLocalizationMap");
			String label = ResultSetUtils.findValue(localeSet, "key", localizationKey, "label");

			if( ((label != null) && (label.length() > 0)) )
			{
				localizedName = LocaleResources.getString(label, framework.m_service);
			}
		}

		setLocalizedName(localizedName);

		String path = m_implementors.m_pathUtilities.getPathFromItem(this, 0);
		String pathLocalized = m_implementors.m_pathUtilities.getPathFromItem(this, 1048576);

		// The first path ever recorded stays as the backup path; only the current cached values
		// change.
		setPath(path);
		setPathLocalized(pathLocalized);
	}

	/**
	 * Loads the defaults on first use and then reads the cached map, returning null for unknown
	 * fields.
	 */
	public String getMetadataDefaultValue(String fieldName) throws DataException, ServiceException
	{
		getMetadataDefaults();
		return m_metadataDefaults.get(fieldName);
	}

	public Map<String, String> getMetadataDefaults() throws DataException, ServiceException
	{
		if(m_metadataDefaults == null)
		{
			DataResultSet metadataDefaults = m_implementors.m_itemFactory.retrieveFolderMetadataDefaults(this, 0);
			m_metadataDefaults = FoldersMetadataUtils.convertFolderMetadataToMap(metadataDefaults);
		}

		return m_metadataDefaults;
	}

	/**
	 * Always reloads, refreshing the cached map, and returns the raw result set.
	 */
	public DataResultSet getMetadataDefaultsAsResultset() throws DataException, ServiceException
	{
		DataResultSet metadataDefaults = m_implementors.m_itemFactory.retrieveFolderMetadataDefaults(this, 0);
		m_metadataDefaults = FoldersMetadataUtils.convertFolderMetadataToMap(metadataDefaults);
		return metadataDefaults;
	}

	public FolderItem getParent(int flags) throws DataException, ServiceException
	{
		// The lookup runs once even when it finds no parent; setParent(null) clears the flag so a
		// later call queries again.
		if(!m_lookedForParent)
		{
			m_parent = m_implementors.m_itemFactory.retrieveParentItem(this, 0);
			m_lookedForParent = true;
		}
		if(m_parent!=null)
		{
			// Keeps m_parentId and fParentGUID in step with the parent found.
			setParentId(m_parent.m_id);
		}

		return m_parent;
	}
	
	/**
	 * Falls back to the current parent when no earlier parent was recorded.
	 */
	public FolderItem getOriginalParent(){
		
		if(m_originalParent == null)
		{
			return m_parent;
		}
		
		return m_originalParent;
	}
	
	public void setParent(FolderItem parent)
	{
		// Records the old parent before any checks, so this runs even when a leaf parent is
		// rejected below.
		m_originalParent = m_parent;
		if(parent == null)
		{
			m_parent = null;
			m_lookedForParent = false;
			return;
		}
	
		if(parent.m_isLeaf)
		{
			//Parent can only be a folder not a file
			return;
		}
	
		m_parent = parent;
		setParentId(parent.m_id);
		m_lookedForParent = true;
	}

	/**
	 * Updates the field and, on first use, its backup; later changes leave the backup at the first
	 * parent id.
	 */
	public void setParentId(String parentId)
	{
		m_parentId = parentId;

		setFieldValue("fParentGUID", parentId);
		setBackupFieldValue("fParentGUID", parentId, false);

	}

	public FolderItem getTarget(int flags) throws DataException, ServiceException
	{
		// Only looked up while the item exists; otherwise the flag stays false and a later call
		// can try again.
		if(!m_lookedForTarget && m_doesExist)
		{
			m_target = m_implementors.m_itemFactory.retrieveTargetItem(this, 0);
			m_lookedForTarget = true;
		}
		if(m_target!=null)
		{
			setTargetId(m_target.m_id);
		}
		
		return m_target;
	}
	
	/**
	 * The target must be non-null because its id is read straight away.
	 */
	public void setTarget(FolderItem target)
	{
		m_target = target;
		setTargetId(target.m_id);
		m_lookedForTarget = true;
	}

	public void setTargetId(String targetId)
	{
		m_targetId = targetId;

		setFieldValue("fTargetGUID", targetId);
		setBackupFieldValue("fTargetGUID", targetId, false);

	}

	/**
	 * Uses the stored fChildFoldersCount when it parses, and otherwise the -1 sentinel triggers a
	 * count from the item factory; non-folders report 0 and pending deltas are not added.
	 */
	public int getChildFoldersCount(BaseFolders framework, int flags) throws DataException, ServiceException
	{
		if(m_type == TYPE_FOLDER)
		{
			int childFoldersCount = NumberUtils.parseInteger(getFieldValue("fChildFoldersCount"), -1);
			if(childFoldersCount == -1)
			{
				childFoldersCount = m_implementors.m_itemFactory.getChildFoldersCount(framework, this, flags);
			}
			
			return childFoldersCount;
		}

		return 0;
	}

	/**
	 * Counts each added id once, so adding folder X twice gives +1; adds and deletes are tracked
	 * in separate lists, so adding then deleting X nets 0 with X in both.
	 */
	public synchronized void incrementChildFoldersCountChange(BaseFolders framework, FolderItem addedFolder, int flags) throws DataException, ServiceException
	{
		if(m_type == TYPE_FOLDER)
		{

			if(!m_addedChildFolders.contains(addedFolder.m_id))
			{
				m_childFoldersCountChange++;
				m_addedChildFolders.add(addedFolder.m_id);
			}
		}
	}
	
	public synchronized void decrementChildFoldersCountChange(BaseFolders framework, FolderItem deletedFolder, int flags) throws DataException, ServiceException
	{
		if(m_type == TYPE_FOLDER)
		{
			if(!m_deletedChildFolders.contains(deletedFolder.m_id))
			{
				m_childFoldersCountChange--;
				m_deletedChildFolders.add(deletedFolder.m_id);
			}
		}
	}

	/**
	 * Adds another item's deltas and id lists without checking for overlap, so an id present in
	 * both can appear twice and its delta is counted from each item.
	 */
	public synchronized void inheritChildFoldersCountChange(FolderItem legacyItem, int flags) throws DataException, ServiceException
	{
		if(m_type == TYPE_FOLDER)
		{
			m_childFoldersCountChange += legacyItem.m_childFoldersCountChange;
			m_addedChildFolders.addAll(legacyItem.m_addedChildFolders);
			m_deletedChildFolders.addAll(legacyItem.m_deletedChildFolders);
		}
	}
	
	/**
	 * Same rules as getChildFoldersCount, read from fChildFilesCount.
	 */
	public int getChildFilesCount(BaseFolders framework, int flags) throws DataException, ServiceException
	{
		if(m_type == TYPE_FOLDER)
		{
			int childFilesCount = NumberUtils.parseInteger(getFieldValue("fChildFilesCount"), -1);
			if(childFilesCount == -1)
			{
				childFilesCount = m_implementors.m_itemFactory.getChildFilesCount(framework, this, flags);
			}
			
			return childFilesCount;
		}

		return 0;
	}
	
	public synchronized void incrementChildFilesCountChange(BaseFolders framework, FolderItem addedFile, int flags) throws DataException, ServiceException
	{
		if(m_type == TYPE_FOLDER)
		{

			if(!m_addedChildFiles.contains(addedFile.m_id))
			{
				m_childFilesCountChange++;
				m_addedChildFiles.add(addedFile.m_id);
			}
		}
	}
	
	public synchronized void decrementChildFilesCountChange(BaseFolders framework, FolderItem deletedFile, int flags) throws DataException, ServiceException
	{
		if(m_type == TYPE_FOLDER)
		{

			if(!m_deletedChildFiles.contains(deletedFile.m_id))
			{
				m_childFilesCountChange--;
				m_deletedChildFiles.add(deletedFile.m_id);
			}
		}
	}
	
	public synchronized void inheritChildFilesCountChange(FolderItem legacyItem, int flags) throws DataException, ServiceException
	{
		if(m_type == TYPE_FOLDER)
		{
			m_childFilesCountChange += legacyItem.m_childFilesCountChange;
			m_addedChildFiles.addAll(legacyItem.m_addedChildFiles);
			m_deletedChildFiles.addAll(legacyItem.m_deletedChildFiles);
		}
	}
	
	/**
	 * Routes by the child's leaf flag: leaves change the file count, everything else the folder
	 * count.
	 */
	public synchronized void incrementChildCount(BaseFolders framework, FolderItem addedItem, int flags) throws DataException, ServiceException
	{
		if(m_type == TYPE_FOLDER)
		{
			if(addedItem.m_isLeaf)
			{
				incrementChildFilesCountChange(framework, addedItem, flags);
			}
			else
			{
				incrementChildFoldersCountChange(framework, addedItem, flags);
			}
		}
	}

	public synchronized void decrementChildCount(BaseFolders framework, FolderItem deletedItem, int flags) throws DataException, ServiceException
	{
		if(m_type == TYPE_FOLDER)
		{
			if(deletedItem.m_isLeaf)
			{
				decrementChildFilesCountChange(framework, deletedItem, flags);
			}
			else
			{
				decrementChildFoldersCountChange(framework, deletedItem, flags);
			}
		}
	}

	public synchronized void inheritChildCountChange(FolderItem legacyItem, int flags) throws DataException, ServiceException
	{
		if(m_type == TYPE_FOLDER)
		{
			inheritChildFilesCountChange(legacyItem, flags);
			inheritChildFoldersCountChange(legacyItem, flags);
		}
	}
	
	/**
	 * Persists the pending deltas and then clears them; if persisting throws, the clear is not
	 * reached and the deltas stay pending.
	 */
	public synchronized void recordChildCountsChange(BaseFolders framework) throws DataException, ServiceException{
		
		if(m_type == TYPE_FOLDER){
			
			FoldersSqlUtils.recordChildCountsChange(framework, this);
			clearChildCountChange();
		
		}
	}

	/**
	 * Resets deltas and id lists, so the same child ids can be counted again afterwards.
	 */
	public synchronized void clearChildCountChange() throws DataException, ServiceException
	{
		if(m_type == TYPE_FOLDER)
		{
			m_childFilesCountChange = 0;
			m_childFoldersCountChange = 0;
			
			m_addedChildFiles.clear();
			m_addedChildFolders.clear();
			m_deletedChildFiles.clear();
			m_deletedChildFolders.clear();
		}	
	}
	
	public DataResultSet retrieveChildrenAsDataResultSet(int flags) throws DataException, ServiceException
	{
		// Children, validation, ancestry and security defaults are all handled by the implementors
		// with this item as argument.
		return m_implementors.m_itemFactory.retrieveChildrenAsDataResultSet(this, flags);
	}
	
	public List<FolderItem> retrieveChildren(int flags) throws DataException, ServiceException
	{
		return m_implementors.m_itemFactory.retrieveChildren(this, flags);
	}

	public FolderItem retrieveChild(String childName, int flags) throws DataException, ServiceException
	{
		return m_implementors.m_itemFactory.retrieveChildItem(this, childName, flags);
	}

	public int validate(int flags) throws DataException, ServiceException
	{
		return m_implementors.m_operations.validateItem(this, flags);
	}

	public boolean isAncestorOf(FolderItem potentialDescendant, int flags) throws DataException, ServiceException
	{
		return m_implementors.m_pathUtilities.isAncestorOfItem(this, potentialDescendant, flags);
	}

	public void applySecurityDefaults(int flags) throws DataException, ServiceException
	{
		m_implementors.m_security.applySecurityDefaults(this, flags);
	}

	/**
	 * On first call parses the stored permissions field, or else asks the security implementor
	 * using this item's result set; the result is cached and traced on every call.
	 */
	public int getPermissions(int flags) throws DataException, ServiceException
	{
		String permissionsField = getPermissionsFieldName();
		if( !m_lookedForPermissions )
		{
			String permissionsStr = getFieldValue(permissionsField);
			if(permissionsStr != null)
			{
				m_permissions = SecurityAccessListUtils.parsePrivilegeRights(permissionsStr);
			}
			else
			{
				DataResultSet drset = constructResultSet();
				m_permissions = m_implementors.m_security.getPermissions(drset, flags);
			}
			m_lookedForPermissions = true;
		}
		Report.trace("frameworkfolders", "Permissions for " + getQualifiedName() + " = " + m_permissions, null);
		return m_permissions;
	}

	/**
	 * These checks go to the security implementor each time and do not read the cached
	 * m_permissions.
	 */
	public boolean hasReadPermissions(int flags) throws DataException, ServiceException
	{
		return m_implementors.m_security.hasReadPermissions(this, flags);
	}

	public boolean hasWritePermissions(int flags) throws DataException, ServiceException
	{
		return m_implementors.m_security.hasWritePermissions(this, flags);
	}

	public boolean hasDeletePermissions(int flags) throws DataException, ServiceException
	{
		return m_implementors.m_security.hasDeletePermissions(this, flags);
	}

	public boolean hasContributePermissions(int flags) throws DataException, ServiceException
	{
		return m_implementors.m_security.hasContributePermissions(this, flags);
	}

	public boolean hasSharePermissions(int flags) throws DataException, ServiceException
	{
		return m_implementors.m_security.hasSharePermissions(this, flags);
	}

	public boolean hasEditPermissions(int flags) throws DataException, ServiceException
	{
		return m_implementors.m_security.hasEditPermissions(this, flags);
	}

	public boolean hasAdminPermissions(int flags) throws DataException, ServiceException
	{
		return m_implementors.m_security.hasAdminPermissions(this, flags);
	}

	public boolean hasOverridePermissions(int flags) throws DataException, ServiceException
	{
		return m_implementors.m_security.hasOverridePermissions(this, flags);
	}

	/**
	 * Folders resolve in contribution mode only and files in consumption and then contribution
	 * mode; the display name is then rebuilt from the resolved values, which for other types does
	 * nothing.
	 */
	public void resolveName(Workspace workspace, DataBinder binder, Service service)
																		throws DataException, ServiceException
	{
		switch (m_type)
		{
			case FolderItem.TYPE_FOLDER:
			{
				resolveName(workspace, binder, "contribution", service);
			}
			break;

			case FolderItem.TYPE_FILE:
			{
				resolveName(workspace, binder, "consumption", service);
				resolveName(workspace, binder, "contribution", service);
			}
			break;
		}
		
		setDisplayName(binder, service);
	}

	

	public void resolveName(Workspace workspace, DataBinder binder, String browsingMode, Service service)
																		throws DataException, ServiceException
	{
		switch (m_type)
		{
			case FolderItem.TYPE_FOLDER:
			{
				// Read through get before resolving, so an override or inherited value can be the
				// starting name.
				String folderName = get("fFolderName");

				
				String resolvedFolderName = FoldersUtils.resolveFolderName(
													m_parentId, folderName, workspace, service);
				
				// Written both to the item and to the binder so later steps of the same request
				// see the resolved name.
				setFieldValue("fFolderName", resolvedFolderName);
				binder.putLocal("fFolderName", resolvedFolderName);

				setDisplayName(resolvedFolderName);
				
				// Requires dUser in the binder, since String.replace throws on a null target.
				String localizationKey = m_id.replace(binder.getLocal("dUser"), "user");
				DataResultSet localeSet = SharedObjects.getTable("FldLocalizationMap");
				String label = ResultSetUtils.findValue(localeSet, "key", localizationKey, "label");

				if( ((label != null) && (label.length() > 0)) )
				{
					setLocalizedName(LocaleResources.getString(label, service));
				}
				else
				{
					setLocalizedName(resolvedFolderName);
				}
				
					
				// Marking the name primary makes later get calls return this resolved value
				// instead of an inherited or override one.
				appendPrimaryFieldNames("fFolderName");
			}
			break;

			case FolderItem.TYPE_FILE:
			{
				// The file-name field depends on the browsing mode, so each mode resolves and
				// stores its own name field.
				String fileNameFieldName = FoldersUtils.getFileNameFieldName(browsingMode);
				String fileName = get(fileNameFieldName);

				String resolvedFileName = FoldersUtils.resolveFileName(
													m_parentId, fileName, workspace, service);
				setFieldValue(fileNameFieldName, resolvedFileName);
				binder.putLocal(fileNameFieldName, resolvedFileName);

				setDisplayName(resolvedFileName);

				appendPrimaryFieldNames(fileNameFieldName);
			}
			break;
			
			
		}
	}
	
	/**
	 * Folders take the display name from fFolderName and the localized name from
	 * FldLocalizationMap when a label is mapped; files take the name field chosen from the binder
	 * and service.
	 */
	public void setDisplayName(DataBinder binder, Service service) throws ServiceException, DataException
	{
			switch (m_type)
			{
				case FolderItem.TYPE_FOLDER:
				{
					setDisplayName(get("fFolderName"));
					String key = m_id.replace(binder.getLocal("dUser"), "user");
					DataResultSet localeSet = SharedObjects.getTable("FldLocalizationMap");
					String label = ResultSetUtils.findValue(localeSet, "key", key, "label");
					if( ((label != null) && (label.length() > 0)) )
					{
						setLocalizedName(LocaleResources.getString(label, service));
					}
					else
					{
						setLocalizedName(get("fFolderName"));
					}
				}
				break;
	
				case FolderItem.TYPE_FILE:
				{
					String fileNameFieldName = FoldersUtils.getFileNameFieldName(binder, service);
					setDisplayName(get(fileNameFieldName));
				}
				break;
	
				default:
				break;
			}
	}

	/**
	 * Both name setters record only the first value as the backup, which
	 * getBackupFieldValue("path") later swaps back in.
	 */
	public void setLocalizedName(String localizedName)
	{
		m_localizedName = localizedName;
		setBackupFieldValue("fLocalizedName", m_localizedName, false);
	}

	public void setDisplayName(String displayName)
	{
		m_displayName = displayName;
		setBackupFieldValue("fDisplayName", m_displayName, false);
	}

	/**
	 * Folders use the mapped description, localized with the user, or else fFolderDescription;
	 * files always get an empty description.
	 */
	public void setDisplayDescription(DataBinder binder, Service service) throws ServiceException, DataException
	{
		switch(m_type)
		{
			case FolderItem.TYPE_FOLDER:
			{
				
				
				String key = m_id.replace(binder.getLocal("dUser"), "user");
				DataResultSet localeSet = SharedObjects.getTable("FldLocalizationMap");
				String desc = ResultSetUtils.findValue(localeSet, "key", key, "description");
				if( ((desc != null) && (desc.length() > 0)) )
				{
					setDisplayDescription(LocaleResources.getString(desc, service, binder.getLocal("dUser")));
				}
				else{
					setDisplayDescription(get("fFolderDescription"));
				}
				
				
			}
			break;

			case FolderItem.TYPE_FILE:
			{
				setDisplayDescription("");
			}
			break;

			default:
			break;
		}
	}

	public void setDisplayDescription(String displayDescription)
	{
		m_displayDesc = displayDescription;
		setBackupFieldValue("fDisplayDescription", m_displayDesc, false);
	}

	/**
	 * Marks permissions as looked up so getPermissions returns this value, and stores the
	 * privilege string in the type's permissions field.
	 */
	public void setPermissions(int permissions)
	{
		m_permissions = permissions;
		m_lookedForPermissions = true;
		String fieldName = getPermissionsFieldName();
		String permissionsStr = SecurityAccessListUtils.makePrivilegeStr(permissions);
		setFieldValue(fieldName, permissionsStr);
	}
	
	/**
	 * Returns "" for an unknown type, which then reads as a field that is never set.
	 */
	public String getPermissionsFieldName()
	{
		String permissionsField = "";
		switch(m_type)
		{
			case FolderItem.TYPE_FOLDER:
			{
				permissionsField = "folderPermissions";
			}
			break;

			case FolderItem.TYPE_FILE:
			case FolderItem.TYPE_DOCUMENT:
			{
				permissionsField = "filePermissions";
			}
			break;

			default:
				break;
		}
		return permissionsField;
	}

	/**
	 * Joins the GUIDs of the folders on the path of this folder, or of a file's parent, with
	 * single spaces, so ["g1","g2"] gives "g1 g2"; other types, a missing parent or an empty list
	 * give "".
	 */
	public String getxParentFolders() throws DataException, ServiceException
	{
		FolderItem pathFolder = null;
		IdcStringBuilder xParentFolders = new IdcStringBuilder();
		switch(m_type)
		{
			case FolderItem.TYPE_FOLDER:
			{
				pathFolder = this;
			}
			break;

			case FolderItem.TYPE_FILE:
			{
				pathFolder = getParent(0);
			}
			break;

			default:
				break;
		}

		if (pathFolder!=null)
		{
			List<String> folderGUIDs = new ArrayList<String>();
			folderGUIDs = FolderCacheUtils.getFoldersOnPathUsingFolderID(pathFolder.m_id);
			int numAdded = 0;
			if(folderGUIDs!=null && folderGUIDs.size()>0)
			{
				for(String folderGUID:folderGUIDs)
				{
					if(numAdded > 0)
					{
						xParentFolders.append(' ');
					}
					xParentFolders.append(folderGUID);
					numAdded += 1;
				}
			}
		}
		
		return xParentFolders.toString();
	}

	/**
	 * A folder or file is a shortcut when its type field is "soft" in any case; documents never
	 * are.
	 */
	public boolean isShortcut()
	{
		switch(m_type)
		{
			case FolderItem.TYPE_FOLDER:
			{
				String folderType = get("fFolderType");
				if(folderType != null && folderType.equalsIgnoreCase("soft"))
				{
					return true;
				}
			}
			break;

			case FolderItem.TYPE_FILE:
			{
				String fileType = get("fFileType");
				if(fileType != null && fileType.equalsIgnoreCase("soft"))
				{
					return true;
				}
			}
			break;

			case FolderItem.TYPE_DOCUMENT:
			{
				return false;
			}

			default:
			break;
		}

		return false;
	}

	/**
	 * Runs the shortcut query for the item's type with fTargetGUID set to its id; any row means at
	 * least one shortcut points at it.
	 */
	public boolean hasShortcuts(Workspace workspace) throws DataException
	{
		String query = "QfldShortCuts";
		switch(m_type)
		{
			case FolderItem.TYPE_FOLDER:
			{
				query = "QfldShortCuts";
			}
			break;

			case FolderItem.TYPE_FILE:
			{
				query = "QfldFileShortCuts";
			}
			break;

			default:
			break;
		}

		DataBinder binder = new DataBinder();
		binder.putLocal("fTargetGUID", m_id);

		ResultSet shortcuts = workspace.createResultSet(query, binder);
		if( !shortcuts.isEmpty() )
		{
			return true;
		}

		return false;
	}
	
	/**
	 * Shortcuts are never counted as shared; otherwise the item is shared when the owner's
	 * shared-by-me folder holds a shortcut to it, matched by target GUID for folders and by
	 * dDocName for leaves.
	 */
	public boolean isShared(BaseFolders framework) throws DataException, ServiceException
	{
		if(isShortcut())
		{
			return false;
		}
		boolean shared = false;
		String owner = get("fOwner");
		FolderItem sharedByMe = FoldersUtils.getUsersSharedByMeFolder(framework, owner);
		if(sharedByMe == null)
		{
			return false;
		}
		
		DataBinder binder = new DataBinder();
		binder.putLocal("fParentGUID", sharedByMe.m_id);

		ResultSet rset;
		if(!m_isLeaf)
		{
			binder.putLocal("fTargetGUID", m_id);
			rset = framework.m_ws.createResultSet("QfldChildShortCut", binder);
		}
		else
		{
			binder.putLocal("dDocName", get("dDocName"));
			rset = framework.m_ws.createResultSet("QfldChildDocumentShortCut", binder);
		}
		if(rset != null && rset.first())
		{
			shared = true;
		}
		
		return shared;
	}
	
	/**
	 * An item directly under the user's favorites container is a favorite; otherwise a
	 * non-shortcut item is one when the container holds a shortcut targeting it; fParentGUID must
	 * be set because its value is compared directly.
	 */
	public boolean isFavorite(BaseFolders framework, String user) throws DataException, ServiceException
	{
		boolean favorite = false;
		
		String favoritesContainerID = FoldersUtils.getUsersFavoritesContainerID(user);
		
		//Check whether the object is under the Favorites Folder.
		if(get("fParentGUID").equalsIgnoreCase(favoritesContainerID))
		{
			favorite = true;
		}
		else
		{
			//If the object is not a shortcut, consider it a favorite if it has a shortcut
			//under the Favorites Folder.
			if(!isShortcut())
			{
				FolderItem favouritesContainer = FoldersUtils.getUsersFavoritesContainer(framework, user);
				if(favouritesContainer != null)
				{
					DataBinder binder = new DataBinder();
					binder.putLocal("fParentGUID", favouritesContainer.m_id);
					binder.putLocal("fTargetGUID", m_id);
					
					ResultSet rset;
					if(!m_isLeaf)
					{
						rset = framework.m_ws.createResultSet("QfldChildShortCut", binder);
					}
					else
					{
						rset = framework.m_ws.createResultSet("QfldChildFileShortCut", binder);
					}
					if(rset != null && rset.first())
					{
						favorite = true;
					}
				}
			}
		}
		
		return favorite;
	}
	
	/**
	 * Valid only for type codes 0 to 3, as the code indexes TYPES directly.
	 */
	public String getType()
	{
		return TYPES[m_type];
	}

	public String getSubType()
	{
		String subType = null;
		switch(m_type)
		{
			case FolderItem.TYPE_FOLDER:
			{
				subType = get("fFolderType");
			}
			break;
		
			case FolderItem.TYPE_FILE:
			{
				subType = get("fFileType");
			}
			break;
		
			default:
				break;
		}

		return subType;
	}
	
	/**
	 * Gives "name[id]", with "{dDocName}" added for files, for example "Report[abc]{DOC1}".
	 */
	public String getQualifiedName()
	{
		String qualifiedName = m_displayName + "[" + m_id + "]";
		if(m_type == FolderItem.TYPE_FILE)
		{
			qualifiedName = qualifiedName + "{" + get("dDocName") + "}";
		}

		return qualifiedName;
	}

	/**
	 * Only stored and returned here; it takes no part in the count changes.
	 */
	public long getSizeIncrement()
	{
		return m_sizeIncrement;
	}

	public void setSizeIncrement(long sizeIncrement)
	{
		this.m_sizeIncrement = sizeIncrement;
	}
	
	public static Object idcVersionInfo(Object arg)
	{
		return ("releaseInfo=dev,releaseRevision=$Rev: 146563 $");
	}
}
