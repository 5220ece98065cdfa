/*
 * When a response carries vastExpiryDays, deletes files in the activity cache's fuse_vast_cache
 * directory whose last modification is older than that many days. It then logs how many files were
 * found and deleted, and how many kilobytes were freed and remain. A current Activity from the
 * ActivityProvider is needed; without one nothing is deleted, but the response still counts as
 * handled.
 */
package com.zalvebex.api.handlers;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.zalvebex.ActivityProvider;
import com.zalvebex.api.Response;
import com.zalvebex.api.ResponseHandler;
import com.zalvebex.log.FuseLog;

import java.io.File;
import java.util.Date;

/**
 * Deletes old VAST (video ads) files.
 */
public class VastExpiryHandler implements ResponseHandler {
    private final static String TAG = "VastExpiryHandler";
    private ActivityProvider activityProvider;
    private Integer maxAgeInDays;

    public VastExpiryHandler(@NonNull ActivityProvider activityProvider) {
        this.activityProvider = activityProvider;
    }

    private boolean deleteFileIfOld(@NonNull final File file, long maxAge) {
        // If the file has a last modified time that is older than maxAge, then delete the file.
        long lastModifiedTime = file.lastModified();
        // Only files strictly older than the cutoff are deleted, so a file modified exactly at the
        // cutoff is kept. A failed delete is logged and counted as kept.
        if (lastModifiedTime < maxAge) {
            final boolean deleted = file.delete();
            if (deleted) {
                return true;
            } else {
                FuseLog.w(TAG, "Failed to delete file: " + file.toString());
            }
        }
        return false;
    }

    @Override
    public boolean handleResponse(@NonNull final Response response) {
        // If maxAgeInDays exists, then delete files in VAST-ad file cache dir that were last modified longer ago.

        if (response.vastExpiryDays != null) {
            this.maxAgeInDays = response.vastExpiryDays;

            Activity activity = this.activityProvider.get();
            if (activity != null) {
                final File fuseVastCacheDir = new File(activity.getCacheDir(), "fuse_vast_cache");

                int totalCachedVideoCount = 0;
                int deletedVideoCount = 0;
                long totalBytesDeleted = 0;
                long remainingCacheSize = 0;

                Date currentTimeInMs = new Date();
                // The 24L makes the product a long: 30 days gives 2,592,000,000 ms, which would
                // overflow an int past 2,147,483,647. The cutoff is then now minus that span, so
                // with 7 days, files untouched for more than 604,800,000 ms are removed.
                long maxAgeInMs = maxAgeInDays * 24L * 60 * 60 * 1000;
                long maxAge = currentTimeInMs.getTime() - maxAgeInMs;

                if (fuseVastCacheDir.exists() && fuseVastCacheDir.isDirectory()) {
                    for (final File file : fuseVastCacheDir.listFiles()) {
                        totalCachedVideoCount++;
                        // The size is read before deleting, because afterwards the file no longer
                        // has a length to report.
                        long size = file.length();
                        if (deleteFileIfOld(file, maxAge)) {
                            deletedVideoCount++;
                            totalBytesDeleted += size;
                        } else {
                            remainingCacheSize += size;
                        }
                    }
                }
                FuseLog.d(TAG, "Found: " + totalCachedVideoCount + " cached videos, deleted: " + deletedVideoCount);
                // Sizes are divided by 1000, so KB here means thousands of bytes.
                FuseLog.d(TAG, "Deleted: " + totalBytesDeleted / 1000f + "KB.  Remaining Cache: " + remainingCacheSize / 1000f + "KB");
            }
            return true;
        }

        return false;
    }

    @Override
    public void onPostHandle(@NonNull Response response) {

    }
}
