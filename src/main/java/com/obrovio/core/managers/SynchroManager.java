package com.obrovio.core.managers;

import android.content.Context;

import com.obrovio.core.exceptions.SendDataException;
import com.obrovio.core.exceptions.TokenException;
import com.obrovio.core.globals.Global;
import com.obrovio.core.threads.SynchroThread;
import com.obrovio.data.services.entities.EntityVersion;
import com.obrovio.data.services.token.Credentials;
import com.obrovio.webservice.objects.SoapException;

import java.io.IOException;

/**
 * <p>Esta clase gestiona los hilos que se encargan de enviar y recibir datos desde el dispositivo.</p>
 */

public class SynchroManager {

    private static SynchroThread mSynchroThread;

    /**
     * Con esta función se inicia el envío/recibo de datos.
     *
     * @param context  Contexto
     * @param blocking {@code True} para iniciar el hilo de sincronización, {@code False} para realizar un envío asíncrono.
     */

    public static void start(Context context, boolean blocking) {

        initSynchroThread(context);
        StatusBarNotificationManager.setupSynchroThreadProgressNotification(context);

        if (blocking) {
            try {
                mSynchroThread.start();
            } catch (Exception e) {
                AMPLogManager.error(Global.getStackTraceLog(
                        "Gestor de sincronización - start - true", e));
            }
        } else {
            try {
                mSynchroThread.asyncSend();
            } catch (Exception e) {
                AMPLogManager.error(Global.getStackTraceLog(
                        "Gestor de sincronización - start - false", e));
            }
        }
    }

    /**
     * Con esta función se para el envío/recibo de datos.
     */

    public static void stop(Context context) {
        if (mSynchroThread != null) {

            mSynchroThread.interrupt();
            mSynchroThread.removeAllOnSendDataListener();
            StatusBarNotificationManager.removeSynchroThreadProgressNotification(context);
            mSynchroThread = null;
        }
    }

    /**
     * Esta función saber si el hilo que se encarga del envío está en ejecución.
     *
     * @return {@code True} si fue iniciado el hilo de sincronización; de lo contrario, {@code False}.
     */

    public static boolean isRunning() {
        boolean result = false;

        if (mSynchroThread != null) {
            result = mSynchroThread.isAlive();
        }

        return result;
    }

    /**
     * Con esta función se inicia el envío/recibo de datos.
     *
     * @param context     Contexto
     * @param credentials Credenciales que sirven para identificar al dispositivo.
     */

    public static void syncSend(Context context, Credentials credentials) throws SendDataException,
            TokenException,
            IOException,
            SoapException {

        initSynchroThread(context);
        mSynchroThread.syncSend(credentials);
    }

    /**
     * Esta función envía los datos al servidor.
     *
     * @param context Contexto
     */

    public static void syncSend(Context context) throws SendDataException,
            TokenException,
            IOException,
            SoapException {

        initSynchroThread(context);
        mSynchroThread.syncSend(null);
    }

    /**
     * Esta función envía los datos al servidor.
     *
     * @param context     Contexto
     * @param credentials Credenciales utilizadas para identificar si el usuario tiene acceso permitido a los servicios donde residen los entes solicitados.
     * @param filterEntityVersions Colección de entes de los cuales serán enviados los datos.
     * @throws SendDataException
     * @throws TokenException
     * @throws IOException
     * @throws SoapException
     */

    public static void syncSend(Context context, Credentials credentials, EntityVersion filterEntityVersions) throws SendDataException,
            TokenException,
            IOException,
            SoapException {

        initSynchroThread(context);
        mSynchroThread.syncSend(credentials, filterEntityVersions);
    }

    public static void syncSend(Context context, EntityVersion filterEntityVersions) throws SendDataException,
        TokenException,
        IOException,
        SoapException {

        initSynchroThread(context);
        mSynchroThread.syncSend(null, filterEntityVersions);
    }

    /**
     * Inserta un detector de eventos.
     *
     * @param onSendDataListener Detector de eventos.
     */

    public static void addOnSendDataListener(SynchroThread.OnSendDataListener onSendDataListener) {
        if (mSynchroThread != null) {
            mSynchroThread.addOnSendDataListener(onSendDataListener);
        }
    }

    /**
     * Elimina un detector de eventos.
     *
     * @param onSendDataListener Detector de eventos.
     */

    public static void removeOnSendDataListener(SynchroThread.OnSendDataListener onSendDataListener) {
        if (mSynchroThread != null) {
            mSynchroThread.removeOnSendDataListener(onSendDataListener);
        }
    }

    /**
     * Esta función se obtiene la última fecha del proceso de sincronización.
     *
     * @return Fecha de la última sincronización en milisegundos (ms).
     */

    public static long getLastSynchroDate() {
        if (mSynchroThread != null) {
            return mSynchroThread.getLastSynchroDate();
        }
        return 0;
    }

    /**
     * Esta función obtiene la última fecha de sincronización en línea (EJM: Si la fecha de última sincronización - cualquier tipo con el que se haya sincronizado - fue hace dos minutos y la última fecha de sincronización en línea fue hace 5 días, entonces este método retornará la fecha de hace 5 días).
     *
     * @return Fecha de la última sincronización en milisegundos (ms).
     */

    public static long getLastOnlineSynchroDate() {
        if (mSynchroThread != null) {
            return mSynchroThread.getLastOnlineSynchroDate();
        }
        return 0;
    }

    private static void initSynchroThread(Context context) {
        if (mSynchroThread == null) {
            mSynchroThread = new SynchroThread(context);
        }
    }
}
