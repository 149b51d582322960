/*
 * Supplies the Russian text for the upgrade plugin's messages, keyed by the same strings as the
 * Romanian table, so a lookup by key gives the matching text in either language. The data lives in
 * one static two-dimensional array that getContents hands to the superclass. The constructor adds
 * nothing, and a static method returns a fixed release-information string.
 */
package oracle.ias.update.plugin.ucm;

import oracle.ias.update.plugin.ComponentResourceBundle;

public class WCCResourceBundle_ru
  extends ComponentResourceBundle
{
  /**
   * Ignores its argument and reads no state, so it can be called without an instance and always
   * returns the same result.
   */
  public static Object idcVersionInfo(final Object ignored) {
    // Built from a single literal, so the identical string comes back on every call.
    return "releaseInfo=dev,releaseRevision=$Rev: 152214 $";
  }

  /**
   * Public and taking no arguments, so the class can be created reflectively by name; all setup is
   * left to the superclass.
   */
  public WCCResourceBundle_ru() {
    super();
  }

  /**
   * Hands back the shared static array directly, so all instances read the same rows and none of
   * them may be altered by a caller.
   */
  protected Object[][] getContents() {
    return WCCResourceBundle_ru.contents;
  }

  /**
   * Rows are {key, text} pairs with the keys left in English and the values in Russian. Markers
   * like {0} and {1} stay in the text for later substitution; for example, WCC_DB_TYPE expects the
   * database type as {0} and the schema name tag as {1}. The rows suffixed -ID, -CAUSE, -ACTION
   * and -TYPE extend WCC_INVALID_DOMAINDIR. The ID value WCC-0001 and the type INCIDENT_ERROR are
   * kept untranslated and identical to the Romanian table, so they read the same whatever the
   * locale.
   */
  static final Object[][] contents =
    { { "WCC_IBR_DOMAIN_DIR_LABEL", "Каталог"
      },
      { "WCC_IBR_DOMAIN_DIR_DESC",
        "Укажите каталог домена, содержащий Oracle WebCenter Content - Inbound Refinery"
      },
      { "WCC_ZENDATRA_FILE_FOUND",
        "Файл Zendatra.cfg найден в {0}"
      },
      { "WCC_COMPONENT_HDA_FILE_NOT_FOUND",
        "Файл Component.hda не найден в {0}"
      },
      { "WCC_AUTOINSTALL_FILE_FOUND",
        "Файл autoinstall.cfg найден в {0}"
      },
      { "WCC_ZENDATRA_FILE_NOT_FOUND",
        "Файл Zendatra.cfg НЕ найден в {0}"
      },
      { "WCC_AUTOINSTALL_FILE_NOT_FOUND",
        "Файл autoinstall.cfg НЕ найден в {0}"
      },
      { "WCC_AUTOINSTALL_FILE_NOT_FOUND",
        "Файл autoinstall.cfg НЕ найден в {0}"
      },
      { "WCC_REGISTRY_NOT_FOUND",
        "Реестр {0} не найден"
      },
      { "WCC_INVALID_SCHEMA_VERSION",
        "Недопустимая версия схемы {0}"
      },
      { "WCC_ALREADY_UPGRADED",
        "Схема {0} уже обновлена при обновлении до {1}" },
      { "WCC_UPGRADE_ERROR",
        "Ошибка обновления. Трассировка стека: {0}" },
      { "WCC_UPGRADE_DATASOURCE_REQUIRED",
        "Требуется обновление для домена {0}"
      },
      { "WCC_UPGRADE_PLUGIN_INSTANT",
        "Вызван getPluginInstantiationCount, возвращено значение 1"
      },
      { "WCC_BIN_DIR_CREATED",
        "Каталог bin создан: {0}"
      },
      { "WCC_CONFIG_DIR_CREATED",
        "Каталог config создан: {0}"
      },
      { "WCC_CONFIG_FILE_CREATED",
        "Создан файл config.cfg"
      },
      { "WCC_COMPONENT_HDA_CREATED",
        "Создан файл components.hda"
      },
      { "WCC_IS_TEMP_FILE_DELETED",
        "Удалить файл TempFile? : {0}"
      },
      { "WCC_IS_ZENDATRA_RENAME_DONE",
        "Переименовать файл Zendatra.cfg ? : {0}"
      },
      { "WCC_SCHEMA_VERSION",
        "Версия схемы из реестра : {0} для тега имени схемы : {1}"
      },
      { "WCC_SCHEMA_STATUS",
        "Состояние схемы из реестра : {0} для тега имени схемы : {1}"
      },
      { "WCC_SCHEMA_OWNER",
        "Владелец схемы из реестра : {0} для тега имени схемы : {1}"
      },
      { "WCC_SCHEMA_STATE",
        "Схема обновлена : {0} для тега имени схемы : {1}"
      },
      { "WCC_UPGRADED",
        "Схема обновлена для тега имени схемы : {0}"
      },
      { "WCC_UPGRADE_VALID",
        "Проверено обновление схемы для тега имени схемы : {0}"
      },
      { "WCC_SQL_ERROR",
        "Ошибка SQL при обновлении. Трассировка : {0}"
      },
      { "WCC_IDC_ERROR",
        "Случайная ошибка при обновлении. Трассировка : {0}"
      },
      { "WCC_UNKNOWN_ERROR",
        "Неизвестная ошибка при обновлении. Трассировка : {0}"
      },
      { "WCC_ORACLE_HOME_DIR",
        "Домашний каталог Oracle  : {0}"
      },
      { "WCC_SOURCE_BIN_DIR",
        "Исходный каталог bin: {0}"
      },
      { "WCC_TARGET_HOME_DIR",
        "Целевой каталог bin: {0}"
      },
      { "WCC_DB_UNKNOWN_DRIVER",
        "Используется неизвестный драйвер БД :  {0}"
      },
      { "WCC_DB_TYPE",
        "Тип БД : {0} для тега имени схемы : {1}"
      },
      { "WCC_DB_DRIVER",
        "Драйвер БД : {0} для тега имени схемы : {1}"
      },
      { "WCC_DB_CONNECT_STRING",
        "Строка соединения БД : {0} для тега имени схемы : {1}"
      },
      { "WCC_SCHEMA_USER",
        "Пользователь схемы БД : {0} для тега имени схемы : {1}"
      },
      { "WCC_SCHEMA_PASSWORD",
        "Пароль пользователя схемы БД : {0} для тега имени схемы : {1}"
      },
      { "WCC_MIGRATE_ITEMS_NUM",
        "Число перенесенных элементов : {0}"
      },
      { "WCC_MIGRATE_ITEM_CURRENT_INDEX",
        "Элемент в текущем индексе во время миграции : {0}"
      },
      { "WCC_INVALID_DOMAINDIR",
        "Указан недопсутимый каталог домена - {0} "
      },
      { "WCC_INVALID_DOMAINDIR-ID", "WCC-0001"
      },
      { "WCC_INVALID_DOMAINDIR-CAUSE",
        "Указан недопсутимый каталог домена"
      },
      { "WCC_INVALID_DOMAINDIR-ACTION",
        "Укажите действительный каталог домена."
      },
      { "WCC_INVALID_DOMAINDIR-TYPE",
        "INCIDENT_ERROR"
      }
    };
}
