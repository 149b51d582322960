/*
 * Stores, as a JPA entity that can also be marshalled as XML, the permissions one security member
 * holds over one system-wide area. Each row is keyed by the base security key plus the area, which
 * is why SystemSecurityPk adds the systemArea field. SystemArea maps each constant to a display
 * name for lookups. The embedded Permissions object holds one short flag per entry in
 * availablePermissions, and its equality, hashing and text form all walk that list in order. The
 * named queries list rows, bulk-delete them, count them or fetch them sorted by name for a single
 * area.
 */
package oracle.imaging;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Access and privileges to system wide components
 */
@Entity
@Table(name="SYSTEM_SECURITY")
@IdClass(SystemSecurity.SystemSecurityPk.class)
@NamedQueries(
{
// DeleteArea is a bulk delete, so it removes every member's row for the area in one statement.
@NamedQuery(name="SystemSecurity.FindAll", query="SELECT s FROM SystemSecurity s"),
@NamedQuery(name="SystemSecurity.DeleteArea", query="DELETE FROM SystemSecurity s WHERE s.systemArea = :systemArea"),
@NamedQuery(name="SystemSecurity.FindByArea", query="SELECT s FROM SystemSecurity s WHERE s.systemArea = :systemArea order by s.name"),
@NamedQuery(name="SystemSecurity.GetCountByArea", query="SELECT COUNT(s) FROM SystemSecurity s WHERE s.systemArea = :systemArea")
})
@XmlRootElement(name="systemSecurityItem")
@XmlType(name="SystemSecurity")
@XmlAccessorType(XmlAccessType.FIELD)
public class SystemSecurity extends BaseSecurity
{
	private static final long serialVersionUID = 1L;
	
	// Under the IdClass rule, systemArea here must keep the same name and type as the entity's @Id
	// field.
	static class SystemSecurityPk extends BaseSecurity.Key
	{
		SystemArea systemArea;
	}
	
	/**
	 * All the possible areas that security can be applied to
	 */
	public static enum SystemArea
	{
		@XmlEnumValue("APPLICATIONS") APPLICATIONS("Applications"),
		@XmlEnumValue("INPUTS") INPUTS("Inputs"),
		@XmlEnumValue("SEARCHES") SEARCHES("Searches"),
		@XmlEnumValue("INTEGRATIONS") INTEGRATIONS("Integrations"),
		@XmlEnumValue("SOLUTIONS") SOLUTIONS("Solutions"),
		@XmlEnumValue("CONNECTIONS") CONNECTIONS("Connections");
		
		/** Name used in lookups */
		private String friendlyName;
		/**
		 * The map is filled in the static block rather than in the constructor because an enum
		 * constructor cannot touch non-constant static fields, and the constants are built before
		 * this map exists.
		 */
		private static HashMap<String, SystemArea> nameAreaMap = new HashMap<String, SystemArea>();
		
		/**
		 * Create the maps we need for easy look ups
		 */
		static
		{
			for (SystemArea systemArea: values())
				nameAreaMap.put(systemArea.getFriendlyName(), systemArea);
		}
		
		/**
		 * Constructor
		 * @param friendlyName the name to be used in lookups
		 */
		SystemArea(String friendlyName)
		{
			this.friendlyName = friendlyName;
		}
		
		/**
		 * Retrieves the friendly name for the area
		 * @return the friendly name
		 */
		public String getFriendlyName()
		{
			return this.friendlyName;
		}
		
		
		/**
		 * Resolves a display name, not a constant name: "Searches" returns SEARCHES, while
		 * "SEARCHES", an unknown name or null finds nothing in the map and throws
		 * IllegalArgumentException.
		 */
		public static SystemArea toEnum(String friendlyName)
		{
			SystemArea systemArea = nameAreaMap.get(friendlyName);
			if(systemArea == null)
				throw new IllegalArgumentException(friendlyName);
			return systemArea;
		}
	}
	
	/** The permissions available to system security */
	private static List<BasePermissions.Permission> availablePermissions =
		Collections.unmodifiableList(Arrays.asList(BasePermissions.Permission.ADMINISTRATOR, BasePermissions.Permission.CREATE));

	/** 
	 * Retrieves the available permissions
	 * @return the available permissions
	 */
	public static List<BasePermissions.Permission> getAvailablePermissions()
	{
		return availablePermissions;
	}
	
	// The area is stored by constant name in a 16-character column, and the longest name,
	// INTEGRATIONS, has 12 characters, so a renamed or added constant must fit and will change the
	// stored values.
	@Id
	@Column(length=16)
	@Enumerated(EnumType.STRING)
	protected SystemArea systemArea;	
		
	/** The permissions to be applied to the security */
	@Embedded
	@XmlElement(name="permissions")
	private Permissions permissions;
	
