/*
 * Builds the application-wide objects the injection graph hands out: event buses, the Session, a
 * TLS context, HTTP clients and REST services for the NVR, for cameras and for a device web
 * service, Picasso, date and time formatters, and URLs that depend on the environment. One
 * Session, created in the constructor, is shared by all of them. The HTTP interceptors read
 * cookies from it for each request, store cookies from responses back into it, and refresh its
 * timeout. getCustomSSLContext feeds getHttpClient, which the NVR and camera client builders
 * extend with interceptors and timeouts, and the REST service providers wrap those clients in
 * RestAdapters. The REST service providers, Picasso and the named NVR client catch failures, log
 * them and return null instead of throwing.
 */
package com.alvavia.unifivideo;

import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.google.android.gms.analytics.Tracker;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;
import com.alvavia.ssolib.BaseApi;
import com.alvavia.ssolib.SsoApi;
import com.alvavia.ssolib.net.UbiquitiCookieStore;
import com.alvavia.unifivideo.activity.LoginActivity;
import com.alvavia.unifivideo.activity.MainMenuActivity;
import com.alvavia.unifivideo.activity.UrlSchemeActivity;
import com.alvavia.unifivideo.activity.WelcomeActivity;
import com.alvavia.unifivideo.adapter.CameraSelectionAdapter;
import com.alvavia.unifivideo.adapter.RecordingSelectionAdapter;
import com.alvavia.unifivideo.db.UniFiDatabaseHelper;
import com.alvavia.unifivideo.dialog.CameraSettingsFragment;
import com.alvavia.unifivideo.dialog.MagicZoomDialogFragment;
import com.alvavia.unifivideo.dialog.RecordModeFragment;
import com.alvavia.unifivideo.dialog.RecordResolutionFragment;
import com.alvavia.unifivideo.entity.Constants;
import com.alvavia.unifivideo.entity.NVR;
import com.alvavia.unifivideo.exception.RetrofitDefaultErrorHandler;
import com.alvavia.unifivideo.fragment.SettingsFragment;
import com.alvavia.unifivideo.fragment.UrlSchemeRetrievalFragment;
import com.alvavia.unifivideo.fragment.WebViewFragment;
import com.alvavia.unifivideo.fragment.camera.CameraSelectionFragment;
import com.alvavia.unifivideo.fragment.camera.ImageSettingsFragment;
import com.alvavia.unifivideo.fragment.camera.ViewCameraFragment;
import com.alvavia.unifivideo.fragment.camera.ViewMultiCameraLiveFeedFragment;
import com.alvavia.unifivideo.fragment.login.EditNvrFragment;
import com.alvavia.unifivideo.fragment.login.SelectNvrFragment;
import com.alvavia.unifivideo.fragment.login.SignInFragment;
import com.alvavia.unifivideo.fragment.login.SsoFragment;
import com.alvavia.unifivideo.fragment.recording.RecordingFilterFragment;
import com.alvavia.unifivideo.fragment.recording.ViewRecordingFragment;
import com.alvavia.unifivideo.fragment.setupDevice.SetupDeviceConfigureNetworkFragment;
import com.alvavia.unifivideo.fragment.setupDevice.SetupDeviceFragment;
import com.alvavia.unifivideo.fragment.setupDevice.SetupDeviceNameFragment;
import com.alvavia.unifivideo.fragment.setupDevice.SetupDeviceNetworkSecurityFragment;
import com.alvavia.unifivideo.fragment.setupDevice.SetupDeviceProvisioningFragment;
import com.alvavia.unifivideo.fragment.setupDevice.SetupDeviceSelectCameraFragment;
import com.alvavia.unifivideo.fragment.setupDevice.SetupDeviceSelectNetworkFragment;
import com.alvavia.unifivideo.fragment.setupDevice.SetupDeviceUnauthorizedFragment;
import com.alvavia.unifivideo.fragment.setupDevice.btle.SetupBtleDeviceFragment;
import com.alvavia.unifivideo.fragment.setupDevice.btle.SetupBtleDevicePresenter;
import com.alvavia.unifivideo.fragment.setupDevice.btle.SetupBtleDeviceRepository;
import com.alvavia.unifivideo.gcm.FcmInstanceIdService;
import com.alvavia.unifivideo.net.CloudWebsocket;
import com.alvavia.unifivideo.net.NetworkChangeReceiver;
import com.alvavia.unifivideo.net.UBNTWebRTCConnectionFactory;
import com.alvavia.unifivideo.net.observer.UBNTPeerConnectionObserver;
import com.alvavia.unifivideo.net.service.CameraService;
import com.alvavia.unifivideo.net.service.DeviceService;
import com.alvavia.unifivideo.net.service.NVRService;
import com.alvavia.unifivideo.net.thread.NVRVideoWebsocketThread;
import com.alvavia.unifivideo.net.thread.NVRWebsocketThread;
import com.alvavia.unifivideo.otto.NetBus;
import com.alvavia.unifivideo.otto.UIBus;
import com.alvavia.unifivideo.player.UnifiEmsPlayer;
import com.alvavia.unifivideo.player.exoplayer.DefaultHttpDataSource;
import com.alvavia.unifivideo.player.exoplayer.UnifiExoPlayer;
import com.alvavia.unifivideo.util.FileCacheManager;
import com.alvavia.unifivideo.util.FontManager;
import com.alvavia.unifivideo.util.ImageContentProvider;
import com.alvavia.unifivideo.util.NetworkManager;
import com.alvavia.unifivideo.util.NetworkUtils;
import com.alvavia.unifivideo.util.NotificationManager;
import com.alvavia.unifivideo.util.ObjectGraphProvider;
import com.alvavia.unifivideo.util.Session;
import com.alvavia.unifivideo.util.account.UnifiVideoAuthenticator;
import com.alvavia.unifivideo.util.nvr.DeleteRecordingResponseHandler;
import com.alvavia.unifivideo.util.nvr.NVRManager;
import com.alvavia.unifivideo.util.nvr.NvrUpdateResponseHandler;
import com.alvavia.unifivideo.util.nvr.RetrieveCamerasResponseHandler;
import com.alvavia.unifivideo.util.nvr.RetrieveEMSOfferResponseHandler;
import com.alvavia.unifivideo.util.nvr.RetrieveRecordingsResponseHandler;
import com.alvavia.unifivideo.util.nvr.UpdateCameraResponseHandler;
import com.alvavia.unifivideo.view.ZoomableTextureViewGroup;

