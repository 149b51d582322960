/*
 * Attaches a named security policy to one fixed web service port in a WebLogic domain through a
 * remote JMX call. main checks for six positional arguments and passes them to setSecurityPolicy.
 * setSecurityPolicy wraps the policy name in a CompositeData, opens a domain runtime connection
 * through initRuntimeConnection, and invokes attachPolicyReference on the domain's
 * WseePolicySubjectManagerRuntime MBean. No state is kept between calls, and every run opens its
 * own connection.
 */
package oracle.ucm.config;

import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import weblogic.wsee.policy.deployment.WseePolicyReferenceInfo;

/*
 * Attaches an owsm security policy to the IdcWebLoginPort endpoint of the
 * Oracle UCM Native Web Services weblogic application through the domain runtime MBean server.
 */
public class WsSecurityConfig
{
	public static void main(String[] args)
		throws Exception
	{
		// Fewer than six arguments only prints usage, and main still returns normally; arguments
		// after the sixth are ignored.
		if (args.length < 6)
		{
			System.out.println("Usage: WsSecurityConfig <adminServerHost> <adminServerPort> <adminUser> <adminPassword> <domainName> <policyName>");
		}
		else
		{
			//...get script arguments
			String adminServerHost = args[0];
			String adminServerPort = args[1];
			String adminUser = args[2];
			String adminPassword = args[3];
			String domainName = args[4];
			String policyName = args[5]; 
			
			//...invoke function to attach policy to weblogic enpoint
			setSecurityPolicy(adminServerHost, adminServerPort, adminUser, adminPassword, domainName, policyName);
		}
	}
	
	public static void setSecurityPolicy(String adminServerHost, 	
		     String adminServerPort, 
		     String adminUser, 
		     String adminPassword, 
		     String domainName, 
		     String policyName)
		throws Exception
	{
		String policy = policyName;
		
		//...create a pre-populated wsee policy reference object
		WseePolicyReferenceInfo policyRef = new WseePolicyReferenceInfo();
		// Category and URI must both be set before the conversion below, because the resulting
		// CompositeData is what the MBean receives.
		policyRef.setCategory("owsm-security");
		policyRef.setUri(policy);
		CompositeData cData = WseePolicyReferenceInfo.from(policyRef);
		
		//...build policy subject for endpoint
		String policySubject = "/domain/server/Oracle UCM Native Web Services/WEBs/idcnativews.war/WLSWEBSERVICEs/IdcWebLoginService/PORTs/IdcWebLoginPort";
		
		//...init connection JMX
		MBeanServerConnection server = initRuntimeConnection(adminServerHost, adminServerPort, adminUser, adminPassword);
		
		//...attach mbean
		ObjectName policySubjectManagerRuntime = new ObjectName("com.bea:Name=" + domainName + ",Type=WseePolicySubjectManagerRuntime");
		
		// The signature array lets the MBean server pick the two-argument attachPolicyReference
		// operation, and its entries must line up one-to-one with the params array.
		Object[] params = new Object[] {policySubject, cData};
		String signature[] = {"java.lang.String", 
		        "javax.management.openmbean.CompositeData"};
		// The ObjectName embeds domainName exactly as given, so that name must match the
		// running domain for this invoke to reach the MBean; errors while attaching the policy
		// are passed on to the caller.
		server.invoke(policySubjectManagerRuntime, "attachPolicyReference", params, signature);
	}
	
	/*
	 * Sets up a connection to the WebLogic MBean server.
	 */
	private static MBeanServerConnection initRuntimeConnection(String hostname,
	        String port, String username, String password) throws Exception 
	{
        MBeanServerConnection mbeanServer = null;
        // "t3" is resolved by JMXConnectorFactory inside the weblogic.management.remote provider
        // package set in the options map below.
        String protocol = "t3";
        // A non-numeric port throws NumberFormatException here, before any connection is
        // attempted, and that exception propagates out of main.
        int portNum = Integer.parseInt(port);
        // This JNDI name selects the domain runtime MBean server, which is the server that
        // setSecurityPolicy invokes.
        String jndiName = 
         "/jndi/weblogic.management.mbeanservers.domainruntime";
        JMXServiceURL serviceURL = new JMXServiceURL(protocol, hostname, 
                portNum, jndiName);
        Map<String, String> options = new HashMap<String, String>();
        // The admin user and password travel as JNDI principal and credentials entries in the
        // connector environment.
        options.put(javax.naming.Context.SECURITY_PRINCIPAL, username);
        options.put(javax.naming.Context.SECURITY_CREDENTIALS, password);
        options.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES, 
                    "weblogic.management.remote");
        
        // connect opens the connection at once, so an unreachable host or a rejected login throws
        // here.
        JMXConnector connector = JMXConnectorFactory.connect(serviceURL, 
                                    options);
        
        mbeanServer = connector.getMBeanServerConnection();
        
        return mbeanServer;
    }
	
	 /**
	  * Returns a fixed "releaseInfo=...,releaseRevision=..." string and does not use its argument.
	  */
	 public static Object idcVersionInfo( Object idcFunctionality )
	 {
	     String releaseInfo = "dev";
	     String releaseRevision = "$Rev: 93356 $";
	     return "releaseInfo=" + releaseInfo + ",releaseRevision=" + releaseRevision;
	 }
}
