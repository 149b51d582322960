/*
 * Base of the definition editors that lead the user through a train of stops (general, fields,
 * security, ... summary). Moving to a stop first lets the subclass check the stop being left: it
 * answers the stop to go to, its own when its input is wrong. Then the stop is prepared, which may
 * skip it, and becomes the current one; going back to an earlier stop is remembered.
 */
package oracle.imaging.ui.backing;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.faces.event.ActionEvent;

import oracle.imaging.BaseSecurity;
import oracle.imaging.ImagingException;
import oracle.imaging.ServicesFactory;
import oracle.imaging.factory.InProcessServicesFactory;
import oracle.imaging.ui.model.ImagingADFBean;
import oracle.imaging.validation.ValidationService;
import oracle.imaging.validation.ValidationServiceImpl;

public abstract class TrainStopSupport extends ImagingADFBean
{
    private String currentStopId;
    private final Set<String> visitedStops = new HashSet<String>();

    /** Whether the last move went to an earlier stop. */
    protected boolean movedBackwardInTrain;

    /** The stops in their order. */
    protected abstract List<String> getTrainRoute();

    /** Checks the current stop before the move to the next one: the stop to go to. */
    protected String validateCurrentStop(String nextStopId)
    {
        return nextStopId;
    }

    protected void prepareToLeaveStop(String currentStopId)
    {
    }

    /** Prepares the stop to enter: the stop to enter instead, or the same. */
    protected String prepareToEnterStop(String nextStopId)
    {
        return nextStopId;
    }

    /** The current stop; the first of the train before any move. */
    public String getCurrentStopId()
    {
        if (currentStopId == null || currentStopId.length() == 0)
        {
            List<String> route = getTrainRoute();
            return route.isEmpty() ? "" : route.get(0);
        }
        return currentStopId;
    }

    public void setCurrentStopId(String currentStopId)
    {
        this.currentStopId = currentStopId;
        if (currentStopId == null || currentStopId.length() == 0)
        {
            visitedStops.clear();
            movedBackwardInTrain = false;
        }
    }

    protected boolean hasVisitedStop(String stopId)
    {
        return visitedStops.contains(stopId);
    }

    /** The stop after this one; the same one at the end of the train. */
    protected String getNextStopId(String stopId)
    {
        List<String> route = getTrainRoute();
        int index = route.indexOf(stopId);
        return index < 0 || index + 1 >= route.size() ? stopId : route.get(index + 1);
    }

    protected String getPreviousStopId(String stopId)
    {
        List<String> route = getTrainRoute();
        int index = route.indexOf(stopId);
        return index <= 0 ? stopId : route.get(index - 1);
    }

    /** Moves the train to the stop (the train's stop action): the stop it is on afterwards. */
    public String moveToStop(String stopId)
    {
        String current = getCurrentStopId();
        visitedStops.add(current);
        String next = validateCurrentStop(stopId);
        if (!next.equals(current))
        {
            prepareToLeaveStop(current);
            List<String> route = getTrainRoute();
            movedBackwardInTrain = route.indexOf(next) < route.indexOf(current);
            next = prepareToEnterStop(next);
        }
        currentStopId = next;
        visitedStops.add(next);
        return next;
    }

    /** The validation of the user's definitions, in the session of the user's services; null outside this server. */
    protected ValidationService getValidationService()
    {
        ServicesFactory factory = getServicesFactory();
        return factory instanceof InProcessServicesFactory
            ? new ValidationServiceImpl(((InProcessServicesFactory) factory).getSessionData()) : null;
    }

    /** Whether the edited security entries may be saved; the refusal is shown to the user. */
    protected boolean validateSecurity(List<? extends BaseSecurity> security)
    {
        try
        {
            ValidationService validationService = getValidationService();
            if (validationService != null)
            {
                validationService.validateSecurity(security);
            }
            return true;
        }
        catch (ImagingException e)
        {
            reportErrorInUI(e);
            return false;
        }
    }

    public void nextStop(ActionEvent event)
    {
        moveToStop(getNextStopId(getCurrentStopId()));
    }

    public void previousStop(ActionEvent event)
    {
        moveToStop(getPreviousStopId(getCurrentStopId()));
    }
}
