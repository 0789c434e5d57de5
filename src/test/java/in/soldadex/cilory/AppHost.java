package in.soldadex.cilory;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.facebook.internal.FacebookInitProvider;
import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import in.soldadex.cilory.model.json.GenericResponse;
import in.soldadex.cilory.model.json.LoginStatus;
import in.soldadex.cilory.service.HttpService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import storefront.Storefront;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Robolectric leaves out, shared by the tests and the start: the storefront
 * stand-in on the port of {@code storefront.url}, the manifest's providers created as Android does
 * at start-up, no Google ad-id service on this host, and a wait for Retrofit's callbacks.
 * Every test class runs in one Robolectric sandbox (test shadows are listed in
 * robolectric.properties, not in @Config), so the stand-in is started once per JVM.
 */
public final class AppHost {

    private static final List<String> FAILING = new CopyOnWriteArrayList<>();
    private static boolean failingHooked;
    private static final AtomicInteger REQUESTS = new AtomicInteger();
    private static boolean counting;

    private AppHost() {
    }

    public static Storefront storefront() {
        try {
            return Storefront.start(URI.create(BuildConfig.STOREFRONT_URL).getPort());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Call before the first screen of a test. */
    public static void boot() {
        storefront();
        // A snackbar still shown when the last test ended stays current in Material's manager (the
        // looper's reset dropped its time-out), so this test's first snackbar would wait behind it.
        Object bars = ReflectionHelpers.callStaticMethod(AppHost.class.getClassLoader(),
                "com.google.android.material.snackbar.SnackbarManager", "getInstance");
        ReflectionHelpers.setField(bars, "currentSnackbar", null);
        ReflectionHelpers.setField(bars, "nextSnackbar", null);
        FAILING.clear();
        countRequests();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // HttpService outlives a test; its preferences are this test's application's.
        HttpService.getInstance().setContext(app);
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "in.soldadex.cilory.firebaseinitprovider");
        Robolectric.setupContentProvider(FacebookInitProvider.class, "in.soldadex.cilory.FacebookInitProvider");
    }

    /**
     * The app's next request whose URL path contains {@code path} fails as on a lost network (an
     * IOException in HttpService's OkHttp client, which all its requests share).
     */
    public static synchronized void failNext(String path) {
        if (!failingHooked) {
            Object client = ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(adapter("ciloryJsonServices"), "clientProvider"), "get");
            OkHttpClient okHttp = ReflectionHelpers.getField(client, "client");
            okHttp.interceptors().add(0, (Interceptor) chain -> {
                for (String failing : FAILING) {
                    if (chain.request().httpUrl().encodedPath().contains(failing) && FAILING.remove(failing)) {
                        throw new IOException("network lost (test)");
                    }
                }
                return chain.proceed(chain.request());
            });
            failingHooked = true;
        }
        FAILING.add(path);
    }

    /** The RestAdapter behind one of HttpService's service proxies. */
    private static Object adapter(String services) {
        return ReflectionHelpers.getField(Proxy.getInvocationHandler(ReflectionHelpers.getField(HttpService.getInstance(), services)), "this$0");
    }

    /**
     * Counts each request of HttpService's adapters from the moment it is handed to their pool
     * until its callback is posted, so a wait sees it even before a pool thread has taken it.
     */
    private static synchronized void countRequests() {
        if (counting) {
            return;
        }
        for (String services : new String[]{"ciloryJsonServices", "ciloryXmlServices", "ciloryStrServices"}) {
            Object adapter = adapter(services);
            final Executor pool = ReflectionHelpers.getField(adapter, "httpExecutor");
            ReflectionHelpers.setField(adapter, "httpExecutor", (Executor) request -> {
                REQUESTS.incrementAndGet();
                pool.execute(() -> {
                    try {
                        request.run();
                    } finally {
                        REQUESTS.decrementAndGet();
                    }
                });
            });
        }
        counting = true;
    }

    /**
     * Idles the main looper until no Retrofit request is under way and nothing is queued, for a
     * few checks in a row (a callback may start the next request).
     */
    public static void settle() {
        long end = System.currentTimeMillis() + 20000;
        int quiet = 0;
        while (quiet < 5 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle() || REQUESTS.get() > 0;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // A pool thread is renamed while it runs a request; one just handed a request may
                // still carry the idle name, but it runs instead of waiting for work.
                String name = thread.getName();
                busy |= name.startsWith("Retrofit-") && (!name.equals("Retrofit-Idle") || thread.getState() == Thread.State.RUNNABLE);
            }
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Logs a seeded customer in by mobile and the OTP the stand-in sent, through the app's own
     * HttpService (which stores the customer), for tests whose job starts logged in.
     */
    public static void login(String mobile) {
        HttpService service = HttpService.getInstance();
        service.setContext(RuntimeEnvironment.getApplication());
        service.loginStatus(mobile, AppHost.<LoginStatus>ignore());
        settle();
        service.loginNew(mobile, "", "", storefront().lastOtp(mobile), 1, AppHost.<GenericResponse>ignore());
        settle();
    }

    private static <T> Callback<T> ignore() {
        return new Callback<T>() {
            @Override
            public void success(T t, Response response) {
            }

            @Override
            public void failure(RetrofitError error) {
                throw error;
            }
        };
    }

    /** Starts the activity an intent resolves to, as Android would, and waits for its requests. */
    public static Activity launch(Intent intent) {
        if (intent.getComponent() == null) {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            settle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Launches what the app started last (after {@code from}), or returns null when it started nothing. */
    public static Activity next(Activity from) {
        Intent started = shadowOf(from).getNextStartedActivity();
        if (started == null) {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return started == null ? null : launch(started);
    }
}
