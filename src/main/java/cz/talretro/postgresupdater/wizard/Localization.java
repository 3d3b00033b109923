/*
 * Holds every user-facing text of the PostgreSQL upgrade wizard as two-element string arrays,
 * Czech at index 0 and English at index 1, and turns one of them into display text. A single
 * static language index, chosen once from the JVM's user.language property and changeable through
 * setLang, selects the array slot for every caller. Callers pass one of the array constants plus
 * arguments to get, which fills the {n} placeholders through java.text.MessageFormat. Because of
 * that formatting step, every entry follows MessageFormat syntax, so a literal apostrophe is
 * written doubled and braces only mark placeholders.
 */
package cz.talretro.postgresupdater.wizard;

import java.text.MessageFormat;

/**
 * Declared final with a private constructor so it serves only as a static holder of texts and the
 * shared language switch.
 */
public final class Localization {
	/**
	 * Never called, so no instance can exist and all access goes through the static members.
	 */
	private Localization() {}

	/**
	 * Each array is indexed by LAN_CZ and LAN_EN, so adding a language means adding an element to
	 * every array in the same position.
	 */
	public static final String[] TITLE_INTRO = new String[] {
		"Aktualizace databáze aplikace",
		"Application Database upgrade"
	};
	/**
	 * The two versions differ in wording and in the time estimate they give, so an edit to one
	 * language does not carry over to the other by itself.
	 */
	public static final String[] TEXT_INTRO = new String[] {
		"Pro instalaci novější verze aplikace je nutné aktualizovat databázový systém PostgreSQL. V závislosti na velikosti účtovaných firem může tato akce trvat i desítky minut, během této doby nebude možné přistupovat k datům.",
		"A newer database system is required for this application version. This wizard will guide you through the upgrade process. Depending on the data size this operation can take up to a few hours. During this time your accounting data will be unavailable."
	};
	public static final String[] TEXT_CONFIG = new String[] {
		"Automaticky jsme rozpoznali toto nastavnení:",
		"We have automatically detected this configuration:"
	};
	public static final String[] TITLE_EXIT = new String[] {
		"Ukončit aktualizaci",
		"Exit updater"
	};
	public static final String[] TEXT_EXIT = new String[] {
		"Opravdu chcete ukončit aktualizaci?",
		"Do you really wish to exit this updater?"
	};
	public static final String[] TEXT_OPERATION_RUNNING = new String[] {
		"Právě probíhá operace, kterou nelze přerušit. Aktualizaci bude možné ukončit po jejím dokončení.",
		"An operation that cannot be interrupted is in progress. You can exit the updater once it finishes."
	};
	/**
	 * Contains HTML line breaks and an anchor, so it must be shown in a component that renders
	 * HTML. {0} appears twice, as link target and as visible text, and both receive the same first
	 * argument. The doubled apostrophe in the English text comes out as one apostrophe after
	 * MessageFormat, while a single one would start a quoted section and hide the placeholders
	 * after it.
	 */
	public static final String[] TEXT_DOWNLOAD = new String[] {
		"Pro aktualizaci databáze je nutné stáhnout archiv s PostgreSQL z internetu. Pokud tento počítač není připojen k internetu, můžete archiv stáhnout z internetu na jiném počítači na adrese:<br><a href=\"{0}\">{0}</a><br>Archiv nerozbalujte.",
		"Internet connection is need for downloading necessary PostgreSQL archive. You can download the archive on another computer and transfer it to this computer if this computer is not connected to the Internet. Archive download address:<br><a href=\"{0}\">{0}</a><br>Don''t extract the archive."
	};
	public static final String[] TEXT_DOWNLOAD_UNZIP = new String[] {
		"V tomto kroku stáhneme a rozbalíme archiv s PostgreSQL potřebný pro aktualizaci.",
		"In this step, we will download and unpack the PostgreSQL archive needed to upgrade your data."
	};
	/**
	 * Doubled apostrophes again become single ones after formatting, and the escaped double quotes
	 * around Exit are plain Java escapes that MessageFormat passes through unchanged.
	 */
	public static final String[] TEXT_STARTPG = new String[] {
		"Máme všechno potřebné pro aktualizaci databáze. Tento krok je poslední, který můžete opustit bez změny dat. V dalším kroku spustíme vedle sebe starou a novou verzi databázového systému a překopírujeme všechna data do nové databáze.",
		"We''ve got everything we need to proceed with database system upgrade. This step is the last you can leave by clicking \"Exit\" without modifying your data. In the next step we''re going to run the old and the new database system side by side and copy your data to the new database."
	};
	public static final String[] BTN_NEXT = new String[] {
		"Další",
		"Next"
	};
	public static final String[] BTN_PREV = new String[] {
		"Předchozí",
		"Previous"
	};
	public static final String[] BTN_EXIT = new String[] {
		"Ukončit",
		"Exit"
	};

