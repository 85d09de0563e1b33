package com.obrovio.sqliteprovider.connectors;

import android.content.ContentValues;
import android.database.Cursor;

import com.obrovio.data.services.sgf.AlarmLog;
import com.obrovio.data.services.sgf.AlarmLogList;
import com.obrovio.data.services.sgf.PositionInfo;
import com.obrovio.data.services.sgf.PositionInfoList;
import com.obrovio.data.services.sgf.TrackingInfo;
import com.obrovio.data.services.sgf.Vehicle;
import com.obrovio.data.services.sgf.VehicleAlarm;
import com.obrovio.data.services.sgf.VehicleState;

import java.util.ArrayList;

import org.sqlite.database.SQLException;

/**
 * Datos relacionados con el envío de datos para el servicio de rastreo satelital de Fleet.
 */
public class FleetConnector extends BaseConnector {

    /**
     * Datos relacionados con el envío de datos para el servicio de rastreo satelital de Fleet
     */
    public FleetConnector(String password) {
        super(password);
    }

    public void init(String path) {
        open(path);
        createTables();
        close();
    }


    /**
     * Nombre de la tabla a TRACKING_TABLE, usada para el almacenamiento temporal de los rastreos continuos
     */
    public static final String TRACKING_TABLE = "_Tracking_Position";

    /**
     * Inserta un registro dentro de la base de datos, salvo que ya exista uno con las mismas coordenadas y fecha GPS
     *
     * @param info registro con la información de la posición para insertar
     */
    public void insertPositionInfo(PositionInfo info) throws SQLException {

        if (mDb == null || !mDb.isOpen()) {
            throw new SQLException("databaseClosed");
        }
        if (!check(TRACKING_TABLE, "XCOORD = ? and YCOORD = ? and DATETIMEGPS = ?", new String[]
                {String.valueOf(info.getXCoord()), String.valueOf(info.getYCoord()), info.getDatetimeGPS()})) {

            ContentValues values = new ContentValues();
            values.put("IDDEVICE", info.getIdDevice());
            values.put("XCOORD", String.valueOf(info.getXCoord()));
            values.put("YCOORD", String.valueOf(info.getYCoord()));
            values.put("ZCOORD", String.valueOf(info.getZCoord()));
            values.put("SPEED", String.valueOf(info.getSpeed()));
            values.put("COURSE", String.valueOf(info.getCourse()));
            values.put("DATETIMEDEVICE", info.getDatetimeDevice());
            values.put("DATETIMEGPS", info.getDatetimeGPS());
            values.put("VEHICLE", String.valueOf(info.getUIDVehiculo()));
            values.put("STATE", String.valueOf(info.getIDEstado()));
            values.put("POSITION_OK", String.valueOf(info.isPositionOk()));

            mDb.insertOrThrow(TRACKING_TABLE, null, values);
        }
    }

    /**
     * Obtiene una lista de posiciones de los rastreos almacenados
     *
     * @param limit Límite de registros
     * @return Lista de rastreos (si no tiene registros devuelve null)
     */
    public PositionInfoList getPositionInfoList(int limit) throws SQLException {

        PositionInfoList infolist = null;

        if (mDb == null || !mDb.isOpen()) {
            throw new SQLException("databaseClosed");
        }

        Cursor cursor = mDb.query(TRACKING_TABLE, null, null, null, null, null, null, String.valueOf(limit));
        if (cursor.moveToFirst()) {
            infolist = getPositionInfoListFormCursor(cursor);
        }
        cursor.close();
        return infolist;
    }

    /**
     * Elimina de la base de datos local los primeros registros de rastreo, por orden de inserción.
     *
     * @param records Numero de registros a eliminar
     * @throws SQLException La base de datos debe estar abierta antes de realizar la operación
     */
    public void deleteLastPositionInfo(int records) throws SQLException {
        if (mDb == null || !mDb.isOpen()) {
            throw new SQLException("databaseClosed");
        }
        String queryDelete =  Queries.deleteLastPositionInfo(records);
        mDb.execSQL(queryDelete);
    }

