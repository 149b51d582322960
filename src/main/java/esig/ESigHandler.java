/*
 * Signs content and workflow steps for the current user after checking the password again, lists
 * and details stored signatures, edits the user-defined signature fields, and checks an uploaded
 * file against stored digests. Signing UI actions run in three requests: handleSessionForESig
 * invalidates the session and redirects to a second form. That second form receives a short-lived
 * cookie holding the new session id. esigSignContent then accepts the sign only when
 * validateESigCookie finds that cookie. Digests come from parsexChecksum, which reads or rebuilds
 * the digest/algorithm value in xChecksum, and from getDigestUsing, which hashes the primary file
 * into lowercase hex. Results go back as binder locals and result sets.
 */
package esig;

import calvonor.CalvoNorRequest;

import zendatra.common.EnvUtils;
import zendatra.common.FileUtils;
import zendatra.common.IdcDateFormat;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.data.WorkspaceUtils;
import zendatra.filestore.JaldeTro;
import zendatra.filestore.JaldeTroHelper;
import zendatra.filestore.IdcFileDescriptor;
import zendatra.idcwls.CalvoNorRequestContextWrapper;
import zendatra.server.DocService;
import zendatra.server.Service;
import zendatra.server.ServiceManager;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.Vector;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import oracle.security.jps.internal.api.jaas.module.JpsLoginModuleFactory;
import oracle.security.jps.internal.api.jaas.module.JpsLoginModuleType;

/**
 * Binder, workspace, file store, user data and the security helpers come from DocService. Every
 * method here starts with m_binder already filled from the request and answers by writing locals
 * and result sets back into it. Apart from m_wfSignRequestID, the class keeps no state of its own
 * between calls.
 */
public class ESigHandler extends DocService {

    /**
     * Static, so one table is shared by every handler instance in the JVM for its whole lifetime.
     * esigSignWorkflow maps each request ID it has started to itself, and a hit makes a
     * resubmitted request count as already done. Entries are only ever added in this class.
     * Properties extends Hashtable, so each single get or put is synchronized.
     */
    protected static Properties m_wfSignRequestID = new Properties();

    /**
     * Acts only for signing UI actions, where isESigUIAction is exactly "1". It copies the current
     * request wrapper into the binder option list CalvoNorRequest, so getCalvoNorRequest can still
     * find it later when no cached request context exists. When no request is found, nothing is
     * stored.
     */
    public void persistRequestContextIntoBinder() {
        if ((m_binder.getLocal("isESigUIAction") != null)
                && m_binder.getLocal("isESigUIAction").equals("1")) {
            CalvoNorRequest req = this.getCalvoNorRequest();
            if (req != null) {
                Vector data = new Vector();
                data.add(req);
                // The key must match the one getCalvoNorRequest reads, which takes the request
                // back out as element 0.
                m_binder.addOptionList("CalvoNorRequest", data);
            }
        }
    }

    /**
     * Runs the sub-service named by the first action parameter and turns one failure into a
     * re-login. A ServiceException with code -21 (the code esigSignContent raises when the signing
     * cookie does not match the session) invalidates the session, forces a login and redirects
     * back to the signing form. Any other failure, or a -21 with no HTTP session, is rethrown
     * wrapped in a new ServiceException.
     */
    public void handleSignContent() throws ServiceException, DataException {
        //the sub service name is the first parameter of the current action
        String subServiceName = m_currentAction.getParamAt(0);
        try {
            executeService(subServiceName);
        } catch (Exception e) {
            // Stays true unless the -21 case is fully handled below, so every other path ends in
            // the rethrow.
            boolean throwException = true;
            if (e instanceof ServiceException) {
                ServiceException se = (ServiceException)e;
                if (-21 == se.m_errorCode) {

                    HttpSession session = getSession();
                    // Without an HTTP session there is nothing to invalidate, so the error is
                    // rethrown instead.
                    if (session != null) {
                        throwException = false;
                        //force a new login and redirect back to the signing form
                        session.invalidate();
                        // The session is invalidated first so the forced login starts a fresh one.
                        // The redirect then carries the redirect flag, so the next request is
                        // handled as the second signing form by handleSessionForESig.
                        checkForceLogin();
                        doRedirectForEsig(true);
                    }
                }
            }

            if (throwException) {
                // Even a ServiceException is wrapped here, so callers see the original only as the
                // cause.
                throw new ServiceException(e);
            }
        }
    }

    /**
     * Looks in two places for the request wrapper: first the cached CalvoNorRequestContext object,
     * and only when nothing is cached, the first element of the option list that
     * persistRequestContextIntoBinder filled. Returns null when neither yields a request. That
     * includes a cache entry that is not a wrapper around a CalvoNorRequest; in that case the
     * binder is not consulted at all.
     */
    private CalvoNorRequest getCalvoNorRequest() {
        CalvoNorRequest req = null;
        //retrieve the CalvoNorRequest from cache
        Object reqCtxt = getCachedObject("CalvoNorRequestContext");
        if (null == reqCtxt) {
            //take the request stored in the data binder
            Vector data = m_binder.getOptionList("CalvoNorRequest");
            if ((data != null) && (data.size() > 0)) {
                // A missing or empty option list falls through. Because reqCtxt is null, the
                // checks below are skipped and null is returned.
                return (CalvoNorRequest) data.get(0);
            }
        }

        // Only a CalvoNorRequestContextWrapper whose wrapped object is a CalvoNorRequest is
        // accepted; anything else leaves req null.
        if (reqCtxt != null && reqCtxt instanceof CalvoNorRequestContextWrapper) {
            CalvoNorRequestContextWrapper reqCtxtWrapper = (CalvoNorRequestContextWrapper) reqCtxt;
            if (reqCtxtWrapper.m_wrappedObject != null) {
                if (reqCtxtWrapper.m_wrappedObject instanceof CalvoNorRequest) {
                    req = (CalvoNorRequest) reqCtxtWrapper.m_wrappedObject;
                }
            }
        }

        return req;
    }

    /**
     * Returns the current request's existing HTTP session, or null when there is no request
     * wrapper.
     */
    private HttpSession getSession() {
        HttpSession session = null;
        CalvoNorRequest req = getCalvoNorRequest();
        if (req != null) {
            // Passing false to getSession means no new session is created, so a request without a
            // valid session yields null. This includes a session already invalidated by this
            // class.
            session = (((HttpServletRequest) req.m_request).getSession(false));
        }
        return session;
    }

