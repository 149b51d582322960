/*
 * Backing bean for a JSF login page, which binds username, password and showError. doLogin
 * authenticates those values through the WebLogic security services, binds the resulting subject
 * to the servlet request and issues a new session id. It then forwards to the ADF authentication
 * URL and marks the JSF response complete. A failed login sets showError and clears the password,
 * while any other failure queues an error message and logs the exception. processPoll answers poll
 * events with a timestamp message.
 */
package oracle.imaging.ui;

import java.util.Date;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.FailedLoginException;
import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.imaging.common.logging.IpmLogger;
import oracle.imaging.common.logging.LogPoint;
import oracle.imaging.ui.resources.ResourceStrings;

import org.apache.myfaces.trinidad.event.PollEvent;

import weblogic.security.URLCallbackHandler;
import weblogic.security.services.Authentication;
import weblogic.servlet.security.ServletAuthentication;

public class LoginBean {

	private static IpmLogger logger = IpmLogger.getSecurityLogger();
	/**
	 * Forward target after a successful login; it goes through getRequestDispatcher, so it is
	 * resolved inside the web application.
	 */
	private static String ADF_AUTHENTICATION_URL = "/adfAuthentication?success_url=/";

	private String _username;
	private String _password;
	private boolean _showError;
	private ResourceStrings _resources;

	public LoginBean() {
		_resources = new ResourceStrings();
	}

	public void setUsername(String username) {
		_username = username;
	}

	public String getUsername() {
		return _username;
	}

	public void setPassword(String password) {
		_password = password;
	}

	public String getPassword() {
		return _password;
	}

	public void setShowError(boolean showError) {
		_showError = showError;
	}

	public boolean getShowError() {
		return _showError;
	}

	public String doLogin() {
		// convert the password to byte[] for the callback handler
		String un = _username;
		// Stays null when no password was entered, and is then handed to the callback handler as
		// null.
		byte[] pw = null;
		
		if (_password != null) {
			pw = _password.getBytes();
		}

		FacesContext ctx = FacesContext.getCurrentInstance();
		HttpServletRequest request = (HttpServletRequest) ctx.getExternalContext().getRequest();
		HttpServletResponse response = (HttpServletResponse) ctx.getExternalContext().getResponse();

		try {
			CallbackHandler handler = new URLCallbackHandler(un, pw);
			Subject mySubject = Authentication.login(handler);
			// The subject is bound to the request before the session id is replaced, and both
			// happen before the forward.
			ServletAuthentication.runAs(mySubject, request);
			ServletAuthentication.generateNewSessionID(request);
			sendForward(request, response, ADF_AUTHENTICATION_URL);
			
		} catch (FailedLoginException e) {
			// Only a rejected credential lands here: the page can show the error flag, and
			// clearing the password empties that field on redisplay.
			_showError = true;
			_password = null;
		} catch (Exception e) {
			this.reportUnexpectedLoginError(e);
		}

		// Returning null keeps JSF on the current view, so the login page shows again after a
		// failure; after success the forward has already completed the response.
		return null;
	}

	private void sendForward(HttpServletRequest request, HttpServletResponse response, String forwardUrl) {
		FacesContext ctx = FacesContext.getCurrentInstance();
		RequestDispatcher dispatcher = request.getRequestDispatcher(forwardUrl);
		try {
			dispatcher.forward(request, response);
		} catch (Exception e) {
			this.reportUnexpectedLoginError(e);
		}
		// This runs even when the forward threw, after the error message has been queued.
		ctx.responseComplete(); // to inform JSF lifecycle processor that response is rendered

	}

	private void reportUnexpectedLoginError(Exception e) {
		LogPoint logPoint = logger.entering(this.getClass(), "reportUnexpectedLoginError");

		try {
			String errorTitle = _resources.getUserCommonString("ERROR_UNEXPECTED_TITLE");
			String errorText = _resources.getUserCommonString("ERROR_UNEXPECTED");
			FacesMessage msg = new FacesMessage(FacesMessage.SEVERITY_ERROR, errorTitle, errorText);
			FacesContext.getCurrentInstance().addMessage(null, msg);
		} finally {
			// In finally, so the warning and exception are logged even if looking up the message
			// strings fails.
			logger.warning(logPoint, "User '" + _username + "' encountered unexpected exception on login: " + e.getMessage());
			logger.logException(logPoint, e);
		}
	}

	/**
	 * Process the poll event by adding a message with the current date.
	 * 
	 * 
	 * @param event
	 *            poll event
	 */
	public void processPoll(PollEvent event) {
		// The message is attached to the poll component's id rather than added as a global
		// message.
		FacesContext.getCurrentInstance().addMessage(event.getComponent().getId(), new FacesMessage(new Date().toString()));
	}
}
