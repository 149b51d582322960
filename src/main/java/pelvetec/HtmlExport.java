/*
 * Uses the same builder pattern as HCExport, but for the program named htmlexport. Parameters
 * collects settings through chainable setters. build creates a new HtmlExport, and putValues
 * passes the base settings and then five export settings to it through addParameter under their
 * field names. main runs one sample conversion with a script template file and prints the output
 * or the error message.
 */
package pelvetec;

/**
 * Convert via HtmlExport
 */
public class HtmlExport extends BaseExport
{
    public HtmlExport()
    {
        // The program name is fixed for every instance, including those made by build.
        m_program = "htmlexport";
    }



    static public class Parameters extends BaseExport.Parameters
    {
        /**
         * Defaults: dID "1000", empty fallbackFormat, htmlFlavor and outputCharacterSet, and
         * useCascadingStyleSheets false. The empty strings are still passed to addParameter.
         */
        protected String dID = "1000";
        protected String fallbackFormat = "";
        protected String htmlFlavor = "";
        protected boolean useCascadingStyleSheets = false;
        protected String outputCharacterSet = "";

        public Parameters dID(String s)
        {
            dID = s;
            return this;
        }

        public Parameters useCascadingStyleSheets(boolean b)
        {
            useCascadingStyleSheets = b;
            return this;
        }


        public Parameters fallbackFormat(String s)
        {
            fallbackFormat = s;
            return this;
        }

        public Parameters htmlFlavor(String s)
        {
            htmlFlavor = s;
            return this;
        }

        public Parameters outputCharacterSet(String s)
        {
            outputCharacterSet = s;
            return this;
        }

        public HtmlExport putValues(HtmlExport x)
        {
            // The base settings go in before these five, and useCascadingStyleSheets is added
            // last.
            super.putValues(x);
            x.addParameter("dID", dID);
            x.addParameter("fallbackFormat", fallbackFormat);
            x.addParameter("htmlFlavor", htmlFlavor);
            x.addParameter("outputCharacterSet", outputCharacterSet);
            x.addParameter("useCascadingStyleSheets", useCascadingStyleSheets);
            return x;
        }

        public HtmlExport build()
        {
            HtmlExport x = new HtmlExport();
            // Each build makes a new instance, so one Parameters object can produce several
            // exports with the same settings.
            putValues(x);
            return x;
        }
    }

    public static void main(String args[])
    {
        DEBUG = true;

        Result result = new HtmlExport.Parameters()


                .dID("1000")            // testing
                .programDir("C:\\projects\\cs\\workspace\\ContentServer\\components\\ContentAccess-win32\\win32\\lib\\contentaccess\\")
                .environment(new String[] {
                "PATH=C:\\projects\\cs\\workspace\\ContentServer\\components\\ContentAccess-win32\\win32\\lib\\contentaccess",
                "GDFONTPATH=C:\\Windows\\fonts"
                })

                .manifestPath("C:/test.hda")
                .timeOutInMinutes(1)

                .inputFilePath("C:/bjc97.doc")
                .templateFilePath("C:\\projects\\cs\\workspace\\ContentServer\\components\\PelveTec\\dc_templates\\script_templates\\plain.hcst")
                .outputFileName("test.htm")
                .outputPhysicalDir("C:/temp/")
                .outputRelativeWebDir("./")


                .build().convert();

        // A result that reports neither success nor failure prints nothing.
        if (result.success()) System.out.println(result.output());
        else if (result.failure()) {
            System.err.println(result.errorMessage());
        }
    }

    /**
     * Returns version info.
     */
    public static Object idcVersionInfo(Object arg)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 101713 $";
    }
}// HtmlExport java
