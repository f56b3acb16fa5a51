// Stand-in for ML Kit's document scanner.
package com.google.mlkit.vision.documentscanner;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GmsDocumentScanner {
    private final GmsDocumentScannerOptions options;

    GmsDocumentScanner(GmsDocumentScannerOptions options) {
        this.options = options;
    }

    // The scan intent carries the options as extras.
    public Task<IntentSender> getStartScanIntent(Activity activity) {
        Intent intent = new Intent("com.google.mlkit.vision.documentscanner.SCAN").putExtras(options.extras);
        // Here the task always succeeds at once; ML Kit's task can fail when the scanner is
        // unavailable.
        return Tasks.forResult(PendingIntent.getActivity(
                activity, 0, intent, PendingIntent.FLAG_IMMUTABLE).getIntentSender());
    }
}