import dagger.ObjectGraph;
import dagger.Provides;

import java.io.IOException;
import java.net.HttpCookie;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Named;
import javax.inject.Singleton;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import retrofit.RestAdapter;
import retrofit.client.OkClient;

import timber.log.Timber;

/**
 * complete = false lets these bindings depend on keys this module does not provide. library = true
 * allows provider methods that no listed class uses. The injects list names each class the graph
 * may construct or inject fields into through this module.
 */
@dagger.Module(injects = {
        AccountManager.class,
        CameraSelectionFragment.class,
        CameraSelectionAdapter.class,
        CameraService.class,
        ImageSettingsFragment.class,
        CameraSettingsFragment.class,
        CloudWebsocket.class,
        EditNvrFragment.class,
        DefaultHttpDataSource.class,
        DeleteRecordingResponseHandler.class,
        FileCacheManager.class,
        FontManager.class,
        LoginActivity.class,
        MagicZoomDialogFragment.class,
        MainMenuActivity.class,
        NetBus.class,
        NetworkManager.class,
        RetrieveEMSOfferResponseHandler.class,
        NotificationManager.class,
        NVRManager.class,
        NVRService.class,
        NvrUpdateResponseHandler.class,
        NVRWebsocketThread.class,
        NVRVideoWebsocketThread.class,
        RecordingFilterFragment.class,
        RecordingSelectionAdapter.class,
        RecordModeFragment.class,
        RecordResolutionFragment.class,
        RetrieveCamerasResponseHandler.class,
        RetrieveRecordingsResponseHandler.class,
        SelectNvrFragment.class,
        UBNTPeerConnectionObserver.class,
        Session.class,
        SettingsFragment.class,
        SetupDeviceConfigureNetworkFragment.class,
        SetupDeviceFragment.class,
        SetupDeviceNameFragment.class,
        SetupDeviceNetworkSecurityFragment.class,
        SetupDeviceProvisioningFragment.class,
        SetupDeviceSelectCameraFragment.class,
        SetupDeviceSelectNetworkFragment.class,
        SetupDeviceUnauthorizedFragment.class,
        SignInFragment.class,
        SsoFragment.class,
        SsoApi.class,
        UBNTWebRTCConnectionFactory.class,
        NetworkChangeReceiver.class,
        UbiquitiCookieStore.class,
        UIBus.class,
        UnifiEmsPlayer.class,
        UnifiExoPlayer.class,
        UnifiVideoAuthenticator.class,
        UnifiVideoApplication.class,
        UpdateCameraResponseHandler.class,
        UrlSchemeActivity.class,
        UrlSchemeRetrievalFragment.class,
        ViewCameraFragment.class,
        ViewRecordingFragment.class,
        WebViewFragment.class,
        WelcomeActivity.class,
        ViewMultiCameraLiveFeedFragment.class,
        ZoomableTextureViewGroup.class,
        FcmInstanceIdService.class,
        SetupBtleDeviceRepository.class,
        SetupBtleDeviceFragment.class,
        SetupBtleDevicePresenter.class,
}, complete = false, library = true)
public final class UnifiVideoModule {

