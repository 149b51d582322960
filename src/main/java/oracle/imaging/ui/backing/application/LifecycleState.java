/*
 * The application editor's storage policy while the user edits it: the policy the application
 * had, the edited one, and the repository whose volumes it names. Choosing another repository
 * starts a new policy, the old one's volumes being of no use there.
 */
package oracle.imaging.ui.backing.application;

import java.io.Serializable;

import oracle.imaging.Application;
import oracle.imaging.Connection;

public class LifecycleState implements Serializable
{
    private static final long serialVersionUID = 1L;

    private Application.LifecyclePolicy originalLifecyclePolicy;
    private Application.LifecyclePolicy updatedLifecyclePolicy;
    private Connection repository;

    public void setOriginalLifecyclePolicy(Application.LifecyclePolicy policy)
    {
        originalLifecyclePolicy = policy;
        updatedLifecyclePolicy = policy;
    }

    public Application.LifecyclePolicy getOriginalLifecyclePolicy()
    {
        return originalLifecyclePolicy;
    }

    public Application.LifecyclePolicy getUpdatedLifecyclePolicy()
    {
        return updatedLifecyclePolicy;
    }

    public void changeRepository(Connection newRepository)
    {
        if (repository != null && newRepository != null && repository.getId() != newRepository.getId())
        {
            updatedLifecyclePolicy = new Application.LifecyclePolicy();
        }
        repository = newRepository;
    }

    public Connection getRepository()
    {
        return repository;
    }
}