	/**
	 * These two buttons offer the two sources of the archive: download by the wizard, or a file
	 * the user fetched earlier with the address in TEXT_DOWNLOAD.
	 */
	public static final String[] BTN_DOWN = new String[] {
		"Stáhnout automaticky",
		"Download automatically"
	};
	public static final String[] BTN_LOCAL = new String[] {
		"Použít předem stažený",
		"Use manually downloaded"
	};
	/**
	 * Labels the button that opens the file chooser titled by FILE_CHOOSER_TITLE.
	 */
	public static final String[] BTN_SELECT = new String[] {
		"Vybrat cestu k archivu",
		"Select achive file"
	};

	//------------------------------------------------------------------
	// Dialogs
	//------------------------------------------------------------------
	public static final String[] ASK_DELETE_DATADIR = new String[] {
		"Adresář \"{0}\" již existuje. Možná se jedná o dřívější nepovedený pokus o aktualizaci. Přejete si ho smazat?\n\n\"Ano\" adresář nenávratně smaže, \"Ne\" se pokusí adresář i přesto použít, \"Zrušit\" ukončí aktualizaci.",
		"Directory \"{0}\" already exists. This may be a previous failed update attempt. Do you wish to delete it?\n\n\"Yes\" deletes the directory permanently, \"No\" tries to use the directory anyway, \"Cancel\" terminates the update."
	};
	/**
	 * Paired with ASK_DELETE_DATADIR, whose text explains Yes, No and Cancel, so the dialog must
	 * offer those three options for the text to match.
	 */
	public static final String[] ASK_DELETE_DATADIR_TITLE = new String[] {
		"Adresář již existuje",
		"Directory already exists"
	};
	/**
	 * Uses five placeholders that the caller must supply in this order: backup path {0}, backup
	 * version {1}, current version {2}, rename target {3} and size freed {4}. {3} comes before {2}
	 * in neither language, but {4} is used before {3} in the text, so the text order differs from
	 * the argument order.
	 */
	public static final String[] ASK_RESOLVE_OLD_DATADIR = new String[] {
		"Byl nalezen starší záložní datový adresář \"{0}\" s PostgreSQL {1}. Aktuální datový adresář používá PostgreSQL {2}. Pravděpodobně jde o starý datový adresář ponechaný jako záloha po předchozí úspěšné aktualizaci.\n\nPokud zálohu smažete, uvolní se {4}, ale adresář nebude možné obnovit. Pokud ji přejmenujete na \"{3}\", aktualizace může pokračovat, ale záloha zůstane na disku a bude dál zabírat místo. Tlačítkem \"Ukončit aktualizaci\" ponecháte datový adresář i zálohu beze změny, aktualizace ale neproběhne a instalace se nedokončí. Bude ji potřeba spustit znovu.",
		"An older backup data directory \"{0}\" (PostgreSQL {1}) was found. The current data directory uses PostgreSQL {2}. This is probably an old data directory kept as a backup after an earlier successful upgrade.\n\nDeleting it frees up {4}, but the directory cannot be restored. Renaming it to \"{3}\" lets the upgrade continue, but keeps the backup on disk. \"Exit updater\" leaves the data directory and the backup unchanged, but the upgrade will not take place and the installation will not complete. You will need to run it again."
	};
	public static final String[] ASK_RESOLVE_OLD_DATADIR_TITLE = new String[] {
		"Starý záložní datový adresář",
		"Old backup data directory"
	};
	/**
	 * These three button labels name the choices described in ASK_RESOLVE_OLD_DATADIR and must
	 * match its wording, for example the exit label equals the text quoted in that message.
	 */
	public static final String[] BTN_DELETE_OLD_DATADIR = new String[] {
		"Smazat zálohu",
		"Delete backup"
	};
	public static final String[] BTN_RENAME_OLD_DATADIR = new String[] {
		"Přejmenovat zálohu",
		"Rename backup"
	};
	public static final String[] BTN_CANCEL_OLD_DATADIR = new String[] {
		"Ukončit aktualizaci",
		"Exit updater"
	};
	/**
	 * Takes no arguments, so formatting it returns the text unchanged apart from MessageFormat's
	 * quote handling.
	 */
	public static final String[] ASK_DELETE_DB = new String[] {
		"Aktualizace databáze neproběhla úspěšně. Chcete smazat datový adresář nové verze?\n\nJeho smazáním o data nepřijdete, ale mohl by posloužit při analýze důvodů selhání aktualizace.",
		"The database update was not successful. Do you want to delete the data directory of the new version?\n\nDeleting it will not cause dataloss, but it could be used to analyze the reasons for the update failure if kept."
	};
	public static final String[] ASK_DELETE_DB_TITLE = new String[] {
		"Smazat datový adresář",
		"Delete database"
	};
	/**
	 * Expects the old directory path as {0} and an already formatted size string as {1}.
	 */
	public static final String[] ASK_KEEP_OLD = new String[] {
		"Aktualizace databáze proběhla úspěšně. Přejete si zachovat starý datový adresář?\n\nJe umístěn v \"{0}\".\nNa disku bude zabírat {1}.",
		"The database update was successful. Do you wish to keep the old data directory?\n\nIt is located at \"{0}\".\nIt would take up {1} on disk."
	};
	public static final String[] ASK_KEEP_OLD_TITLE = new String[] {
		"Zachovat starý datový adresář",
		"Keep old data directory"
	};
	/**
	 * Takes source path, target path and a failure description as {0} to {2};
	 * ASK_TO_RETRY_MOVE_NEW uses the same order.
	 */
	public static final String[] ASK_TO_RETRY_MOVE_OLD = new String[] {
		"Nepodařilo se přesunout starý datový adresář z {0}\ndo {1}:\n{2}\n\nChcete zkusit akci zopakovat?",
		"Failed to move the old data directory from {0}\nto {1}:\n{2}\n\nDo you want to retry the action?"
	};
	public static final String[] ASK_TO_RETRY_MOVE_NEW = new String[] {
		"Nepodařilo se přesunout nový datový adresář z {0}\ndo {1}:\n{2}\n\nChcete zkusit akci zopakovat?",
		"Failed to move the new data directory from {0}\nto {1}:\n{2}\n\nDo you want to retry the action?"
	};
	/**
	 * Dialog title shared by both move-retry questions.
	 */
	public static final String[] TITLE_DIRECTORY_MOVE_FAILED = new String[] {
		"Přesun adresářů selhal",
		"Directory move failed"
	};
	/**
	 * {0} is filled with the redistributable version text the caller supplies.
	 */
	public static final String[] ASK_INSTALL_VCREDIST = new String[] {
		"Pro spuštění původní verze PostgreSQL je nutné mít nainstalováno \"Visual C++ Redistributable {0}\". Pro pokračování prosím proveďte jeho instalaci. Chcete pokračovat v aktualizaci?",
		"\"Visual C++ Redistributable {0}\" must be installed to run the original version of PostgreSQL. Please install it to continue. Do you want to continue updating?"
	};

