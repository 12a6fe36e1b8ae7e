package com.alvavia.unifivideo.fragment;

import android.net.ConnectivityManager;

import com.squareup.picasso.Picasso;
import com.alvavia.unifivideo.net.UBNTWebRTCConnectionFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<PlayerFragment>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the annotated fields.
 * <li>Delegating to the superclass's binding for {@link #getDependencies}
 *     and {@link #injectMembers}.
 * </ul>
 */
public final class PlayerFragment$$InjectAdapter extends Binding<PlayerFragment> {
  private Binding<ConnectivityManager> mConnectivityManager;
  private Binding<UBNTWebRTCConnectionFactory> mWebRTCConnectionFactory;
  private Binding<Picasso> mPicasso;
  private Binding<BaseFragment> supertype;

  /**
   * Creates a new binding to {@code PlayerFragment}, injecting its
   * dependencies.
   */
  public PlayerFragment$$InjectAdapter() {
    // Abstract: members injection only, never constructed here.
    super(null, "members/com.alvavia.unifivideo.fragment.PlayerFragment", false, PlayerFragment.class);
  }

  /**
   * Links this binding to its dependencies. This step includes looking up
   * bindings by key.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    mConnectivityManager = (Binding<ConnectivityManager>)linker.requestBinding(
        "android.net.ConnectivityManager", PlayerFragment.class, getClass().getClassLoader());
    mWebRTCConnectionFactory = (Binding<UBNTWebRTCConnectionFactory>)linker.requestBinding(
        "com.alvavia.unifivideo.net.UBNTWebRTCConnectionFactory", PlayerFragment.class,
        getClass().getClassLoader());
    mPicasso = (Binding<Picasso>)linker.requestBinding("com.squareup.picasso.Picasso",
        PlayerFragment.class, getClass().getClassLoader());
    supertype = (Binding<BaseFragment>) linker.requestBinding(
        "members/com.alvavia.unifivideo.fragment.BaseFragment", PlayerFragment.class,
        getClass().getClassLoader(), false, true);
  }

  /**
   * Adds the dependencies of this type to {@code injectMembersBindings}.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mConnectivityManager);
    injectMembersBindings.add(mWebRTCConnectionFactory);
    injectMembersBindings.add(mPicasso);
    injectMembersBindings.add(supertype);
  }

  /**
   * Injects the fields defined by {@code PlayerFragment}, as well as fields
   * declared by its supertype.
   */
  @Override
  public void injectMembers(PlayerFragment object) {
    object.mConnectivityManager = mConnectivityManager.get();
    object.mWebRTCConnectionFactory = mWebRTCConnectionFactory.get();
    object.mPicasso = mPicasso.get();
    supertype.injectMembers(object);
  }

}
