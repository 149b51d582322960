/*
 * Searches the identity store for users and groups and converts each result into a BpelUser. Every
 * search gets the IdentityManager singleton, runs a filter query, maps each User or Group into a
 * BpelUser, and collects the results in a TreeSet, so they come back sorted by BpelUser's natural
 * ordering with duplicates removed. An ImagingException from the store is logged at SEVERE and
 * rethrown as an AxfException with a message key and the original cause. Each search is timed with
 * an AxfTimingLogPoint, which is started on construction and closed with exit().
 */
package oracle.imaging.axf.servicemodules.bpel.workflow;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.igf.ids.Group;
import oracle.igf.ids.User;
import oracle.imaging.ImagingException;
import oracle.imaging.axf.dmslogging.AxfTimingLogPoint;
import oracle.imaging.axf.resources.AxfException;
import oracle.imaging.security.opss.IdentityManager;

/**
 * Looks up users and groups through the {@link IdentityManager} and
 * converts them to {@link BpelUser} instances.
 */
public class BPELPolicyManager 
{
    /**
     * Logger shared under the AXF name. FINER messages are wrapped in isLoggable checks, so their
     * strings are built only when that level is enabled.
     */
    protected Logger logger = Logger.getLogger("oracle.imaging.axf");

    public BPELPolicyManager() 
    {
    }

    /**
     * Searches for BPEL users by the "name" attribute using the user filter
     * @param userFilter to be used for search
     * @return list of BPEL users
     * @throws AxfException exception
     */
    public List<BpelUser> findUsers(String userFilter) throws AxfException 
    {
        List<BpelUser> securityMembers = null;

        AxfTimingLogPoint logPoint = new AxfTimingLogPoint(true);
        
        // Searches on the "name" attribute, so findUsers("web*") returns the same results as
        // findUsers("name", "web*").
        securityMembers = findUsers("name" , userFilter );

        logPoint.exit();
        return securityMembers;
    }
    
    
    /**
     * Searches for BPEL users based on the user filter passed for a spcific attribute
     * @param userFilter to be used for search
     * @param userProfile attribute of user that is to be searched
     * @return list of BPEL users
     * @throws AxfException exception
     */
    public List<BpelUser> findUsers(String userProfile, String userFilter) throws AxfException 
    {
        AxfTimingLogPoint logPoint = new AxfTimingLogPoint(true);
        // The TreeSet uses BpelUser's natural ordering to sort the results and drops any entries
        // that compare as equal.
        Set<BpelUser> users = new TreeSet<BpelUser>();
        try 
        {
            IdentityManager identityManager = IdentityManager.getInstance();
            
            if(logger.isLoggable(Level.FINER))
            {
                logger.log(Level.FINER, "Searching users, profile: "+userProfile+", filter: "+userFilter);
            }
                
            // The attribute name and filter are passed through unchanged; the filters in main use
            // * as a wildcard, for example "*co*".
            List<User> idmUsers = identityManager.findUsers(userProfile, userFilter);
            for (int i = 0; i < idmUsers.size(); i++) {
                users.add(setBpelUser(idmUsers.get(i)));
                
                if(logger.isLoggable(Level.FINER))
                {
                    // Converts the user a second time only to read its name for the log line. This
                    // happens only when FINER logging is enabled.
                    logger.log(Level.FINER, "Adding user to results: "+setBpelUser(idmUsers.get(i)).getUserName());
                }
            }
        } catch (ImagingException ie) 
        {
            logger.log(Level.SEVERE, ie.getMessage(), ie);
            // Wraps the failure so callers only need to handle AxfException. When this path is
            // taken, the timing point's exit() is not reached.
            throw new AxfException("TCM-91213", ie);
        }
        logPoint.exit();
        // Copies the sorted set into a new raw ArrayList, so callers get the results in sorted
        // order.
        return new ArrayList(users);
    }

