/*
 * Carries a device's reporting settings (a sent frequency, a trace frequency, an operating mode
 * and a trace-errors string) and maps them to and from Serializer nodes. The mode travels as its
 * enum ordinal, so serialize and deserialize both depend on the declaration order of
 * DevConfigMode. toString gives a one-line summary of mode and frequencies.
 */
package com.obrovio.data.services.sgf;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class DevConfig extends Serializable {

    /**
     * Ordinals are the wire values: None 0, Offline 1, Online 2; reordering or inserting constants
     * changes what is sent and how received values are read.
     */
    public enum DevConfigMode { None, Offline, Online }

    /**
     * -1 marks a frequency that was never set or failed to parse.
     */
    int mSentFrequency = -1, mTraceFrequency = -1;
    DevConfigMode mMode = DevConfigMode.None;
    String mTraceErrors = "";

    public DevConfig() {   }

    public DevConfig(int SentSFrequency, int traceFrequency, DevConfigMode mode, String traceErrors) {
        mSentFrequency = SentSFrequency;
        mTraceFrequency = traceFrequency;
        mMode = mode;
        mTraceErrors = traceErrors;
    }

    public int getSentFrequency() { return mSentFrequency; }
    public void setSentFrequency(int sentFrequency) { mSentFrequency = sentFrequency; }

    public int getTraceFrequency() { return mTraceFrequency; }
    public void setTraceFrequency(int traceFrequency) { mTraceFrequency = traceFrequency; }

    public DevConfigMode getMode() { return mMode; }
    public void setMode(DevConfigMode mode) { mMode = mode; }

    public String getTraceErrors() { return mTraceErrors; }
    public void setTraceErrors(String traceErrors) { mTraceErrors = traceErrors; }

    @Override
    public void serialize(Serializer serializer, boolean isMainNode) {
        // The main-node tag is DevConfigMode; deserialize must match the property names below
        // exactly, including the Frecuency spelling.
        serializer.initData((isMainNode)? "DevConfigMode" : "");
        super.serialize(serializer, isMainNode);
        serializer.addProperty("SentFrecuency", String.valueOf(this.mSentFrequency));
        serializer.addProperty("TraceFrecuency", String.valueOf(this.mTraceFrequency));
        serializer.addProperty("Mode", String.valueOf(this.mMode.ordinal()));
        serializer.addProperty("TraceErrors", this.mTraceErrors);
        serializer.endData(isMainNode);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        if (nodes != null && !nodes.isEmpty()) {
            for (Serializer.SerializedNode node : nodes) {
                if (node != null && node.name != null){
                    if (node.name.equals("SentFrecuency")) {
                        try {
                            mSentFrequency = Integer.parseInt(node.value);
                        }
                        catch (Exception e)
                        { mSentFrequency = -1; }
                    }
                    else if (node.name.equals("TraceFrecuency")) {
                        try { mTraceFrequency = Integer.parseInt(node.value); }
                        catch (Exception e) { mTraceFrequency = -1; }
                    }
                    else if (node.name.equals("Mode")) {
                        // A parse failure or an index outside 0..2 (for example "5", which makes
                        // the array lookup throw) falls back to Offline, not to the field's
                        // initial None; "2" gives Online.
                        try {
                            int intMode = Integer.parseInt(node.value);
                            mMode = DevConfigMode.values()[intMode];
                        }
                        catch (Exception e) { mMode = DevConfigMode.Offline; }
                    }
                    else if (node.name.equals("TraceErrors"))
                        mTraceErrors = (node.value != null) ? node.value : "";
                }
            }
        }
    }

    @Override
    public String toString() {
        // With mode Online, trace 30 and sent 60 this yields "Mode: Online. Trace freq: 30. Sent
        // freq.: 60".
        return String.format("Mode: %s. Trace freq: %s. Sent freq.: %s", mMode.name(), String.valueOf(mTraceFrequency), String.valueOf(mSentFrequency));
    }
}
