package com.obrovio.core.plugins.geofence;

public class GeofenceNotification
{
    private String title;
    private String message;

    public String getTitle()
    {
        return title;
    }

    public String getMessage()
    {
        return message;
    }
}
