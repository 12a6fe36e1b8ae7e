package com.alvavia.unifivideo.fragment;

import android.os.Handler;

import com.google.android.gms.analytics.Tracker;
import com.trello.rxlifecycle.components.support.RxFragment;
import com.alvavia.unifivideo.otto.UIBus;
import com.alvavia.unifivideo.util.Session;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<BaseFragment>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the annotated fields.
 * <li>Delegating to the superclass's binding for {@link #getDependencies}
 *     and {@link #injectMembers}.
 * </ul>
 */
public final class BaseFragment$$InjectAdapter extends Binding<BaseFragment> {
  private Binding<Handler> mNetworkHandler;
  private Binding<Session> mSession;
  private Binding<Tracker> mTracker;
  private Binding<UIBus> mUIBus;
  private Binding<RxFragment> supertype;

  /**
   * Creates a new binding to {@code BaseFragment}, injecting its
   * dependencies.
   */
  public BaseFragment$$InjectAdapter() {
    // The null provide key and "members/" key mean this binding only fills fields of an existing
    // fragment and never constructs one. It is not a singleton.
    super(null, "members/com.alvavia.unifivideo.fragment.BaseFragment", false, BaseFragment.class);
  }

  /**
   * Links this binding to its dependencies. This step includes looking up
   * bindings by key.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {

    // Keys must match the field types and the @Named qualifier on BaseFragment. A mismatch makes
    // linking fail.
    mNetworkHandler = (Binding<Handler>)linker.requestBinding(
        "@javax.inject.Named(value=NetworkingHandler)/android.os.Handler", BaseFragment.class,
        getClass().getClassLoader());
    mSession = (Binding<Session>)linker.requestBinding("com.alvavia.unifivideo.util.Session",
        BaseFragment.class, getClass().getClassLoader());
    mTracker = (Binding<Tracker>)linker.requestBinding("com.google.android.gms.analytics.Tracker",
        BaseFragment.class, getClass().getClassLoader());
    mUIBus = (Binding<UIBus>)linker.requestBinding("com.alvavia.unifivideo.otto.UIBus",
        BaseFragment.class, getClass().getClassLoader());
    // Passing mustHaveInjections=false and library=true lets RxFragment link even though it
    // declares no injected fields.
    supertype = (Binding<RxFragment>) linker.requestBinding(
        "members/com.trello.rxlifecycle.components.support.RxFragment", BaseFragment.class,
        getClass().getClassLoader(), false, true);
  }

  /**
   * Adds the dependencies of this type to {@code injectMembersBindings}.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Everything here is a members dependency, and nothing is needed for construction, so
    // getBindings is left untouched.
    injectMembersBindings.add(mNetworkHandler);
    injectMembersBindings.add(mSession);
    injectMembersBindings.add(mTracker);
    injectMembersBindings.add(mUIBus);
    injectMembersBindings.add(supertype);
  }

  /**
   * Injects the fields defined by {@code BaseFragment}, as well as fields
   * declared by its supertype.
   */
  @Override
  public void injectMembers(BaseFragment object) {
    // This class's fields are set first, then the supertype binding fills the inherited ones.
    object.mNetworkHandler = mNetworkHandler.get();
    object.mSession = mSession.get();
    object.mTracker = mTracker.get();
    object.mUIBus = mUIBus.get();
    supertype.injectMembers(object);
  }

}
