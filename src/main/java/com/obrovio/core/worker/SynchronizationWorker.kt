/*
 * Schedules and runs a periodic background job that pushes pending local data to the server. `run`
 * enqueues a unique periodic request named "sync", and WorkManager later calls `doWork`. `doWork`
 * first loads the shared Global state (context, configuration and credentials) if it is missing.
 * It sends data through SynchroManager only when sync is Automatic, credentials exist and
 * EntityManager reports pending rows. Each skipped case is logged and still returns success, so
 * the schedule keeps running.
 */
package com.obrovio.core.worker

import android.app.ActivityManager
import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.obrovio.core.Init
import com.obrovio.core.data.configuration.Synchronization
import com.obrovio.core.globals.Global
import com.obrovio.core.managers.AMPLogManager
import com.obrovio.core.managers.EntityManager
import com.obrovio.core.managers.SynchroManager
import java.util.concurrent.TimeUnit

class SynchronizationWorker(val context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {
    companion object {
        fun run(context: Context) {
            val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            // Repeats every 15 minutes with a 5-minute flex window, so each run may start in the
            // last 5 minutes of its period; a retry first waits 5 minutes, then longer each time
            // under exponential backoff.
            val syncWorkRequest = PeriodicWorkRequest.Builder(SynchronizationWorker::class.java, 15, TimeUnit.MINUTES, 5, TimeUnit.MINUTES)
                    .setConstraints(constraints)
                    .setInitialDelay(0, TimeUnit.SECONDS)
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5, TimeUnit.MINUTES)
                    .build()
            // KEEP leaves an already scheduled "sync" job untouched, so calling run on every start
            // neither resets its timing nor adds duplicates.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork("sync", ExistingPeriodicWorkPolicy.KEEP, syncWorkRequest)
        }
    }
    override fun doWork(): Result {
        AMPLogManager.info("Sincronización periódica - Inicio")
        // The worker may start in a fresh process where nothing is initialized yet, so setup
        // happens before any Global use.
        if (Global._Context == null) {
            Init.initialize(context)
        }
        if (Global._Config == null) {
            Global.loadConfig(this.context)
        }

        if (Global._Config != null) {
            try {
                if (Global._Config?.synchronization?.type == Synchronization.SyncronizationType.Automatic) {
                    val currentUrl = Global._CurrentUrl
                    // Skips the send while an app task is open and the current URL is not the
                    // login URL; on the login page the send goes ahead even with the app open.
                    if (isRunning(context) && currentUrl != Global.getLoginUrl()) {
                        AMPLogManager.info("Sincronización periódica - El hilo de sincronización está activo")
                    }else {
                        if (Global._Credentials == null) {
                            Global._Credentials = Global.getDatabaseManager(this.context).credentials
                        }

                        if (Global._Credentials != null) {
                            if (EntityManager.getDataPendingCount() > 0) {
                                // An exception from the send returns retry, using the backoff set
                                // in run; an exception elsewhere in the outer block returns
                                // failure instead.
                                return try {
                                    AMPLogManager.info("Sincronización periódica - Envío de datos")
                                    SynchroManager.start(this.context, false)
                                    Result.success()
                                } catch (e: Exception) {
                                    AMPLogManager.error("Sincronización periódica - " + Global.getStackTraceLog(e.message, e))
                                    Result.retry()
                                }
                            } else {
                                AMPLogManager.info("Sincronización periódica - No hay datos para enviar")
                            }
                        } else {
                            AMPLogManager.info("Sincronización periódica - No hay credenciales")
                        }
                    }
                }else{
                    AMPLogManager.info("Sincronización periódica - Sincronización automática desactivada")
                }
            } catch (ex: Exception) {
                AMPLogManager.error("Sincronización periódica - " + Global.getStackTraceLog(ex.message, ex))
                return Result.failure()
            }
        }else{
            AMPLogManager.info("Sincronización periódica - No hay configuración")
        }

        return Result.success()
    }

    // True when the app has a task whose top activity is still present
    private fun isRunning(context: Context): Boolean {
        val mActivityManager = applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val taskList = mActivityManager.appTasks

        // Only the first app task is checked; below API level M a non-null task info alone counts
        // as running.
        if (taskList.size > 0) {
            val componentName = taskList[0].taskInfo
            return componentName != null && (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M || componentName.topActivity != null)
        }

        return false
    }
}
