/*
 * The bean systemSecurity: what the user may do in each system area (create its definitions,
 * change its security), read once from the security service.
 */
package oracle.imaging.ui.backing;

import java.util.EnumMap;
import java.util.Map;

import oracle.imaging.SystemSecurity.Permissions;
import oracle.imaging.SystemSecurity.SystemArea;
import oracle.imaging.ui.model.ImagingADFBean;

/**
 * Each getter asks about one system area. An area's permissions are fetched from the security
 * service only on first use and then reused.
 */
public class SystemSecurity extends ImagingADFBean
{
    /**
     * An EnumMap cache keyed by area. An area is missing until its first successful fetch.
     */
    private final Map<SystemArea, Permissions> permissions = new EnumMap<SystemArea, Permissions>(SystemArea.class);

    /**
     * A cache hit returns at once. On a miss the permissions are fetched and stored; on failure
     * null is returned.
     */
    private Permissions getPermissions(SystemArea area)
    {
        if (!permissions.containsKey(area))
        {
            try
            {
                permissions.put(area, getSecurityService().getSystemPermissions(area));
            }
            catch (Exception e)
            {
                // The failure is shown to the user and nothing is cached, so the next call for
                // that area asks the service again.
                reportErrorInUI(e);
                return null;
            }
        }
        return permissions.get(area);
    }

    private boolean canCreate(SystemArea area)
    {
        Permissions p = getPermissions(area);
        // A failed fetch (null) counts as no permission.
        return p != null && p.getCreate();
    }

    private boolean canModifySecurity(SystemArea area)
    {
        Permissions p = getPermissions(area);
        // Changing an area's security requires the administrator permission, not a separate one.
        return p != null && p.getAdministrator();
    }

    public boolean getCanCreateApplicationDefinition()
    {
        return canCreate(SystemArea.APPLICATIONS);
    }

    public boolean getCanCreateInputDefinition()
    {
        return canCreate(SystemArea.INPUTS);
    }

    public boolean getCanCreateSearchDefinition()
    {
        return canCreate(SystemArea.SEARCHES);
    }

    public boolean getCanCreateConnectionDefinition()
    {
        return canCreate(SystemArea.CONNECTIONS);
    }

    public boolean getCanModifyApplicationsSecurity()
    {
        return canModifySecurity(SystemArea.APPLICATIONS);
    }

    public boolean getCanModifyInputsSecurity()
    {
        return canModifySecurity(SystemArea.INPUTS);
    }

    public boolean getCanModifySearchesSecurity()
    {
        return canModifySecurity(SystemArea.SEARCHES);
    }

    public boolean getCanModifyConnectionsSecurity()
    {
        return canModifySecurity(SystemArea.CONNECTIONS);
    }

    public boolean getCanModifySolutionsSecurity()
    {
        return canModifySecurity(SystemArea.SOLUTIONS);
    }
}
