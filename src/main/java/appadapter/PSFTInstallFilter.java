/*
 * Install step for the AppAdapterPSFT component. Using helpers from AfInstallFilterBase, it
 * creates the PSFTAppScanProfiles application field, the PSFTDocClass table, the PSFTDocClassView
 * view, the PSFTAttachment document type, two rules and two profiles. doInstall fixes that order:
 * fields and tables first, then views, document type, rules and profiles.
 */
package appadapter;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.FieldInfo;
import zendatra.server.IdcExtendedLoader;

public class PSFTInstallFilter extends AfInstallFilterBase{

	final private static String COMP_NAME = "AppAdapterPSFT";

	public static Object idcVersionInfo(Object arg) {
		return "releaseInfo=dev,releaseRevision=$Rev: 93861 $";
	}

	/**
	 * Installs the PSFT application fields, tables, views, document type, rules and profiles.
	 */
	@Override
	protected void doInstall(DataBinder binder, ExecutionContext ctx) throws DataException, ServiceException {
		createAppFields();
		createTables();
		createViews();
		createDocType();
		createRule();
                createProfiles();
	}

	/**
	 * Both rules are created by name through the base-class helper.
	 */
	private void createRule() throws DataException, ServiceException {
		super.createRule("PSFTScanRule");
		super.createRule("PSFTDocTypeRule");
	}
        
	private void createAppFields() throws DataException, ServiceException {
		final String[] fieldIds = { "PSFTAppScanProfiles" };
		for (String fieldId : fieldIds) {
			super.createAppField(fieldId);
		}		
	}

	/**
	 * PSFTDocClass gets two columns, each created by the loader with length 100, and is keyed on
	 * documentClassification.
	 */
	private void createTables() throws DataException, ServiceException {
		String name;

		String[] columnNames = new String[0];
		FieldInfo[] fi;
		String[] primKeys = new String[0];

		IdcExtendedLoader loader = getLoader();
		
		name = "PSFTDocClass";
		columnNames = new String [] { "documentClassification", "scanType"};
		fi = loader.createFieldInfo(columnNames, 100);
		primKeys = new String[] { "documentClassification" };
		super.createTable(name, fi, primKeys);
	}

	private void createViews() throws DataException, ServiceException {
		super.createView("PSFTDocClassView");
	}
	
	private void createDocType() throws DataException, ServiceException {
		super.createDocType("PSFTAttachment");
	}
        
	/**
	 * Both profiles are created by name through the base-class helper.
	 */
	private void createProfiles() throws DataException, ServiceException {
		super.createProfile("PSFTProfile");
                super.createProfile("PSFTScanProfile");
	}
}
