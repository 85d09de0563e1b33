/*
 * Static helpers for the app's on-disk data: XML persistence of serializable objects, encrypted
 * text files, entity folders, export and import of the SQLite database, the profile script, a
 * temporary copy and zip archives. Objects are written as XML with namespace prefixes removed, and
 * they are read back by filling an instance the caller supplies. Paths come from Path and most
 * writes go through FilesUtil. The only shared state is a static directory filter. Import reads
 * the database file that export places on external storage, and it removes that external directory
 * after a successful copy.
 */
package com.obrovio.core.managers;

import android.content.Context;

import com.obrovio.core.data.html.JSProfile;
import com.obrovio.core.globals.Path;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.core.util.cryptographer.Cryptographer;
import com.obrovio.data.services.entities.EntityVersion;
import com.obrovio.utils.IOUtil;
import com.obrovio.utils.Regex;
import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.JsonHelper;
import com.obrovio.utils.serializer.Serializer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.sqlite.database.sqlite.SQLiteDatabase;
import org.sqlite.database.sqlite.SQLiteException;

public class FilesManager {

    /**
     * Accepts only directories, so getEntitiesPathList looks for each entity as a subfolder of the
     * entity root.
     */
    static FileFilter mDirFilter = new FileFilter() {
        @Override
        public boolean accept(File file) {
            return file.isDirectory();
        }
    };

    /**
     * Writes only when createDirectory reports success; otherwise it returns without writing and
     * without an exception. The folder and the name are joined by plain concatenation, so the
     * folder must end with a separator, e.g. "/data/ent/" + "a.xml".
     */
    public static void saveObjectToFile (String sFileFullPath, String sFileName, ISerializable sobjSerializable) throws IOException {

        if (FilesUtil.createDirectory(sFileFullPath, false, true)){
            String sFullPath = sFileFullPath.concat(sFileName);
            saveObjectToFile(sFullPath, sobjSerializable);
        }

    }

    public static void saveObjectToFile (File objFileDestination, ISerializable sobjSerializable) throws IOException {

        Serializer serializer = new Serializer();
        // The object writes its properties into the serializer first; the XML text is produced
        // only afterwards, by toXML.
        sobjSerializable.serialize(serializer, true);
        String sFileData = serializer.toXML();
        // Namespace prefixes are removed before saving, so the file holds unprefixed tags, in the
        // form loadObjectFromStream reads back.
        sFileData = clearNamespaces(sFileData);

        FilesUtil.saveTextFile(objFileDestination, sFileData);

    }

    public static void saveObjectToFile (String sFileFullPath, ISerializable sobjSerializable) throws IOException {
        File fileDestination = new File(sFileFullPath);
        saveObjectToFile(fileDestination, sobjSerializable);
    }

    /**
     * Fills the given instance in place. With a null instance or a missing file it does nothing
     * and leaves the instance as it was.
     */
    public static void loadObjectFromFile (String sFilePath, ISerializable sobjSerializable) throws IOException {
        if (sobjSerializable != null) {
            File objFile = new File(sFilePath);
            if (objFile.exists()) {
                InputStream inputStream = new FileInputStream(objFile);

                try {
                    loadObjectFromStream(inputStream, sobjSerializable);
                } finally {
                    // The stream is closed here because loadObjectFromStream leaves closing to its
                    // caller.
                    inputStream.close();
                }
            }
        }
    }

    /**
     * Parses the whole XML into a property list, hands that list to the object and then releases
     * the serializer's data. The caller keeps ownership of the stream.
     */
    public static void loadObjectFromStream (InputStream isInputStream, ISerializable sobjSerializable) throws FileNotFoundException {

        Serializer serializer = new Serializer();
        serializer.fromXML(isInputStream);
        sobjSerializable.deserialize(serializer.getPropertyList());
        serializer.releaseData();
    }

    /**
     * Encrypts the given text with the chosen type and passphrase and saves the result as a text
     * file. If the directory cannot be created, nothing is written. The path and name are joined
     * directly, as in saveObjectToFile.
     */
    public static void saveFileEncrypt(String sPassphrase, String sFileFullPath, String sFileName, Cryptographer.EncryptType nEncryptType, String sTextEncrypted) throws IOException {
        File fileDestination = new File(sFileFullPath.concat(sFileName));

        if (FilesUtil.createDirectory(sFileFullPath, false, true)){
            Cryptographer cryptographer = new Cryptographer();
            String sTextEncrypted2 = cryptographer.encrypt(nEncryptType, sPassphrase, sTextEncrypted);
            FilesUtil.saveTextFile(fileDestination, sTextEncrypted2);
        }
    }

