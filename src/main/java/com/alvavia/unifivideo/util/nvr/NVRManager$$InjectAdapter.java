/*
 * Supplies NVRManager to the Dagger object graph through field injection. attach resolves one
 * Binding per injected field by its string key, getDependencies reports all of them as
 * member-injection dependencies, and get builds an instance with the no-argument constructor and
 * then fills it through injectMembers. attach has to run first, because every binding field stays
 * null until the linker assigns it. Each key must match a binding the graph provides, including
 * the Named qualifier on the HTTP client key.
 */
package com.alvavia.unifivideo.util.nvr;

import android.content.Context;

import com.google.android.gms.analytics.Tracker;
import com.squareup.okhttp.OkHttpClient;
import com.alvavia.unifivideo.db.UniFiDatabaseHelper;
import com.alvavia.unifivideo.net.UBNTWebRTCConnectionFactory;
import com.alvavia.unifivideo.net.service.NVRService;
import com.alvavia.unifivideo.otto.UIBus;
import com.alvavia.unifivideo.util.Session;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class NVRManager$$InjectAdapter extends Binding<NVRManager> {
  /**
   * One binding per injected field of NVRManager; each is named after the target field that
   * injectMembers assigns from it.
   */
  private Binding<Tracker> mTracker;
  private Binding<OkHttpClient> nvrHttpClient;
  private Binding<Context> mContext;
  private Binding<NVRService> mNvrService;
  private Binding<Session> mSession;
  private Binding<UIBus> mUIBus;
  private Binding<UBNTWebRTCConnectionFactory> mWebRtcConnectionFactory;
  private Binding<UniFiDatabaseHelper> mDbHelper;
  private Binding<RetrieveCamerasResponseHandler> mRetrieveCamerasResponseHandler;
  private Binding<RetrieveRecordingResponseHandler> mLazyRetrieveRecordingResponseHandler;
  private Binding<RetrieveRecordingsResponseHandler> mRetrieveRecordingsResponseHandler;
  private Binding<UpdateCameraResponseHandler> mLazyUpdateCameraResponseHandler;
  private Binding<UpdateRecordingResponseHandler> mLazyUpdateRecordingResponseHandler;

  /**
   * The two keys name NVRManager both as a provided type and as a members-injection target; the
   * false argument marks this binding as not a singleton, so get itself builds a fresh NVRManager
   * on each call.
   */
  public NVRManager$$InjectAdapter() {
    super("com.alvavia.unifivideo.util.nvr.NVRManager", "members/com.alvavia.unifivideo.util.nvr.NVRManager", false, NVRManager.class);
  }

  /**
   * Used internally link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each request names NVRManager as the type that needs the binding and passes this class's
    // loader for resolving the key; the unchecked cast is needed because requestBinding returns an
    // untyped Binding.
    mTracker = (Binding<Tracker>) linker.requestBinding("com.google.android.gms.analytics.Tracker", NVRManager.class, getClass().getClassLoader());
    // The qualifier is part of the key, so only an OkHttpClient provided under the name
    // NvrHttpClient satisfies it; an unqualified OkHttpClient binding would not.
    nvrHttpClient = (Binding<OkHttpClient>) linker.requestBinding("@javax.inject.Named(value=NvrHttpClient)/com.squareup.okhttp.OkHttpClient", NVRManager.class, getClass().getClassLoader());
    mContext = (Binding<Context>) linker.requestBinding("android.content.Context", NVRManager.class, getClass().getClassLoader());
    mNvrService = (Binding<NVRService>) linker.requestBinding("com.alvavia.unifivideo.net.service.NVRService", NVRManager.class, getClass().getClassLoader());
    mSession = (Binding<Session>) linker.requestBinding("com.alvavia.unifivideo.util.Session", NVRManager.class, getClass().getClassLoader());
    mUIBus = (Binding<UIBus>) linker.requestBinding("com.alvavia.unifivideo.otto.UIBus", NVRManager.class, getClass().getClassLoader());
    mWebRtcConnectionFactory = (Binding<UBNTWebRTCConnectionFactory>) linker.requestBinding("com.alvavia.unifivideo.net.UBNTWebRTCConnectionFactory", NVRManager.class, getClass().getClassLoader());
    mDbHelper = (Binding<UniFiDatabaseHelper>) linker.requestBinding("com.alvavia.unifivideo.db.UniFiDatabaseHelper", NVRManager.class, getClass().getClassLoader());
    mRetrieveCamerasResponseHandler = (Binding<RetrieveCamerasResponseHandler>) linker.requestBinding("com.alvavia.unifivideo.util.nvr.RetrieveCamerasResponseHandler", NVRManager.class, getClass().getClassLoader());
    mLazyRetrieveRecordingResponseHandler = (Binding<RetrieveRecordingResponseHandler>) linker.requestBinding("com.alvavia.unifivideo.util.nvr.RetrieveRecordingResponseHandler", NVRManager.class, getClass().getClassLoader());
    mRetrieveRecordingsResponseHandler = (Binding<RetrieveRecordingsResponseHandler>) linker.requestBinding("com.alvavia.unifivideo.util.nvr.RetrieveRecordingsResponseHandler", NVRManager.class, getClass().getClassLoader());
    mLazyUpdateCameraResponseHandler = (Binding<UpdateCameraResponseHandler>) linker.requestBinding("com.alvavia.unifivideo.util.nvr.UpdateCameraResponseHandler", NVRManager.class, getClass().getClassLoader());
    mLazyUpdateRecordingResponseHandler = (Binding<UpdateRecordingResponseHandler>) linker.requestBinding("com.alvavia.unifivideo.util.nvr.UpdateRecordingResponseHandler", NVRManager.class, getClass().getClassLoader());
  }

  /**
   * Adds the bindings needed to inject the members.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Nothing goes into getBindings because the constructor takes no arguments; every dependency
    // is needed only to fill fields.
    injectMembersBindings.add(mTracker);
    injectMembersBindings.add(nvrHttpClient);
    injectMembersBindings.add(mContext);
    injectMembersBindings.add(mNvrService);
    injectMembersBindings.add(mSession);
    injectMembersBindings.add(mUIBus);
    injectMembersBindings.add(mWebRtcConnectionFactory);
    injectMembersBindings.add(mDbHelper);
    injectMembersBindings.add(mRetrieveCamerasResponseHandler);
    injectMembersBindings.add(mLazyRetrieveRecordingResponseHandler);
    injectMembersBindings.add(mRetrieveRecordingsResponseHandler);
    injectMembersBindings.add(mLazyUpdateCameraResponseHandler);
    injectMembersBindings.add(mLazyUpdateRecordingResponseHandler);
  }

  /**
   * Returns a fully-injected instance of this binding's type.
   */
  @Override
  public NVRManager get() {
    // The instance is built first and injected afterwards, so NVRManager's constructor runs while
    // every injected field is still null.
    NVRManager result = new NVRManager();
    injectMembers(result);
    return result;
  }

  /**
   * Injects the {@code @Inject} annotated fields of the given instance.
   */
  @Override
  public void injectMembers(NVRManager object) {
    // Direct field writes work because the adapter shares NVRManager's package and the fields are
    // package-private or protected; each value comes from its binding's get at the time of
    // injection.
    object.mTracker = mTracker.get();
    object.nvrHttpClient = nvrHttpClient.get();
    object.mContext = mContext.get();
    object.mNvrService = mNvrService.get();
    object.mSession = mSession.get();
    object.mUIBus = mUIBus.get();
    object.mWebRtcConnectionFactory = mWebRtcConnectionFactory.get();
    object.mDbHelper = mDbHelper.get();
    object.mRetrieveCamerasResponseHandler = mRetrieveCamerasResponseHandler.get();
    object.mLazyRetrieveRecordingResponseHandler = mLazyRetrieveRecordingResponseHandler.get();
    object.mRetrieveRecordingsResponseHandler = mRetrieveRecordingsResponseHandler.get();
    object.mLazyUpdateCameraResponseHandler = mLazyUpdateCameraResponseHandler.get();
    object.mLazyUpdateRecordingResponseHandler = mLazyUpdateRecordingResponseHandler.get();
  }

}
