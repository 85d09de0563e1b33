/*
 * Holds the app's settings and moves them to and from XML through the project's Serializer. The
 * settings cover the services address, synchronization, language, default credentials, tracking,
 * static entity names, named URLs and several feature flags. loadData parses XML into a node list
 * and hands it to deserialize, which fills fields by node name. saveData runs serialize with the
 * document root and writes the resulting XML to a file. clone gives an independent copy of the
 * synchronization and credentials objects, while the other references stay shared.
 */
package com.obrovio.core.data.configuration;

import com.obrovio.data.services.sgf.DevConfig;
import com.obrovio.data.services.token.Credentials;
import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.SerializerAttribute;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class Configuration implements ISerializable, Cloneable {
    String mURLServices;
    Synchronization mSynchronization;
    String mConfigLanguage;
    long mSendDeviceInfoFrequency;
    Credentials mDefaultCredentials;
    DevConfig mTrackingConfig;
    ArrayList<String> mStaticEntities;
    ArrayList<UrlConfig> mUrls;
    boolean mAskForVehicle;
    boolean mSmartDownload;
    boolean mSmartSynchro;

    public Configuration() {}

    /**
     * This constructor leaves the default credentials null, while the other one leaves the static
     * entities, URLs and ask-for-vehicle flag unset.
     */
    public Configuration(String servicesURL, Synchronization synchronization, String configLanguage, DevConfig trackingConfig, ArrayList<String> staticEntities, ArrayList<UrlConfig> urls, boolean askForVehicle) {
        this.mURLServices = servicesURL;
        this.mSynchronization = synchronization;
        this.mConfigLanguage = configLanguage;
        this.mTrackingConfig = trackingConfig;
        this.mStaticEntities = staticEntities;
        this.mUrls = urls;
        this.mAskForVehicle = askForVehicle;
    }

    public Configuration(String servicesURL, Synchronization synchronization, String configLanguage, Credentials defaultCredentials, DevConfig trackingConfig) {
        this.mURLServices = servicesURL;
        this.mSynchronization = synchronization;
        this.mConfigLanguage = configLanguage;
        this.mDefaultCredentials = defaultCredentials;
        this.mTrackingConfig = trackingConfig;
    }

    public String getURLServices() {
        return mURLServices;
    }

    public void setURLSevices(String mURLServices) {
        this.mURLServices = mURLServices;
    }

    public Synchronization getSynchronization() {
        return mSynchronization;
    }

    public void setSynchronization(Synchronization synchronization) {
        this.mSynchronization = synchronization;
    }

    public String getConfigLanguage() {
        return mConfigLanguage;
    }

    public void setConfigLanguage(String configLanguage) {
        this.mConfigLanguage = configLanguage;
    }

    public long getSendDeviceInfoFrequency() {
        return mSendDeviceInfoFrequency;
    }

    public void setSendDeviceInfoFrequency(long sendDeviceInfoFrequency) {
        this.mSendDeviceInfoFrequency = sendDeviceInfoFrequency;
    }

    public Credentials getDefaultCredentials() {
        return mDefaultCredentials;
    }

    public void setDefaultCredentials(Credentials defaultCredentials) {
        this.mDefaultCredentials = defaultCredentials;
    }

    public DevConfig getTrackingConfig() {
        return mTrackingConfig;
    }

    public void setTrackingConfig(DevConfig trackingConfig) {
        this.mTrackingConfig = trackingConfig;
    }

    public ArrayList<String> getStaticEntities() {
        return mStaticEntities;
    }

    public void setStaticEntities(ArrayList<String> staticEntities) {
        this.mStaticEntities = staticEntities;
    }

    public ArrayList<UrlConfig> getUrls() {
        return mUrls;
    }

    public void setUrls(ArrayList<UrlConfig> urls) {
        mUrls = urls;
    }

    public boolean isAskForVehicle() {
        return mAskForVehicle;
    }

    public void setAskForVehicle(boolean mAskForVehicle) {
        this.mAskForVehicle = mAskForVehicle;
    }

    public boolean isSmartDownload() { return mSmartDownload; }

    public void setSmartDownload(boolean smartDownload) {
        this.mSmartDownload = smartDownload;
    }

    public boolean isSmartSynchro() { return mSmartSynchro; }

    public void setSmartSynchro(boolean smartSynchro) { this.mSmartSynchro = smartSynchro; }

    public void loadData(String data) {
        try {
            // UTF-8 is a charset every Java platform must support, so this catch is not reached in
            // practice.
            loadData(new ByteArrayInputStream(data.getBytes("UTF-8")));
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * deserialize runs only after fromXML has built the node list that getPropertyList returns.
     */
    public void loadData(InputStream is) {
        Serializer serializer = new Serializer();
        serializer.fromXML(is);
        deserialize(serializer.getPropertyList());
    }

    public void saveData(File file) {
        Serializer serializer;

        // Closing the writer before the stream flushes the buffered XML into the file, and
        // OutputStreamWriter uses the platform default charset. Open and write failures are only
        // printed, so the caller gets no signal that nothing was saved.
        try (FileOutputStream fos = new FileOutputStream(file);
             BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos))) {
            serializer = new Serializer();
            serialize(serializer, true);
            bw.write(serializer.toXML());
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void serialize(Serializer serializer, boolean isDocument) {
        // The root name Configuration is used only for a full document; nested use gets an empty
        // name.
        serializer.initData(isDocument ? "Configuration": "");

        serializer.addProperty("URLServices", mURLServices);
        // A fixed KEY attribute is attached to the URLServices entry; deserialize reads only the
        // entry's value.
        serializer.addAttribute("KEY","VALOR");

        // Each nested object is written right after an empty property of its name, and false keeps
        // it from adding a root. The property is written even when the object is null, which gives
        // an empty entry.
        serializer.addProperty("Synchronization", null );
        if(mSynchronization != null) {
            mSynchronization.serialize(serializer, false);
        }

        serializer.addProperty("ConfigLanguage", mConfigLanguage);
        serializer.addProperty("SendDeviceInfoFrequency", String.valueOf(mSendDeviceInfoFrequency));

        serializer.addProperty("DefaultCredentials", null);
        if(mDefaultCredentials != null) {
            // Unlike the other nested objects, the credentials get isDocument passed through.
            mDefaultCredentials.serialize(serializer, isDocument);
        }

        serializer.addProperty("TrackingConfig", null);
        if(mTrackingConfig != null) {
            mTrackingConfig.serialize(serializer, false);
        }

        serializer.addProperty("StaticEntities", null);
        if(mStaticEntities != null) {
            for (String entityName: mStaticEntities) {
                // Each entity name gets its own empty-named wrapper holding one StaticEntity
                // property, which deserialize reads back as the child's value.
                serializer.initData("");
                serializer.addProperty("StaticEntity", entityName);
                serializer.endData(false);
            }
        }

        // The UrlConfig block is left out when there are no URLs, while the other entries are
        // always written.
        if(mUrls != null) {
            serializer.addProperty("UrlConfig", null);
            // One wrapper holds all Url entries, each carrying name and url attributes.
            serializer.initData("");
            for (UrlConfig url: mUrls) {
                serializer.addProperty("Url", null);
                serializer.addAttribute("name", url.getName());
                serializer.addAttribute("url", url.getUrl());
            }
            serializer.endData(false);
        }

        serializer.addProperty("AskForVehicle", String.valueOf(mAskForVehicle));
        serializer.addProperty("SmartDownload", String.valueOf(mSmartDownload));
        serializer.addProperty("SmartSynchro", String.valueOf(mSmartSynchro));

        serializer.endData(isDocument);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> array) {
        // Static entities are reset on every load but mUrls is not, so loading into an object that
        // already has URLs appends to them.
        mStaticEntities = new ArrayList<>();
        if (array != null && !array.isEmpty()) {
            for (Serializer.SerializedNode currentChild : array) {
                // Null or unnamed nodes are skipped; unknown names fall through every check and
                // are ignored.
                if (currentChild == null || currentChild.name == null)
                    continue;

                if(currentChild.name.equals("URLServices")) {
                    mURLServices = currentChild.value;
                    continue;
                }

                if(currentChild.name.equals("Synchronization")) {
                    Synchronization newSynchronization = new Synchronization();
                    newSynchronization.deserialize(currentChild.list);
                    mSynchronization = newSynchronization;
                    continue;
                }

                if(currentChild.name.equals("ConfigLanguage")) {
                    mConfigLanguage = currentChild.value;
                    continue;
                }

                if(currentChild.name.equals("SendDeviceInfoFrequency")) {
                    // Long.parseLong throws NumberFormatException on a missing or non-numeric
                    // value, which ends the whole load.
                    mSendDeviceInfoFrequency = Long.parseLong(currentChild.value);
                    continue;
                }

                if(currentChild.name.equals("DefaultCredentials")) {
                    mDefaultCredentials = new Credentials();
                    mDefaultCredentials.deserialize(currentChild.list);
                    continue;
                }

                if(currentChild.name.equals("TrackingConfig")) {
                    mTrackingConfig = new DevConfig();
                    mTrackingConfig.deserialize(currentChild.list);
                    continue;
                }

                if(currentChild.name.equals("StaticEntities")) {
                    // An empty or absent list leaves the entity list empty; trimToSize only
                    // shrinks the storage.
                    if(currentChild.list != null && currentChild.list.size() > 0) {
                        for (Serializer.SerializedNode entityName: currentChild.list) {
                            mStaticEntities.add(entityName.value);
                        }
                        mStaticEntities.trimToSize();
                    }
                    continue;
                }

                if(currentChild.name.equals("UrlConfig")) {
                    if(currentChild.list != null && currentChild.list.size() > 0) {
                        for (Serializer.SerializedNode urlNode: currentChild.list) {
                            // Url nodes without attributes are skipped, and mUrls is created on
                            // the first usable node, so it stays null when none is found.
                            if(urlNode.attrs != null && urlNode.attrs.size() > 0) {
                                if (mUrls == null) {
                                    mUrls = new ArrayList<>();
                                }
                                UrlConfig url = new UrlConfig();
                                for (SerializerAttribute Attr: urlNode.attrs) {
                                    if(Attr.getKey().equals("name")) {
                                        url.setName(Attr.getValue());
                                    }
                                    else if(Attr.getKey().equals("url")) {
                                        url.setUrl(Attr.getValue());
                                    }
                                }
                                mUrls.add(url);
                            }
                        }
                    }
                    continue;
                }

                if(currentChild.name.equals("AskForVehicle")) {
                    // Boolean.parseBoolean gives true only for "true" in any letter case; anything
                    // else, including null, gives false.
                    mAskForVehicle = Boolean.parseBoolean(currentChild.value);
                    continue;
                }

                if(currentChild.name.equals("SmartDownload")) {
                    mSmartDownload = Boolean.parseBoolean(currentChild.value);
                    continue;
                }

                if(currentChild.name.equals("SmartSynchro")) {
                    mSmartSynchro = Boolean.parseBoolean(currentChild.value);
                }
            }
        }
    }

    @Override
    public Configuration clone() {
        Configuration cloned = new Configuration();
        try {
            // super.clone copies every field as is, so the two lists, the tracking config and the
            // strings are shared with the original; only synchronization and credentials are
            // replaced by their own clones below.
            cloned = (Configuration) super.clone();

            if(mSynchronization != null) {
                cloned.setSynchronization(mSynchronization.clone());
            }

            if(mDefaultCredentials != null) {
                cloned.setDefaultCredentials(mDefaultCredentials.clone());
            }
        }
        catch (CloneNotSupportedException e) {
            e.printStackTrace();
            // Cloneable is implemented, so this branch is not expected; if it is reached, the
            // original itself is returned, not a copy.
            return this;
        }
        return cloned;
    }
}
