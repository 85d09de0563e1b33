package com.obrovio.host;

import android.app.ActivityManager;
import android.os.StatFs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.management.ManagementFactory;

/**
 * Stand-ins for the device's storage and memory figures under Robolectric, whose StatFs and ActivityManager answer 0
 * unless told otherwise: they answer the figures of the machine the device runs on.
 */
public class HostDeviceShadows {

    /** StatFs of a path: the size and free space of the file system that holds it (or its nearest existing parent). */
    @Implements(StatFs.class)
    public static class Storage extends ShadowStatFs {
        @Override
        @Implementation
        protected void __constructor__(String path) {
            File f = new File(path).getAbsoluteFile();
            while (f != null && !f.exists()) f = f.getParentFile();
            if (f != null) {
                registerStats(path, blocks(f.getTotalSpace()), blocks(f.getFreeSpace()), blocks(f.getUsableSpace()));
            }
            super.__constructor__(path);
        }

        private static int blocks(long bytes) {
            return (int) Math.min(Integer.MAX_VALUE, bytes / BLOCK_SIZE);
        }
    }

    /** ActivityManager.getMemoryInfo: the machine's total and available memory. */
    @Implements(ActivityManager.class)
    public static class Memory extends ShadowActivityManager {
        @Override
        @Implementation(minSdk = 34, methodName = "getMemoryInfo")
        protected void getMemoryInfoU(ActivityManager.MemoryInfo outInfo) {
            com.sun.management.OperatingSystemMXBean os =
                    (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            info.totalMem = os.getTotalMemorySize();
            info.availMem = os.getFreeMemorySize();
            info.threshold = info.totalMem / 10;
            info.lowMemory = info.availMem < info.threshold;
            setMemoryInfo(info);
            super.getMemoryInfoU(outInfo);
        }
    }
}