	/**
	 * Default constructor
	 */
	public SystemSecurity()
	{
		// Permissions() calls this(false), so an entity built this way starts with every
		// permission off.
		this.permissions = new Permissions();
	}
	
	/**
	 * Constructor that initializes all permissions
	 * @param securityMember the entity to apply the security to
	 * @param allowAll true will allow all access. false will disallow all access.
	 */
	public SystemSecurity(SecurityMember securityMember, boolean allowAll)
	{
		super(securityMember);
		
		this.permissions = new Permissions();
		// setAll, inherited from BasePermissions, then turns every registered permission on or off
		// according to allowAll.
		this.permissions.setAll(allowAll);
	}
	
	/**
	 * Constructor that intializes permissions to the given value
	 * @param securityMember the entity to apply the security
	 * @param permissions the permissions to apply
	 */
	public SystemSecurity(SecurityMember securityMember, Permissions permissions)
	{
		super(securityMember);
		
		// The caller's object is kept as it is, so later changes to it show up in this entity.
		this.permissions = permissions;
	}
	
	/**
	 * Retrieves the permissions to apply to the entity
	 * @return the permissions
	 */
	@Override
	public Permissions getPermissions()
	{
		return this.permissions;
	}
	
	/**
	 * Permission(s) that specifies what access the security member has to a given system area
	 */
	@Embeddable
	@XmlType(name="SystemPermissions")
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Permissions extends BasePermissions
	{
		private static final long serialVersionUID = 1L;
	
		/** Allow/restrict having administration privilege to a system area */
		@Column(name="CAN_ADMINISTOR")
		@XmlElement(name="Administrator")
		short administrator;
		
		/** Allows can't/can create items within a system area */
		@Column(name="CAN_CREATE")
		@XmlElement(name="create")
		short create;	
		
		/**
		 * Constructor
		 */
		public Permissions()
		{
			this(false);
		}
	
		/**
		 * Constructor
		 */
		public Permissions(boolean fullPermissions)
		{
			// Registers ADMINISTRATOR and CREATE with the base class before setAll is applied to
			// them.
			addPermissions(availablePermissions);
			
			this.setAll(fullPermissions);
		}
		
		/**
		 * Sets the administrator permission
		 * @param administrator true/false indicates whether security member has administration access
		 */
		public void setAdministrator(boolean administrator)
		{
			// Each flag is stored as a short in its own numeric column, here CAN_ADMINISTOR.
			this.administrator = convertBoolToShort(administrator); 
		}
		
		/**
		 * Retrieves whether security member has administrator access
		 * @return true/if administration access is allowed
		 */
		public boolean getAdministrator()
		{ 
			return convertShortToBool(administrator); 
		}
		
		/**
		 * Sets the create permission
		 * @param create true/false indicates whether a member can/can't create items withins an area
		 */
		public void setCreate(boolean create)
		{
			this.create = convertBoolToShort(create);
		}
		
		/** 
		 * Retrieves whether the security member has create access
		 * @return true/false indicates whether a member can/can't create items withins an area 
		 */
		public boolean getCreate()
		{
			return convertShortToBool(create);
		}
		
		@Override
		public boolean equals(Object object)
		{
			if (this == object)
				return true;
			
			if (!(object instanceof Permissions))
				return false;
			
			// Two Permissions are equal when their hashes match, and each hash is built only from
			// the permission values.
			return (this.hashCode() == object.hashCode());
		}
		
		@Override
		public int hashCode()
		{
			// With the list ADMINISTRATOR then CREATE, the loop yields 37 * (37 * 0 + a) + c,
			// which is 37a + c, where a and c are the converted values of the two flags.
			int PRIME = 37;
			int result = 0;
			
			// Because the walk follows list order, reordering availablePermissions changes both
			// the hashes and the toString output.
			for (int i = 0, count = availablePermissions.size(); i < count; i++)
			{
				Permission key = availablePermissions.get(i);
				
				result = (PRIME * result) + convertBoolToShort(this.getPermission(key));
			}
			
			return result;
		}
		
		@Override
		public String toString()
		{			
			// The result has the form [x=true,y=false], where the names come from each
			// permission's getPropName.
			StringBuffer sb = new StringBuffer("[");
			
			for (int i = 0, count = availablePermissions.size(); i < count; i++)
			{
				Permission key = availablePermissions.get(i);
				
				sb.append(key.getPropName()).append("=");
				sb.append(this.getPermission(key));

				// A comma goes only between entries, so an empty list gives "[]".
				if(i + 1 < count)
					sb.append(",");
			}
			
			sb.append("]");
			
			return sb.toString();
		}
	}	
    // Returns the same fixed release string whatever the argument.
    public static Object idcVersionInfo(Object d) { return "releaseInfo=dev,releaseRevision=$Rev: 120175 $"; }
}
