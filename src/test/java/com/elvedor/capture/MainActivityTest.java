/*
 * Robolectric tests drive MainActivity's Capacitor bridge the way its page would. post() sends a
 * plugin call as JSON through the "androidBridge" JavaScript interface. startScan() waits for the
 * plugin to launch the scanner and feeds back a result intent shaped like the stub
 * GmsDocumentScanningResult reads. answer() polls the last evaluated JavaScript for that call's id
 * and unwraps it into the reply JSON. Each test gets a freshly built activity, so the webView
 * shadow always belongs to the activity under test.
 */
package com.elvedor.capture;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.getcapacitor.MessageHandler;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Supplier;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private ShadowWebView webView;

    @Before
    public void start() {
        // setup() runs the activity through its start-up lifecycle, so the bridge and its WebView
        // exist before the shadow is taken.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = shadowOf(activity.getBridge().getWebView());
    }

    @Test
    public void startRegistersScanPluginAndLoadsThePage() {
        assertNotNull(activity.getBridge().getPlugin("ScanPlugin"));
        assertEquals("http://localhost", webView.getLastLoadedUrl());
    }

    @Test
    public void isAvailableAnswersThePlayServicesStatus() throws Exception {
        JSONObject data = answer(post("isAvailable")).getJSONObject("data");
        assertFalse(data.getBoolean("available"));
        // The reply's code must equal what GoogleApiAvailability reports for this activity, and
        // under this test run the reply must also say unavailable.
        assertEquals(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity),
                data.getInt("code"));
    }

    @Test
    public void scanCopiesEachPageIntoTheCache() throws Exception {
        // Each source page differs in size, so index i gives width 40 - 20i and height 30 + 20i: i
        // = 0 is 40x30 and i = 1 is 20x50.
        Uri[] sources = {jpeg(40, 30), jpeg(20, 50)};
        JSONObject data = scan(Activity.RESULT_OK, sources).getJSONObject("data");
        assertFalse(data.getBoolean("cancelled"));
        JSONArray pages = data.getJSONArray("pages");
        assertEquals(2, pages.length());
        for (int i = 0; i < 2; i++) {
            JSONObject page = pages.getJSONObject(i);
            File copy = new File(page.getString("path"));
            assertEquals(new File(activity.getCacheDir(), "mlkit"), copy.getParentFile());
            assertArrayEquals(Files.readAllBytes(new File(sources[i].getPath()).toPath()),
                    Files.readAllBytes(copy.toPath()));
            assertEquals(40 - 20 * i, page.getInt("width"));
            assertEquals(30 + 20 * i, page.getInt("height"));
        }
    }

    @Test
    public void cancelledOrEmptyScansAnswerNoPages() throws Exception {
        JSONObject cancelled = scan(Activity.RESULT_CANCELED).getJSONObject("data");
        // A cancelled result still carries an empty page list, because scan() always adds
        // EXTRA_PAGES.
        assertEquals("[]", cancelled.getString("pages"));
        assertTrue(cancelled.getBoolean("cancelled"));
        // A bare OK intent has no EXTRA_PAGES, so the stub returns a null result; the plugin must
        // then answer with no pages and not mark the scan cancelled.
        JSONObject empty = answer(startScan(Activity.RESULT_OK, new Intent())).getJSONObject("data");
        assertEquals("[]", empty.getString("pages"));
        assertFalse(empty.getBoolean("cancelled"));
    }

    @Test
    public void pageWithoutImageIsSkippedAndAnUnopenedPageRejects() throws Exception {
        JSONArray pages = scan(Activity.RESULT_OK, null, jpeg(10, 10)).getJSONObject("data").getJSONArray("pages");
        assertEquals(1, pages.length());
        // The kept page was second in the list yet is named "-0.jpg", so the suffix counts saved
        // pages, not source positions.
        assertTrue(pages.getJSONObject(0).getString("path").endsWith("-0.jpg"));
        // A Uri to a file that does not exist fails the whole call, with an error message that
        // names the file.
        JSONObject rejected = scan(Activity.RESULT_OK, Uri.fromFile(new File("gone.jpg")));
        assertFalse(rejected.getBoolean("success"));
        assertTrue(rejected.getJSONObject("error").getString("message").contains("gone.jpg"));
    }

    private Uri jpeg(int width, int height) throws Exception {
        // Real JPEGs in the files directory let the test compare copied bytes and the reported
        // width and height.
        File file = File.createTempFile("page", ".jpg", activity.getFilesDir());
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return Uri.fromFile(file);
    }

    private JSONObject scan(int resultCode, Uri... pages) throws Exception {
        // With no pages given, varargs yields an empty list rather than no extra.
        return answer(startScan(resultCode, new Intent().putParcelableArrayListExtra(
                GmsDocumentScanningResult.EXTRA_PAGES, new ArrayList<>(Arrays.asList(pages)))));
    }

    private String startScan(int resultCode, Intent data) throws Exception {
        String callbackId = post("scan");
        IntentForResult started = await(() -> shadowOf(activity).getNextStartedActivityForResult());
        // The result is delivered only after the launch is seen with the plugin's request code, so
        // it reaches the plugin's handler.
        assertEquals(ScanPlugin.SCAN_REQUEST_CODE, started.requestCode);
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        return callbackId;
    }

    private String post(String method) {
        // The nanoTime suffix makes each callback id distinct, so answer() matches only this
        // call's reply.
        String callbackId = method + System.nanoTime();
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage("{\"callbackId\":\""
                + callbackId + "\",\"pluginId\":\"ScanPlugin\",\"methodName\":\"" + method + "\",\"options\":{}}");
        return callbackId;
    }

    private JSONObject answer(String callbackId) throws Exception {
        String js = await(() -> {
            String last = webView.getLastEvaluatedJavascript();
            return last != null && last.contains(callbackId) ? last : null;
        });
        // This strips the window.Capacitor.fromNative( ... ) wrapper and keeps the JSON argument;
        // any other shape is left unchanged and fails to parse.
        return new JSONObject(js.replaceFirst("^window\\.Capacitor\\.fromNative\\((.*)\\)$", "$1"));
    }

    /**
     * This runs up to 500 rounds of idling the main looper, then sleeping 10 ms so background work
     * can finish, which is about 5 seconds. It returns the first non-null value and fails the test
     * otherwise.
     */
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            if (result != null) {
                return result;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer in time");
    }
}