    /**
     * Elimina de una vez todos los registros de la tabla
     *
     * @throws SQLException La base de datos debe estar abierta antes de realizar la operación
     */
    public void deletePositionInfo() throws SQLException {

        if (mDb == null || !mDb.isOpen()) {
            throw new SQLException("databaseClosed");
        }
        mDb.delete(TRACKING_TABLE, null, null);

    }

    /**
     * Nombre de la tabla a TRACKING_INFO_TABLE, usada para el almacenamiento de la información del rastreo continuo
     */
    public static final String TRACKING_INFO_TABLE = "_Tracking_Info";

    /**
     * Inserta un registro dentro de la base de datos, o actualiza el existente si ya hay uno
     *
     * @param info registro con la información del rastreo para insertar
     */
    public void insertTrackingInfo(TrackingInfo info) throws SQLException {

        if (mDb == null || !mDb.isOpen()) {
            throw new SQLException("databaseClosed");
        }

        ContentValues values = new ContentValues();
        values.put("UIDVEHICLE", String.valueOf(info.getVehicleUID()));
        values.put("REGISTRATION", info.getVehicleRegistration());
        values.put("STATE_ID", String.valueOf(info.getVehicleStateId()));
        values.put("STATE_NAME", info.getVehicleStateName());

        if(check(TRACKING_INFO_TABLE, null, null)){
             mDb.update(TRACKING_INFO_TABLE, values, null, null);
        }
        else {
            mDb.insertOrThrow(TRACKING_INFO_TABLE, null, values);
        }
    }

    /**
     * Obtiene la información para el rastreo continuo
     *
     * @return La información de rastreo continuo (null si no hay registros)
     */
    public TrackingInfo getTrackingInfo() throws SQLException {

        TrackingInfo info = null;

        if (mDb == null || !mDb.isOpen()) {
            throw new SQLException("databaseClosed");
        }

        Cursor cursor = mDb.query(TRACKING_INFO_TABLE, null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            info = getTrakingInfoFormCursor(cursor);
        }
        cursor.close();
        return info;
    }

    /**
     * Elimina de una vez todos los registros de la tabla
     *
     * @throws SQLException La base de datos debe estar abierta antes de realizar la operación
     */
    public void deleteTrackingInfo() throws SQLException {
        if (mDb == null || !mDb.isOpen()) {
            throw new SQLException("databaseClosed");
        }
        mDb.delete(TRACKING_INFO_TABLE, null, null);
    }

    /**
     * Nombre de la tabla a VEHICLES_TABLE, usada para el almacenamiento de los vehículos para el rastreo satelital
     */
    public static final String VEHICLES_TABLE = "_Vehicles";

    /**
     * Inserta un registro dentro de la base de datos
     *
     * @param vehicle registro con la información del vehículo para insertar
     */
    public void insertVehicle(Vehicle vehicle) throws SQLException {

        if (mDb == null || !mDb.isOpen()) {
            throw new SQLException("databaseClosed");
        }

        ContentValues values = new ContentValues();
        values.put("UIDVEHICLE", String.valueOf(vehicle.getVehicleUID()));
        values.put("REGISTRATION", vehicle.getRegistration());

        mDb.insertOrThrow(VEHICLES_TABLE, null, values);
    }

    /**
     * Insertar un conjunto de vehículos que se utilizarán para el rastreo satelital
     *
     * @param vehicleList es la lista de vehículos a insertar en la base de datos
     */
    public void insertVehicles(ArrayList<Vehicle> vehicleList) {

        if (mDb == null || !mDb.isOpen()) {
            throw new SQLException("databaseClosed");
        }

        if (vehicleList != null && vehicleList.size() > 0) {
            mDb.beginTransaction();
            try {
                for (Vehicle vehicle : vehicleList) {
                    insertVehicle(vehicle);
                }
                mDb.setTransactionSuccessful();
            } catch (SQLException e) {
                throw e;
            } finally {
                mDb.endTransaction();
            }
        }
    }

    /**
     * Obtiene de la base de datos los vehículos relacionados con el rastreo satelital
     */
    public ArrayList<Vehicle> getVehicles() throws SQLException {

        ArrayList<Vehicle> vehicles = null;

        if (mDb == null || !mDb.isOpen()) {
           throw new SQLException("databaseClosed");
        }

        Cursor cursor = mDb.query(VEHICLES_TABLE, null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            vehicles = getVehiclesFormCursor(cursor);
        }
        cursor.close();
        return vehicles;
    }

