/*
 * Runs the Folios startup hooks, chosen by the "filterParameter" string cached in the context. The
 * before-cache-load hook upgrades the database according to the stored component level, through
 * contentFoliosUpgrade and addFolioMetadataField. It then adds folio fields to the subscription
 * collated field list and enforces the DocumentOriented subscription method. The
 * after-services-load hook creates or repairs the schema views and relation in addFolioSchema,
 * then records the component state. The upgrade steps are keyed to levels below 7, 9 and 10, and
 * both hooks rely on an IdcExtendedLoader taken from the context or built for a Service context.
 */
package folios;

import zendatra.common.ExecutionContext;
import zendatra.common.IdcStringBuilder;
import zendatra.common.NumberUtils;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.IdcExtendedLoader;
import zendatra.server.Service;
import zendatra.server.SubjectManager;
import zendatra.server.schema.SchemaInitUtils;
import zendatra.server.schema.SchemaManager;
import zendatra.server.schema.SchemaStorage;
import zendatra.server.schema.ServerSchemaManager;
import zendatra.shared.ComponentClassFactory;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;
import zendatra.shared.schema.SchemaRelationData;
import zendatra.shared.schema.SchemaViewData;

public class FolioInstallFilter implements FilterImplementor
{
	/**
	 * default constructor
	 */
	public FolioInstallFilter()
	{
	}

	/**
	 * startup filter initialization
	 *
	 * @param ws the workspace
	 * @param binder the binder
	 * @param cxt the execution context
	 * @throws DataException
	 * @throws ServiceException
	 */
	public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
	throws DataException, ServiceException
	{
        // Any other parameter value, or no String parameter at all, changes nothing and still
        // returns 0.
        Object paramObj = cxt.getCachedObject("filterParameter");
        if (paramObj != null && paramObj instanceof String)
        {
            String param = (String)paramObj;

            // obtain a loader from the context or create one
            IdcExtendedLoader loader = null;
            // When the context is the loader itself, its workspace stands in for a null ws; a
            // Service context gets a newly created loader, and the ws passed in is kept.
            if (cxt instanceof IdcExtendedLoader)
            {
                loader = (IdcExtendedLoader)cxt;
                if (ws == null)
                    ws = loader.getLoaderWorkspace();
            }
            else if (cxt instanceof Service)
            {
                loader = (IdcExtendedLoader)ComponentClassFactory.createClassInstance("IdcExtendedLoader", "zendatra.server.IdcExtendedLoader", "!csCustomInitializerConstructionError");
            }

            String updateState = loader.getDBConfigValue("ComponentUpdate", "ContentFolios", "7.51");
            // The stored ContentFolios update state is read as an integer, and a value that
            // doesn't parse gives 0, which runs every step in contentFoliosUpgrade.
            int compLevel = NumberUtils.parseInteger(updateState, 0);

            if (param.equals("extraBeforeCacheLoadInit"))
            {
                contentFoliosUpgrade(loader, ws, compLevel);

                // add the folio fields to the subscription collated field list
                String extraFields = "dSubscriptionRule,FolioChangeTypes";
                // The folio fields are appended to any configured list rather than replacing it,
                // and with no configured list they become the whole value; for example a
                // configured "a,b" becomes "a,b,dSubscriptionRule,FolioChangeTypes".
                String cfgVal = SharedObjects.getEnvironmentValue("AdditionalSubscriptionCollatedFieldList");
                if (cfgVal == null)
                    cfgVal = extraFields;
                else
                    cfgVal = cfgVal + "," + extraFields;
                SharedObjects.putEnvironmentValue("AdditionalSubscriptionCollatedFieldList", cfgVal);

				// folio subscriptions require the DocumentOriented subscription method
				String subMethod = SharedObjects.getEnvironmentValue("SubscriptionMethod");
				// An unset method is treated like DocumentOriented and written out explicitly; any
				// other configured value is left in place and only traced as a warning.
				if (subMethod==null || subMethod.equals("DocumentOriented"))
				{
					if (SystemUtils.m_verbose)
						SystemUtils.trace("folios", "SubscriptionMethod has been set to 'DocumentOriented'.  This will allow subscriptions to folio items to work correctly.");

					SharedObjects.putEnvironmentValue("SubscriptionMethod", "DocumentOriented");
				}
				else
				{
					SystemUtils.trace("folios", "SubscriptionMethod has been set to a value other than 'DocumentOriented'.  This will prevent subscriptions to folio items from working correctly.");
				}
            }
			else if (param.equals("extraAfterServicesLoadInit"))
			{
                // The component state is written only when a workspace is available; without one
                // the stored level stays as it was, so the upgrade steps run again on the next
                // start.
                addFolioSchema();

                // update the component state
                if (ws != null)
                    loader.setDBConfigValue("ComponentUpdate", "ContentFolios", "7.51", "11");
			}
        }
		// Always 0, whichever branch ran.
		return 0;
	}

