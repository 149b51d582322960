/*
 * Builds WccOutcomeMessage objects from a bundle key or plain text and hands them to the page's
 * message bar, guidance line or session. Every message-bar method goes through the two private add
 * overloads: the bundle one formats the text through LocalizationUtils, and the text one creates
 * the message and sets it on GlobalMessageBean. A link is attached only when link text is given.
 * The batch variants then append one name and status detail per item through addBatchDetails. The
 * guidance and session methods build their message directly and skip GlobalMessageBean.
 */
package oracle.wcc.adf.vc.util;

import java.util.List;

import javax.faces.context.FacesContext;

import oracle.wcc.adf.model.WccException;
import oracle.wcc.adf.model.util.LocalizationUtils;
import oracle.wcc.adf.vc.message.GlobalMessageBean;
import oracle.wcc.adf.vc.message.GuidanceMessageBean;
import oracle.wcc.adf.vc.message.WccOutcomeMessage;
import oracle.wcc.adf.vc.message.WccOutcomeMessage.MessageType;
import oracle.wcc.adf.vc.resource.MainBundle;

/**
 * Outcome messages of the web views: the text from a resource bundle (or given), an optional link
 * to the item the action touched, and for batch operations each item's status, set on the page's
 * message bar (GlobalMessageBean) or guidance line (GuidanceMessageBean).
 */
public final class MessageUtils
{
  /** Session key of the message kept for the page the action navigates to. */
  public static final String OUTCOME_MESSAGE_KEY = "oracle.wcc.adf.vc.outcomeMessage";

  /**
   * Only static methods; no instance is made.
   */
  private MessageUtils()
  {
  }

  /**
   * Sets the message on GlobalMessageBean and returns it, so a caller can add a link or batch
   * details to the same object afterwards.
   */
  private static WccOutcomeMessage add(MessageType type, String message)
  {
    final WccOutcomeMessage outcome = new WccOutcomeMessage(type, message);
    GlobalMessageBean.getCurrentInstance().setMessage(outcome);
    return outcome;
  }

  private static WccOutcomeMessage add(MessageType type, String linkText, String linkAction, Object linkTarget,
                                       Class bundle, String key, Object... args)
  {
    // The key's pattern is filled with args before the message is created.
    final WccOutcomeMessage outcome = add(type, LocalizationUtils.formatMessage(bundle, key, args));
    // A null linkText means no link, so linkAction and linkTarget are ignored even when given.
    if (linkText != null)
    {
      outcome.setLink(linkText, linkAction, linkTarget);
    }
    return outcome;
  }

  /** The items of a batch: the successful ones before the failed index, the failed one, the rest unprocessed. */
  private static void addBatchDetails(WccOutcomeMessage outcome, List<String> itemNames, List<String> timedOutItemNames,
                                      int exceptionIndex, String successStatus, String timedOutStatus,
                                      String errorStatus, String unprocessedStatus)
  {
    // Example: items [a, b, c, d], timed out [b], exceptionIndex 2 give a success, b timed out, c
    // error and d unprocessed.
    for (int i = 0; i < itemNames.size(); i++)
    {
      final String name = itemNames.get(i);
      final String status;
      // The timed-out test comes first and works by name, so it overrides the index, and a name
      // listed twice gets the timed-out status both times.
      if (timedOutItemNames != null && timedOutItemNames.contains(name))
      {
        status = timedOutStatus;
      }
      else if (exceptionIndex < 0 || i < exceptionIndex)
      {
        status = successStatus;
      }
      else if (i == exceptionIndex)
      {
        status = errorStatus;
      }
      else
      {
        // Indexes past exceptionIndex get the unprocessed status; an exceptionIndex at or beyond
        // the list size leaves every item that has not timed out successful.
        status = unprocessedStatus;
      }
      outcome.addDetail(name, status);
    }
  }

  public static void addWccSuccessMessage(Class bundle, String key, Object... args)
  {
    add(MessageType.SUCCESS, null, null, null, bundle, key, args);
  }

  public static void addWccSuccessMessage(String linkText, String linkAction, Object linkTarget, Class bundle,
                                          String key, Object... args)
  {
    add(MessageType.SUCCESS, linkText, linkAction, linkTarget, bundle, key, args);
  }

  public static void addWccSuccessMessage(List<String> itemNames, List<String> timedOutItemNames, String successStatus,
                                          String timedOutStatus, Class bundle, String key, Object... args)
  {
    addWccSuccessMessage(itemNames, timedOutItemNames, successStatus, timedOutStatus, null, null, null, bundle, key, args);
  }

