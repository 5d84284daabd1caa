package com.melvivo.baimiao.ui;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;

import com.melvivo.baimiao.Host;
import com.melvivo.baimiao.MainApplication;
import com.melvivo.baimiao.R;
import com.melvivo.baimiao.TestServer;
import com.melvivo.baimiao.service.RecognizeService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import unnamed.PrefsHelper;
import unnamed.RecognizeHistoryDao;

/**
 * Wi-Fi transfer: the screen has the transfer service serve its pages on port 51314 of the phone's
 * Wi-Fi address (127.0.0.1 here), and a browser (OkHttp) uploads, lists, recognises and deletes.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiTransferTest {

    private static final String PHONE = "http://127.0.0.1:51314";

    private final OkHttpClient browser = new OkHttpClient();
    private MainApplication app;
    private ActivityController<WifiTransferActivity> controller;
    private WifiTransferActivity screen;

    @Before
    public void setUp() throws Exception {
        TestServer.get();
        app = (MainApplication) RuntimeEnvironment.getApplication();
        // The phone is on Wi-Fi with the address 127.0.0.1.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        // What Hello leaves behind once the privacy terms are agreed: the consent and the recognize service.
        PrefsHelper.putBoolean("com.melvivo.baimiao.app_privacy_aggree", true);
        app.startService(new Intent(app, RecognizeService.class));

        // The screen starts the transfer service as it is created; the host creates it from that intent.
        controller = Robolectric.buildActivity(WifiTransferActivity.class).create();
        Host.runServices();
        controller.start().postCreate(null).resume().visible().windowFocusChanged(true);
        screen = controller.get();
        waitFor("the pairing code", () -> screen.pairCodeText.getVisibility() == View.VISIBLE);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        Host.stopServices();
        browser.connectionPool().evictAll();
    }

    @Test
    public void theServiceServesTheUploadPageWhichThePairingCodeOnScreenLeadsTo() throws Exception {
        assertEquals(View.VISIBLE, screen.connectedPairContainer.getVisibility());
        assertEquals(PHONE, screen.pairIpText.getText().toString());
        String code = screen.pairCodeText.getText().toString();
        assertTrue(code, code.matches("\\d{6}"));

        assertTrue(get("/").contains("action=\"/files\""));
        // A browser given the code goes through the server, which sends it on to the phone's page.
        try (Response page = browser.newCall(new Request.Builder().url(TestServer.get().baseUrl() + "t/" + code).build()).execute()) {
            assertEquals(PHONE + "/", page.request().url().toString());
            assertTrue(page.body().string().contains("<title>WiFi传输</title>"));
        }
        // Nothing is listed before the phone has images.
        assertEquals("[]", get("/files"));
    }

    @Test
    public void anUploadedFileIsListedByTheServiceAndOnTheScreen() throws Exception {
        File file = upload("page1.png");
        JSONObject files = new JSONObject(get("/files"));
        assertEquals(0, files.getInt("recognizeStatus"));
        JSONObject listed = files.getJSONArray("files").getJSONObject(0);
        assertEquals(1, files.getJSONArray("files").length());
        assertEquals(file.getPath(), listed.getString("path"));
        assertEquals("page1.png", listed.getString("name"));
        assertEquals(0, listed.getInt("status"));

        // The browser asking for the list makes the phone show it.
        idleFor(100);
        assertEquals(View.VISIBLE, screen.listContainer.getVisibility());
        assertEquals(1, screen.recyclerAdapter.getItemCount());
        assertEquals(file.getPath(), screen.imageItems.get(0).path);
    }

    @Test
    public void recogniseAllWithoutAnOcrTokenMarksTheFilesFailedAndReportsNoResult() throws Exception {
        File file = upload("page1.png");
        // The quota gate needs a user: the launch report gets one for this device.
        app.sendBroadcast(new Intent("com.melvivo.baimiao.app_launch"));
        waitFor("the user", () -> app.getUserInfo() != null);

        assertEquals("", post("/recognize/all", "{}"));
        waitFor("the run to end", () -> !screen.isRecognizing && screen.isRecognizeDone);
        // The default engine is the cloud one; its token is only fetched past the signature check,
        // which refuses, so the server answers error 110 and the page is marked failed (3).
        assertEquals(3, RecognizeHistoryDao.getInstance(app).getByFullImageKey(file.getPath()).getStatus());
        assertEquals(app.getString(R.string.multi_document_recognized_tip), screen.ocrButton.getText().toString());

        JSONObject results = new JSONObject(post("/filesResult", "{}"));
        assertEquals(2, results.getInt("recognizeStatus"));
        assertEquals("", results.getString("recognizeResult"));
        assertEquals(0, results.getJSONArray("files").length());
        JSONArray files = new JSONObject(get("/files")).getJSONArray("files");
        assertEquals(3, files.getJSONObject(0).getInt("status"));
    }

    @Test
    public void fileDeleteRemovesTheFileFromThePhoneAndTheList() throws Exception {
        File file = upload("page1.png");
        String body = "{\"_method\":\"delete\",\"path\":\"" + URLEncoder.encode(file.getPath(), "UTF-8") + "\"}";
        post("/fileDelete", body);
        waitFor("the list to empty", () -> screen.imageItems.isEmpty());
        assertFalse(file.exists());
        assertEquals(0, screen.recyclerAdapter.getItemCount());
        waitFor("the service's list to empty", () -> get("/files").equals("[]"));

        // A path outside the transfer folder is left alone.
        File other = new File(app.getFilesDir(), "keep.png");
        assertTrue(other.createNewFile());
        post("/fileDelete", "{\"_method\":\"delete\",\"path\":\"" + URLEncoder.encode(other.getPath(), "UTF-8") + "\"}");
        assertTrue(other.exists());
    }

    /** What the upload page sends for one file: its encoded name, then the file; waits until the phone lists it. */
    private File upload(String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFFFFFFF);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        RequestBody form = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("fileName", URLEncoder.encode(name, "UTF-8"))
                .addFormDataPart("file", name, RequestBody.create(MediaType.parse("image/png"), png.toByteArray()))
                .build();
        try (Response r = browser.newCall(new Request.Builder().url(PHONE + "/files").post(form).build()).execute()) {
            assertEquals(200, r.code());
        }
        File saved = new File(screen.folderPath, name);
        assertEquals(png.size(), saved.length());
        waitFor("the upload on the phone", () -> get("/files").contains(name));
        return saved;
    }

    private String get(String path) {
        try (Response r = browser.newCall(new Request.Builder().url(PHONE + path).build()).execute()) {
            assertEquals(200, r.code());
            return r.body().string();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private String post(String path, String json) throws Exception {
        try (Response r = browser.newCall(new Request.Builder().url(PHONE + path)
                .post(RequestBody.create(MediaType.parse("application/json"), json)).build()).execute()) {
            assertEquals(200, r.code());
            return r.body().string();
        }
    }

    private static void idleFor(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Polls for at most 20 s; the phone's clock moves on too, for its delayed refreshes. */
    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        idleFor(0);
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
            idleFor(50);
        }
    }
}