	/**
	 * The following labels end in a colon, so each reads as a caption for a status or result shown
	 * next to it.
	 */
	public static final String[] TEXT_STARTING_OLD = new String[] {
		"Start staré databáze:",
		"Old database start:"
	};
	public static final String[] TEXT_STOPPING_OLD = new String[] {
		"Stop staré databáze:",
		"Old database stop:"
	};
	public static final String[] TEXT_INIT_DB = new String[] {
		"Příprava nové databáze:",
		"New database initialization:"
	};
	public static final String[] TEXT_STARTING_NEW = new String[] {
		"Start nové databáze:",
		"New database start:"
	};
	public static final String[] TEXT_STOPPING_NEW = new String[] {
		"Stop nové databáze:",
		"New database stop:"
	};
	public static final String[] TEXT_SWITCHING_DATA = new String[] {
		"Prohození datových adresářů:",
		"Switching data directories:"
	};
	/**
	 * Explains why progress during the copy is only an estimate, since the size of the new
	 * database is unknown until it finishes.
	 */
	public static final String[] TEXT_UPGRADE = new String[] {
		"Právě probíhá zálohování staré databáze a současně obnova zálohovaných dat do nové. Velikost výsledné databáze není předem známa. Obvykle bývá nepatrně menší, protože je očištěna o již nepotřebná data. Níže uvedený průběh je tedy odhadem, který může být více či méně přesný.",
		"The old database is being backed up and the already backed up data is being restored to the new one. The size of the resulting database is not known in advance. It is usually slightly smaller because it is cleaned of unnecessary data. The course below is therefore an estimate that may be more or less accurate."
	};

