/*
 * Keeps the locally stored tracking data in step with the remote service and records which vehicle
 * and vehicle state the device is tracking. The download methods fetch a list through
 * ServiceManager and then replace the matching stored rows through the DatabaseManager held by
 * Global. setVehicle and setVehicleState each read the single stored TrackingInfo record, change
 * only their own fields and save it back, so the two settings are kept together. setVehicle and
 * fireAlarm look up stored vehicles and alarms, so the matching download has to run first.
 */
package com.obrovio.core.managers;

import com.obrovio.core.exceptions.TokenException;
import com.obrovio.core.exceptions.TrackingErrors;
import com.obrovio.core.globals.Global;
import com.obrovio.data.services.sgf.AlarmLog;
import com.obrovio.data.services.sgf.AlarmLogList;
import com.obrovio.data.services.sgf.DevConfig;
import com.obrovio.data.services.sgf.DeviceSGF;
import com.obrovio.data.services.sgf.TrackingInfo;
import com.obrovio.data.services.sgf.Vehicle;
import com.obrovio.data.services.sgf.VehicleAlarm;
import com.obrovio.data.services.sgf.VehicleState;
import com.obrovio.webservice.objects.SoapException;

import java.io.IOException;
import java.util.ArrayList;

public class TrackingManager
{
    /**
     * The download runs before any database call, so if it throws, the stored vehicles are left
     * untouched; deleting before inserting makes the table hold the new list instead of adding to
     * the old rows.
     */
    public static void downlodadAndInsertVehicles() throws TokenException, IOException, SoapException
    {
        ArrayList<Vehicle> vehiclesForInsertion;
        DatabaseManager dm;

        vehiclesForInsertion = ServiceManager.getVehiclesClient(true);

        dm = Global.getDatabaseManager();

        dm.deleteVehicles();

        dm.insertVehicles(vehiclesForInsertion);
    }

    /**
     * Uses the same fetch, delete and insert order as the vehicles, applied to the states that
     * setVehicleState and getCurrentVehicleState later look up.
     */
    public static void downlodadAndInsertStates() throws TokenException, IOException, SoapException
    {
        ArrayList<VehicleState> vehicleStatesForInsertion;
        DatabaseManager dm;

        vehicleStatesForInsertion = ServiceManager.getVehicleStatesClient();

        dm = Global.getDatabaseManager();

        dm.deleteVehicleStates();

        dm.insertVehicleStates(vehicleStatesForInsertion);
    }

    /**
     * Fetches alarms for the given vehicle only; the stored alarms are cleared by a call that
     * takes no vehicle UID before the new ones are inserted.
     */
    public static void downlodadAndInsertArlarms(long vehicleUID) throws TokenException, IOException, SoapException
    {
        ArrayList<VehicleAlarm> alarmsForInsertion;
        DatabaseManager dm;

        alarmsForInsertion = ServiceManager.getAlarmsByVehicle(vehicleUID);

        dm = Global.getDatabaseManager();

        dm.deleteVehicleAlarms();

        dm.insertVehicleAlarms(alarmsForInsertion);
    }

    /**
     * The alarm id carried by the log must match a stored VehicleAlarm, otherwise nothing is sent;
     * the single log is wrapped in an AlarmLogList because fireAlarms takes a list.
     */
    public static void fireAlarm(AlarmLog alarmLog) throws SoapException, IOException, TokenException, TrackingErrors.VehicleAlarmNotFoundException

    {
        VehicleAlarm alarm= null;

        alarm=Global.getDatabaseManager().getVehicleAlarmById(alarmLog.getAlarm());
        // VehicleAlarmNotFoundException is an inner class, so a TrackingErrors instance is needed
        // to create it.
        if(alarm==null) throw new TrackingErrors().new VehicleAlarmNotFoundException();

        AlarmLogList lst=new AlarmLogList();
        lst.add(alarmLog);
        ServiceManager.fireAlarms(lst);
    }

    /**
     * Fields are stored only when the UID differs from the tracked one. With a stored UID of 0 and
     * a call for 15, UID 15 and its registration are saved and the stored alarms are cleared; a
     * second call for 15 changes nothing.
     */
    public static void setVehicle(long vehicleUID) throws TrackingErrors.VehicleNotFoundException
    {
        DatabaseManager dm;
        Vehicle vehicle;
        TrackingInfo trackingInfo;

        dm = Global.getDatabaseManager();

        // El vehículo no existe en la lista de vehículos descargados.
        vehicle = dm.getVehicleByUID(vehicleUID);
        if(vehicle == null) throw new TrackingErrors().new VehicleNotFoundException();

        // Traemos el objeto TrackingInfo; si no existe, se crea uno nuevo.
        trackingInfo = dm.getTrackingInfo();
        if(trackingInfo == null) {trackingInfo = new TrackingInfo();}

        // Para almacenar tanto el UID de vehículo a trackear como su matrícula. En el objeto TrackingInfo,
        // puede que no exista el vehículo, en cuyo caso el UID será 0 (cero).
        if(trackingInfo.getVehicleUID() != vehicleUID)
        {
            trackingInfo.setVehicleUID(vehicleUID);
            trackingInfo.setVehicleRegistration(vehicle.getRegistration());
            // Saving the whole record keeps the state id and name set by setVehicleState.
            dm.insertTrackingInfo(trackingInfo);

            // Stored alarms come from a download for a single vehicle, so they are dropped when
            // the tracked vehicle changes.
            dm.deleteVehicleAlarms();
        }
    }

