/*
 * Uploads locally pending entity records to the backoffice, either on a timer or on demand. run()
 * wakes every configured number of minutes and calls asyncSend(), which starts or re-triggers a
 * single SendDataThread. syncSend() does the same work on the caller's thread, optionally logging
 * in first so that mToken routes every call through the token-bearing web service. A pass either
 * sends rows one at a time (getAndSendData, sendData, sendData2, with optional blobs uploaded
 * separately) or, in smart-synchro mode, sends them as packages staged in a TMP_ table and
 * reconciled with bulk CASE updates. Registered OnSendDataListener objects hear start, stop,
 * per-record and package-progress events.
 */
package com.obrovio.core.threads;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.obrovio.core.data.PackageStatus;
import com.obrovio.core.exceptions.SendDataException;
import com.obrovio.core.exceptions.TokenException;
import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;
import com.obrovio.core.globals.SoapExceptionHelper;
import com.obrovio.core.managers.AMPLogManager;
import com.obrovio.core.managers.AppSettingsManager;
import com.obrovio.core.managers.ApplicationManager;
import com.obrovio.core.managers.DatabaseManager;
import com.obrovio.core.managers.EntityManager;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.managers.NetworkManager;
import com.obrovio.core.managers.PackageSenderManager;
import com.obrovio.core.managers.ServiceManager;
import com.obrovio.core.managers.WebServiceManager;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.core.util.blobs.BlobManager;
import com.obrovio.core.util.blobs.DataBlob;
import com.obrovio.data.services.applications.ApplicationVersion;
import com.obrovio.data.services.entities.Entity;
import com.obrovio.data.services.entities.EntityColumn;
import com.obrovio.data.services.entities.EntityData;
import com.obrovio.data.services.entities.EntityRow;
import com.obrovio.data.services.entities.EntityVersion;
import com.obrovio.data.services.entities.FieldVersion;
import com.obrovio.data.services.entities.Filter;
import com.obrovio.data.services.entities.FilterGroup;
import com.obrovio.data.services.token.Credentials;
import com.obrovio.data.services.token.SecurityToken;
import com.obrovio.sqliteprovider.connectors.EntitiesConnector;
import com.obrovio.sqliteprovider.connectors.entities.ColumnDefinition;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.webservice.objects.SoapException;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLHandshakeException;

/**
 * The thread itself only schedules passes. The uploading runs either on a SendDataThread started
 * by asyncSend() or on the caller's thread in syncSend(). Both paths share the fields below, and
 * the per-entity send methods and listener dispatchers are synchronized on this instance.
 */
public class SynchroThread extends Thread {

    final String TAG = "SynchroThread";

    /**
     * Multiplier that turns the configured synchronization frequency, read in minutes, into the
     * millisecond sleep used by run().
     */
    final int ONE_MINUTE_MS = 60000;
    final int DEFAULT_SEND_SLEEP = 60000;

    /**
     * Starts at 1 and is overwritten by sendData() from NetworkManager just before
     * getDataToSendByChannel() reads it, so that filter sees the channel current at the moment of
     * sending.
     */
    int mActiveChannel;

    /**
     * Stamped by run() right after asyncSend() returns, which is when the pass has been handed to
     * the background thread, not when the pass finishes.
     */
    long mLastSynchroDate;
    /**
     * Updated only at the end of processEntitiesData() when the network was available, whether or
     * not anything was pending. The per-entity syncSend overload never changes it.
     */
    long mLastOnlineSynchroDate;
    /**
     * Cutoff time for the package path. getAndSendDataByPkg() sets it, and
     * getModifiedOperationIds() reads it to find rows edited after the pass began.
     */
    long mSendDate;
    /**
     * Set to true while SendDataThread.run() is executing and back to false when it ends.
     */
    boolean mFlag;

    Context mContext;

    /**
     * Created lazily by addOnSendDataListener() and reset to null by
     * removeAllOnSendDataListener(), so every dispatcher checks for null first. The copy-on-write
     * list lets a listener be added or removed while another thread is iterating.
     */
    CopyOnWriteArrayList<OnSendDataListener> mListeners;

    /**
     * Non-null only while syncSend() runs with credentials. setDataEntity() and setDataEntityOp()
     * use it to choose the web-service call that carries the token instead of the ServiceManager
     * call.
     */
    SecurityToken mToken;

    /**
     * The background worker used by asyncSend(); null until the first call.
     */
    SendDataThread mSendDataThread;

    /**
     * Copied from the app settings at the start of each processEntitiesData() pass. When false,
     * rows that carry nothing beyond keys and control columns are resolved locally instead of
     * being uploaded.
     */
    boolean mSendEmptyData;

    /**
     * Both synchronization dates start at construction time, so the getters return a real
     * timestamp even before the first pass.
     */
    public SynchroThread(Context context) {
        mFlag = false;
        mActiveChannel = 1;
        mContext = context;
        mLastSynchroDate = System.currentTimeMillis();
        mLastOnlineSynchroDate = System.currentTimeMillis();
        mToken = null;

        mSendDataThread = null;
        mSendEmptyData = false;
        mListeners = null;
    }

    public long getLastSynchroDate() {
        return mLastSynchroDate;
    }

    public long getLastOnlineSynchroDate() {
        return mLastOnlineSynchroDate;
    }

    @Override
    public void run() {
        Log.d(TAG, "Hilo de ciclo de sincronización automática iniciado");
        AMPLogManager.info("Hilo de sincronización automática iniciado");
        long sleep;
        try {
            while (true) {
                Log.d(TAG, "Inicio del ciclo de sincronización automática");
                // The cast makes the product a long, so a large frequency cannot overflow int
                // arithmetic. A frequency of 15 gives a sleep of 15 * 60000 = 900000 ms. The
                // configuration is read again on every cycle, so a changed frequency applies from
                // the next sleep.
                sleep = Global._Config.getSynchronization().getFrequency() * (long) ONE_MINUTE_MS;
                AMPLogManager.info("Ciclo de sincronización automática. Frecuencia: " + sleep);
                // asyncSend() returns at once, so the timer keeps its period regardless of how
                // long the upload takes.
                asyncSend();
                mLastSynchroDate = System.currentTimeMillis();
                Thread.sleep(sleep);
            }
        } catch (InterruptedException e) {
            // Interrupting this thread makes Thread.sleep throw, and that is the only way out of
            // the loop. A SendDataThread that is already running keeps going.
            Log.d(TAG, "Hilo de sincronización automática finalizado");
            AMPLogManager.info("Hilo de ciclo de sincronización automática finalizado");
        }
    }

    /**
     * Keeps at most one background sender per SynchroThread. A live worker is asked to repeat its
     * pass through reExecute() instead of a second worker being started. A finished worker is
     * replaced, because a Java Thread cannot be started twice.
     */
    public void asyncSend() {
        if (mSendDataThread == null) {
            Log.d("AsyncSend", "SendDataThread null. Start");
            mSendDataThread = new SendDataThread();
            mSendDataThread.start();
        } else {
            Log.d("AsyncSend", "SendDataThread not null.");
            if (mSendDataThread.isAlive()) {
                Log.d("AsyncSend", "SendDataThread alive. Re execute");
                mSendDataThread.reExecute();
            } else {
                Log.d("AsyncSend", "SendDataThread not alive. Start");
                mSendDataThread = new SendDataThread();
                mSendDataThread.start();
            }
        }
    }

    /**
     * Runs one full pass on the caller's thread and lets its exceptions propagate. With
     * credentials it logs in first, so every upload in the pass carries the returned token. With
     * null credentials the token-less ServiceManager calls are used. The listener start and stop
     * events bracket the pass just as they do in the background worker.
     */
    public void syncSend(Credentials credentials) throws SendDataException, TokenException, IOException, SoapException {
        if (credentials != null)
            mToken = ServiceManager.doLogin(credentials);
        AMPLogManager.info("Envío síncrono iniciado");
        sendOnStartSend();
        processEntitiesData();
        sendOnStopSend();
        // Clearing the token afterwards makes later background passes go back to the token-less
        // calls.
        mToken = null;
        AMPLogManager.info("Envío síncrono finalizado");
    }

    public void syncSend(Credentials credentials, EntityVersion entity) throws SendDataException, TokenException, IOException, SoapException {
        syncSend(credentials, entity, false);
    }

    /**
     * Sends a single entity without the network check or the global pending count of the full
     * pass. Setting ignoreSmartSynchro to true forces the one-row-at-a-time path even when package
     * sending is enabled. The empty-data setting used is whatever the last full pass loaded into
     * mSendEmptyData.
     */
    public void syncSend(Credentials credentials, EntityVersion entity, boolean ignoreSmartSynchro) throws SendDataException, TokenException, IOException, SoapException {
        if (credentials != null)
            mToken = ServiceManager.doLogin(credentials);
        AMPLogManager.info("Envío síncrono iniciado. Entidad: " + entity.getName());
        sendOnStartSend();
        processEntitiesData(entity, ignoreSmartSynchro);
        sendOnStopSend();
        mToken = null;
        AMPLogManager.info("Envío síncrono finalizado. Entidad: " + entity.getName());
    }

    /**
     * Null listeners are ignored, and a listener already in the list (by equals) is not added
     * again, so each one receives each event once.
     */
    public void addOnSendDataListener(OnSendDataListener onSendData) {
        if (onSendData != null) {
            if (mListeners == null) {
                mListeners = new CopyOnWriteArrayList<OnSendDataListener>();
                mListeners.add(onSendData);
            } else {
                if (!mListeners.contains(onSendData))
                    mListeners.add(onSendData);
            }
        }
    }

    /**
     * Removes the first element equal to the given listener. Unknown or null listeners are
     * ignored.
     */
    public void removeOnSendDataListener(OnSendDataListener onSendData) {
        if (mListeners != null && onSendData != null) {
            int index = mListeners.indexOf(onSendData);
            if (index >= 0)
                mListeners.remove(index);
        }
    }

    /**
     * Dropping the list rather than clearing it is enough, because every dispatcher treats a null
     * list as having no listeners.
     */
    public void removeAllOnSendDataListener() {
        mListeners = null;
    }

    /**
     * Drives a full pass over every entity. It checks the network, loads the empty-data setting
     * and picks package or one-by-one sending. Only if the global pending count is positive does
     * it send each entity in turn. An exception raised while sending one entity ends the loop and
     * reaches the caller.
     */
    private void processEntitiesData() throws SendDataException, TokenException, IOException {
        // Without a network the pass ends here, and mLastOnlineSynchroDate keeps its old value.
        if (!NetworkManager.isNetworkAvailable(mContext)) {
            AMPLogManager.info("Envío - Sin conexión");
            return;
        }

        // Configuración
        mSendEmptyData = AppSettingsManager.getInstance(mContext).getSettings().isSendEmptyData();
        // Package sending is used only when the backoffice version reaches the threshold and the
        // configuration enables smart synchronization. An older backoffice always gets the
        // one-by-one path.
        boolean isSmartSynchro = true;
        if (Global.isNewerVersionOrEqual(Global.BACKOFFICE_VERSION, "1.14.5.16")) {
            if (!Global._Config.isSmartSynchro())
                isSmartSynchro = false;
        } else {
            isSmartSynchro = false;
        }

        // A zero count skips every entity but still falls through to stamp mLastOnlineSynchroDate.
        int pendingData = EntityManager.getDataPendingCount();
        if (pendingData > 0) {
            AMPLogManager.info("Inicio del envío de datos: " + pendingData);
            ArrayList<EntityVersion> entities = EntityManager.getEntities();
            if (entities != null) {
                // One timestamp is taken for the whole pass and handed to every entity, so each
                // entity's count and reads use the same value.
                long deleteDate = System.currentTimeMillis();
                for (EntityVersion ent : entities) {
                    if (isSmartSynchro) {
                        getAndSendDataByPkg(ent, deleteDate);
                    } else {
                        getAndSendData(ent, deleteDate);
                    }
                }
            }
            AMPLogManager.info("Fin del envío de datos");
        }

        // Actualización de la variable de última sincronización online
        mLastOnlineSynchroDate = System.currentTimeMillis();
    }