    /**
     * Reads the whole stream as one string and decrypts it. The decrypt call takes the content
     * before the passphrase, the reverse of the argument order used for encrypt.
     */
    public static String getFileDecrypt(InputStream inputStreamFile, Cryptographer.EncryptType nEncryptType, String sPassphrase) throws IOException {
        String sFileContent = IOUtil.streamToString(inputStreamFile);
        Cryptographer cryptographer = new Cryptographer();
        return cryptographer.decrypt(nEncryptType, sFileContent, sPassphrase);
    }

    /**
     * This overload and the path overload below each open a new FileInputStream and delegate to
     * the stream version.
     */
    public static String getFileDecrypt(File fileEncrypted, Cryptographer.EncryptType nEncryptType, String sPassphrase) throws IOException {
        InputStream inputStreamFile = new FileInputStream(fileEncrypted);
        return getFileDecrypt(inputStreamFile, nEncryptType, sPassphrase);

    }

    public static String getFileDecrypt(String sFileFullPathEncrypted, Cryptographer.EncryptType nEncryptType, String sPassphrase) throws IOException {
        InputStream inputStreamFile = getFileStream(sFileFullPathEncrypted);
        return getFileDecrypt(inputStreamFile, nEncryptType, sPassphrase);

    }

    /**
     * Throws FileNotFoundException when the path does not exist or cannot be opened. The returned
     * stream belongs to the caller.
     */
    public static InputStream getFileStream (String sFileFullPathEncrypted) throws IOException {
        InputStream inputStreamFile;
        File objFile = new File(sFileFullPathEncrypted);
        inputStreamFile = new FileInputStream(objFile);
        return inputStreamFile;
    }

    /**
     * obtiene las entidades almacenadas en disco.
     * @param sEntityPath - ruta absoluta donde se encuentran las entidades.
     * @return lista de entidades sin nombres repetidos, o null si no hay ninguna.
     */
    public static ArrayList<EntityVersion> getEntitiesFromDisk (String sEntityPath){
        // An empty array, never null, comes back when the root is missing or has no entity
        // subfolders, so the length check is the only guard needed.
        String[] sEntityPathList = getEntitiesPathList(sEntityPath);
        ArrayList<EntityVersion> objEntityVersionList = null;
        if (sEntityPathList.length > 0){
            objEntityVersionList = new ArrayList<EntityVersion>();
            EntityVersion objEntityVersion;
            InputStream isXml;
            ArrayList<String> sEntityList = new ArrayList<String>();

            // One serializer is reused for every file; clearData before each parse keeps
            // properties of the previous entity out of the next one.
            Serializer serializer = new Serializer();

            for (String sEntityXmlPath:sEntityPathList) {
                try {
                    isXml = getFileStream(sEntityXmlPath);
                    try {
                        objEntityVersion = new EntityVersion();

                        serializer.clearData();
                        serializer.fromXML(isXml);
                        objEntityVersion.deserialize(serializer.getPropertyList());
                    } finally {
                        isXml.close();
                    }


                    // Entities are keyed by name: the first file read for a name is kept and later
                    // duplicates are dropped. File.listFiles gives no order guarantee, so which
                    // duplicate wins is not fixed.
                    if (!sEntityList.contains(objEntityVersion.getName())){
                        sEntityList.add(objEntityVersion.getName());
                        objEntityVersionList.add(objEntityVersion);
                    }

                } catch (IOException e) {
                    // A file that fails to open or read is logged and skipped, so one bad entity
                    // does not stop the rest.
                    AMPLogManager.warn(e.getLocalizedMessage());
                    e.printStackTrace();
                }
            }
        }

        // Null when no entity.xml was found at all; an empty list only when every found file
        // failed with an IOException.
        return objEntityVersionList;
    }

    /**
     * Copies the app database file to the external export path, creating the export directory
     * first if it is missing, and returns the result of the copy.
     */
    public static boolean exportDatabase(Context mContext) throws IOException {

        String sDataBasePath = Path.getDataBasePath(mContext);
        String sExportDirectory = Path.getExternalDataBaseDir();

        if (!FilesUtil.exists(sExportDirectory)){
            FilesUtil.createDirectory(sExportDirectory, true);
        }

        String sExternalDataBasePath = Path.getExternalDataBasePath();

        return FilesUtil.copyFile(sDataBasePath, sExternalDataBasePath);
    }

