/*
 * Offers validation entry points that each check one piece of a definition on its own: a single
 * name, a field definition, a lifecycle policy, a security list, one workflow configuration tab or
 * a connection's details. Every operation is wrapped in enterServiceOperation and
 * exitServiceOperation, with the exit in a finally block so the timing log point is closed even
 * when validation throws. Each builds a context limited to the sections it covers and delegates to
 * Validator.validate with the matching rule set. Nothing is returned; a normal return means the
 * input passed, and any ValidationException reaches the caller.
 */
package oracle.imaging.validation;

import java.util.EnumSet;
import java.util.List;

import javax.xml.ws.WebServiceContext;

import oracle.imaging.Application;
import oracle.imaging.BaseSecurity;
import oracle.imaging.BaseServiceImpl;
import oracle.imaging.Connection;
import oracle.imaging.ImagingException;
import oracle.imaging.Input;
import oracle.imaging.NameId;
import oracle.imaging.common.logging.TimingLogPoint;
import oracle.imaging.config.IpmSystemConfig;
import oracle.imaging.repository.RepositoryManager;
import oracle.imaging.repository.RepositoryManagerFactory;
import oracle.imaging.session.SessionData;

public class ValidationServiceImpl extends BaseServiceImpl implements ValidationService {

    /**
     * Both constructors hand their argument straight to the base class, one taking a web service
     * context and the other existing session data.
     */
    public ValidationServiceImpl(WebServiceContext wsContext) {
        super(wsContext);
    }

    public ValidationServiceImpl(SessionData sessionData) {
        super(sessionData);
    }

    /**
     * Validate the application name
     *
     * @param name
     * @throws ImagingException
     */
    public void validateApplicationName(String name) throws ImagingException {
        TimingLogPoint logPoint = enterServiceOperation("validateApplicationName");
        try {
            // Limiting the context to the NAME section means only the name rules of
            // DefinitionValidator apply to the Application built next, which carries nothing but
            // the name.
            DefinitionValidator.Context context = new DefinitionValidator.Context(Application.SectionFlag.NAME);
            Application app = new Application(name);
            Validator.validate(app, context, DefinitionValidator.class);
        } finally {
            exitServiceOperation(logPoint);
        }
    }

    /**
     * Validate the input name
     *
     * @param name
     * @throws ImagingException
     */
    public void validateInputName(String name) throws ImagingException {
        TimingLogPoint logPoint = enterServiceOperation("validateInputName");
        try {
            // Same approach as the application name check, with an Input holding only the name.
            DefinitionValidator.Context context = new DefinitionValidator.Context(Input.SectionFlag.NAME);
            Input inp = new Input(name);
            Validator.validate(inp, context, DefinitionValidator.class);
        } finally {
            exitServiceOperation(logPoint);
        }
    }

    /**
     * Validate field definition
     *
     * @param fieldDefinition
     * @param repositoryNameId
     * @throws ImagingException
     */
    public void validateFieldDefinition(Application.FieldDefinition fieldDefinition, NameId repositoryNameId)
        throws ImagingException {
        TimingLogPoint logPoint = enterServiceOperation("validateFieldDefinition");
        try {
            // The validator receives the repository manager resolved from repositoryNameId; the
            // context's first argument is left null here.
            RepositoryManager repositoryManager = RepositoryManagerFactory.getInstance(repositoryNameId);
            FieldDefinitionValidator.Context fieldDefContext = new FieldDefinitionValidator.Context(null, repositoryManager);
            Validator.validate(fieldDefinition, fieldDefContext, FieldDefinitionValidator.class);
        } finally {
            exitServiceOperation(logPoint);
        }
    }

    /**
     * Validate the lifecycle policy
     *
     * @param policy
     * @param repositoryNameId
     * @throws ImagingException
     */
    public void validateLifecyclePolicy(Application.LifecyclePolicy policy, NameId repositoryNameId)
        throws ImagingException {
        TimingLogPoint logPoint = enterServiceOperation("validateLifecyclePolicy");
        try {
            // As with field definitions, the repository manager is looked up from the given id and
            // passed in through the context.
            RepositoryManager repositoryManager = RepositoryManagerFactory.getInstance(repositoryNameId);
            LifecyclePolicyDetailValidator.Context context =
                new LifecyclePolicyDetailValidator.Context(repositoryManager);
            Validator.validate(policy, context, LifecyclePolicyDetailValidator.class);
        } finally {
            exitServiceOperation(logPoint);
        }
    }

