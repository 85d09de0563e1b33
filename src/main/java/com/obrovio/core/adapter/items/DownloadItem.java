package com.obrovio.core.adapter.items;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Clase que implementa la representación de un item que muestra el progreso en la descarga
 * de diferentes elementos de una aplicación.
 */
public class DownloadItem implements Parcelable {
    String mItemTitle = "";
    String mTitle;
    String mDescription = "";
    int mProgress = 0;
    long mAppId = 0;
    String mImagePath = "";
    final int MAX_PROGRESS = 100;


    /**
     * Creación de un <code>Parcelable.Creator</code> al fin de poder transmitir datos típicos entre clases
     * de una manera óptima.
     */
    public static final Parcelable.Creator<DownloadItem> CREATOR
            = new Parcelable.Creator<DownloadItem>() {
        public DownloadItem createFromParcel(Parcel in) {
            return new DownloadItem(in);
        }

        public DownloadItem[] newArray(int size) {
            return new DownloadItem[size];
        }
    };


    /**
     * Constructor principal
     * @param itemTitle Título del progreso.
     * @param title Título del item.
     * @param progress Progreso.
     * @param desc Descripción corta del item.
     * @param appId Identificador de la aplicación.
     * @param imagePath Ruta de la imagen.
     */
    public DownloadItem(String itemTitle, String title, int progress, String desc, long appId, String imagePath) {
        this.mItemTitle = itemTitle;
        this.mTitle = title;
        this.mProgress = progress;
        this.mDescription = desc;
        this.mAppId = appId;
        this.mImagePath = imagePath;
    }

    /**
     * Constructor principal.
     * @param itemTitle Título del item.
     * @param title Título del progreso.
     * @param desc Descripción corta del progreso.
     * @param progress Progreso.
     * @param appId Identificador de la aplicación.
     */
    public DownloadItem(String itemTitle, String title, int progress, String desc, long appId) {
        this.mItemTitle = itemTitle;
        this.mTitle = title;
        this.mProgress = progress;
        this.mDescription = desc;
        this.mAppId = appId;
    }

    /**
     * Constructor principal.
     * @param itemTitle Título del item.
     * @param title Título del progreso.
     * @param desc Descripción corta del progreso.
     * @param progress Progreso.
     */
    public DownloadItem(String itemTitle, String title, int progress, String desc) {
        this.mItemTitle = itemTitle;
        this.mTitle = title;
        this.mProgress = progress;
        this.mDescription = desc;
    }

    /**
     * Constructor principal
     * @param itemTitle Título del item.
     * @param title Título del progreso.
     * @param progress Progreso.
     */
    public DownloadItem(String itemTitle, String title, int progress) {
        this.mItemTitle = itemTitle;
        this.mTitle = title;
        this.mProgress = progress;
    }

    /**
     * Constructor principal
     * @param itemTitle Título del item.
     * @param title Título del progreso.
     * @param desc Descripción corta del progreso.
     */
    public DownloadItem(String itemTitle, String title, String desc) {
        this.mItemTitle = itemTitle;
        this.mTitle = title;
        this.mDescription = desc;
    }

    /**
     * Constructor principal
     * @param title Título del item.
     * @param progress Progreso.
     * @param desc Descripción corta del item.
     */
    public DownloadItem(String title, int progress, String desc) {
        this.mTitle = title;
        this.mProgress = progress;
        this.mDescription = desc;
    }

    /**
     * Constructor principal
     * @param title Título del item.
     * @param desc Descripción corta del item.
     */
    public DownloadItem(String title, String desc) {
        this.mTitle = title;
        this.mDescription = desc;
    }

    /**
     * Constructor principal.
     * @param title Título del item.
     * @param progress Progreso.
     */
    public DownloadItem(String title, int progress) {
        this.mTitle = title;
        this.mProgress = progress;
    }

