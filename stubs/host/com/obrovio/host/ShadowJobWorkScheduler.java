package com.obrovio.host;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.JobIntentService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the device's job scheduler under Robolectric, whose JobScheduler only records jobs: work enqueued for
 * a JobIntentService (JobScheduler.enqueue) runs as the system runs it, the service created on the main thread, the
 * work handed to its onHandleWork on a background thread, then the service destroyed. The host can wait for it.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class ShadowJobWorkScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    private static final AtomicInteger running = new AtomicInteger();

    /** Waits (bounded) until the work enqueued so far has run, running the main thread meanwhile. */
    public static void awaitWork(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (running.get() == 0) return;
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    @Override
    @Implementation
    public int enqueue(JobInfo job, JobWorkItem work) {
        int result = super.enqueue(job, work);
        Class<?> cls;
        try {
            cls = Class.forName(job.getService().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (!JobIntentService.class.isAssignableFrom(cls)) return result;
        running.incrementAndGet();
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            ServiceController<? extends Service> service = Robolectric.buildService(cls.asSubclass(Service.class)).create();
            new Thread(() -> {
                try {
                    Method handle = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service.get(), work.getIntent());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                } finally {
                    main.post(service::destroy);
                    running.decrementAndGet();
                }
            }).start();
        });
        return result;
    }
}