    // The application object. It is also returned as Context and as UnifiVideoApplication, and it
    // is used for system services, preferences and Picasso.
    private final UnifiVideoApplication context;
    // One bus per module. getUIBus returns it, and every RetrofitDefaultErrorHandler built here
    // receives it directly, so the error handlers and injected classes share the same bus.
    private UIBus mUIBus = new UIBus();
    // One bus per module, returned by getNetBus.
    private NetBus mNetBus = new NetBus();
    // Set in the constructor and returned unchanged by getSession.
    private Session mSession;

    public UnifiVideoModule(UnifiVideoApplication context) {
        // mSession has no initializer, so it is null when the constructor body runs and a new
        // Session is generated for every module instance.
        if (mSession == null){
            mSession =  Session.generateSession(context);
        }
        // Stored after the Session exists; Session.generateSession receives the argument directly.
        this.context = context;
    }

    // Equivalent to calling the constructor.
    public static UnifiVideoModule generateModule(UnifiVideoApplication context) { return new UnifiVideoModule(context); }

    @Provides @Singleton Context provideContext() {
        return context;
    }

    @Provides UnifiVideoApplication getApplication() { return context; }

    // Casts the application context to ObjectGraphProvider, which throws ClassCastException if it
    // does not implement that interface. Each call returns whatever graph the application holds at
    // that moment.
    @Provides ObjectGraph getObjectGraph(){
        return ((ObjectGraphProvider)context.getApplicationContext()).getObjectGraph();
    }

    @Provides @Singleton Session getSession() { return mSession; }

    @Provides @Singleton
    UIBus getUIBus() { return mUIBus; }

    @Provides @Singleton
    NetBus getNetBus() { return mNetBus; }

    // No Singleton annotation, so a new helper is created on every injection.
    @Provides
    UniFiDatabaseHelper provideUniFiDatabaseHelper() {
        return new UniFiDatabaseHelper(context);
    }

    // The injected Context is the same application object as the field.
    @Provides @Singleton
    FontManager getFontManager(Context context) {
        return FontManager.getInstance(context);
    }