    /**
     * Constructor principal
     * @param title Título del item.
     */
    public DownloadItem(String title) {
        this.mTitle = title;
    }

    /**
     * Constructor básico.
     */
    public DownloadItem() {
    }


    /**
     * Analizar un <code>Parcel</code> transmitido.
     * @param in <code>Parcel</code>.
     */
    public DownloadItem(Parcel in) {
        mItemTitle = in.readString();
        mTitle = in.readString();
        mDescription = in.readString();
        mProgress = in.readInt();
        mAppId = in.readLong();
        mImagePath = in.readString();
    }

    /**
     * Devuelve el título del progreso.
     * @return <code>String</code> que contiene el título.
     */
    public String getItemTitle() {
        return mItemTitle;
    }

    /**
     * Setea el título del progreso.
     * @param itemTitle <code>String</code> que contiene el título.
     */
    public void setItemTitle(String itemTitle) {
        this.mItemTitle = itemTitle;
    }

    /**
     * Devuelve el progreso.
     * @return <code>int</code> que contiene el progreso.
     */
    public int getProgress() {
        return mProgress;
    }

    /**
     * Setea el progreso.
     * @param progress <code>int</code> que determina el progreso de descarga en porcentaje.
     */
    public void setProgress(int progress) {
        if (progress > MAX_PROGRESS)
            this.mProgress = MAX_PROGRESS;
        else
            this.mProgress = progress;
    }

    /**
     * Devuelve el título del item.
     * @return <code>String</code> que contiene el título.
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Setea el título del item.
     * @param title <code>String</code> que contiene el título.
     */
    public void setTitle(String title) {
        this.mTitle = title;
    }

    /**
     * Devuelve la descripción del item.
     * @return <code>String</code> que contiene la descripción.
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * Setea la descripción del item.
     * @param description <code>String</code> que contiene la descripción.
     */
    public void setDescription(String description) {
        this.mDescription = description;
    }

    /**
     * Devuelve el id de la aplicación.
     * @return <code>long</code> que contiene el id de la aplicación.
     */
    public long getAppId() {
        return mAppId;
    }

    /**
     * Setea el id de la aplicación.
     * @param appId <code>long</code> con el id de la aplicación.
     */
    public void setAppId(long appId) {
        this.mAppId = appId;
    }

    /**
     * Devuelve la ruta de la imagen de la aplicación.
     * @return <code>String</code> que contiene la ruta de la imagen.
     */
    public String getImagePath() {
        return mImagePath;
    }

    /**
     * Setea la ruta de la imagen de la aplicación.
     * @param imagePath <code>String</code> con la ruta de la imagen.
     */
    public void setImagePath(String imagePath) {
        this.mImagePath = imagePath;
    }

    /**
     * Incrementar el progreso un número determinado de puntos.
     * @param value <code>int</code> con el valor de incremento.
     */
    public void incrementProgress(int value) {
        this.mProgress += value;
        if (this.mProgress > MAX_PROGRESS)
            this.mProgress = MAX_PROGRESS;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Crear un <code>Parcel de DownloadItem</code>.
     * @param parcel <code>Parcel</code>.
     * @param i <code>flag</code> del <code>Parcel</code>.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(mItemTitle);
        parcel.writeString(mTitle);
        parcel.writeString(mDescription);
        parcel.writeInt(mProgress);
        parcel.writeLong(mAppId);
        parcel.writeString(mImagePath);
    }

    /**
     * Convertir un <code>Parcelable[]</code> en un array de <code>DownloadItem</code>.
     * @param parcelable <code>Parcelable[]</code>
     * @return <code>DownloadItem[]</code>
     */
    public static DownloadItem[] toArray(Parcelable[] parcelable) {
        int count = parcelable.length;

        DownloadItem[] downloadItems = new DownloadItem[count];
        for (int i = 0; i < count; i++) {
            downloadItems[i] = (DownloadItem) parcelable[i];
        }
        return downloadItems;
    }


}
