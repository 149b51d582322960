/*
 * Provides the script variable HttpAbsoluteWebdavPath, whose value is the absolute web root, plus
 * "/_dav" when hosted in an application server, then the relative CGI root, the CGI file name and
 * "/webdav". A request for any other entry id returns false and leaves the value unset.
 */
package zalleria;

import zendatra.common.EnvUtils;
import zendatra.common.ExecutionContext;
import zendatra.common.IdcStringBuilder;
import zendatra.common.ScriptExtensionsAdaptor;
import zendatra.common.ScriptInfo;
import zendatra.server.DirectoryLocator;

public class WebdavScriptExtensions extends ScriptExtensionsAdaptor
{
	public WebdavScriptExtensions()
	{
		m_variableTable = new String[] { "HttpAbsoluteWebdavPath" };
		// Entry 0 is the value that evaluateValue switches on to build the path.
		m_variableDefinitionTable = new int[][] {
			{ 0 },
		};

		m_functionTable = new String[] {};
		m_functionDefinitionTable = new int[][] {};
	}

	@Override
	public boolean evaluateValue(ScriptInfo info, boolean[] isExistPtr, String[] valuePtr,
		ExecutionContext cxt, boolean allowSideEffects)
	{
		int[] entry = (int[])info.m_entry;
		int id = entry[0];
		switch (id)
		{
		case 0:
			{
				IdcStringBuilder sb = new IdcStringBuilder();
				DirectoryLocator.appendAbsoluteEnterpriseWebRoot(sb);
				if (EnvUtils.isHostedInAppServer())
				{
					sb.append("/_dav");
				}
				sb.append(DirectoryLocator.getRelativeCgiRoot());
				sb.append(DirectoryLocator.getCgiFileName());
				sb.append("/webdav");
				valuePtr[0] = sb.toString();
				return true;
			}
		}
		return false;
	}

	public static Object idcVersionInfo( Object pThis )
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 75738 $"; //$NON-NLS-1$
	}

}