	public static final String[] TEXT_COPYING = new String[] {
		"Probíhá kopírování dat...",
		"Copying data..."
	};

	public static final String[] TEXT_COPY_DONE = new String[] {
		"Data úspěšně překopírována.",
		"Data successfully copied."
	};

	public static final String[] TEXT_DONE = new String[] {
		"Aktualizace databáze PostgreSQL byla úspěšně dokončena.",
		"PostgreSQL database update completed successfully."
	};

	//------------------------------------------------------------------
	// Error messages
	//------------------------------------------------------------------
	public static final String[] TITLE_ERROR = new String[] {
		"Chyba",
		"Error"
	};
	/**
	 * Title for the dialog whose question text is ASK_INSTALL_VCREDIST.
	 */
	public static final String[] TITLE_VCREDIST_MISSING = new String[] {
		"Visual C++ Redistributable není nainstalováno",
		"Visual C++ Redistributable not installed"
	};
	public static final String[] ERROR_INSTALL_DIR_NOT_FOUND = new String[] {
		"Nepodařilo se zjistit umístění instalačního adresáře.",
		"Failed to determine install directory location."
	};
	public static final String[] ERROR_DATA_DIR_NOT_FOUND = new String[] {
		"Nepodařilo se zjistit umístění datového adresáře.",
		"Failed to determine data directory location."
	};
	/**
	 * {0} is the path that was searched for PostgreSQL.
	 */
	public static final String[] ERROR_PGSQL_DIR_NOT_FOUND = new String[] {
		"Na cestě \"{0}\" se nepodařilo najít PostgreSQL.",
		"PostgreSQL could not be found on path \"{0}\"."
	};
	public static final String[] ERROR_OS_NOT_SUPPORTED = new String[] {
		"Operační systém \"{0}\" není podporován.",
		"Operating system \"{0}\" is not supported."
	};
	/**
	 * Both configuration errors take the configuration location as {0}.
	 */
	public static final String[] ERROR_CONFIG_NOT_READABLE = new String[] {
		"Nelze číst z nastavení aplikačního serveru ({0}).",
		"Application server configuration ({0}) is not readable."
	};
	public static final String[] ERROR_CONFIG_NOT_LOADED = new String[] {
		"Nepodařilo se načíst nastavení aplikačního serveru ({0}).",
		"Application server configuration ({0}) could not be loaded."
	};
	public static final String[] ERROR_PG_VERSION = new String[] {
		"Nepodařilo se zjistit verzi PostgreSQL z datového adresáře.",
		"Could not determine PostgreSQL server version from data directory."
	};
	public static final String[] ERROR_SPACE_UNK = new String[] {
		"Nepodařilo se ověřit, zda je na disku dostatek místa pro aktualizaci.",
		"Failed to verify that there is enough disk space for the update."
	};
	/**
	 * Takes the required amount as {0} and the available amount as {1}; numeric arguments would be
	 * formatted with the default locale's number format, so for example 12345 becomes 12,345 in an
	 * English locale.
	 */
	public static final String[] ERROR_SPACE = new String[] {
		"Nedostatek místa na disku. Bude potřeba přibližně {0}, ale k dispozici je pouze {1}.",
		"Insufficient disk space. Approximately {0} will be required, but only {1} is available."
	};
	/**
	 * Begins with two newlines, so whatever precedes it in the same dialog is separated by a blank
	 * line. {0} receives the list of leftover directories as one preformatted string.
	 */
	public static final String[] ERROR_SPACE_LEFTOVER_BACKUPS = new String[] {
		"\n\nNa disku jsou tyto starší zálohy datového adresáře z dřívějších aktualizací:\n{0}\nPokud aktuální data fungují správně, můžete je po ověření smazat a uvolnit tím místo.",
		"\n\nThe following older backups of the data directory from previous upgrades are on the disk:\n{0}\nIf the current data works correctly, you can delete them after verification to free up the space."
	};
	/**
	 * A short marker that carries no placeholders.
	 */
	public static final String[] ERROR_SPACE_LEFTOVER_UNVERIFIED = new String[] {
		"(nelze ověřit jako zálohu PostgreSQL)",
		"(cannot be verified as a PostgreSQL backup)"
	};
	/**
	 * Both archive errors take the selected file path as {0}.
	 */
	public static final String[] ERROR_CANNOT_OPEN_FILE = new String[] {
		"Vybraný soubor \"{0}\" nelze otevřít. Opravdu se jedná o ZIP archiv obsahující PostgreSQL?",
		"The selected file \"{0}\" cannot be opened. Is it really a ZIP archive containing PostgreSQL?"
	};
	public static final String[] ERROR_NOT_PG_ZIP = new String[] {
		"Vybraný ZIP archiv \"{0}\" neobsahuje PostgreSQL.",
		"The selected archive \"{0}\" does not contain PostgreSQL."
	};
	public static final String[] ERROR_DOWNLOAD = new String[] {
		"Stažení souboru se nezdařilo: {0}",
		"Download failed: {0}"
	};
	public static final String[] ERROR_SET_PERM = new String[] {
		"Nepodařilo se nastavit práva souboru: {0}",
		"Failed to set file permissions: {0}"
	};
	public static final String[] ERROR_CONNECTION = new String[] {
		"Neporařilo se připojit do databáze.",
		"Failed to connect to the database."
	};
	/**
	 * {0} is inserted inside quotes into a fixed sentence, so the argument is an action word that
	 * will not be translated unless the caller translates it.
	 */
	public static final String[] ERROR_PG_ACTION = new String[] {
		"Nepodařilo se \"{0}\" PostgreSQL.",
		"Failed to \"{0}\" PostgreSQL."
	};
	public static final String[] ERROR_PG_INIT = new String[] {
		"Nepodařilo se inicializovat novou databázi PostgreSQL.",
		"Failed to initialize new PostgreSQL database."
	};
	public static final String[] ERROR_COPY = new String[] {
		"Nepodařilo se překopírovat data.",
		"Failed to copy data."
	};
	public static final String[] ERROR_FUNCTIONS = new String[] {
		"Nepodařilo se načíst prázdné funkce TCL.",
		"Failed to load empty TCL functions."
	};
	public static final String[] ERROR_CREATE_DIR = new String[] {
		"Nepodařilo se vytvořit adresář \"{0}\".",
		"Failed to create directory \"{0}\"."
	};
	public static final String[] ERROR_DELETE_DIR = new String[] {
		"Nepodařilo se smazat adresář \"{0}\".",
		"Failed to delete directory \"{0}\"."
	};
	public static final String[] ERROR_MOVE_DIR = new String[] {
		"Nepodařilo se přesunout adresář \"{0}\" do \"{1}\".",
		"Failed to move directory \"{0}\" to \"{1}\"."
	};
	/**
	 * Takes two arguments, placed on the line after the heading and separated by a colon, in the
	 * order {0} then {1}.
	 */
	public static final String[] ERROR_FINALIZE = new String[] {
		"Nepodařilo se dokončit aktualizaci:\n{0}: {1}",
		"Failed to complete update:\n{0}: {1}"
	};

