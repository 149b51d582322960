/*
 * Supplies a fixed user name and password to JAAS login code: the constructor stores both strings,
 * and handle copies them into each name and password callback it receives, rejecting any other
 * callback type.
 */
package ldap;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

public class ActiveDirectoryLoginCallback implements CallbackHandler
{
	
	String name = null;
	String pswrd = null;
	
	/**
	 * Constructor
	 */
	public ActiveDirectoryLoginCallback(String callbackName, String callbackPassword)
	{
		name = callbackName;
		pswrd = callbackPassword;
	}

	// Implementation of CallbackHandler
	@Override
    public void handle(Callback[] callbacks)
			throws UnsupportedCallbackException, IOException {
		// Callbacks are filled in array order, so callbacks before an unsupported one are already
		// filled when the exception is thrown.
		for (int i = 0; i < callbacks.length; i++) {
			Callback cb = callbacks[i];

			if (cb instanceof NameCallback) {
				NameCallback nameCb = (NameCallback) cb;
				nameCb.setName(name);
			
			} else if(cb instanceof PasswordCallback) {
				PasswordCallback passwordCb = (PasswordCallback) cb;
				// A new char array is built from the stored string on each call.
				passwordCb.setPassword(pswrd.toCharArray());
			
			} else
				throw new UnsupportedCallbackException(cb,
						"Cannot handle callback");
		}
	}
	
    public static Object idcVersionInfo(Object obj)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 114654 $";
    }
	
}