    /**
     * creates/updates the schema items used by the Folios module
     * @throws ServiceException
     * @throws DataException
     */
    protected void addFolioSchema()
    throws ServiceException, DataException
    {
        // SchemaInitUtils wraps the manager for creating views and generic objects; schemaChanged
        // collects whether any create or update happened, so that a single change notification
        // goes out at the end.
        ServerSchemaManager manager = SchemaManager.getManager(null);
        SchemaInitUtils schemaUtil = new SchemaInitUtils();
        schemaUtil.init(manager);
        boolean schemaChanged = false; // whether we changed the metadata in any way
        // views: name, table, internal column, label column, criteria field, criteria value, extra option
        String ops[][] =
        {
            {"NodePropertyView", "FolioDataDefinition", "id", "id", "type", "node", null },
            {"LinkPropertyView", "FolioDataDefinition", "id", "id", "type", "link", null },
            {"NodeRemovalTypeView", "NodeRemovalTypes", "id", "displayLabel", "doPublish", "true", null},
            {"CpdTreeDisplayFunctionMapView", "CpdTreeDisplayFunctionMap", "key", "key", "doPublish", "true", null},
            {"CpdPopupEditActionsView", "CpdPopupEditActions", "id", "displayLabel", "doPublish", "true", null},
            {"ItemPropertyView", "CpdExtraFormFields", "name", "name", "doPublish", "true", "name" },
        };

        // Each ops row becomes a filtered view when missing, or has its column list resynced when
        // present; for example NodePropertyView on FolioDataDefinition gets
        // schCriteriaField0=type, schCriteriaValue0=node and
        // schDefaultDisplayExpression=<$lc(id)$>, so it lists only rows whose type is node.
        SchemaStorage viewStorage = manager.getStorageImplementor("SchemaViewConfig");
        for (int i = 0; i < ops.length; i++)
        {
            SchemaViewData view = (SchemaViewData)viewStorage.getSchemaData(ops[i][0]);
            if (view == null)
            {
                String[] viewOps =
                {
                    "schCriteriaField0=" + ops[i][4],
                    "schCriteriaValue0=" + ops[i][5],
                    "schDefaultDisplayExpression=<$lc(" + ops[i][3] + ")$>",
                    "schRequiredFeatures=Folios",
                };
                // The seventh column is passed as the extra option; only ItemPropertyView supplies
                // one, "name", the rest pass null.
                schemaUtil.addSharedObjectsTableView(ops[i][1], ops[i][0], ops[i][2], ops[i][3], viewOps, ops[i][6]);
                schemaChanged = true;
            }
            else
            {
                // check the field lists are correct
                DataBinder binder = view.getData();

                // get the columns from the table
                DataResultSet drset = SharedObjects.getTable(ops[i][1]);
                // Builds the table's field names comma-separated in column order, e.g. fields id,
                // type, label give "id,type,label"; any difference from schViewColumns, including
                // a different order, triggers an update of the stored view.
                IdcStringBuilder builder = new IdcStringBuilder();
                for (int j = 0; j < drset.getNumFields(); j++)
                {
                    if (j > 0)
                        builder.append(',');
                    builder.append(drset.getFieldName(j));
                }
                String columnList = builder.toString();

                // get the columns from the view
                String colList = view.get("schViewColumns");

                // compare the contents
                if (!columnList.equals(colList))
                {
                    // update the list
                    binder.putLocal("schViewColumns", columnList);
                    // The true flag makes this an update of the existing view, with the binder
                    // still holding all its other stored settings.
                    viewStorage.createOrUpdate(ops[i][0], binder, true); // updating
                    schemaChanged = true;
                }
            }
        }

        // add special user profile view (PneDocProfileView) - this is a generic profile
        // view that just uses dpName as the key
        String viewName = "PneDocProfileView";
        SchemaViewData view = (SchemaViewData)viewStorage.getSchemaData(viewName);
        // a schTopicName key marks an older definition of the view, which is replaced
        boolean hasOldKey = (view != null) && (view.get("schTopicName") != null);
        // Only a missing or old-format view is written; a current definition is left as is even if
        // its settings differ from the ones below.
        if (view == null || hasOldKey)
        {
            // The binder is a full definition, not a patch: an old-format view is overwritten
            // through viewStorage.createOrUpdate with the update flag set, while a missing one is
            // created through addGenericObject with the flag cleared.
            DataBinder binder = new DataBinder();
            binder.putLocal("schIsSystemObject", "true");
            binder.putLocal("schViewName", viewName);
            binder.putLocal("schViewDescription", "System view on UserProfle topic table " + viewName);
            binder.putLocal("schViewType", "UserProfileTable");
            binder.putLocal("schTableName", "PneDocumentProfiles");
            binder.putLocal("schTopicLoadScript", "<$utLoadDocumentProfiles(\"pne_portal\", \"PneDocumentProfiles\")$>");
            binder.putLocal("schLabelColumn", "dpDisplayLabel");
            binder.putLocal("schInternalColumn", "dpName");
            binder.putLocal("schViewColumns", "dpName,dpDescription,dpDisplayLabel,dpTriggerValue,dpOrder,dpIsCheckin,dpIsSearch,dpCheckinEnabled,dpSearchEnabled");
            binder.putLocal("schSecurityImplementor", "idc.server.schema.UserProfileSchemaSecurityFilter");
            binder.putLocal("PublishViewData", "0");
            binder.putLocal("schRequiredFeatures", "Folios,UserProfileSchemaLoader");

            // do the create
            if (hasOldKey)
                viewStorage.createOrUpdate(viewName, binder, hasOldKey);
            else
                schemaUtil.addGenericObject("View", viewName, binder, hasOldKey);
            schemaChanged = true;
        }

        // add a relation definition for mapping the generic table
        String relName = "GenericUserProfileRelation";
        // The relation ties the profile view, by name, to the UserProfileTable type; it is only
        // created when missing and never updated here.
        SchemaStorage relationStorage = manager.getStorageImplementor("SchemaRelationConfig");
        SchemaRelationData relation = (SchemaRelationData)relationStorage.getSchemaData(relName);
        if (relation == null)
        {
            DataBinder binder = new DataBinder();
            binder.putLocal("schIsSystemObject", "true");
            binder.putLocal("schRelationName", relName);
            binder.putLocal("schUserProfileViews", viewName);
            binder.putLocal("schRelationType", "UserProfileTable");
            binder.putLocal("schRequiredFeatures", "Folios,UserProfileSchemaLoader");

            schemaUtil.addGenericObject("Relation", relName, binder, false);
            schemaChanged = true;
        }

        // fire a notification
        if (schemaChanged)
            SubjectManager.notifyChanged("schema");
    }

