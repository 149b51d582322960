/*
 * Site hierarchy services that the site upgrade and report services build on: the difference
 * between a web content file and its upgraded copy.
 */
package jalvivex;

import zendatra.common.ServiceException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import com.github.difflib.DiffUtils;
import com.github.difflib.UnifiedDiffUtils;

public class SSDiffingServiceHandler extends SSBackupServiceHandler
{
	/**
	 * Puts the difference between the original and the fixed file into the response as
	 * "upgradeDiff", in unified diff form (empty when the files are the same).
	 */
	public void getUpgradeDiff( String originalPath, String fixedPath ) throws ServiceException
	{
		try
		{
			List<String> original = Files.readAllLines( Paths.get( originalPath ), StandardCharsets.ISO_8859_1 );
			List<String> fixed = Files.readAllLines( Paths.get( fixedPath ), StandardCharsets.ISO_8859_1 );
			List<String> diff = UnifiedDiffUtils.generateUnifiedDiff( originalPath, fixedPath, original,
				DiffUtils.diff( original, fixed ), 3 );
			m_binder.putLocal( "upgradeDiff", String.join( "\n", diff ) );
		}
		catch ( IOException e )
		{
			throw new ServiceException( e );
		}
	}
}
