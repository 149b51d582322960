/*
 * Exposes the input service as a SOAP endpoint. Every operation forwards its arguments unchanged
 * to one InputServiceImpl, built from the inherited wsContext after injection, which finds the
 * caller's session where login left it; as in the login service, each call clears the
 * SessionContext thread-local in a finally block.
 */
package oracle.imaging.ws;

import java.util.List;

import javax.activation.DataHandler;
import javax.annotation.PostConstruct;
import javax.jws.WebService;

import oracle.imaging.ImagingException;
import oracle.imaging.Input;
import oracle.imaging.InputService;
import oracle.imaging.NameId;
import oracle.imaging.ValidationException;
import oracle.imaging.input.InputServiceImpl;
import oracle.imaging.session.SessionContext;

/**
 * endpointInterface makes the InputService interface define the operations this port publishes,
 * and serviceName and portName set the service and port names in the published description.
 */
@WebService(serviceName = "InputService", portName = "InputServicePort", endpointInterface = "oracle.imaging.InputService")
public class InputServiceWS extends BaseWebService implements InputService {

    /**
     * Set once in postConstruct and then shared by every operation of this endpoint; until then it
     * is null, so any call that reached an operation first would fail with a NullPointerException.
     */
    private InputServiceImpl service;

    @PostConstruct
    public void postConstruct() {
        // Built here and not in a constructor because wsContext is injected only after
        // construction, and the container runs @PostConstruct after that injection.
        service = new InputServiceImpl(wsContext);
    }

    @Override
    public Input getInput(NameId id, Input.SectionSet sections) throws ImagingException {
        try {
            // The id and the section set go through as received; this layer neither checks nor
            // narrows them.
            return service.getInput(id, sections);
        } finally {
            // The finally block runs on success and on an ImagingException alike, so the session
            // left on a pooled thread is never carried over to the next request that thread
            // serves.
            SessionContext.getThreadLocal().remove();
        }
    }

    @Override
    public List<Input> getInputs(List<NameId> inputIds, Input.SectionSet sections) throws ImagingException {
        try {
            return service.getInputs(inputIds, sections);
        } finally {
            SessionContext.getThreadLocal().remove();
        }
    }

    @Override
    public List<NameId> listInputs(Input.Ability ability) throws ImagingException {
        try {
            return service.listInputs(ability);
        } finally {
            SessionContext.getThreadLocal().remove();
        }
    }

    @Override
    public NameId createInput(Input input) throws ImagingException, ValidationException {
        try {
            // This overload takes no ignoreSecurity flag and, unlike the one below, also declares
            // ValidationException.
            return service.createInput(input);
        } finally {
            SessionContext.getThreadLocal().remove();
        }
    }

    @Override
    public NameId createInput(Input input, boolean ignoreSecurity) throws ImagingException {
        try {
            // The ignoreSecurity flag is passed through unchanged, so any decision about honouring
            // it is made by the implementation.
            return service.createInput(input, ignoreSecurity);
        } finally {
            SessionContext.getThreadLocal().remove();
        }
    }

    @Override
    public void modifyState(NameId id, Input.StateUpdate state) throws ImagingException {
        try {
            service.modifyState(id, state);
        } finally {
            SessionContext.getThreadLocal().remove();
        }
    }

    @Override
    public void modifyStates(NameId id, Input.StateUpdate[] state) throws ImagingException {
        try {
            // The array form reaches a different implementation method from modifyState; a single
            // update is not wrapped into an array here.
            service.modifyStates(id, state);
        } finally {
            SessionContext.getThreadLocal().remove();
        }
    }

    @Override
    public void modifyInput(Input input, Input.SectionSet sections) throws ImagingException, ValidationException {
        try {
            service.modifyInput(input, sections);
        } finally {
            SessionContext.getThreadLocal().remove();
        }
    }

    @Override
    public void deleteInput(NameId inputId) throws ImagingException {
        try {
            // When the delete throws, the thread-local is still removed before the exception
            // reaches the caller.
            service.deleteInput(inputId);
        } finally {
            SessionContext.getThreadLocal().remove();
        }
    }

    @Override
    public List<Input> getOnlineInputs() throws ImagingException {
        try {
            return service.getOnlineInputs();
        } finally {
            SessionContext.getThreadLocal().remove();
        }
    }

    @Override
    public List<String> listSampleDataSources(String inputSourceName) throws ImagingException {
        try {
            return service.listSampleDataSources(inputSourceName);
        } finally {
            SessionContext.getThreadLocal().remove();
        }
    }

    @Override
    public void saveSampleDataSource(String inputSource, DataHandler sampleData, String sampleName)
        throws ImagingException {
        try {
            // The DataHandler is handed over as it arrived, so any reading of its stream happens
            // in the implementation while this call is in progress.
            service.saveSampleDataSource(inputSource, sampleData, sampleName);
        } finally {
            SessionContext.getThreadLocal().remove();
        }
    }

    @Override
    public List<String> getDataSourceContent(Input parsingInput, String dataSource, int startPosition, int sampleRange)
        throws ImagingException {
        try {
            // startPosition and sampleRange are forwarded without any range check; the
            // implementation handles negative or oversized values.
            return service.getDataSourceContent(parsingInput, dataSource, startPosition, sampleRange);
        } finally {
            SessionContext.getThreadLocal().remove();
        }
    }

    @Override
    public List<String> getInputSectionsForDataSource(Input input, boolean useSampleSource, int startPosition, int endPosition)
        throws ImagingException {
        try {
            // Here the window is given as a start and an end position, not as a start and a count
            // as in getDataSourceContent.
            return service.getInputSectionsForDataSource(input, useSampleSource, startPosition, endPosition);
        } finally {
            SessionContext.getThreadLocal().remove();
        }
    }
}