	/**
	 * Applies each step whose threshold is above compLevel, oldest first, so a level of 0 runs all
	 * three and a level of 9 runs only the xCpdIsLocked step. Each step checks for existing
	 * columns first, so rerunning a step does not add them twice.
	 */
	protected void contentFoliosUpgrade(IdcExtendedLoader loader,
		Workspace ws, int compLevel)
	throws DataException, ServiceException
	{
		if (compLevel < 7)
		{
			SystemUtils.trace("folios", "Adding xCpdIsTemplateEnabled metadata field.");
			addFolioMetadataField(loader, ws, "CpdIsTemplateEnabled", false);
		}

        if (compLevel < 9)
        {
            // add the dSubscriptionRule column to the Subscription table
            ResultSet rset = ws.createResultSetSQL("SELECT * FROM Subscription WHERE dSubscriptionID='0'");
            // The query only serves to expose the Subscription table's columns; dSubscriptionRule
            // is absent when its FieldInfo index stays negative, and only then is the column
            // added.
            FieldInfo info = new FieldInfo();
            rset.getFieldInfo("dSubscriptionRule", info);
            if (info.m_index < 0)
            {
                String []col = { "dSubscriptionRule" };
                FieldInfo []fi = loader.createFieldInfo(col, 50);
                ws.alterTable("Subscription", fi, null, null);
            }
        }

        if (compLevel < 10)
        {
            // add the xCpdIsLocked metadata field
            SystemUtils.trace("folios", "Adding xCpdIsLocked metadata field.");
            addFolioMetadataField(loader, ws, "CpdIsLocked", false);
        }
	}