    public static boolean importDatabase(Context context) throws IOException {

        String sOriginPath = Path.getExternalDataBasePath();

        try{
            // Opening the external file read-only serves as a validity check: a file SQLite cannot
            // open raises SQLiteException, and the import returns false without touching the app
            // database.
            SQLiteDatabase objDbOrigin = SQLiteDatabase.openDatabase(sOriginPath, null, SQLiteDatabase.OPEN_READONLY);
            // Closed at once because it was opened only for the check; the copy works on the raw
            // file.
            objDbOrigin.close();

            String sDestinationPath = Path.getDataBasePath(context);
            // When the copy fails the method falls through to false and the external directory is
            // kept.
            boolean bDBCopied = FilesUtil.copyFile(sOriginPath, sDestinationPath);
            if (bDBCopied){
                //si no se borra se queda con la misma base de datos porque no la refresca.
                deleteExternalDatabaseDir();
                return true;
            }

        }catch (SQLiteException e){
            // La base de datos externa no es válida; no se importa.
        }

        return false;
    }

    public static void deleteExternalDatabaseDir (){
        FilesUtil.deleteDirectory(Path.getExternalDataBaseDir());
    }

    private static String clearNamespaces(String xmlData) {
        // Drops prefixes from tag names, e.g. "<ns:item>" becomes "<item>" and "</ns:item>"
        // becomes "</item>". The second pattern is needed because "/" is not a word character, so
        // the first pattern never matches a closing tag.
        xmlData =  xmlData.replaceAll("<\\w*:", "<").replaceAll("</\\w*:", "</");
        return xmlData;
    }

    /**
     * Collects the entity.xml path of each direct subfolder of sEntityPath. Subfolders without
     * that file are left out, and deeper folders are not searched.
     */
    private static String[] getEntitiesPathList (String sEntityPath){
        String[] sEntityPathList;
        File objFile = new File(sEntityPath);
        if (objFile.exists()){
            File[] objDirectoryArray = objFile.listFiles(mDirFilter);
            // listFiles returns null when the path cannot be listed as a directory, and that case
            // is handled like an empty folder.
            if (objDirectoryArray != null && objDirectoryArray.length > 0){
                ArrayList<String> sTmpList = new ArrayList<>();
                String sStr;
                for(File objEntityFile:objDirectoryArray){
                    sStr = getEntityFileFromPath(objEntityFile.getAbsolutePath());
                    if (sStr.length() > 0){
                        sTmpList.add(sStr);
                    }
                }

                sEntityPathList = new String[sTmpList.size()];
                sTmpList.toArray(sEntityPathList);

            } else{
                sEntityPathList = new String[0];
            }
        }else{
            sEntityPathList = new String[0];
        }

        return sEntityPathList;
    }

    private static String getEntityFileFromPath(String sPath){
        File objFile = new File(sPath + "/" + "entity.xml");
        // An empty string marks a folder without entity.xml; the caller filters on its length.
        return objFile.exists() ? objFile.getPath() : "";
    }

    /**
     * Always returns a profile. The default built below is returned when the file is missing,
     * holds no matching block, or any step throws.
     */
    public static JSProfile loadProfile (){
        String sProfile = "";
        InputStream inputStream;
        InputStreamReader inputStreamReader;
        JSProfile objProfile = new JSProfile("", new String[0], "es_ES", "mobile", "body", "", 2);

        try{
            if (FilesUtil.exists(Path.getProfilePath())){
                inputStream = new FileInputStream(Path.getProfilePath());
                inputStreamReader = new InputStreamReader(inputStream);

                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString;
                StringBuilder stringBuilder = new StringBuilder();
                // Lines are joined without separators, so the JSON must not depend on line breaks.
                while ((receiveString = bufferedReader.readLine()) != null){
                    stringBuilder.append(receiveString);
                }

                bufferedReader.close();
                inputStreamReader.close();
                inputStream.close();

                // saveProfile writes the file as "var profile = {...};", and this pattern extracts
                // the first brace-delimited block. Its character class contains no braces, so JSON
                // with nested objects does not match and the default profile is kept.
                ArrayList<String> matches = Regex.getMatches("\\{[\\n|\\w|\\:|\\\"\"|\\s|\\,|\\[|\\'|\\]|\\#]*\\}", stringBuilder.toString());
                if (matches.size() > 0){
                    sProfile = matches.get(0);
                    objProfile = JsonHelper.fromJson(sProfile, JSProfile.class);
                    // The platform is set to 2 after loading, whatever the file holds, which is
                    // the same value as the default profile's last argument.
                    objProfile.setPlatform(2);
                }

            }
        } catch (Exception e){
            AMPLogManager.warn(e.getMessage());
        }

        return objProfile;
    }

    public static void saveProfile(JSProfile objProfile) throws IOException {
        // Writes the JSON as a JavaScript variable assignment and replaces the profile file.
        // loadProfile pulls the object back out with its regex.
        String sProfile = "var profile = " + JsonHelper.toJson(objProfile) + ";";

        FilesUtil.saveTextFile(Path.getProfilePath(), sProfile);
    }

