/*
 * Lets Dagger 1 fill the injected fields of an existing UnifiEmsPlayer. attach looks up one
 * binding per injected field, plus one for the UnifiPlayer superclass. getDependencies reports all
 * of them as members-injection dependencies. injectMembers copies each binding's value into the
 * player and then hands the superclass fields to the superclass binding. attach must run before
 * the other two methods, because the binding fields stay null until it does.
 */
package com.alvavia.unifivideo.player;

import android.net.ConnectivityManager;

import com.alvavia.unifivideo.net.UBNTWebRTCConnectionFactory;
import com.alvavia.unifivideo.net.service.NVRService;
import com.alvavia.unifivideo.otto.UIBus;
import com.alvavia.unifivideo.util.Session;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code dagger.internal.Binding<T>} implementation which satisfies
 * injection requests for {@code T} instances.
 */
public final class UnifiEmsPlayer$$InjectAdapter extends Binding<UnifiEmsPlayer> {
  private Binding<ConnectivityManager> mConnectivityManager;
  private Binding<NVRService> mNvrService;
  private Binding<UBNTWebRTCConnectionFactory> mWebRTCConnectionFactory;
  private Binding<UIBus> mUIBus;
  private Binding<Session> mSession;
  private Binding<Boolean> mShouldDecompress;

  private Binding<UnifiPlayer> supertype;

  /**
   * The null provide key and the members/ key mean this binding only fills fields of a player that
   * already exists and never constructs one. false marks it as not a singleton.
   */
  public UnifiEmsPlayer$$InjectAdapter() {
    super(null, "members/com.alvavia.unifivideo.player.UnifiEmsPlayer", false, UnifiEmsPlayer.class);
  }

  @Override
  public void attach(Linker linker) {
    mSession = (Binding<Session>) linker.requestBinding(
        "com.alvavia.unifivideo.util.Session", UnifiEmsPlayer.class, getClass().getClassLoader());
    mNvrService = (Binding<NVRService>) linker.requestBinding(
        "com.alvavia.unifivideo.net.service.NVRService", UnifiEmsPlayer.class, getClass().getClassLoader());
    mWebRTCConnectionFactory = (Binding<UBNTWebRTCConnectionFactory>) linker.requestBinding(
        "com.alvavia.unifivideo.net.UBNTWebRTCConnectionFactory", UnifiEmsPlayer.class, getClass().getClassLoader());
    mUIBus = (Binding<UIBus>) linker.requestBinding(
        "com.alvavia.unifivideo.otto.UIBus", UnifiEmsPlayer.class, getClass().getClassLoader());
    // The key carries the @Named qualifier, so it resolves to the Boolean provided under
    // SHOULD_DECOMPRESS_RESPONSE rather than any plain Boolean.
    mShouldDecompress = (Binding<Boolean>) linker.requestBinding(
        "@javax.inject.Named(value=SHOULD_DECOMPRESS_RESPONSE)/java.lang.Boolean", UnifiEmsPlayer.class, getClass().getClassLoader());
    mConnectivityManager = (Binding<ConnectivityManager>) linker.requestBinding(
        "android.net.ConnectivityManager", UnifiEmsPlayer.class, getClass().getClassLoader());
    // Requests the superclass's members binding. The false flag lets UnifiPlayer have no
    // injectable fields of its own.
    supertype = (Binding<UnifiPlayer>) linker.requestBinding(
        "members/com.alvavia.unifivideo.player.UnifiPlayer", UnifiEmsPlayer.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Everything goes into injectMembersBindings and nothing into getBindings, since this binding
    // only fills fields and creates nothing.
    injectMembersBindings.add(mSession);
    injectMembersBindings.add(mNvrService);
    injectMembersBindings.add(mWebRTCConnectionFactory);
    injectMembersBindings.add(mUIBus);
    injectMembersBindings.add(mShouldDecompress);
    injectMembersBindings.add(mConnectivityManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(UnifiEmsPlayer object) {
    // Direct assignment works because the target fields are package-private and this adapter sits
    // in the same package.
    object.mSession = mSession.get();
    object.mNvrService = mNvrService.get();
    object.mWebRTCConnectionFactory = mWebRTCConnectionFactory.get();
    object.mUIBus = mUIBus.get();
    object.mShouldDecompress = mShouldDecompress.get();
    object.mConnectivityManager = mConnectivityManager.get();
    // Superclass fields are filled after the subclass's own fields.
    supertype.injectMembers(object);
  }

}
