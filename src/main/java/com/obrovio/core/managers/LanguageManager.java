/*
 * Keeps the active language and its translated texts in static state shared across the process.
 * loadLanguages scans numerically named folders in the language directory and reads each folder's
 * language.xml into a LanguageConfig. It maps ids to locale codes in mCodes and lists the configs
 * in mLanguageConfigList. It then loads the texts of the requested id and overlays a per-client
 * file for that id. With id -1 it resolves the device locale against the collected codes. The
 * getters read mLanguageConfig, mTexts and mCodes, so loadLanguages must run first.
 */
package com.obrovio.core.managers;

import android.content.Context;

import com.obrovio.core.data.configuration.LanguageConfig;
import com.obrovio.core.data.configuration.LanguageParam;
import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;
import com.obrovio.utils.LocaleHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

public class LanguageManager {

    /**
     * Keys containing this string anywhere, not only as a prefix, are copied by
     * getDictionaryForCoreUi.
     */
    static final String CORE_UI_NAMESPACE = "coreui.";
    static final String LANGUAGE_FILENAME = "language.xml";

    static LanguageConfig mLanguageConfig;
    static ArrayList<LanguageConfig> mLanguageConfigList;
    static Hashtable<String, String> mTexts;
    static Hashtable<Long,String> mCodes;
    /**
     * Fallback id used when neither the full device locale nor its language matches a known code.
     * It is public and not final, so callers can change it before loading.
     */
    public static long DEFAULT_LANGUAGE_ID = 1L;

    public static long getId() {

        return mLanguageConfig.getId();
    }

    public static String getName() {

        return mLanguageConfig.getName();
    }

    public static String getDateTimeMask() {

        return mLanguageConfig.getDateTimeMask();
    }

    public static String getDateTimeRegex() {

        return mLanguageConfig.getDateTimeRegex();
    }

    public static String getDecimalSeparator() {

        return mLanguageConfig.getDecimalSeparator();
    }

    public static String getDecimalRegex() {

        return mLanguageConfig.getDecimalRegex();
    }

    /**
     * Returns the key itself when there is no text for it. The empty catch also covers mTexts
     * being null, which happens after clearTexts when no params were loaded.
     */
    public static String getText(String key) {
        try {
            String text = mTexts.get(key);
            if (text != null) {
                return text;
            }
        } catch (Exception e) {

        }
        return key;
    }

    /**
     * Looks up the active config's id in the codes collected during the scan. The result is
     * "es_ES" when the id has no recorded code.
     */
    public static String getCode() {
        String code = mCodes.get(getId());
        return code == null? "es_ES" : code;
    }

    /**
     * Returns the part before the first underscore, for example "es" from "es_ES".
     */
    public static String getLang() {
        String code = getCode();
        return code.substring(0, code.indexOf("_"));
    }
    /**
     * No folder is numbered -1, so the scan loads no texts, and the device locale then decides the
     * language.
     */
    public static void loadLanguages() {

        long languageId = -1;
        loadLanguages(languageId);
    }

    /**
     * The string must hold a numeric id; Long.parseLong throws NumberFormatException otherwise.
     */
    public static void loadLanguages(String lang) {
        long langId = Long.parseLong(lang);
        loadLanguages(langId);
    }