    /**
     * Obtiene de la base de datos el vehículo con el identificador indicado (null si no lo encuentra)
     */
    public Vehicle getVehicleByUID(long vehicleUID) throws SQLException {

        Vehicle vehicle = null;

        if (mDb == null || !mDb.isOpen()) {
           throw new SQLException("databaseClosed");
        }

        Cursor cursor = mDb.query(VEHICLES_TABLE, null, "UIDVEHICLE=?", new String[] {String.valueOf(vehicleUID)}, null, null, null);
        if (cursor.moveToFirst()) {
            vehicle = getVehicleFormCursor(cursor);
        }
        cursor.close();
        return vehicle;
    }

    /**
     * Elimina de una vez todos los registros de la tabla
     *
     * @throws SQLException La base de datos debe estar abierta antes de realizar la operación
     */
    public void deleteVehicles() throws SQLException {
        if (mDb == null || !mDb.isOpen()) {
            throw new SQLException("databaseClosed");
        }

        mDb.delete(VEHICLES_TABLE, null, null);
    }

    /**
     * Nombre de la tabla VEHICLE_STATES_TABLE, usada para el almacenamiento de los estados para vehículos relacionados
     * con el rastreo satelital
     */
    public static final String VEHICLE_STATES_TABLE = "_Vehicle_States";

    /**
     * Insertar un estado de vehículo dentro de la base de datos
     *
     * @param vehicleState registro con la información del estado a insertar
     * @throws SQLException La base de datos debe estar abierta antes de realizar la operación
     */
    public void insertVehicleState(VehicleState vehicleState) throws SQLException {

        if (mDb == null || !mDb.isOpen()) {
            throw new SQLException("databaseClosed");
        }

        ContentValues values = new ContentValues();
        values.put("ID", String.valueOf(vehicleState.getId()));
        values.put("NAME", vehicleState.getName());
        values.put("AUTO", String.valueOf(vehicleState.isAuto()));

        mDb.insertOrThrow(VEHICLE_STATES_TABLE, null, values);
    }

    /**
     * Insertar un conjunto de estados de vehículo dentro de la base de datos
     *
     * @param vehicleStates la lista de estados a insertar
     * @throws SQLException La base de datos debe estar abierta antes de realizar la operación
     */
    public void insertVehicleStates(ArrayList<VehicleState> vehicleStates) throws SQLException {
        if (mDb == null || !mDb.isOpen()) {
            throw new SQLException("databaseClosed");
        }

        if (vehicleStates != null && vehicleStates.size() > 0) {
            mDb.beginTransaction();
            try {
                for (VehicleState vehicleState : vehicleStates) {
                    insertVehicleState(vehicleState);
                }
                mDb.setTransactionSuccessful();
            } catch (SQLException e) {
                throw e;
            } finally {
                mDb.endTransaction();
            }
        }
    }

    /**
     * Obtiene de la base de datos la lista de los estados de vehículo existentes
     *
     * @return una lista de estados con la lista completa
     * @throws SQLException La base de datos debe estar abierta antes de realizar la operación
     */
    public ArrayList<VehicleState> getVehicleStates() throws SQLException {

        ArrayList<VehicleState> vehicleStates = null;

        if (mDb == null || !mDb.isOpen()) {
            throw new SQLException("databaseClosed");
        }

        Cursor cursor = mDb.query(VEHICLE_STATES_TABLE, null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            vehicleStates = getVehicleStatesFormCursor(cursor);
        }
        cursor.close();
        return vehicleStates;
    }

    /**
     * Obtiene el estado de vehículo para un identificador determinado
     *
     * @param id el identificador del estado
     * @return el estado buscado (si no lo encontró devuelve null)
     * @throws SQLException La base de datos debe estar abierta antes de realizar la operación
     */
    public VehicleState getVehicleStateById(int id) throws SQLException {
        VehicleState vehicleState = null;
        if (mDb == null || !mDb.isOpen()) {
            throw new SQLException("databaseClosed");
        }

        Cursor cursor = mDb.query(VEHICLE_STATES_TABLE, null, "ID=?", new String[] {String.valueOf(id)}, null, null, null);
        if (cursor.moveToFirst()) {
            vehicleState = getVehicleStateFormCursor(cursor);
        }
        cursor.close();
        return vehicleState;
    }

