/*
 * Registers every provider method of UnifiVideoModule with the Dagger 1 object graph, so that
 * classes injected through the graph receive the objects those methods build. getBindings adds one
 * binding per provider method, keyed by a string: the type name, prefixed with
 * @javax.inject.Named(value=X)/ for qualified providers. Each binding keeps the module instance.
 * In attach it asks the Linker for the bindings of the method's parameters, and in getDependencies
 * it reports them so the graph can be validated. In get it calls the module method with the values
 * those bindings produce. The second argument of each binding's super call decides whether the
 * graph caches one instance or calls the module on every request.
 */
package com.alvavia.unifivideo;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;

import com.google.android.gms.analytics.Tracker;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;
import com.alvavia.ssolib.SsoApi;
import com.alvavia.ssolib.net.UbiquitiCookieStore;
import com.alvavia.unifivideo.db.UniFiDatabaseHelper;
import com.alvavia.unifivideo.net.UBNTWebRTCConnectionFactory;
import com.alvavia.unifivideo.net.service.CameraService;
import com.alvavia.unifivideo.net.service.DeviceService;
import com.alvavia.unifivideo.net.service.NVRService;
import com.alvavia.unifivideo.otto.NetBus;
import com.alvavia.unifivideo.otto.UIBus;
import com.alvavia.unifivideo.util.FileCacheManager;
import com.alvavia.unifivideo.util.FontManager;
import com.alvavia.unifivideo.util.ImageContentProvider;
import com.alvavia.unifivideo.util.Session;

import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;

import javax.net.ssl.SSLContext;

import org.joda.time.format.DateTimeFormatter;

/**
 * A manifest of {@link UnifiVideoModule}.
 */
public final class UnifiVideoModule$$ModuleAdapter extends ModuleAdapter<UnifiVideoModule> {
  /**
   * Entry-point keys the graph accepts, one for each class in the module annotation's injects list
   * and in the same order. Keys that start with members/ ask for field injection into an instance
   * that already exists. The CameraService and NVRService keys have no prefix, so they are looked
   * up as provided values, which getCameraService and getNVRService below supply.
   */
  private static final String[] INJECTS = { "members/android.accounts.AccountManager", "members/com.alvavia.unifivideo.fragment.camera.CameraSelectionFragment", "members/com.alvavia.unifivideo.adapter.CameraSelectionAdapter", "com.alvavia.unifivideo.net.service.CameraService", "members/com.alvavia.unifivideo.fragment.camera.ImageSettingsFragment", "members/com.alvavia.unifivideo.dialog.CameraSettingsFragment", "members/com.alvavia.unifivideo.net.CloudWebsocket", "members/com.alvavia.unifivideo.fragment.login.EditNvrFragment", "members/com.alvavia.unifivideo.player.exoplayer.DefaultHttpDataSource", "members/com.alvavia.unifivideo.util.nvr.DeleteRecordingResponseHandler", "members/com.alvavia.unifivideo.util.FileCacheManager", "members/com.alvavia.unifivideo.util.FontManager", "members/com.alvavia.unifivideo.activity.LoginActivity", "members/com.alvavia.unifivideo.dialog.MagicZoomDialogFragment", "members/com.alvavia.unifivideo.activity.MainMenuActivity", "members/com.alvavia.unifivideo.otto.NetBus", "members/com.alvavia.unifivideo.util.NetworkManager", "members/com.alvavia.unifivideo.util.nvr.RetrieveEMSOfferResponseHandler", "members/com.alvavia.unifivideo.util.NotificationManager", "members/com.alvavia.unifivideo.util.nvr.NVRManager", "com.alvavia.unifivideo.net.service.NVRService", "members/com.alvavia.unifivideo.util.nvr.NvrUpdateResponseHandler", "members/com.alvavia.unifivideo.net.thread.NVRWebsocketThread", "members/com.alvavia.unifivideo.net.thread.NVRVideoWebsocketThread", "members/com.alvavia.unifivideo.fragment.recording.RecordingFilterFragment", "members/com.alvavia.unifivideo.adapter.RecordingSelectionAdapter", "members/com.alvavia.unifivideo.dialog.RecordModeFragment", "members/com.alvavia.unifivideo.dialog.RecordResolutionFragment", "members/com.alvavia.unifivideo.util.nvr.RetrieveCamerasResponseHandler", "members/com.alvavia.unifivideo.util.nvr.RetrieveRecordingsResponseHandler", "members/com.alvavia.unifivideo.fragment.login.SelectNvrFragment", "members/com.alvavia.unifivideo.net.observer.UBNTPeerConnectionObserver", "members/com.alvavia.unifivideo.util.Session", "members/com.alvavia.unifivideo.fragment.SettingsFragment", "members/com.alvavia.unifivideo.fragment.setupDevice.SetupDeviceConfigureNetworkFragment", "members/com.alvavia.unifivideo.fragment.setupDevice.SetupDeviceFragment", "members/com.alvavia.unifivideo.fragment.setupDevice.SetupDeviceNameFragment", "members/com.alvavia.unifivideo.fragment.setupDevice.SetupDeviceNetworkSecurityFragment", "members/com.alvavia.unifivideo.fragment.setupDevice.SetupDeviceProvisioningFragment", "members/com.alvavia.unifivideo.fragment.setupDevice.SetupDeviceSelectCameraFragment", "members/com.alvavia.unifivideo.fragment.setupDevice.SetupDeviceSelectNetworkFragment", "members/com.alvavia.unifivideo.fragment.setupDevice.SetupDeviceUnauthorizedFragment", "members/com.alvavia.unifivideo.fragment.login.SignInFragment", "members/com.alvavia.unifivideo.fragment.login.SsoFragment", "members/com.alvavia.ssolib.SsoApi", "members/com.alvavia.unifivideo.net.UBNTWebRTCConnectionFactory", "members/com.alvavia.unifivideo.net.NetworkChangeReceiver", "members/com.alvavia.ssolib.net.UbiquitiCookieStore", "members/com.alvavia.unifivideo.otto.UIBus", "members/com.alvavia.unifivideo.player.UnifiEmsPlayer", "members/com.alvavia.unifivideo.player.exoplayer.UnifiExoPlayer", "members/com.alvavia.unifivideo.util.account.UnifiVideoAuthenticator", "members/com.alvavia.unifivideo.UnifiVideoApplication", "members/com.alvavia.unifivideo.util.nvr.UpdateCameraResponseHandler", "members/com.alvavia.unifivideo.activity.UrlSchemeActivity", "members/com.alvavia.unifivideo.fragment.UrlSchemeRetrievalFragment", "members/com.alvavia.unifivideo.fragment.camera.ViewCameraFragment", "members/com.alvavia.unifivideo.fragment.recording.ViewRecordingFragment", "members/com.alvavia.unifivideo.fragment.WebViewFragment", "members/com.alvavia.unifivideo.activity.WelcomeActivity", "members/com.alvavia.unifivideo.fragment.camera.ViewMultiCameraLiveFeedFragment", "members/com.alvavia.unifivideo.view.ZoomableTextureViewGroup", "members/com.alvavia.unifivideo.gcm.FcmInstanceIdService", "members/com.alvavia.unifivideo.fragment.setupDevice.btle.SetupBtleDeviceRepository", "members/com.alvavia.unifivideo.fragment.setupDevice.btle.SetupBtleDeviceFragment", "members/com.alvavia.unifivideo.fragment.setupDevice.btle.SetupBtleDevicePresenter", };
  /**
   * The module injects no static fields.
   */
  private static final Class<?>[] STATIC_INJECTIONS = { };
  /**
   * The module includes no other modules; every key requested in the attach methods below is
   * contributed by getBindings in this same adapter.
   */
  private static final Class<?>[] INCLUDES = {  };

