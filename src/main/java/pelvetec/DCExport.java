/*
 * Configures the dcexport converter by extending BaseExport with its own builder options. The
 * nested Parameters builder adds converter settings with defaults. build creates the instance
 * before putValues, so the static program name is already set when the base class builds the
 * program path. main runs one conversion with debugging on and prints the outcome.
 */
package pelvetec;

public class DCExport extends BaseExport {

	public DCExport() {
		// Writes the shared static field, so every BaseExport instance now uses the program name
		// dcexport.
		m_program = "dcexport";
	}

	public static class Parameters extends BaseExport.Parameters {

		/**
		 * Defaults apply when a setter is not called; the empty-string defaults are non-null, so
		 * they are still written to the manifest.
		 */
		protected boolean DCPreferOITRendering = true;
		protected boolean	IncludeElementTags = false;
		protected boolean	disableDCURL = false;
		protected String	engineResourceDirectory = "";
		protected String	fileEncoding = "";
		protected String	layoutFilePath = "";
		protected boolean previewMode = false;
		protected boolean	saveICF = false;
		protected String	saveICFDir = "";

		public Parameters DCPreferOITRendering(boolean b) {
			DCPreferOITRendering = b;
			return this;
		}
		public Parameters IncludeElementTags(boolean b) {
				IncludeElementTags = b;
				return this;
		}

		public Parameters disableDCURL(boolean b) {
			disableDCURL = b;
			return this;
		}
		public Parameters engineResourceDirectory(String s) {
			engineResourceDirectory = s;
			return this;
		}
		public Parameters fileEncoding(String s) {
			fileEncoding = s;
			return this;
		}
		public Parameters layoutFilePath(String s) {
			layoutFilePath = s;
			return this;
		}
		public Parameters previewMode(boolean b) {
			previewMode = b;
			return this;
		}
		public Parameters saveICF(boolean b) {
			saveICF = b;
			return this;
		}
		public Parameters saveICFDir(String s) {
			saveICFDir = s;
			return this;
		}

		/**
		 * Overloads rather than overrides the base putValues. The base checks and common settings
		 * run first, then each option is added, with booleans written as "1" or "0".
		 */
		public DCExport putValues(DCExport x) {
			super.putValues(x);
			x.addParameter("DCPreferOITRendering",DCPreferOITRendering );
			x.addParameter("IncludeElementTags",IncludeElementTags );
			x.addParameter("disableDCURL",disableDCURL );
			x.addParameter("engineResourceDirectory",engineResourceDirectory );
			x.addParameter("fileEncoding",fileEncoding );
			x.addParameter("layoutFilePath",layoutFilePath );
			x.addParameter("previewMode",previewMode );
			x.addParameter("saveICF",saveICF );
			x.addParameter("saveICFDir",saveICFDir );
			return x;
		}

		@Override
		public DCExport build() {
			// Constructed first so its constructor sets the program name before putValues reads
			// it.
			DCExport x = new DCExport();
			putValues(x);
			return x;
		}
	}

	/**
	 * Manual test entry point; DEBUG also prints the manifest parameters and the command line to
	 * standard error.
	 */
	public static void main(String[] argv) {
		DEBUG = true;

		Result result = new DCExport.Parameters()
				.disableDCURL(true)
				.engineResourceDirectory("C:\\projects\\cs\\workspace\\ContentServer\\components\\ContentAccess-win32\\win32\\lib\\contentaccess\\res\\en")
				.DCPreferOITRendering(false)
				.programDir("C:\\projects\\cs\\workspace\\ContentServer\\components\\ContentAccess-win32\\win32\\lib\\contentaccess\\")
				.environment(new String[] { "PATH=C:\\projects\\cs\\workspace\\ContentServer\\components\\ContentAccess-win32\\win32\\lib\\contentaccess", "GDFONTPATH=C:\\Windows\\fonts" })
				.manifestPath("C:/test.hda")
				.timeOutInMinutes(1)
				.inputFilePath("C:/bjc97.doc")
				.templateFilePath("C:\\projects\\cs\\workspace\\ContentServer\\components\\PelveTec\\dc_templates\\gui_templates\\Academy.ttp")
				.outputFileName("test.htm")
				.outputPhysicalDir("C:/temp/")
				.outputRelativeWebDir("./")
				.build()
				.convert();

				if (result.success()) {
					System.out.println(result.output());
				} else if (result.failure()) {
					System.err.println(result.errorMessage());
				}

	}

	public static Object idcVersionInfo(Object arg) {
		return "releaseInfo=dev,releaseRevision=$Rev: 101713 $";
	}

}