    private void processEntitiesData(EntityVersion entity) throws SendDataException, TokenException, IOException {
        processEntitiesData(entity, false);
    }

    /**
     * Chooses the send path for a single entity the same way the full pass does, then lets
     * ignoreSmartSynchro override the choice to the one-by-one path.
     */
    private void processEntitiesData(EntityVersion entity, boolean ignoreSmartSynchro) throws SendDataException, TokenException, IOException {
        boolean isSmartSynchro = true;
        if (Global.isNewerVersionOrEqual(Global.BACKOFFICE_VERSION, "1.14.5.16")) {
            if (!Global._Config.isSmartSynchro())
                isSmartSynchro = false;
        } else {
            isSmartSynchro = false;
        }
        if (ignoreSmartSynchro)
            isSmartSynchro = false;

        // A null entity is rejected only after the mode has been chosen, so the exception carries
        // no entity name.
        if (entity == null)
            throw new SendDataException(String.format("La entidad no está definida en el esquema"));
        if (isSmartSynchro)
            getAndSendDataByPkg(entity, System.currentTimeMillis());
        else
            getAndSendData(entity, System.currentTimeMillis());
    }

    /**
     * Sends one entity's pending rows one at a time, reading each row from the database right
     * before sending it. iteries is the read offset among the still-pending rows, and readRecords
     * counts reads, so the loop ends after totalRecords reads even when some rows fail. It is
     * synchronized on this instance, so a background pass and a syncSend() on another thread never
     * interleave inside it.
     */
    private synchronized void getAndSendData(EntityVersion entity, long deleteDate) throws TokenException, IOException {
        if (entity != null) {
            Log.d("Entidad", "Enviando entidad :" + entity.getName());

            DatabaseManager dbManager = Global.getDatabaseManager();
            int iteries = 0;
            // The clone is the reusable buffer that getDataToSend() refills with one row on each
            // iteration, leaving the caller's entity untouched.
            EntityVersion newEntity = entity.clone();
            int totalRecords = EntityManager.getDataPendingCount(entity.getName(), deleteDate);

            AMPLogManager.info(String.format("Envío de datos - Registros a enviar de %s: %d", entity.getName(), totalRecords));

            int readRecords = 0;
            if (totalRecords > 0) {
                // Trace for 3 pending rows: A is read at offset 0 and sent (1 read); B is read at
                // offset 0 and rejected (2 reads, offset 1); C is read at offset 1 and sent (3
                // reads). The loop stops with B still pending.
                do {
                    // Se lee un registro
                    dbManager.getDataToSend(newEntity, iteries, 1, deleteDate);
                    int lastReadRecords = 0;
                    // A read that yields no serialized entity counts as zero rows and ends the
                    // loop below.
                    if (newEntity.getXmlDataSerialized() != null && newEntity.getXmlDataSerialized().getEntity() != null)
                        lastReadRecords = newEntity.getXmlDataSerialized().getEntity().getRows().size();
                    AMPLogManager.info(String.format("Envío de datos - Registros leídos de %s: %d", entity.getName(), lastReadRecords));

                    readRecords += lastReadRecords;

                    if (lastReadRecords > 0) {
                        // Se trata de enviar el registro
                        try {
                            // A successful send leaves the read offset unchanged, because the row
                            // is no longer pending and the same offset now returns the next row.
                            // continue in a do-while jumps straight to the while condition.
                            if (sendData(newEntity)) {
                                AMPLogManager.info(String.format("Envío de datos - Registros enviados de entidad %s  (%d/%d)", entity.getName(), readRecords, totalRecords));
                                // El registro enviado deja de estar pendiente, así que no se avanza la posición de lectura
                                continue;
                            } else {
                                AMPLogManager.warn(String.format("Envío de datos - No se ha podido enviar el registro", entity.getName(), readRecords, totalRecords));
                            }
                        } catch (SendDataException sendDataEx) {
                            // Only send failures are caught here, and they make the row be
                            // skipped. TokenException and IOException are not caught and abort the
                            // whole entity.
                            String msg = null;
                            msg = getErrorMessage(sendDataEx);
                            AMPLogManager.warn("Envío de datos de " + newEntity.getName() + ". Registros del " + iteries + "al " + (iteries + lastReadRecords) + ":" + msg);
                        } catch (SoapException sEx) {
                            String msg = getErrorMessage(sEx);
                            AMPLogManager.warn("Envío de datos de " + newEntity.getName() + ". Registros del " + iteries + "al " + (iteries + lastReadRecords) + ":" + msg);
                        }

                        // Advancing past a failed row keeps it from being read again in this pass.
                        iteries++;
                    } else {
                        AMPLogManager.warn(String.format("Envío de datos - No se ha podido leer el registro", entity.getName(), readRecords, totalRecords));
                        // If the database returns no row even though the count said more were
                        // pending, the loop stops rather than spinning.
                        break;
                    }

                    // Mientras queden registros por leer
                } while (readRecords < totalRecords);
                AMPLogManager.info(String.format("Envío de datos - Fin del bucle %s: %d %d", entity.getName(), readRecords, totalRecords));
            }
        }
    }

    /**
     * With required null it collects every binary column, with true only the required ones, and
     * with false only the optional ones. It returns the non-empty values, which are file paths, in
     * the row's column order. When none match it returns an empty array rather than null.
     */
    private String[] getBlobs(EntityVersion entity, EntityRow row, Boolean required) {
        // Si required es null, se cargan todos. Si es true, se cargan los requeridos.
        // Si es false, se cargan los no requeridos.

        ArrayList<String> allBlobs = getBlobNames(entity, required);
        ArrayList<String> blobs = null;
        for (EntityColumn column : row.getColumns()) {
            for (String s : allBlobs) {
                if (s.equals(column.getName())) {
                    if (column.getValue().length() > 0) {
                        if (blobs == null)
                            blobs = new ArrayList<String>();
                        blobs.add(column.getValue());
                    }
                    break;
                }
            }
        }
        // ArrayList<String> -> Array
        String[] sBlobs;
        if (blobs != null) {
            sBlobs = new String[blobs.size()];
            blobs.toArray(sBlobs);
        } else {
            sBlobs = new String[0];
        }
        return sBlobs;
    }

    private String[] getRequiredBlobs(EntityVersion entity, EntityRow row) {
        return getBlobs(entity, row, true);
    }

    private String[] getNonRequiredBlobs(EntityVersion entity, EntityRow row) {
        return getBlobs(entity, row, false);
    }

    private String[] getAllBlobs(EntityVersion entity, EntityRow row) {
        return getBlobs(entity, row, null);
    }

    /**
     * Only fields of type BINARY are collected. check stays true when required is null, so no
     * filtering by the required flag happens. For fields photo (BINARY, required), doc (BINARY,
     * optional) and name (STRING): true gives [photo], false gives [doc], and null gives [photo,
     * doc].
     */
    private ArrayList<String> getBlobNames(EntityVersion entity, Boolean required) {
        ArrayList<String> names = new ArrayList<>();
        boolean check = true;
        for (FieldVersion field : entity.getColumns()) {
            if (required != null) {
                check = required ? field.isRequired() : !field.isRequired();
            }
            if (field.getFieldType().equals("BINARY") && check)
                names.add(field.getName());
        }
        return names;
    }

    private ArrayList<String> getRequiredBlobNames(EntityVersion entity) {
        return getBlobNames(entity, true);
    }

    private ArrayList<String> getNonRequiredBlobNames(EntityVersion entity) {
        return getBlobNames(entity, false);
    }

    private ArrayList<String> getAllBlobNames(EntityVersion entity) {
        return getBlobNames(entity, null);
    }

    private void deleteBlobs(String[] blobs) {
        for (String blob : blobs) {
            FilesUtil.deleteFile(blob);
        }
    }

    /**
     * Uploads the single row held in entity and reports whether it is done. Rows with real data
     * pass the channel filter and go to sendData2(). Rows with only keys and control columns are
     * either uploaded anyway or, when empty data is not sent, resolved locally by deleting or
     * updating them without contacting the server.
     */
    private boolean sendData(EntityVersion entity) throws SendDataException, TokenException, IOException, SoapException {
        // Obtenemos los datos de la entidad recuperada de la BD
        Entity entitySerialized = entity.getXmlDataSerialized().getEntity();
        // Only the first row is used; getAndSendData() loads exactly one row per call.
        EntityRow entityRow = entitySerialized.getRowAt(0);

        // Obtenemos los datos a enviar quitando las columnas que no tienen valor y comprobamos si son suficientes para enviar o se han de descartar
        entityRow = getDataToSend(entity, entityRow);
        // The delete mark is taken from the row before channel filtering and handed to sendData2()
        // or to the local branch below.
        boolean delete = EntityManager.checkIfRowDelete(entityRow);
        boolean sent = false;

        // Envío de datos
        if (entityRow != null && checkIfCanSend(entityRow, entity.getColumns())) {
            // Canal de envío
            mActiveChannel = NetworkManager.getActiveChannel(mContext);
            Log.d("Canal:", String.valueOf(mActiveChannel));

            // Se filtran los campos a enviar por canal
            Boolean[] allColumnsSent = {new Boolean(true)};
            // A one-element array serves as an out-parameter: getDataToSendByChannel() sets it to
            // false whenever it drops a column that the current channel may not carry.
            entityRow = getDataToSendByChannel(entity, entityRow, allColumnsSent);

            // Se realiza un segundo filtrado por si quedan datos
            // sin poder enviar debido al canal
            if (entityRow != null && checkIfCanSend(entityRow, entity.getColumns())) {
                // Se envía el registro de la entidad.
                sent = sendData2(entity, entityRow, delete, allColumnsSent[0]);
            } else {
                // Data that existed before channel filtering but not after it is reported as a
                // failure, so getAndSendData() skips the row and the row stays pending.
                throw new SendDataException("Datos sin enviar debido al canal.");
            }
        } else {
            // This branch is reached when checkIfCanSend() finds nothing beyond keys and control
            // columns. A null row means the stored row had no columns at all; nothing happens and
            // false is returned.
            if (entityRow != null) {
                if (mSendEmptyData) {
                    sent = sendData2(entity, entityRow, delete, true);
                } else {
                    // Si el usuario no quiere enviar entidades sin datos, se actualiza la fecha
                    AMPLogManager.info("Envío de datos - Entidad sin datos: " + entity.getName());
                    DatabaseManager dbm = Global.getDatabaseManager(mContext);
                    EntityVersion clone = entity.clone();
                    clone.getXmlDataSerialized().getEntity().getRows().clear();
                    clone.getXmlDataSerialized().getEntity().getRows().add(entityRow);
                    // A deletion is carried out locally only when the row has a $PK. Without one,
                    // the row is left in place and counted as not sent.
                    if (delete) {
                        String pk = clone.getRows().get(0).getColumnValue("$PK");
                        if (!TextUtils.isEmpty(pk)) {
                            dbm.deleteRows(clone);
                            AMPLogManager.info("Envío de datos - Borrado del registro. Entidad: " + entity.getName());
                            sent = true;
                        } else {
                            AMPLogManager.info("Envío de datos - No se ha podido borrar el registro (falta el PK). Entidad: " + entity.getName());
                            sent = false;
                        }
                    } else {
                        // Otherwise the row is rewritten as an update with the final flag false
                        // and reported as sent.
                        dbm.insertEntity(clone, EntitiesConnector.ActionOperation.UPDATE, false);
                        sent = true;
                        AMPLogManager.info("Envío de datos - Actualización RTS. Entidad: " + entity.getName());
                    }
                    // Listeners hear onSendData for these local resolutions too, not only for real
                    // uploads.
                    sendOnSendData();
                }
            }
        }
        return sent;
    }

