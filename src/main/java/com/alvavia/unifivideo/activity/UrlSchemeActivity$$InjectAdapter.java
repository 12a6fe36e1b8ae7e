package com.alvavia.unifivideo.activity;

import com.alvavia.unifivideo.util.Session;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

@SuppressWarnings({ "unchecked", "rawtypes" })
public final class UrlSchemeActivity$$InjectAdapter extends Binding<UrlSchemeActivity> {
  private Binding<Session> mSession;

  public UrlSchemeActivity$$InjectAdapter() {
    super("com.alvavia.unifivideo.activity.UrlSchemeActivity", "members/com.alvavia.unifivideo.activity.UrlSchemeActivity", false, UrlSchemeActivity.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // The Session binding is resolved by its key string, and linking fails if none is registered.
    mSession = (Binding<Session>) linker.requestBinding("com.alvavia.unifivideo.util.Session", UrlSchemeActivity.class, getClass().getClassLoader());
  }

  /**
   * Used internally to obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mSession);
  }

  /**
   * Returns the fully-injected instance. We create the instance with its
   * default (no-arg) constructor, then inject its fields.
   */
  @Override
  public UrlSchemeActivity get() {
    UrlSchemeActivity result = new UrlSchemeActivity();
    injectMembers(result);
    return result;
  }

  /**
   * Injects only the members of the argument instance.
   */
  @Override
  public void injectMembers(UrlSchemeActivity object) {
    // attach must have run first, or mSession is still null at this point.
    object.mSession = mSession.get();
  }
}
