package com.obrovio.core.adapter.items;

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
