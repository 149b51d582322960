/*
 * Holds the Spanish text for the UCM T2P plugin's messages, chosen by ResourceBundle for Spanish
 * locales because of the _es suffix. Key names live in public static fields, the contents array
 * maps each one to a MessageFormat pattern, and ListResourceBundle reads that array through
 * getContents to answer lookups. Keys missing here fall back to the parent bundle in the usual
 * ResourceBundle chain.
 */
package oracle.ucm.t2p.resources;

import java.util.ListResourceBundle;

public class UcmT2PPluginResourceBundle_es extends ListResourceBundle {
  /**
   * Each value equals the field name with hyphens for underscores. The fields must be initialized
   * before contents is built, which the declaration order ensures.
   */
  public static String UCM_100001_INFO = "UCM-100001-INFO";
  public static String UCM_100002_INFO = "UCM-100002-INFO";
  public static String UCM_100003_INFO = "UCM-100003-INFO";
  public static String UCM_100004_INFO = "UCM-100004-INFO";
  public static String UCM_100005_INFO = "UCM-100005-INFO";
  public static String UCM_100006_INFO = "UCM-100006-INFO";
  public static String UCM_100007_INFO = "UCM-100007-INFO";
  public static String UCM_100008_INFO = "UCM-100008-INFO";
  public static String UCM_100009_INFO = "UCM-100009-INFO";
  public static String UCM_100010_INFO = "UCM-100010-INFO";
  public static String UCM_100011_INFO = "UCM-100011-INFO";
  public static String UCM_100012_INFO = "UCM-100012-INFO";
  public static String UCM_100013_INFO = "UCM-100013-INFO";
  public static String UCM_100014_INFO = "UCM-100014-INFO";
  public static String UCM_101001_TRC = "UCM-101001-TRC";
  public static String UCM_101002_TRC = "UCM-101002-TRC";

  /**
   * The same static array is returned on every call rather than a copy, so every instance of this
   * bundle shares it.
   */
  @Override
  public Object[][] getContents() {
    return contents;
  }

  /**
   * Rows are key/pattern pairs; {0} inserts the first argument as is, while {0,number,integer}
   * formats it as an integer through MessageFormat. The three CLONE rows are keyed by literal
   * strings instead of fields.
   */
  public static final Object[][] contents = {
      { UCM_100001_INFO,
        "Iniciando ejecución de plugin para {0}." },

      { UCM_100002_INFO,
        "Finalizada la ejecución de plugin para {0}." },

      { UCM_100003_INFO,
        "Se ha encontrado el despliegue del servidor de contenidos." },

      { UCM_100004_INFO,
        "Se ha encontrado el despliegue de Inbound Refinery." },

      { UCM_100005_INFO,
        "No se ha encontrado ningún componente para {0}." },

      { UCM_100006_INFO,
        "Se ha detectado una configuración que no es de Fusion Applications. La configuración de UCM no se manejará." },

      { UCM_100007_INFO,
        "Se ha encontrado un grupo de componentes del servidor de contenidos en el plan de movimiento." },

      { UCM_100008_INFO,
        "Se ha encontrado un grupo de componentes de Inbound Refinery en el plan de movimiento." },

      { UCM_100009_INFO,
        "No se ha encontrado ningún grupo de componentes en el plan de movimiento para {0}." },

      { UCM_100010_INFO,
        "El provisionamiento de artefactos de CRM ha devuelto el código de retorno {0,number,integer}." },

      { UCM_100011_INFO,
        "Al crear el proveedor de Inbound Refinery, se ha devuelto el código de retorno {0,number,integer}." },

      { UCM_100012_INFO,
        "Consulte el archivo log {0}." },

      { UCM_100013_INFO,
        "Iniciando servidor de contenidos en {0}." },

      { UCM_100014_INFO,
        "Iniciando Inbound Refinery en {0}." },

      { UCM_101001_TRC,
        "El archivo {0} no se ha encontrado en el archivo." },

      { UCM_101002_TRC,
        "Se ha encontrado el destino de despliegue {0}." },


      { "CLONE-102000-ERR", "UCMT2P: Error." },
      { "CLONE-102000-CAUSE", "UCMT2P: Causa." },
      { "CLONE-102000-ACTION",
        "UCMT2P: Acción." }
      };

  /* Returns the version information for this Java class */
  public static Object idcVersionInfo(Object obj) {
    // Returns a constant string whatever object is passed in.
    return "releaseInfo=dev,releaseRevision=$Rev: 120048 $";
  }
}