    // Checks whether the request carries the cookie set for the signing session
    // in the 2nd form of Sign Content and Sign Workflow, holding this session's id.
    private boolean validateESigCookie() throws ServiceException, DataException {
        // Succeeds only when a request and a live session both exist and at least one cookie is
        // named ESIG-JSESSIONID (name compared without case) whose value equals this session's id
        // exactly. The cookie comes from handleSessionForESig on the second form and expires after
        // its max age. A sign sent after that, or from another session, therefore returns false.
        CalvoNorRequest req = getCalvoNorRequest();
        HttpSession session = getSession();
        if (req != null && session != null) {
            Cookie[] cookies = ((HttpServletRequest) req.m_request).getCookies();
            // getCookies() returns null when the request carries no cookies, and that case is
            // treated the same as no match.
            if (cookies != null && cookies.length > 0) {
                for (int i = 0; i < cookies.length; i++) {
                    Cookie cookie = cookies[i];
                    if (cookie.getName().equalsIgnoreCase("ESIG-JSESSIONID")
                            && session.getId().equals(cookie.getValue())) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    //doRedirectForEsig will insert "RedirectParams" into binder and the prepareRedirect
    // action will handle the redirect to the signing form.
    private void doRedirectForEsig(boolean setRedirectFlag) throws ServiceException, DataException {
        // Stays empty for any ESigCallOrigin other than DOC_INFO, VIEW_FOLIO or WORKFLOW (compared
        // without case). An empty value makes the whole method do nothing.
        String redirectParams = "";
        // DOC_INFO and VIEW_FOLIO both lead to the sign-content parameters and WORKFLOW to the
        // sign-workflow parameters; ESigUtils builds each string from the binder.
        if ((m_binder.getLocal("ESigCallOrigin") != null) &&
                (m_binder.getLocal("ESigCallOrigin").equalsIgnoreCase("DOC_INFO") ||
                 m_binder.getLocal("ESigCallOrigin").equalsIgnoreCase("VIEW_FOLIO")))

        {
            redirectParams = ESigUtils.getSignContentRedirectParams(m_binder);
        } else if ((m_binder.getLocal("ESigCallOrigin") != null) &&
                   ((m_binder.getLocal("ESigCallOrigin").equalsIgnoreCase("WORKFLOW"))))

        {
            redirectParams = ESigUtils.getSignWorkflowRedirectParams(m_binder);
        }

        // A blank result from ESigUtils, including one of only spaces, means no redirect is
        // prepared.
        if (redirectParams.trim().length() > 0) {
            if (setRedirectFlag) {
                // The flag lets handleSessionForESig tell the redirected request from the first
                // one; for example "a=1" becomes "a=1&isESigRedirect=1". Both callers in this
                // class pass true.
                redirectParams = redirectParams + "&isESigRedirect=1";
            }

            // The same string goes into the RedirectParams local and is handed to prepareRedirect
            // as its only parameter. doCodeWithActionParameters runs prepareRedirect as an action.
            m_binder.putLocal("RedirectParams", redirectParams);
            Vector params = new Vector();
            params.add(redirectParams);
            doCodeWithActionParameters("prepareRedirect", params);
        }
    }

    // handleSessionForESig forces a new login for signing UI actions and sets a short
    // lived cookie for the signing session on the 2nd form.
    public void handleSessionForESig() throws ServiceException, DataException {
        // Acts only for signing UI actions that have a live session. Binder locals tell the three
        // signing requests apart. With no isESigRedirect, this is the first form. With
        // isESigRedirect but no isESigSignAction, it is the second form. With both set, it is the
        // sign action itself, which this method leaves alone so esigSignContent can check the
        // cookie.
        if ((m_binder.getLocal("isESigUIAction") != null) &&
                m_binder.getLocal("isESigUIAction").equals("1")) {
            HttpSession session = getSession();
            if (session != null) {
                // First form: the session is dropped so the user must log in again. The redirect
                // then carries isESigRedirect=1, so the next request takes the other branch.
                if (null == m_binder.getLocal("isESigRedirect")) {
                    // form1, invalidate the session, this will force user new login
                    session.invalidate();
                    doRedirectForEsig(true);
                } else {
                    // Second form: the cookie ties the coming sign request to the session created
                    // by the new login.
                    if ((m_binder.getLocal("isESigRedirect") != null) && (null == m_binder.getLocal("isESigSignAction"))) {
                        //sign workflow and sign content 2nd form, add cookie for this session
                        Cookie cookie = new Cookie("ESIG-JSESSIONID", session.getId());

                        int cookieDefaultTimeOut = 120; // 2 minutes, in seconds
                        // ESigCookieTimeOut is read from the shared environment with 120 seconds
                        // passed as the default. A negative setting falls back to 120: for example
                        // -5 gives 120, while 300 stays 300. Zero is kept as is, and for a servlet
                        // cookie a max age of 0 means the browser deletes it at once.
                        int cookieTimeOut = SharedObjects.getEnvironmentInt("ESigCookieTimeOut", cookieDefaultTimeOut);
                        if (cookieTimeOut < 0) {
                            cookieTimeOut = cookieDefaultTimeOut;
                        }

                        // The cookie's value is the session id; validateESigCookie compares it
                        // with the session id on the sign request.
                        cookie.setMaxAge(cookieTimeOut);
                        CalvoNorRequest req = getCalvoNorRequest();
                        ((HttpServletResponse) req.m_response).addCookie(cookie);
                        // The redirectTimer local carries the same number of seconds as the
                        // cookie's max age.
                        m_binder.putLocal("redirectTimer", String.valueOf(cookieTimeOut));
                    }
                }
            }
        }
    }

    /**
     * Prepares the sign-content form. It runs checkSecurity on the DOC_INFO result set already in
     * the binder, then supplies the configured user-defined signature fields as
     * ESigUserDefinedSignatureFields.
     */
    public void esigGetSignContentForm() throws ServiceException, DataException {

        // DOC_INFO must already be in the binder from an earlier step of the service;
        // esigSignContent also calls this method on a failed password, after adding DOC_INFO
        // itself.
        checkSecurity(m_binder.getResultSet("DOC_INFO"));

        trace(false, "esigGetSignContentForm", "Service Function Entry");

        DataResultSet drsUDSF = ESigDataBinder.getUserDefinedSignatureFields();
        trace(false, "", "Got UDSF ResultSet with " + drsUDSF.getNumRows() + " rows");

        m_binder.addResultSet("ESigUserDefinedSignatureFields", drsUDSF);

        trace(false, "esigGetSignContentForm", "Normal exit");
    }

    /**
     * Does the same as the sign-content form. In addition, it URL-decodes the workflow name and
     * step name, which arrive encoded, and writes the decoded text back over the same locals.
     */
    public void esigGetSignWorkflowForm() throws ServiceException, DataException {
        trace(false, "esigGetSignWorkflowForm", "Service Function Entry");
        checkSecurity(m_binder.getResultSet("DOC_INFO"));

        DataResultSet drsUDSF = ESigDataBinder.getUserDefinedSignatureFields();
        trace(false, "", "Got UDSF ResultSet with " + drsUDSF.getNumRows() + " rows");
        m_binder.addResultSet("ESigUserDefinedSignatureFields", drsUDSF);

        try {
            String dWFName = m_binder.getLocal("ESigWorkflowName");
            String dWFStepName = m_binder.getLocal("ESigWorkflowStepName");
            if (dWFName != null) {
                // UTF-8 decoding turns "%20" and "+" into spaces, so "Step+One" becomes "Step
                // One"; a missing local is left missing.
                dWFName = URLDecoder.decode(dWFName, "UTF-8");
                m_binder.putLocal("ESigWorkflowName", dWFName);
            }
            if (dWFStepName != null) {
                dWFStepName = URLDecoder.decode(dWFStepName, "UTF-8");
                m_binder.putLocal("ESigWorkflowStepName", dWFStepName);
            }
        }

        catch (UnsupportedEncodingException uee) {
            // The Java platform requires UTF-8 support, so this catch only satisfies the checked
            // exception.
            throw new ServiceException(uee);
        }
        trace(false, "esigGetSignWorkflowForm", "Normal exit");
    }

    /**
     * Signs one content revision for the current user. It checks the signing cookie for UI actions
     * and loads the document row for ESigSignContentDocID with access checked. It takes the digest
     * from parsexChecksum and refuses unlocked folios and checked-out content. It then confirms
     * the password through JPS unless the request is a UI action, and writes a signature row with
     * the standard and user-defined fields. Success sets ESigSignContentStatus to OK and returns
     * DOC_INFO. Checked-out content and a failed password put ERROR details in the binder before
     * throwing; other failures only throw.
     */
    public void esigSignContent() throws DataException, ServiceException {

        if ((m_binder.getLocal("isESigUIAction") != null) &&
                m_binder.getLocal("isESigUIAction").equals("1")) {
            // A sign request without a matching ESIG-JSESSIONID cookie fails with code -21, which
            // handleSignContent turns into a forced re-login and a redirect back to the form.
            if (!validateESigCookie()) {
                throw new ServiceException(-21, LocaleUtils.encodeMessage("csESigCookieExpired", null));
            }
        }

        trace(false, "esigSignContent", "Function Entry ...");
        //normalize parameters received from caller
        String callOrigin = m_binder.getLocal("ESigCallOrigin");
        String dUser = m_binder.getLocal("dUser");

        // The display name comes from the logged-in user's dFullName; an empty or blank name falls
        // back to the dUser login name.
        UserData ud = getUserData();
        String userFullName = ud.getProperty("dFullName");
        trace(false, "esigSignContent", "Got userFullName " + userFullName);

        if (userFullName == null || userFullName.trim().length() == 0) {
            trace(false, "esigSignContent", "dFullName not defined - replace with dUser " + dUser);
            userFullName = dUser;
        }

        // The password is read in clear from the binder and used only for the JPS login below; the
        // trace prints it masked.
        String userPwd = m_binder.getLocal("ESigSignContentPassword");
        String dID = m_binder.getLocal("ESigSignContentDocID");
        String dRevisionID = m_binder.getLocal("ESigSignContentDocRevisionID");
        String dDocName = m_binder.getLocal("ESigSignContentDocName");

        trace(false, "esigSignContent", "For callOrigin we got " + callOrigin);

        //verify that the document exists and the user has access to it

        boolean validDigest = false;
        String errKey = null;

        // The document row is loaded by dID. checkSecurity guards every later read, and first()
        // places the cursor so getCurrentRowProps returns that row.
        DataResultSet drsDocInfo = getDocInfoResultSet(dID);

        checkSecurity(drsDocInfo);
        drsDocInfo.first();

        Properties propsDocInfo = drsDocInfo.getCurrentRowProps();
        String xChecksum = propsDocInfo.getProperty("xChecksum");
        // When the metadata lacks a digest or algorithm, parsexChecksum may hash the primary file
        // and store the result back in xChecksum. So this call can write to the database before
        // signing has started.
        String[] digestAndAlgorithm = parsexChecksum(xChecksum, dID, propsDocInfo);
        String digest = null;
        String digestAlgorithm = null;
        // parsexChecksum always returns a two-element array, so both digest and algorithm are
        // taken from it.
        if (digestAndAlgorithm.length >= 2) {
            digest = digestAndAlgorithm[0];
            digestAlgorithm = digestAndAlgorithm[1];
        }

        //check for the special case of a folio document but xCpdIsLocked is 0
        String isFolioLocked = drsDocInfo.getStringValueByName("xCpdIsLocked");
        String dFormat = drsDocInfo.getStringValueByName("dFormat");
        trace(false, "esigSignContent", "Found xCpdIsLocked = " + isFolioLocked + "; dFormat = " + dFormat);
        // Only formats that start with text/xcs count as folios. An xCpdIsLocked of exactly "0"
        // aborts; null or any other value lets signing go on.
        if (dFormat.startsWith("text/xcs") && ((isFolioLocked != null) && (isFolioLocked.equals("0")))) {
            trace(false, "esigSignContent", "Content is an unlocked Folio - Abort");
            String errMsg = LocaleUtils.encodeMessage("csESigErrSignContentUnlockedFolio", null);
            throw new ServiceException(errMsg);
        }

        //the signature is kept under the doc's own dDocName and dRevisionID
        dDocName = propsDocInfo.getProperty("dDocName");
        dRevisionID = propsDocInfo.getProperty("dRevisionID");
        //string value of doc's dDocTitle
        String dDocTitle = propsDocInfo.getProperty("dDocTitle");

        //check if content is checked out
        if (isContentCheckedOut(propsDocInfo)) {
            // The error details are set before the throw so they travel with the failed response.
            // The flag set below differs for workflow signing and plain signing.
            m_binder.putLocal("ESigSignContentStatus", "ERROR");
            m_binder.putLocal("ESigSignContentDocTitle", dDocTitle);
            m_binder.putLocal("ESigSignContentFailureMessage", "wwESigSignErrContentCheckedOut");

            // A non-blank ESigWorkflowName marks a sign made from a workflow step.
            String eSigWorkflowName = m_binder.getLocal("ESigWorkflowName");
            if ((eSigWorkflowName != null) && !eSigWorkflowName.trim().isEmpty()) {
                m_binder.putLocal("ESigWorkflowContentCheckedOut", "1");
            } else {
                m_binder.putLocal("ESigContentCheckedOut", "1"); //set a flag to display content checked out error field
            }

            trace(false, "esigSignContent", "Content Checked Out - Exit ...");

            errKey = "wwESigSignErrContentCheckedOut";
            String errMsg = LocaleUtils.encodeMessage(errKey, null);
            throw new ServiceException(errMsg, null);
        }

        trace(false, "esigSignContent", "For dUser we got " + dUser);
        trace(false, "esigSignContent", "For userFullName we got " + userFullName);
        trace(false, "esigSignContent", "For userPwd we got " + (userPwd == null ? null : "********"));
        trace(false, "esigSignContent", "For dID we got " + dID);
        trace(false, "esigSignContent", "For dDocName we got " + dDocName);
        trace(false, "esigSignContent", "For dRevisionID we got " + dRevisionID);
        trace(false, "esigSignContent", "For digestAlgorithm we got " + digestAlgorithm);

        // authenticate user's password by JPS call
        boolean userAuthOK = false;
        // ignoreLogin is a local constant false, so the else branch is the one that runs.
        boolean ignoreLogin = false;

        if (ignoreLogin) {
            trace(false, "esigSignContent", "Bypass JPS Login ...");
            userAuthOK = true;
        } else {
            trace(false, "esigSignContent", "Do User Authentication ...");

            try {
                trace(false, "esigSignContent", "Begin verify user credentials");

                String isHttpConnection = m_binder.getEnvironmentValue("isHttpConnection");
                // isESigContentUIAction is true only when the isHttpConnection environment value
                // is absent and the local flag is exactly "1".
                boolean isESigContentUIAction = ((isHttpConnection == null) &&
                                                 (m_binder.getLocal("isESigContentUIAction") != null) &&
                                                 m_binder.getLocal("isESigContentUIAction").equals("1"));

                // The JPS login runs only when the request is neither a signing UI action nor a
                // content UI action. Those requests skip the password check and reach userAuthOK
                // directly; a signing UI action has already passed the forced login and the cookie
                // check above.
                if (((m_binder.getLocal("isESigUIAction") == null) || m_binder.getLocal("isESigUIAction").equals("0"))
                    && (!isESigContentUIAction)) {

                    JpsLoginModuleFactory factory = JpsLoginModuleFactory.getLoginModuleFactory();

                    Subject subj = new Subject();
                    // A null ESigSignContentPassword makes toCharArray throw; the catch below
                    // reports that as an invalid password.
                    CallbackHandler cbh = new ESigLoginCallbackHandler(dUser, userPwd.toCharArray());
                    LoginContext ctx =
                        factory.getLoginContext(JpsLoginModuleType.USER_AUTHENTICATION, subj, cbh);

                    trace(false, "esigSignContent", "Call LoginContext.login( )");
                    // login() throws a LoginException when the name and password are rejected.
                    // That exception, like any other here, only sets errKey and leaves userAuthOK
                    // false.
                    ctx.login();
                    trace(false, "esigSignContent", "Back from LoginContext.login( )");
                }
                // Reached when the login succeeded or was skipped for a UI action.
                userAuthOK = true;
            } catch (Exception ex) {
                trace(false, "esigSignContent", "Semi-unexpected Exception " + ex);
                errKey = "wwESigSignErrInvalidPassword";
            }
        }

        trace(false, "esigSignContent", "Done with User Authentication");

        //create electronic signature
        //add entry to ESigElectronicSignatures table
        //exit with ESigSignContentStatus = "OK"

        if (userAuthOK) {
            trace(false, "esigSignContent", "User Authentication OK - Do the Sign");
            try {
                // If already done in parsexChecksum, don't do it again.
                if ((digest == null) || digest.isEmpty()) {
                    //calculate the digest using digestAlgorithm
                    trace(false, "esigSignContent", "Call getContentStream( )");
                    // The stream opened here is handed to getDigestUsing, which reads it to the
                    // end.
                    FileInputStream fis = getContentStream(dID, propsDocInfo);
                    trace(false, "esigSignContent", "Call getDigestUsing with algorithm " + digestAlgorithm);
                    digest = getDigestUsing(digestAlgorithm, fis);
                    trace(false, "esigSignContent", "Got digest " + digest);
                }

                // The signing time is taken once; ESigTableWriter writes it using the client's
                // date format.
                GregorianCalendar rightNow = new GregorianCalendar();

                //Write signature to Signatures table in RDBMS
                Properties props = new Properties();
                trace(false, "esigSignContent", "Begin Signature properties load ...");
                props.put("ESigDocName", dDocName);
                props.put("ESigRevisionID", dRevisionID);
                props.put("ESigUserName", dUser);
                props.put("ESigUserFullName", userFullName);
                props.put("ESigMessageDigest", digest);

                // Workflow name and step are stored only when a workflow name is present; a step
                // name without a workflow name is ignored.
                String workflowName=m_binder.getLocal("ESigWorkflowName");
                if (workflowName != null ) {
                    props.put("ESigWorkflowName", workflowName);
                    String workflowStepName = m_binder.getLocal("ESigWorkflowStepName");
                    if (workflowStepName != null) {
                        props.put("ESigWorkflowStepName", workflowStepName);
                    }
                }

                trace(false, "esigSignContent", "Loaded digest = " + digest);

                // parsexChecksum fills in the algorithm from the config or SHA-256 whenever
                // xChecksum has none. So this guard only catches a stored algorithm that is blank
                // after trimming, such as "  ".
                if ((digestAlgorithm == null) || digestAlgorithm.isEmpty()) {
                    trace(false, "esigSignContent", "Missing digest algorithm in docMeta");
                    throw new ServiceException(LocaleResources.localizeMessage("!csESigErrMissingDigestAlgorithm",
                                                                               null));
                }

                props.put("ESigDigestAlgorithm", digestAlgorithm);
                trace(false, "esigSignContent", "Loaded digestAlgorithm = " + digestAlgorithm);

                trace(false, "esigSignContent", "Get the User Defined Fields ...");
                DataResultSet drsUDSF = ESigDataBinder.getUserDefinedSignatureFields();

                // A null field list is an error, while an empty list is fine and simply adds no
                // extra values.
                if (drsUDSF == null) {
                    trace(false, "esigSignContent", "Got User Defined Signature Fields ResultSet with 0 row");
                    throw new ServiceException(LocaleResources.localizeMessage("!csESigErrMissingUserDefinedSignatureFields",
                                                                               null));
                }

                trace(false, "esigSignContent",
                      "Got User Defined Signature Fields ResultSet with " + drsUDSF.getNumRows() + " rows");

                drsUDSF.first();

                while (drsUDSF.isRowPresent()) {
                    Properties vals = drsUDSF.getCurrentRowProps();

                    String fieldName = vals.getProperty("fieldName");
                    trace(false, "esigSignContent", "Search m_binder for UDSF esig" + fieldName);
                    // Each configured field is read from a binder local named esig plus the field
                    // name; for example, a field Reason is read from esigReason. Missing or empty
                    // values are left out of the row.
                    String val = m_binder.getLocal("esig" + fieldName);

                    trace(false, "esigSignContent", "For field esig" + fieldName + " found value " + val);

                    if ((val != null) && (val.length() > 0)) {
                        trace(false, "esigSignContent", "Storing value " + val + " for field " + fieldName);
                        props.put(fieldName, val);
                    }

                    drsUDSF.next();
                }

                trace(false, "esigSignContent", "Call ESigTableWriter.writeSignature( )");

                // to display the date in same format
                IdcDateFormat idcDF = getClientDateFormat();
                // User-defined values are stored under their own field names beside the standard
                // keys. esigSetConfig refuses any name equal to a standard column, which keeps
                // these keys apart.
                ESigTableWriter.writeSignature(idcDF, rightNow.getTime(), props);

                // update DocInfo table for signature indicator
                trace(false, "esigSignContent", "Call ESigTableWriter.setHasSignatures( )");
                // The revision is marked as signed only after the row is written. The local echoes
                // that flag in the response without reading the metadata again.
                ESigTableWriter.setHasSignatures(dID, m_workspace);
                m_binder.putLocal("xESigHasElectronicSignatures", "1");

                // Any exception in this block is rethrown as csESigErrUnexException. So
                // validDigest stays false only when authentication failed.
                validDigest = true;
            } catch (Exception ex) {
                trace(false, "esigSignContent", "Unexpected Exception " + ex);
                String errMsg = LocaleUtils.encodeMessage("csESigErrUnexException", null, ex);
                throw new ServiceException(errMsg, null);
            }
        }

        // Because of that rethrow, the else branch is reached only after a failed login, with
        // errKey holding the invalid-password key.
        if (userAuthOK && validDigest) {
            trace(false, "esigSignContent", "Signal Success ...");

            m_binder.putLocal("ESigSignContentStatus", "OK");
            m_binder.putLocal("ESigSignContentDocTitle", dDocTitle);

            //return DOC_INFO in request result data binder
            m_binder.addResultSet("DOC_INFO", drsDocInfo);

            trace(false, "esigSignContent", "Normal Exit ...");
        } else {
            trace(false, "esigSignContent", "Signal Failure ...");

            m_binder.putLocal("ESigSignContentStatus", "ERROR");
            m_binder.putLocal("ESigSignContentDocTitle", dDocTitle);
            m_binder.putLocal("ESigSignContentFailureMessage", errKey);

            m_binder.addResultSet("DOC_INFO", drsDocInfo);

            // Workflow signing only sets a flag. Plain signing also reloads the field definitions
            // through esigGetSignContentForm, which checks the DOC_INFO added just above, so that
            // addResultSet must stay before this call.
            if (!userAuthOK) {
                String eSigWorkflowName = m_binder.getLocal("ESigWorkflowName");
                if ((eSigWorkflowName != null) && !eSigWorkflowName.trim().isEmpty()) {
                    m_binder.putLocal("ESigWorkflowInvalidPassword", "1");
                } else {
                    esigGetSignContentForm();
                    m_binder.putLocal("ESigInvalidPassword", "1");
                }
            }
            // The throw comes after the binder is filled, so the caller receives both the error
            // and the status locals.
            String errMsg = LocaleUtils.encodeMessage(errKey, null);
            throw new ServiceException(errMsg, null);
        }
    }


    /**
     * Signs a workflow step and approves it. A request ID guards against repeats. The digest
     * algorithm comes from Checksum_Algorithm or SHA-256, the digest is always computed afresh
     * from the primary file, and the password is always checked through JPS. After the signature
     * row is written, WORKFLOW_APPROVE runs and the signature flag is set; if either fails, the
     * row is removed again. A checked-out document or a bad password ends with ERROR status locals
     * and a normal return.
     */
    public void esigSignWorkflow() throws ServiceException, DataException {
        trace(false, "esigSignWorkflow", "Function Entry ...");
        //normalize parameters received from caller
        boolean validDigest = false;
        boolean validApprove = false;
        boolean userAuthOK = false;
        String digest = null;
        String errKey = null;

        String requestID = m_binder.getLocal("ESigSignRequestID");

        // A missing or empty ESigSignRequestID is rejected before anything is recorded.
        if ((requestID == null) || (requestID.length() == 0)) {
            trace(false, "esigSignWorkflow", "Missing requestID");

            throw new ServiceException(LocaleResources.localizeMessage("!csESigErrSignWorfklowMissingRequestID",
                                                                       null));
        }

        trace(false, "esigSignWorkflow", "Found requestID = " + requestID);

        //ensure that a refresh operation does not duplicate the signed operation
        String oldID = m_wfSignRequestID.getProperty(requestID);

        // A repeated ID returns at once without setting any status local.
        if (oldID != null && oldID.equals(requestID)) {
            trace(false, "esigSignWorkflow", "Duplicate requestID " + requestID);
            trace(false, "esigSignWorkflow", "Duplicate Request Exit ...");
            return;
        }

        trace(false, "esigSignWorkflow", "Logging new requestID " + requestID);
        // The ID is recorded before every check below. So the same ID is refused later even if
        // this attempt stops at the checked-out test or the password check.
        m_wfSignRequestID.put(requestID, requestID);

        m_binder.getLocal("ESigCallOrigin");
        String dUser = m_binder.getLocal("dUser");

        UserData ud = getUserData();
        String userFullName = ud.getProperty("dFullName");

        if (userFullName == null || userFullName.trim().length() == 0) {
            trace(false, "esigSignWorkflow", "dFullName not defined - replace with dUser " + dUser);
            userFullName = dUser;
        }

        String dID = m_binder.getLocal("ESigSignWorkflowDocID");

        // dID is required; it arrives in ESigSignWorkflowDocID.
        if ((dID == null) || (dID.length() == 0)) {
            trace(false, "esigSignWorkflow", "Missing dID");
            throw new ServiceException(LocaleResources.localizeMessage("!csESigErrSignWorfklowMissingDocID",
                                                                       null));
        }

        trace(false, "esigSignWorkflow", "Found dID = " + dID);

        String workflowName = m_binder.getLocal("ESigSignWorkflowName");
        String workflowStepName = m_binder.getLocal("ESigSignWorkflowStepName");
        String userPwd = m_binder.getLocal("ESigSignWorkflowPassword");

        // The digest algorithm here comes only from configuration, not from xChecksum; an unset or
        // empty Checksum_Algorithm gives SHA-256.
        String digestAlgorithm = SharedObjects.getEnvironmentValue("Checksum_Algorithm");

        trace(false, "esigSignWorkflow", "For config digestAlgorithm we found " + digestAlgorithm);

        if ((digestAlgorithm == null) || (digestAlgorithm.length() == 0)) {
            digestAlgorithm = "SHA-256";
            trace(false, "esigSignWorkflow", "Defaulting digestAlgorithm to " + digestAlgorithm);
        } else {
            trace(false, "esigSignWorkflow", "Using config digestAlgorithm " + digestAlgorithm);
        }

        // As in esigSignContent, checkSecurity runs before any metadata is read.
        DataResultSet drsDocInfo = getDocInfoResultSet(dID);
        checkSecurity(drsDocInfo);
        drsDocInfo.first();

        Properties propsDocInfo = drsDocInfo.getCurrentRowProps();

        //check for the special case of a folio document but xCpdIsLocked is 0
        String isFolioLocked = drsDocInfo.getStringValueByName("xCpdIsLocked");
        String dFormat = drsDocInfo.getStringValueByName("dFormat");
        trace(false, "esigSignWorkflow", "Found xCpdIsLocked = " + isFolioLocked + "; dFormat = " + dFormat);
        // Same folio rule as in esigSignContent, but the encoded message is passed through
        // localizeMessage before the throw.
        if (dFormat.startsWith("text/xcs") && ((isFolioLocked != null) && (isFolioLocked.equals("0")))) {
            trace(false, "esigSignWorkflow", "Content is an unlocked Folio - Abort");
            String errMsg = LocaleUtils.encodeMessage("csESigErrSignContentUnlockedFolio", null);
            throw new ServiceException(LocaleResources.localizeMessage(errMsg, null));
        }

        //string value of doc's dDocName
        String dDocName = propsDocInfo.getProperty("dDocName");
        //string value of doc's dDocTitle
        String dDocTitle = propsDocInfo.getProperty("dDocTitle");
        String dRevisionID = propsDocInfo.getProperty("dRevisionID");

        //check if content is checked out
        if (isContentCheckedOut(propsDocInfo)) {
            // Checked-out content returns normally with ERROR status; nothing has been written at
            // this point.
            m_binder.putLocal("ESigSignWorkflowStatus", "ERROR");
            m_binder.putLocal("ESigSignWorkflowDocTitle", dDocTitle);
            m_binder.putLocal("ESigSignWorkflowFailureMessage", "wwESigSignErrContentCheckedOut");

            trace(false, "esigSignWorkflow", "Content Checked Out Exit ...");
            return;
        }

        trace(false, "esigSignWorkflow", "For dUser we got " + dUser);
        trace(false, "esigSignWorkflow", "For userFullName we got " + userFullName);
        trace(false, "esigSignWorkflow", "For userPwd we got " + (userPwd == null ? null : "********"));
        trace(false, "esigSignWorkflow", "For dID we got " + dID);
        trace(false, "esigSignWorkflow", "For dDocName we got " + dDocName);
        trace(false, "esigSignWorkflow", "For dRevisionID we got " + dRevisionID);
        trace(false, "esigSignWorkflow", "For workflowName we got " + workflowName);
        trace(false, "esigSignWorkflow", "For workflowStepName we got " + workflowStepName);
        trace(false, "esigSignWorkflow", "For digestAlgorithm we got " + digestAlgorithm);

        boolean ignoreLogin = false;

        if (ignoreLogin) {
            trace(false, "esigSignWorkflow", "Bypass JPS Login ...");
            userAuthOK = true;
        } else {
            trace(false, "esigSignWorkflow", "Do Actual User Authentication ...");

            try {
                trace(false, "esigSignWorkflow", "Begin verify user credentials");
                // The password check always runs here, with no UI-action shortcut. A null password
                // throws in toCharArray and is caught as an invalid password.
                JpsLoginModuleFactory factory = JpsLoginModuleFactory.getLoginModuleFactory();

                Subject subj = new Subject();
                CallbackHandler cbh = new ESigLoginCallbackHandler(dUser, userPwd.toCharArray());
                LoginContext ctx = factory.getLoginContext(JpsLoginModuleType.USER_AUTHENTICATION, subj, cbh);

                trace(false, "esigSignWorkflow", "Call LoginContext.login( )");
                ctx.login();
                trace(false, "esigSignWorkflow", "Back from LoginContext.login( )");

                userAuthOK = true;
            } catch (Exception ex) {
                trace(false, "esigSignWorkflow", "Semi-unexpected Exception " + ex);
                errKey = "wwESigSignErrInvalidPassword";
            }
        }

        trace(false, "esigSignWorkflow", "Done with User Authentication");

        // -1 means no signature row has been written yet. The catch below removes a row only after
        // writeSignature has replaced this value with the sequence it returned.
        BigInteger seq = BigInteger.valueOf(-1);

        //insert entry to ESigElectronicSignatures table for signature for workflow action
        //(digest computed here)
        //do workflow approve to drive Approve action
        //exit with ESigSignWorkflowStatus = "OK"

        if (userAuthOK) {
            trace(false, "esigSignWorkflow", "User Authentication OK - Do the Sign");
            try {
                //calculate the digest using digestAlgorithm
                trace(false, "esigSignWorkflow", "Call getContentStream( )");
                // The digest is hashed from the file every time with the configured algorithm,
                // even when xChecksum holds a value.
                FileInputStream fis = getContentStream(dID, propsDocInfo);
                trace(false, "esigSignWorkflow", "Call getDigestUsing with algorithm " + digestAlgorithm);
                digest = getDigestUsing(digestAlgorithm, fis);

                trace(false, "esigSignWorkflow", "Got digest = " + digest);

                GregorianCalendar rightNow = new GregorianCalendar();

                //Write signature to Signatures table in RDBMS
                Properties props = new Properties();
                trace(false, "esigSignWorkflow", "Begin Signature properties load ...");
                // Unlike esigSignContent, the row also stores ESigDocID and always puts in the
                // workflow name and step from the form.
                props.put("ESigDocID", dID);
                props.put("ESigDocName", dDocName);
                props.put("ESigRevisionID", dRevisionID);
                props.put("ESigUserName", dUser);
                props.put("ESigUserFullName", userFullName);
                props.put("ESigWorkflowName", workflowName);
                props.put("ESigWorkflowStepName", workflowStepName);
                props.put("ESigMessageDigest", digest);

                props.put("ESigDigestAlgorithm", digestAlgorithm);
                trace(false, "esigSignWorkflow", "Loaded digestAlgorithm = " + digestAlgorithm);

                trace(false, "esigSignWorkflow", "Get the User Defined Fields ...");
                DataResultSet drsUDSF = ESigDataBinder.getUserDefinedSignatureFields();

                if (drsUDSF == null) {
                    trace(false, "esigSignWorkflow", "Got User Defined Signature Fields ResultSet with 0 row");
                    throw new ServiceException(LocaleResources.localizeMessage("!csESigErrMissingUserDefinedSignatureFields",
                                                                               null));
                }

                trace(false, "esigSignWorkflow",
                      "Got User Defined Signature Fields ResultSet with " + drsUDSF.getNumRows() + " rows");

                drsUDSF.first();

                while (drsUDSF.isRowPresent()) {
                    Properties vals = drsUDSF.getCurrentRowProps();

                    String fieldName = vals.getProperty("fieldName");
                    trace(false, "esigSignWorkflow", "Search m_binder for UDSF esig" + fieldName);
                    String val = m_binder.getLocal("esig" + fieldName);

                    trace(false, "esigSignWorkflow", "For field esig" + fieldName + " found value " + val);

                    if ((val != null) && (val.length() > 0)) {
                        trace(false, "esigSignWorkflow", "Storing value " + val + " for field " + fieldName);
                        props.put(fieldName, val);
                    }

                    drsUDSF.next();
                }

                // to display the date in same format
                IdcDateFormat idcDF = getClientDateFormat();
                trace(false, "esigSignWorkflow",
                      "Call ESigTableWriter.writeSignature( ) with timeStamp " + rightNow.getTime());
                // The returned sequence identifies the new row and is kept for the rollback below.
                seq = ESigTableWriter.writeSignature(idcDF, rightNow.getTime(), props);

                //do WORKFLOW_APPROVE
                validDigest = true;

                // WORKFLOW_APPROVE gets its own binder holding only dDocName, dUser and dID, so
                // the current request's locals are not passed to it.
                DataBinder dbApproveWF = new DataBinder();
                dbApproveWF.putLocal("dDocName", dDocName);
                dbApproveWF.putLocal("dUser", dUser);
                dbApproveWF.putLocal("dID", dID);

                trace(false, "esigSignWorkflow", "Call WORKFLOW_APPROVE for dID = " + dID);
                // Runs inside this request on the same workspace, as the current user (see
                // executeService). A failure is caught below and removes the signature row.
                executeService(m_workspace, "WORKFLOW_APPROVE", dbApproveWF);

                // update DocInfo table for signature indicator
                trace(false, "esigSignWorkflow", "Call ESigTableWriter.setHasSignatures( )");
                // Set only after approval succeeded, so a step that failed to approve does not get
                // the signature flag from this path.
                ESigTableWriter.setHasSignatures(dID, m_workspace);

                validApprove = true;
            } catch (Exception ex) {
                trace(false, "esigSignContent", "Unexpected Exception " + ex);
                // rollback if failed and seq != -1
                if (!seq.equals(BigInteger.valueOf(-1))) {
                    // Removes the row written above so a failed approval leaves no signature
                    // behind. Errors before writeSignature leave seq at -1 and skip this.
                    ESigTableWriter.removeSignature(seq, m_workspace);
                }
                String errMsg = LocaleUtils.encodeMessage("csESigErrUnexException", null, ex);
                throw new ServiceException(errMsg, null);
            }
        }

        // All three flags are true only when the try block finished. Otherwise the only way to get
        // here is a failed login, since errors inside the block are rethrown.
        if (userAuthOK && validDigest && validApprove) {
            trace(false, "esigSignWorkflow", "Signal Success Return ...");

            m_binder.putLocal("ESigSignWorkflowStatus", "OK");
            m_binder.putLocal("ESigSignWorkflowDocTitle", dDocTitle);
            m_binder.addResultSet("DOC_INFO", drsDocInfo);
        } else {
            trace(false, "esigSignWorkflow", "Signal Failure Return with errKey = " + errKey);

            // In this branch errKey is the invalid-password key, and the method returns normally.
            m_binder.putLocal("ESigSignWorkflowStatus", "ERROR");
            m_binder.putLocal("ESigSignWorkflowDocTitle", dDocTitle);
            m_binder.putLocal("ESigSignWorkflowFailureMessage", errKey);
            m_binder.addResultSet("DOC_INFO", drsDocInfo);
        }

        trace(false, "esigSignWorkflow", "Normal Exit ...");
    }


    /**
     * Lists the signatures of one revision, or hands off to esigGetSignaturesAllRevisions when
     * ESigGetSignaturesAllRevisions is true or 1. It checks access on the document, queries
     * signature rows with the user's security clause, and caps them with enforceMaxResultLimit. It
     * then builds one report row per signature whose dID, revision and name match the request.
     * Each row notes whether the stored digest still equals the document's current digest. The
     * status is QUERYERROR, NOSIGNATURES or OK.
     */
    public void esigGetSignatures() throws DataException, ServiceException {
        trace(false, "esigGetSignatures", "Function Entry ...");

        //branch to different logic per caller input
        String allRevFlag = m_binder.getLocal("ESigGetSignaturesAllRevisions");

        // Compared without case: "TRUE" and "1" hand off, while "yes" or a missing value stays on
        // the single-revision path.
        if ((allRevFlag != null) && (allRevFlag.equalsIgnoreCase("true") || allRevFlag.equalsIgnoreCase("1"))) {
            trace(false, "esigGetSignatures", "Found allRevFlag = " + allRevFlag + "; redirect to GetSignaturesAllRevisions");
            esigGetSignaturesAllRevisions();
            return;
        }

        //normalize parameters received from caller
        String callOrigin = m_binder.getLocal("ESigCallOrigin");
        String dID = m_binder.getLocal("ESigViewSignaturesDocID");
        String dRevisionID = m_binder.getLocal("ESigViewSignaturesRevisionID");
        String dDocName = m_binder.getLocal("ESigViewSignaturesDocName");
        String dRevLabel = m_binder.getLocal("ESigViewSignaturesRevLabel");
        String dDocTitle = m_binder.getLocal("ESigViewSignaturesDocTitle");
        String dDocAuthor = m_binder.getLocal("ESigViewSignaturesAuthor");

        trace(false, "esigGetSignatures", "For callOrigin we got " + callOrigin);
        trace(false, "esigGetSignatures", "For dID we got " + dID);
        trace(false, "esigGetSignatures", "For dRevisionID we got " + dRevisionID);
        trace(false, "esigGetSignatures", "For dDocName we got " + dDocName);
        trace(false, "esigGetSignatures", "For dRevLabel we got " + dRevLabel);
        trace(false, "esigGetSignatures", "For dDocTitle we got " + dDocTitle);
        trace(false, "esigGetSignatures", "For dDocAuthor we got " + dDocAuthor);

        // Loaded from ESigViewSignaturesDocID and added as DOC_INFO on every exit path after this
        // point.
        DataResultSet drsDocInfo = getDocInfoResultSet(dID);
        checkSecurity(drsDocInfo);

        trace(false, "esigGetSignatures", "Got DOC_INFO with " + drsDocInfo.getNumFields() + " columns and " +
                                          drsDocInfo.getNumRows() + " rows");

        //query the signatures with the user's security clause applied
        DataResultSet sigs = ESigTableWriter.getSignatures(getUserSecurityClause(),
                                                           dRevisionID,
                                                           dDocName,
                                                           m_workspace);

        if (sigs == null) {
            trace(false, "esigGetSignatures", "No DataResultSet for dID " + dID);

            m_binder.putLocal("ESigViewSignaturesStatus", "QUERYERROR");

            //return DOC_INFO in request result data binder
            m_binder.addResultSet("DOC_INFO", drsDocInfo);
            return;
        }

        if (sigs.getNumRows() == 0) {
            trace(false, "esigGetSignatures", "Empty DataResultSet for dID " + dID);
            //this is valid - no electronic signature for the given document

            m_binder.putLocal("ESigViewSignaturesStatus", "NOSIGNATURES");

            //return DOC_INFO in request result data binder
            m_binder.addResultSet("DOC_INFO", drsDocInfo);
            return;
        }

        trace(false, "esigGetSignatures", "Got sigs DRS with " + sigs.getNumRows() + " rows");

        trace(false, "esigGetSignatures", "Truncate DRS to MaxResults");
        // Truncation happens before the loop, so the mismatch checks below can leave fewer report
        // rows than the limit; droppedRows counts only what enforceMaxResultLimit removed.
        int droppedRows = enforceMaxResultLimit(sigs);

        //we want to extract the signature records and for each one create
        //a result row for the final ResultSet that will be returned

        DataResultSet report = new DataResultSet(ESigDefs.DRS_VIEWSIG_COLS);

        sigs.first();

        while (sigs.isRowPresent()) {
            Properties sigValsDB = sigs.getCurrentRowProps();
            // Keys are upper-cased so lookups do not depend on the case in which the database
            // returns column names. Every lookup below upper-cases its key to match.
            Properties sigVals = ESigTableWriter.convertPropsKeysUpcase(sigValsDB);

            Vector<String> viewSigReport = new Vector();

            String sequence = sigVals.getProperty("ESigSequence".toUpperCase());
            trace(false, "esigGetSignatures", "Got signature sequence " + sequence);
            // The date is read from the result set itself rather than the upper-cased copy, so its
            // column name is given as written.
            Date sd = sigs.getDateValueByName("ESigDateStamp");
            trace(false, "esigGetSignatures", "Got raw Sign Date " + sd);

            trace(false, "esigGetSignatures", "Find the user's IdcDateFormat ....");
            IdcDateFormat idf = getClientDateFormat();

            // A missing client date format stops the whole listing with an untranslated message.
            if (idf == null) {
                trace(false, "esigGetSignatures", "INTERNAL ERROR - NULL Client Date Format");
                throw new ServiceException("INTERNAL ERROR - NULL Client Date Format");
            }

            trace(false, "esigGetSignatures", "Format the Sign Date ....");
            String signDate = idf.format(sd);
            trace(false, "esigGetSignatures", "Got formatted Sign Date " + signDate);

            String tabledID = sigVals.getProperty("ESigDocID".toUpperCase());
            String tabledRevisionID = sigVals.getProperty("ESigRevisionID".toUpperCase());
            String tabledDocName = sigVals.getProperty("ESigDocName".toUpperCase());
            String signerFullName = sigVals.getProperty("ESigUserFullName".toUpperCase());
            String workflowName = sigVals.getProperty("ESigWorkflowName".toUpperCase());
            String workflowStepName = sigVals.getProperty("ESigWorkflowStepName".toUpperCase());
            String messageDigest = sigVals.getProperty("ESigMessageDigest".toUpperCase());
            String digestAlgorithm = sigVals.getProperty("ESigDigestAlgorithm".toUpperCase());

            trace(false, "esigGetSignatures", "Got signature record sequence " + sequence);
            trace(false, "esigGetSignatures", "        Got signDate " + signDate);
            trace(false, "esigGetSignatures", "        Got signerFullName " + signerFullName);
            trace(false, "esigGetSignatures", "        Got workflowName " + workflowName);
            trace(false, "esigGetSignatures", "        Got workflowStepName " + workflowStepName);
            trace(false, "esigGetSignatures", "        Got sequence " + sequence);
            trace(false, "esigGetSignatures", "        Got messageDigest " + messageDigest);
            trace(false, "esigGetSignatures", "        Got digestAlgorithm " + digestAlgorithm);

            // Rows that belong to another dID, revision or name are logged and skipped. They
            // produce no report row but were already counted by enforceMaxResultLimit.
            if (!dID.equals(tabledID)) {
                trace(false, "esigGetSignatures", "Internal Error:  dID mismatch - " + dID + " != " + tabledID);

                //skip this record
                sigs.next();
                continue;
            }

            // The request must supply ESigViewSignaturesRevisionID and ESigViewSignaturesDocName,
            // since equals is called on both.
            if (!dRevisionID.equals(tabledRevisionID)) {
                trace(false, "esigGetSignatures",
                      "Internal Error:  dRevisionID mismatch - " + dRevisionID + " != " + tabledRevisionID);

                //skip this record
                sigs.next();
                continue;
            }

            if (!dDocName.equals(tabledDocName)) {
                trace(false, "esigGetSignatures",
                      "Internal Error:  dRevisionID mismatch - " + dDocName + " != " + tabledDocName);

                //skip this record
                sigs.next();
                continue;
            }

            //compare the document digest with the signature digest in table
            //display "OK" for match and "NOMATCH" for mismatch

            DataResultSet drsSigDocInfo = getDocInfoResultSet(dID);
            // The document row is read again for each signature. The first parsexChecksum call
            // below may compute and store xChecksum if it was missing.
            drsSigDocInfo.first();

            Properties propsDocInfo = drsSigDocInfo.getCurrentRowProps();

            String xChecksum = propsDocInfo.getProperty("xChecksum");
            String[] digestAndAlgorithm = parsexChecksum(xChecksum, dID, propsDocInfo);
            String docDigest = null;
            if (digestAndAlgorithm.length >= 2) {
                docDigest = digestAndAlgorithm[0];
            }

            // Values are positional, so this order has to line up with the columns of
            // ESigDefs.DRS_VIEWSIG_COLS: signer, date, workflow, step, match flag, sequence,
            // revision label, release date.
            viewSigReport.addElement(signerFullName);
            viewSigReport.addElement(signDate);
            viewSigReport.addElement(workflowName);
            viewSigReport.addElement(workflowStepName);

            // messageDigest is the digest stored when the signature was made. OK means the current
            // digest is identical; NOMATCH covers any difference, including a digest made with
            // another algorithm.
            if (messageDigest.equals(docDigest)) {
                trace(false, "esigGetSignatures", "Signatures agree");
                viewSigReport.addElement("OK");
            } else {
                trace(false, "esigGetSignatures", "Signatures DISAGREE");
                viewSigReport.addElement("NOMATCH");
            }

            viewSigReport.addElement(sequence);
            // The revision label is the one sent in the request, so every row shows the same
            // label.
            viewSigReport.addElement(dRevLabel); //doc revision label present

            String dReleaseDate = propsDocInfo.getProperty("dReleaseDate");
            // dReleaseDate is shown in the client's date format; an empty value becomes an empty
            // string.
            String userFormatDate = parseODBCDateTime(dReleaseDate);
            trace(false, "esigGetSignatures", "        Got userFormatDate " + userFormatDate);
            viewSigReport.addElement(userFormatDate);

            report.addRow(viewSigReport);
            sigs.next();
        }

        // Y when enforceMaxResultLimit removed rows, otherwise N.
        if (droppedRows > 0) {
            m_binder.putLocal("ESigMaxResultsExceeded", "Y");
        } else {
            m_binder.putLocal("ESigMaxResultsExceeded", "N");
        }

        //exit with query result, exit status and DocInfo loaded into service data binder
        m_binder.addResultSet("ESigViewSignaturesResultSet", report);

        //return DOC_INFO in request result data binder
        m_binder.addResultSet("DOC_INFO", drsDocInfo);

        m_binder.putLocal("ESigViewSignaturesStatus", "OK");

        trace(false, "esigGetSignatures", "Normal Exit ...");
    }

    //returns the signatures of the given dID whose digest still matches the document,
    //dropping those that disagree

    public void esigGetSignaturesInternal() throws DataException, ServiceException {
        trace(false, "esigGetSignaturesInternal", "Function Entry ...");

        //normalize parameters received from caller
        String dID = m_binder.getLocal("dID");

        trace(false, "esigGetSignaturesInternal", "For dID we got " + dID);

        // given a dID, get out dDocName and dRevisionID
        String dDocName = null;
        String dRevisionID = null;
        try {
            DataBinder db = new DataBinder();
            db.putLocal("dID", dID);
            // QDocNameRevisionIDByDID maps the dID to the document name and revision ID that
            // signature rows are stored under.
            ResultSet rset = m_workspace.createResultSet("QDocNameRevisionIDByDID", db);

            // An unknown dID throws. That throw is a ServiceException, so the DataException catch
            // below does not wrap it.
            if (rset == null || rset.isEmpty()) {
                trace(false, "esigGetSignaturesInternal", " no matching dDocName and dRevisionID for dID=" +
                                                          dID);
                throw new ServiceException(LocaleUtils.encodeMessage("!csESigErrMissingDocNameRevisionIDforDocID",
                                                                     null, dID));
            }
            rset.first();
            dDocName = rset.getStringValueByName("dDocName");
            dRevisionID = rset.getStringValueByName("dRevisionID");
        }
        catch (DataException de) {
            trace(false, "esigGetSignaturesInternal", "SELECT FAILED - leave DB connection intact");
            trace(false, "esigGetSignaturesInternal", "Unexpected DataException " + de);

            String errMsg = LocaleUtils.encodeMessage("csESigErrUnexDataException", null, de);
            throw new ServiceException(errMsg);
        }

        DataResultSet sigs = ESigTableWriter.getSignatures(getUserSecurityClause(),
                                                           dRevisionID,
                                                           dDocName,
                                                           m_workspace);

        // A null set reports QUERYERROR and returns no result set. An empty set carries on and
        // returns an empty result.
        if (sigs == null) {
            trace(false, "esigGetSignaturesInternal", "No DataResultSet for dID " + dID);

            m_binder.putLocal("ESigViewSignaturesStatus", "QUERYERROR");
            return;
        }

        sigs.first();

        while (sigs.isRowPresent()) {
            Properties sigValsDB = sigs.getCurrentRowProps();
            Properties sigVals = ESigTableWriter.convertPropsKeysUpcase(sigValsDB);

            String tabledID = sigVals.getProperty("ESigDocID".toUpperCase());
            String messageDigest = sigVals.getProperty("ESigMessageDigest".toUpperCase());

            // Rows with a different dID are skipped but stay in the returned set; only digest
            // mismatches are deleted.
            if (!dID.equals(tabledID)) {
                trace(false, "esigGetSignaturesInternal", "Internal Error:  dID mismatch - " + dID + " != " + tabledID);
                //skip this record
                sigs.next();
                continue;
            }

            //compare the document digest with the signature digest in table
            DataResultSet drsSigDocInfo = getDocInfoResultSet(dID);
            drsSigDocInfo.first();

            Properties propsDocInfo = drsSigDocInfo.getCurrentRowProps();

            String xChecksum = propsDocInfo.getProperty("xChecksum");
            String[] digestAndAlgorithm = parsexChecksum(xChecksum, dID, propsDocInfo);
            String docDigest = null;
            if (digestAndAlgorithm.length >= 2) {
                docDigest = digestAndAlgorithm[0];
            }

            // A matching row is kept and the cursor moves on.
            if (messageDigest.equals(docDigest)) {
                trace(false, "esigGetSignaturesInternal", "Signatures agree");
                sigs.next();
                continue;
            }

            trace(false, "esigGetSignaturesInternal", "Signatures DISAGREE");
            // A mismatching row is removed from the set, so the returned rows hold only digests
            // equal to the document's current one.
            sigs.deleteCurrentRow();
        }

        trace(false, "esigGetSignatures", "Got sigs DRS with " + sigs.getNumRows() + " rows");
        //exit with query result and exit status
        m_binder.addResultSet("ESigElecronicSignaturesResultSet", sigs);

        trace(false, "esigGetSignatures", "Normal Exit ...");
    }

    //esigGetSignaturesAllRevisions reuses most of the logic in esigGetSignatures but
    //collects the signatures of all revisions of the document.
    public void esigGetSignaturesAllRevisions() throws DataException, ServiceException {
        trace(false, "esigGetSignaturesAllRevisions", "Function Entry ...");

        //normalize parameters received from caller
        String callOrigin = m_binder.getLocal("ESigCallOrigin");
        // Reads the same request locals as esigGetSignatures. Beyond tracing, only
        // ESigViewSignaturesDocID and ESigViewSignaturesDocName are used.
        String dID = m_binder.getLocal("ESigViewSignaturesDocID");
        String dRevisionID = m_binder.getLocal("ESigViewSignaturesRevisionID");
        String dDocName = m_binder.getLocal("ESigViewSignaturesDocName");
        String dRevLabel = m_binder.getLocal("ESigViewSignaturesRevLabel");
        String dDocTitle = m_binder.getLocal("ESigViewSignaturesDocTitle");
        String dDocAuthor = m_binder.getLocal("ESigViewSignaturesAuthor");

        trace(false, "esigGetSignaturesAllRevisions", "For callOrigin we got " + callOrigin);
        trace(false, "esigGetSignaturesAllRevisions", "For dID we got " + dID);
        trace(false, "esigGetSignaturesAllRevisions", "For dRevisionID we got " + dRevisionID);
        trace(false, "esigGetSignaturesAllRevisions", "For dDocName we got " + dDocName);
        trace(false, "esigGetSignaturesAllRevisions", "For dRevLabel we got " + dRevLabel);
        trace(false, "esigGetSignaturesAllRevisions", "For dDocTitle we got " + dDocTitle);
        trace(false, "esigGetSignaturesAllRevisions", "For dDocAuthor we got " + dDocAuthor);

        // Access is checked only on the requested dID. Rows for other revisions are read below
        // without their own checkSecurity, while the query itself applies the user's security
        // clause.
        DataResultSet drsDocInfo = getDocInfoResultSet(dID);
        checkSecurity(drsDocInfo);

        //do query against dDocName - get all signatures of all revisions
        DataResultSet sigs = ESigTableWriter.getSignaturesAllRevisions(getUserSecurityClause(),
                                                                       dDocName,
                                                                       m_workspace);
        if (sigs == null) {
            trace(false, "esigGetSignaturesAllRevisions", "No DataResultSet for dDocName " + dDocName);
            m_binder.putLocal("ESigViewSignaturesStatus", "QUERYERROR");

            //return DOC_INFO in request result data binder
            m_binder.addResultSet("DOC_INFO", drsDocInfo);
            return;
        }

        if (sigs.getNumRows() == 0) {
            trace(false, "esigGetSignaturesAllRevisions", "Empty DataResultSet for dDocName " + dDocName);
            m_binder.putLocal("ESigViewSignaturesStatus", "NOSIGNATURES");

            //return DOC_INFO in request result data binder
            m_binder.addResultSet("DOC_INFO", drsDocInfo);
            return;
        }

        trace(false, "esigGetSignaturesAllRevisions", "Got sigs DRS with " + sigs.getNumRows() + " rows");

        trace(false, "esigGetSignaturesAllRevisions", "Truncate DRS to MaxResults");
        // As in esigGetSignatures, the limit is applied before rows are filtered and reported.
        int droppedRows = enforceMaxResultLimit(sigs);

        //we want to extract the signature records and for each one create
        //a result row for the final ResultSet that will be returned

        DataResultSet report = new DataResultSet(ESigDefs.DRS_VIEWSIG_COLS);

        sigs.first();

        while (sigs.isRowPresent()) {
            Properties sigValsDB = sigs.getCurrentRowProps();
            Properties sigVals = ESigTableWriter.convertPropsKeysUpcase(sigValsDB);

            Vector<String> viewSigReport = new Vector();

            String sequence = sigVals.getProperty("ESigSequence".toUpperCase());
            Date sd = sigs.getDateValueByName("ESigDateStamp");
            trace(false, "esigGetSignaturesAllRevisions", "Got raw date " + sd);

            IdcDateFormat idf = getClientDateFormat();

            String signDate = idf.format(sd);

            String tabledDocName = sigVals.getProperty("ESigDocName".toUpperCase());
            String signerFullName = sigVals.getProperty("ESigUserFullName".toUpperCase());
            String workflowName = sigVals.getProperty("ESigWorkflowName".toUpperCase());
            String workflowStepName = sigVals.getProperty("ESigWorkflowStepName".toUpperCase());
            String messageDigest = sigVals.getProperty("ESigMessageDigest".toUpperCase());
            String digestAlgorithm = sigVals.getProperty("ESigDigestAlgorithm".toUpperCase());
            String revision = sigVals.getProperty("ESigRevisionID".toUpperCase());
            String revLabel = sigVals.getProperty("ESigRevLabel".toUpperCase());
            // Each signature carries the dID of the revision it signed. That dID selects the
            // metadata row for the revision's digest and release date.
            String revdID = sigVals.getProperty("ESigDocID".toUpperCase());

            trace(false, "esigGetSignaturesAllRevisions", "Got signature record sequence " + sequence);
            trace(false, "esigGetSignaturesAllRevisions", "        Got signDate " + signDate);
            trace(false, "esigGetSignaturesAllRevisions", "        Got signerFullName " + signerFullName);
            trace(false, "esigGetSignaturesAllRevisions", "        Got workflowName " + workflowName);
            trace(false, "esigGetSignaturesAllRevisions", "        Got workflowStepName " + workflowStepName);
            trace(false, "esigGetSignaturesAllRevisions", "        Got sequence " + sequence);
            trace(false, "esigGetSignaturesAllRevisions", "        Got messageDigest " + messageDigest);
            trace(false, "esigGetSignaturesAllRevisions", "        Got digestAlgorithm " + digestAlgorithm);
            trace(false, "esigGetSignaturesAllRevisions", "        Got revision " + revision);

            // Only the document name is compared, since revisions differ across rows by design.
            if (!dDocName.equals(tabledDocName)) {
                trace(false, "esigGetSignaturesAllRevisions",
                      "Internal Error:  dDocName mismatch - " + dDocName + " != " + tabledDocName);

                //skip this record
                sigs.next();
                continue;
            }

            //fetch the revision's metadata and its digest
            Properties propsDocInfoThisRev = getPropsDocInfo(revdID);

            // parsexChecksum may compute and store xChecksum for an older revision as well. If the
            // revision has no metadata row, getPropsDocInfo returns empty properties and xChecksum
            // is null.
            String xChecksum = propsDocInfoThisRev.getProperty("xChecksum");
            String[] digestAndAlgorithm = parsexChecksum(xChecksum, revdID, propsDocInfoThisRev);
            String docDigest = null;
            if (digestAndAlgorithm.length >= 2) {
                docDigest = digestAndAlgorithm[0];
            }

            viewSigReport.addElement(signerFullName);
            viewSigReport.addElement(signDate);

            viewSigReport.addElement(workflowName);
            viewSigReport.addElement(workflowStepName);

            if (messageDigest.equals(docDigest)) {
                trace(false, "esigGetSignatures", "Signatures agree");
                viewSigReport.addElement("OK");
            } else {
                trace(false, "esigGetSignatures", "Signatures DISAGREE");
                viewSigReport.addElement("NOMATCH");
            }

            viewSigReport.addElement(sequence);
            // Each row shows its own revision's label, taken from the signature row rather than
            // from the request.
            viewSigReport.addElement(revLabel); //doc revision label present

            String dReleaseDate = propsDocInfoThisRev.getProperty("dReleaseDate");
            String userFormatDate = parseODBCDateTime(dReleaseDate);
            trace(false, "esigGetSignaturesAllRevisions", "        Got userFormatDate " + userFormatDate);
            viewSigReport.addElement(userFormatDate);

            report.addRow(viewSigReport);
            sigs.next();
        }

        if (droppedRows > 0) {
            m_binder.putLocal("ESigMaxResultsExceeded", "Y");
        } else {
            m_binder.putLocal("ESigMaxResultsExceeded", "N");
        }

        //exit with query result, exit status and DocInfo loaded into service data binder
        m_binder.addResultSet("ESigViewSignaturesResultSet", report);
        m_binder.addResultSet("DOC_INFO", drsDocInfo);
        m_binder.putLocal("ESigViewSignaturesStatus", "OK");

        trace(false, "esigGetSignaturesAllRevisions", "Normal Exit ...");
    }

    //esigGetSignatureDetails deals with single ElectronicSignatures table records directly

    public void esigGetSignatureDetails() throws DataException, ServiceException {
        trace(false, "esigGetSignatureDetails", "Function Entry ...");

        //normalize parameters received from caller
        String seq = m_binder.getLocal("ESigSignatureSequence");

        trace(false, "esigGetSignatureDetails", "For seq we got " + seq);

        // ESigSignatureSequence picks the single signature row, and the query applies the user's
        // security clause.
        DataResultSet sigDetails = ESigTableWriter.getSignatureDetails(getUserSecurityClause(),
                                                                       seq,
                                                                       m_workspace);
        // QUERYERROR and NOSIGNATURE are reported through the status local only, with no detail
        // locals set.
        if (sigDetails == null) {
            trace(false, "esigGetSignatureDetails", "No DataResultSet for seq " + seq);

            m_binder.putLocal("ESigSignatureDetailsStatus", "QUERYERROR");
            return;
        }

        if (sigDetails.getNumRows() == 0) {
            trace(false, "esigGetSignatureDetails", "Empty DataResultSet for seq " + seq);
            //this is valid - no electronic signature for the given sequence

            m_binder.putLocal("ESigSignatureDetailsStatus", "NOSIGNATURE");
            return;
        }

        trace(false, "esigGetSignatureDetails", "Got sigs DRS with " + sigDetails.getNumRows() + " rows");

        //we want to extract the signature record and export
        //information directly into the populated binder (no result set)

        sigDetails.first();

        Properties sigValsDB = sigDetails.getCurrentRowProps();
        Properties sigVals = ESigTableWriter.convertPropsKeysUpcase(sigValsDB);

        String sequence = sigVals.getProperty("ESigSequence".toUpperCase());

        // A different sequence is only traced; the returned row's details are still used.
        if (!sequence.equals(seq)) {
            trace(false, "esigGetSignatureDetails", "Internal Error:  Sequence " + seq + " not matched by " + sequence);
        }

        Date sd = sigDetails.getDateValueByName("ESigDateStamp");
        trace(false, "esigGetSignatureDetails", "Got raw date " + sd);

        IdcDateFormat idf = getClientDateFormat();

        // The signing time is formatted with the client's date format, as in the list views.
        String signDate = idf.format(sd);

        String dDocName = sigVals.getProperty("ESigDocName".toUpperCase());
        String dDocTitle = sigVals.getProperty("ESigDocTitle".toUpperCase());
        String dRevLabel = sigVals.getProperty("ESigRevLabel".toUpperCase());
        String signerID = sigVals.getProperty("ESigUserName".toUpperCase());
        String signerFullName = sigVals.getProperty("ESigUserFullName".toUpperCase());
        String workflowName = sigVals.getProperty("ESigWorkflowName".toUpperCase());
        String workflowStepName = sigVals.getProperty("ESigWorkflowStepName".toUpperCase());

        trace(false, "esigGetSignatureDetails", "Got signature record sequence " + sequence);
        trace(false, "esigGetSignatureDetails", "        Got dDocName " + dDocName);
        trace(false, "esigGetSignatureDetails", "        Got dDocTitle " + dDocTitle);
        trace(false, "esigGetSignatureDetails", "        Got dRevLabel " + dRevLabel);
        trace(false, "esigGetSignatureDetails", "        Got signerID " + signerID);
        trace(false, "esigGetSignatureDetails", "        Got signerFullName " + signerFullName);
        trace(false, "esigGetSignatureDetails", "        Got signDate " + signDate);
        trace(false, "esigGetSignatureDetails", "        Got workflowName " + workflowName);
        trace(false, "esigGetSignatureDetails", "        Got workflowStepName " + workflowStepName);

        //present record as DataBinder result

        m_binder.putLocal("ESigSignatureDetailsDocName", dDocName);
        m_binder.putLocal("ESigSignatureDetailsDocTitle", dDocTitle);
        m_binder.putLocal("ESigSignatureDetailsRevLabel", dRevLabel);
        m_binder.putLocal("ESigSignatureDetailsSignerID", signerID);
        m_binder.putLocal("ESigSignatureDetailsSignerFullName", signerFullName);
        m_binder.putLocal("ESigSignatureDetailsDate", signDate);
        m_binder.putLocal("ESigSignatureDetailsWorkflowName", workflowName);
        m_binder.putLocal("ESigSignatureDetailsWorkflowStepName", workflowStepName);

        //add the user defined fields, if any, to binder

        trace(false, "esigGetSignatureDetails", "Get the User Defined Fields ...");
        DataResultSet drsUDSF = ESigDataBinder.getUserDefinedSignatureFields();
        if (drsUDSF == null) {
            trace(false, "esigGetSignatureDetails", "Got User Defined Signature Fields ResultSet with 0 row");
            throw new ServiceException(LocaleResources.localizeMessage("!csESigErrMissingUserDefinedSignatureFields",
                                                                       null));
        }
        trace(false, "esigGetSignatureDetails",
              "Got User Defined Signature Fields ResultSet with " + drsUDSF.getNumRows() + " rows");

        // With no user-defined fields, the ESigUserDefinedFieldValues result set is not added at
        // all.
        if (drsUDSF.getNumRows() > 0) {
            DataResultSet drsUserFields = new DataResultSet(ESigDefs.UDFV_DRS_FIELDS);
            drsUDSF.first();
            while (drsUDSF.isRowPresent()) {
                Vector<String> v = new Vector();
                Properties vals = drsUDSF.getCurrentRowProps();

                String fieldName = vals.getProperty("fieldName");
                String fieldLabel = vals.getProperty("displayLabel");
                String fieldType = vals.getProperty("dataType");
                String fieldIsCheckbox = vals.getProperty("isCheckbox");
                trace(false, "esigGetSignatureDetails", "Search query result for UDSF " + fieldName);
                // The stored value is looked up by the upper-cased field name, matching the keys
                // produced by convertPropsKeysUpcase.
                String val = sigVals.getProperty(fieldName.toUpperCase());
                String formattedVal = "";
                // DATE fields go through parseODBCDateTime into the client's format, and an empty
                // value gives an empty string. Any other type is passed through as stored, null
                // included.
                if (fieldType.equals("DATE")) {
                    formattedVal = parseODBCDateTime(val);
                } else {
                    formattedVal = val;
                }
                trace(false, "esigGetSignatureDetails", "For field " + fieldName + " found value " + formattedVal);
                // Values are positional (name, label, type, value, checkbox flag) and must follow
                // the columns of ESigDefs.UDFV_DRS_FIELDS.
                v.addElement(fieldName);
                v.addElement(fieldLabel);
                v.addElement(fieldType);
                v.addElement(formattedVal);
                v.addElement(fieldIsCheckbox);
                drsUserFields.addRow(v);
                drsUDSF.next();
            }
            m_binder.addResultSet("ESigUserDefinedFieldValues", drsUserFields);
        }

        m_binder.putLocal("ESigSignatureDetailsStatus", "OK");

        trace(false, "esigGetSignatureDetails", "Normal Exit ...");
    }

    /**
     * Adds the current user-defined signature field definitions to the binder as
     * ESigUserDefinedSignatureFields, with no access or input checks.
     */
    public void esigGetConfig() throws ServiceException, DataException {
        trace(false, "esigGetConfig", "Service Function Entry");
        DataResultSet drsUDSF = ESigDataBinder.getUserDefinedSignatureFields();
        m_binder.addResultSet("ESigUserDefinedSignatureFields", drsUDSF);
        trace(false, "esigGetConfig", "Normal exit");
    }

    /**
     * Replaces the user-defined signature field definitions with those posted as numbered locals.
     * The posted rows are checked for repeated names and for names equal to a standard signature
     * column. Either problem returns ERROR together with the posted rows. Otherwise, old and new
     * lists are compared by name: new names are added to the signatures table, missing names are
     * dropped through modifySignaturesTable, and the new list is saved as the configuration.
     */
    public void esigSetConfig() throws DataException, ServiceException {
        trace(false, "esigSetConfig", "Service Function Entry");

        trace(false, "esigSetConfig", "Get current UDSF from binder/cache");
        DataResultSet drsUDSF = ESigDataBinder.getUserDefinedSignatureFields();

        // The new list and the add list share the USDF_DRS_FIELDS columns, so rows copy from one
        // to the other unchanged.
        DataResultSet drsUDSFNew = new DataResultSet(ESigDefs.USDF_DRS_FIELDS);

        int fieldIdx = 0;
        trace(false, "esigSetConfig", "Examine field defs returned from Admin Page");
        // Fields are read as fieldName_0, fieldName_1 and so on, up to the first missing or empty
        // name. With names at 0 and 1 and none at 2, two rows are read and the loop ends with
        // fieldIdx 2. A gap stops the scan, so any field after it is ignored.
        while (true) {
            String fieldName = m_binder.getLocal("fieldName_" + fieldIdx);
            if ((fieldName == null) || (fieldName.length() == 0)) {
                break;
            }

            String displayLabel = m_binder.getLocal("displayLabel_" + fieldIdx);
            String dataType = m_binder.getLocal("dataType_" + fieldIdx);
            String hasChoiceList = m_binder.getLocal("hasChoiceList_" + fieldIdx);
            String listOfValues = m_binder.getLocal("listOfValues_" + fieldIdx);
            String isCheckbox = m_binder.getLocal("isCheckbox_" + fieldIdx);

            // get value for isRequired field.
            String isRequired = m_binder.getLocal("isRequired_" + fieldIdx);

            trace(false, "esigSetConfig", "New field fieldName = " + fieldName);
            trace(false, "esigSetConfig", "New field displayLabel = " + displayLabel);
            trace(false, "esigSetConfig", "New field dataType = " + dataType);
            trace(false, "esigSetConfig", "New field hasChoiceList = " + hasChoiceList);
            trace(false, "esigSetConfig", "New field listOfValues = " + listOfValues);
            trace(false, "esigSetConfig", "New field isCheckbox = " + isCheckbox);
            trace(false, "esigSetConfig", "New field isRequired = " + isRequired);

            // Values are positional (name, label, type, choice-list flag, list of values, checkbox
            // flag, required flag) and must follow USDF_DRS_FIELDS.
            Vector<String> newVals = new Vector();

            newVals.add(fieldName);
            newVals.add(displayLabel);
            newVals.add(dataType);
            newVals.add(hasChoiceList);
            newVals.add(listOfValues);
            newVals.add(isCheckbox);
            newVals.add(isRequired);

            drsUDSFNew.addRow(newVals);
            ++fieldIdx;
        }

        trace(false, "esigSetConfig", "No more fields at fieldIdx " + fieldIdx);

        Properties duplicates = new Properties();
        drsUDSFNew.first();
        trace(false, "esigSetConfig", "Check for user defined duplicates and standard field overlaps");
        while (drsUDSFNew.isRowPresent()) {
            String fieldName = drsUDSFNew.getStringValue(0);

            // Duplicates are found by exact, case-sensitive key, so Reason and reason both pass
            // this test.
            String dup = duplicates.getProperty(fieldName);
            if (dup == null) {
                trace(false, "esigSetConfig", "First occurance of fieldName " + fieldName);
                duplicates.put(fieldName, fieldName);
            } else {
                trace(false, "esigSetConfig", "Found duplicate name " + fieldName);
                String errMsg = LocaleUtils.encodeMessage("csESigErrAdminConfigDuplicateFieldName", null, fieldName);
                m_binder.putLocal("ESigAdminConfigStatus", "ERROR");
                m_binder.putLocal("ESigAdminConfigFailureMessage", LocaleResources.localizeMessage(errMsg, null));

                m_binder.addResultSet("ESigUserDefinedSignatureFields", drsUDSFNew);
                m_binder.putLocal("ESigIsAdminUpdate", "true");

                trace(false, "esigSetConfig", "Duplicate field name exit");
                return;
            }

            // The standard-column test ignores case, so a name that differs from a standard column
            // only in case is refused as well.
            for (int stdFldIdx = 0; stdFldIdx < ESigDefs.ELECTRONIC_SIGNATURES_STD_COLUMNS.length; ++stdFldIdx) {
                if (fieldName.equalsIgnoreCase(ESigDefs.ELECTRONIC_SIGNATURES_STD_COLUMNS[stdFldIdx])) {
                    trace(false, "esigSetConfig", "Found User/Standard conflict for name " + fieldName);
                    String errMsg = LocaleUtils.encodeMessage("csESigErrAdminConfigDuplicateFieldName",
                                                              null, fieldName);
                    m_binder.putLocal("ESigAdminConfigStatus", "ERROR");
                    m_binder.putLocal("ESigAdminConfigFailureMessage", LocaleResources.localizeMessage(errMsg, null));

                    // On either error the posted list is returned instead of the saved one, and
                    // nothing is written.
                    m_binder.addResultSet("ESigUserDefinedSignatureFields", drsUDSFNew);
                    m_binder.putLocal("ESigIsAdminUpdate", "true");

                    trace(false, "esigSetConfig", "User/Standard overlap field name exit");
                    return;
                }
            }

            drsUDSFNew.next();
        }

        trace(false, "esigSetConfig", "Compare UDSF old and new for fields to ADD");
        DataResultSet drsAddNew = new DataResultSet(ESigDefs.USDF_DRS_FIELDS);

        trace(false, "esigSetConfig", "Move to first row of new fields list");

        drsUDSFNew.first();

        while (drsUDSFNew.isRowPresent()) {
            trace(false, "esigSetConfig", "Get next new field");
            Vector vals = drsUDSFNew.getCurrentRowValues();
            String name = (String) vals.elementAt(0);
            trace(false, "esigSetConfig", "Check existing fields for name " + name);
            // findRow on column 0 matches by field name. A name already configured is not added
            // again even if its type or label changed, so such edits reach only the saved
            // configuration.
            Vector oldFields = drsUDSF.findRow(0, name);
            if (oldFields == null) {
                trace(false, "esigSetConfig", "ADDing fieldName " + name);
                drsAddNew.addRow(vals);
            } else {
                trace(false, "esigSetConfig", "fieldName " + name + " already exists");

            }
            trace(false, "esigSetConfig", "Proceed to next new field ...");
            drsUDSFNew.next();
        }

        trace(false, "esigSetConfig", "Compare UDSF old and new for fields to DROP");
        // Example: old fields A and B with new fields B and C put C in the add list and A in the
        // drop list.
        Vector<String> dropList = new Vector();
        drsUDSF.first();
        while (drsUDSF.isRowPresent()) {
            Vector vals = drsUDSF.getCurrentRowValues();
            String name = (String) vals.elementAt(0);
            Vector newFields = drsUDSFNew.findRow(0, name);
            if (newFields == null) {
                trace(false, "esigSetConfig", "DROPing fieldName " + name);
                dropList.addElement(name);
            }
            drsUDSF.next();
        }

        int dropLen = dropList.size();
        String[] dropCols = new String[dropLen];
        dropCols = dropList.toArray(dropCols);

        // modifySignaturesTable runs only when something is added or dropped.
        if ((dropLen + drsAddNew.getNumRows()) > 0) {
            trace(false, "esigSetConfig", "Call modifySignaturesTable with the ADD and DROP lists ....");
            ESigTableWriter.modifySignaturesTable(drsAddNew, dropCols);
        }

        // The configuration is saved after the table change, so if modifySignaturesTable throws,
        // the old definitions stay saved. When nothing is added or dropped, the configuration is
        // still written.
        ESigDataBinder.saveUserDefinedSignatureFields(drsUDSFNew);

        m_binder.putLocal("ESigAdminConfigStatus", "OK");

        m_binder.addResultSet("ESigUserDefinedSignatureFields", drsUDSFNew);

        m_binder.putLocal("ESigIsAdminUpdate", "true");

        trace(false, "esigSetConfig", "Normal exit");
    }

    /**
     * Decodes ESigDocName and ESigDocTitle for the validate-file form. When a name is given, it
     * also checks the user's access on the latest revision of that name; with no name, no access
     * check is made.
     */
    public void esigGetValidateFileForm() throws ServiceException, DataException {
        trace(false, "esigGetValidateFileForm", "Service Function Entry");
        try {
            //check if we are in global validate context, then check name binding
            String dDocName = m_binder.getLocal("ESigDocName");
            String dDocTitle = m_binder.getLocal("ESigDocTitle");

            if (dDocName != null) {
                dDocName = URLDecoder.decode(dDocName, "UTF-8");
                m_binder.putLocal("ESigDocName", dDocName);

                DataBinder queryBinder = new DataBinder();
                queryBinder.putLocal("dDocName", dDocName);
                // QlatestDocInfoByName returns the latest revision row for the decoded name, and
                // checkSecurity receives that result set directly.
                ResultSet docInfo = m_workspace.createResultSet("QlatestDocInfoByName", queryBinder);

                checkSecurity(docInfo);
            }

            if (dDocTitle != null) {
                dDocTitle = URLDecoder.decode(dDocTitle, "UTF-8");
                m_binder.putLocal("ESigDocTitle", dDocTitle);
            }
        }

        catch (UnsupportedEncodingException uee) {
            throw new ServiceException(uee);
        }
        trace(false, "esigGetValidateFileForm", "Normal exit");
    }

    /**
     * Checks whether an uploaded file is one of the signed revisions of ESigDocName. It walks the
     * rows from getDocumentsAllRevisions, hashes the upload once per digest algorithm, and
     * compares the hash with each revision's digest until one matches. A match on the first row
     * gives OK, a match on a later row gives MATCH_OLDER_REV, and no match gives NO_MATCH. The
     * matched revision's details go into the ESigValidateFile locals.
     */
    public void esigValidateFile() throws ServiceException, DataException {
        trace(false, "esigValidateFile", "Service Function Entry");
        //normalize parameters received from caller
        String callOrigin = m_binder.getLocal("ESigCallOrigin");
        // ESigValidationFile:path is the local filesystem path of the uploaded file; it is
        // registered as a temp file at the end.
        String uploadFilePath = m_binder.getLocal("ESigValidationFile:path");
        String dDocName = m_binder.getLocal("ESigDocName");
        String dDocTitle = m_binder.getLocal("ESigDocTitle");

        trace(false, "esigValidateFile", "Got callOrigin = " + callOrigin);
        trace(false, "esigValidateFile", "Got uploadFilePath = " + uploadFilePath);
        trace(false, "esigValidateFile", "Got dDocName = " + dDocName);
        trace(false, "esigValidateFile", "Got dDocTitle = " + dDocTitle);

        DataResultSet docs = ESigTableWriter.getDocumentsAllRevisions(getUserSecurityClause(),
                                                                      dDocName,
                                                                      m_workspace);

        String checksumThisRev = null;
        String digestAlgorithmThisRev = null;
        String digestThisRev = null;
        String dIDThisRev = null;
        String dRevisionIDThisRev = null;
        String dDocNameThisRev = null;
        String dRevLabelThisRev = null;
        String dDocTitleThisRev = null;
        String dDocAuthorThisRev = null;

        // The first row's identifiers are saved so the result can point to the first signed
        // revision; only dIDFirstRev is returned.
        boolean lookingAtFirstRev = true;
        String dIDFirstRev = null;
        String dRevisionIDFirstRev = null;
        String dDocNameFirstRev = null;

        String lastRevID = "";

        // Starts true and is cleared after every row that does not match. It stays true only when
        // the very first row matched and the loop broke out at once.
        boolean matchedFirstRev = true;
        boolean matchedAnyRev = false;

        // digests of the uploaded file, keyed by digest algorithm
        Properties digestCache = new Properties();

        // Holds the document row of the last revision visited. After a match, that is the matching
        // revision, because the loop breaks before moving on.
        DataResultSet drsDocInfo = null;
        String dStatus = "";

        //loop over the rows in the doc list

        docs.first();
        while (docs.isRowPresent()) {
            Properties docValsDB = docs.getCurrentRowProps();
            Properties docVals = ESigTableWriter.convertPropsKeysUpcase(docValsDB);

            checksumThisRev = docVals.getProperty("ESigChecksum".toUpperCase());
            dIDThisRev = docVals.getProperty("ESigDocID".toUpperCase());
            dRevisionIDThisRev = docVals.getProperty("ESigRevisionID".toUpperCase());
            dDocNameThisRev = docVals.getProperty("ESigDocName".toUpperCase());
            dRevLabelThisRev = docVals.getProperty("ESigRevLabel".toUpperCase());
            dDocTitleThisRev = docVals.getProperty("ESigDocTitle".toUpperCase());
            dDocAuthorThisRev = docVals.getProperty("ESigDocAuthor".toUpperCase());

            // Each revision's metadata row is passed to parsexChecksum, which may fill in and
            // store xChecksum for that revision.
            drsDocInfo = getDocInfoResultSet(dIDThisRev);
            drsDocInfo.first();

            Properties propsDocInfo = drsDocInfo.getCurrentRowProps();

            // The checksum comes from the listing's ESigChecksum column, not from the metadata row
            // just loaded.
            String[] digestAndAlgorithm = parsexChecksum(checksumThisRev, dIDThisRev, propsDocInfo);
            if (digestAndAlgorithm.length >= 2) {
                digestThisRev = digestAndAlgorithm[0];
                digestAlgorithmThisRev = digestAndAlgorithm[1];
            }

            trace(false, "esigValidateFile",
                  "Comparing uploaded file with dRevisionID " + dRevisionIDThisRev + " and dDocName " + dDocNameThisRev);

            if (lookingAtFirstRev) {
                //save the docID, revisionID and docName of the first row of the doc list
                trace(false, "esigValidateFile",
                      "Saving pointer to first signed revision - dRevisionID " + dRevisionIDThisRev +
                      " and dDocName " + dDocNameThisRev);
                dIDFirstRev = dIDThisRev;
                dRevisionIDFirstRev = dRevisionIDThisRev;
                dDocNameFirstRev = dDocNameThisRev;
                lookingAtFirstRev = false;
            }

            // Adjacent rows with the same revision ID are compared once. lastRevID starts empty,
            // so the first row is always compared. Repeats that are not adjacent are compared
            // again.
            if (!dRevisionIDThisRev.equals(lastRevID)) {
                trace(false, "esigValidateFile",
                      "Check next revision - dRevisionIDThisRev = " + dRevisionIDThisRev);
                //compute digest for uploaded file using digest algorithm of this revision
                //we place the digest in a local cache with hash key of digest algo
                //(e.g. SHA-256) to avoid recomputing it for every revision
                //compare against digest of this revision

                String fileDigest = digestCache.getProperty(digestAlgorithmThisRev);
                // Caching by algorithm means two revisions using SHA-256 share one hash of the
                // upload, while a revision using another algorithm reads the file again.
                if (fileDigest == null) {
                    //this is the first time we looked for digest for this algo,
                    //check for system algo and use checksum in multipart if it exists
                    if (SharedObjects.getEnvValueAsBoolean("ESigValidationFile:computeChecksum", false)
                        && digestAlgorithmThisRev.equalsIgnoreCase(SharedObjects.getEnvironmentValue("Checksum_Algorithm"))) {
                        // When ESigValidationFile:computeChecksum is on and the revision's
                        // algorithm equals the configured Checksum_Algorithm (ignoring case), the
                        // checksum sent with the upload is used instead of reading the file.
                        fileDigest = m_binder.getLocal("ESigValidationFile:checksum");
                    }

                    if (fileDigest == null) {
                        //we did not find one in the multipart envelope (default case), we
                        //need to generate one
                        FileInputStream fis = null;
                        try {
                            trace(false, "esigValidateFile", "Opening upload file " + uploadFilePath);
                            fis = new FileInputStream(uploadFilePath);
                            trace(false, "esigValidateFile",
                                  "Call getDigestUsing with algorithm " + digestAlgorithmThisRev);
                            fileDigest = getDigestUsing(digestAlgorithmThisRev, fis);
                        } catch (FileNotFoundException fnfe) {
                            throw new ServiceException(fnfe);
                        } finally {
                            // This method opened the stream, so it closes it here whatever
                            // happens.
                            FileUtils.closeObject(fis);
                        }
                    }
                    digestCache.put(digestAlgorithmThisRev, fileDigest);
                }

                trace(false, "esigValidateFile",
                      "Do digest compare for dRevisionIDThisSig " + dRevisionIDThisRev + " dDocNameThisSig " +
                      dDocNameThisRev);
                // fileDigest is lowercase hex from getDigestUsing, or the uploaded checksum as
                // sent. The compare is exact, so its case must agree with the stored digest.
                if (fileDigest.equals(digestThisRev)) {
                    trace(false, "esigValidateFile",
                          "Found digest match for dRevisionIDThisSig " + dRevisionIDThisRev + " dDocNameThisSig " +
                          dDocNameThisRev);
                    matchedAnyRev = true;
                    break;
                }

                //done with this revision - mark it and loop back for next record (if any)
                lastRevID = dRevisionIDThisRev;
            }

            // Reached for every row that did not break out, including skipped repeats.
            matchedFirstRev = false;

            docs.next();
        }

        if (matchedAnyRev) { //found a match - see which case before updating binder
            trace(false, "esigValidateFile", "Matched at least one revision");
            // dStatus comes from the matched revision's row and later decides whether that row is
            // returned.
            if ((drsDocInfo != null) && (drsDocInfo.getNumRows() > 0)) {
                drsDocInfo.first();
                dStatus = drsDocInfo.getStringValueByName("dStatus");
                trace(false, "esigValidateFile", "For dIDThisSig = " + dIDThisRev + " found dStatus = " + dStatus);
            }

            if (matchedFirstRev) {
                trace(false, "esigValidateFile", "Matched the first signature");
                m_binder.putLocal("ESigValidateFileStatus", "OK");
            } else {
                //matched the rev of an older version
                trace(false, "esigValidateFile", "Matched an older Rev signature");
                m_binder.putLocal("ESigValidateFileStatus", "MATCH_OLDER_REV");
            }

            // ESigValidateFileDocName echoes the requested name, while the other fields describe
            // the matched revision.
            m_binder.putLocal("ESigValidateFileDocID", dIDThisRev);
            m_binder.putLocal("ESigValidateFileDocName", dDocName);
            m_binder.putLocal("ESigValidateFileRevLabel", dRevLabelThisRev);
            m_binder.putLocal("ESigValidateFileDocTitle", dDocTitleThisRev);
            m_binder.putLocal("ESigValidateFileDocAuthor", dDocAuthorThisRev);
            m_binder.putLocal("ESigValidateFileFirstSignedDocID", dIDFirstRev);
        } else {
            trace(false, "esigValidateFile", "Found NO matches for any signed revision");
            m_binder.putLocal("ESigValidateFileStatus", "NO_MATCH");
        }

        // After NO_MATCH, the last visited revision's row is still returned, because dStatus stays
        // empty. A matched row whose dStatus is DELETED is not returned.
        if ((drsDocInfo != null) && (drsDocInfo.getNumRows() > 0) && (!dStatus.equals("DELETED"))) {
            trace(false, "esigValidateFile", "Load DOC_INFO into service DataBinder");
            //return document being matched in result working binder
            m_binder.addResultSet("ESigValidateFileDocInfoResultSet", drsDocInfo);
        }

        //register the uploaded file as temp file so it gets cleaned up
        m_binder.addTempFile(uploadFilePath);

        trace(false, "esigValidateFile", "Normal exit");
    }

    /**
     * Looks for the uploaded file among all signed documents visible to the user. For each
     * algorithm in ESIG_DIGEST_ALGORITHM_LIST, it hashes the upload (or takes the uploaded
     * checksum for the configured algorithm) and collects the documents whose stored digest
     * matches. The combined rows become a report of dID, name, title, author, revision label and
     * release date, capped by MaxResults.
     */
    public void esigValidateFileGlobal() throws ServiceException, DataException {
        trace(false, "esigValidateFileGlobal", "Service Function Entry");
        //normalize parameters received from caller
        String callOrigin = m_binder.getLocal("ESigCallOrigin");
        String uploadFilePath = m_binder.getLocal("ESigValidationFile:path");

        trace(false, "esigValidateFileGlobal", "Got callOrigin = " + callOrigin);
        trace(false, "esigValidateFileGlobal", "Got uploadFilePath = " + uploadFilePath);

        //query for digest matches within each algorithm
        DataResultSet matches = null;

        // Every listed algorithm is tried, so the file is read once per algorithm unless the
        // uploaded checksum stands in for it.
        for (int algIdx = 0; algIdx < ESigDefs.ESIG_DIGEST_ALGORITHM_LIST.length; ++algIdx) {
            String fileDigest = null;

            //working algorithm for global validation
            String alg = ESigDefs.ESIG_DIGEST_ALGORITHM_LIST[algIdx];
            trace(false, "esigValidateFileGlobal", "Working algorithm = " + alg);
            //check for system algo and use checksum in multipart if it exists
            if (SharedObjects.getEnvValueAsBoolean("ESigValidationFile:computeChecksum", false)
                && alg.equalsIgnoreCase(SharedObjects.getEnvironmentValue("Checksum_Algorithm"))) {
                // computeChecksum defaults to false, so by default the upload is hashed here for
                // every algorithm.
                fileDigest = m_binder.getLocal("ESigValidationFile:checksum");
            }

            if (fileDigest == null) {
                //we did not find one in the multipart envelope (default case), we
                //need to generate one
                FileInputStream fis = null;
                try {
                    trace(false, "esigValidateFileGlobal", "Opening upload file " + uploadFilePath);
                    fis = new FileInputStream(uploadFilePath);
                    fileDigest = getDigestUsing(alg, fis);
                } catch (FileNotFoundException fnfe) {
                    throw new ServiceException(fnfe);
                } finally {
                    FileUtils.closeObject(fis);
                }

                trace(false, "esigValidateFileGlobal", "Call getDigestUsing with algorithm " + alg);
            }

            trace(false, "esigValidateFileGlobal",
                  "Call getDocumentsMatchingDigest( ) with algorithm " + alg);
            // Each query applies the user's security clause, so only documents visible to the user
            // come back.
            DataResultSet drsThisAlg =
                ESigTableWriter.getDocumentsMatchingDigest(getUserSecurityClause(),
                                                           alg, fileDigest,
                                                           m_workspace);

            if ((drsThisAlg != null) && (drsThisAlg.getNumRows() > 0)) {
                trace(false, "esigValidateFileGlobal", "Got some rows back from getDocumentsMatchingDigest( )");
                // The first non-empty result is copied to set the columns, and later results are
                // appended to it with appendCompatibleRows.
                if (matches == null) {
                    trace(false, "esigValidateFileGlobal", "Cloning ResultSet");
                    matches = new DataResultSet();
                    matches.copy(drsThisAlg);
                } else {
                    trace(false, "esigValidateFileGlobal", "Appending ResultSet rows");
                    matches.appendCompatibleRows(drsThisAlg);
                }
            }
        }

        trace(false, "esigValidateFileGlobal", "Done with queries");

        //we want to extract the matching documents and for each one create
        //a result row for the final ResultSet that will be returned
        if ((matches != null) && (matches.getNumRows() > 0)) {
            trace(false, "esigValidateFileGlobal", "Have results to return");
            DataResultSet report = new DataResultSet(ESigDefs.DRS_GLOBAL_VAL_COLS);

            matches.first();
            while (matches.isRowPresent()) {
                Properties sigValsDB = matches.getCurrentRowProps();
                Properties sigVals = ESigTableWriter.convertPropsKeysUpcase(sigValsDB);

                Vector<String> viewSigReport = new Vector();

                String dID = sigVals.getProperty("ESigDocID".toUpperCase());
                String dDocName = sigVals.getProperty("ESigDocName".toUpperCase());
                String dDocTitle = sigVals.getProperty("ESigDocTitle".toUpperCase());
                String dDocAuthor = sigVals.getProperty("ESigDocAuthor".toUpperCase());
                String dRevLabel = sigVals.getProperty("ESigRevLabel".toUpperCase());

                trace(false, "esigValidateFileGlobal", "        Got dID " + dID);
                trace(false, "esigValidateFileGlobal", "        Got dDocName " + dDocName);
                trace(false, "esigValidateFileGlobal", "        Got dDocTitle " + dDocTitle);
                trace(false, "esigValidateFileGlobal", "        Got dDocAuthor " + dDocAuthor);
                trace(false, "esigValidateFileGlobal", "        Got dRevLabel " + dRevLabel);

                // Values are positional (dID, name, title, author, revision label, release date)
                // and must follow DRS_GLOBAL_VAL_COLS.
                viewSigReport.addElement(dID);
                viewSigReport.addElement(dDocName);
                viewSigReport.addElement(dDocTitle);
                viewSigReport.addElement(dDocAuthor);
                viewSigReport.addElement(dRevLabel);

                // The release date comes from each match's own metadata row; a dID with no row
                // gives empty properties and an empty date.
                Properties propsDocInfoThisRev = getPropsDocInfo(dID);
                String dReleaseDate = propsDocInfoThisRev.getProperty("dReleaseDate");
                String userFormatDate = parseODBCDateTime(dReleaseDate);

                trace(false, "esigValidateFileGlobal", "        Got userFormatDate " + userFormatDate);
                viewSigReport.addElement(userFormatDate);

                trace(false, "esigValidateFileGlobal", "Add row to results");
                report.addRow(viewSigReport);
                matches.next();
            }

            trace(false, "esigValidateFileGlobal", "Return ResultSet row count " + report.getNumRows());
            // Unlike the signature views, the limit is applied to the finished report.
            int droppedRows = enforceMaxResultLimit(report);

            if (droppedRows > 0) {
                m_binder.putLocal("ESigMaxResultsExceeded", "Y");
            } else {
                m_binder.putLocal("ESigMaxResultsExceeded", "N");
            }

            //exit with query result and DRS_GLOBAL_VAL_COLS data loaded into service ResultSet
            trace(false, "esigValidateFileGlobal", "Return results as ResultSet");
            m_binder.addResultSet("ESigGlobalValidationResultSet", report);

            m_binder.putLocal("ESigValidateFileStatus", "OK");
        } else {
            trace(false, "esigValidateFileGlobal", "Found NO matches for any signed revision");
            m_binder.putLocal("ESigValidateFileStatus", "NO_MATCH");
        }

        //register the uploaded file as temp file so it gets cleaned up
        m_binder.addTempFile(uploadFilePath);

        trace(false, "esigValidateFileGlobal", "Normal exit");
    }

    /**
     * Splits an xChecksum value of the form digest/algorithm into a two-element array {digest,
     * algorithm}, and repairs it when parts are missing. A missing algorithm is taken from
     * Checksum_Algorithm or defaults to SHA-256, and the digest is then hashed afresh from the
     * primary file even if one was stored. A missing digest alone is hashed with the stored
     * algorithm. Whenever a digest is hashed here, digest/algorithm is written back through
     * UdocMetaChecksum, so the next call finds it.
     */
    protected String[] parsexChecksum(String checksum, String dID, Properties propsDocInfo) throws ServiceException,
                                                                                                   DataException {

        String[] digestAndAlgorithm = new String[2];
        String digest = null;
        String digestAlgorithm = null;
        // Given the digest/algorithm form written at the end of this method, "3fa9/SHA-256" yields
        // "3fa9" and "SHA-256". A list of fewer than two elements leaves both parts null.
        Vector checksumList = StringUtils.parseArray(checksum, '/', '/');
        boolean isUpdateDocMeta = false;

        if (checksumList.size() >= 2) {
            digest = (String) checksumList.elementAt(0);
            digestAlgorithm = (String) checksumList.elementAt(1);
        }

        // The digest is hashed afresh even if one was stored, so it always matches the algorithm
        // chosen here.
        if ((digestAlgorithm == null) || (digestAlgorithm.length() == 0)) {
            digestAlgorithm = SharedObjects.getEnvironmentValue("Checksum_Algorithm");

            trace(false, "esigSignContent", "For config digestAlgorithm we found " + digestAlgorithm);

            if ((digestAlgorithm == null) || (digestAlgorithm.length() == 0)) {
                digestAlgorithm = "SHA-256";
                trace(false, "esigSignContent", "Defaulting digestAlgorithm to " + digestAlgorithm);
            } else {
                trace(false, "esigSignContent", "Using config digestAlgorithm " + digestAlgorithm);
            }

            // Any failure to open or hash the file becomes csESigErrUnexException, with the cause
            // built into the message.
            try {
                //calculate the digest using digestAlgorithm
                trace(false, "splitxChecksum", "Call getContentStream( )");
                FileInputStream fis = getContentStream(dID, propsDocInfo);
                trace(false, "splitxChecksum", "Call getDigestUsing with algorithm " + digestAlgorithm);
                digest = getDigestUsing(digestAlgorithm, fis);
                trace(false, "splitxChecksum", "Got digest " + digest);
                isUpdateDocMeta = true;
            } catch (Exception ex) {
                String errMsg = LocaleUtils.encodeMessage("csESigErrUnexException", null, ex);
                throw new ServiceException(errMsg);
            }
        } else {
            // A stored algorithm is trimmed before use, so " SHA-256" becomes "SHA-256" before it
            // reaches MessageDigest.
            digestAlgorithm = digestAlgorithm.trim();
        }

        // Skipped when the branch above already produced a digest.
        if ((digest == null) || (digest.length() == 0)) {
            try {
                //calculate the digest using digestAlgorithm
                trace(false, "splitxChecksum", "Call getContentStream( )");
                FileInputStream fis = getContentStream(dID, propsDocInfo);
                trace(false, "splitxChecksum", "Call getDigestUsing with algorithm " + digestAlgorithm);
                digest = getDigestUsing(digestAlgorithm, fis);
                trace(false, "splitxChecksum", "Got digest " + digest);
                isUpdateDocMeta = true;
            } catch (Exception ex) {
                String errMsg = LocaleUtils.encodeMessage("csESigErrUnexException", null, ex);
                throw new ServiceException(errMsg);
            }
        }

        // Writes the repaired value for this dID. Later calls, including other signatures of the
        // same revision in one listing, then parse it instead of hashing the file again.
        if (isUpdateDocMeta) {
            DataBinder db = new DataBinder();
            db.putLocal("xChecksum", digest + "/" + digestAlgorithm);
            db.putLocal("dID", dID);

            m_workspace.execute("UdocMetaChecksum", db);
        } else {
            // Only a stored digest is trimmed; a freshly computed hex string has no spaces.
            digest = digest.trim();
        }

        digestAndAlgorithm[0] = digest;
        digestAndAlgorithm[1] = digestAlgorithm;

        return digestAndAlgorithm;
    }

    /**
     * Returns the document where-clause built by determineDocumentWhereClause for the current
     * user. When no security implementation or user data is set, it returns an empty string, and
     * the ESigTableWriter queries receive that as is.
     */
    protected String getUserSecurityClause() throws DataException, ServiceException {
        trace(false, "getUserSecurityClause", "Function entry");

        String securityClause = "";

        //without security implementation or user data, run unsecured
        if ((m_securityImpl != null) && (m_userData != null)) {
            //construct group based security clause
            securityClause = determineDocumentWhereClause(m_userData, 1, false);
        }

        trace(false, "getUserSecurityClause", "Returning securityClause " + securityClause);
        return securityClause;
    }

    /**
     * Cuts a result set down to MaxResults rows and returns how many were removed. The limit is
     * read from the binder's environment, with 200 passed as the default. Rows are deleted from
     * the end, so the first maxResults rows in query order are kept, and the cursor is then reset
     * to the first row.
     */
    protected int enforceMaxResultLimit(DataResultSet sigs) {
        trace(false, "enforceMaxResultLimit", "Function entry");

        String mr = m_binder.getEnvironmentValue("MaxResults");
        trace(false, "enforceMaxResultLimit", "Found MaxResults = " + mr);

        int maxResults = NumberUtils.parseInteger(mr, 200);

        trace(false, "enforceMaxResultLimit",
              "Determined MaxResults = " + maxResults + "; actual row count = " + sigs.getNumRows());

        // Example: 150 rows under the default limit of 200 return 0 and leave the set untouched,
        // cursor included.
        if (sigs.getNumRows() <= maxResults) {
            trace(false, "enforceMaxResultLimit", "No truncation needed - returning unmodified ResultSet");
            return 0;
        }

        //budget exceeded - chop the DRS
        int truncated = sigs.getNumRows() - maxResults;

        // Deleting index maxResults again and again removes the tail. With 250 rows and a limit of
        // 200, row 200 is deleted 50 times, leaving rows 0 to 199 and returning 50. A limit of 0
        // empties the set.
        for (int idx = 0; idx < truncated; ++idx) {
            sigs.deleteRow(maxResults);
        }

        sigs.first();
        trace(false, "enforceMaxResultLimit", "Returning ResultSet truncated by " + truncated);

        return truncated;
    }

    /**
     * Turns a database date string into the client's date format. Null or empty input gives an
     * empty string, and a parse failure is wrapped in a ServiceException.
     */
    protected String parseODBCDateTime(String odbcDate) throws ServiceException {
        trace(false, "parseODBCDateTime", "Function entry with odbcDate = " + odbcDate);
        if ((odbcDate == null) || (odbcDate.length() == 0)) {
            //defaulting a null date to a blank string
            return "";
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

        // The first five characters are skipped and the next 23, the length of the pattern above,
        // are parsed; for an ODBC timestamp escape such as {ts '...'} those five are the {ts '
        // prefix. substring needs at least 28 characters and throws
        // StringIndexOutOfBoundsException on anything shorter, which is not caught here.
        String s = odbcDate.substring(5, 28);
        trace(false, "parseODBCDateTime", "Try to parse " + s);

        Date d = null;
        try {
            d = sdf.parse(s);
        } catch (ParseException pe) {
            throw new ServiceException(pe);
        }

        // The parsed Date is formatted with the same client format used for signature dates.
        IdcDateFormat idf = getClientDateFormat();

        String formattedDate = idf.format(d);

        trace(false, "parseODBCDateTime", "Normal exit returning formattedDate = " + formattedDate);
        return formattedDate;
    }

    /**
     * Hashes the rest of the stream with the named MessageDigest algorithm and returns the result
     * as lowercase hex, for example 64 characters for the 32 bytes of SHA-256. The stream is read
     * to its end but not closed; closing it stays with the caller.
     */
    protected String getDigestUsing(String alg, FileInputStream content) throws ServiceException {
        trace(false, "getDigestUsing", "Function entry with alg " + alg);

        MessageDigest md;

        //compute digest by reading chunks of data until no more in file
        try {
            // An algorithm name the JVM does not provide, such as a misspelled config value,
            // becomes a ServiceException.
            md = MessageDigest.getInstance(alg);
        } catch (NoSuchAlgorithmException nsae) {
            trace(false, "getDigestUsing", "Unexpected NoSuchAlgorithmException " + nsae);
            throw new ServiceException(nsae);
        }

        byte[] buf = new byte[8192];
        int bytesRead = 0;
        try {
            // read returns -1 at end of stream. A read of 0 bytes updates the digest with nothing
            // and loops again.
            while ((bytesRead = content.read(buf)) > -1) {
                md.update(buf, 0, bytesRead);
                trace(false, "getDigestUsing", "Digest updated with " + bytesRead + " more stuff ...");
            }
        } catch (IOException ioe) {
            trace(false, "getDigestUsing", "Unexpected IOException " + ioe);
            throw new ServiceException(ioe);

        }

        byte[] hash = md.digest();

        trace(false, "getDigestUsing", "Got hash length " + hash.length);
        String hexHash = convertToHex(hash);

        trace(false, "getDigestUsing", "Got hexHash length " + hexHash.length());
        return hexHash;
    }

    /**
     * Writes each byte as two lowercase hex digits, high half first, so the result is twice the
     * array's length; an empty array gives an empty string.
     */
    protected String convertToHex(byte[] data) {
        trace(false, "convertToHex", "Function entry ...");

        StringBuffer buf = new StringBuffer();

        for (int i = 0; i < data.length; i++) {
            // The byte is widened with its sign before >>> runs, and the & 0x0F keeps only the
            // high nibble, so byte 0xAB (-85) gives 0xA, written as 'a'.
            int halfbyte = (data[i] >>> 4) & 0x0F;
            int two_halfs = 0;
            // The body runs twice per byte as two_halfs goes from 0 to 1: first for the high
            // nibble, then for the low nibble loaded at the end of the first pass. So 0xAB becomes
            // "ab" and 0x05 becomes "05".
            do {
                if ((0 <= halfbyte) && (halfbyte <= 9))
                    buf.append((char) ('0' + halfbyte));
                else
                    buf.append((char) ('a' + (halfbyte - 10)));
                halfbyte = data[i] & 0x0F;
            } while (two_halfs++ < 1);
        }

        trace(false, "convertToHex", "Normal exit ...");
        return buf.toString();
    }

    /**
     * Opens the document's primary file, as located by getFilePathUsingProvider, and returns the
     * open stream, which the caller then owns. A missing file is reported as a ServiceException.
     */
    protected FileInputStream getContentStream(String dID, Properties propsDocInfo) throws ServiceException,
                                                                                           DataException {
        trace(false, "getContentStream", "Function entry with dID = " + dID);

        FileInputStream fis = null;

        String docFile = getFilePathUsingProvider(dID, propsDocInfo);

        try {
            trace(false, "getContentStream", "Opening content file " + docFile);
            fis = new FileInputStream(docFile);
            return fis;
        } catch (FileNotFoundException fnfe) {
            throw new ServiceException(fnfe);
        }
    }

    /**
     * Runs QdocInfo for the dID and copies the result into a DataResultSet that can be moved
     * through and added to the binder. An empty result is only traced, so callers receive an empty
     * set. getPropsDocInfo tests for that, while other callers go straight to first() and
     * getCurrentRowProps.
     */
    protected DataResultSet getDocInfoResultSet(String dID) throws DataException, ServiceException {
        trace(false, "getDocInfoResultSet", "Function entry with dID = " + dID);

        DataBinder finderBinder = new DataBinder();
        DataResultSet drsDocInfo = new DataResultSet();

        finderBinder.putLocal("dID", dID);
        ResultSet rs = m_workspace.createResultSet("QdocInfo", finderBinder);
        // An empty result is logged here but not treated as an error.
        if (rs.isEmpty()) {
            trace(false, "getDocInfoResultSet", "QdocInfo returned NULL ResultSet ...?");
        }

        drsDocInfo.copy(rs);

        trace(false, "getDocInfoResultSet",
              "DOC_INFO found with " + drsDocInfo.getNumFields() + " columns and " + drsDocInfo.getNumRows() +
              " rows");
        return drsDocInfo;
    }

    /**
     * Returns the first metadata row for dID as properties. When no row exists it returns an empty
     * Properties, so callers read null for every key instead of failing.
     */
    protected Properties getPropsDocInfo(String dID) throws DataException, ServiceException {
        trace(false, "getPropsDocInfo", "Function entry with dID = " + dID);

        DataResultSet drsDocInfo = getDocInfoResultSet(dID);

        if (drsDocInfo.isEmpty()) {
            trace(false, "getPropsDocInfo", "No DOC_INFO for dID = " + dID);
            return new Properties();
        }

        drsDocInfo.first();

        Properties props = drsDocInfo.getCurrentRowProps();

        return props;
    }

    /**
     * Reads the user's row from the user workspace and returns the first row as properties. The
     * query is Quser or QuserSC depending on whether schema consolidation is on. An empty result
     * is only traced before first() is called.
     */
    protected Properties getUserInfoProps(String dUser) throws DataException, ServiceException {
        trace(false, "getUserInfoProps", "Function entry with dUser = " + dUser);

        DataBinder finderBinder = new DataBinder();
        DataResultSet drsUserInfo = new DataResultSet();

        finderBinder.putLocal("dUser", dUser);
        String userQuery = (!EnvUtils.isSchemaConsolidationEnabled()) ?
                           "Quser" : "QuserSC";
        ResultSet rs = WorkspaceUtils.getWorkspace("user").createResultSet(userQuery, finderBinder);

        if (rs.isEmpty()) {
            trace(false, "getUserInfoProps", "QdocInfo returned NULL ResultSet ...?");
        }

        drsUserInfo.copy(rs);

        drsUserInfo.first();
        Properties userProps = drsUserInfo.getCurrentRowProps();

        trace(false, "getUserInfoProps", "Normal exit ");
        return userProps;
    }

    /**
     * Resolves the filesystem path of the document's primary file through the file store. A
     * scratch binder holding the document metadata, the dID and RenditionId primaryFile is turned
     * into a file descriptor. A helper from JaldeTroHelper then checks that the file exists, and
     * the store returns the path for that descriptor.
     */
    protected String getFilePathUsingProvider(String dID, Properties propsDocInfo) throws DataException,
                                                                                          ServiceException {
        trace(false, "getFilePathUsingProvider", "Function entry.");
        //creates file store descriptor of the primary file using the doc metadata
        DataBinder tempBinder = new DataBinder();
        // dID is put in after setLocalData, so it wins over any dID in the metadata properties,
        // and m_binder's own locals play no part in choosing the file.
        tempBinder.setLocalData(propsDocInfo);
        tempBinder.putLocal("dID", dID);
        JaldeTro m_fileStore = this.m_fileStore;
        tempBinder.putLocal("RenditionId", "primaryFile");

        IdcFileDescriptor desc = this.m_fileStore.createDescriptor(tempBinder, null, this);

        trace(false, "getFilePathUsingProvider", "Calling JaldeTroHelper.getJaldeTroUtils( )");
        JaldeTroHelper fileHelper =
            JaldeTroHelper.getJaldeTroUtils(this.m_fileStore, this);
        trace(false, "getFilePathUsingProvider",
              "Back from calling JaldeTroHelper.getJaldeTroUtils( )");
        String errMsg;

        if (fileHelper == null) {
            trace(false, "getFilePathUsingProvider", "No fileHelper found for dID = " + dID);
            errMsg = LocaleUtils.encodeMessage("csESigErrNoFileHelperForDID", null, dID);
            createServiceException(null, LocaleResources.localizeMessage(errMsg, this));
        }

        if (fileHelper.fileExists(desc, this) == false) {
            trace(false, "getFilePathUsingProvider", "No primaryFile found for dID = " + dID);
            errMsg = LocaleUtils.encodeMessage("csESigErrCannotFindPrimaryFileForDID", null, dID);
            createServiceException(null, LocaleResources.localizeMessage(errMsg, this));
        }

        trace(false, "getFilePathUsingProvider", "Calling m_fileStore.getFilesystemPathWithArgs( )");
        // The store is asked for a local path, which getContentStream then opens with
        // FileInputStream.
        String path = this.m_fileStore.getFilesystemPathWithArgs(desc, null, this);
        trace(false, "getFilePathUsingProvider", "Provider got us path " + path);

        return path;
    }

    /**
     * Counts content as checked out only when dIsCheckedOut is exactly "1". A missing key defaults
     * to "0", and any other value, such as "true", counts as not checked out.
     */
    protected boolean isContentCheckedOut(Properties propsDocInfo) {
        String isCO = propsDocInfo.getProperty("dIsCheckedOut", "0");
        trace(false, "isContentCheckedOut", "For dIsCheckedOut got " + isCO);

        if ((isCO != null) && isCO.equals("1")) {
            return true;
        }

        return false;
    }

    //The input DataBinder is used for passing in parameters and for returning results.

    private void executeService(Workspace ws, String action, DataBinder binder) throws ServiceException {
        try {
            //Get an initialized service, make sure to set user data on the
            //service.
            Service svc = ServiceManager.getInitializedService(action, binder, ws);
            // The sub-service runs as the current user, so its own security checks apply to that
            // user.
            svc.setUserData(getUserData());

            //run the service
            svc.doRequestInternal();
        }

        catch (ServiceException se) {
            // A ServiceException passes through unchanged so its error code survives; any other
            // exception is wrapped.
            trace(false, "executeService", "Unexpected ServiceException " + se);

            throw se;
        }

        catch (Exception e) {
            trace(false, "executeService", "Unexpected Exception " + e);

            throw new ServiceException(e);
        }
    }

    /**
     * Returns a fixed release-info string and ignores its argument.
     */
    public static Object idcVersionInfo(Object arg) {
        return "releaseInfo=dev,releaseRevision=$Rev: 172254 $";
    }

    /**
     * Sends every message to the electronicsignatures trace section in the form Class.method( ) -
     * message; with force set, the message is also printed to standard output. Every call in this
     * class that passes a literal flag passes false.
     */
    protected void trace(boolean force, String caller, String msg) {
        String origin = this.getClass().getName() + "." + caller + "( )";
        String fullMsg = origin + " - " + msg;
        Report.trace("electronicsignatures", fullMsg, null);
        if (force) {
            System.out.println(fullMsg);
        }
    }

    /**
     * Traces each key and value of props with the given force flag. Keys and values are cast to
     * String, so a non-String entry throws ClassCastException.
     */
    protected void dumpProps(boolean force, Properties props) {
        //trace every key and value of the properties
        Enumeration keys = props.keys();

        while (keys.hasMoreElements()) {
            String k = (String) keys.nextElement();
            String val = (String) props.get(k);

            trace(force, "dumpProps", "For Key " + k + " we got " + val);
        }
    }
}