    // Returns null unless the package-named preferences hold SSL_IS_SELF_SIGNED set to true. The
    // Singleton scope fixes that choice at the first request.
    @Provides @Singleton SSLContext getCustomSSLContext(Context context) {
        SSLContext sslContext = null;
        // Preferences file named after the package, opened in private mode. The flag defaults to
        // false when the key is absent.
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        boolean useCustomSsl = pref.getBoolean(Constants.SSL_IS_SELF_SIGNED, false);
        Timber.w("useCustomSSLContext: " + useCustomSsl);

        if (useCustomSsl) {
            try {
                KeyStore keyStore = null;

                keyStore = java.security.KeyStore.getInstance(KeyStore.getDefaultType());

                // Do not specify a keystore, use the system default keystore
                keyStore.load(null, null);

                // Create a TLS context that accepts self-signed server certificates
                sslContext = SSLContext.getInstance("TLS");

                // Trust managers from NetworkUtils replace the platform certificate checks for
                // every connection that uses this context, and a fresh SecureRandom seeds it.
                TrustManager[] nonVerifyingTrustManagers = NetworkUtils.getNonVerifyingTrustManagers();
                sslContext.init(null, nonVerifyingTrustManagers, new SecureRandom());
            } catch (Exception ex) {
                // Only a log line is written on failure; the method returns whatever sslContext
                // held when the exception was thrown.
                Timber.e("Trouble creating SSLContext.");
            }
        }

        return sslContext;
    }

