/*
 * Describes a device (id, name, mode, trace and sent frequencies, and client number) and converts
 * it to and from Serializer nodes under the DeviceSGF tag. Reading falls back to the class
 * defaults when a numeric value does not parse, and writing substitutes DEFAULT_MODE when no mode
 * is set. The class also nests the RegisterDeviceResult enum.
 */
package com.obrovio.data.services.sgf;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class DeviceSGF extends Serializable {

    /**
     * These defaults are applied only by deserialize on unparsable input and by serialize for a
     * null mode; the no-argument constructor leaves the frequencies at 0 and the mode null.
     */
    static final DevConfig.DevConfigMode DEFAULT_MODE = DevConfig.DevConfigMode.None;
    static final int
            DEFAULT_TRACE_FREQUENCY = 30,
            DEFAULT_SENT_FREQUENCY = 60;

    String mIdDevice, mName;
    DevConfig.DevConfigMode mMode;
    int mTraceFrequency, mSentFrequency;
    long mClient;

    public DeviceSGF() {

    }

    public DeviceSGF(String idDevice, String name,
                     DevConfig.DevConfigMode mode,
                     int traceFrequency, int sentFrequency, long client) {
        mIdDevice = idDevice;
        mName = name;
        mMode = mode;
        mTraceFrequency = traceFrequency;
        mSentFrequency = sentFrequency;
        mClient = client;
    }

    public String getIdDevice() { return mIdDevice; }
    public void setIdDevice(String idDevice) { mIdDevice = idDevice; }

    public String getName() { return mName; }
    public void setName(String name) { mName = name; }

    public DevConfig.DevConfigMode getMode() { return mMode; }
    public void setMode(DevConfig.DevConfigMode mode) { this.mMode = mode; }

    public int getTraceFrequency() { return mTraceFrequency; }
    public void setTraceFrequency(int traceFrequency) { this.mTraceFrequency = traceFrequency; }

    public int getSentFrequency() { return mSentFrequency; }
    public void setSentFrequency(int sentFrequency) { this.mSentFrequency = sentFrequency; }

    public long getClient() { return mClient; }
    public void setClient(long client) { this.mClient = client; }

    @Override
    public void serialize(Serializer serializer, boolean isMainNode) {
        serializer.initData((isMainNode)? "DeviceSGF" : "");
        super.serialize(serializer, isMainNode);
        serializer.addProperty("Client", String.valueOf(this.mClient));
        serializer.addProperty("IdDevice", this.mIdDevice);
        // A null mode goes out as DEFAULT_MODE's ordinal, 0.
        serializer.addProperty("Mode", String.valueOf(((this.mMode != null) ? this.mMode : DEFAULT_MODE).ordinal()));
        serializer.addProperty("Name", this.mName);
        serializer.addProperty("SentFrecuency", String.valueOf(this.mSentFrequency));
        serializer.addProperty("TraceFrecuency", String.valueOf(this.mTraceFrequency));
        serializer.endData(isMainNode);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        if (nodes != null) {

            for (Serializer.SerializedNode node : nodes) {
                // Each node must have a non-null name, since names are compared directly.
                if (node.name.equals("IdDevice"))
                    mIdDevice = node.value;
                else if (node.name.equals("Name"))
                    mName = node.value;
                else if (node.name.equals("Mode")) {
                    // Starts from DEFAULT_MODE's ordinal so that text which fails to parse, such
                    // as "x", selects None; a parsed value picks the constant at that ordinal, "1"
                    // giving Offline.
                    int intMode = DEFAULT_MODE.ordinal();
                    try { intMode = Integer.parseInt(node.value); }
                    catch (NumberFormatException ignored) { }
                    mMode = DevConfig.DevConfigMode.values()[intMode];
                }
                else if (node.name.equals("TraceFrecuency")) {
                    // Unparsable or null text falls back to 30 here and to 60 for the sent
                    // frequency below.
                    try { mTraceFrequency = Integer.parseInt(node.value); }
                    catch (NumberFormatException ignored) { mTraceFrequency = DEFAULT_TRACE_FREQUENCY; }
                }
                else if (node.name.equals("SentFrecuency")) {
                    try { mSentFrequency = Integer.parseInt(node.value); }
                    catch (NumberFormatException ignored) { mSentFrequency = DEFAULT_SENT_FREQUENCY; }
                }
                else if (node.name.equals("Client")) {
                    // -1 is the client value used when the text does not parse.
                    long uidClient = -1;
                    try { mClient = Long.parseLong(node.value); }
                    catch (NumberFormatException ignored) { mClient = uidClient; }
                }
            }
        }
    }

    /**
     * Constants keep a fixed order, so each has a stable ordinal, from Success at 0 to
     * DataAccessError at 6.
     */
    public enum RegisterDeviceResult {
        Success,
        NullDeviceId,
        NullName,
        None1,
        DeviceAllraryExists,
        None2,
        DataAccessError,
    }
}