    /**
     * Codes and texts are reset first so that entries from a previous language do not linger.
     * mLanguageConfig is replaced by an empty config, which stays active when the requested id is
     * not found.
     */
    public static void loadLanguages(long langId) {

        initializeCodes();
        clearTexts();

        mLanguageConfig = new LanguageConfig();
        try {
            File langDir = new File(Path.getLanguageDir());
            if (langDir.exists() && langDir.isDirectory()) {
                File[] dirs = langDir.listFiles();
                // Sorts the folders ascending by numeric name so mLanguageConfigList is ordered by
                // id. Names that fail to parse compare as equal.
                orderByLangId(dirs);

                mLanguageConfigList = new ArrayList<LanguageConfig>();
                for (File dir : dirs) {
                    long id;
                    try {
                        // Folders with non-numeric names are skipped without error.
                        id = Long.parseLong(dir.getName());
                    } catch (NumberFormatException nfe) {
                        continue;
                    }
                    if (dir.isDirectory()) {

                        LanguageConfig languageConfig = getLanguageConfig(id);
                        // A config whose id is -1 is left out of the code map and the list, and
                        // its texts are never loaded.
                        if (languageConfig != null && languageConfig.getId() != -1) {
                            if (languageConfig.getCode() != null && languageConfig.getCode().length() > 0) {
                                mCodes.put(languageConfig.getId(), languageConfig.getCode());
                            }
                            if (id == langId) {
                                loadLanguage(languageConfig, id);
                            }
                            mLanguageConfigList.add(languageConfig);
                        }
                    }
                }
            }
            if (langId == -1) {
                langId = getDeviceLanguage(DEFAULT_LANGUAGE_ID);
                loadLanguage(langId);
            }
        } catch (IOException e) {
            AMPLogManager.warn(e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    private static void loadLanguage(long langId) throws IOException {
        loadLanguage(getLanguageConfig(langId), langId);
    }

    /**
     * Loads base texts first, then the client file for the same id, whose keys overwrite base keys
     * via put. Only the base config becomes mLanguageConfig. The client texts are still loaded
     * when the base file is missing.
     */
    private static void loadLanguage(LanguageConfig languageConfig, long langId) throws IOException {
        if (languageConfig != null && languageConfig.getId() != -1) {
            loadTexts(languageConfig);
            mLanguageConfig = languageConfig;
            languageConfig.setParams(null);
        }
        languageConfig = getCustomerLanguageConfig(langId);
        if (languageConfig != null && languageConfig.getId() != -1) {
            loadTexts(languageConfig);
        }
    }

    /**
     * Uses the same non-null-name filter as getLanguagesIds, so the two arrays line up index by
     * index.
     */
    public static String[] getLanguagesNames() {

        ArrayList<String> list = new ArrayList<String>();
        for (LanguageConfig languageConfig : mLanguageConfigList) {
            if (languageConfig.getName() != null) {
                list.add(languageConfig.getName());
            }
        }
        String[] strList = new String[list.size()];
        list.toArray(strList);

        return strList;
    }

    public static String[] getLanguagesIds() {

        ArrayList<String> list = new ArrayList<String>();
        for (LanguageConfig languageConfig : mLanguageConfigList) {
            if (languageConfig.getName() != null) {
                list.add(String.valueOf(languageConfig.getId()));
            }
        }
        String[] strList = new String[list.size()];
        list.toArray(strList);

        return strList;
    }

    /**
     * Switches only mLanguageConfig; mTexts is not reloaded, so getText keeps returning the
     * previous language's texts. An unknown id leaves the current config unchanged.
     */
    public static void setLanguage(String lang) {
        long langId = Long.parseLong(lang);
        for (LanguageConfig languageConfig : mLanguageConfigList) {
            if (languageConfig.getId() == langId) {
                mLanguageConfig = languageConfig;
            }
        }
    }

    /**
     * Returns null when no texts are loaded; otherwise returns a new map holding the matching
     * entries.
     */
    public static HashMap<String, String> getDictionaryForCoreUi() {

        HashMap<String, String> dictionary = null;
        if (mTexts != null) {
            dictionary = new HashMap<String, String>();
            for (Map.Entry<String, String> entry : mTexts.entrySet()) {
                if (entry.getKey().contains(CORE_UI_NAMESPACE)) {
                    dictionary.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return dictionary;
    }

    public static String getCoreUiNamespace() {
        return CORE_UI_NAMESPACE;
    }

    public static void setLocale(Context context, String localeCode) {
        LocaleHelper.setLocale(context, localeCode);
    }

    /**
     * Creates mTexts on first use and turns each literal backslash-n in a value into a real
     * newline. The config's param list is then emptied, so the texts live only in mTexts.
     */
    private static void loadTexts(LanguageConfig languageConfig) {

        if (languageConfig.getParams() != null) {
            if (mTexts == null) {
                mTexts = new Hashtable<String, String>();
            }
            for (LanguageParam param : languageConfig.getParams()) {
                mTexts.put(param.getKey(), param.getValue().replace("\\n", "\n"));
            }
            languageConfig.getParams().clear();
        }
    }

    private static void clearTexts() {

        mTexts = null;
    }

    private static void initializeCodes() {

        mCodes = new Hashtable<Long, String>();
    }

    private static LanguageConfig getLanguageConfig(long id) throws IOException {

        // Builds the path as language directory, id, language.xml; Locale.ENGLISH keeps %d as
        // ASCII digits. Returns null when the file is absent.
        String fileName = String.format(Locale.ENGLISH, "%s/%d/%s", Path.getLanguageDir(), id, LANGUAGE_FILENAME);

        LanguageConfig languageConfig = null;
        if (new File(fileName).exists()) {
            languageConfig = new LanguageConfig();
            FilesManager.loadObjectFromFile(fileName, languageConfig);
        }
        return languageConfig;
    }

    private static LanguageConfig getCustomerLanguageConfig(long id) throws IOException {

        // The client override is a single file named after the id, for example 3.xml, in the
        // client directory.
        String fileName = String.format(Locale.ENGLISH, "%s/%d.xml", Global.getClientDir(), id);

        LanguageConfig languageConfig = null;
        if (new File(fileName).exists()) {
            languageConfig = new LanguageConfig();
            FilesManager.loadObjectFromFile(fileName, languageConfig);
        }
        return languageConfig;
    }

    /**
     * Compares the whole code case-insensitively, for example "en_us" against "en_US". The first
     * match in Hashtable iteration order wins.
     */
    private static long getLanguageIdByCode(String code, long defaultLangId) {
        long langId = -1;
        for (Map.Entry<Long, String> langCode : mCodes.entrySet()) {
            if (langCode.getValue().toLowerCase().equals(code.toLowerCase())) {
                langId = langCode.getKey();
                break;
            }
        }
        langId = langId == -1 ? defaultLangId : langId;
        return langId;
    }

    /**
     * Compares only the part before the underscore, so a stored "pt_BR" matches lang "pt".
     */
    public static long getLanguageIdByLanguage(String lang, long defaultLangId) {
        long langId = -1;
        for (Map.Entry<Long, String> langCode : mCodes.entrySet()) {
            String code = langCode.getValue().toLowerCase();
            code = code.substring(0, code.indexOf("_"));
            if (code.equals(lang.toLowerCase())) {
                langId = langCode.getKey();
                break;
            }
        }
        langId = langId == -1 ? defaultLangId : langId;
        return langId;
    }

    /**
     * Tries the full locale string such as "en_US" with -1 as fallback, then the language alone
     * such as "en", and finally defaultLangId.
     */
    private static long getDeviceLanguage(long defaultLangId) {
        Locale locale = Locale.getDefault();
        long languageId = getLanguageIdByCode(locale.toString(), -1);
        if (languageId == -1) {
            languageId = getLanguageIdByLanguage(locale.getLanguage(), defaultLangId);
        }
        return languageId;
    }

    private static void orderByLangId(File[] files) {
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File file1, File file2) {
                try {
                    return Integer.parseInt(file1.getName()) > Integer.parseInt(file2.getName()) ? 1 : -1;
                } catch (Exception e) {
                    return 0;
                }
            }
        });
    }
}
