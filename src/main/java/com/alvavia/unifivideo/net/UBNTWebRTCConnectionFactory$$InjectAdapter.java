/*
 * Wires the members of UBNTWebRTCConnectionFactory through Dagger's runtime binding model. attach
 * asks the Linker for one binding per injected field, keyed either by the type's name or by a
 * @Named qualifier plus the type. getDependencies reports those same twelve bindings so the graph
 * can be checked. injectMembers pulls a value from each binding and writes it into the target's
 * package-private fields. attach must run before the other two methods, because until then every
 * binding field is null.
 */
package com.alvavia.unifivideo.net;

import android.content.Context;
import android.net.ConnectivityManager;

import com.alvavia.unifivideo.net.service.DeviceService;
import com.alvavia.unifivideo.otto.UIBus;
import com.alvavia.unifivideo.util.Session;
import com.alvavia.unifivideo.util.nvr.NvrUpdateResponseHandler;
import com.alvavia.unifivideo.util.nvr.RetrieveEMSOfferResponseHandler;

import dagger.Lazy;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<UBNTWebRTCConnectionFactory>} that injects the {@code @Inject} annotated
 * members of {@code UBNTWebRTCConnectionFactory} and reports their dependencies to Dagger's {@code Linker}.
 */
public final class UBNTWebRTCConnectionFactory$$InjectAdapter extends Binding<UBNTWebRTCConnectionFactory> {
  private Binding<Context> mContext;
  private Binding<NvrUpdateResponseHandler> mNvrUpdateResponseHandler;
  private Binding<Session> mSession;
  private Binding<UIBus> mUIBus;
  private Binding<ConnectivityManager> mConnectivityManager;
  /**
   * Boxed Boolean binding that injectMembers unboxes into the target's primitive boolean field, so
   * a null value there would throw.
   */
  private Binding<Boolean> mUseCompression;
  /**
   * Binds Lazy<NetworkChangeReceiver> rather than the receiver itself, so the receiver is only
   * built when the target first calls get() on it.
   */
  private Binding<Lazy<NetworkChangeReceiver>> mNetworkChangeReceiver;
  private Binding<RetrieveEMSOfferResponseHandler> mRetrieveEMSOfferResponseHandler;
  private Binding<Boolean> mUseProduction;
  private Binding<String> mDefaultStunURI;
  private Binding<String> mDefaultTurnURI;
  private Binding<DeviceService> mDeviceService;