  public static void addWccSuccessMessage(List<String> itemNames, List<String> timedOutItemNames, String successStatus,
                                          String timedOutStatus, String linkText, String linkAction, Object linkTarget,
                                          Class bundle, String key, Object... args)
  {
    final WccOutcomeMessage outcome = add(MessageType.SUCCESS, linkText, linkAction, linkTarget, bundle, key, args);
    // A single item gets no details; itemNames must not be null because its size is read.
    if (itemNames.size() > 1)
    {
      // Index -1 makes every item that has not timed out successful, so the null error and
      // unprocessed statuses are never read.
      addBatchDetails(outcome, itemNames, timedOutItemNames, -1, successStatus, timedOutStatus, null, null);
    }
  }

  public static void addWccInformationMessage(Class bundle, String key, Object... args)
  {
    add(MessageType.INFORMATION, null, null, null, bundle, key, args);
  }

  public static void addWccInformationMessage(String linkText, String linkAction, Object linkTarget, Class bundle,
                                              String key, Object... args)
  {
    add(MessageType.INFORMATION, linkText, linkAction, linkTarget, bundle, key, args);
  }

  public static void addWccWarningMessage(Class bundle, String key, Object... args)
  {
    add(MessageType.WARNING, null, null, null, bundle, key, args);
  }

  public static void addWccWarningMessage(String linkText, String linkAction, Object linkTarget, Class bundle,
                                          String key, Object... args)
  {
    add(MessageType.WARNING, linkText, linkAction, linkTarget, bundle, key, args);
  }

  public static void addWccErrorMessage(Class bundle, String key, Object... args)
  {
    add(MessageType.ERROR, null, null, null, bundle, key, args);
  }

  public static void addWccErrorMessage(String linkText, String linkAction, Object linkTarget, Class bundle,
                                        String key, Object... args)
  {
    add(MessageType.ERROR, linkText, linkAction, linkTarget, bundle, key, args);
  }

  public static void addWccErrorMessage(WccException wccException)
  {
    // Shows only the exception's own error text, with no bundle lookup.
    add(MessageType.ERROR, wccException.getErrorMessage());
  }

  /** The message given, with the user error's own text after it. */
  public static void addWccErrorMessage(String message, WccException wccException)
  {
    // A null exception leaves the message as given; otherwise one space joins the two, so "Delete
    // failed." and "Item locked." give "Delete failed. Item locked."
    add(MessageType.ERROR, (wccException == null) ? message : message + " " + wccException.getErrorMessage());
  }

  public static void addWccErrorMessage(String message, List<String> itemNames, WccException wccException,
                                        int exceptionIndex, String successStatus, String errorStatus,
                                        String unprocessedStatus)
  {
    addWccErrorMessage(message, itemNames, null, wccException, exceptionIndex, successStatus, null, errorStatus,
                       unprocessedStatus);
  }

  public static void addWccErrorMessage(String message, List<String> itemNames, List<String> timedOutItemNames,
                                        WccException wccException, int exceptionIndex, String successStatus,
                                        String timedOutStatus, String errorStatus, String unprocessedStatus)
  {
    final WccOutcomeMessage outcome = add(MessageType.ERROR,
      (wccException == null) ? message : message + " " + wccException.getErrorMessage());
    // Unlike the batch success path, details are added here even for a single item.
    addBatchDetails(outcome, itemNames, timedOutItemNames, exceptionIndex, successStatus, timedOutStatus, errorStatus,
                    unprocessedStatus);
  }

  public static void addWccGuidanceMessage(String key, Object... args)
  {
    // Guidance text always comes from MainBundle and goes to GuidanceMessageBean, not to the
    // message bar.
    GuidanceMessageBean.getCurrentInstance().setMessage(
      new WccOutcomeMessage(MessageType.GUIDANCE, LocalizationUtils.formatMessage(MainBundle.class, key, args)));
  }

  /** Keeps a message for the page the action navigates to, which shows it once. */
  public static void saveWccOutcomeMessageInSession(MessageType type, Class bundle, String key, Object... args)
  {
    // Map.put replaces any message already kept under this key, so only the last one saved before
    // navigation remains.
    FacesContext.getCurrentInstance().getExternalContext().getSessionMap().put(OUTCOME_MESSAGE_KEY,
      new WccOutcomeMessage(type, LocalizationUtils.formatMessage(bundle, key, args)));
  }
}