	/**
	 * Registers metadata field "x"+name as a disabled, non-searchable Int option-list field backed
	 * by TrueFalseView, then adds the matching DocMeta column. For example, name CpdIsLocked with
	 * defVal false gives dName xCpdIsLocked, caption apCpdIsLocked and default 0. Returns true
	 * only when the column was added in this call.
	 */
	public boolean addFolioMetadataField(IdcExtendedLoader loader,
		Workspace ws, String name, boolean defVal)
	throws DataException
	{
		boolean retVal = false;
		// query for the next dOrder
		ResultSet rset;
		String maxOrderQuery = "SELECT MAX(dOrder) AS dOrder FROM DocMetaDefinition";
		rset = ws.createResultSetSQL(maxOrderQuery);
		String orderStr = ResultSetUtils.getValue(rset, "dOrder");
		// The new field takes the next dOrder after the current highest; an empty table or a
		// non-numeric value gives 1.
		int order = NumberUtils.parseInteger(orderStr, 0) + 1;

		// insert the new field
		DataBinder binder = new DataBinder();
		binder.putLocal("dIsPlaceholderField", "0");
		binder.putLocal("dName", "x" + name);
		binder.putLocal("dOrder", "" + order);
		binder.putLocal("dType", "Int");
		binder.putLocal("dIsRequired", "0");
		binder.putLocal("dIsEnabled", "0");
		binder.putLocal("dIsSearchable", "0");
		binder.putLocal("dDefaultValue", (defVal ? "1" : "0"));
		binder.putLocal("dCaption", "ap" + name);
		binder.putLocal("dIsOptionList", "1");
		binder.putLocal("dOptionListKey", "view://TrueFalseView");
		binder.putLocal("dOptionListType", "strict");
		binder.putLocal("dDecimalScale", "");

		// insert the new metadata field
		rset = ws.createResultSet("Qmetadef", binder);
		// The definition row is inserted only when Qmetadef returns no rows for this binder, so a
		// rerun after a partial upgrade does not insert it twice.
		if (rset.isEmpty() == true)
			ws.execute("Imetadef", binder);

		// add the new column
		rset = ws.createResultSetSQL("SELECT * FROM DocMeta WHERE dID=0");
		FieldInfo info = new FieldInfo();
		rset.getFieldInfo("x" + name, info);
		if (info.m_index < 0)
		{
			FieldInfo []fi = loader.createFieldInfo(new String[] { "x" + name }, 30);
			fi[0].m_type = 3;
			ws.alterTable("DocMeta", fi, null, new String[] { "dID" });
			retVal = true;
		}
		return retVal;
	}

	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 98983 $";
	}
}