    /**
     * Uploads a filtered row and reconciles the local record with the response. Control columns
     * are stripped, optional blobs split off, and the plain data and required blobs sent; the
     * response is merged into mergeRow and written back. Optional blobs are then sent one by one
     * and merged, and finally the record is deleted or updated. It returns true only when every
     * column, including each optional blob, went through; false makes getAndSendData() skip the
     * row.
     */
    private boolean sendData2(EntityVersion entity, EntityRow entityRow, boolean delete, boolean allColumnsSent) throws TokenException, SoapException, IOException, SendDataException {
        AMPLogManager.info("Envío de datos - Enviando datos de entidad: " + entity.getName());
        String operationId = null;
        ArrayList<String> rowState = entity.getXmlRowState();
        // The operation id is read before removeOperationId() strips it, and only for rows in the
        // Added state, so only those rows go through the duplicate-detecting call in
        // sendDataEntity().
        if (rowState.get(0).equals("Added")) {
            operationId = entityRow.getColumnValue("$operation_id");
        }
        // The control columns are removed from entityRow itself, which after channel filtering is
        // a copy of the stored row.
        EntityManager.removeDeleteField(entityRow);
        EntityManager.removePKField(entityRow);
        EntityManager.removeOperationId(entityRow);
        // Se pasan los blobs que cumplen las condiciones
        int tableRowId = entity.getXmlDataSerialized().getEntity().getRows().get(0).getRowId();
        // The row id comes from the stored row. mergeRow accumulates every value to write back,
        // and later values overwrite earlier ones for the same column.
        EntityRow mergeRow = new EntityRow(entity.getName(), tableRowId);
        // separateNonRequiredBlobs() mutates entityRow. Optional blob columns are moved into
        // blobRow and removed, and required blob paths are replaced by base64 content, so
        // entityRow no longer holds its original values afterwards.
        EntityRow blobRow = separateNonRequiredBlobs(entity, entityRow);

        EntityVersion modifiedEntity = entity.clone();
        modifiedEntity.getXmlDataSerialized().getEntity().getRows().clear();
        modifiedEntity.getXmlDataSerialized().getEntity().getRows().add(entityRow);
        // Taken before the upload so that isModifiedAfterSent() can tell whether the record was
        // edited while the upload was in flight.
        long beforeSend = System.currentTimeMillis();

        // Envío de datos planos y blobs requeridos
        EntityData entityRes = sendDataEntity(modifiedEntity, operationId);

        AMPLogManager.info("Envío de datos - Datos planos y requeridos enviados. Entidad: " + entity.getName());
        // Without a response nothing is written locally and false is returned, so the row stays
        // pending. With a response, a deletion first removes the files behind required blobs,
        // taking their paths from the entity's first stored row.
        if (entityRes != null) {
            // Se borran los blobs enviados, si procede
            if (delete)
                deleteSentBlobs(entity, entity.getXmlDataSerialized().getEntity().getRows().get(0));

            EntityRow sentEntityRow = modifiedEntity.getXmlDataSerialized().getEntity().getRowAt(0);
            AMPLogManager.info("Envío de datos - Registro enviado: " + sentEntityRow.toString());
            AMPLogManager.info("Envío de datos - PK enviada: " + EntityManager.getPKValue(entity, sentEntityRow));

            EntityRow entityResRow = entityRes.getXmlDataSerialized().getEntity().getRowAt(0);
            AMPLogManager.info("Envío de datos - Registro recibido: " + entityResRow.toString());
            AMPLogManager.info("Envío de datos - PK recibida: " + entityResRow.getColumnValue("$PK"));

            // Required blob columns are dropped from the sent row so that their base64 content is
            // not copied into mergeRow below. getPKsRow() then prefers key values from the
            // response, falls back to the sent ones, and computes $PK when neither side has it.
            removeBlobFields(entity, sentEntityRow);
            // Obtiene el $PK generado por el BO en caso de que no se encontrara
            EntityRow pksRow = getPKsRow(entity, sentEntityRow, entityResRow);

            // COMIENZO: Obtención de las filas resultantes
            // Borrado únicamente, se añade al merge el registro enviado
            if (delete) {
                // Merge order sets precedence: sent values (only for deletions), then the server's
                // response, then the key columns, each overwriting the previous one for the same
                // column.
                concatRows(mergeRow, sentEntityRow);
            }
            // No borrado, se añade al merge el registro devuelto
            concatRows(mergeRow, entityResRow);
            // Se añade la PK
            concatRows(mergeRow, pksRow);
            // FIN: Obtención de las filas resultantes

            DatabaseManager dbm = Global.getDatabaseManager();

            // Se borran los campos del registro enviado que han sido modificados posteriormente al envío
            boolean modified = deleteChangedFieldsFromRow(sentEntityRow);
            // Se borran los campos $update_fields ya que se han calculado
            EntityManager.clearUpdateFields(sentEntityRow);
            // Se comprueba si el registro se ha modificado tras el envío
            modified = modified ? true : isModifiedAfterSent(sentEntityRow, beforeSend);
            // Columns whose stored value no longer matches what was sent are removed from
            // sentEntityRow. Either that or a newer $update_date marks the record as edited during
            // the send, which cancels the deletion and keeps the stored ready-to-send mark.
            boolean rts;
            if (modified) {
                // Se comprueba si el registro está marcado para enviar
                rts = isReadyToSend(sentEntityRow);
                delete = false;
            } else
                rts = false;

            // COMIENZO: Actualización del registro con los datos resultantes
            // Se añade el registro resultante a la entidad que se enviará
            EntityVersion clone = entity.clone();
            clone.getXmlDataSerialized().getEntity().clearRows();
            clone.getXmlDataSerialized().getEntity().addRow(mergeRow);

            Log.d("BD", "Actualización de datos");
            // This first write stores the merged plain data and the server's response before any
            // optional blob upload starts.
            dbm.insertEntity(clone, EntitiesConnector.ActionOperation.UPDATE, true);
            // FIN: Actualización del registro con los datos resultantes

            // Comienzo del envío de datos de blobs no requeridos
            AMPLogManager.info("Envío de datos - Enviando blobs... Entidad: " + entity.getName());

            // Any optional blob that could not be built or sent turns allColumnsSent to false,
            // which keeps the record pending and prevents its deletion.
            if (!sendDataBlobEntity(entity, blobRow, pksRow, mergeRow, delete))
                allColumnsSent = false;

            AMPLogManager.info("Envío de datos - Blobs enviados. Entidad: " + entity.getName());

            // COMIENZO: Actualización del registro con los datos de los campos blob resultantes
            // Se añade el registro resultante a la entidad que se enviará
            entity.getXmlDataSerialized().getEntity().clearRows();
            // The caller's entity is reused to carry the final merged row, so after this call its
            // data no longer holds the row that was read.
            entity.getXmlDataSerialized().getEntity().addRow(mergeRow);

            if (delete) {
                // A deletion completes only when every column reached the server. Otherwise the
                // record is updated so that its missing blobs can be retried.
                if (allColumnsSent) {
                    // Como se está borrando, el registro se borra directamente
                    AMPLogManager.info("Envío de datos - Borrado del registro. Entidad: " + entity.getName());
                    dbm.deleteRows(entity);
                } else {
                    // Como se está borrando, si no están todos los blobs el registro se actualiza
                    dbm.insertEntity(entity, EntitiesConnector.ActionOperation.UPDATE, true);
                }
            } else {
                // Sigue pendiente de envío si estaba marcado o si faltan columnas por enviar
                rts = rts ? rts : !allColumnsSent;
                dbm.insertEntity(entity, EntitiesConnector.ActionOperation.UPDATE, rts);
            }
            // Fired once per uploaded record, after both local writes.
            sendOnSendData();
            // FIN: Actualización del registro con los datos de los campos blob resultantes
            return allColumnsSent;
        }
        return false;
    }

    /**
     * Deletes the files of required blob columns that have a non-empty path in the given row.
     * Optional blobs are not touched.
     */
    private void deleteSentBlobs(EntityVersion entity, EntityRow row) {
        ArrayList<String> blobsFields = getRequiredBlobNames(entity);
        for (EntityColumn column : row.getColumns()) {
            if (blobsFields.contains(column.getName())) {
                if (column.getValue().length() > 0) {
                    FilesUtil.deleteFile(column.getValue());
                }
            }
        }
    }

    /**
     * Returns a copy of the row that keeps every $ column plus the data columns the current
     * channel allows. It clears allColumnsSent[0] for each data column it drops, and it returns
     * null for a null or column-less row.
     */
    private EntityRow getDataToSendByChannel(EntityVersion entity, EntityRow entityRow, Boolean[] allColumnsSent) {
        // Obtenemos los datos de la entidad recuperada de la BD
        Entity entitySerialized = entity.getXmlDataSerialized().getEntity();
        ArrayList<String> columnsAllowed = new ArrayList<String>();

        // Rellenamos el array de columnas permitidas para el actual canal
        for (FieldVersion fieldVersion : entity.getColumns()) {
            // Fields on channels below 4 are allowed when their channel does not exceed the active
            // one, unless the active channel is 6. Fields on channel 6 are always allowed, and
            // fields on any other channel never are. With active channel 2, fields on channels 1,
            // 2 and 6 pass and channel 3 does not. With active channel 6, only channel-6 fields
            // pass.
            if ((fieldVersion.getChannel() < 4) && (fieldVersion.getChannel() <= mActiveChannel)) {
                if (mActiveChannel != 6) {
                    columnsAllowed.add(fieldVersion.getName());
                }
            } else {
                if (fieldVersion.getChannel() == 6) {
                    columnsAllowed.add(fieldVersion.getName());
                }
            }
        }

        // Obtenemos una fila clonada de entityRow pero solo con sus columnas permitidas
        EntityRow channelEntityRow = null;
        if (entityRow != null) {
            if (entityRow.getColumnsSize() > 0) {
                channelEntityRow = new EntityRow(entitySerialized.getName(), entityRow.getRowId());
                for (EntityColumn column : entityRow.getColumns()) {
                    // Se añaden siempre las columnas que empiezan por $
                    // Las demás son las que tienen permisos
                    if (column.getName().startsWith("$")) {
                        // Control columns are shared by reference, while allowed data columns are
                        // copied into new EntityColumn objects, so later edits to data values do
                        // not reach the input row.
                        channelEntityRow.addColumn(column);
                    } else {
                        if (columnsAllowed.contains(column.getName()))
                            channelEntityRow.addColumn(new EntityColumn(column.getName(), column.getValue()));
                        else
                            allColumnsSent[0] = false;
                    }
                }
            }
        }
        return channelEntityRow;
    }

