/*
 * Holds Russian message text for the same keys as the other locale bundles;
 * ResourceBundle.getBundle selects it for the ru locale and reads the table through getContents,
 * then callers format the pattern with their arguments. The three CLONE-102000 rows have no
 * matching key field, so they are reached only by their literal key strings.
 */
package oracle.ucm.t2p.resources;

import java.util.ListResourceBundle;

/* Localizable */
public class UcmT2PPluginResourceBundle_ru extends ListResourceBundle {
    /**
     * Patterns follow MessageFormat rules: given a single argument naming a log file,
     * UCM-100012-INFO places that name at {0}; given the integer 3, UCM-100010-INFO ends in the
     * digit 3.
     */
    public static final Object [][] contents = { 
   {"UCM-100001-INFO", "Запускается подключаемый модуль для {0}."},
   {"UCM-100002-INFO", "Завершена работа подключаемого модуля для {0}."},
   {"UCM-100003-INFO", "Найден развернутый экземпляр Content Server."},
   {"UCM-100004-INFO", "Найден развернутый экземпляр Inbound Refinery."},
   {"UCM-100005-INFO", "Не найдены компоненты для {0}."},
   {"UCM-100006-INFO", "Обнаружена конфигурация приложения, отличающаяся от приложений Fusion. Конфигурация UCM обрабатываться не будет."},
   {"UCM-100007-INFO", "В плане перемещения найдена группа компонентов Content Server."},
   {"UCM-100008-INFO", "В плане перемещения найдена группа компонентов Inbound Refinery."},
   {"UCM-100009-INFO", "В плане перемещения не найдены группы компонентов для {0}."},
   {"UCM-100010-INFO", "При инициализации артефактов CRM возвращен код {0,number,integer}."},
   {"UCM-100011-INFO", "При создании поставщика Inbound Refinery возвращен код {0,number,integer}."},
   {"UCM-100012-INFO", "Проверьте файл журнала {0}."},
   {"UCM-100013-INFO", "Выполняется запуск Content Server на {0}."},
   {"UCM-100014-INFO", "Выполняется запуск Inbound Refinery на {0}."},
   {"UCM-101001-TRC", "Файл {0} не найден в архиве."},
   {"UCM-101002-TRC", "Найдена цель развертывания {0}."},
   {"CLONE-102000-ERR", "Ошибка UCMT2P."},
   {"CLONE-102000-CAUSE", "Причина UCMT2P."},
   {"CLONE-102000-ACTION", "Действие UCMT2P."},

    }; 
    /**
     * Hands back the static array directly, so every instance shares one table.
     */
    public Object [][] getContents() {
        return contents;
    } 

    /**
     * Field values must equal the table keys character for character, including hyphens, since
     * lookups compare whole strings.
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
     * Ignores its argument and returns a constant string.
     */
    public static Object idcVersionInfo(Object obj) {
        return "releaseInfo=dev,releaseRevision=$Rev: 120048 $";
    }
}
