package com.obrovio.core.globals;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obrovio.core.data.NearbyPoint;
import com.obrovio.core.data.configuration.Configuration;
import com.obrovio.core.data.configuration.UrlConfig;
import com.obrovio.core.data.html.JSProfile;
import com.obrovio.core.managers.AMPLogManager;
import com.obrovio.core.managers.ApplicationManager;
import com.obrovio.core.managers.ApplicationStateManager;
import com.obrovio.core.managers.DatabaseManager;
import com.obrovio.core.managers.FilesManager;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.managers.LastSynchroDateManager;
import com.obrovio.core.managers.PreferencesManager;
import com.obrovio.core.managers.WebServiceManager;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.core.util.cryptographer.CryptoProviderFactory;
import com.obrovio.core.util.cryptographer.Cryptographer;
import com.obrovio.data.services.applications.ApplicationVersion;
import com.obrovio.data.services.entities.EntityVersion;
import com.obrovio.data.services.entities.EntityWork;
import com.obrovio.data.services.token.Credentials;
import com.obrovio.data.services.token.SecurityToken;
import com.obrovio.data.services.users.UserContract;
import com.obrovio.sqliteprovider.connectors.InternalConnector;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.webservice.objects.SoapException;
import com.obrovio.webservice.responses.ServiceInfo;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Global
{
    public final static String DB_NAME                = "AMPlus.s3db";
    public static final String DECIMAL_SEPARATOR      = ".";
    public static final boolean SHA256_SUPPORT        = false;

    // Indica si se debe trabajar en modo debug o no
    public static final boolean _DEBUG = true;

    static DatabaseManager DBMGR;               // Acceso global a la BBDD
    static WebServiceManager WSMGR;             // Acceso global al gestor de WS

    public static Context _Context;             // Contexto de la actividad
    public static Configuration _Config;        // Configuración de la aplicación
    public static ArrayList<ServiceInfo> _Services;  // Indica todos los parámetros de un wsdl
    public static EntityVersion _Entity;        // Indica la entidad actual
    public static ArrayList<EntityVersion> _Entities; // Todas las entidades de la aplicación
    public static EntityWork _EntityWork;       // Indica el work de la entidad actual
    public static Credentials _Credentials;     // Credenciales de acceso
    public static SecurityToken _Token = new SecurityToken(""); // Token de los servicios
    public static JSProfile _Profile;           // Datos del usuario del navegador
    public static ApplicationVersion _App;      // Versión de la aplicación en BBDD
    public static String _CurrentUrl = "";      // Url actual del Browser
    public static Stack<String> _PagesStack = new Stack<>(); // Historico de páginas navegadas
    public static NearbyPoint[] _NearbyPoints;

    public static String[] _StaticEntities = new String[0]; // Entidades que no se eliminan al hacer una sincronización por completo

    public static String _DefaultClient = "";  // Ruta del cliente por defecto
    public static boolean _Restored = false;   // Útil para saber si se ha restaurado o no la actividad

    public static String _DeviceId = "";

    public static boolean _WithAntiFilter = false;

    public static HashMap<String, String> _Session;

    public static final int DEVICE_PLATFORM_VERSION = 2;

    // La versión de la plataforma de AMPlus
    public static final int AMPLUS_PLATFORM_VERSION = 2;

    public static final int LAST_UI_VERSION = 2;

    // Indica el tipo de servicio
    public static final int NOTIFICATION_SERVICE_TYPE = 2;

    public static final String PLATFORM_NAME = "Android";

    private static boolean mActivityPaused = true;

    // Guarda la ruta relativa a la pantalla de login
    private static String _LoginUrlPath = "Data/lib/layout/screens/v2/loginscreen.html";
    // Guarda la ruta relativa a la pantalla de datos
    private static String _ApplistUrlPath = "Data/lib/layout/screens/v2/applistscreen.html";

    // Información del móvil
    public static int BatteryLevel = 0;

    public static String APP_CODE = "com.obrovio";

    public static String BACKOFFICE_VERSION = "1.0";

    // Indica si es la primera ejecución de la APK
    public static boolean FIRST_RUN = false;
    // Indica si ha habido una actualización de las aplicaciones
    public static boolean UPDATED = false;
    // Indica si se va a actualizar la versión SQLITE
    public static boolean UPGRADE_SQLITE = false;

    public static boolean DB_ENCRYPTED = true;

    // Indica el tamaño máximo de los scans
    public static int MAX_SCAN_IMAGE_SIZE = 0;

    public static String USER_AGENT = "";

    public static String IMEI = "";

    public static boolean PUSH_NOTIFICATION_ENABLED = true;

    // Indica el modo en el que arranca la aplicación
    public static int ORIENTATION = 2;

    /**
     * Inicializa las variables globales, pensado en inicializar nada más arrancar la APK
     */
    public static void initGlobals()
    {
        _Token = new SecurityToken("");
        _Entity = null;
        _EntityWork = null;
        _App = null;
        _Credentials = null;
    }

    /**
     * Borra las variables globales, pensado para llamar al salir de la APK
     */
    public static void deleteGlobals()
    {
        _App = null;
        _Config = null;
        _Context = null;
        _Credentials = null;
        _Entities = null;
        _Entity = null;
        _EntityWork = null;
        _Services = null;
        _Token = null;
    }

    /**
     * Obtiene la url del login html5
     * @return string con la url
     */
    public static String getLoginUrl()
    {
        String result = "file://" + Path.getAppDir().concat(_LoginUrlPath);
        return result.toLowerCase();
    }

    /**
     * Obtiene la url donde se cargará el menu html
     * @return string con la url
     */
    public static String getAppListUrl()
    {
        String result =  "file://" + Path.getAppDir().concat(_ApplistUrlPath);
        return result.toLowerCase();
    }

    public static void setUiVersion(int version)
    {
        if (version != 2)
        {
            String replacement = String.format(Locale.ENGLISH, "v%d", version);
            _LoginUrlPath      = _LoginUrlPath.replace("v2", replacement);
            _ApplistUrlPath    = _ApplistUrlPath.replace("v2", replacement);
        }
    }

    /**
     * Devuelve true si la excepción podría estar indicando que el token es incorrecto
     *
     * @param exception
     *            Excepción generada
     * @return True si debería estar el token borrado y lanzar nueva sincronización, False en otro caso
     */
    public static boolean checkTokenFailed(SoapException exception)
    {
        return exception.getFault().getFaultString().contains("token");
    }

    /**
     * Carga las configuraciones
     *
     * @param context
     *            Contexto de la actividad
     * @throws IOException
     */
    public static void loadConfig(Context context) throws IOException
    {
        _Config = new Configuration();

        File file = context.getFileStreamPath("config.xml");

        if (file.exists() && file.length() > 0)
        {
            try (FileInputStream input = context.openFileInput("config.xml"))
            {
                _Config.loadData(input);
            }
        }
        else
        {
            try (InputStream input = context.getResources().getAssets().open("config.xml"))
            {
                _Config.loadData(input);
            }
            saveConfig(context);
        }

        changeServiceUrl(_Config.getURLServices());

        _Config.setUrls(removeDuplicatedUrls(_Config.getUrls()));
    }

    /**
     * Dependiendo de la configuración cargará el idioma por defecto o el seleccionado en la configuración
     */
    public static void loadLanguages()
    {
        if (_Config != null)
        {
            LanguageManager.loadLanguages(_Config.getConfigLanguage());
        }
        else
        {
            LanguageManager.loadLanguages();
        }
    }

    /**
     * Guarda los datos de configuración
     *
     * @param context
     *            Contexto de la actividad
     */
    public static void saveConfig(Context context)
    {
        Path.getDataDir();

        Serializer serializer = new Serializer();
        _Config.serialize(serializer, true);

        try (FileOutputStream fos = context.openFileOutput("config.xml", Context.MODE_PRIVATE))
        {
            String xml = serializer.toXML();
            fos.write(xml.getBytes());
        }
        catch (IOException e)
        {
            AMPLogManager.warn(Global.getStackTraceLog("Guardado del fichero de configuración", e));
            e.printStackTrace();
        }

    }

    /**
     * Cambia los parámetros de los servicios web
     *
     * @param services
     *            Array de ServiceInfo con cada dirección y puerto
     */
    public static synchronized void changeServices(ArrayList<ServiceInfo> services)
    {
        if (services != null)
        {
            ServiceInfo firstService = null;

            if (_Services.size() > 0)
                firstService = _Services.get(0);

            _Services.clear();

            if (firstService != null)
                _Services.add(firstService);

            for (ServiceInfo service : services)
            {
                _Services.add(service);
            }

            ApplicationStateManager.saveServices(_Context);
        }
    }

    /**
     * Cambia en el listado de servicios la url de los servicios de AMPlus antes de obtener la lista en la entidad
     *
     * @param url
     *            Url de los servicios de aplusplus
     */
    public static void changeServiceUrl(String url)
    {
        if (_Services == null){
            _Services = new ArrayList<>();
        }
        _Services.clear();
        _Services.add(new ServiceInfo(url, "http://ws.example/URLs", "IwsURL", "wsURLs", ""));
    }

    /**
     * Borra todos los datos de un cliente
     */
    public static void deleteClientData(String client)
    {
        String pathClient = Path.getDataDir();

        if (client != null && client.length() > 0)
        {
            pathClient = pathClient.concat(client.toLowerCase());
            FilesUtil.deleteDirectory(pathClient);
        }
    }

    /**
     * Borra el contenido de las tablas de la base de datos.
     *
     * Excepción son las entidades estáticas, que sólo se eliminan con un logeo nuevo
     * @param isLogin Indica si debe borrar todas las entidades o no
     */
    public static void cleanDatabase(boolean isLogin)
    {
        DatabaseManager dbHelper = getDatabaseManager();
        dbHelper.deleteLastSynchroDate(isLogin ? new String[] {} : _StaticEntities);
        dbHelper.deleteDeviceInfo();
        dbHelper.deleteMessages();
        dbHelper.deleteAllUsers();
        dbHelper.deletePositionInfo();
        dbHelper.deleteTrackingInfo();
        dbHelper.deleteVehicles();
        dbHelper.deleteVehicleStates();
        dbHelper.deleteResourcesList();
        dbHelper.deleteAlarmLogs();
        dbHelper.deleteVehicleAlarms();
        dbHelper.deleteMessageCategories();
        dbHelper.deleteTemplates();
        dbHelper.deleteTasks();
        dbHelper.deleteAttachments();
        dbHelper.deleteElements();
        dbHelper.deleteGroupElements();
        dbHelper.deleteTemplateTask();
        dbHelper.dropEntities(isLogin ? new String[] {} : _StaticEntities);
        dbHelper.dropCustomTables();

        // Compacta la base de datos por completo
        dbHelper.executeSelect("vacuum;");
    }

    /**
     * Elimina las entidades de base de datos
     * @param isLogin Indica si debe borrar todas las entidades o no
     */
    public static void cleanEntitiesFromDatabase(boolean isLogin)
    {
        DatabaseManager dbHelper = getDatabaseManager();
        dbHelper.deleteLastSynchroDate(isLogin ? new String[] {} : _StaticEntities,
                InternalConnector.LastSynchroType.ENTITY);
        dbHelper.dropEntities(isLogin ? new String[] {} : _StaticEntities);
    }

    /**
     * Obtiene un DatabaseManager desde el contexto indicado si no existe uno
     * @param context
     *            Contexto de la actividad
     * @return DatabaseManager con el acceso a la base de datos
     */
    public static DatabaseManager getDatabaseManager(Context context)
    {
        if (DBMGR == null)
        {
            FilesUtil.createDirectory(Path.getDataBaseDir(context), false);

            if (DB_ENCRYPTED)
            {
                DBMGR = new DatabaseManager(Path.getDataBasePath(context), _DeviceId);
            }
            else
            {
                DBMGR = new DatabaseManager(Path.getDataBasePath(context), "", _DeviceId);
            }
        }

        return DBMGR;
    }

    /**
     * Obtiene un DatabaseManager desde el contexto global
     * @return DatabaseManager con el acceso a la base de datos
     */
    public static DatabaseManager getDatabaseManager()
    {
        return getDatabaseManager(_Context);
    }

    /**
     * Obtiene un gestor de Webservices
     * @return WebServiceManager con el acceso a los webservices
     */
    public static WebServiceManager getWebServiceManager()
    {
        if (WSMGR == null)
        {
            WSMGR = new WebServiceManager();
        }

        WSMGR.setServices(_Services);

        return WSMGR;
    }

    /**
     * Carga las entidades desde disco
     */
    public static void loadEntitiesFromDisk()
    {
        if (_Credentials != null && _Credentials.getClient() != null)
        {
            _Entities = FilesManager.getEntitiesFromDisk(Path.getDataDir() + _Credentials.getClient());
        }
    }

    /**
     * Añade la entidad al listado si no existe ya otra con el mismo nombre
     * @param entity
     *            Entidad a añadir
     */
    public static void setEntity(EntityVersion entity)
    {
        boolean found = false;
        if (_Entities.size() > 0)
        {
            for (EntityVersion entityVersion : _Entities)
            {
                if (entityVersion.getName().equals(entity.getName()))
                {
                    found = true;
                    break;
                }
            }
        }

        if (!found)
            _Entities.add(entity);
    }

    /**
     * Obtiene la carpeta del cliente
     * @return String con la ruta de la carpeta
     */
    public static String getClientDir()
    {
        String dataDir = null;
        String client = null;

        if (!TextUtils.isEmpty(_DefaultClient))
        {
            client = _DefaultClient;
        }
        else if (_Credentials != null && _Credentials.getClient() != null)
        {
            client = _Credentials.getClient();
        }
        else
        {
            DatabaseManager manager = getDatabaseManager();

            try
            {
                Credentials credentials = manager.getCredentials();
                if (credentials != null && credentials.getClient() != null)
                    client = credentials.getClient();
            }
            catch (Exception exception)
            {
            }
        }

        if (client != null)
        {
            dataDir = Path.getDataDir() + client.toLowerCase() + "/";
        }
        else
        {
            dataDir = Path.getDataDir();
        }

        return dataDir;
    }

    /**
     * Elimina la carpeta temporal de la aplicación
     */
    public static void deleteTemporaryDir()
    {
        String pathTemp = Path.getTemporaryDir();

        FilesUtil.deleteDirectory(pathTemp);
    }

    /**
     * Obtiene el texto del stacktrace suministrado para guardar en un archivo de texto
     * @param exception
     *            Exception lanzada
     * @return String con el stacktrace
     */
    public static String getStackTrace(Exception exception)
    {
        StringWriter error = new StringWriter();
        PrintWriter printWriter = new PrintWriter(error);
        exception.printStackTrace(printWriter);
        String message = error.toString();
        try
        {
            error.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        printWriter.close();

        return message;
    }

    /**
     * Obtiene el mensaje seguido del stacktrace suministrado para guardar en un archivo de texto
     * @param strLog
     *            String con el mensaje que se quiere mostrar
     * @param exception
     *            Exception lanzada
     * @return String con el mensaje y el stacktrace
     */
    public static String getStackTraceLog(String strLog, Exception exception)
    {
        return strLog + "\r\n" + Global.getStackTrace(exception);
    }

    /**
     * Realiza la encriptación SHA256 del password suministrado
     * @param password Contraseña que se quiere encriptar
     * @return El String con la contraseña cifrada
     */
    public static String getSHA256(String password)
    {
        String result = CryptoProviderFactory.getCryptographer(Cryptographer.EncryptType.SHA256).encrypt(password);
        return result;
    }

    /**
     * Obtiene la actividad principal
     * @param appContext Contexto desde donde obtendremos la clase
     * @return Clase principal o nulo en caso de que no se encuentre
     */
    public static Class getMainActivityClass(Context appContext)
    {
        try
        {
            return Class.forName(appContext.getPackageName() + ".MainActivity");
        }
        catch (ClassNotFoundException e)
        {
        }

        return null;
    }

    public static PackageInfo getPackageInfo(Context context)
    {
        PackageInfo package_info = null;
        try
        {
            package_info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

        }
        catch (PackageManager.NameNotFoundException e1)
        {
            AMPLogManager.warn(e1.getLocalizedMessage());
            e1.printStackTrace();
        }

        return package_info;
    }

    /**
     * Obtiene el nombre de la versión de la aplicación
     */
    public static String getApplicationVersionName(Context context)
    {
        String version = "";
        PackageInfo packageInfo = Global.getPackageInfo(context);
        if (packageInfo != null)
        {
            version = packageInfo.versionName;
        }

        return version;
    }

    public static int getAppVersionCode(Context context)
    {
        int code = 0;
        PackageInfo packageInfo = Global.getPackageInfo(context);

        if (packageInfo != null)
        {
            code = packageInfo.versionCode;
        }

        return code;
    }

    /**
     * Obtiene el nombre del paquete de la aplicación
     */
    public static String getPackageName(Context context)
    {
        String result = "";
        PackageInfo packageInfo = Global.getPackageInfo(context);
        if (packageInfo != null)
        {
            result = packageInfo.packageName;
        }

        return result;
    }

    /**
     * Obtiene el usuario actualmente logeado
     */
    public static UserContract getCurrentUser()
    {
        DatabaseManager dbm = Global.getDatabaseManager();
        UserContract user = null;
        if (Global._Credentials != null && Global._Credentials.getLogin() != null)
        {
            user = dbm.getUser(Global._Credentials.getLogin());
        }

        return user;
    }

    /**
     * Indica si el proceso de la applicación esta corriendo
     *
     * @param context
     *            Contexto de esta applicación
     *
     * @return True si el proceso está corriendo o False en otro caso
     */
    public static boolean checkIfProcessIsRunning(Context context)
    {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> pids = manager.getRunningAppProcesses();
        String processName = context.getApplicationInfo().processName;

        for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : pids)
        {
            if (runningAppProcessInfo.processName.equals(processName))
                return true;
        }

        return false;
    }

    /**
     * Elimina las urls key duplicadas
     *
     * @param urls
     *            ArrayList con las urls
     *
     * @return ArrayList con las urls sin repetidas
     */
    private static ArrayList<UrlConfig> removeDuplicatedUrls(ArrayList<UrlConfig> urls)
    {
        ArrayList<UrlConfig> urlsWithoutDuplicated = new ArrayList<>();

        if (urls != null && urls.size() > 0)
        {
            List<String> keys = new ArrayList<>();

            for (UrlConfig urlConfig : urls)
            {
                if (!keys.contains(urlConfig.getName()))
                {
                    keys.add(urlConfig.getName());
                    urlsWithoutDuplicated.add(urlConfig);
                }
            }
        }

        return urlsWithoutDuplicated;
    }

    /**
     * Compara dos versiones de app, devolviendo verdadero si la primera es mayor o igual que la que se pasa como "other"
     * @param version Versión primera
     * @param other Otra versión
     * @return true Si la primera versión es mayor o igual que "other", false en otro caso
     */
    public static boolean isNewerVersionOrEqual(String version, String other) {

        if (version.equals(other)) return true;

        String[] vals1 = version.split("\\.");
        String[] vals2 = other.split("\\.");
        int size1 = vals1.length;
        int size2 = vals2.length;
        int i = 0;

        // Hace que los arrays sean del mismo tamaño rellenando con nulos,
        // que se tratan como ceros.
        if(size1 > size2)
        {
            vals2 = Arrays.copyOf(vals2, size1);
        }
        else if(size1 < size2)
        {
            vals1 = Arrays.copyOf(vals1, size2);
        }

        for (i = 0; i < size1 || i < size2; i++) {

            String v1 = vals1[i] == null ? "0" : vals1[i];
            String v2 = vals2[i] == null ? "0" : vals2[i];

            int num1 = Integer.parseInt(v1);
            int num2 = Integer.parseInt(v2);

            // versión actual mayor que versión a comparar
            if (num1 > num2) return true;
            // versión actual menor que versión a comparar
            if (num1 < num2) return false;
        }

        return true;
    }

    /**
     * Ejecuta javascript desde otro componente
     * @param context
     *            Contexto de la llamada
     * @param javascript
     *            String con el código javascript que se quere ejecutar
     */
    public static void executeJs(Context context, String javascript)
    {
        Intent intent = new Intent("com.obrovio.action.EXECUTE_JS");
        intent.putExtra("javascript", javascript);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Carga en memoria una versión de APP
     * @param appVersion
     *            Objeto con la versión del app cargada
     */
    public static void loadApplication(final Context context, ApplicationVersion appVersion)
    {
        Global._App = appVersion;
        Global._Entity = appVersion.getSchemaVersion().getDefinitionSchema().getPrincipal().getEntity();
        Global._EntityWork = appVersion.getSchemaVersion().getDefinitionSchema().getPrincipal();

        // Guarda el objeto App, el Entity y el EntityWork
        Thread save = new Thread(new Runnable() {
            @Override
            public void run() {
                ApplicationStateManager.saveApp(context);
                ApplicationStateManager.saveEntity(context);
                ApplicationStateManager.saveEntityWork(context);
            }
        });

        save.start();

        // Guarda la última app que se visita
        Global._Profile.setCurrentApp(appVersion.getIdApplication().getString());

        try
        {
            FilesManager.saveProfile(Global._Profile);
        }
        catch (IOException e)
        {
            AMPLogManager.warn(getStackTraceLog("saveProfile", e));
        }
    }

    /**
     * Elimina de memoria la versión de app cargada
     */
    public static void unloadApplication()
    {
        Global._App = null;
        Global._Entity = null;
        Global._EntityWork = null;
    }

    /**
     * Carga la app indicada en la url si no hay una versión cargada del mismo id
     * @param context
     *            Contexto de la llamada
     * @param strUrl
     *            Url de la que se lee el id de la APP
     */
    public static void checkAppUrl(Context context, String strUrl)
    {
        Pattern r = Pattern.compile("file://" + getClientDir().toLowerCase() + "(\\d*)/");
        Matcher m = r.matcher(strUrl);
        if (m.find() && m.groupCount() == 1)
        {
            String strCurrentAppId = m.group(1);

            try
            {
                long currentAppId = Long.parseLong(strCurrentAppId);
                if (Global._App == null || Global._App.getIdApplication().getLong() != currentAppId)
                {
                    ApplicationVersion card = ApplicationManager.loadAppFromDisk(currentAppId);
                    Global.loadApplication(context, card);
                }

            }
            catch (NumberFormatException e)
            {
            }
        }
    }

    /**
     * Compara el code del idioma para refrescar los recursos si se ha cambiado el lenguaje
     * @param context
     *            Contexto de la llamada
     */
    public static void checkLanguage(Context context)
    {
        String currentLanguageCode = Locale.getDefault().getLanguage();
        String lastLanguageCode = PreferencesManager.getStringPreference(context, "languageCode", "");

        if (!currentLanguageCode.equals(lastLanguageCode))
        {
            LastSynchroDateManager.deleteLastSynchroDateForApplications();
        }

        PreferencesManager.putStringPreference(context, "languageCode", currentLanguageCode);
    }

    /**
     * Cambia el locale dependiendo de lo seleccionado
     * @param context
     *            Contexto de la actividad
     */
    public static void configureLocale(Context context)
    {
        if (_Config != null && _Config.getConfigLanguage().equals("-1"))
        {
            LanguageManager.setLocale(context, Locale.getDefault().getLanguage());
        }
        else
        {
            LanguageManager.setLocale(context, LanguageManager.getLang());
        }
    }

    /**
     * Registra el mensaje con el resultado de la petición del permiso
     * @param permissions Tipos de permisos solicitados
     * @param grantResults Resultados indicados por el usuario (aceptar o denegar)
     */
    public static void logPermission(String[] permissions, int[] grantResults)
    {
        for (int i = 0; i < permissions.length; i++)
        {
            AMPLogManager.info(String.format("Respuesta de permiso - %s - %b", permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED));
        }
    }

    /**
     * Indica si un servicio está corriendo
     *
     * @param context
     *            Contexto de la actividad
     * @param serviceClass
     *            Clase del servicio
     * @return True si el servicio está ejecutándose en el sistema
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass)
    {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        {
            if (serviceClass.getName().equals(service.service.getClassName()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Indica si la librería de Google Play Services está disponible
     *
     * @return True si la librería está disponible
     */
    public static boolean isGoogleApiAvailable(Context context)
    {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    public static void setActivityPaused(boolean activityPaused) {
        Global.mActivityPaused = activityPaused;
    }

    public static boolean isActivityPaused() {
        return mActivityPaused;
    }

}