    /**
     * Obtiene de base de datos la lista de estados de vehículo cuyo indicador automático coincide con el indicado
     *
     * @param auto valor del indicador automático a buscar
     * @return la lista de estados
     * @throws SQLException La base de datos debe estar abierta antes de realizar la operación
     */
    public ArrayList<VehicleState> getVehicleStatesAuto(boolean auto) throws SQLException {
        ArrayList<VehicleState> vehicleStates = null;
        if (mDb == null || !mDb.isOpen()) {
            throw new SQLException("databaseClosed");
        }
        Cursor cursor = mDb.query(VEHICLE_STATES_TABLE, null, "AUTO=?", new String[] {String.valueOf(auto)}, null, null, null);
        if (cursor.moveToFirst()) {
            vehicleStates = getVehicleStatesFormCursor(cursor);
        }
        cursor.close();
        return vehicleStates;
    }


    /**
     * Elimina todos los registros de estados almacenados en base de datos
     *
     * @throws SQLException La base de datos debe estar abierta antes de realizar la operación
     */
    public void deleteVehicleStates() throws SQLException {
        if (mDb == null || !mDb.isOpen()) {
            throw new SQLException("databaseClosed");
        }

        mDb.delete(VEHICLE_STATES_TABLE, null, null);
    }

    /**
     * Nombre de la tabla  VEHICLE_ALARMS_TABLE, usada para el almacenamiento de los tipos de alarmas relacionadas con el
     * rastreo satelital
     */
    public static final String VEHICLE_ALARMS_TABLE = "_Vehicle_Alarms";

    /**
     * Insertar una alarma dentro de la base de datos
     *
     * @param alarm registro con la información de la alarma que se va a insertar
     * @throws SQLException La base de datos debe estar abierta antes de realizar la operación
     */
    public void insertVehicleAlarm(VehicleAlarm alarm) throws SQLException {

        if (mDb == null || !mDb.isOpen()) {
            throw new SQLException("databaseClosed");
        }

        ContentValues values = new ContentValues();
        values.put("ID", String.valueOf(alarm.getId()));
        values.put("NAME", alarm.getName());
        values.put("AUTO", String.valueOf(alarm.isAuto()));
        values.put("CONFIG", alarm.getConfig());

        mDb.insertOrThrow(VEHICLE_ALARMS_TABLE, null, values);
    }

    /**
     * Insertar una lista de alarma dentro de la base de datos
     *
     * @param alarms lista de alarmas a insertar
     * @throws SQLException La base de datos debe estar abierta antes de realizar la operación
     */
    public void insertVehicleAlarms(ArrayList<VehicleAlarm> alarms) throws SQLException {

        if (mDb == null || !mDb.isOpen()) {
            throw new SQLException("databaseClosed");
        }

        if (alarms != null && alarms.size() > 0) {
            mDb.beginTransaction();
            try {
                for (VehicleAlarm vehicleAlarm : alarms) {
                    insertVehicleAlarm(vehicleAlarm);
                }
                mDb.setTransactionSuccessful();
            } catch (SQLException e) {
                throw e;
            } finally {
                mDb.endTransaction();
            }
        }
    }

    /**
     * Obtiene de la base de datos la lista de alarmas existentes
     *
     * @return la lista de alarmas almacenadas en la base de datos
     * @throws SQLException La base de datos debe estar abierta antes de realizar la operación
     */
    public ArrayList<VehicleAlarm> getVehicleAlarms() {

        ArrayList<VehicleAlarm> vehicleAlarms = null;

        if (mDb == null || !mDb.isOpen()) {
            throw new SQLException("databaseClosed");
        }

        Cursor cursor = mDb.query(VEHICLE_ALARMS_TABLE, null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            vehicleAlarms = getVehicleAlarmsFormCursor(cursor);
        }
        cursor.close();
        return vehicleAlarms;
    }