    /**
     * Returns a copy of the row that keeps every $ column. It drops data columns that are empty,
     * unless the field is STRING, STRING_INDEX or CHAR, and it drops any column without a field
     * definition. Row {$PK:7, name:'', qty:'', note:x}, with name a STRING and qty not a string
     * type, keeps $PK, name and note. Kept columns are the same objects as in the input.
     */
    private EntityRow getDataToSend(EntityVersion entity, EntityRow entityRow) {
        // Obtenemos los datos de la entidad recuperada de la BD
        Entity entitySerialized = entity.getXmlDataSerialized().getEntity();

        // Obtenemos una fila clonada de entityRow pero solo con sus columnas con valor
        EntityRow channelEntityRow = null;
        if (entityRow != null) {
            if (entityRow.getColumnsSize() > 0) {
                channelEntityRow = new EntityRow(entitySerialized.getName(), entityRow.getRowId());
                for (EntityColumn column : entityRow.getColumns()) {
                    if (column.getName().startsWith("$")) {
                        channelEntityRow.addColumn(column);
                    } else {
                        // Se comprueba si tiene valor o no. Los vacíos solo se añaden
                        // si son de tipo STRING, STRING_INDEX o CHAR.
                        String fieldValue = column.getValue();
                        FieldVersion fieldDef = entity.getColumnByName(column.getName());
                        if (fieldDef != null) {
                            if ((fieldValue.length() > 0) ||
                                    (fieldValue.length() == 0 && (fieldDef.getFieldType().equals("STRING") || fieldDef.getFieldType().equals("STRING_INDEX") || fieldDef.getFieldType().equals("CHAR")))) {
                                channelEntityRow.addColumn(column);
                            }
                        }
                    }
                }
            }
        }

        return channelEntityRow;
    }

    /**
     * Splits a row into plain data and optional blobs. Optional blob columns are copied into the
     * returned row and removed from row. Required blob columns whose file exists get their path
     * replaced by base64 content; an empty path or a missing file is left as it is.
     */
    private EntityRow separateNonRequiredBlobs(EntityVersion entity, EntityRow row) throws SendDataException {
        // Obtenemos el resto de blobs no requeridos y se pasan al nuevo registro
        // Se convierten los blobs requeridos
        ArrayList<String> nonRequiredBlobNames = getNonRequiredBlobNames(entity);
        ArrayList<String> requiredBlobNames = getRequiredBlobNames(entity);
        EntityRow blobRow = new EntityRow();
        // ArrayList para almacenar los índices de las columnas que se han de borrar
        // de row
        ArrayList<Integer> primaryEntityRowIndex = new ArrayList<Integer>();
        int index = 0;

        for (EntityColumn column : row.getColumns()) {
            if (nonRequiredBlobNames.contains(column.getName())) {
                blobRow.addColumn(column.clone());
                // Eliminación del valor del blob: ahora está en blobRow
                column.setValue("");
                // Se añade la columna para borrar después
                primaryEntityRowIndex.add(index);
            } else {
                // Si es un blob requerido, se crea el blob en base64
                // y se guarda dentro "value" de la columna
                if (requiredBlobNames.contains(column.getName())) {
                    // FilesUtil.exists is checked first, so a dangling path is sent unchanged
                    // rather than failing the row.
                    if (column.getValue().length() > 0 && FilesUtil.exists(column.getValue())) {
                        DataBlob dataBlob = new DataBlob();
                        try {
                            Log.d("Envío", "Fabricando blob...");
                            dataBlob.make(column.getValue());
                            column.setValue(BlobManager.getBase64FromBlob(dataBlob));
                            Log.d("Envío", "Blob fabricado.");
                        } catch (IOException e) {
                            e.printStackTrace();
                            // A required blob that exists but cannot be built aborts the send of
                            // the whole row; getAndSendData() logs the error and skips the row.
                            throw new SendDataException("Blob requerido sin fabricar: " + column.getName());
                        }
                    }
                }
            }
            index++;
        }
        // Las columnas se borrarán del row que se ha originado a partir de
        // entityRow, siempre que sean blobs no requeridos. A este row
        // solo entrarán los requeridos
        int eraseIndex = 0;
        // Removing a column by its recorded index shifts the later columns left, so each index is
        // reduced by the number already removed. Indexes 1 and 3 become removals at 1 and then at
        // 2.
        for (Integer i : primaryEntityRowIndex) {
            row.getColumns().remove(i - eraseIndex);
            eraseIndex++;
        }
        return blobRow;
    }

    /**
     * Uploads each optional blob as its own single-row update keyed by the record's key columns,
     * and merges what comes back into mergeRow. nSentBlobs counts blobs that had a file to send,
     * and nFailedBlobs counts blobs the server answered, so the result is true when the two match.
     * That includes the case where there was nothing to send.
     */
    private boolean sendDataBlobEntity(EntityVersion entity, EntityRow blobRow, EntityRow concreteRow, EntityRow mergeRow, boolean delete) {
        boolean allBlobsSent = false;
        // Envío de los blobs
        int nSentBlobs = 0;
        int nFailedBlobs = 0;
        ArrayList<String> nonRequiredBlobs = getNonRequiredBlobNames(entity);
        EntityVersion blobEntity = entity.clone();
        for (String blob : nonRequiredBlobs) {
            String oldValue = blobRow.getColumnValue(blob);
            EntityRow clonedRow = getBlobRowToSend(entity, concreteRow, blobRow, blob);
            // Su fichero existe pero no se ha podido fabricar el blob: queda sin enviar
            if (clonedRow != null && TextUtils.isEmpty(clonedRow.getColumnValue(blob)))
                nSentBlobs++;
            // Here the blob has content, so it is counted as due and uploaded. The check above
            // counts a built but empty blob as due without uploading it, which makes the final
            // comparison fail.
            if (clonedRow != null && clonedRow.getColumnValue(blob) != null && clonedRow.getColumnValue(blob).length() > 0) {
                nSentBlobs++;
                blobEntity.getXmlDataSerialized().getEntity().getRows().clear();
                blobEntity.getXmlDataSerialized().getEntity().getRows().add(clonedRow);
                // Each blob is sent in the Modified state, whatever state the record itself had.
                blobEntity.getXmlRowState().clear();
                blobEntity.getXmlRowState().add("Modified");
                try {
                    // Envío del blob (hasta 3 intentos)
                    EntityData sentData = null;
                    int iteries = 0;
                    AMPLogManager.info("Envío de datos - Enviando blob... Campo: " + blob);
                    // Only a null response is retried, up to three attempts in total. An exception
                    // goes straight to the catch below without a retry.
                    while (true) {
                        AMPLogManager.warn("Envío de datos - Blob - Intento: " + (iteries + 1));
                        sentData = setDataEntity(blobEntity);
                        if (sentData != null)
                            break;
                        if (++iteries >= 3)
                            break;
                    }
                    if (sentData != null) {
                        nFailedBlobs++;
                        AMPLogManager.info("Envío de datos - Blob enviado.");

                        // After a successful upload, a deleted record gets an empty value for the
                        // blob and a kept record gets its local path back, so the base64 payload
                        // is replaced before the server's row is merged on top.
                        if (delete) {
                            clonedRow.setColumnValue(blob, "");
                        } else {
                            clonedRow.setColumnValue(blob, oldValue);
                        }
                        concatRows(clonedRow, sentData.getXmlDataSerialized().getEntity().getRowAt(0));
                        EntityManager.clearUpdateFields(clonedRow);
                    } else {
                        clonedRow.setColumnValue(blob, oldValue);
                        AMPLogManager.warn("Envío de datos - Blob - Error - Sin respuesta");
                    }
                } catch (Exception e) {
                    // Any failure restores the local path. The row is still merged below, so key
                    // and other columns are written even when the blob was not sent.
                    String sb = Global.getStackTraceLog("Envío de datos - Blob - Error", e);
                    AMPLogManager.warn(sb);
                    clonedRow.setColumnValue(blob, oldValue);
                }
                concatRows(mergeRow, clonedRow);
            }
        }
        AMPLogManager.info(String.format(Locale.getDefault(), "Envío de datos - Blobs a enviar: %d, Blobs enviados: %d", nSentBlobs, nFailedBlobs));

        // Para borrar solo se comprueba si están todos los blobs actualizados en BD
        if (nSentBlobs == nFailedBlobs)
            allBlobsSent = true;

        // With no optional blobs, or no existing files, both counts are zero and the result is
        // true.
        return allBlobsSent;
    }

    /**
     * Builds the upload row for one optional blob: a copy of the key row plus the blob column
     * holding base64 content. It returns null when the blob column is absent, its path is empty or
     * its file does not exist, and such blobs are not counted by sendDataBlobEntity().
     */
    private EntityRow getBlobRowToSend(EntityVersion entity, EntityRow concreteRow, EntityRow row, String blob) {
        for (EntityColumn column : row.getColumns()) {
            if (blob.equals(column.getName())) {
                String blobPath = column.getValue();
                if (blobPath.length() > 0) {
                    if (FilesUtil.exists(blobPath)) {
                        EntityRow rowForSend = concreteRow.clone();
                        // The part after the last '/' is the bare file name. A path without '/' is
                        // used whole, since lastIndexOf returns -1 and substring starts at 0.
                        String blobFileName = blobPath.substring(blobPath.lastIndexOf('/') + 1);
                        String blobIdFile = EntityManager.getBlobFileName(entity.getIdentity().getString(), entity.getColumnByName(column.getName()).getIdField().getString(), blobFileName, rowForSend.getColumnValue("$PK"));
                        EntityColumn newColumn = new EntityColumn(column.getName(), "");
                        long size = 0;
                        try {
                            // The size only feeds the log line below; a failure to read it leaves
                            // 0.
                            size = FilesUtil.getFileSize(blobPath, FilesUtil.SIZE_KB);
                        } catch (Exception ex) {
                        }
                        try {
                            AMPLogManager.info("Envío de datos - Fabricación de blob - Tamaño: " + size);
                            // If encoding fails the column stays empty, which sendDataBlobEntity()
                            // counts as a blob that could not be sent.
                            newColumn.setValue(BlobManager.getBase64FromFile(blobPath, blobIdFile));
                        } catch (Exception e) {
                            AMPLogManager.warn("Envío de datos - Fabricación de blob - Error: " + getErrorMessage(e));
                        }
                        rowForSend.addColumn(newColumn);
                        return rowForSend;
                    }
                }
                break;
            }
        }
        return null;
    }

    /**
     * Builds a row of key columns named after the response's table and row id. For each PK field,
     * the response value wins and the sent value is the fallback; a key absent from both is left
     * out. When the loop leaves $PK missing or empty, $PK is computed from the collected keys.
     */
    private EntityRow getPKsRow(EntityVersion entity, EntityRow primaryRow, EntityRow entityResRow) {
        // Obtiene las PK del registro enviado y recibido
        EntityRow rowWithPks = new EntityRow(entityResRow.getTableName(), entityResRow.getRowId());
        for (FieldVersion version : entity.getColumns()) {
            if (version.isPK()) {
                String value = entityResRow.getColumnValue(version.getName());
                if (value == null) {
                    value = primaryRow.getColumnValue(version.getName());
                    if (value != null) {
                        rowWithPks.setColumnValue(version.getName(), value);
                    }
                } else {
                    rowWithPks.setColumnValue(version.getName(), value);
                }
            }
        }
        // Obtención de la $PK a través de las PK obtenidas
        if (rowWithPks.getColumnValue("$PK") == null || rowWithPks.getColumnValue("$PK").equals("")) {
            // Se actualiza o crea $PK
            rowWithPks.addColumn("$PK", EntityManager.getPKValue(entity, rowWithPks));
        }
        return rowWithPks;
    }

    /**
     * Copies every column of the second row into the first by name, adding missing columns and
     * overwriting existing ones, so the row merged last wins.
     */
    private void concatRows(EntityRow mergeRow, EntityRow rowToBeMerged) {
        for (EntityColumn column : rowToBeMerged.getColumns()) {
            mergeRow.setColumnValue(column.getName(), column.getValue());
        }
    }

