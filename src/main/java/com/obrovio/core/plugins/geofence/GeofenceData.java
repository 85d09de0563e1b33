package com.obrovio.core.plugins.geofence;

import java.util.HashMap;

public class GeofenceData
{
    private String id;
    private double latitude;
    private double longitude;
    private float radius;
    private int event;
    private HashMap<String, String> data;
    private GeofenceNotification notification;

    public GeofenceData(String id, double latitude, double longitude, float radius, int event, HashMap<String, String> data, GeofenceNotification notification)
    {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.event = event;
        this.data = data;
        this.notification = notification;
    }

    public String getId()
    {
        return id;
    }

    public double getLatitude()
    {
        return latitude;
    }

    public double getLongitude()
    {
        return longitude;
    }

    public float getRadius()
    {
        return radius;
    }

    public int getEvent()
    {
        return event;
    }

    public GeofenceNotification getNotification()
    {
        return notification;
    }
}