    /**
     * Obtiene de la base de datos el tipo de alarma con el identificador especificado
     *
     * @param id el identificador del tipo de alarma a buscar
     *@return el tipo de alarma encontrado, null si no encontró nada
     * @throws SQLException La base de datos debe estar abierta antes de realizar la operación
     */
    public VehicleAlarm getVehicleAlarmById(int id) throws SQLException {
        VehicleAlarm vehicleAlarm = null;
        if (mDb == null || !mDb.isOpen()) {
            throw new SQLException("databaseClosed");
        }

        Cursor cursor = mDb.query(VEHICLE_ALARMS_TABLE, null, "ID=?", new String[] {String.valueOf(id)}, null, null, null);
        if (cursor.moveToFirst()) {
            vehicleAlarm = getVehicleAlarmFormCursor(cursor);
        }
        cursor.close();
        return vehicleAlarm;
    }

    /**
     * Obtiene de base de datos la lista de tipos de alarma cuyo indicador automático coincide con el indicado
     *
     * @param auto valor del indicador automático a buscar
     * @return la lista de tipos de alarma solicitada
     * @throws SQLException La base de datos debe estar abierta antes de realizar la operación
     */
    public ArrayList<VehicleAlarm> getVehicleAlarmsAuto(boolean auto) throws SQLException {
        ArrayList<VehicleAlarm> vehicleAlarms = null;
        if (mDb == null || !mDb.isOpen()) {
            throw new SQLException("databaseClosed");
        }
        Cursor cursor = mDb.query(VEHICLE_ALARMS_TABLE, null, "AUTO=?", new String[] {String.valueOf(auto)}, null, null, null);
        if (cursor.moveToFirst()) {
            vehicleAlarms = getVehicleAlarmsFormCursor(cursor);
        }
        cursor.close();
        return vehicleAlarms;
    }


    /**
     * Elimina todos los registros de tipos de alarma almacenados en base de datos
     *
     * @throws SQLException La base de datos debe estar abierta antes de realizar la operación
     */
    public void deleteVehicleAlarms() throws SQLException {
        if (mDb == null || !mDb.isOpen()) {
            throw new SQLException("databaseClosed");
        }

        mDb.delete(VEHICLE_ALARMS_TABLE, null, null);
    }

   /**
     * Nombre de la tabla ALARMS_LOGS_TABLE, usada para el almacenamiento temporal de las alarmas disparadas
     * en los dispositivos cuando se está realizando el rastreo satelital
     */
    public static final String ALARMS_LOGS_TABLE = "_Alarm_Logs";

    /**
     * Insertar un registro de alarma disparada por un evento dentro de la base de datos
     *
     * @param alarmLog el registro a insertar
     * @throws SQLException La base de datos debe estar abierta antes de realizar la operación
     */
    public void insertAlarmLog(AlarmLog alarmLog) throws SQLException {

        if (mDb == null || !mDb.isOpen()) {
            throw new SQLException("databaseClosed");
        }

        ContentValues values = new ContentValues();
        values.put("ID", String.valueOf(alarmLog.getAlarm()));
        values.put("DATE", alarmLog.getFireDate());
        values.put("XCOORD", String.valueOf(alarmLog.getXCoord()));
        values.put("YCOORD", String.valueOf(alarmLog.getYCoord()));
        values.put("VEHICLEUID", String.valueOf(alarmLog.getUIDVehicle()));
        values.put("LEVEL_ID", String.valueOf(alarmLog.getLevel()));
        values.put("DETAILS", alarmLog.getDetails());
        values.put("CONFIG", alarmLog.getConfig());

        mDb.insertOrThrow(ALARMS_LOGS_TABLE, null, values);
    }

    /**
     * Insertar un conjunto de registros de alarma disparada por un evento dentro de la base de datos
     *
     * @param alarmLogList registros a insertar
     * @throws SQLException La base de datos debe estar abierta antes de realizar la operación
     */
    public void insertAlarmLogs(AlarmLogList alarmLogList) throws SQLException {

        if (mDb == null || !mDb.isOpen()) {
            throw new SQLException("databaseClosed");
        }

        if (alarmLogList != null && alarmLogList.size() > 0) {
            mDb.beginTransaction();
            try {
                for (AlarmLog alarmLog : alarmLogList.getAlarms()) {
                    insertAlarmLog(alarmLog);
                }
                mDb.setTransactionSuccessful();
            } catch (SQLException e) {
                throw e;
            } finally {
                mDb.endTransaction();
            }
        }
    }

