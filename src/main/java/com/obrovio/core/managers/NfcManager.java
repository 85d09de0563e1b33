/*
 * Turns an NFC discovery Intent into a JSONObject. The tag id is stored under "id" as lowercase
 * hex. When NDEF messages are present, the records of the first message are stored under "record",
 * with text records decoded into language and text.
 */
package com.obrovio.core.managers;

import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;
import android.util.Log;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class NfcManager {
    /**
     * Valida si el dispositivo cuenta con soporte NFC
     *
     */
    public static boolean isNfcSupported(Context context) {
        return NfcAdapter.getDefaultAdapter(context) != null;
    };

    /*******************************************************************
     **********************   Objeto Tag   *****************************
     ******************************************************************/
     public static JSONObject getNfcData(Intent intent) {
        JSONObject data = new JSONObject();
        JSONArray array = new JSONArray();
        JSONObject ndefData;

        Parcelable[] ndefMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        byte[] tagId = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);

        // A null tag id makes getTagId throw inside this try, so the method then returns an empty
        // object. Any failure is logged, and whatever was built so far is returned.
        try {
            data.put("id", getTagId(tagId));
            if (ndefMsgs != null && ndefMsgs.length > 0) {
                NdefMessage msg = (NdefMessage) ndefMsgs[0];
                NdefRecord[] records = msg.getRecords();

                for (int i = 0; i < records.length; i++) {
                    ndefData = new JSONObject();
                    // Every record adds one entry, empty for non-text records, so array positions
                    // match record positions.
                    if (records[i].getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(records[i].getType(), NdefRecord.RTD_TEXT)) {
                        byte[] payload = records[i].getPayload();
                        // The first payload byte is a status byte. Its high bit selects UTF-16
                        // over UTF-8, and its low six bits give the language code length. For
                        // example, 0x02 means UTF-8 with the language in bytes 1 to 2 and the text
                        // from byte 3.
                        String textEncoding = ((payload[0] & 0200) == 0) ? "UTF-8" : "UTF-16";       // Get the Text Encoding
                        int languageCodeLength = payload[0] & 0077;                                     // Get the Language Code, e.g. "en"
                        String language = new String(payload, 1, languageCodeLength, textEncoding);
                        String text = new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, textEncoding);

                        ndefData.put("lang", language);
                        ndefData.put("text", text);
                    }
                    array.put(ndefData);
                }
                data.put("record", array);
            }
        } catch (Exception e) {
            Log.e("TagDispatch", e.toString());
        }

        return data;
    }

    /**
     * Example: {0x04, (byte)0xA1} gives "04a1". Negative bytes are raised by 256, and one-digit
     * values get a leading zero.
     */
    private static String getTagId(byte[] bytes) {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            int i2 = bytes[i];
            if (i2 < 0) {
                i2 += 256;
            }
            String h = Integer.toHexString(i2);
            id.append((h.length() == 1) ? "0" + h : h);
        }
        return id.toString();
    }
}
