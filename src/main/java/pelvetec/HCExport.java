/*
 * Sets up a BaseExport run of the program named hcexport. The nested Parameters builder collects
 * settings through setters that each return the same builder. build creates a new HCExport, and
 * putValues passes the base settings and then this class's four settings to it through
 * addParameter under their field names. main runs one sample conversion by hand with convert and
 * prints either the output or the error message.
 */
package pelvetec;

/**
 * Convert via HCExport
 */
public class HCExport extends BaseExport
{

    public HCExport()
    {
        // The program name is fixed at construction, so every instance, including those made by
        // build, runs hcexport.
        m_program   = "hcexport";
    }




    static public class Parameters extends BaseExport.Parameters
    {

        /**
         * Defaults used when a setter is not called: DCPreferOITRendering true, dID "1000",
         * EnableSnippet false and disableDCURL true.
         */
        protected boolean DCPreferOITRendering = true; // testing
        protected String dID = "1000"; // testing
        protected boolean EnableSnippet = false; // testing
        protected boolean disableDCURL = true; // testing





        public Parameters DCPreferOITRendering(boolean b)
        {
            DCPreferOITRendering = b;
            return this;
        }

        public Parameters EnableSnippet(boolean b)
        {
            EnableSnippet = b;
            return this;
        }

        public Parameters dID(String s)
        {
            dID = s;
            return this;
        }

        public Parameters disableDCURL(boolean b)
        {
            disableDCURL = b;
            return this;
        }


        public HCExport build()
        {
            HCExport x = new HCExport();
            putValues(x);
            return x;
        }

        public HCExport putValues(HCExport x)
        {
            // The base settings are added first and then these four, whatever order the setters
            // were called in.
            super.putValues(x);
            x.addParameter("DCPreferOITRendering", DCPreferOITRendering);
            x.addParameter("EnableSnippet", EnableSnippet);
            x.addParameter("dID", dID);
            x.addParameter("disableDCURL", disableDCURL);
            return x;
        }
    }// Parameters class





    public static void main(String args[])
    {
        DEBUG = true;

  Result result = new HCExport.Parameters()

                .disableDCURL(true) // testing


                .programDir("C:\\projects\\cs\\workspace\\ContentServer\\components\\ContentAccess-win32\\win32\\lib\\contentaccess\\")
                .environment(new String[] {
                "PATH=C:\\projects\\cs\\workspace\\ContentServer\\components\\ContentAccess-win32\\win32\\lib\\contentaccess",
                "GDFONTPATH=C:\\Windows\\fonts"
                })

                .manifestPath("C:/test.hda")
                .timeOutInMinutes(1)

                .inputFilePath("C:/bjc97.doc")
                .templateFilePath("C:\\projects\\cs\\workspace\\ContentServer\\components\\PelveTec\\default_hc.xml")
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

}// HCEXPORT.java
