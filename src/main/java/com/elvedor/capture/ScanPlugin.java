/*
 * Capacitor plugin that lets web code check whether Google Play services is usable and run the ML
 * Kit document scanner for a single JPEG page. scan builds the scanner options, fetches the start
 * intent asynchronously, saves the call and launches the intent with SCAN_REQUEST_CODE.
 * handleOnActivityResult matches that code, recovers the saved call and passes the scanned pages
 * to resolvePages. resolvePages copies each page image into the app cache through copyStream,
 * reads its pixel size and resolves the call. The saved call is the only state linking the launch
 * to the later result.
 */
package com.elvedor.capture;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanner;
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Capacitor plugin exposing Google's ML Kit Document Scanner (GMS).
 */
@CapacitorPlugin(
        name = "ScanPlugin",
        requestCodes = {ScanPlugin.SCAN_REQUEST_CODE}
)
public class ScanPlugin extends Plugin {

    // Request code handed to startIntentSenderForResult; results carrying it
    // are handled in handleOnActivityResult.
    static final int SCAN_REQUEST_CODE = 23626;

    // Resolves with available and code; available is true only when the status equals
    // ConnectionResult.SUCCESS, and code lets web code tell the other states apart.
    @PluginMethod
    public void isAvailable(PluginCall call) {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        // Reports whether Google Play services is usable on the device,
        // along with the raw status code.
        int status = availability.isGooglePlayServicesAvailable(getContext());
        JSObject result = new JSObject();
        result.put("available", status == ConnectionResult.SUCCESS);
        result.put("code", status);
        call.resolve(result);
    }

    // On success the call is resolved later, in handleOnActivityResult; this method itself only
    // rejects: no activity, no start intent, or a failed launch.
    @PluginMethod
    public void scan(PluginCall call) {
        final Activity activity = getActivity();
        if (activity == null) {
            call.reject("no foreground activity");
            return;
        }
        // Base mode, JPEG output, at most one page and no gallery import, so a result normally
        // carries a single page.
        GmsDocumentScannerOptions options = new GmsDocumentScannerOptions.Builder()
                .setScannerMode(GmsDocumentScannerOptions.SCANNER_MODE_BASE)
                .setResultFormats(GmsDocumentScannerOptions.RESULT_FORMAT_JPEG)
                .setPageLimit(1)
                .setGalleryImportAllowed(false)
                .build();
        GmsDocumentScanner scanner = GmsDocumentScanning.getClient(options);
        // The Task completes asynchronously, so exactly one of the two listeners runs after this
        // method has returned.
        Task<IntentSender> task = scanner.getStartScanIntent(activity);
        task.addOnSuccessListener(intentSender -> {
            // Save the call so handleOnActivityResult can resolve it once the
            // user finishes scanning.
            saveCall(call);
            try {
                activity.startIntentSenderForResult(
                        intentSender, SCAN_REQUEST_CODE, null, 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
                // Falls back to a fixed message when the exception carries none.
                call.reject(e.getMessage() != null ? e.getMessage() : "scan intent failed");
            }
        }).addOnFailureListener(e -> {
            // The call has not been saved at this point, so it is rejected directly; the
            // exception's class name stands in for a missing message.
            call.reject(
                    e.getMessage() != null
                            ? e.getMessage()
                            : e.getClass().getSimpleName()
            );
        });
    }

    @Override
    protected void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        // Calling super first keeps Capacitor's base handling for every request code, including
        // ones this plugin ignores.
        super.handleOnActivityResult(requestCode, resultCode, data);
        if (requestCode != SCAN_REQUEST_CODE) {
            return;
        }
        // With no saved call there is no pending scan to answer, so the result is dropped.
        PluginCall call = getSavedCall();
        if (call == null) {
            return;
        }
        try {
            // Any result other than RESULT_OK, such as the user backing out, resolves with an
            // empty page list and cancelled set to true instead of rejecting.
            if (resultCode != Activity.RESULT_OK) {
                resolvePages(call, null, true);
                return;
            }
            // A null parse result becomes null pages, which resolves with an empty array and
            // cancelled set to false.
            GmsDocumentScanningResult result =
                    GmsDocumentScanningResult.fromActivityResultIntent(data);
            resolvePages(
                    call,
                    result != null ? result.getPages() : null,
                    false
            );
        } catch (RuntimeException e) {
            // Runtime failures while parsing or writing the response become a rejection.
            call.reject(
                    e.getMessage() != null ? e.getMessage() : "scan result failed"
            );
        }
    }

    // Builds the response as pages, an array of path, width and height objects, plus the cancelled
    // flag; null or empty pages give an empty array.
    private void resolvePages(
            PluginCall call,
            List<GmsDocumentScanningResult.Page> pages,
            boolean cancelled
    ) {
        JSArray out = new JSArray();
        if (pages != null && !pages.isEmpty()) {
            File cacheRoot = new File(getContext().getCacheDir(), "mlkit");
            // mkdirs runs only when the directory is missing, so rejection happens only if it
            // cannot be created.
            if (!cacheRoot.exists() && !cacheRoot.mkdirs()) {
                call.reject("cache dir unavailable");
                return;
            }
            int pageIndex = 0;
            for (GmsDocumentScanningResult.Page page : pages) {
                Uri imageUri = page.getImageUri();
                // Pages without an image URI are skipped and do not use up an index.
                if (imageUri == null) {
                    continue;
                }
                // The millisecond time plus the index keeps names distinct within one result, e.g.
                // page-<millis>-0.jpg, then -1.
                File dest = new File(
                        cacheRoot,
                        "page-" + System.currentTimeMillis() + "-" + pageIndex + ".jpg"
                );
                pageIndex += 1;
                try {
                    // openInputStream may return null; copyStream turns that into an IOException.
                    copyStream(
                            getContext().getContentResolver().openInputStream(imageUri),
                            dest
                    );
                } catch (IOException | RuntimeException e) {
                    // One failed copy rejects the whole call; pages already copied stay in the
                    // cache.
                    call.reject(
                            e.getMessage() != null ? e.getMessage() : "page copy failed"
                    );
                    return;
                }
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // Reads only the image header, so the size is obtained without allocating pixel
                // memory.
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(dest.getAbsolutePath(), opts);
                JSObject pageObj = new JSObject();
                pageObj.put("path", dest.getAbsolutePath());
                pageObj.put("width", opts.outWidth);
                pageObj.put("height", opts.outHeight);
                out.put(pageObj);
            }
        }
        JSObject result = new JSObject();
        result.put("pages", out);
        result.put("cancelled", cancelled);
        call.resolve(result);
        getBridge().releaseCall(call);
    }

    // Throws on null input, copies in 8192-byte chunks until read returns -1, and closes the
    // output through try-with-resources and the input in finally, whether or not the copy
    // succeeded.
    private static void copyStream(InputStream input, File destination) throws IOException {
        if (input == null) {
            throw new IOException("page input stream unavailable");
        }
        try (OutputStream output = new FileOutputStream(destination)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        } finally {
            try {
                input.close();
            } catch (IOException ignored) {
                // Closing an already-consumed InputStream has no recovery path.
            }
        }
    }
}