    private void clearFields(EntityRow entityRow) {
        for (EntityColumn column : entityRow.getColumns()) {
            column.setValue("");
        }
    }

    /**
     * Tells whether a row has something worth sending. Walking the schema fields, it returns true
     * at the first non-key, non-$ field present in the row. Otherwise it is true only when every
     * schema field is a key or control field and present. With schema {id (PK), name}, row {id,
     * name} gives true and row {id} counts 1 of 2 and gives false. With schema {id} alone, row
     * {id} gives true.
     */
    private boolean checkIfCanSend(EntityRow entityRow, ArrayList<FieldVersion> columns) {
        int pkOrControlCount = 0;
        if (entityRow != null) {
            for (FieldVersion fieldVersion : columns) {
                for (EntityColumn column : entityRow.getColumns()) {
                    if (column.getName().equals(fieldVersion.getName())) {
                        if (fieldVersion.isPK() || fieldVersion.getName().startsWith("$")) {
                            pkOrControlCount++;
                        } else {
                            return true;
                        }
                        break;
                    }
                }
            }
        }
        return pkOrControlCount == columns.size() ? true : false;
    }

    /**
     * Checks the first row against the default filters of every stored application whose principal
     * entity has this entity's name. Filters in a group are evaluated in order and stop at the
     * first that fails. Groups are tried in order, and the first group left satisfied ends the
     * search. It returns false when there are no rows or no matching application.
     */
    private boolean satisfyFilter(EntityVersion version) {
        boolean satisfyFilter = false;

        if (version.getXmlDataSerialized() != null) {
            if (version.getXmlDataSerialized().getEntity() != null) {
                if (version.getXmlDataSerialized().getEntity().getRows() != null) {
                    if (version.getXmlDataSerialized().getEntity().getRows().size() > 0) {
                        ArrayList<FilterGroup> defaultFilters = new ArrayList<FilterGroup>();

                        for (ApplicationVersion v : ApplicationManager.getApplicationsListFromDisk()) {
                            ApplicationVersion av = ApplicationManager.loadAppFromDisk(v.getIdApplication().getValue().toString());
                            if (av != null && av.getSchemaVersion() != null) {
                                if (av.getSchemaVersion().getDefinitionSchema() != null) {
                                    if (av.getSchemaVersion().getDefinitionSchema().getPrincipal() != null) {
                                        if (av.getSchemaVersion().getDefinitionSchema().getPrincipal().getEntity() != null) {
                                            // Si la entidad que se envía acompaña a la aplicación
                                            if (av.getSchemaVersion().getDefinitionSchema().getPrincipal().getEntity().getName().equals(version.getName())) {
                                                defaultFilters.add(av.getSchemaVersion().getDefinitionSchema().getPrincipal().getDefaultFilter());
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        EntityRow entityRow = version.getXmlDataSerialized().getEntity().getRowAt(0);

                        for (FilterGroup fg : defaultFilters) {
                            for (Filter f : fg.getFilters()) {
                                String fieldToCompare = entityRow.getColumnValue(f.getField());
                                String valueToCompare = f.getValue().toString();

                                // A filter on a field the row lacks is skipped and leaves
                                // satisfyFilter as the previous filter set it.
                                if (fieldToCompare == null) {
                                    continue;
                                }

                                // Distinto and Igual compare the text exactly, and LIKE tests
                                // containment. The four ordering operators parse both sides as
                                // doubles, so non-numeric text there throws NumberFormatException.
                                // Any other operator leaves the result unchanged.
                                if (f.getOperator().equals("Distinto")) {
                                    satisfyFilter = !fieldToCompare.equals(valueToCompare);
                                } else if (f.getOperator().equals("Igual")) {
                                    satisfyFilter = fieldToCompare.equals(valueToCompare);
                                } else if (f.getOperator().equals("LIKE")) {
                                    satisfyFilter = fieldToCompare.contains(valueToCompare);
                                } else if (f.getOperator().equals("Mayor")) {
                                    satisfyFilter = Double.parseDouble(fieldToCompare) > Double.parseDouble(valueToCompare);
                                } else if (f.getOperator().equals("Mayor_Igual")) {
                                    satisfyFilter = Double.parseDouble(fieldToCompare) >= Double.parseDouble(valueToCompare);
                                } else if (f.getOperator().equals("Menor")) {
                                    satisfyFilter = Double.parseDouble(fieldToCompare) < Double.parseDouble(valueToCompare);
                                } else if (f.getOperator().equals("Menor_Igual")) {
                                    satisfyFilter = Double.parseDouble(fieldToCompare) <= Double.parseDouble(valueToCompare);
                                }

                                // Si hay uno que no se satisface, se para el bucle
                                if (!satisfyFilter) {
                                    break;
                                }
                            }

                            if (satisfyFilter)
                                break;
                        }
                    }
                }
            }
        }

        return satisfyFilter;
    }

    private EntityData sendDataEntity(EntityVersion entities) throws SoapException, IOException, TokenException {
        return sendDataEntity(entities, null);
    }

    /**
     * When the backoffice is at or above the version threshold and an operation id is given, the
     * upload goes through the operation-id call. A SOAP error with code OperationAlreadyDone
     * becomes a normal result: its message is deserialized as XML into EntityData, and the caller
     * merges it as if the upload had just succeeded. Other SOAP errors are rethrown, and every
     * other case uses the plain call.
     */
    private EntityData sendDataEntity(EntityVersion entities, String operationId) throws SoapException, IOException, TokenException {
        if (Global.isNewerVersionOrEqual(Global.BACKOFFICE_VERSION, "1.14.2")) {
            if (operationId != null) {
                try {
                    return setDataEntityOp(entities, operationId);
                } catch (SoapException ex1) {
                    SoapExceptionHelper.ServiceError error = SoapExceptionHelper.getError(ex1);
                    if (error.getCode() == SoapExceptionHelper.ServiceErrorCode.OperationAlreadyDone.value) {
                        AMPLogManager.warn("Operación duplicada: " + operationId);
                        Serializer serializer = new Serializer();
                        serializer.fromXML(error.getMessage());
                        EntityData entityData = new EntityData();
                        entityData.deserialize(serializer.getPropertyList());
                        return entityData;
                    } else {
                        throw ex1;
                    }
                }
            }
        }
        return setDataEntity(entities);
    }

    private EntityData setDataEntity(EntityVersion entities) throws SoapException, IOException, TokenException {
        // Without a session token the static ServiceManager call is used; with one, the
        // WebServiceManager call passes the token. Both send the current language id.
        return mToken == null ? ServiceManager.setDataEntityLang(entities, LanguageManager.getId()) : Global.getWebServiceManager().setDataEntityLang(mToken, entities, LanguageManager.getId());
    }

    // Add OperationID
    private EntityData setDataEntityOp(EntityVersion entities, String operationID) throws SoapException, IOException, TokenException {
        // A backoffice at or above its threshold gets saveEntityData, and an older one gets
        // setDataEntityLangOp. In either case the token decides between ServiceManager and
        // WebServiceManager, as in setDataEntity().
        if (mToken == null) {
            if (Global.isNewerVersionOrEqual(Global.BACKOFFICE_VERSION, "1.14.5"))
                return ServiceManager.saveEntityData(entities, LanguageManager.getId(), operationID);
            return ServiceManager.setDataEntityLangOp(entities, LanguageManager.getId(), operationID);
        } else {
            WebServiceManager wsm = Global.getWebServiceManager();
            if (Global.isNewerVersionOrEqual(Global.BACKOFFICE_VERSION, "1.14.5"))
                return wsm.saveEntityData(mToken, entities, LanguageManager.getId(), operationID);
            return wsm.setDataEntityLangOp(mToken, entities, LanguageManager.getId(), operationID);
        }
    }

    /**
     * Turns an exception into a log message. SOAP errors give the server's message, and a few
     * network exceptions map to localized texts. The class checks use equals, so only those exact
     * classes match; a subclass of IOException that is not listed keeps its own message. A null
     * message falls back to the exception's class name.
     */
    private String getErrorMessage(Exception ex) {
        String msg = ex.getMessage();
        // Obtiene el mensaje de error del envío
        if (SoapExceptionHelper.isSoapException(ex)) {
            msg = SoapExceptionHelper.getError((SoapException) ex).getMessage();
        } else if (ex.getClass().equals(SocketTimeoutException.class) || ex.getClass().equals(ConnectException.class)) {
            msg = LanguageManager.getText("TimeoutError");
        } else if (ex.getClass().equals(IOException.class) || ex.getClass().equals(FileNotFoundException.class) || ex.getClass().equals(UnknownHostException.class) || ex.getClass().equals(EOFException.class)) {
            msg = LanguageManager.getText("EndpointNotFound");
        } else if (ex.getClass().equals(SSLHandshakeException.class)) {
            msg = LanguageManager.getText("SSLHandshakeError");
        }
        if (msg == null)
            msg = ex.getClass().getName();
        return msg;
    }

    /**
     * Removes required blob columns by name from the row; optional blobs are already gone after
     * separateNonRequiredBlobs().
     */
    private void removeBlobFields(EntityVersion entity, EntityRow entityRow) {
        // Borrado de blobs requeridos
        ArrayList<String> requiredBlobs = getRequiredBlobNames(entity);
        removeFields(entityRow, requiredBlobs.toArray(new String[requiredBlobs.size()]));
    }

    private void removeFields(EntityRow entityRow, String[] fieldNames) {
        for (String fieldName : fieldNames) {
            entityRow.deleteColumn(fieldName);
        }
    }

    /**
     * Reads the record again by rowid, selecting exactly the sent columns. It removes from the row
     * each non-$ column whose stored value differs from the sent one, and returns true if any
     * column was removed. Columns that are null on either side are left alone.
     */
    private boolean deleteChangedFieldsFromRow(EntityRow entityRow) {
        boolean modified = false;
        // Se comprueba si los datos del registro se han modificado tras recuperar los datos
        DatabaseManager dbm = Global.getDatabaseManager(mContext);
        String sFields = getConcatenatedColumnNames(entityRow);

        // Table name and rowid come from the row. The column list is bracketed by
        // getConcatenatedColumnNames(), so names such as $PK are valid SQLite identifiers.
        HashMap<String, String>[] records = dbm.executeSelect(String.format("select %s from %s where rowid=%d", sFields, entityRow.getTableName(), entityRow.getRowId()));
        if (records != null && records.length > 0) {
            for (Map.Entry<String, String> entry : records[0].entrySet()) {
                if (!entry.getKey().startsWith("$")) {
                    String ent = entityRow.getColumnValue(entry.getKey());
                    if (ent != null && entry.getValue() != null) {
                        if (!ent.equals(entry.getValue())) {
                            entityRow.deleteColumn(entry.getKey());
                            modified = true;
                        }
                    }
                }
            }
        }
        return modified;
    }

    /**
     * Columns $PK and name give "[$PK],[name]". The trailing comma is trimmed, and an empty row
     * gives an empty string.
     */
    private String getConcatenatedColumnNames(EntityRow entityRow) {
        StringBuilder sb = new StringBuilder();
        for (EntityColumn column : entityRow.getColumns()) {
            sb.append("[" + column.getName() + "]");
            sb.append(",");
        }
        if (sb.length() > 0)
            sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    /**
     * True when the database row with this rowid has [$ready_to_send] set to the text 'true'.
     */
    private boolean isReadyToSend(EntityRow entityRow) {
        DatabaseManager dbm = Global.getDatabaseManager(mContext);
        return dbm.check(String.format(Locale.getDefault(), "select rowid from %s where rowid=%d and [$ready_to_send]='true'", entityRow.getTableName(), entityRow.getRowId()));
    }

    /**
     * True when the stored [$update_date], read as milliseconds, is later than the time passed in,
     * which the caller gives as the moment before sending. An empty or missing value counts as
     * unmodified. For example, a stored 1700 against 1500 gives true.
     */
    private boolean isModifiedAfterSent(EntityRow entityRow, long deleteDate) {
        boolean modified = false;
        DatabaseManager dbm = Global.getDatabaseManager(mContext);
        HashMap<String, String>[] r = dbm.executeSelect(String.format(Locale.getDefault(), "select [$update_date] from %s where rowid=%d", entityRow.getTableName(), entityRow.getRowId()));
        if (r != null && r.length > 0) {
            String value = r[0].get("$update_date");
            if (!TextUtils.isEmpty(value)) {
                modified = Long.parseLong(value) > deleteDate ? true : false;
            }
        }
        return modified;
    }

    /**
     * The dispatchers are synchronized on this instance, like the send methods, and the
     * copy-on-write list makes each loop iterate over a snapshot.
     */
    private synchronized void sendOnStartSend() {
        if (mListeners != null) {
            for (OnSendDataListener onSendData : mListeners) {
                onSendData.onStartSend();
            }
        }
    }

    private synchronized void sendOnStopSend() {
        if (mListeners != null) {
            for (OnSendDataListener onSendData : mListeners) {
                onSendData.onStopSend();
            }
        }
    }

    private synchronized void sendOnSendData() {
        if (mListeners != null) {
            for (OnSendDataListener onSendData : mListeners) {
                onSendData.onSendData();
            }
        }
    }

    /**
     * Forwards package progress. It is called from the package-sender listeners once a package's
     * status reaches PreProcessing or later.
     */
    private synchronized void sendOnDataProgress(int progress, int max) {
        if (mListeners != null) {
            for (OnSendDataListener listener : mListeners)
                listener.onDataProgress(progress, max);
        }
    }

    /*
     * Envío por paquetes
     */

    private synchronized void getAndSendDataByPkg(EntityVersion entity, long deleteDate) {
        // Package path for one entity. It first finishes any package left pending by an earlier
        // pass, then reads every row still pending and sends them through sendDataByPkg().
        // deleteDate is kept in mSendDate so that the reconciliation can spot rows edited after
        // this point.
        mSendDate = deleteDate;
        if (entity != null) {
            // Ciclo de peticiones pendientes de entidad
            PackageSenderManager pkgManager = new PackageSenderManager(mContext);
            // A package from an earlier pass is resumed before anything new is sent. Once the
            // server's result is written into the TMP_ table, it is reconciled into the entity
            // table and the package is marked successful.
            if (pkgManager.isDataPending(entity.getIdentity().getLong())) {
                AMPLogManager.info(String.format(Locale.getDefault(), "Envío de datos (p) - Entidad: %s - Pendiente", entity.getName()));
                // Progress is reported only for packages at PreProcessing or a later status,
                // forwarding the package id and count.
                pkgManager.setSendDataListener((pkgStatus, idPackage, num) -> {
                    if (pkgStatus >= PackageStatus.PreProcessing.getStatus())
                        sendOnDataProgress(idPackage, num);
                });
                EntityVersion pendingEntity = pkgManager.sendPendingData(entity);
                AMPLogManager.info(String.format(Locale.getDefault(), "Envío de datos (p) - Entidad: %s - Enviado", entity.getName()));
                // A null result skips the reconciliation and the success mark, but the new rows
                // below are still read and sent.
                if (pendingEntity != null) {
                    DatabaseManager dbm = Global.getDatabaseManager(mContext);
                    // Se actualizan los datos
                    updateTmpSentData(dbm, pendingEntity);
                    // Se completa el envío
                    completeSend(dbm, entity);
                    pkgManager.success(entity.getIdentity().getLong());
                    AMPLogManager.info(String.format(Locale.getDefault(), "Envío de datos (p) - Entidad: %s - Completado", entity.getName()));
                }
            }

            DatabaseManager dbManager = Global.getDatabaseManager();
            // Ciclo de envío de entidad
            EntityVersion newEntity = entity.clone();
            int totalRecords = EntityManager.getDataPendingCount(entity.getName(), deleteDate);
            if (totalRecords > 0) {
                // Se leen todos los registros
                dbManager.getDataToSend(newEntity, 0, -1, deleteDate);
                int readRecords = 0;
                if (newEntity.getXmlDataSerialized() != null && newEntity.getXmlDataSerialized().getEntity() != null)
                    readRecords = newEntity.getXmlDataSerialized().getEntity().getRows().size();
                AMPLogManager.info(String.format(Locale.getDefault(), "Envío de datos (p) - Entidad: %s - Registros leídos: %d", entity.getName(), readRecords));
                if (readRecords > 0) {
                    // Se trata de enviar los registros
                    sendDataByPkg(newEntity);
                }
            }
        }
    }

    /**
     * Prepares one entity's rows for package sending. Empty non-string values are stripped, and
     * rows with nothing but keys and control columns are split off. The rest are filtered by the
     * current channel, split again and sent as a package. Split-off rows are sent too when empty
     * data is allowed; otherwise they are updated locally and the ones marked for deletion are
     * removed. Always returns true.
     */
    private boolean sendDataByPkg(EntityVersion entities) {
        // Eliminación de campos vacíos (excepto string, string_index y char)
        EntityVersion entity1 = getDataToSend2(entities);
        // Se filtran los registros incompletos
        EntityVersion incompleteData = splitData(entity1);
        int filteredDataCount = entity1.getRowsCount();
        AMPLogManager.info(String.format(Locale.getDefault(), "Envío de datos (p) - Entidad: %s - Registros a enviar (1): %d", entities.getName(), filteredDataCount));
        if (filteredDataCount > 0) {
            // The second split leaves in entity2 only the rows that still carry data after channel
            // filtering; the rows it takes out are not sent in this pass.
            EntityVersion entity2 = getDataToSendByChannel2(NetworkManager.getActiveChannel(mContext), entity1);
            // A estos datos se le vuelven a eliminar los incompletos
            splitData(entity2);
            // Se realiza el envío por paquetes
            sendDataByPkg2(entity2);
        }
        if (incompleteData != null && incompleteData.getRowsCount() > 0) {
            if (mSendEmptyData) {
                sendDataByPkg2(incompleteData);
            } else {
                // Si el usuario no quiere enviar entidades sin datos, se actualiza la fecha en BD
                // y se borran los registros
                DatabaseManager dbm = Global.getDatabaseManager(mContext);
                // The rows are first written back as updates, and then the ones with $delete set
                // to true are deleted together with their blob files.
                dbm.insertEntity(incompleteData, EntitiesConnector.ActionOperation.UPDATE, false);
                deleteRows(incompleteData);
            }
        }
        sendOnSendData();
        return true;
    }

    /**
     * Sends a set of rows as one package, using a TMP_ staging table that records, per operation
     * id, which fields went out. If the staging table still holds rows from an earlier package,
     * that package is completed instead, and the rows passed in are not sent in this call. A
     * failed send drops the staging table and leaves the rows pending for a later pass.
     */
    private void sendDataByPkg2(EntityVersion entities) {
        int readRecords = entities.getRowsCount();
        if (readRecords > 0) {
            AMPLogManager.info(String.format(Locale.getDefault(), "Envío de datos (p) - Entidad: %s - Registros a enviar (2): %d", entities.getName(), readRecords));
            // Envío de datos por paquetes
            PackageSenderManager pkgManager = new PackageSenderManager(mContext);
            pkgManager.setSendDataListener((pkgStatus, idPackage, num) -> {
                if (pkgStatus >= PackageStatus.PreProcessing.getStatus())
                    sendOnDataProgress(idPackage, num);
            });
            DatabaseManager databaseManager = Global.getDatabaseManager();
            String tmpTableName = getTmpTableName(entities);
            // existsTable() is checked first, so hasRows() never queries a table that is not
            // there.
            if (existsTable(databaseManager, tmpTableName) && hasRows(databaseManager, tmpTableName)) {
                // Se completa el envío
                completeSend(databaseManager, entities);
                pkgManager.success(entities.getIdentity().getLong());
                AMPLogManager.info(String.format(Locale.getDefault(), "Envío de datos (p) - Entidad: %s - Completado", entities.getName()));
            } else {
                // Crear tabla temporal y actualizar datos a enviar
                createTmpTable(databaseManager, entities, tmpTableName);
                insertFieldsToSend(databaseManager, entities, tmpTableName);
                // A non-null result carries the server's rows, which are written into the staging
                // table by operation id before the reconciliation.
                EntityVersion sentData = pkgManager.send(entities);
                AMPLogManager.info(String.format(Locale.getDefault(), "Envío de datos (p) - Entidad: %s - Enviado", entities.getName()));
                if (sentData != null) {
                    AMPLogManager.info(String.format(Locale.getDefault(), "Envío de datos (p) - Entidad: %s - Procesado OK", entities.getName()));
                    // Se actualizan los datos
                    updateTmpSentData(databaseManager, sentData);
                    // Se completa el envío
                    completeSend(databaseManager, entities);
                    pkgManager.success(entities.getIdentity().getLong());
                    AMPLogManager.info(String.format(Locale.getDefault(), "Envío de datos (p) - Entidad: %s - Completado", entities.getName()));
                } else {
                    databaseManager.dropTable(tmpTableName);
                    AMPLogManager.info(String.format(Locale.getDefault(), "Envío de datos (p) - Entidad: %s - Procesado KO", entities.getName()));
                }
            }
        }
    }

    /**
     * Reconciles the staging table with the entity table. Operation ids edited after mSendDate are
     * collected first, so updateSentData() keeps their local changes and does not delete those
     * rows.
     */
    private void completeSend(DatabaseManager databaseManager, EntityVersion entity) {
        String entityName = entity.getName();
        String tableName = getTmpTableName(entity);
        // Lectura de operation id del envío actual y no enviadas duplicadas
        ArrayList<String> modifiedData = getModifiedOperationIds(databaseManager, entityName);
        updateSentData(databaseManager, modifiedData, entity, tableName);
    }

    /**
     * Returns a clone whose rows lose the empty data columns, unless the field is STRING,
     * STRING_INDEX or CHAR, and also lose columns with no field definition. $ columns and the
     * input are left unchanged. Row i of the clone is edited while row i of the input is scanned,
     * so both must keep the same order.
     */
    private EntityVersion getDataToSend2(EntityVersion entity) {
        EntityVersion entity1 = entity.clone();
        for (int i = 0; i < entity.getRowsCount(); i++) {
            EntityRow row = entity.getRows().get(i);
            for (EntityColumn column : row.getColumns()) {
                if (!column.getName().startsWith("$")) {
                    // Se comprueba si tiene valor o no. Los vacíos solo se mantienen
                    // si son de tipo STRING, STRING_INDEX o CHAR.
                    String fieldValue = column.getValue();
                    FieldVersion fieldDef = entity.getColumnByName(column.getName());
                    if (fieldDef != null) {
                        if ((fieldValue.length() == 0 && !(fieldDef.getFieldType().equals("STRING") || fieldDef.getFieldType().equals("STRING_INDEX") || fieldDef.getFieldType().equals("CHAR")))) {
                            entity1.getXmlDataSerialized().getEntity().getRowAt(i).deleteColumn(column);
                        }
                    } else {
                        entity1.getXmlDataSerialized().getEntity().getRowAt(i).deleteColumn(column);
                    }
                }
            }
        }
        return entity1;
    }

    /**
     * Clones the entity and removes from each row the data columns the active channel may not
     * carry, using the same channel rules as getDataToSendByChannel().
     */
    private EntityVersion getDataToSendByChannel2(int activeChannel, EntityVersion entity) {
        EntityVersion entity1 = entity.clone();
        ArrayList<String> columnsAllowed = new ArrayList<String>();

        // Rellenamos el array de columnas permitidas para el actual canal
        for (FieldVersion fieldVersion : entity.getColumns()) {
            if ((fieldVersion.getChannel() < 4) && (fieldVersion.getChannel() <= activeChannel)) {
                if (activeChannel != 6) {
                    columnsAllowed.add(fieldVersion.getName());
                }
            } else {
                if (fieldVersion.getChannel() == 6) {
                    columnsAllowed.add(fieldVersion.getName());
                }
            }
        }

        for (int i = 0; i < entity.getRowsCount(); i++) {
            EntityRow row = entity.getRows().get(i);
            if (row != null) {
                if (row.getColumnsSize() > 0) {
                    for (EntityColumn column : row.getColumns()) {
                        if (!column.getName().startsWith("$")) {
                            if (!columnsAllowed.contains(column.getName())) {
                                entity1.getXmlDataSerialized().getEntity().getRowAt(i).deleteColumn(column);
                                // A row that lost a column gets $delete set to false, so
                                // updateSentData() and deleteRows() keep the record instead of
                                // deleting it while part of it is unsent.
                                entity1.getXmlDataSerialized().getEntity().getRowAt(i).setColumnValue("$delete", "false");
                            }
                        }
                    }
                }
            }
        }
        return entity1;
    }

    /**
     * Moves the rows that fail checkIfCanSend() out of entity into a returned clone, keeping each
     * row's state aligned by index. entity itself is rebuilt with only the sendable rows and their
     * states.
     */
    private EntityVersion splitData(EntityVersion entity) {
        EntityVersion entityIncomplete = entity.clone();
        entityIncomplete.getXmlDataSerialized().getEntity().clearRows();
        entityIncomplete.getXmlRowState().clear();

        ArrayList<EntityRow> rows = new ArrayList<>();
        ArrayList<String> states = new ArrayList<>();
        for (int i = 0; i < entity.getRowsCount(); i++) {
            EntityRow row = entity.getRows().get(i);
            if (checkIfCanSend(row, entity.getColumns())) {
                rows.add(row);
                states.add(entity.getXmlRowState().get(i));
            } else {
                entityIncomplete.getXmlDataSerialized().getEntity().addRow(row);
                entityIncomplete.getXmlRowState().add(entity.getXmlRowState().get(i));
            }
        }
        entity.getXmlDataSerialized().getEntity().setRows(rows);
        entity.setXmlRowState(states);
        return entityIncomplete;
    }

    /*
     * Actualización de la tabla con los campos enviados
     */

    // Existe la tabla con los datos enviados
    private boolean existsTable(DatabaseManager databaseManager, String tableName) {
        // Looks the name up in sqlite_master, the SQLite catalog, so the check works without
        // touching the table itself.
        return databaseManager.check("SELECT name FROM sqlite_master WHERE type='table' AND name='" + tableName + "'");
    }

    // La tabla con los datos enviados tiene datos
    private boolean hasRows(DatabaseManager databaseManager, String tableName) {
        return databaseManager.check("select * from [" + tableName + "] limit 1");
    }

    /**
     * Creates the staging table from the entity table through copyTable and adds the TEXT column
     * $fields_to_send that insertFieldsToSend() fills.
     */
    private void createTmpTable(DatabaseManager databaseManager, EntityVersion entities, String tableName) {
        databaseManager.copyTable(entities.getName(), tableName);
        ColumnDefinition columnDefinition = new ColumnDefinition();
        columnDefinition.setName("$fields_to_send");
        columnDefinition.setType("TEXT");
        databaseManager.alterTable(tableName, new ColumnDefinition[]{columnDefinition});
        databaseManager.delete(tableName, "");
    }

    /**
     * Inserts one staging row per outgoing row, holding only $operation_id, $delete and
     * $fields_to_send; the other columns are filled later from the server's response. Columns
     * $operation_id, name, qty and $delete give $fields_to_send 'name,qty,', with a trailing
     * comma. A row with no columns adds an empty map.
     */
    private void insertFieldsToSend(DatabaseManager databaseManager, EntityVersion entities, String tableName) {
        ArrayList<HashMap<String, String>> values = new ArrayList<>();
        for (EntityRow row : entities.getRows()) {
            HashMap<String, String> map = new HashMap<>();
            StringBuilder fieldsToSend = new StringBuilder();
            for (EntityColumn column : row.getColumns()) {
                if (!column.getName().startsWith("$")) {
                    fieldsToSend.append(column.getName());
                    fieldsToSend.append(",");
                }
                map.put("$operation_id", row.getColumnValue("$operation_id"));
                map.put("$delete", row.getColumnValue("$delete"));
                map.put("$fields_to_send", fieldsToSend.toString());
            }
            values.add(map);
        }
        databaseManager.insert(tableName, values.toArray(new HashMap[values.size()]), false);
    }

    /**
     * Writes the server's returned values into the staging table with one bulk UPDATE, limited to
     * the returned operation ids. Each returned column becomes a CASE on [$operation_id], so every
     * staged row receives its own values.
     */
    private void updateTmpSentData(DatabaseManager databaseManager, EntityVersion entity) {
        String tableName = getTmpTableName(entity);
        BulkUpdate bulkUpdate = new BulkUpdate(tableName, new FieldValuesArrayList(), "");
        ArrayList<String> operationIds = new ArrayList<>();
        for (EntityRow row : entity.getRows()) {
            String operationId = row.getColumnValue("$operation_id");
            for (EntityColumn column : row.getColumns()) {
                bulkUpdate.getFieldValues().put(column.getName(), "$operation_id", operationId, column.getValue());
            }
            operationIds.add("'" + operationId + "'");
        }
        bulkUpdate.setCondition(String.format("[$operation_id] in (%s)", TextUtils.join(",", operationIds)));
        long beforeSend = System.currentTimeMillis();
        bulkUpdate(databaseManager, bulkUpdate);
        Log.d("TMPBULKUPDATE", String.valueOf(System.currentTimeMillis() - beforeSend));
    }

    /**
     * Collects the operation ids of entity rows whose $update_date, compared as a number through
     * the cast, is later than mSendDate, that is, rows edited after the current pass began.
     */
    private ArrayList<String> getModifiedOperationIds(DatabaseManager databaseManager, String resourceName) {
        HashMap<String, String>[] rows = databaseManager.executeSelect(String.format(Locale.getDefault(), "select [$operation_id] from %s where cast([$update_date] as numeric) > %d", resourceName, mSendDate));
        ArrayList<String> operationIds = new ArrayList<>();
        for (HashMap<String, String> row : rows) {
            operationIds.add(row.get("$operation_id"));
        }
        return operationIds;
    }

    /**
     * Applies a completed package to the entity table and then drops the staging table. Staged
     * rows marked for deletion and not edited since mSendDate are deleted with their blob files in
     * one statement. Every other staged row is changed by one bulk UPDATE: $action_operation
     * becomes U, the sent values are copied except fields edited locally, and unedited rows also
     * lose the sent fields from $update_fields and are marked not ready to send.
     */
    private void updateSentData(DatabaseManager databaseManager, ArrayList<String> modifiedOperationIds, EntityVersion entity, String tableName) {
        long beforeSend = System.currentTimeMillis();
        String resourceName = entity.getName();
        // Se hace una selección sobre la tabla de datos enviados o borrados
        HashMap<String, String>[] rowsSent = databaseManager.executeSelect("select * from " + tableName);
        Log.d("TMPROWS", String.valueOf(System.currentTimeMillis() - beforeSend));
        // Para cada registro enviado se comprueba si fue borrado
        ArrayList<String> deleteOperationIds = new ArrayList<>();
        ArrayList<String> otherOperationIds = new ArrayList<>();
        for (HashMap<String, String> rowSent : rowsSent) {
            String OPERATION_ID = rowSent.get("$operation_id");
            // A local edit made after the pass began cancels a staged deletion.
            boolean delete = Objects.equals(rowSent.get("$delete"), "true") && !modifiedOperationIds.contains(OPERATION_ID);
            if (delete)
                deleteOperationIds.add("'" + OPERATION_ID + "'");
            else
                otherOperationIds.add("'" + OPERATION_ID + "'");
        }

        HashMap<String, String>[] rowModified = new HashMap[0];
        String whereModified = null;
        // Only the kept rows need their current $update_fields, which decide which local edits to
        // preserve and which pending fields remain.
        if (otherOperationIds.size() > 0) {
            // Se hace una selección de todos los registros enviados que hayan sido modificados tras el envío
            whereModified = String.format("[$operation_id] in (%s)", TextUtils.join(",", otherOperationIds));
            beforeSend = System.currentTimeMillis();
            rowModified = databaseManager.executeSelect(String.format("select [$operation_id],[$update_fields] from %s where %s", resourceName, whereModified));
            Log.d("UPDATEFIELDS", String.valueOf(System.currentTimeMillis() - beforeSend));
        }

        BulkUpdate bulkUpdate = new BulkUpdate(resourceName, new FieldValuesArrayList(), "");

        // Blobs no nulos
        String blobNames = TextUtils.join(",", getAllBlobNames(entity).toArray());
        // Se inserta o actualiza cada registro enviado
        for (HashMap<String, String> rowSent : rowsSent) {
            String OPERATION_ID = rowSent.get("$operation_id");
            String where = String.format("[$operation_id]='%s'", OPERATION_ID);
            boolean changed = modifiedOperationIds.contains(OPERATION_ID);
            boolean delete = Objects.equals(rowSent.get("$delete"), "true") && !changed;
            if (delete) {
                if (blobNames != null && blobNames.length() > 0) {
                    // Se borran los blobs si proceden
                    deleteBlobs(databaseManager, resourceName, blobNames, where);
                }
                // Los registros se borran todos juntos al final del recorrido
            } else {
                bulkUpdate.getFieldValues().put("$action_operation", "$operation_id", OPERATION_ID, "U");
                if (!changed) {
                    // Si el registro no se ha modificado tras el envío, se desmarca
                    // como no enviado (rts=0) y se actualizan los update_fields.
                    // Para actualizar/borrar los update_fields, se parte de los que estaban en la entidad
                    // y se borran los campos correspondientes al actual campo $fields_to_send
                    if (rowModified.length > 0) {
                        // Sent fields are removed from the pending list: $update_fields
                        // 'name,qty,price' with $fields_to_send 'name,qty,' keeps 'price,'.
                        // String.split drops the trailing empty entry, so the final comma does not
                        // create a blank field name.
                        HashMap<String, String> rowFound = getRowByOperationId(rowModified, OPERATION_ID);
                        if (rowFound != null) {
                            String[] updatedFields = rowFound.get("$update_fields").split(",");
                            List<String> fieldsToSend = Arrays.asList(rowSent.get("$fields_to_send").split(","));
                            StringBuilder fieldsToKeep = new StringBuilder();
                            for (String field : updatedFields) {
                                if (!fieldsToSend.contains(field)) {
                                    fieldsToKeep.append(field);
                                    fieldsToKeep.append(",");
                                }
                            }
                            bulkUpdate.getFieldValues().put("$update_fields", "$operation_id", OPERATION_ID, fieldsToKeep.toString());
                        }
                    }
                    bulkUpdate.getFieldValues().put("$ready_to_send", "$operation_id", OPERATION_ID, "false");
                }
                // Si el registro se ha modificado tras el envío, sus campos modificados conservan el valor local
                HashMap<String, String> rowChanged = changed ? getRowByOperationId(rowModified, OPERATION_ID) : null;
                // rowChanged is looked up only for edited rows. When it is missing or has a null
                // $update_fields, the list is empty and every sent data field is copied.
                List<String> changedFields = rowChanged != null && rowChanged.get("$update_fields") != null ? Arrays.asList(rowChanged.get("$update_fields").split(",")) : new ArrayList<>();
                // Every staged column is considered, including $fields_to_send and $operation_id,
                // but the filter below lets through only data columns, $PK and the $HDN columns.
                for (Map.Entry<String, String> rowSentEntry : rowSent.entrySet()) {
                    // Si el campo no tiene valor a NULL y...
                    if (rowSentEntry.getValue() != null) {
                        // El campo no es de control ($ al inicio) ni modificado tras el envío, o es el campo $PK
                        // o empieza por $HDN
                        if ((!rowSentEntry.getKey().startsWith("$") && !changedFields.contains(rowSentEntry.getKey())) || rowSentEntry.getKey().equals("$PK") || rowSentEntry.getKey().startsWith("$HDN"))
                            bulkUpdate.getFieldValues().put(rowSentEntry.getKey(), "$operation_id", OPERATION_ID, rowSentEntry.getValue());
                    }
                }
            }
        }

        // The deleted ids are never in the update condition, so this delete and the bulk update
        // below touch different rows.
        if (deleteOperationIds.size() > 0) {
            // Una vez finalizado el recorrido para los campos no borrados,
            // se borrarán todos los registros con borrado previamente buscados
            String whereDelete = String.format("[$operation_id] in (%s)", TextUtils.join(",", deleteOperationIds));
            beforeSend = System.currentTimeMillis();
            databaseManager.execSQL(String.format("delete from %s where %s", resourceName, whereDelete));
            Log.d("DELETEROWS", String.valueOf(System.currentTimeMillis() - beforeSend));
        }

        // Actualización masiva
        if (whereModified != null && whereModified.length() > 0) {
            // The update is limited to the kept operation ids and runs only if there are any.
            // bulkUpdate() also stamps [$update_date] with the current time on each of those rows.
            bulkUpdate.setCondition(whereModified);
            bulkUpdate(databaseManager, bulkUpdate);
            Log.d("BULKUPDATE", String.valueOf(System.currentTimeMillis() - beforeSend));
        }

        // Dropping the staging table is what lets the next sendDataByPkg2() call send a new
        // package instead of resuming this one.
        databaseManager.dropTable(tableName);
    }

    /**
     * Deletes the files referenced by the listed blob columns of the matching rows, along with
     * each file's thumbnail from Path.getThumbnailPath(). Empty values and files that do not exist
     * are skipped.
     */
    private void deleteBlobs(DatabaseManager databaseManager, String resourceName, String blobNames, String where) {
        HashMap<String, String>[] records = databaseManager.executeSelect(String.format("select %s from %s where %s", blobNames, resourceName, where));
        if (records != null && records.length > 0) {
            for (HashMap<String, String> record : records) {
                for (Map.Entry<String, String> entry : record.entrySet()) {
                    String blobPath = entry.getValue();
                    if (blobPath != null && blobPath.length() > 0) {
                        if (FilesUtil.exists(blobPath))
                            FilesUtil.deleteFile(blobPath);
                        String thumbPath = Path.getThumbnailPath(blobPath);
                        if (FilesUtil.exists(thumbPath))
                            FilesUtil.deleteFile(thumbPath);
                    }
                }
            }
        }
    }

    /**
     * Builds one UPDATE that stamps [$update_date] and sets each field with a CASE on its
     * condition column, keeping the old value when no WHEN matches. Field name with updates a1 to
     * Ann and b2 to Bo becomes ",[name] = CASE [$operation_id] WHEN 'a1' THEN 'Ann' WHEN 'b2' THEN
     * 'Bo' ELSE [name] END", followed by the WHERE condition. Values are quoted through
     * escapeSqlValue(), and the statement runs inside a transaction.
     */
    public void bulkUpdate(DatabaseManager databaseManager, BulkUpdate bulkUpdate) {
        StringBuilder query = new StringBuilder();
        query.append("update " + bulkUpdate.getTable() + " ");
        query.append("SET [$update_date] = '" + System.currentTimeMillis() + "'");
        for (FieldValue fieldValue : bulkUpdate.getFieldValues()) {
            query.append(",[" + fieldValue.getUpdateField() + "] =\r\n");
            query.append("CASE [" + fieldValue.getConditiondField() + "]\r\n");
            for (Update update : fieldValue.getUpdates()) {
                query.append("WHEN '" + escapeSqlValue(update.getConditionValue()) + "' THEN '" + escapeSqlValue(update.getNewValue()) + "'\r\n");
            }
            // Los registros sin valor para el campo lo conservan
            query.append("ELSE [" + fieldValue.getUpdateField() + "]\r\n");
            query.append("END\r\n");
        }
        query.append("WHERE " + bulkUpdate.getCondition());
        // A lambda needs an effectively final reference, hence the second variable for the
        // builder.
        StringBuilder finalQuery = query;
        databaseManager.inTransaction(connector -> connector.execSQL(finalQuery.toString()));
    }

    // Duplica las comillas simples para poder incluir el valor como literal SQL
    private String escapeSqlValue(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * One staging table per entity name: entity Orders uses TMP_Orders, which is how a later pass
     * finds an unfinished package.
     */
    private String getTmpTableName(EntityVersion entities) {
        return "TMP_" + entities.getName();
    }

    /**
     * Returns the first row that has the id as any of its values, or null when none matches. The
     * rows passed here hold only [$operation_id] and [$update_fields].
     */
    private HashMap<String, String> getRowByOperationId(HashMap<String, String>[] rowModified, String operationId) {
        for (HashMap<String, String> row : rowModified) {
            if (row.containsValue(operationId)) {
                return row;
            }
        }
        return null;
    }

    /**
     * Deletes, one row at a time, the rows whose $delete is the text true, removing their blob
     * files first while the paths can still be read from the table.
     */
    private void deleteRows(EntityVersion entity) {
        DatabaseManager databaseManager = Global.getDatabaseManager(mContext);
        // Blobs no nulos
        String blobNames = TextUtils.join(",", getAllBlobNames(entity).toArray());
        // Se borra cada registro marcado como borrado
        for (EntityRow row : entity.getRows()) {
            boolean delete = Objects.equals(row.getColumnValue("$delete"), "true");
            if (delete) {
                String where = String.format("[$operation_id]='%s'", row.getColumnValue("$operation_id"));
                if (blobNames != null && blobNames.length() > 0) {
                    // Se borran los blobs si proceden
                    deleteBlobs(databaseManager, entity.getName(), blobNames, where);
                }
                databaseManager.delete(entity.getName(), where);
            }
        }
    }

    /**
     * Describes one bulk UPDATE for bulkUpdate(): the target table, the per-field CASE lists and
     * the WHERE condition.
     */
    private static class BulkUpdate {

        public String table;
        public FieldValuesArrayList fieldValues;
        public String condition;

        public BulkUpdate(String table, FieldValuesArrayList fieldValues, String condition) {
            this.table = table;
            this.fieldValues = fieldValues;
            this.condition = condition;
        }

        public String getTable() {
            return table;
        }

        public void setTable(String table) {
            this.table = table;
        }

        public FieldValuesArrayList getFieldValues() {
            return fieldValues;
        }

        public void setFieldValues(FieldValuesArrayList fieldValues) {
            this.fieldValues = fieldValues;
        }

        public String getCondition() {
            return condition;
        }

        public void setCondition(String condition) {
            this.condition = condition;
        }

    }

    /**
     * Groups CASE entries by target field, keeping fields in first-use order.
     */
    private static class FieldValuesArrayList extends ArrayList<FieldValue> {

        /**
         * The first put for a field fixes its condition column. Later puts for the same field only
         * append WHEN pairs, even if they pass a different condition column.
         */
        public void put(String updateField, String conditiondField, String conditionValue, String newValue) {
            FieldValue fieldValue = get(updateField);
            if (fieldValue == null) {
                fieldValue = new FieldValue(updateField, conditiondField, new ArrayList<>());
                add(fieldValue);
            }
            fieldValue.getUpdates().add(new Update(conditionValue, newValue));
        }

        /**
         * Linear search by field name; returns null when the field has no entry yet.
         */
        public FieldValue get(String updateField) {
            for (FieldValue fieldValue : this) {
                if (fieldValue.getUpdateField().equals(updateField)) {
                    return fieldValue;
                }
            }
            return null;
        }

    }

    /**
     * One SET clause: the field to update, the column its CASE tests, and the WHEN pairs in
     * insertion order.
     */
    private static class FieldValue {

        public String updateField;
        public String conditiondField;
        public ArrayList<Update> updates;

        public FieldValue(String updateField, String conditiondField, ArrayList<Update> updates) {
            this.updateField = updateField;
            this.conditiondField = conditiondField;
            this.updates = updates;
        }

        public String getUpdateField() {
            return updateField;
        }

        public void setUpdateField(String updateField) {
            this.updateField = updateField;
        }

        public String getConditiondField() {
            return conditiondField;
        }

        public void setConditiondField(String conditiondField) {
            this.conditiondField = conditiondField;
        }

        public ArrayList<Update> getUpdates() {
            return updates;
        }

        public void setUpdates(ArrayList<Update> updates) {
            this.updates = updates;
        }

    }

    /**
     * One WHEN pair: when the condition column equals conditionValue, the field takes newValue.
     */
    private static class Update {

        public String conditionValue;
        public String newValue;

        public Update(String conditionValue, String newValue) {
            this.conditionValue = conditionValue;
            this.newValue = newValue;
        }

        public String getConditionValue() {
            return conditionValue;
        }

        public void setConditionValue(String conditionValue) {
            this.conditionValue = conditionValue;
        }

        public String getNewValue() {
            return newValue;
        }

        public void setNewValue(String newValue) {
            this.newValue = newValue;
        }

    }

    /**
     * Worker that keeps running passes until no re-execution was requested during the last one.
     * Each pass sends onStartSend and runs processEntitiesData(). onStopSend is sent once at the
     * end, after the token is cleared.
     */
    private class SendDataThread extends Thread {

        boolean mReExecution;

        public SendDataThread() {
            mReExecution = false;
        }

        @Override
        public void run() {
            Log.d("SendDataThread", "Hilo de envío iniciado.");
            mFlag = true;
            do {
                // The flag is cleared before the pass, so a reExecute() call that arrives during
                // it triggers one more pass.
                mReExecution = false;
                try {
                    sendOnStartSend();
                    processEntitiesData();
                } catch (Exception ex) {
                    // Every exception is caught and logged, so one failed pass does not end the
                    // worker before onStopSend is sent.
                    AMPLogManager.warn(Global.getStackTraceLog("Envío de datos - Error: " + getErrorMessage(ex), ex));
                }
            } while (mReExecution);
            mFlag = false;
            mToken = null;
            sendOnStopSend();
            Log.d("SendDataThread", "Hilo de envío finalizado.");
        }

        /**
         * Called by asyncSend() on a live worker. The loop checks the flag only after each pass.
         */
        public void reExecute() {
            mReExecution = true;
            Log.d("SendDataThread", "Re-ejecución del hilo");
        }
    }

    /**
     * Callbacks from the send passes. They run on whichever thread performs the send: the
     * background worker or the syncSend() caller.
     */
    public interface OnSendDataListener {

        public void onStartSend();

        public void onStopSend();

        public void onSendData();

        /**
         * Receives the package id and count reported by the package sender during smart-synchro
         * sends.
         */
        public void onDataProgress(int idPackage, int total);

    }

}
