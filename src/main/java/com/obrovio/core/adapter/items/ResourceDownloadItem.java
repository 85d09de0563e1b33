package com.obrovio.core.adapter.items;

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
