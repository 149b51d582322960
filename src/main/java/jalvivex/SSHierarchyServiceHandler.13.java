/*
 * Resolves friendly URLs and Site Studio links into a target document, site, section node and node
 * label, all written to the binder's local data. parseFriendlyUrl strips the protocol and maps the
 * host, or a friendly folder under HttpServerAddress, to a site id. It then lets SSPageLocator
 * decode the site-relative path and follows at most one redirect. decodeLink parses a link with
 * SSLink and branches on its numeric type; links it cannot parse that contain "://" fall back to
 * parseFriendlyUrl. batchDecodeLink runs decodeLink once per row of the LINKS result set, saving
 * and restoring local data around each row. Unless the legacy flag is set, the resolved node and
 * document go through verifyNodeReadAccess and verifyDocumentReadAccess.
 */
package jalvivex;

import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.server.ServiceHandler;
import zendatra.shared.SharedObjects;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class SSHierarchyServiceHandler extends ServiceHandler
{
	/**
	 * Read once when the class loads, defaulting to false. When true, both access-check paths are
	 * skipped, and decodeLink looks up the node label even when it has recorded errors.
	 */
	public static final boolean m_bUseLegacyUrlLinkMetadataAccess = SharedObjects.getEnvValueAsBoolean("SSUseLegacyUrlLinkMetadataAccess", false);

	/**
	 * Checks the values that parseFriendlyUrl and SSPageLocator left in local data. The node check
	 * is always called, even with empty ids, while the document check runs only when a document
	 * name was decoded.
	 */
	protected void verifyParsedFriendlyUrlAccess() throws ServiceException
	{
		String docName = m_binder.getLocal("ssDocName");
		String siteId = m_binder.getLocal("ssTargetSiteId");
		String nodeId = m_binder.getLocal("ssTargetNodeId");
		// The ssTarget keys take precedence, and the plain siteId and nodeId keys are used only
		// when those are empty.
		if(siteId == null || siteId.length() == 0) siteId = m_binder.getLocal("siteId");
		if(nodeId == null || nodeId.length() == 0) nodeId = m_binder.getLocal("nodeId");
		verifyNodeReadAccess(siteId, nodeId);
		if(docName != null && docName.length() > 0) verifyDocumentReadAccess(docName);
	}

	/**
	 * Used only on the denied-access path of parseFriendlyUrl. The siteId and siteRelativeUrl keys
	 * that parseFriendlyUrl itself wrote are left in place.
	 */
	protected void clearParsedFriendlyUrlResults()
	{
		m_binder.removeLocal("ssDocName");
		m_binder.removeLocal("ssTargetNodeId");
		m_binder.removeLocal("ssTargetSiteId");
		m_binder.removeLocal("targetIsSection");
		m_binder.removeLocal("nodeId");
	}

	/**
	 * Unlike verifyParsedFriendlyUrlAccess, the node check here runs only when both site id and
	 * node id are non-empty.
	 */
	protected void verifyDecodedLinkAccess(String docName, String siteId, String nodeId)
			throws ServiceException
	{
		if(siteId != null && siteId.length() > 0 && nodeId != null && nodeId.length() > 0)
		{
			verifyNodeReadAccess(siteId, nodeId);
		}
		if(docName != null && docName.length() > 0)
		{
			verifyDocumentReadAccess(docName);
		}
	}

	public void parseFriendlyUrl() throws ServiceException
	{
		String AUrl = m_binder.getLocal("ssFriendlyUrl");
		if((AUrl == null) || (AUrl.length() == 0))
			throw new ServiceException(-1, "Missing ssFriendlyUrl parameter.");
		int oc = AUrl.indexOf("://");
		if(oc < 0)
		{
			throw new ServiceException(-1, "URL has no protocol.");
		}
		if(oc + 3 == AUrl.length())
		{
			throw new ServiceException(-1, "URL has no path after protocol.");
		}
		AUrl = AUrl.substring(oc + 3);
		//AUrl is now without the protocol but might have user/pass before the domain/path.
		oc = AUrl.indexOf("/");
		if(oc == 0)
		{
			throw new ServiceException(-1, "URL has a badly formed path after the protocol.");
		}
		String origURI;
		if(oc < 0)
		{
			origURI = AUrl;
		}
		else if(oc == AUrl.length() - 1)
		{
			origURI = AUrl.substring(0, oc);
			AUrl = "";
		}
		else
		{
			origURI = AUrl.substring(0, oc);
			AUrl = AUrl.substring(oc + 1);
		}
		String path = SSLink.getUrlPathOnly(AUrl);
		String originalPath = path;
		// With no slash, AUrl still holds the host itself, so the path is blanked before domain
		// matching.
		if(oc < 0)
			path = "";
		String[] arrSiteId = new String[1];
		String[] arrPath = new String[1];
		String siteId = null;
		// On a match the arrays hold the site id and the path relative to it. On no match the
		// unblanked path is restored.
		if(!SSUrlMap.matchDomain(origURI, path, arrSiteId, arrPath))
			path = originalPath;
		else
		{
			siteId = arrSiteId[0];
			path = arrPath[0];
		}
		// Fallback for URLs on the server's own address: the first path segment is a friendly
		// folder. For example, "site/page.htm" gives folder "site" and path "page.htm".
		if((siteId == null) && (SharedObjects.getEnvironmentValue("HttpServerAddress").equalsIgnoreCase(origURI)))
		{
			oc = path.indexOf("/");
			if(oc < 0)
				throw new ServiceException(-1, "URL has no path after domain.");
			if(oc == 0)
				throw new ServiceException(-1, "URL has a badly formed path after domain.");
			if(oc == path.length() - 1)
				throw new ServiceException(-1, "URL has no path after friendly folder.");
			origURI = path.substring(0, oc);
			path = path.substring(oc + 1);
			siteId = SSUrlMap.getSiteIdFromFolder(origURI);
		}
		if((siteId != null) && (siteId.length() > 0))
		{
			m_binder.putLocal("siteId", siteId);
			m_binder.putLocal("siteRelativeUrl", path);
		}
		else
		{
			throw new ServiceException(-340, "Not a Site Studio URL");
		}
		// A true result is treated as a redirect. RedirectUrl is cut back to be relative to the
		// site root and decoded once more, and a second redirect is an error. When the site root
		// is empty, the redirect is not followed.
		SSPageLocator pl = new SSPageLocator(m_binder, m_service, true);
		if(pl.decodeFriendlyUrl(false))
		{
			String targetSiteId = m_binder.getLocal("targetSiteId");
			if((targetSiteId != null) && (targetSiteId.length() > 0) && (targetSiteId.compareToIgnoreCase(siteId) != 0))
			{
				siteId = targetSiteId;
			}
			String redirectUrl = m_binder.getLocal("RedirectUrl");
			String siteRoot = getServerRelativeSiteRoot(siteId);
			if(siteRoot.length() > 0)
			{
				if (redirectUrl.indexOf(siteRoot) == 0)
					redirectUrl = redirectUrl.substring(siteRoot.length());
				m_binder.putLocal("siteId", siteId);
				m_binder.putLocal("siteRelativeUrl", redirectUrl);
				if(pl.decodeFriendlyUrl(false)) {
					throw new ServiceException(-1, "Unexpected redirect in parseFriendlyUrl!");
				}
			}
		}
		// On denied access, the decoded keys are removed before rethrowing, so callers never see a
		// resolved target they failed to pass.
		if (!m_bUseLegacyUrlLinkMetadataAccess) {
			try {
				verifyParsedFriendlyUrlAccess();
			} catch (ServiceException e) {
				// Do not leave the parsed results in the binder when access is denied.
				clearParsedFriendlyUrlResults();
				throw e;
			}
		}
	}

	/**
	 * LINKS must be a DataResultSet. Seven output columns are appended, then each row's link and
	 * optional siteId are fed to decodeLink, and the results are copied back into the row. The
	 * number of rows with errors ends up in decodeLinkErrorCount.
	 */
	public void batchDecodeLink() throws ServiceException, DataException
	{
		ResultSet rs = m_binder.getResultSet("LINKS");
		int errorCount = 0;
		if(!(rs instanceof DataResultSet))
		{
			throw new ServiceException(-1, "ResultSet was not an instance of DataResultSet.");
		}

		DataResultSet drs = (DataResultSet) rs;

		//Site studio output fields
		final String[] outputFields = new String[]
		{
			"targetDocName",
			"targetNodeId",
			"targetSiteId",
			"targetIsSecondary",
			"linkType",
			"nodeLabel",
			"errors"};

		//Input fields and the output fields they are concerned with.
		final String[] relatedFields = new String[]
		{
			"link",
			"siteId",
			"targetDocName",
			"targetNodeId",
			"targetSiteId",
			"targetIsSecondary",
			"linkType",
			"nodeLabel",
			"errors"};

		//Add new site studio fields
		Vector v = new Vector(outputFields.length);
		FieldInfo[] finfo = new FieldInfo[outputFields.length];
		for(int i = 0; i < outputFields.length; ++i)
		{
			FieldInfo fi = new FieldInfo();
			fi.m_name = outputFields[i];
			v.addElement(fi);
			finfo[i] = fi;
		}

		drs.appendFields(v);

		//Now get all the field info
		FieldInfo[] relatedInfos = ResultSetUtils.createInfoList(drs, relatedFields, true);
		drs.first();

		while (drs.isRowPresent())
		{
			String link = drs.getStringValue(relatedInfos[0].m_index);
			String inputSiteId = drs.getStringValue(relatedInfos[1].m_index);

			// An empty link is not decoded; the row only gets the noInputLink code.
			if(link == null || link.length() == 0)
			{
				addErrMsg(drs, relatedInfos[relatedFields.length - 1].m_index, "noInputLink");
				++errorCount;
			}
			else
			{
				boolean error = false;
				// The local data is cloned so that link, siteId and every key decodeLink writes
				// are reset before the next row. The finally block restores the clone even when
				// decoding throws.
				Properties saved = (Properties)m_binder.getLocalData().clone();
				m_binder.putLocal("link", link);
				// An invalid input site id marks the row as failed but decoding still runs, using
				// whatever siteId the restored local data already held.
				if(inputSiteId != null && inputSiteId.length() > 0)
				{
					try
					{
						validateSiteId(inputSiteId);
						m_binder.putLocal("siteId", inputSiteId);
					} catch (ServiceException e) {
						addErrMsg(drs, relatedInfos[relatedFields.length - 1].m_index, "invalidInputSiteId");
						error = true;
					}
				}

				try
				{
					decodeLink();

					//Copy the basic site studio link info into the DRS.  Don't copy the error message.
					for(int i = 2; i < relatedFields.length - 1; ++i)
					{
						drs.setCurrentValue(relatedInfos[i].m_index, m_binder.getLocal(relatedFields[i]));
					}
					String errMsg = m_binder.getLocal(relatedFields[relatedFields.length - 1]);
					if(errMsg.length() > 0)
					{
						addErrMsg(drs, relatedInfos[relatedFields.length - 1].m_index, errMsg);
						error = true;
					}
				} catch (ServiceException e) {
					// Exceptions from decodeLink, including failed access checks, are reported as
					// unknownError.
					addErrMsg(drs, relatedInfos[relatedFields.length - 1].m_index, "unknownError");
					++errorCount;
				} finally {
					//Restore local data.
					m_binder.setLocalData(saved);
				}
				if(error)
				{
					++errorCount;
				}
			}

			drs.next();
		}
		// Remove any non-LINKS result sets that were pulled in.
		Vector extras = new Vector();
		for (Enumeration e = m_binder.getResultSetList(); e.hasMoreElements(); )
		{
			String name = (String)e.nextElement();
			if (name == null) continue;
			if (name.equalsIgnoreCase("LINKS")) continue;
			extras.add(name);
		}
		for (int i = 0; i < extras.size(); ++i)
		{
			String name = (String)extras.elementAt(i);
			if (name == null) continue;
			m_binder.removeResultSet(name);
		}
		m_binder.putLocal("decodeLinkErrorCount", "" + errorCount);
	}

	/**
	 * Keeps error codes comma separated. For example, an existing "invalidInputSiteId" plus
	 * "noDocInfo" becomes "invalidInputSiteId,noDocInfo".
	 */
	protected void addErrMsg(DataResultSet drs, int errIndex, String errMsg) throws DataException
	{
		String existingErr = drs.getStringValue(errIndex);
		if(existingErr != null && existingErr.length() > 0)
		{
			existingErr += ",";
		}
		drs.setCurrentValue(errIndex, existingErr + errMsg);
	}

	/**
	 * Reads link and siteId from local data and always writes the target keys, targetIsSection,
	 * nodeLabel, linkType and errors. Errors are collected as comma-separated codes rather than
	 * thrown, except from the final access check. In batchDecodeLink that exception is caught and
	 * reported as unknownError.
	 */
	public void decodeLink() throws ServiceException
	{
		String link = m_binder.getLocal("link");
		String siteId = m_binder.getLocal("siteId");
		String docName = "";
		String rendition = "";
		String nodeId = "";
		String targetSiteId = "";
		String targetIsSecondary = "";
		String linkType = "";
		String errors = "";
		boolean isSection = false;

		// When isLinkWizard is set, the link's node and site are reported for content links even
		// when no page was located for them.
		boolean doFull = StringUtils.convertToBool(m_binder.getLocal("isLinkWizard"), false);

		SSLink l = new SSLink(link, siteId, m_service);

		if(l.parseLink())
		{
			linkType = l.getLinkTypeAsString();

			if(l.m_valid)
			{
				switch(l.m_linkType)
				{
					//Links to content
					case 1:
					case 3:
					case 5:
					case 8:
					{
						// Content links: the site and node are validated and failures are
						// recorded, but decoding continues so the document can still be resolved.
						if(l.m_siteId != null && l.m_siteId.length() > 0)
						{
							try
							{
								validateSiteId(l.m_siteId);
							} catch (ServiceException e) {
								errors = "invalidSiteId";
							}
							if(l.m_nodeId != null && l.m_nodeId.length() > 0)
							{
								SiteInfo si = null;
								try
								{
									// The reserved SiteInfo is always released in finally. A
									// failure in either reserving or getNode is reported as
									// invalidNodeId.
									si = reserveSiteInfo(l.m_siteId, false);
									getNode(si, l.m_nodeId);
								} catch (ServiceException e) {
									if(errors.length() > 0)
									{
										errors += ",";
									}
									errors += "invalidNodeId";
								} finally {
									if(si != null)
									{
										releaseSiteInfo(si, false);
									}
								}
							}
						}
						else if(l.m_nodeId != null && l.m_nodeId.length() > 0)
						{
							errors = "invalidNodeId";
						}

						try
						{
							// The link's docId may be a friendly name. If the lookup fails with a
							// DataException, the docId is used as the document name.
							docName = SSCommon.getDocNameFromFriendlyName(m_service, m_binder, l.m_docId);
						} catch (DataException e) {
							docName = l.m_docId;
						}

						// When the friendly name maps to a different dDocName, the link keeps both
						// names.
						if(!docName.equalsIgnoreCase(l.m_docId))
						{
							l.m_friendlyDocName = l.m_docId;
							l.m_dDocName = docName;
						}

						String type = null;
						ResultSet rs = null;
						try
						{
							// rs stays set to DOC_INFO so the section and websites fields can be
							// read for layout searches below.
							if(SSCommon.getDocInfo(docName, m_service, m_binder, false, null))
							{
								rs = m_binder.getResultSet("DOC_INFO");
								if(rs != null && rs.first())
								{
									type = ResultSetUtils.getValue(rs, SSCommon.getWebsiteObjectTypeName());
								}
							}
						} catch (DataException e) {
						}

						if(doFull)
						{
							nodeId = l.m_nodeId;
							targetSiteId = l.m_siteId;
						}

						if(type == null)
						{
							if(errors.length() > 0)
							{
								errors += ",";
							}
							errors += "noDocInfo";
						}
						else if(type.equalsIgnoreCase("Layout File") || type.equalsIgnoreCase("Page Template"))
						{
							if(l.m_siteId != null && l.m_siteId.length() > 0)
							{
								nodeId = l.m_nodeId;
								targetSiteId = l.m_siteId;
								break; //No checks needed.
							}
							// Otherwise the page is searched for: first the section stored in the
							// document's composite node id, then each other site listed in its
							// websites field. Sites already tried are skipped, and the first site
							// that yields a page wins.
							SSPageLocator pl = new SSPageLocator(m_binder, m_service, true);
							boolean bFound = false;
							String compositeId = ResultSetUtils.getValue(rs, SSCommon.getWebsiteSectionName());
							String uSiteId = SSFileServiceHandler.getSiteIdFromCompositeNodeId(compositeId);
							String uNodeId = SSFileServiceHandler.getNodeIdFromCompositeNodeId(compositeId);

							if(uSiteId != null && uSiteId.length() > 0 && uNodeId != null && uNodeId.length() > 0)
							{
								bFound = pl.getPageByLayoutFile(docName, uSiteId, uNodeId);
							}

							if(!bFound)
							{
								Vector v = SSCommon.parseWebsitesFieldValue(ResultSetUtils.getValue(rs, SSCommon.getWebsitesName()));
								int idx;

								if(l.m_siteId != null && l.m_siteId.length() > 0)
								{
									idx = SSCommon.findWebsitesFieldValue(v, l.m_siteId);

									if(idx >= 0)
									{
										bFound = pl.getPageByLayoutFile(docName, l.m_siteId, "");
									}
								}

								if(!bFound)
								{
									for(int i = 0; i < v.size(); ++i)
									{
										String site = (String) v.get(i);
										if(	(uSiteId == null || !site.equalsIgnoreCase(uSiteId)) &&
											(l.m_siteId == null || !site.equalsIgnoreCase(l.m_siteId)))
										{
											bFound = pl.getPageByLayoutFile(docName, site, "");

											if(bFound)
											{
												break;
											}
										}
									}
								}
							}

							// On success, the target values are read from the binder entries that
							// the locator search filled in.
							if(bFound)
							{
								nodeId = m_binder.getLocal("targetNodeId");
								targetSiteId = m_binder.getLocal("targetSiteId");
								targetIsSecondary = m_binder.getLocal("targetIsSecondary");
							}
						}
						break;
					}
					//Links to sections.
					case 2:
					// Section links resolve the document from the node's primaryUrl, and the node
					// and site are reported even when validation failed. A link without a site id
					// is recorded as invalidNodeId.
					case 4:
					case 6:
					case 9:
						if(l.m_siteId != null && l.m_siteId.length() > 0)
						{
							try
							{
								validateSiteId(l.m_siteId);
							} catch (ServiceException e) {
								errors = "invalidSiteId";
							}
							if(l.m_nodeId != null && l.m_nodeId.length() > 0)
							{
								try
								{
									docName = getDocNameFromSectionUrl(l, "primaryUrl");
								} catch (ServiceException e) {
									if(errors.length() > 0)
									{
										errors += ",";
									}
									errors += "invalidNodeId";
								}
							}
							nodeId = l.m_nodeId;
							targetSiteId = l.m_siteId;
						}
						else
						{
							errors = "invalidNodeId";
						}
						break;
					//Links by node path
					case 7:
						try
						{
							validateSiteId(l.m_siteId);
						} catch (ServiceException e) {
							errors = "invalidSiteId";
						}
						if(l.m_nodePath.length() == 0)
						{
							if(errors.length() > 0)
							{
								errors += ",";
							}
							errors += "invalidPathLink";
						}
						if(errors.length() == 0)
						{
							SSPageLocator pl = new SSPageLocator(m_binder, m_service, true);
							try
							{
								l.m_nodeId = pl.nodeIdFromPath(l.m_nodePath, l.m_siteId);
							} catch (ServiceException e) {
								errors = "cantFindUrlSection";
							}
							if(errors.length() == 0 && l.m_nodeId.length() > 0)
							{
								getUrlPageName(l.m_siteId, l.m_nodeId, false, false);

								try
								{
									docName = SSCommon.getDocNameFromFriendlyName(m_service, m_binder, l.m_docId);
								} catch (DataException e) {
									docName = l.m_docId;
								}
								if(docName == null || docName.equalsIgnoreCase(l.m_docId))
								{
									l.m_dDocName = l.m_docId;
								}
								else
								{
									l.m_friendlyDocName = l.m_docId;
									l.m_dDocName = docName;
								}

								//See if the URL is the document name for the section
								docName = getDocNameFromSectionUrl(l, "primaryUrl");

								// The link targets the section itself when its docId matches the
								// node's URL page name, or when its document is the section's
								// primary page. Otherwise a match with the secondary URL page name
								// makes it a secondary target. Any other document is treated as a
								// plain document viewed in that section and must have DOC_INFO.
								boolean sectionRequested = urlPageNameMatches(l.m_siteId, l.m_nodeId, l.m_docId);
								if(sectionRequested || (docName != null && docName.equalsIgnoreCase(l.m_dDocName)))
								{
									//It is...
									if(sectionRequested)
									{
										isSection = true;
									}
									nodeId = l.m_nodeId;
									targetSiteId = l.m_siteId;
								}
								else
								{
									String urlPageName = getUrlPageName(l.m_siteId, l.m_nodeId, true, false);

									if(urlPageName != null && urlPageName.equalsIgnoreCase(l.m_dDocName))
									{
										docName = urlPageName;
										nodeId = l.m_nodeId;
										targetSiteId = l.m_siteId;
										targetIsSecondary = "1";
									}
									else
									{
										docName = l.m_dDocName;

										if(doFull)
										{
											nodeId = l.m_nodeId;
											targetSiteId = l.m_siteId;
										}

										boolean bGotDocInfo = false;
										ResultSet rs = null;
										try
										{
											if(SSCommon.getDocInfo(docName, m_service, m_binder, false, null))
											{
												rs = m_binder.getResultSet("DOC_INFO");
												bGotDocInfo = rs != null && rs.first();
											}
										} catch (DataException e) {
										}
										if(!bGotDocInfo)
										{
											errors = "noDocInfo";
										}
									}
								}
							}
						}
						break;
					//Links to content with a rendition.
					case 10:
					// Rendition links need no lookups: the docId is taken as the document name,
					// along with the rendition.
					case 11:
						l.m_dDocName = l.m_docId;
						docName = l.m_docId;
						rendition = l.m_rendition;
						isSection = false;
						break;
				}
			}
			else
			{
				// A parsed but invalid link reports SSLink's own reason as the error text.
				errors = l.m_invalidReason;
			}
		}
		else //Can't parse it: assume it is a url
		{
			// Only text containing "://" after its first character is tried as a friendly URL;
			// anything else is returned with empty values and no error.
			if(link.indexOf("://") > 0)
			{
				linkType = "fullUrl";
				m_binder.putLocal("ssFriendlyUrl", link);

				try
				{
					parseFriendlyUrl();
					//Note that nodeId/targetSiteId are verified later.
					docName = m_binder.getLocal("ssDocName");
					if(docName == null)
					{
						docName = "";
					}
					if(doFull)
					{
						if(nodeId == null || nodeId.length() == 0)
						{
							nodeId = m_binder.getLocal("ssTargetNodeId");
						}
						if(targetSiteId == null || targetSiteId.length() == 0)
						{
							targetSiteId = m_binder.getLocal("ssTargetSiteId");
						}
					}
					isSection = StringUtils.convertToBool(m_binder.getLocal("targetIsSection"), false);

					// When the URL named no document, the target section's page is used: its
					// secondaryUrl when the local useSecondary value is true, otherwise its
					// primaryUrl.
					if(docName.length() == 0)
					{
						//No document in the URL: use the page of the target section.
						l.m_nodeId = m_binder.getLocal("ssTargetNodeId");
						l.m_siteId = m_binder.getLocal("ssTargetSiteId");
						if(l.m_nodeId != null && l.m_nodeId.length() > 0 && l.m_siteId != null && l.m_siteId.length() > 0)
						{
							boolean useSecondary = StringUtils.convertToBool(m_binder.getLocal("useSecondary"), false);
							docName = getDocNameFromSectionUrl(l, useSecondary ? "secondaryUrl" : "primaryUrl");
							nodeId = l.m_nodeId;
							targetSiteId = l.m_siteId;
							targetIsSecondary = useSecondary ? "1" : "0";
						}
					}
				} catch (ServiceException e) {
					// Error code -340 comes from parseFriendlyUrl's site match, -338 is mapped to
					// a missing section, and every other code counts as a badly formed URL.
					if(e.m_errorCode == -340)
					{
						errors = "notJalviVexUrl";
					}
					else if(e.m_errorCode == -338)
					{
						errors = "cantFindUrlSection";
					}
					else
					{
						errors = "badUrlFormat";
					}
				}
				// decodedSiteId, when present, overrides the target site even after a parse
				// failure, because it is read outside the try block.
				String tmpSiteId = m_binder.getLocal("decodedSiteId");
				if(tmpSiteId != null && tmpSiteId.length() > 0)
				{
					targetSiteId = tmpSiteId;
				}
			}
		}

		// Every output is normalised to a non-null string before the checks and putLocal calls
		// below.
		if(docName == null)
		{
			docName = "";
		}
		if(rendition == null)
		{
			rendition = "";
		}
		if(nodeId == null)
		{
			nodeId = "";
		}
		if(targetSiteId == null)
		{
			targetSiteId = "";
		}
		if(targetIsSecondary == null)
		{
			targetIsSecondary = "";
		}
		if(linkType == null)
		{
			linkType = "";
		}
		if(errors == null)
		{
			errors = "";
		}

		// Only error-free results reach the access check. A denial propagates as a
		// ServiceException before any output keys are written.
		if(!m_bUseLegacyUrlLinkMetadataAccess && errors.length() == 0) {
			verifyDecodedLinkAccess(docName, targetSiteId, nodeId);
		}

		// Perform _after_ the examination of the above options, so that if
		// one of those options trigger an access violation error the correct
		// message is provided to the user.
		String nodeLabel = null;
		// In non-legacy mode, the label is fetched only for clean results that have both a node
		// and a site, and the last argument asks getNodeProperty to check access.
		if((m_bUseLegacyUrlLinkMetadataAccess || errors.length() == 0) && nodeId.length() > 0 && targetSiteId.length() > 0)
		{
			nodeLabel = getNodeProperty(targetSiteId, nodeId, "label", !m_bUseLegacyUrlLinkMetadataAccess);
		}
		if(nodeLabel == null)
		{
			nodeLabel = "";
		}

		// These keys are the ones batchDecodeLink copies into each LINKS row.
		m_binder.putLocal("targetIsSection", isSection ? "1" : "0");
		m_binder.putLocal("nodeLabel", nodeLabel);
		m_binder.putLocal("targetDocName", docName);
		m_binder.putLocal("targetRendition", rendition);
		m_binder.putLocal("targetNodeId", nodeId);
		m_binder.putLocal("targetSiteId", targetSiteId);
		m_binder.putLocal("targetIsSecondary", targetIsSecondary);
		m_binder.putLocal("linkType", linkType);
		m_binder.putLocal("errors", errors);
	}

}
