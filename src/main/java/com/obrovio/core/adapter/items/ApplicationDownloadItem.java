package com.obrovio.core.adapter.items;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Clase que implementa la representación de un item correspondiente a una entidad padre que
 * posee en su interior una entidad hija con archivos asociados.
 * El objetivo de esta entidad es mostrar al usuario el progreso en la descarga
 * de estas entidades con entidades hijas con blobs asociados.
 */
public class ApplicationDownloadItem extends DownloadItem{
    String mEntityLabel = "";
    String mEntityName = "";
    String mEntityBlobLabel = "";
    String mEntityBlobName = "";

    /**
     * Constructor principal
     * @param title Título del item.
     * @param mEntityLabel Label de identificación de la entidad.
     * @param mEntityName Nombre de la entidad.
     * @param mEntityBlobLabel Label de identificación de la entidad hija.
     * @param mEntityBlobName Nombre de la entidad hija.
     */
    public ApplicationDownloadItem(String title, String mEntityLabel, String mEntityName, String mEntityBlobLabel, String mEntityBlobName) {
        super(title);
        this.mEntityLabel = mEntityLabel;
        this.mEntityName = mEntityName;
        this.mEntityBlobLabel = mEntityBlobLabel;
        this.mEntityBlobName = mEntityBlobName;
    }

    /**
     * Constructor principal
     * @param title Título del item.
     * @param desc Descripción corta del item.
     * @param mEntityLabel Label de identificación de la entidad.
     * @param mEntityName Nombre de la entidad.
     * @param mEntityBlobLabel Label de identificación de la entidad hija.
     * @param mEntityBlobName Nombre de la entidad hija.
     */
    public ApplicationDownloadItem(String title, String desc, String mEntityLabel, String mEntityName, String mEntityBlobLabel, String mEntityBlobName) {
        super(title, desc);
        this.mEntityLabel = mEntityLabel;
        this.mEntityName = mEntityName;
        this.mEntityBlobLabel = mEntityBlobLabel;
        this.mEntityBlobName = mEntityBlobName;
    }

    /**
     * Constructor principal.
     * @param title Título del item.
     * @param progress Progreso.
     * @param mEntityLabel Label de identificación de la entidad.
     * @param mEntityName Nombre de la entidad.
     * @param mEntityBlobLabel Label de identificación de la entidad hija.
     * @param mEntityBlobName Nombre de la entidad hija.
     */
    public ApplicationDownloadItem(String title, int progress, String mEntityLabel, String mEntityName, String mEntityBlobLabel, String mEntityBlobName) {
        super(title, progress);
        this.mEntityLabel = mEntityLabel;
        this.mEntityName = mEntityName;
        this.mEntityBlobLabel = mEntityBlobLabel;
        this.mEntityBlobName = mEntityBlobName;
    }

    /**
     * Constructor principal
     * @param itemTitle Título del item.
     * @param title Título del progreso.
     * @param progress Progreso.
     * @param mEntityLabel Label de identificación de la entidad.
     * @param mEntityName Nombre de la entidad.
     * @param mEntityBlobLabel Label de identificación de la entidad hija.
     * @param mEntityBlobName Nombre de la entidad hija.
     */
    public ApplicationDownloadItem(String itemTitle, String title, int progress, String mEntityLabel, String mEntityName, String mEntityBlobLabel, String mEntityBlobName) {
        super(itemTitle, title, progress);
        this.mEntityLabel = mEntityLabel;
        this.mEntityName = mEntityName;
        this.mEntityBlobLabel = mEntityBlobLabel;
        this.mEntityBlobName = mEntityBlobName;
    }

    /**
     * Constructor básico.
     */
    public ApplicationDownloadItem() {
    }

    /**
     * Creación de un <code>Parcelable.Creator</code> que devuelve la clase hija con todos sus campos.
     */
    public static final Parcelable.Creator<ApplicationDownloadItem> CREATOR
            = new Parcelable.Creator<ApplicationDownloadItem>() {
        public ApplicationDownloadItem createFromParcel(Parcel in) {
            return new ApplicationDownloadItem(in);
        }

        public ApplicationDownloadItem[] newArray(int size) {
            return new ApplicationDownloadItem[size];
        }
    };

    /**
     * Analizar un <code>Parcel</code> transmitido.
     * @param in <code>Parcel</code>.
     */
    public ApplicationDownloadItem(Parcel in) {
        super(in);
        mEntityLabel = in.readString();
        mEntityName = in.readString();
        mEntityBlobLabel = in.readString();
        mEntityBlobName = in.readString();
    }

    /**
     * Crear un <code>Parcel</code> con los campos base y los propios.
     * @param parcel <code>Parcel</code>.
     * @param i <code>flag</code> del <code>Parcel</code>.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeString(mEntityLabel);
        parcel.writeString(mEntityName);
        parcel.writeString(mEntityBlobLabel);
        parcel.writeString(mEntityBlobName);
    }

    /**
     * Devuelve el label de identificación de la entidad.
     * @return <code>String</code> que contiene el label de identificación de la entidad.
     */
    public String getEntityLabel() {
        return mEntityLabel;
    }

    /**
     * Setea el label de la entidad.
     * @param mEntityLabel <code>String</code> que contiene el label de la entidad.
     */
    public void setEntityLabel(String mEntityLabel) {
        this.mEntityLabel = mEntityLabel;
    }

    /**
     * Devuelve el label de identificación de la entidad hija.
     * @return <code>String</code> que contiene el label de la entidad hija.
     */
    public String getEntityBlobLabel() {
        return mEntityBlobLabel;
    }

    /**
     * Setea el label de la entidad hija.
     * @param mEntityBlobLabel <code>String</code> que contiene el label de la entidad hija.
     */
    public void setEntityBlobLabel(String mEntityBlobLabel) {
        this.mEntityBlobLabel = mEntityBlobLabel;
    }

    /**
     * Devuelve el nombre de la entidad padre.
     * @return <code>String</code> que contiene el nombre de la entidad padre.
     */
    public String getEntityName() {
        return mEntityName;
    }

    /**
     * Setea el nombre de la entidad padre.
     * @param mEntityName <code>String</code> que contiene el nombre de la entidad padre.
     */
    public void setEntityName(String mEntityName) {
        this.mEntityName = mEntityName;
    }

    /**
     * Devuelve el nombre de la entidad hija.
     * @return <code>String</code> que contiene el nombre de la entidad.
     */
    public String getEntityBlobName() {
        return mEntityBlobName;
    }

    /**
     * Setea el nombre de la entidad hija.
     * @param mEntityBlobName <code>String</code> que contiene el nombre de la entidad.
     */
    public void setEntityBlobName(String mEntityBlobName) {
        this.mEntityBlobName = mEntityBlobName;
    }
}