    /**
     * Searches for BPEL groups based on the group filter passed
     * @param groupFilter to be used for searching for BPEL groups
     * @return list of BpelUsers
     * @throws AxfException exception
     */
    public List<BpelUser> findGroups(String groupFilter) throws AxfException 
    {
        List<BpelUser> securityMembers = null;

            AxfTimingLogPoint logPoint = new AxfTimingLogPoint(true);
        
        // Groups are searched by name only, through findRolesByName.
        securityMembers = findRolesByName( groupFilter );

            logPoint.exit();
        return securityMembers;
    }    
    
    /**
     * Searches for BPEL groups by name using the role filter passed
     * @param roleFilter to be used for searching for BPEL groups
     * @return list of BpelUsers
     * @throws AxfException exception
     */
    public List<BpelUser> findRolesByName(String roleFilter) throws AxfException 
    {
        AxfTimingLogPoint logPoint = new AxfTimingLogPoint(false);
        Set<BpelUser> roles = new TreeSet<BpelUser>();
        
        try 
        {
            IdentityManager identityManager = null;
            identityManager = IdentityManager.getInstance();
            // Role search takes only a name filter, with no attribute argument.
            List<Group> idmRoles = identityManager.findRolesByName(roleFilter);
            for (int i = 0; i < idmRoles.size(); i++) {
                roles.add(getBpelRole(idmRoles.get(i)));
            }
        } catch (ImagingException ie) {
            logger.log(Level.SEVERE, ie.getMessage(), ie);
            throw new AxfException("TCM-91214", ie);
        }

        logPoint.exit();
        return new ArrayList(roles);
    }
    
    /**
     * Copies identity-store attributes into the matching BpelUser fields. The realm name is the
     * only field taken from the principal's name instead of from an attribute.
     */
    private BpelUser setBpelUser(User policyStoreUser)
    {
        BpelUser user = new BpelUser();
        user.setDisplayName(policyStoreUser.getAttributeValue("displayname"));
        user.setDescription(policyStoreUser.getAttributeValue("description"));

        user.setEmail(policyStoreUser.getAttributeValue("mail"));
        user.setFax(policyStoreUser.getAttributeValue("fax"));
        user.setFirstName(policyStoreUser.getAttributeValue("firstname"));
        user.setHomePhone(policyStoreUser.getAttributeValue("homephone"));
        user.setLanguagePreference(policyStoreUser.getAttributeValue("preferredlanguage"));
        user.setLastName(policyStoreUser.getAttributeValue("lastname"));
        user.setManager(policyStoreUser.getAttributeValue("manager"));
        user.setMiddleName(policyStoreUser.getAttributeValue("middlename"));
        user.setMobile(policyStoreUser.getAttributeValue("mobile"));
        user.setPager(policyStoreUser.getAttributeValue("pager"));
        user.setRealmName(policyStoreUser.getPrincipal().getName());
        user.setTimeZone(policyStoreUser.getAttributeValue("timezone"));
        user.setTitle(policyStoreUser.getAttributeValue("title"));
        user.setUserName(policyStoreUser.getAttributeValue("name"));
        user.setWorkPhone(policyStoreUser.getAttributeValue("telephone"));
            
        return user;
    }

    /**
     * Roles carry only display name, name and description. Every other BpelUser field keeps its
     * default.
     */
    private BpelUser getBpelRole(Group policyStoreRole) {
        AxfTimingLogPoint logPoint = new AxfTimingLogPoint(false);
        BpelUser user = new BpelUser();
        user.setDisplayName(policyStoreRole.getAttributeValue("displayname"));
        user.setUserName(policyStoreRole.getAttributeValue("name"));                

        user.setDescription(policyStoreRole.getAttributeValue("description"));

        logPoint.exit();
        return user;
    }
    
    /**
     * Test main method
     * @param args ignored
     */
    public static void main(String args[])
    {
        try
        {
            // Runs three user searches and prints how many results each returns. Any exception is
            // printed and not rethrown.
            BPELPolicyManager policyManager = new BPELPolicyManager();
            List results = policyManager.findUsers("web*");
            System.out.println("list = "+results.size());
            results = policyManager.findUsers("name","*co*");
            System.out.println("list = "+results.size());
            results = policyManager.findUsers("firstname","*g*");
            System.out.println("list = "+results.size());
        }
        catch(Exception e)
        {
            e.printStackTrace(); 
        }
    }
}