    /**
     * Obtiene de la base de datos una lista limitada de los registros de alarmas disparadas
     *
     * @param limit Límite de registros (sin límite si no es positivo)
     * @return los registros de alarmas disparadas (null si no hay registros)
     * @throws SQLException La base de datos debe estar abierta antes de realizar la operación
     */
    public AlarmLogList getAlarmLogs(int limit) throws SQLException {
        AlarmLogList alarmLogList = null;

        if (mDb == null || !mDb.isOpen()) {
            throw new SQLException("databaseClosed");
        }
        String limitTxt = limit > 0 ? String.valueOf(limit) : null;
        Cursor cursor = mDb.query(ALARMS_LOGS_TABLE, null, null, null, null, null, null, limitTxt);
        if (cursor.moveToFirst()) {
            alarmLogList = getAlarmLogListFormCursor(cursor);
        }
        cursor.close();
        return alarmLogList;
    }


    /**
     * Elimina de la base de datos local los primeros registros de alarmas disparadas, por orden de inserción.
     *
     * @param records Numero de registros a eliminar
     * @throws SQLException La base de datos debe estar abierta antes de realizar la operación
     */
    public void deleteLastAlarmLogs(int records) throws SQLException {
        if (mDb == null || !mDb.isOpen()) {
            throw new SQLException("databaseClosed");
        }
        String queryDelete =  Queries.deleteLastAlarmLogs(records);
        mDb.execSQL(queryDelete);
    }


    /**
     * Elimina todos los registros de alarmas disparadas almacenadas en la base de datos
     *
     * @throws SQLException La base de datos debe estar abierta antes de realizar la operación
     */
    public void deleteAlarmLogs() throws SQLException {
        if (mDb == null || !mDb.isOpen()) {
            throw new SQLException("databaseClosed");
        }

        mDb.delete(ALARMS_LOGS_TABLE, null, null);
    }

    private PositionInfoList getPositionInfoListFormCursor(Cursor cursor) {

        PositionInfoList locations = new PositionInfoList();
        do {
            locations.add(getPositionInfoFormCursor(cursor));
        } while (cursor.moveToNext());
        return locations;

    }

    private PositionInfo getPositionInfoFormCursor(Cursor cursor) {

        PositionInfo track = new PositionInfo();
        track.setIdDevice(cursor.getString(0));
        track.setXCoord(Double.parseDouble(cursor.getString(1)));
        track.setYCoord(Double.parseDouble(cursor.getString(2)));
        track.setZCoord(Double.parseDouble(cursor.getString(3)));
        track.setSpeed(Double.parseDouble(cursor.getString(4)));
        track.setCourse(Integer.parseInt(cursor.getString(5)));
        track.setDatetimeDevice(cursor.getString(6));
        track.setDatetimeGPS(cursor.getString(7));
        track.setUIDVehiculo(Long.parseLong(cursor.getString(8)));
        track.setIDEstado(Integer.parseInt(cursor.getString(9)));
        track.setPositionOk(Boolean.parseBoolean(cursor.getString(10)));

        return track;
    }

    private TrackingInfo getTrakingInfoFormCursor(Cursor cursor) {

        TrackingInfo location = new TrackingInfo();
        location.setVehicleUID(Long.parseLong(cursor.getString(0)));
        location.setVehicleRegistration(cursor.getString(1));
        location.setVehicleStateId(Integer.parseInt(cursor.getString(2)));
        location.setVehicleStateName(cursor.getString(3));

        return location;
    }

    private ArrayList<Vehicle> getVehiclesFormCursor(Cursor cursor) {

        ArrayList<Vehicle> vehicles = new ArrayList<>();
        do {
            vehicles.add(getVehicleFormCursor(cursor));
        } while (cursor.moveToNext());

        return vehicles;
    }

    private Vehicle getVehicleFormCursor(Cursor cursor) {
        Vehicle vehicle = new Vehicle();
        vehicle.setVehicleUID(Long.parseLong(cursor.getString(0)));
        vehicle.setRegistration(cursor.getString(1));
        return vehicle;
    }