    /**
     * Copies the file into the temporary directory under its own name and returns the new path.
     * The directory is concatenated with the name, so the directory path must end with a
     * separator.
     */
    public static String copyFileToTemp (String sOriginFile) throws FileNotFoundException, IOException {
        String sTempFolderPath = Path.getTemporaryDir();

        if (!FilesUtil.exists(sTempFolderPath)){
            FilesUtil.createDirectory(sTempFolderPath, false);
        }

        File objOriginFile = new File(sOriginFile);
        sTempFolderPath = sTempFolderPath + objOriginFile.getName();
        InputStream objInputStream = new FileInputStream(objOriginFile);
        try {
            FilesUtil.saveFile(sTempFolderPath, objInputStream);
        } finally {
            objInputStream.close();
        }

        return sTempFolderPath;
    }

    /**
     * Extracts each file entry of the archive under target. Directory entries are skipped because
     * each file's parent folders are created as needed.
     */
    public static void decompress(File target, File archive) throws IOException {

        ZipFile zipFile = new ZipFile(archive);
        try {
        // The trailing separator matters: without it, a sibling such as "/data/outx" would pass a
        // prefix test against "/data/out".
        String sTargetCanonicalPath = target.getCanonicalPath() + File.separator;

        for(Enumeration<?> e = zipFile.entries(); e.hasMoreElements();){

            ZipEntry entryIn = (ZipEntry) e.nextElement();

            //reemplazar barra invetida \ por diagonal /, basándose en el contenido del archivo comprimido.
            String sNameEntry = entryIn.getName();
            // Backslashes are turned into "/" so that entries stored with Windows-style separators
            // map to subfolders.
            sNameEntry = sNameEntry.replace("\\","/");


            // si el nombre sugiere que es una carpeta entonces se omite el proceso.
            if (!sNameEntry.endsWith("/")){
                InputStream inputStream = zipFile.getInputStream(entryIn);
                File fileOut = new File(target, sNameEntry);

                // no se permite escribir fuera de la carpeta destino.
                if (!fileOut.getCanonicalPath().startsWith(sTargetCanonicalPath)) {
                    // Example: target "/data/out" with entry "../x/a.txt" resolves to
                    // "/data/x/a.txt", fails the prefix test and stops extraction. Files already
                    // extracted before this entry stay on disk.
                    throw new IOException("Entrada fuera de la carpeta destino: " + sNameEntry);
                }

                //revisar si la carpeta no existe y crearla.
                if (!fileOut.getParentFile().exists())
                    fileOut.getParentFile().mkdirs();


                FilesUtil.saveFile(fileOut, inputStream);
            }


        }
        } finally {
            // Closing the ZipFile also closes the entry streams obtained from it.
            zipFile.close();
        }
    }

    /**
     * Convierte un conjunto de archivos en un archivo comprimido.
     * @param arrFiles Conjunto de archivos a comprimir.
     * @param fileDestination Ruta donde es almacenado el archivo comprimido.
     * @throws IOException
     */
    public static void compress( File arrFiles[], File fileDestination) throws IOException {

        // Each file is stored under its bare name, so the archive is flat; two inputs with the
        // same name make putNextEntry throw a ZipException for the duplicate entry.
        FileOutputStream Fout = new FileOutputStream(fileDestination);
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(Fout));
        try {
        byte data[] = new byte[1024];

        for (int i = 0; i < arrFiles.length; i++) {
            FileInputStream fileInputStream = new FileInputStream(arrFiles[i]);
            BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream, 1024);
            try {

            ZipEntry zipEntry = new ZipEntry(arrFiles[i].getName());
            out.putNextEntry(zipEntry);

            int count;
            // Copies in chunks of up to 1024 bytes; the last read can return fewer, so only count
            // bytes are written.
            while ((count = bufferedInputStream.read(data, 0, 1024)) != -1) {
                out.write(data, 0, count);
            }

            } finally {
            //En caso de existir un error al cerrar alguno lance una excepción.
            bufferedInputStream.close();
            }
        }
        } finally {
        // Closing the zip stream writes the archive's central directory, so the archive is not
        // complete until this runs. It also closes the file stream beneath.
        out.close();
        }
    }

    /**
     *  Comprimir un archivo.
     * @param fileOrigin Ruta con el archivo que se va a comprimir.
     * @param fileDestination Ruta con el archivo comprimido que se va a guardar.
     * @throws IOException Errores de comprensión.
     */
    public static void compress(File fileOrigin, File fileDestination) throws IOException {
        // Wraps the single file in a one-element array and delegates.
        compress(new File[]{fileOrigin}, fileDestination);
    }
}
