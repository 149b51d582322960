/*
 * Empty English subclass, so English-locale lookups resolve to the base table.
 */
package oracle.ucm.dbconfig.i18n;

public class ClientResources_en extends ClientResources {
	
	// IDC Version Information
	public static Object idcVersionInfo(Object isReleaseInfoMode) {
		return "releaseInfo=dev,releaseRevision=$Rev: 139172 $";
	}
	
}