    private ArrayList<VehicleState> getVehicleStatesFormCursor(Cursor cursor) {
        ArrayList<VehicleState> states = new ArrayList<>();
        do {
            states.add(getVehicleStateFormCursor(cursor));
        } while (cursor.moveToNext());
        return states;
    }

    private VehicleState getVehicleStateFormCursor(Cursor cursor) {
        VehicleState state = new VehicleState();
        state.setId(Integer.parseInt(cursor.getString(0)));
        state.setName(cursor.getString(1));
        state.setAuto(Boolean.parseBoolean(cursor.getString(2)));
        return state;
    }

    private ArrayList<VehicleAlarm> getVehicleAlarmsFormCursor(Cursor cursor) {
        ArrayList<VehicleAlarm> alarms = new ArrayList<>();
        do {
            alarms.add(getVehicleAlarmFormCursor(cursor));
        } while (cursor.moveToNext());
        return alarms;
    }

    private VehicleAlarm getVehicleAlarmFormCursor(Cursor cursor) {
        VehicleAlarm alarm = new VehicleAlarm();
        alarm.setId(Integer.parseInt(cursor.getString(0)));
        alarm.setName(cursor.getString(1));
        alarm.setAuto(Boolean.parseBoolean(cursor.getString(2)));
        alarm.setConfig(cursor.getString(3));
        return alarm;
    }

    private AlarmLogList getAlarmLogListFormCursor(Cursor cursor) {
        AlarmLogList alarmLogs = new AlarmLogList();
        do {
            alarmLogs.add(getAlarmLogFormCursor(cursor));
        } while (cursor.moveToNext());
        return alarmLogs;
    }

    private AlarmLog getAlarmLogFormCursor(Cursor cursor) {
        AlarmLog alarmLog = new AlarmLog();
        alarmLog.setAlarm(Integer.parseInt(cursor.getString(0)));
        alarmLog.setFireDate(cursor.getString(1));
        alarmLog.setXCoord(Double.parseDouble(cursor.getString(2)));
        alarmLog.setYCoord(Double.parseDouble(cursor.getString(3)));
        alarmLog.setUIDVehicle(Long.parseLong(cursor.getString(4)));
        alarmLog.setLevel(Integer.parseInt(cursor.getString(5)));
        alarmLog.setDetails(cursor.getString(6));
        alarmLog.setConfig(cursor.getString(7));
        return alarmLog;
    }



    private void createTables() {
        createPositionInfoTable();
        createTrackingInfoTable();
        createTrackingVehiclesTable();
        createTrackingStatesTable();
        createTrackingAlarmsTable();
        createTrackingAlarmLogsTable();
    }

    private void createPositionInfoTable() {
        if (mDb != null && mDb.isOpen()) {
            mDb.execSQL(Queries.createPositionInfo());
        }
    }

    private void createTrackingInfoTable() {
        if (mDb != null && mDb.isOpen()) {
            mDb.execSQL(Queries.createTrackingInfo());
        }
    }

    private void createTrackingVehiclesTable() {
        if (mDb != null && mDb.isOpen()) {
            mDb.execSQL(Queries.createTrackingVehicles());
        }
    }

    private void createTrackingStatesTable() {
        if (mDb != null && mDb.isOpen()) {
            mDb.execSQL(Queries.createTrackingStates());
        }
    }

    private void createTrackingAlarmsTable() {
        if (mDb != null && mDb.isOpen()) {
            mDb.execSQL(Queries.createTrackingAlarms());
        }
    }

    private void createTrackingAlarmLogsTable() {
        if (mDb != null && mDb.isOpen()) {
            mDb.execSQL(Queries.createTrackingAlarmLogs());
        }
    }

    static class Queries {

        public static String deleteLastPositionInfo(int records) {
            StringBuilder querySB = new StringBuilder();
            querySB.append("DELETE FROM ").append(FleetConnector.TRACKING_TABLE).append(" WHERE rowid IN (");
            querySB.append("SELECT rowid FROM ").append(FleetConnector.TRACKING_TABLE)
                    .append(" ORDER BY rowid LIMIT ").append(String.valueOf(records)).append(")");
            return querySB.toString();
        }

