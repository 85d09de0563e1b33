package com.obrovio.core.adapter.items;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Clase que implementa la representación de un item que posee una imagen relacionada a un recurso.
 * El objetivo de esta entidad es mostrar al usuario el progreso en la descarga de aplicaciones que tienen
 * recursos asociados.
 */
public class ResourceDownloadItem extends DownloadItem {
    String mResourceName = "";
    String mResourceLabel = "";

    /**
     * Constructor principal
     * @param title Título del item.
     * @param resourceLabel Resource Label.
     * @param resourceName Resource Name.
     */
    public ResourceDownloadItem(String title, String resourceLabel, String resourceName) {
        super(title);
        this.mResourceLabel = resourceLabel;
        this.mResourceName = resourceName;
    }

    /**
     * Constructor principal
     * @param title Título del item.
     * @param desc Descripción corta del item.
     * @param resourceLabel Resource Label.
     * @param resourceName Resource Name.
     */
    public ResourceDownloadItem(String title, String desc, String resourceLabel, String resourceName) {
        super(title, desc);
        this.mResourceLabel = resourceLabel;
        this.mResourceName = resourceName;
    }

    /**
     * Constructor principal.
     * @param title Título del item.
     * @param progress Progreso.
     * @param resourceLabel Resource Label.
     * @param resourceName Resource Name.
     */
    public ResourceDownloadItem(String title, int progress, String resourceLabel, String resourceName) {
        super(title, progress);
        this.mResourceLabel = resourceLabel;
        this.mResourceName = resourceName;
    }

    /**
     * Constructor principal
     * @param itemTitle Título del item.
     * @param title Título del progreso.
     * @param progress Progreso.
     * @param resourceLabel Resource Label.
     * @param resourceName Resource Name.
     */
    public ResourceDownloadItem(String itemTitle, String title, int progress, String resourceLabel, String resourceName) {
        super(itemTitle, title, progress);
        this.mResourceLabel = resourceLabel;
        this.mResourceName = resourceName;
    }

    /**
     * Constructor básico.
     */
    public ResourceDownloadItem() {
    }

    /**
     * Creación de un <code>Parcelable.Creator</code> que devuelve la clase hija con todos sus campos.
     */
    public static final Parcelable.Creator<ResourceDownloadItem> CREATOR
            = new Parcelable.Creator<ResourceDownloadItem>() {
        public ResourceDownloadItem createFromParcel(Parcel in) {
            return new ResourceDownloadItem(in);
        }

        public ResourceDownloadItem[] newArray(int size) {
            return new ResourceDownloadItem[size];
        }
    };

    /**
     * Analizar un <code>Parcel</code> transmitido.
     * @param in <code>Parcel</code>.
     */
    public ResourceDownloadItem(Parcel in) {
        super(in);
        mResourceName = in.readString();
        mResourceLabel = in.readString();
    }

    /**
     * Crear un <code>Parcel</code> con los campos base y los propios.
     * @param parcel <code>Parcel</code>.
     * @param i <code>flag</code> del <code>Parcel</code>.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeString(mResourceName);
        parcel.writeString(mResourceLabel);
    }

    /**
     * Devuelve el label correspondiente al recurso asociado.
     * @return <code>String</code> que contiene el label del recurso.
     */
    public String getResourceLabel() {
        return mResourceLabel;
    }

    /**
     * Setea el label correspondiente al recurso asociado.
     * @param resourceLabel <code>String</code> con el label.
     */
    public void setResourceLabel(String resourceLabel) {
        this.mResourceLabel = resourceLabel;
    }

    /**
     * Devuelve el nombre del recurso.
     * @return <code>String</code> que contiene el nombre del recurso.
     */
    public String getResourceName() {
        return mResourceName;
    }

    /**
     * Setea el nombre del recurso asociado
     * @param resourceName <code>String</code> conteniendo el nombre del recurso.
     */
    public void setResourceName(String resourceName) {
        this.mResourceName = resourceName;
    }

}