    public static void setVehicleState(int vehicleStateId) throws TrackingErrors.VehicleStateNotFoundException
    {
        DatabaseManager dm;
        String vehicleStateName;
        VehicleState vehicleState;
        TrackingInfo trackingInfo;

        dm = Global.getDatabaseManager();

        // STATE_AUTO skips the lookup and is named "Auto"; any other id must exist among the
        // stored states.
        if(vehicleStateId != VehicleState.STATE_AUTO)
        {
            vehicleState = dm.getVehicleStateById(vehicleStateId);
            if(vehicleState == null) throw new TrackingErrors().new VehicleStateNotFoundException();
            vehicleStateName = vehicleState.getName();
        }
        else
        {
            vehicleStateName = "Auto";
        }

        // Traemos el objeto TrackingInfo; si no existe, se crea uno nuevo.
        trackingInfo = dm.getTrackingInfo();
        if(trackingInfo == null) {trackingInfo = new TrackingInfo();}

        trackingInfo.setVehicleStateId(vehicleStateId);
        trackingInfo.setVehicleStateName(vehicleStateName);

        // Only the state fields were changed, so the vehicle UID and registration set by
        // setVehicle survive the save.
        dm.insertTrackingInfo(trackingInfo);
    }

    public static Vehicle getCurrentVehicle()
    {
        DatabaseManager dm;
        TrackingInfo trackingInfo;

        Vehicle vehicle = null;

        dm = Global.getDatabaseManager();
        trackingInfo = dm.getTrackingInfo();
        // A UID of 0 or below counts as no vehicle; null is returned in that case, when no record
        // exists, or when the lookup by UID finds nothing.
        if(trackingInfo != null && trackingInfo.getVehicleUID() > 0) {vehicle = dm.getVehicleByUID(trackingInfo.getVehicleUID());}

        return vehicle;
    }

    public static VehicleState getCurrentVehicleState()
    {
        DatabaseManager dm;
        TrackingInfo trackingInfo;

        VehicleState vehicleState = null;

        dm = Global.getDatabaseManager();
        trackingInfo = dm.getTrackingInfo();
        // A positive id is looked up and may come back null if that state is not stored; without a
        // record, or with an id of 0 or below, a newly built Auto state is returned instead.
        if(trackingInfo != null && trackingInfo.getVehicleStateId() > 0)
        {
            vehicleState = dm.getVehicleStateById(trackingInfo.getVehicleStateId());
        }
        else
        {
            vehicleState = new VehicleState(VehicleState.STATE_AUTO, "Auto", true);
        }

        return vehicleState;
    }

    /**
     * Frequencies below 10 are raised to 10, so inputs of 5 and 30 become 10 and 30. Registration
     * failures, including exceptions, are only logged, and the locally built DevConfig is returned
     * whatever the service answered.
     */
    public static DevConfig registerSGFDevice(DevConfig.DevConfigMode configmode, int traceFrequency, int sendFrequency)
    {
        DeviceSGF newDevice;

        if(traceFrequency < 10) traceFrequency = 10;
        if(sendFrequency < 10) sendFrequency = 10;

        // The constructor takes the send frequency first and the trace frequency second.
        DevConfig newDevConfig = new DevConfig(sendFrequency, traceFrequency, configmode, "");

        try
        {
            int cliendId = getClientId();
            newDevice = new DeviceSGF(Global._DeviceId,
                    Global._Credentials.getLogin(),
                    newDevConfig.getMode(),
                    newDevConfig.getTraceFrequency(),
                    newDevConfig.getSentFrequency(),
                    cliendId);

            DeviceSGF.RegisterDeviceResult res = ServiceManager.registerSGFDevice(newDevice);

            if(res == DeviceSGF.RegisterDeviceResult.Success)
                AMPLogManager.info("Registro de tracking OK");
            else
                AMPLogManager.warn("registerSGFDevice. Error: " + res.name());
        }
        catch (Exception ex)
        {
            AMPLogManager.error(Global.getStackTraceLog("registerSGFDevice", ex));
        }

        return newDevConfig;
    }

    /**
     * Reads the client of the stored user whose login matches the current credentials; any
     * exception here lands in the catch of registerSGFDevice.
     */
    private static int getClientId()
    {
        return Global.getDatabaseManager().getUser(Global._Credentials.getLogin()).getClient();
    }
}
