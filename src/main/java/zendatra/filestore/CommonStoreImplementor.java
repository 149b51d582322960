/*
 * Declares a two-stage startup for an implementor of the common storage location: preInit may read
 * and modify the provider's data, and init completes setup; both receive the file store provider
 * and the provider.
 */
package zendatra.filestore;

import zendatra.provider.Provider;

/**
* An interface to an implementation class for the common storage location.
*/
public interface CommonStoreImplementor
{
	static final String IDC_VERSION_INFO = "releaseInfo=dev,releaseRevision=$Rev: 66660 $";

	/**
	* Initializes the implementor with the provider object.
	*
	* <p> The implementor has an opportunity to read the necessary
	* data from the provider object and modify it.
	* For the full initialization method
	* {@link #init(JaldeTro, Provider)} should be called.
	*/
	public void preInit(JaldeTro storeProvider, Provider provider);
	/**
	* Fully initializes the implementor.
	*/
	public void init(JaldeTro storeProvider, Provider provider);
}