        public static String deleteLastAlarmLogs(int records) {
            StringBuilder querySB = new StringBuilder();
            querySB.append("DELETE FROM ").append(FleetConnector.ALARMS_LOGS_TABLE).append(" WHERE rowid IN (");
            querySB.append("SELECT rowid FROM ").append(FleetConnector.ALARMS_LOGS_TABLE)
                    .append(" ORDER BY rowid LIMIT ").append(String.valueOf(records)).append(")");
            return querySB.toString();
        }

        public static String createPositionInfo() {
            StringBuilder querySB = new StringBuilder();
            querySB.append("CREATE TABLE IF NOT EXISTS [").append(FleetConnector.TRACKING_TABLE).append("]");
            querySB.append(" ([IDDEVICE] TEXT NOT NULL,");
            querySB.append("[XCOORD] TEXT NOT NULL,");
            querySB.append("[YCOORD] TEXT NOT NULL,");
            querySB.append("[ZCOORD] TEXT NOT NULL,");
            querySB.append("[SPEED] TEXT NOT NULL,");
            querySB.append("[COURSE] TEXT NOT NULL,");
            querySB.append("[DATETIMEDEVICE] TEXT NOT NULL,");
            querySB.append("[DATETIMEGPS] TEXT NOT NULL,");
            querySB.append("[VEHICLE] TEXT NOT NULL,");
            querySB.append("[STATE] TEXT NOT NULL,");
            querySB.append("[POSITION_OK] TEXT NOT NULL)");

            return querySB.toString();
        }
        
        public static String createTrackingAlarmLogs() {
            StringBuilder querySB = new StringBuilder();
            querySB.append("CREATE TABLE IF NOT EXISTS [").append(FleetConnector.ALARMS_LOGS_TABLE).append("]");
            querySB.append(" ([ID] TEXT NOT NULL,");
            querySB.append("[DATE] TEXT NOT NULL,");
            querySB.append("[XCOORD] TEXT NOT NULL,");
            querySB.append("[YCOORD] TEXT NOT NULL,");
            querySB.append("[VEHICLEUID] TEXT NOT NULL,");
            querySB.append("[LEVEL_ID] TEXT NOT NULL,");
            querySB.append("[DETAILS] TEXT NOT NULL,");
            querySB.append("[CONFIG] TEXT NOT NULL)");

            return querySB.toString();
        }

        public static String createTrackingAlarms() {
            StringBuilder querySB = new StringBuilder();
            querySB.append("CREATE TABLE IF NOT EXISTS [").append(FleetConnector.VEHICLE_ALARMS_TABLE).append("]");
            querySB.append(" ([ID] TEXT NOT NULL,");
            querySB.append("[NAME] TEXT NOT NULL,");
            querySB.append("[AUTO] TEXT NOT NULL,");
            querySB.append("[CONFIG] TEXT NOT NULL)");
            return querySB.toString();
        }

        public static String createTrackingInfo() {
            StringBuilder querySB = new StringBuilder();
            querySB.append("CREATE TABLE IF NOT EXISTS [").append(FleetConnector.TRACKING_INFO_TABLE).append("]");
            querySB.append(" ([UIDVEHICLE] TEXT NOT NULL,");
            querySB.append("[REGISTRATION] TEXT NOT NULL,");
            querySB.append("[STATE_ID] TEXT NOT NULL,");
            querySB.append("[STATE_NAME] TEXT NOT NULL)");
            return querySB.toString();
        }

        public static String createTrackingStates() {
            StringBuilder querySB = new StringBuilder();
            querySB.append("CREATE TABLE IF NOT EXISTS [").append(FleetConnector.VEHICLE_STATES_TABLE).append("]");
            querySB.append(" ([ID] TEXT NOT NULL,");
            querySB.append("[NAME] TEXT NOT NULL,");
            querySB.append("[AUTO] TEXT NOT NULL)");
            return querySB.toString();
        }

        public static String createTrackingVehicles() {
            StringBuilder querySB = new StringBuilder();
            querySB.append("CREATE TABLE IF NOT EXISTS [").append(FleetConnector.VEHICLES_TABLE).append("]");
            querySB.append(" ([UIDVEHICLE] TEXT NOT NULL,");
            querySB.append("[REGISTRATION] TEXT NOT NULL)");
            return querySB.toString();
        }
    }
}