  /**
   * The provider key is null because this binding only injects members, and the members/ key names
   * it. NOT_SINGLETON means no instance is cached, and the class is recorded as what requires the
   * binding.
   */
  public UBNTWebRTCConnectionFactory$$InjectAdapter() {
    super(null, "members/com.alvavia.unifivideo.net.UBNTWebRTCConnectionFactory", NOT_SINGLETON, UBNTWebRTCConnectionFactory.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Each request passes UBNTWebRTCConnectionFactory as the requester and this adapter's class
    // loader. The unchecked casts rely on each key naming the same type as the field it fills.
    mContext = (Binding<Context>) linker.requestBinding("android.content.Context", UBNTWebRTCConnectionFactory.class, getClass().getClassLoader());
    mNvrUpdateResponseHandler = (Binding<NvrUpdateResponseHandler>) linker.requestBinding("com.alvavia.unifivideo.util.nvr.NvrUpdateResponseHandler", UBNTWebRTCConnectionFactory.class, getClass().getClassLoader());
    mSession = (Binding<Session>) linker.requestBinding("com.alvavia.unifivideo.util.Session", UBNTWebRTCConnectionFactory.class, getClass().getClassLoader());
    mUIBus = (Binding<UIBus>) linker.requestBinding("com.alvavia.unifivideo.otto.UIBus", UBNTWebRTCConnectionFactory.class, getClass().getClassLoader());
    mConnectivityManager = (Binding<ConnectivityManager>) linker.requestBinding("android.net.ConnectivityManager", UBNTWebRTCConnectionFactory.class, getClass().getClassLoader());
    // Qualified keys take the form @javax.inject.Named(value=NAME)/type. The name here,
    // SHOULD_DECOMPRESS_RESPONSE, differs from the field name mUseCompression.
    mUseCompression = (Binding<Boolean>) linker.requestBinding("@javax.inject.Named(value=SHOULD_DECOMPRESS_RESPONSE)/java.lang.Boolean", UBNTWebRTCConnectionFactory.class, getClass().getClassLoader());
    mNetworkChangeReceiver = (Binding<Lazy<NetworkChangeReceiver>>) linker.requestBinding("dagger.Lazy<com.alvavia.unifivideo.net.NetworkChangeReceiver>", UBNTWebRTCConnectionFactory.class, getClass().getClassLoader());
    mRetrieveEMSOfferResponseHandler = (Binding<RetrieveEMSOfferResponseHandler>) linker.requestBinding("com.alvavia.unifivideo.util.nvr.RetrieveEMSOfferResponseHandler", UBNTWebRTCConnectionFactory.class, getClass().getClassLoader());
    mUseProduction = (Binding<Boolean>) linker.requestBinding("@javax.inject.Named(value=IS_WEB_PRODUCTION)/java.lang.Boolean", UBNTWebRTCConnectionFactory.class, getClass().getClassLoader());
    mDefaultStunURI = (Binding<String>) linker.requestBinding("@javax.inject.Named(value=DEFAULT_STUN_URI)/java.lang.String", UBNTWebRTCConnectionFactory.class, getClass().getClassLoader());
    mDefaultTurnURI = (Binding<String>) linker.requestBinding("@javax.inject.Named(value=DEFAULT_TURN_URI)/java.lang.String", UBNTWebRTCConnectionFactory.class, getClass().getClassLoader());
    mDeviceService = (Binding<DeviceService>) linker.requestBinding("com.alvavia.unifivideo.net.service.DeviceService", UBNTWebRTCConnectionFactory.class, getClass().getClassLoader());
  }

  /**
   * Used internally obtain dependency information, such as for cyclical graph detection.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding is reported as a members-injection dependency and none as a get dependency,
    // since this adapter never constructs the target.
    injectMembersBindings.add(mContext);
    injectMembersBindings.add(mNvrUpdateResponseHandler);
    injectMembersBindings.add(mSession);
    injectMembersBindings.add(mUIBus);
    injectMembersBindings.add(mConnectivityManager);
    injectMembersBindings.add(mUseCompression);
    injectMembersBindings.add(mNetworkChangeReceiver);
    injectMembersBindings.add(mRetrieveEMSOfferResponseHandler);
    injectMembersBindings.add(mUseProduction);
    injectMembersBindings.add(mDefaultStunURI);
    injectMembersBindings.add(mDefaultTurnURI);
    injectMembersBindings.add(mDeviceService);
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance.
   */
  @Override public void injectMembers(UBNTWebRTCConnectionFactory object) {
    // Each get() resolves through the binding linked in attach. mUseCompression and mUseProduction
    // are unboxed here.
    object.mContext = mContext.get();
    object.mNvrUpdateResponseHandler = mNvrUpdateResponseHandler.get();
    object.mSession = mSession.get();
    object.mUIBus = mUIBus.get();
    object.mConnectivityManager = mConnectivityManager.get();
    object.mUseCompression = mUseCompression.get();
    object.mNetworkChangeReceiver = mNetworkChangeReceiver.get();
    object.mRetrieveEMSOfferResponseHandler = mRetrieveEMSOfferResponseHandler.get();
    object.mUseProduction = mUseProduction.get();
    object.mDefaultStunURI = mDefaultStunURI.get();
    object.mDefaultTurnURI = mDefaultTurnURI.get();
    object.mDeviceService = mDeviceService.get();
  }
}
