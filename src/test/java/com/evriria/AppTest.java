package com.evriria;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;


import backend.ServiceServer;
import com.evriria.app.profile.data.ProfileModel;
import com.evriria.shared.data.LocalData;
import com.evriria.shared.data.Prefs;
import com.evriria.shared.network.ApiService;
import com.evriria.shared.utils.NetworkUtil;
import com.evriria.shared.location.EvririaAppService;
import com.evriria.shared.location.LocUtils;
import com.google.gson.Gson;
import com.evriria.shared.tor.TorStatus;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.koin.core.context.GlobalContext;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Runs the app under Robolectric with the service replacement answering on its host names: trust
 * before anything uses TLS, the server per test, location on and permitted as on a phone.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @BeforeClass
    public static void trust() throws Exception {
        ServiceServer.installTrust();
    }

    @AfterClass
    public static void stopServer() {
        ServiceServer.stop();
    }

    @Before
    public void startServer() throws Exception {
        ServiceServer.start();
        ServiceServer.reset();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // statics outlive a test's Application: the preferences of the last one, its screens' Tor observers
        ReflectionHelpers.setStaticField(Prefs.class, "instance", null);
        ObserverUtils.torObserver.deleteObservers();
        ObserverUtils.torObserver.setTorStatus(TorStatus.DISCONNECTED);
        EventBus.getDefault().removeAllStickyEvents();
        LocUtils.requestLocationUpdates = false;
        // binding the location service gets its binder, as Android would give it
        Intent bind = new Intent(app, EvririaAppService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, EvririaAppService.class),
                Robolectric.buildService(EvririaAppService.class).create().get().onBind(bind));
    }

    @After
    public void stopKoin() {
        GlobalContext.INSTANCE.stop();
    }

    /** The app's own service interface, as its repos get it. */
    protected static ApiService api() {
        return NetworkUtil.INSTANCE.getRetrofit(false, RuntimeEnvironment.getApplication()).create(ApiService.class);
    }

    /** A request of user u (null: none) to the service; a POST of body when it is given. */
    protected static String call(Map<String, Object> u, String path, String body, Object... kv) throws Exception {
        HttpUrl.Builder url = HttpUrl.get("https://service.example/" + path).newBuilder();
        if (u != null) url.addQueryParameter("userId", "" + u.get("userId")).addQueryParameter("securityKey", "" + u.get("securityKey"));
        for (int i = 0; i < kv.length; i += 2) url.addQueryParameter("" + kv[i], "" + kv[i + 1]);
        Request.Builder r = new Request.Builder().url(url.build());
        if (body != null) r.post(RequestBody.create(body, MediaType.get("application/json")));
        try (Response res = new OkHttpClient().newCall(r.build()).execute()) {
            String text = res.body().string();
            assertEquals(text, 200, res.code());
            return text;
        }
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether requests carry the user's id and key: HIDE_PARAM, which a profile fetch or a token refresh sets while it runs, is off. */
    protected static boolean credentialsSent() {
        return !Prefs.getInstance().getBoolean("HIDE_PARAM");
    }

    /** Signs the device in as the account of this token of accounts.txt, as a log-in leaves it. */
    protected static ProfileModel signIn(String token) {
        Gson gson = new Gson();
        ProfileModel user = gson.fromJson(gson.toJson(ServiceServer.accountUser(token)), ProfileModel.class);
        LocalData.User.saveUser(user);
        return user;
    }

    /** A GPS fix at this position, as the phone's location service reports it. */
    protected static void location(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity the app started, created and shown. */
    protected static <T extends Activity> T next(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " but got " + intent);
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        return controller.setup().get();
    }
}
