/*
 * Resolves "$_"-prefixed placeholder names into runtime values: the current user's fields, the
 * device id, the language settings, the current date, or an application id. getVariable compares
 * the name against the SystemVariableTag constants and delegates to the matching getter. Unknown
 * names are returned unchanged. The user-based getters read Global.getCurrentUser() on each call
 * and return an empty string when there is no user or the field is null.
 */
package com.obrovio.core.globals;

import com.obrovio.core.managers.LanguageManager;
import com.obrovio.data.services.applications.ApplicationVersion;
import com.obrovio.data.services.users.UserContract;
import com.obrovio.utils.DateTime;

public class SystemVariables {
    /**
     * isSystemVariable tests only against this prefix, so it matches names that getVariable does
     * not know.
     */
    private static String PREFIX = "$_";

    /**
     * Inner class used only as a holder of constants; every tag begins with PREFIX.
     */
    public class SystemVariableTag {
        public static final String Login = "$_Login";
        public static final String Date = "$_Date";
        public static final String UserName = "$_UserName";
        public static final String UserLastName1 = "$_UserLastName1";
        public static final String UserLastName2 = "$_UserLastName2";
        public static final String DeviceId = "$_DeviceId";
        public static final String Lang = "$_Lang";
        public static final String LangId = "$_LangId";
        public static final String Locale = "$_Locale";
        public static final String UserEmail = "$_UserEmail";
        public static final String AppId = "$_AppId";
    }

    /**
     * Same pattern as the other user getters: the result stays "" when Global has no current user
     * or the login is null.
     */
    public static String getLogin() {
        String login = "";

        UserContract user = Global.getCurrentUser();

        if (user != null) {
            if (user.getLogin() != null)
                login = user.getLogin();
        }

        return login;
    }

    /**
     * Takes the current time from DateTime.getAMPlusDateTime and passes it to
     * DateTime.convertDateTime along with the fixed pattern "dd/MM/yyyy HH:mm:ss" and the
     * language's date-time mask.
     */
    public static String getDate() {
        return DateTime.convertDateTime(DateTime.getAMPlusDateTime(), "dd/MM/yyyy HH:mm:ss", LanguageManager.getDateTimeMask());
    }

    public static String getUserName() {
        String userName = "";

        UserContract user = Global.getCurrentUser();

        if (user != null) {
            if (user.getName() != null)
                userName = user.getName();
        }

        return userName;
    }

    public static String getUserLastName1() {
        String userLastName1 = "";

        UserContract user = Global.getCurrentUser();

        if (user != null) {
            if (user.getLastName1() != null)
                userLastName1 = user.getLastName1();
        }

        return userLastName1;
    }

    public static String getUserLastName2() {
        String userLastName2 = "";

        UserContract user = Global.getCurrentUser();

        if (user != null) {
            if (user.getLastName2() != null)
                userLastName2 = user.getLastName2();
        }

        return userLastName2;
    }

    /**
     * Returns Global._DeviceId as it stands, with no fallback to an empty string.
     */
    public static String getDeviceId() {
        return  Global._DeviceId;
    }

    public static String getLang() {
        return LanguageManager.getLang();
    }

    /**
     * The numeric language id is returned as text, so it can be substituted like the other string
     * values.
     */
    public static String getLangId() {
        return String.valueOf(LanguageManager.getId());
    }

    public static String getLocale() {
        return String.valueOf(LanguageManager.getCode());
    }

    public static String getUserEmail() {
        String userEmail = "";

        UserContract user = Global.getCurrentUser();

        if (user != null) {
            if (user.getEmail() != null)
                userEmail = user.getEmail();
        }

        return userEmail;
    }

    /**
     * Requires a non-null ApplicationVersion; getVariable only calls this after an instanceof
     * check.
     */
    public static String getAppId(ApplicationVersion applicationVersion) {
        return applicationVersion.getIdApplication().getString();
    }

    /**
     * Example: "$_" alone and null give false, "$_Login" and "$_Anything" give true, and "Login"
     * gives false.
     */
    public static boolean isSystemVariable(String value) {
        if (value == null || value.length() <= 2)
            return false;

        return value.startsWith(PREFIX);
    }

    /**
     * Without a context object, "$_AppId" cannot be resolved and comes back unchanged.
     */
    public static String getVariable(String variableName) {
        return getVariable(variableName, null);
    }

    /**
     * Example: "$_Lang" returns LanguageManager.getLang(), while "$_Foo" returns "$_Foo". All
     * flags are computed up front and at most one can be true, because the tags are distinct.
     */
    public static String getVariable(String variableName, Object object) {
        // Si no es una variable conocida se devuelve el propio nombre
        String result = variableName;

        boolean isLogin = variableName.equals(SystemVariableTag.Login);
        boolean isDate = variableName.equals(SystemVariableTag.Date);
        boolean isUserName = variableName.equals(SystemVariableTag.UserName);
        boolean isUserLastName1 = variableName.equals(SystemVariableTag.UserLastName1);
        boolean isUserLastName2 = variableName.equals(SystemVariableTag.UserLastName2);
        boolean isDeviceId = variableName.equals(SystemVariableTag.DeviceId);
        boolean isLang = variableName.equals(SystemVariableTag.Lang);
        boolean isLangId = variableName.equals(SystemVariableTag.LangId);
        boolean isLocale = variableName.equals(SystemVariableTag.Locale);
        boolean isAppId = variableName.equals(SystemVariableTag.AppId);
        boolean isUserEmail = variableName.equals(SystemVariableTag.UserEmail);

        // The AppId branch also requires an ApplicationVersion object; a null or other object
        // leaves the result as the tag name.
        if (isLogin)
            result = SystemVariables.getLogin();
        else if (isDate)
            result = SystemVariables.getDate();
        else if (isUserName)
            result = SystemVariables.getUserName();
        else if (isUserLastName1)
            result = SystemVariables.getUserLastName1();
        else if (isUserLastName2)
            result = SystemVariables.getUserLastName2();
        else if (isUserEmail)
            result = SystemVariables.getUserEmail();
        else if (isDeviceId)
            result = SystemVariables.getDeviceId();
        else if (isLang)
            result = SystemVariables.getLang();
        else if (isLangId)
            result = SystemVariables.getLangId();
        else if (isLocale)
            result = SystemVariables.getLocale();
        else if (isAppId && object instanceof ApplicationVersion)
            result = SystemVariables.getAppId((ApplicationVersion) object);

        return result;
    }
}