    /**
     * Validate security
     *
     * @param security
     * @throws ImagingException
     */
    public void validateSecurity(List<? extends BaseSecurity> security) throws ImagingException {
        TimingLogPoint logPoint = enterServiceOperation("validateSecurity");
        try {
            // No error list is passed, so a ValidationException thrown by SecurityValidator
            // propagates directly.
            Validator.validate(security, SecurityValidator.class);
        } finally {
            exitServiceOperation(logPoint);
        }
    }

    /**
     * Validate Bpel General Tab
     *
     * @param bpelConfig
     * @throws ImagingException
     */
    public void validateBpelConfigGeneral(Application.WorkflowConfig bpelConfig) throws ImagingException {

        TimingLogPoint logPoint = enterServiceOperation("validateBpelConfigGeneral");
        try {
            // When getWSILLessMode returns true the whole check is skipped and the call returns
            // normally; the same guard appears on every workflow tab below.
            if (!(new IpmSystemConfig().getWSILLessMode())) {
                // The section set tells BpelConfigValidator which parts of the configuration
                // apply; this tab pairs GENERAL with ATTACHMENTURL and supplies no field
                // definitions.
                EnumSet<BpelConfigValidator.Sections> sections =
                    EnumSet.of(BpelConfigValidator.Sections.GENERAL, BpelConfigValidator.Sections.ATTACHMENTURL);
                BpelConfigValidator.Context context = new BpelConfigValidator.Context(sections, null);

                //check if there are connection mappings
                Validator.validate(bpelConfig, context, BpelConfigValidator.ConnectionRequiredValidator.class);

                // Check if there are duplicates
                Validator.validate(bpelConfig, context, BpelConfigValidator.ConnectionValidator.class);
            }
        } finally {
            exitServiceOperation(logPoint);
        }
    }

    /**
     * Validate Bpel Component Tab
     *
     * @param bpelConfig
     * @throws ImagingException
     */
    public void validateBpelConfigComponent(Application.WorkflowConfig bpelConfig) throws ImagingException {
        TimingLogPoint logPoint = enterServiceOperation("validateBpelConfigComponent");
        try {
            if (!(new IpmSystemConfig().getWSILLessMode())) {
                // This tab pairs GENERAL with COMPONENT, again with no field definitions.
                EnumSet<BpelConfigValidator.Sections> sections =
                    EnumSet.of(BpelConfigValidator.Sections.GENERAL, BpelConfigValidator.Sections.COMPONENT);
                BpelConfigValidator.Context context = new BpelConfigValidator.Context(sections, null);

                // Check if there are composite properties
                Validator.validate(bpelConfig, context, BpelConfigValidator.CompositePropertiesRequiredValidator.class);

                // Check if there are duplicates
                Validator.validate(bpelConfig, context, BpelConfigValidator.CompositePropertiesValidator.class);
            }
        } finally {
            exitServiceOperation(logPoint);
        }
    }

    /**
     * Validate Bpel Payload Tab
     *
     * @param bpelConfig
     * @throws ImagingException
     */
    public void validateBpelConfigPayload(Application.WorkflowConfig bpelConfig,
                                          List<Application.FieldDefinition> fieldDefinitions)
        throws ImagingException {
        TimingLogPoint logPoint = enterServiceOperation("validateBpelConfigPayload");
        try {
            if (!(new IpmSystemConfig().getWSILLessMode())) {
                // The payload tab takes the widest set and is the only tab that passes field
                // definitions, which the payload mapping check receives through the context.
                EnumSet<BpelConfigValidator.Sections> sections =
                    EnumSet.of(BpelConfigValidator.Sections.GENERAL, BpelConfigValidator.Sections.COMPONENT,
                               BpelConfigValidator.Sections.PAYLOAD);
                BpelConfigValidator.Context context = new BpelConfigValidator.Context(sections, fieldDefinitions);
                Validator.validate(bpelConfig, context, BpelConfigValidator.PayloadMappingValidator.class);
            }
        } finally {
            exitServiceOperation(logPoint);
        }

    }

    /**
     * Validate Connection Details
     *
     * @param ucmConnection
     * @throws ImagingException
     */
    public void validateConnMappingUcm(Connection ucmConnection) throws ImagingException {
        TimingLogPoint logPoint = enterServiceOperation("validateConnMappingUcm");
        try {
            // Only the DETAILS section is requested, and the context's second argument is null.
            Connection.SectionSet sections = Connection.SectionSet.of(Connection.SectionFlag.DETAILS);
            ConnectionValidator.Context context = new ConnectionValidator.Context(sections, null);
            Validator.validate(ucmConnection, context, ConnectionValidator.ConnectionDetailsValidator.class);
        } finally {
            exitServiceOperation(logPoint);
        }
    }
}