    // Base for the client builders below. A null sslContext returns a plain OkHttpClient;
    // otherwise the socket factory comes from the context and host names are checked by
    // NetworkUtils' verifier.
    OkHttpClient getHttpClient(final SSLContext sslContext)
            throws KeyStoreException, IOException, CertificateException, NoSuchAlgorithmException{
        OkHttpClient client = new OkHttpClient();
        if(sslContext != null) {
            KeyStore keyStore = java.security.KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);

            client.setSslSocketFactory(sslContext.getSocketFactory());
            client.setHostnameVerifier(NetworkUtils.getNonVerifyingHostnameVerifier());
        }
        return client;
    }

    // Named variant for injection that catches the checked exceptions of getNvrHttpClient; a
    // failure yields null after logging.
    @Provides @Named("NvrHttpClient")
    OkHttpClient getNvrHttpClientExternal(SSLContext customSSLContext, Session session) {
        OkHttpClient client = null;
        try {
            client = getNvrHttpClient(customSSLContext, session);
        } catch (Exception e) {
            Timber.e(e,null);
        }
        return client;
    }

    // Each call builds a separate client, but all of them share the given Session. A session id
    // learned through one client is therefore sent on the next request made by any other.
    OkHttpClient getNvrHttpClient(final SSLContext sslContext, final Session session)
            throws KeyStoreException, IOException, CertificateException, NoSuchAlgorithmException {
        OkHttpClient client = getHttpClient(sslContext);

        // An application interceptor runs once per call, so the Cookie header is set on the
        // request the caller made.
        client.interceptors().add(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request initialRequest = chain.request();

                // Add in cookies back to make sure the session is maintained
                if (session.getNvrSessionId() != null) {
                    // With session id abc, the Cookie header becomes the JSESSION_ID constant, an
                    // equals sign, then abc. It replaces any Cookie header the request already
                    // had, since header() overwrites.
                    String cookie = Constants.JSESSION_ID + "=" + session.getNvrSessionId();
                    initialRequest = initialRequest.newBuilder().header("Cookie", cookie).build();

                    if (BuildConfig.LOG_RETROFIT_QUERIES)
                        Timber.d("Set Cookie: " + cookie);
                }

                // The NVR response is read after the request is sent with the current session id.
                Response response = chain.proceed(initialRequest);

                try {
                    Headers responseHeaders = response.headers();
                    // Header names are matched against Set-Cookie without regard to case. Any
                    // parsing error is logged and the response is still returned.
                    for (String key : responseHeaders.names()) {
                        if (key.equalsIgnoreCase("Set-Cookie")) {
                            List<HttpCookie> cookies = HttpCookie.parse(responseHeaders.get(key));
                            for (HttpCookie cookie : cookies) {
                                // A new session id from the NVR replaces the stored one and
                                // restarts the session timeout.
                                if (cookie.getName().equals(Constants.JSESSION_ID)) {
                                    Timber.d("setting new NVR session id.");
                                    session.setNvrSessionId(cookie.getValue());

                                    session.setSessionTimeout();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Timber.e(e,null);
                }

                // Any 2xx response extends the session timeout, whether or not a cookie came back.
                if (response.isSuccessful())
                    session.setSessionTimeout();

                return response;
            }
        });
        // 20 seconds to connect and 15 seconds each for read and write.
        client.setConnectTimeout(20, TimeUnit.SECONDS);
        client.setReadTimeout(15, TimeUnit.SECONDS);
        client.setWriteTimeout(15, TimeUnit.SECONDS);

        return client;
    }

    // Camera counterpart of getNvrHttpClient: it carries two cookies and does not refresh the
    // session timeout.
    OkHttpClient getCameraHttpClient(final SSLContext sslContext, final Session session)
            throws KeyStoreException, IOException, CertificateException, NoSuchAlgorithmException {
        OkHttpClient client = getHttpClient(sslContext);

        client.interceptors().add(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request initialRequest = chain.request();
                // Logs the full URL of each camera request.
                if (initialRequest != null && initialRequest.urlString() != null) {
                    Timber.d("Url: " + initialRequest.urlString());
                }

                // The cookie is sent when either id is present. Auth id a and session id b give
                // COOKIE_AUTH_ID=a; COOKIE_AIROS_SESSION_ID=b. Auth id a alone gives
                // COOKIE_AUTH_ID=a followed by a trailing separator.
                if (session.getAirosSessionId() != null || session.getCameraAuthId() != null) {
                    // concatenate values together to create cookie string
                    StringBuilder cookie = new StringBuilder();
                    cookie.append(session.getCameraAuthId() != null ?
                            Constants.COOKIE_AUTH_ID + "=" + session.getCameraAuthId() + "; " : "");
                    cookie.append(session.getAirosSessionId() != null ?
                            Constants.COOKIE_AIROS_SESSION_ID + "=" + session.getAirosSessionId() : "");

                    initialRequest = initialRequest.newBuilder().header("Cookie", cookie.toString()).build();

                    if (BuildConfig.LOG_RETROFIT_QUERIES)
                        Timber.d("Set Cookie: " + cookie);
                }

                Response response = chain.proceed(initialRequest);

                try {
                    Headers responseHeaders = response.headers();
                    for (String key : responseHeaders.names()) {
                        if (key.equalsIgnoreCase("Set-Cookie")) {
                            List<HttpCookie> cookies = HttpCookie.parse(responseHeaders.get(key));
                            for (HttpCookie cookie : cookies) {
                                // Each of the two cookie names in a response updates its own
                                // Session field; other cookie names are ignored.
                                if (cookie.getName().equals(Constants.COOKIE_AUTH_ID)) {
                                    session.setCameraAuthId(cookie.getValue());
                                } else if (cookie.getName().equals(Constants.COOKIE_AIROS_SESSION_ID)) {
                                    session.setAirosSessionId(cookie.getValue());
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Timber.e(e,null);
                }

                // The response is returned unchanged, and the session timeout is left as it was.
                return response;
            }
        });
        // 30 seconds for connect, read and write, longer than the NVR client.
        client.setConnectTimeout(30, TimeUnit.SECONDS);
        client.setReadTimeout(30, TimeUnit.SECONDS);
        client.setWriteTimeout(30, TimeUnit.SECONDS);

        return client;
    }

    // Reads the endpoint from Session once, at creation. With the Singleton scope, a later
    // endpoint change in Session does not reach this service. Returns null when no endpoint is set
    // or when building fails.
    @Provides @Singleton NVRService getNVRService(SSLContext sslContext, Session session) {
        try {
            final OkHttpClient nvrHttpClient = getNvrHttpClient(sslContext, session);
            final RetrofitDefaultErrorHandler errorHandler = new RetrofitDefaultErrorHandler(mUIBus);

            final String apiEndpoint = session.getEndpoint();
            if (apiEndpoint == null) {
                Timber.e("NVR_URL is null.");
                return null;
            }
            Timber.i("NVR_URL is " + apiEndpoint);

            // Full request logging is on only when BuildConfig.LOG_RETROFIT_QUERIES is true.
            // OkClient adapts the cookie-handling client for Retrofit.
            final RestAdapter restAdapter =
                    new RestAdapter.Builder()
                            .setEndpoint(apiEndpoint)
                            .setErrorHandler(errorHandler)
                            .setLogLevel(BuildConfig.LOG_RETROFIT_QUERIES ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE)
                            .setClient(new OkClient(nvrHttpClient))
                            .build();

            return restAdapter.create(NVRService.class);
        } catch (Exception e) {
            Timber.w(e, null);
        }
        return null;
    }

    // Built like the NVR service but on the camera client, with a fixed endpoint instead of one
    // read from Session.
    @Provides @Singleton CameraService getCameraService(SSLContext sslContext, Session session) {
        try {
            final OkHttpClient cameraHttpClient = getCameraHttpClient(sslContext, session);
            final RetrofitDefaultErrorHandler errorHandler = new RetrofitDefaultErrorHandler(mUIBus);

            final RestAdapter restAdapter =
                    new RestAdapter.Builder()
                            // setting "camera.url" points it elsewhere, e.g. at a camera on this machine
                            .setEndpoint(System.getProperty("camera.url", "http://192.168.1.20"))
                            .setErrorHandler(errorHandler)
                            .setLogLevel(BuildConfig.LOG_RETROFIT_QUERIES ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE)
                            .setClient(new OkClient(cameraHttpClient))
                            .build();

            return restAdapter.create(CameraService.class);
        } catch (Exception e) {
            Timber.w(e, null);
        }
        return null;
    }

    // Built with getHttpClient(null), so this client keeps OkHttp's default certificate and host
    // name checks, and the only cookie it adds is the SSO token.
    @Provides DeviceService getDeviceService(SSLContext sslContext,
                                             final Session session,
                                             @Named("DEVICE_SERVICE_URL") String devicesEndpoint) {
        try {
            final OkHttpClient client = getHttpClient(null);
            client.interceptors().add(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request request = chain.request();
                    Timber.i("Getting SSOToken from UnifiVideoModule, present: "
                            + (session.getSsoAuthenticationToken() != null));

                    if (session.getSsoAuthenticationToken() != null) {
                        // With token t, the request carries UBIC_AUTH=t as its Cookie header.
                        String cookie = Constants.UBIC_AUTH + "=" + session.getSsoAuthenticationToken();
                        request = request.newBuilder().header("Cookie", cookie).build();
                        Timber.i("New Request Generated");
                        if (BuildConfig.LOG_RETROFIT_QUERIES)
                            Timber.d("Set Cookie: " + cookie);
                    }

                    Response response = chain.proceed(request);

                    // A 2xx response extends the session timeout. A 401 clears the stored token,
                    // so later requests go out without the cookie until a new token is set.
                    if (response.isSuccessful())
                        session.setSessionTimeout();
                    else if (response.code() == 401){
                        Timber.i("Setting SSOToken from UnifiVideoModule: null");
                        session.setSsoAuthenticationToken(null);
                    }
                    return response;
                }
            });
            // 15 seconds for connect, read and write.
            client.setConnectTimeout(15, TimeUnit.SECONDS);
            client.setReadTimeout(15, TimeUnit.SECONDS);
            client.setWriteTimeout(15, TimeUnit.SECONDS);

            final RetrofitDefaultErrorHandler errorHandler = new RetrofitDefaultErrorHandler(mUIBus);

            Timber.i("Devices endpoint is " + devicesEndpoint);
            final RestAdapter restAdapter =
                    new RestAdapter.Builder()
                            .setEndpoint(devicesEndpoint)
                            .setErrorHandler(errorHandler)
                            .setLogLevel(BuildConfig.LOG_RETROFIT_QUERIES ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE)
                            .setClient(new OkClient(client))
                            .build();

            return restAdapter.create(DeviceService.class);
        } catch (Exception e) {
            Timber.w(e, null);
        }
        return null;
    }

    // Downloads through an NVR client, so image requests carry the NVR session cookie and refresh
    // its timeout. contentProvider handles the request types it accepts, and cache is the shared
    // LruCache. Returns null if the client cannot be built.
    @Provides @Singleton  Picasso getPicasso(SSLContext sslContext, Session session,
                                             ImageContentProvider contentProvider,
                                             LruCache cache) {
        Picasso mPicasso = null;
        try {
            final OkHttpClient nvrHttpClient = getNvrHttpClient(sslContext, session);
            final OkHttpDownloader downloader = new OkHttpDownloader(nvrHttpClient);
            mPicasso = new Picasso.Builder(context)
                        .downloader(downloader)
                        .addRequestHandler(contentProvider)
                        .memoryCache(cache)
                        .build();
        } catch (Exception e) {
            Timber.e(e,null);
        }
        return mPicasso;
    }


    @Provides @Singleton UbiquitiCookieStore getCookieStore() {
        return new UbiquitiCookieStore(context);
    }

    // Picasso's LruCache, sized by its Context constructor from the app's memory limits. The
    // Singleton scope lets the image provider and Picasso share it.
    @Provides @Singleton LruCache getCache() {
        return new LruCache(context);
    }

    // Unscoped: each injection wraps the shared factory and cache in a new provider.
    @Provides ImageContentProvider getImageProvider(UBNTWebRTCConnectionFactory webRTCFactory, LruCache mCache) {
        return new ImageContentProvider(webRTCFactory, mCache);
    }

    // Picks the SsoApi environment from the flag: PRODUCTION when true, STAGING when false.
    @Provides SsoApi getSsoApi(@Named("IS_WEB_PRODUCTION")final boolean isWebProduction){
        if (isWebProduction)
            return SsoApi.getNewSsoApi(BaseApi.ENVIRONMENT.PRODUCTION);
        else
            return SsoApi.getNewSsoApi(BaseApi.ENVIRONMENT.STAGING);
    }

    // Starts a named HandlerThread and returns a Handler on its looper. getLooper blocks until the
    // looper exists, so the Handler is usable on return, and the Singleton scope keeps this to one
    // thread per graph.
    @Provides @Named("NetworkingHandler") @Singleton Handler getNetworkingHandler(){
        HandlerThread th = new HandlerThread("NETWORKING THREAD");
        th.start();
        Looper mHandlerThreadLooper = th.getLooper();
        return new Handler(mHandlerThreadLooper);
    }

    @Provides ConnectivityManager getConnectivityManager(){
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Provides ActivityManager getActivityManager(){
        return (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    // getMemoryClass reports megabytes; a memory class of 256 gives 256 * 1024 * 1024 = 268435456
    // bytes.
    @Provides @Named("AVAILABLE_BYTES")
    int getAvailableMemoryInBytes(){
        return getActivityManager().getMemoryClass() * 1024 * 1024;
    }

    // Casts the application context to UnifiVideoApplication to reach its tracker.
    @Provides Tracker getDefaultTracker() {
        return ((UnifiVideoApplication)context.getApplicationContext()).getTracker();
    }

    // Builds a slash-separated pattern in the device's date order.
    protected String getDateFormatString(Context context) {

        // by default, it is always 'MM/dd/yyyy', unless we detect otherwise!
        String[] dateFormatOrder = new String[]{"MM", "dd", "yyyy"};
        try {
            // An order of d, M, y maps to dd, MM, yyyy and joins to dd/MM/yyyy. A result that is
            // null or not three entries long leaves MM/dd/yyyy in place.
            final char[] dfo = DateFormat.getDateFormatOrder(context);
            if (dfo != null && dfo.length == 3) {
                dateFormatOrder = new String[3];
                for (int i = 0; i < 3; i++) {
                    if (dfo[i] == 'M') dateFormatOrder[i] = "MM";
                    if (dfo[i] == 'd') dateFormatOrder[i] = "dd";
                    if (dfo[i] == 'y') dateFormatOrder[i] = "yyyy";
                }
            }
        } catch (Exception ex) {
            Timber.e(ex,null);
            // Falls back to the default order on any failure.
            dateFormatOrder = new String[]{"MM", "dd", "yyyy"};
        }

        return TextUtils.join("/", dateFormatOrder);
    }

    // A 12-hour device with time zone display on gives h:mm a z; a 24-hour device without it gives
    // H:mm.
    protected String getTimeFormatString(Context context, Session session) {

        // 12-hour 'h:mm a' unless the device uses 24-hour time
        String timeFormatOrder = "h:mm a";
        if (DateFormat.is24HourFormat(context)) {
            timeFormatOrder = "H:mm";
        }
        if (session.showTimeZone()) {
            timeFormatOrder += " z";
        }

        return timeFormatOrder;
    }

    @Provides @Named("DateTimeFormat")
    DateTimeFormatter getDateTimeFormat(Context context, Session session) {
        // Joins the date and time patterns with one space, for example MM/dd/yyyy h:mm a.
        return DateTimeFormat.forPattern(getDateFormatString(context) + " " + getTimeFormatString(context, session));
    }

    @Provides @Named("DateFormat")
    DateTimeFormatter getDateFormat(Context context, Session session) {
        // Unscoped, so each injection reads the device's date order again.
        return DateTimeFormat.forPattern(getDateFormatString(context));
    }

    @Provides @Named("TimeFormat")
    DateTimeFormatter getTimeFormat(Context context, Session session) {
        // Unscoped, so each injection reads the 24-hour setting and the time zone display setting
        // again.
        return DateTimeFormat.forPattern(getTimeFormatString(context, session));
    }

    @Provides @Singleton
    FileCacheManager getFileCacheManager(Context context) {
        return new FileCacheManager(context);
    }

    @Provides @Named("SHOULD_DECOMPRESS_RESPONSE")
    boolean shouldDecompress(){ return true; }

    // Creates the factory, then injects its own fields through the application's graph. This needs
    // getObjectGraph to return a working graph, and the factory class appears in the injects list,
    // which permits that injection.
    @Provides @Singleton
    UBNTWebRTCConnectionFactory getWebRTCConnectionFactory(Context context, @Named("SHOULD_DECOMPRESS_RESPONSE") boolean shouldDecompress) {
        UBNTWebRTCConnectionFactory mUBNTWebRTCConnectionFactory = UBNTWebRTCConnectionFactory.generateFactory(context, shouldDecompress);
        getObjectGraph().inject(mUBNTWebRTCConnectionFactory);
        return mUBNTWebRTCConnectionFactory;
    }

    @Provides @Named("IS_WEB_PRODUCTION") boolean isWebProduction() {
        // Taken from the application on each call, since this provider is unscoped.
        return context.isProduction();
    }

    // True only when the session's NVR reports firmware V3_1 and the device board is one of the
    // three listed names; every other case returns false.
    @Provides @Named("USE_SAMSUNG_WORKAROUND")
    boolean getUseSamsungWorkaround(Session session) {

        if (session != null && session.getNvr().getFirmwareVersion() == NVR.FIRMWARE_VERSION.V3_1) {
            String board = Build.BOARD;
            Timber.w("Build.BOARD: %s", Build.BOARD);

            if ("APQ8064".equals(board) || "MSM8960".equals(board) || "MSM8930".equals(board)) {
                Timber.w("Defective board detected, use ExoPlayer workarounds.");
                return true;
            }
        }

        return false;
    }

    @Provides @Named("DEFAULT_STUN_URI")
    String getDefaultStunURI(@Named("IS_WEB_PRODUCTION") final boolean isWebProduction) {
        // The flag selects between two fixed STUN strings.
        if (isWebProduction)
            return "stun:turn.example:3478";
        else
            return "stun:turn-stage.example:3478";
    }

    @Provides @Named("DEFAULT_TURN_URI")
    String getDefaultTurnURI() { return ""; }

    @Provides
    UnifiVideoModule getSelf(){
        // Exposes this module object itself for injection.
        return this;
    }

    @Provides @Named("DEVICE_SERVICE_URL")
    String getWebProductionServices(@Named("IS_WEB_PRODUCTION") final boolean isWebProduction){
        // The system property, when set, takes the place of both fixed hosts (DeviceService,
        // NotificationManager and CloudWebsocket all use this URL).
        if (System.getProperty("device.service.url") != null) {
            return System.getProperty("device.service.url");
        }
        // Reached only when the property is unset; the production flag then picks one of the two
        // hosts.
        if (isWebProduction){
            return "https://device-service.example";
        }else{
            return "https://device-service-stage.example";
        }
    }
}
