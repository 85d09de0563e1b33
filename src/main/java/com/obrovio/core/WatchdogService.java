package com.obrovio.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.obrovio.core.managers.AMPLogManager;
import com.obrovio.core.managers.ApplicationStateManager;

/**
 * WatchdogService es un service que detecta el cierre de la aplicacion y 
 * notifica la finalizacion al ApplicationStateManager.
 */
public class WatchdogService extends Service
{
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		AMPLogManager.info("WatchdogService - Inicio del servicio");
		
		//Si el sistema detiene el servicio no se vuelve a iniciar
		return Service.START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
	
	@Override
	public void onDestroy()
	{	
		AMPLogManager.info("WatchdogService - Finalización de la aplicación (destroy)");
		
		ApplicationStateManager.finish(getApplicationContext());
		
		super.onDestroy();
    }

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		AMPLogManager.info("WatchdogService - Finalización de la aplicación (taskRemoved)");
		
		ApplicationStateManager.finish(getApplicationContext());
		
		super.onTaskRemoved(rootIntent);
	}
}
