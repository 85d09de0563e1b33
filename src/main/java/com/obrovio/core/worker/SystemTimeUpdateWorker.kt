/*
 * Runs a one-time background request that fetches the server's UTC time and stores it through
 * SystemTimeManager. `run` replaces any pending "SystemTimeUpdate" job with a new one that waits
 * 15 seconds and needs a network connection. `doWork` loads credentials from the database if
 * Global has none. If there are still no credentials, it skips the fetch and reports success.
 */
package com.obrovio.core.worker

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.obrovio.core.globals.Global
import com.obrovio.core.globals.SoapExceptionHelper
import com.obrovio.core.managers.AMPLogManager
import com.obrovio.core.managers.SystemTimeManager
import com.obrovio.data.services.token.Credentials
import com.obrovio.webservice.objects.SoapException
import java.util.concurrent.TimeUnit

class SystemTimeUpdateWorker(val context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {
    override fun doWork(): Result {
        try{
            AMPLogManager.info("fetchAndStoreSystemUtcDate - Petición")
            if (Global._Credentials == null) {
                Global._Credentials = this.getCredentials(this.context)
            }
            if (Global._Credentials != null) {
                AMPLogManager.info("fetchAndStoreSystemUtcDate - ${SystemTimeManager.getInstance(this.context).fetchAndStoreSystemUtcDate()}")
            }else{
                AMPLogManager.info("fetchAndStoreSystemUtcDate - No hay credenciales")
            }
        }catch (ex: Exception){
            AMPLogManager.warn(Global.getStackTraceLog("fetchAndStoreSystemUtcDate", ex))
            // A SOAP error for incorrect credentials ends the job with failure, since repeating
            // the request cannot help; any other exception retries, each wait growing by 1 minute
            // under linear backoff.
            return if(ex is SoapException){
                val error = SoapExceptionHelper.getError(ex)
                if(error.code == SoapExceptionHelper.ServiceErrorCode.IncorrectCredentials.value){
                    Result.failure()
                }else {
                    Result.retry()
                }
            }else{
                Result.retry()
            }
        }
        return Result.success()
    }

    private fun getCredentials(context: Context): Credentials? {
        return Global.getDatabaseManager(context).credentials
    }

    companion object {
        fun run(context: Context) {
            val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            val request = OneTimeWorkRequest.Builder(SystemTimeUpdateWorker::class.java)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 1, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .setInitialDelay(15, TimeUnit.SECONDS)
                .build()
            // REPLACE cancels a job still queued or running under the same name, so only the
            // latest request runs.
            WorkManager.getInstance(context).beginUniqueWork("SystemTimeUpdate", ExistingWorkPolicy.REPLACE, request).enqueue()
        }
    }
}
