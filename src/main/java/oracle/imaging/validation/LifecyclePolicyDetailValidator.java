/*
 * Checks a lifecycle policy: it names the volume the documents are stored on.
 */
package oracle.imaging.validation;

import oracle.imaging.Application;
import oracle.imaging.ValidationException;
import oracle.imaging.repository.RepositoryManager;
import oracle.imaging.session.SessionContext;

/**
 * There is a single rule, so failure throws at once instead of collecting a list.
 */
public class LifecyclePolicyDetailValidator
  extends Validator.ContextValidator<Application.LifecyclePolicy, LifecyclePolicyDetailValidator.Context>
{
  public static class Context
  {
    final RepositoryManager repositoryManager;

    public Context(RepositoryManager repositoryManager)
    {
      this.repositoryManager = repositoryManager;
    }
  }

  @Override
  public void validate(Application.LifecyclePolicy value, Context context) throws ValidationException
  {
    // A null policy and a policy with no volume both give the same error.
    if (value == null || value.getVolume() == null)
    {
      throw newValidationException("VM-03002", SessionContext.getUserLocale());
    }
  }
}