	//------------------------------------------------------------------
	// Misc messages
	//------------------------------------------------------------------
	public static final String[] TEXT_CANCELLED = new String[] {
		"Aktualizace byla zrušena.",
		"Database upgrade was cancelled."
	};
	/**
	 * Takes the backup path {0}, its version {1} and the current version {2}, the same first three
	 * values as ASK_RESOLVE_OLD_DATADIR.
	 */
	public static final String[] ERROR_OLD_DATADIR_NOT_OLDER = new String[] {
		"Záložní datový adresář \"{0}\" používá PostgreSQL {1}, aktuální datový adresář používá PostgreSQL {2}. Aktualizace možná není potřeba, nebo jde o pozůstatek nedokončené aktualizace. Adresář prosím nemažte ani nepřejmenovávejte bez ověření a kontaktujte technickou podporu: support@helpdesk.example",
		"Backup data directory \"{0}\" uses PostgreSQL {1}, while the current data directory uses PostgreSQL {2}. The upgrade may not be needed, or this may be a remnant of an unfinished upgrade. Please do not delete or rename the directory without verification and contact support at support@helpdesk.example."
	};
	/**
	 * Only the backup path is substituted, as {0}.
	 */
	public static final String[] ERROR_OLD_DATADIR_INVALID_VERSION = new String[] {
		"Nepodařilo se zjistit verzi PostgreSQL ze záložního datového adresáře \"{0}\". Adresář nebude automaticky smazán, protože může obsahovat zákaznická data. Prosím kontaktujte technickou podporu: support@helpdesk.example",
		"Could not determine PostgreSQL version from backup data directory \"{0}\". The directory will not be deleted automatically because it may contain customer data. Please contact support at support@helpdesk.example."
	};
	/**
	 * {0} is the name under which the partly deleted backup stays on disk.
	 */
	public static final String[] WARN_DELETE_OLD_DATADIR_FAILED = new String[] {
		"Zálohu se nepodařilo úplně smazat, zůstala na disku jako \"{0}\". Aktualizace bude pokračovat, adresář můžete po jejím dokončení smazat ručně.",
		"The backup could not be completely deleted and remains on disk as \"{0}\". The upgrade will continue, you can delete the directory manually once it has finished."
	};
	public static final String[] ERROR_INSTALL_VCREDIST = new String[] {
		"Instalace Visual C++ Redistributable selhala.",
		"Visual C++ Redistributable installation failed."
	};
	/**
	 * Both this and ERROR_RESTORE take the path of the log file to inspect as {0}.
	 */
	public static final String[] ERROR_DUMP = new String[] {
		"Zálohování původní databáze selhalo. Více informací naleznete v souboru: \"{0}\".",
		"Backup of the original database failed. More information can be found in the log file: \"{0}\"."
	};
	public static final String[] ERROR_RESTORE = new String[] {
		"Obnovování dat do nové databáze selhalo. Více informací naleznete v souboru: \"{0}\".",
		"Failed to restore data to new database. More information can be found in the log file: \"{0}\"."
	};