  public UnifiVideoModule$$ModuleAdapter() {
    // The flags after INCLUDES follow the module annotation. Overrides is false. Complete is
    // false, so keys these bindings cannot resolve are not reported as errors. Library is true, so
    // provider methods that no entry point uses are not reported as unused.
    super(UnifiVideoModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, false, true);
  }

  /**
   * Receives the one module instance the application built, and every binding below wraps that
   * same instance. State held by the module, such as its two buses and its Session, is therefore
   * shared by every binding. Each key string here must match exactly the string that dependent
   * bindings pass to requestBinding; a mismatch leaves the dependency unresolved.
   */
  @Override public void getBindings(BindingsGroup bindings, UnifiVideoModule module) {
    bindings.contributeProvidesBinding("android.content.Context", new ProvideContextProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.alvavia.unifivideo.UnifiVideoApplication", new GetApplicationProvidesAdapter(module));
    // The ObjectGraph is itself a binding, so injected classes, and the WebRTC factory provider in
    // the module, can reach the application's current graph.
    bindings.contributeProvidesBinding("dagger.ObjectGraph", new GetObjectGraphProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.alvavia.unifivideo.util.Session", new GetSessionProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.alvavia.unifivideo.otto.UIBus", new GetUIBusProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.alvavia.unifivideo.otto.NetBus", new GetNetBusProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.alvavia.unifivideo.db.UniFiDatabaseHelper", new ProvideUniFiDatabaseHelperProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.alvavia.unifivideo.util.FontManager", new GetFontManagerProvidesAdapter(module));
    // SSLContext feeds the named NVR client, the NVR, camera and device service bindings, and
    // Picasso. Because this binding is a singleton, the one context built first decides the TLS
    // setup for all of them.
    bindings.contributeProvidesBinding("javax.net.ssl.SSLContext", new GetCustomSSLContextProvidesAdapter(module));
    // The Named qualifier is part of the key, so only requests for this exact qualified
    // OkHttpClient resolve to the NVR client.
    bindings.contributeProvidesBinding("@javax.inject.Named(value=NvrHttpClient)/com.squareup.okhttp.OkHttpClient", new GetNvrHttpClientExternalProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.alvavia.unifivideo.net.service.NVRService", new GetNVRServiceProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.alvavia.unifivideo.net.service.CameraService", new GetCameraServiceProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.alvavia.unifivideo.net.service.DeviceService", new GetDeviceServiceProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.squareup.picasso.Picasso", new GetPicassoProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.alvavia.ssolib.net.UbiquitiCookieStore", new GetCookieStoreProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.squareup.picasso.LruCache", new GetCacheProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.alvavia.unifivideo.util.ImageContentProvider", new GetImageProviderProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.alvavia.ssolib.SsoApi", new GetSsoApiProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(value=NetworkingHandler)/android.os.Handler", new GetNetworkingHandlerProvidesAdapter(module));
    bindings.contributeProvidesBinding("android.net.ConnectivityManager", new GetConnectivityManagerProvidesAdapter(module));
    bindings.contributeProvidesBinding("android.app.ActivityManager", new GetActivityManagerProvidesAdapter(module));
    // The module method returns int; the key uses java.lang.Integer because the binding carries
    // the boxed value.
    bindings.contributeProvidesBinding("@javax.inject.Named(value=AVAILABLE_BYTES)/java.lang.Integer", new GetAvailableMemoryInBytesProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.google.android.gms.analytics.Tracker", new GetDefaultTrackerProvidesAdapter(module));
    // Three DateTimeFormatter bindings share one type and differ only by the Named qualifier:
    // DateTimeFormat, DateFormat and TimeFormat.
    bindings.contributeProvidesBinding("@javax.inject.Named(value=DateTimeFormat)/org.joda.time.format.DateTimeFormatter", new GetDateTimeFormatProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(value=DateFormat)/org.joda.time.format.DateTimeFormatter", new GetDateFormatProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(value=TimeFormat)/org.joda.time.format.DateTimeFormatter", new GetTimeFormatProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.alvavia.unifivideo.util.FileCacheManager", new GetFileCacheManagerProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.alvavia.unifivideo.net.UBNTWebRTCConnectionFactory", new GetWebRTCConnectionFactoryProvidesAdapter(module));
    // The only binding in this file that consumes this flag is the WebRTC factory binding below.
    bindings.contributeProvidesBinding("@javax.inject.Named(value=SHOULD_DECOMPRESS_RESPONSE)/java.lang.Boolean", new ShouldDecompressProvidesAdapter(module));
    // IS_WEB_PRODUCTION is requested by the STUN URI, device service URL and SsoApi bindings, so
    // this one flag selects the environment for all three.
    bindings.contributeProvidesBinding("@javax.inject.Named(value=IS_WEB_PRODUCTION)/java.lang.Boolean", new IsWebProductionProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(value=DEVICE_SERVICE_URL)/java.lang.String", new GetWebProductionServicesProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(value=DEFAULT_STUN_URI)/java.lang.String", new GetDefaultStunURIProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(value=DEFAULT_TURN_URI)/java.lang.String", new GetDefaultTurnURIProvidesAdapter(module));
    // Makes the module object itself injectable.
    bindings.contributeProvidesBinding("com.alvavia.unifivideo.UnifiVideoModule", new GetSelfProvidesAdapter(module));
    bindings.contributeProvidesBinding("@javax.inject.Named(value=USE_SAMSUNG_WORKAROUND)/java.lang.Boolean", new GetUseSamsungWorkaroundProvidesAdapter(module));
  }

  /**
   * A {@code ProvidesBinding<java.lang.Boolean>} which implements
   * {@link dagger.internal.Binding} so it can be used to provide {@code java.lang.Boolean}.
   *
   * @see java.lang.Boolean
   */
  public static final class GetUseSamsungWorkaroundProvidesAdapter extends ProvidesBinding<Boolean> {
    /**
     * Module whose workaround-flag method is called on each get.
     */
    private final UnifiVideoModule module;
    /**
     * Filled in by attach. It stays null until the linker has run, so get depends on linking
     * having happened first.
     */
    private Binding<Session> session;

    public GetUseSamsungWorkaroundProvidesAdapter(UnifiVideoModule module) {
      // The false second argument makes this binding unscoped. The flag is recomputed from the
      // current Session on every injection, so a change in the NVR's reported firmware is seen by
      // objects injected later.
      super("@javax.inject.Named(value=USE_SAMSUNG_WORKAROUND)/java.lang.Boolean", false, "com.alvavia.unifivideo.UnifiVideoModule", "getUseSamsungWorkaround");
      this.module = module;
      // Library bindings are not reported when no entry point uses them.
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      // Requests Session by its exact key. This adapter's own class loader is passed so the linker
      // can load the type named in the key.
      session = (Binding<Session>) linker.requestBinding("com.alvavia.unifivideo.util.Session", UnifiVideoModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Session is the only provision dependency. injectMembersBindings stays untouched because
      // this binding injects no fields.
      getBindings.add(session);
    }

    @Override public Boolean get() {
      // Session.get() returns the module's one Session, because the Session binding is a
      // singleton.
      return module.getUseSamsungWorkaround(session.get());
    }
  }

  /**
   * A {@code ProvidesBinding<com.alvavia.unifivideo.UnifiVideoModule>} which implements
   * {@link dagger.internal.Binding} so it can be used to provide {@code com.alvavia.unifivideo.UnifiVideoModule}.
   *
   * @see com.alvavia.unifivideo.UnifiVideoModule
   */
  public static final class GetSelfProvidesAdapter extends ProvidesBinding<UnifiVideoModule> {
    private final UnifiVideoModule module;

    public GetSelfProvidesAdapter(UnifiVideoModule module) {
      // Unscoped, yet getSelf returns the same module object every time, so every injection sees
      // one instance.
      super("com.alvavia.unifivideo.UnifiVideoModule", false, "com.alvavia.unifivideo.UnifiVideoModule", "getSelf");
      this.module = module;
      setLibrary(true);
    }

    @Override public UnifiVideoModule get() {
      // Returns the module this adapter was built with.
      return module.getSelf();
    }
  }

  /**
   * A {@code ProvidesBinding<java.lang.String>} which implements
   * {@link dagger.internal.Binding} so it can be used to provide {@code java.lang.String}.
   *
   * @see java.lang.String
   */
  public static final class GetDefaultTurnURIProvidesAdapter extends ProvidesBinding<String> {
    private final UnifiVideoModule module;

    public GetDefaultTurnURIProvidesAdapter(UnifiVideoModule module) {
      // Takes no dependencies, so the class overrides neither attach nor getDependencies, and the
      // value does not vary with the environment flag.
      super("@javax.inject.Named(value=DEFAULT_TURN_URI)/java.lang.String", false, "com.alvavia.unifivideo.UnifiVideoModule", "getDefaultTurnURI");
      this.module = module;
      setLibrary(true);
    }

    @Override public String get() {
      // Delegates to getDefaultTurnURI with no arguments.
      return module.getDefaultTurnURI();
    }
  }

  /**
   * A {@code ProvidesBinding<java.lang.String>} which implements
   * {@link dagger.internal.Binding} so it can be used to provide {@code java.lang.String}.
   *
   * @see java.lang.String
   */
  public static final class GetDefaultStunURIProvidesAdapter extends ProvidesBinding<String> {
    private final UnifiVideoModule module;
    /**
     * Holds the IS_WEB_PRODUCTION binding. Its Boolean is unboxed when passed to the module's
     * boolean parameter.
     */
    private Binding<Boolean> isProduction;

    public GetDefaultStunURIProvidesAdapter(UnifiVideoModule module) {
      // Unscoped: each injection re-reads the environment flag and picks the STUN string again.
      super("@javax.inject.Named(value=DEFAULT_STUN_URI)/java.lang.String", false, "com.alvavia.unifivideo.UnifiVideoModule", "getDefaultStunURI");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      // The key must match the one IsWebProductionProvidesAdapter registers, including the Named
      // prefix.
      isProduction = (Binding<Boolean>) linker.requestBinding("@javax.inject.Named(value=IS_WEB_PRODUCTION)/java.lang.Boolean", UnifiVideoModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(isProduction);
    }

    @Override public String get() {
      // When the flag is true the module returns its production STUN string; otherwise it returns
      // the staging one.
      return module.getDefaultStunURI(isProduction.get());
    }
  }

  /**
   * A {@code ProvidesBinding<java.lang.String>} which implements
   * {@link dagger.internal.Binding} so it can be used to provide {@code java.lang.String}.
   *
   * @see java.lang.String
   */
  public static final class GetWebProductionServicesProvidesAdapter extends ProvidesBinding<String> {
    private final UnifiVideoModule module;
    /**
     * Environment flag that chooses between the two fixed device service hosts.
     */
    private Binding<Boolean> isProduction;

    public GetWebProductionServicesProvidesAdapter(UnifiVideoModule module) {
      // Unscoped, so the device.service.url system property and the flag are checked again on each
      // injection.
      super("@javax.inject.Named(value=DEVICE_SERVICE_URL)/java.lang.String", false, "com.alvavia.unifivideo.UnifiVideoModule", "getWebProductionServices");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      isProduction = (Binding<Boolean>) linker.requestBinding("@javax.inject.Named(value=IS_WEB_PRODUCTION)/java.lang.Boolean", UnifiVideoModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Declares the flag as a dependency so graph validation finds a provider for it.
      getBindings.add(isProduction);
    }

    @Override public String get() {
      // The module returns the system property if it is set, otherwise the production or staging
      // URL for the flag.
      return module.getWebProductionServices(isProduction.get());
    }
  }

  /**
   * A {@code ProvidesBinding<java.lang.Boolean>} which implements
   * {@link dagger.internal.Binding} so it can be used to provide {@code java.lang.Boolean}.
   *
   * @see java.lang.Boolean
   */
  public static final class IsWebProductionProvidesAdapter extends ProvidesBinding<Boolean> {
    private final UnifiVideoModule module;

    public IsWebProductionProvidesAdapter(UnifiVideoModule module) {
      // Unscoped: each get calls context.isProduction() through the module, so no value is cached
      // here.
      super("@javax.inject.Named(value=IS_WEB_PRODUCTION)/java.lang.Boolean", false, "com.alvavia.unifivideo.UnifiVideoModule", "isWebProduction");
      this.module = module;
      setLibrary(true);
    }

    @Override public Boolean get() {
      // The module returns a primitive boolean, boxed here, so this binding never yields null.
      return module.isWebProduction();
    }
  }

  /**
   * A {@code ProvidesBinding<java.lang.Boolean>} which implements
   * {@link dagger.internal.Binding} so it can be used to provide {@code java.lang.Boolean}.
   *
   * @see java.lang.Boolean
   */
  public static final class ShouldDecompressProvidesAdapter extends ProvidesBinding<Boolean> {
    private final UnifiVideoModule module;

    public ShouldDecompressProvidesAdapter(UnifiVideoModule module) {
      // Unscoped; the module method always returns true.
      super("@javax.inject.Named(value=SHOULD_DECOMPRESS_RESPONSE)/java.lang.Boolean", false, "com.alvavia.unifivideo.UnifiVideoModule", "shouldDecompress");
      this.module = module;
      setLibrary(true);
    }

    @Override public Boolean get() {
      // Delegates to shouldDecompress, which takes no inputs.
      return module.shouldDecompress();
    }
  }

  /**
   * A {@code ProvidesBinding<com.alvavia.unifivideo.net.UBNTWebRTCConnectionFactory>} which implements
   * {@link dagger.internal.Binding} so it can be used to provide {@code com.alvavia.unifivideo.net.UBNTWebRTCConnectionFactory}.
   *
   * @see com.alvavia.unifivideo.net.UBNTWebRTCConnectionFactory
   */
  public static final class GetWebRTCConnectionFactoryProvidesAdapter extends ProvidesBinding<UBNTWebRTCConnectionFactory> {
    private final UnifiVideoModule module;
    /**
     * Application Context, passed first to the factory builder.
     */
    private Binding<Context> context;
    /**
     * Named shouldCompress, but it is bound to the SHOULD_DECOMPRESS_RESPONSE key and passed as
     * the module's shouldDecompress argument.
     */
    private Binding<Boolean> shouldCompress;

    public GetWebRTCConnectionFactoryProvidesAdapter(UnifiVideoModule module) {
      // Singleton. The factory is built once, and the module method also injects the factory's own
      // fields through the ObjectGraph, so that field injection happens once as well.
      super("com.alvavia.unifivideo.net.UBNTWebRTCConnectionFactory", true, "com.alvavia.unifivideo.UnifiVideoModule", "getWebRTCConnectionFactory");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      context = (Binding<Context>) linker.requestBinding("android.content.Context", UnifiVideoModule.class, getClass().getClassLoader());
      shouldCompress = (Binding<Boolean>) linker.requestBinding("@javax.inject.Named(value=SHOULD_DECOMPRESS_RESPONSE)/java.lang.Boolean", UnifiVideoModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(context);
      // Both dependencies are provisions; the factory's own field injection is done inside the
      // module method, not reported here.
      getBindings.add(shouldCompress);
    }

    @Override public UBNTWebRTCConnectionFactory get() {
      // Arguments are evaluated left to right, Context first and then the flag. Resolving Context
      // has no side effects because it is the module's stored application.
      return module.getWebRTCConnectionFactory(context.get(), shouldCompress.get());
    }
  }

  /**
   * A {@code ProvidesBinding<com.alvavia.unifivideo.util.FileCacheManager>} which implements
   * {@link dagger.internal.Binding} so it can be used to provide {@code com.alvavia.unifivideo.util.FileCacheManager}.
   *
   * @see com.alvavia.unifivideo.util.FileCacheManager
   */
  public static final class GetFileCacheManagerProvidesAdapter extends ProvidesBinding<FileCacheManager> {
    private final UnifiVideoModule module;
    private Binding<Context> context;

    public GetFileCacheManagerProvidesAdapter(UnifiVideoModule module) {
      // Singleton: one FileCacheManager, built on the application Context, serves the whole graph.
      super("com.alvavia.unifivideo.util.FileCacheManager", true, "com.alvavia.unifivideo.UnifiVideoModule", "getFileCacheManager");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      context = (Binding<Context>) linker.requestBinding("android.content.Context", UnifiVideoModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(context);
    }

    @Override public FileCacheManager get() {
      // Context resolves to the same application object the module stores.
      return module.getFileCacheManager(context.get());
    }
  }

  /**
   * A {@code ProvidesBinding<org.joda.time.format.DateTimeFormatter>} which implements
   * {@link dagger.internal.Binding} so it can be used to provide {@code org.joda.time.format.DateTimeFormatter}.
   *
   * @see org.joda.time.format.DateTimeFormatter
   */
  public static final class GetTimeFormatProvidesAdapter extends ProvidesBinding<DateTimeFormatter> {
    private final UnifiVideoModule module;
    private Binding<Context> context;
    /**
     * Session is needed for its time zone display setting.
     */
    private Binding<Session> session;

    public GetTimeFormatProvidesAdapter(UnifiVideoModule module) {
      // Unscoped: each injection builds a new formatter. A change to the device's 24-hour setting
      // or to session.showTimeZone applies to objects injected afterwards, not to formatters
      // already handed out.
      super("@javax.inject.Named(value=TimeFormat)/org.joda.time.format.DateTimeFormatter", false, "com.alvavia.unifivideo.UnifiVideoModule", "getTimeFormat");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      context = (Binding<Context>) linker.requestBinding("android.content.Context", UnifiVideoModule.class, getClass().getClassLoader());
      session = (Binding<Session>) linker.requestBinding("com.alvavia.unifivideo.util.Session", UnifiVideoModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(context);
      getBindings.add(session);
    }

    @Override public DateTimeFormatter get() {
      // For a 24-hour device with time zone display on, the pattern is H:mm z.
      return module.getTimeFormat(context.get(), session.get());
    }
  }

  /**
   * A {@code ProvidesBinding<org.joda.time.format.DateTimeFormatter>} which implements
   * {@link dagger.internal.Binding} so it can be used to provide {@code org.joda.time.format.DateTimeFormatter}.
   *
   * @see org.joda.time.format.DateTimeFormatter
   */
  public static final class GetDateFormatProvidesAdapter extends ProvidesBinding<DateTimeFormatter> {
    private final UnifiVideoModule module;
    private Binding<Context> context;
    private Binding<Session> session;

    public GetDateFormatProvidesAdapter(UnifiVideoModule module) {
      // Unscoped, like the other formatters. On a device whose date order is day, month, year, the
      // pattern becomes dd/MM/yyyy.
      super("@javax.inject.Named(value=DateFormat)/org.joda.time.format.DateTimeFormatter", false, "com.alvavia.unifivideo.UnifiVideoModule", "getDateFormat");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      context = (Binding<Context>) linker.requestBinding("android.content.Context", UnifiVideoModule.class, getClass().getClassLoader());
      // Requests the same two keys as the other formatter bindings.
      session = (Binding<Session>) linker.requestBinding("com.alvavia.unifivideo.util.Session", UnifiVideoModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(context);
      getBindings.add(session);
    }

    @Override public DateTimeFormatter get() {
      // Builds a date-only formatter from the device's date order.
      return module.getDateFormat(context.get(), session.get());
    }
  }

  /**
   * A {@code ProvidesBinding<org.joda.time.format.DateTimeFormatter>} which implements
   * {@link dagger.internal.Binding} so it can be used to provide {@code org.joda.time.format.DateTimeFormatter}.
   *
   * @see org.joda.time.format.DateTimeFormatter
   */
  public static final class GetDateTimeFormatProvidesAdapter extends ProvidesBinding<DateTimeFormatter> {
    private final UnifiVideoModule module;
    private Binding<Context> context;
    private Binding<Session> session;

    public GetDateTimeFormatProvidesAdapter(UnifiVideoModule module) {
      // Unscoped; the pattern is rebuilt from device settings and Session on each injection.
      super("@javax.inject.Named(value=DateTimeFormat)/org.joda.time.format.DateTimeFormatter", false, "com.alvavia.unifivideo.UnifiVideoModule", "getDateTimeFormat");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      context = (Binding<Context>) linker.requestBinding("android.content.Context", UnifiVideoModule.class, getClass().getClassLoader());
      session = (Binding<Session>) linker.requestBinding("com.alvavia.unifivideo.util.Session", UnifiVideoModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(context);
      getBindings.add(session);
    }

    @Override public DateTimeFormatter get() {
      // A dd/MM/yyyy date with a 12-hour time and no zone gives dd/MM/yyyy h:mm a.
      return module.getDateTimeFormat(context.get(), session.get());
    }
  }

  /**
   * A {@code ProvidesBinding<com.google.android.gms.analytics.Tracker>} which implements
   * {@link dagger.internal.Binding} so it can be used to provide {@code com.google.android.gms.analytics.Tracker}.
   *
   * @see com.google.android.gms.analytics.Tracker
   */
  public static final class GetDefaultTrackerProvidesAdapter extends ProvidesBinding<Tracker> {
    private final UnifiVideoModule module;

    public GetDefaultTrackerProvidesAdapter(UnifiVideoModule module) {
      // Unscoped here. Whether the same tracker comes back each time depends on what the
      // application's getTracker returns.
      super("com.google.android.gms.analytics.Tracker", false, "com.alvavia.unifivideo.UnifiVideoModule", "getDefaultTracker");
      this.module = module;
      setLibrary(true);
    }

    @Override public Tracker get() {
      // Takes no dependencies; the module reaches the application directly.
      return module.getDefaultTracker();
    }
  }

  /**
   * A {@code ProvidesBinding<java.lang.Integer>} which implements
   * {@link dagger.internal.Binding} so it can be used to provide {@code java.lang.Integer}.
   *
   * @see java.lang.Integer
   */
  public static final class GetAvailableMemoryInBytesProvidesAdapter extends ProvidesBinding<Integer> {
    private final UnifiVideoModule module;

    public GetAvailableMemoryInBytesProvidesAdapter(UnifiVideoModule module) {
      // Unscoped, so the memory class is read from ActivityManager on every injection.
      super("@javax.inject.Named(value=AVAILABLE_BYTES)/java.lang.Integer", false, "com.alvavia.unifivideo.UnifiVideoModule", "getAvailableMemoryInBytes");
      this.module = module;
      setLibrary(true);
    }

    @Override public Integer get() {
      // A memory class of 192 gives 192 * 1024 * 1024 = 201326592 bytes, boxed to an Integer here.
      return module.getAvailableMemoryInBytes();
    }
  }

  /**
   * A {@code ProvidesBinding<android.app.ActivityManager>} which implements
   * {@link dagger.internal.Binding} so it can be used to provide {@code android.app.ActivityManager}.
   *
   * @see android.app.ActivityManager
   */
  public static final class GetActivityManagerProvidesAdapter extends ProvidesBinding<ActivityManager> {
    private final UnifiVideoModule module;

    public GetActivityManagerProvidesAdapter(UnifiVideoModule module) {
      // Unscoped: each get calls getSystemService on the application.
      super("android.app.ActivityManager", false, "com.alvavia.unifivideo.UnifiVideoModule", "getActivityManager");
      this.module = module;
      setLibrary(true);
    }

    @Override public ActivityManager get() {
      return module.getActivityManager();
    }
  }

  /**
   * A {@code ProvidesBinding<android.net.ConnectivityManager>} which implements
   * {@link dagger.internal.Binding} so it can be used to provide {@code android.net.ConnectivityManager}.
   *
   * @see android.net.ConnectivityManager
   */
  public static final class GetConnectivityManagerProvidesAdapter extends ProvidesBinding<ConnectivityManager> {
    private final UnifiVideoModule module;

    public GetConnectivityManagerProvidesAdapter(UnifiVideoModule module) {
      // Unscoped: each get looks up the connectivity system service again.
      super("android.net.ConnectivityManager", false, "com.alvavia.unifivideo.UnifiVideoModule", "getConnectivityManager");
      this.module = module;
      setLibrary(true);
    }

    @Override public ConnectivityManager get() {
      return module.getConnectivityManager();
    }
  }

  /**
   * A {@code ProvidesBinding<android.os.Handler>} which implements
   * {@link dagger.internal.Binding} so it can be used to provide {@code android.os.Handler}.
   *
   * @see android.os.Handler
   */
  public static final class GetNetworkingHandlerProvidesAdapter extends ProvidesBinding<Handler> {
    private final UnifiVideoModule module;

    public GetNetworkingHandlerProvidesAdapter(UnifiVideoModule module) {
      // The singleton flag matters here. Each call to the module method starts a new
      // HandlerThread, so caching the Handler keeps the graph to one networking thread.
      super("@javax.inject.Named(value=NetworkingHandler)/android.os.Handler", true, "com.alvavia.unifivideo.UnifiVideoModule", "getNetworkingHandler");
      this.module = module;
      setLibrary(true);
    }

    @Override public Handler get() {
      // The first call starts the thread; later calls return the cached Handler.
      return module.getNetworkingHandler();
    }
  }

  /**
   * A {@code ProvidesBinding<com.alvavia.ssolib.SsoApi>} which implements
   * {@link dagger.internal.Binding} so it can be used to provide {@code com.alvavia.ssolib.SsoApi}.
   *
   * @see com.alvavia.ssolib.SsoApi
   */
  public static final class GetSsoApiProvidesAdapter extends ProvidesBinding<SsoApi> {
    private final UnifiVideoModule module;
    /**
     * Environment flag that chooses the production or staging SsoApi environment.
     */
    private Binding<Boolean> isProduction;

    public GetSsoApiProvidesAdapter(UnifiVideoModule module) {
      // Unscoped: each injection calls the module, which asks SsoApi.getNewSsoApi for the
      // environment chosen by IS_WEB_PRODUCTION.
      super("com.alvavia.ssolib.SsoApi", false, "com.alvavia.unifivideo.UnifiVideoModule", "getSsoApi");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      isProduction = (Binding<Boolean>) linker.requestBinding("@javax.inject.Named(value=IS_WEB_PRODUCTION)/java.lang.Boolean", UnifiVideoModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(isProduction);
    }

    @Override public SsoApi get() {
      // The Boolean is unboxed into the module's final boolean parameter.
      return module.getSsoApi(isProduction.get());
    }
  }

  /**
   * A {@code ProvidesBinding<com.alvavia.unifivideo.util.ImageContentProvider>} which implements
   * {@link dagger.internal.Binding} so it can be used to provide {@code com.alvavia.unifivideo.util.ImageContentProvider}.
   *
   * @see com.alvavia.unifivideo.util.ImageContentProvider
   */
  public static final class GetImageProviderProvidesAdapter extends ProvidesBinding<ImageContentProvider> {
    private final UnifiVideoModule module;
    /**
     * Resolves to the WebRTC factory singleton, which the module injects on its first creation.
     */
    private Binding<UBNTWebRTCConnectionFactory> factory;
    /**
     * The same LruCache singleton the Picasso binding passes as its memory cache.
     */
    private Binding<LruCache> cache;

    public GetImageProviderProvidesAdapter(UnifiVideoModule module) {
      // Unscoped. Picasso, which is a singleton, requests this key once when it is first built and
      // keeps the provider it received.
      super("com.alvavia.unifivideo.util.ImageContentProvider", false, "com.alvavia.unifivideo.UnifiVideoModule", "getImageProvider");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      factory = (Binding<UBNTWebRTCConnectionFactory>) linker.requestBinding("com.alvavia.unifivideo.net.UBNTWebRTCConnectionFactory", UnifiVideoModule.class, getClass().getClassLoader());
      // Requesting the factory key links the factory's own dependencies, Context and the
      // decompress flag.
      cache = (Binding<LruCache>) linker.requestBinding("com.squareup.picasso.LruCache", UnifiVideoModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(factory);
      getBindings.add(cache);
    }

    @Override public ImageContentProvider get() {
      // The first get may build the WebRTC factory and the LruCache before the provider is
      // created.
      return module.getImageProvider(factory.get(), cache.get());
    }
  }

  /**
   * A {@code ProvidesBinding<com.squareup.picasso.LruCache>} which implements
   * {@link dagger.internal.Binding} so it can be used to provide {@code com.squareup.picasso.LruCache}.
   *
   * @see com.squareup.picasso.LruCache
   */
  public static final class GetCacheProvidesAdapter extends ProvidesBinding<LruCache> {
    private final UnifiVideoModule module;

    public GetCacheProvidesAdapter(UnifiVideoModule module) {
      // Singleton, so Picasso and every ImageContentProvider share one memory cache.
      super("com.squareup.picasso.LruCache", true, "com.alvavia.unifivideo.UnifiVideoModule", "getCache");
      this.module = module;
      setLibrary(true);
    }

    @Override public LruCache get() {
      // The module sizes the cache from the application Context.
      return module.getCache();
    }
  }

  /**
   * A {@code ProvidesBinding<com.alvavia.ssolib.net.UbiquitiCookieStore>} which implements
   * {@link dagger.internal.Binding} so it can be used to provide {@code com.alvavia.ssolib.net.UbiquitiCookieStore}.
   *
   * @see com.alvavia.ssolib.net.UbiquitiCookieStore
   */
  public static final class GetCookieStoreProvidesAdapter extends ProvidesBinding<UbiquitiCookieStore> {
    private final UnifiVideoModule module;

    public GetCookieStoreProvidesAdapter(UnifiVideoModule module) {
      // Singleton: one cookie store per graph, built on the application object.
      super("com.alvavia.ssolib.net.UbiquitiCookieStore", true, "com.alvavia.unifivideo.UnifiVideoModule", "getCookieStore");
      this.module = module;
      setLibrary(true);
    }

    @Override public UbiquitiCookieStore get() {
      // Takes no dependencies.
      return module.getCookieStore();
    }
  }

  /**
   * A {@code ProvidesBinding<com.squareup.picasso.Picasso>} which implements
   * {@link dagger.internal.Binding} so it can be used to provide {@code com.squareup.picasso.Picasso}.
   *
   * @see com.squareup.picasso.Picasso
   */
  public static final class GetPicassoProvidesAdapter extends ProvidesBinding<Picasso> {
    private final UnifiVideoModule module;
    private Binding<SSLContext> sslContext;
    private Binding<Session> session;
    /**
     * Image source registered with Picasso as an extra request handler.
     */
    private Binding<ImageContentProvider> imageContentProvider;
    private Binding<LruCache> cache;

    public GetPicassoProvidesAdapter(UnifiVideoModule module) {
      // Singleton. Picasso is built once, from the SSLContext, Session, ImageContentProvider and
      // cache available at the first request.
      super("com.squareup.picasso.Picasso", true, "com.alvavia.unifivideo.UnifiVideoModule", "getPicasso");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      sslContext = (Binding<SSLContext>) linker.requestBinding("javax.net.ssl.SSLContext", UnifiVideoModule.class, getClass().getClassLoader());
      session = (Binding<Session>) linker.requestBinding("com.alvavia.unifivideo.util.Session", UnifiVideoModule.class, getClass().getClassLoader());
      imageContentProvider = (Binding<ImageContentProvider>) linker.requestBinding("com.alvavia.unifivideo.util.ImageContentProvider", UnifiVideoModule.class, getClass().getClassLoader());
      // The same LruCache key the image provider requests, so both receive the one cached
      // instance.
      cache = (Binding<LruCache>) linker.requestBinding("com.squareup.picasso.LruCache", UnifiVideoModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(sslContext);
      getBindings.add(session);
      getBindings.add(imageContentProvider);
      getBindings.add(cache);
    }

    @Override public Picasso get() {
      // The first call builds the SSLContext from Context, then the ImageContentProvider, which
      // pulls in the WebRTC factory and the LruCache. The cache passed fourth is the singleton
      // already handed to the provider.
      return module.getPicasso(sslContext.get(), session.get(), imageContentProvider.get(), cache.get());
    }
  }

  /**
   * A {@code ProvidesBinding<com.alvavia.unifivideo.net.service.DeviceService>} which implements
   * {@link dagger.internal.Binding} so it can be used to provide {@code com.alvavia.unifivideo.net.service.DeviceService}.
   *
   * @see com.alvavia.unifivideo.net.service.DeviceService
   */
  public static final class GetDeviceServiceProvidesAdapter extends ProvidesBinding<DeviceService> {
    private final UnifiVideoModule module;
    private Binding<SSLContext> sslContext;
    private Binding<Session> session;
    /**
     * Holds the DEVICE_SERVICE_URL binding, whose string becomes the REST endpoint.
     */
    private Binding<String> deviceServiceURL;

    public GetDeviceServiceProvidesAdapter(UnifiVideoModule module) {
      // Unscoped, so every injection builds a new HTTP client and REST adapter, using the URL
      // current at that moment.
      super("com.alvavia.unifivideo.net.service.DeviceService", false, "com.alvavia.unifivideo.UnifiVideoModule", "getDeviceService");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      sslContext = (Binding<SSLContext>) linker.requestBinding("javax.net.ssl.SSLContext", UnifiVideoModule.class, getClass().getClassLoader());
      session = (Binding<Session>) linker.requestBinding("com.alvavia.unifivideo.util.Session", UnifiVideoModule.class, getClass().getClassLoader());
      // The Named prefix must match the key registered by GetWebProductionServicesProvidesAdapter.
      deviceServiceURL = (Binding<String>) linker.requestBinding("@javax.inject.Named(value=DEVICE_SERVICE_URL)/java.lang.String", UnifiVideoModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(sslContext);
      getBindings.add(session);
      getBindings.add(deviceServiceURL);
    }

    @Override public DeviceService get() {
      // The sslContext argument is resolved and passed along with Session and the URL.
      return module.getDeviceService(sslContext.get(), session.get(), deviceServiceURL.get());
    }
  }

  /**
   * A {@code ProvidesBinding<com.alvavia.unifivideo.net.service.CameraService>} which implements
   * {@link dagger.internal.Binding} so it can be used to provide {@code com.alvavia.unifivideo.net.service.CameraService}.
   *
   * @see com.alvavia.unifivideo.net.service.CameraService
   */
  public static final class GetCameraServiceProvidesAdapter extends ProvidesBinding<CameraService> {
    private final UnifiVideoModule module;
    private Binding<SSLContext> sslContext;
    private Binding<Session> session;

    public GetCameraServiceProvidesAdapter(UnifiVideoModule module) {
      // Singleton: the camera endpoint, the camera.url property or its default, is fixed when the
      // first injection creates the service.
      super("com.alvavia.unifivideo.net.service.CameraService", true, "com.alvavia.unifivideo.UnifiVideoModule", "getCameraService");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      sslContext = (Binding<SSLContext>) linker.requestBinding("javax.net.ssl.SSLContext", UnifiVideoModule.class, getClass().getClassLoader());
      session = (Binding<Session>) linker.requestBinding("com.alvavia.unifivideo.util.Session", UnifiVideoModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(sslContext);
      getBindings.add(session);
    }

    @Override public CameraService get() {
      // The module returns null if building the client or adapter threw.
      return module.getCameraService(sslContext.get(), session.get());
    }
  }

  /**
   * A {@code ProvidesBinding<com.alvavia.unifivideo.net.service.NVRService>} which implements
   * {@link dagger.internal.Binding} so it can be used to provide {@code com.alvavia.unifivideo.net.service.NVRService}.
   *
   * @see com.alvavia.unifivideo.net.service.NVRService
   */
  public static final class GetNVRServiceProvidesAdapter extends ProvidesBinding<NVRService> {
    private final UnifiVideoModule module;
    private Binding<SSLContext> sslContext;
    private Binding<Session> session;

    public GetNVRServiceProvidesAdapter(UnifiVideoModule module) {
      // Singleton: the endpoint read from Session when the service is first created stays for the
      // life of the graph.
      super("com.alvavia.unifivideo.net.service.NVRService", true, "com.alvavia.unifivideo.UnifiVideoModule", "getNVRService");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      sslContext = (Binding<SSLContext>) linker.requestBinding("javax.net.ssl.SSLContext", UnifiVideoModule.class, getClass().getClassLoader());
      // Session supplies the endpoint and the cookie state used by the NVR client.
      session = (Binding<Session>) linker.requestBinding("com.alvavia.unifivideo.util.Session", UnifiVideoModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(sslContext);
      getBindings.add(session);
    }

    @Override public NVRService get() {
      // The module returns null if Session had no endpoint at that moment or if building failed.
      return module.getNVRService(sslContext.get(), session.get());
    }
  }

  /**
   * A {@code ProvidesBinding<com.squareup.okhttp.OkHttpClient>} which implements
   * {@link dagger.internal.Binding} so it can be used to provide {@code com.squareup.okhttp.OkHttpClient}.
   *
   * @see com.squareup.okhttp.OkHttpClient
   */
  public static final class GetNvrHttpClientExternalProvidesAdapter extends ProvidesBinding<OkHttpClient> {
    private final UnifiVideoModule module;
    private Binding<SSLContext> sslContext;
    private Binding<Session> session;

    public GetNvrHttpClientExternalProvidesAdapter(UnifiVideoModule module) {
      // Unscoped. Each injection of the named client builds a new OkHttpClient with its own cookie
      // interceptor, and all of them read and write the shared Session.
      super("@javax.inject.Named(value=NvrHttpClient)/com.squareup.okhttp.OkHttpClient", false, "com.alvavia.unifivideo.UnifiVideoModule", "getNvrHttpClientExternal");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      sslContext = (Binding<SSLContext>) linker.requestBinding("javax.net.ssl.SSLContext", UnifiVideoModule.class, getClass().getClassLoader());
      session = (Binding<Session>) linker.requestBinding("com.alvavia.unifivideo.util.Session", UnifiVideoModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(sslContext);
      getBindings.add(session);
    }

    @Override public OkHttpClient get() {
      // Null if building the client threw; the module logs the exception.
      return module.getNvrHttpClientExternal(sslContext.get(), session.get());
    }
  }

  /**
   * A {@code ProvidesBinding<javax.net.ssl.SSLContext>} which implements
   * {@link dagger.internal.Binding} so it can be used to provide {@code javax.net.ssl.SSLContext}.
   *
   * @see javax.net.ssl.SSLContext
   */
  public static final class GetCustomSSLContextProvidesAdapter extends ProvidesBinding<SSLContext> {
    private final UnifiVideoModule module;
    private Binding<Context> context;

    public GetCustomSSLContextProvidesAdapter(UnifiVideoModule module) {
      // Singleton: the self-signed preference is read once, at the first request for SSLContext,
      // so changing it later does not affect this graph.
      super("javax.net.ssl.SSLContext", true, "com.alvavia.unifivideo.UnifiVideoModule", "getCustomSSLContext");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      // Context is needed to open the app's SharedPreferences.
      context = (Binding<Context>) linker.requestBinding("android.content.Context", UnifiVideoModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(context);
    }

    @Override public SSLContext get() {
      // May return null when the preference is off, in which case consumers keep OkHttp's default
      // TLS.
      return module.getCustomSSLContext(context.get());
    }
  }

  /**
   * A {@code ProvidesBinding<com.alvavia.unifivideo.util.FontManager>} which implements
   * {@link dagger.internal.Binding} so it can be used to provide {@code com.alvavia.unifivideo.util.FontManager}.
   *
   * @see com.alvavia.unifivideo.util.FontManager
   */
  public static final class GetFontManagerProvidesAdapter extends ProvidesBinding<FontManager> {
    private final UnifiVideoModule module;
    private Binding<Context> context;

    public GetFontManagerProvidesAdapter(UnifiVideoModule module) {
      // Singleton; the module delegates to FontManager.getInstance with the application Context.
      super("com.alvavia.unifivideo.util.FontManager", true, "com.alvavia.unifivideo.UnifiVideoModule", "getFontManager");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      context = (Binding<Context>) linker.requestBinding("android.content.Context", UnifiVideoModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(context);
    }

    @Override public FontManager get() {
      // Passes the resolved application Context.
      return module.getFontManager(context.get());
    }
  }

  /**
   * A {@code ProvidesBinding<com.alvavia.unifivideo.db.UniFiDatabaseHelper>} which implements
   * {@link dagger.internal.Binding} so it can be used to provide {@code com.alvavia.unifivideo.db.UniFiDatabaseHelper}.
   *
   * @see com.alvavia.unifivideo.db.UniFiDatabaseHelper
   */
  public static final class ProvideUniFiDatabaseHelperProvidesAdapter extends ProvidesBinding<UniFiDatabaseHelper> {
    private final UnifiVideoModule module;

    public ProvideUniFiDatabaseHelperProvidesAdapter(UnifiVideoModule module) {
      // Unscoped: every injection gets a new helper built on the module's application object.
      super("com.alvavia.unifivideo.db.UniFiDatabaseHelper", false, "com.alvavia.unifivideo.UnifiVideoModule", "provideUniFiDatabaseHelper");
      this.module = module;
      setLibrary(true);
    }

    @Override public UniFiDatabaseHelper get() {
      // Takes no dependencies.
      return module.provideUniFiDatabaseHelper();
    }
  }

  /**
   * A {@code ProvidesBinding<com.alvavia.unifivideo.otto.NetBus>} which implements
   * {@link dagger.internal.Binding} so it can be used to provide {@code com.alvavia.unifivideo.otto.NetBus}.
   *
   * @see com.alvavia.unifivideo.otto.NetBus
   */
  public static final class GetNetBusProvidesAdapter extends ProvidesBinding<NetBus> {
    private final UnifiVideoModule module;

    public GetNetBusProvidesAdapter(UnifiVideoModule module) {
      // Singleton. The module returns its own mNetBus field anyway, so every injection sees that
      // one bus.
      super("com.alvavia.unifivideo.otto.NetBus", true, "com.alvavia.unifivideo.UnifiVideoModule", "getNetBus");
      this.module = module;
      setLibrary(true);
    }

    @Override public NetBus get() {
      return module.getNetBus();
    }
  }

  /**
   * A {@code ProvidesBinding<com.alvavia.unifivideo.otto.UIBus>} which implements
   * {@link dagger.internal.Binding} so it can be used to provide {@code com.alvavia.unifivideo.otto.UIBus}.
   *
   * @see com.alvavia.unifivideo.otto.UIBus
   */
  public static final class GetUIBusProvidesAdapter extends ProvidesBinding<UIBus> {
    private final UnifiVideoModule module;

    public GetUIBusProvidesAdapter(UnifiVideoModule module) {
      // The module also hands the same UIBus field straight to the REST error handlers it builds,
      // so injected classes and those handlers share one bus.
      super("com.alvavia.unifivideo.otto.UIBus", true, "com.alvavia.unifivideo.UnifiVideoModule", "getUIBus");
      this.module = module;
      setLibrary(true);
    }

    @Override public UIBus get() {
      return module.getUIBus();
    }
  }

  /**
   * A {@code ProvidesBinding<com.alvavia.unifivideo.util.Session>} which implements
   * {@link dagger.internal.Binding} so it can be used to provide {@code com.alvavia.unifivideo.util.Session}.
   *
   * @see com.alvavia.unifivideo.util.Session
   */
  public static final class GetSessionProvidesAdapter extends ProvidesBinding<Session> {
    private final UnifiVideoModule module;

    public GetSessionProvidesAdapter(UnifiVideoModule module) {
      // Returns the Session the module generated in its constructor. Nine bindings in this file
      // request it.
      super("com.alvavia.unifivideo.util.Session", true, "com.alvavia.unifivideo.UnifiVideoModule", "getSession");
      this.module = module;
      setLibrary(true);
    }

    @Override public Session get() {
      // No dependencies; the module already holds the Session.
      return module.getSession();
    }
  }

  /**
   * A {@code ProvidesBinding<dagger.ObjectGraph>} which implements
   * {@link dagger.internal.Binding} so it can be used to provide {@code dagger.ObjectGraph}.
   *
   * @see dagger.ObjectGraph
   */
  public static final class GetObjectGraphProvidesAdapter extends ProvidesBinding<ObjectGraph> {
    private final UnifiVideoModule module;

    public GetObjectGraphProvidesAdapter(UnifiVideoModule module) {
      // Unscoped: each get asks the application, cast to ObjectGraphProvider, for its current
      // graph.
      super("dagger.ObjectGraph", false, "com.alvavia.unifivideo.UnifiVideoModule", "getObjectGraph");
      this.module = module;
      setLibrary(true);
    }

    @Override public ObjectGraph get() {
      // Throws ClassCastException if the application context does not implement
      // ObjectGraphProvider.
      return module.getObjectGraph();
    }
  }

  /**
   * A {@code ProvidesBinding<com.alvavia.unifivideo.UnifiVideoApplication>} which implements
   * {@link dagger.internal.Binding} so it can be used to provide {@code com.alvavia.unifivideo.UnifiVideoApplication}.
   *
   * @see com.alvavia.unifivideo.UnifiVideoApplication
   */
  public static final class GetApplicationProvidesAdapter extends ProvidesBinding<UnifiVideoApplication> {
    private final UnifiVideoModule module;

    public GetApplicationProvidesAdapter(UnifiVideoModule module) {
      // Returns the module's stored application, typed as UnifiVideoApplication.
      super("com.alvavia.unifivideo.UnifiVideoApplication", false, "com.alvavia.unifivideo.UnifiVideoModule", "getApplication");
      this.module = module;
      setLibrary(true);
    }

    @Override public UnifiVideoApplication get() {
      return module.getApplication();
    }
  }

  /**
   * A {@code ProvidesBinding<android.content.Context>} which implements
   * {@link dagger.internal.Binding} so it can be used to provide {@code android.content.Context}.
   *
   * @see android.content.Context
   */
  public static final class ProvideContextProvidesAdapter extends ProvidesBinding<Context> {
    private final UnifiVideoModule module;

    public ProvideContextProvidesAdapter(UnifiVideoModule module) {
      // Singleton key for Context. Seven bindings in this file request it, and all receive the
      // module's application object.
      super("android.content.Context", true, "com.alvavia.unifivideo.UnifiVideoModule", "provideContext");
      this.module = module;
      setLibrary(true);
    }

    @Override public Context get() {
      // Returns the stored application as a Context.
      return module.provideContext();
    }
  }
}