	/**
	 * Title of the chooser opened by the BTN_SELECT button.
	 */
	public static final String[] FILE_CHOOSER_TITLE = new String[] {
		"Vyberte zip soubor",
		"Select zip file"
	};
	/**
	 * Progress messages without placeholders, shown while the wizard downloads, installs or
	 * extracts.
	 */
	public static final String[] MSG_DL_PGSQL = new String[] {
		"Stahuji PostgreSQL...",
		"Downloading PostgreSQL..."
	};
	public static final String[] MSG_DL_IN_REDIST = new String[] {
		"Stažení a instalace \"Visual C++ Redistributable\".",
		"Downloading and installing \"Visual C++ Redistributable\"."
	};
	public static final String[] MSG_EXTRACTING = new String[] {
		"Rozbaluji archiv...",
		"Extracting the archive..."
	};
	public static final String[] MSG_DONE = new String[] {
		"Hotovo",
		"Done"
	};

	/**
	 * These values are array indices and must equal the position of each language in every text
	 * array above.
	 */
	public static final int LAN_CZ = 0;
	/**
	 * English is index 1, the second element of each array.
	 */
	public static final int LAN_EN = 1;

	/**
	 * Picks Czech when the JVM language code is exactly cs or sk, because String.matches must
	 * match the whole string; any other code, such as en or de, selects English. Set once when the
	 * class initializes and shared by all callers.
	 */
	private static int lang = System.getProperty("user.language").matches("cs|sk") ? LAN_CZ : LAN_EN;
	/**
	 * Reports whether get will currently return the English element.
	 */
	public static boolean isEnglish() {
		return lang == LAN_EN;
	}
	/**
	 * True only when the index is LAN_CZ; any other value counts as not Czech.
	 */
	public static boolean isCzech() {
		return lang == LAN_CZ;
	}
	/**
	 * Replaces the shared index for all later get calls from any caller. The value must be LAN_CZ
	 * or LAN_EN, since get uses it directly as an array index on two-element arrays.
	 */
	public static void setLang(final int lang) {
		Localization.lang = lang;
	}
	/**
	 * Returns the raw index, which equals LAN_CZ or LAN_EN as long as only those values are set.
	 */
	public static int getLang() {
		return lang;
	}

	/**
	 * Picks the entry for the current language and formats it with MessageFormat. Extra arguments
	 * are ignored, and a placeholder with no matching argument stays in the output as written, so
	 * get(ERROR_SPACE, "2 GB") leaves {1} visible. Apostrophes in the pattern follow MessageFormat
	 * quoting, which is why the texts double them.
	 */
	public static String get(final String[] loc, final Object ... params) {
		return MessageFormat.format(loc[lang], params);
	}

}
