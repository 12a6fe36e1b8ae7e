/*
 * Injects the named boolean binding into ZoomableTextureViewGroup. attach looks up the binding by
 * its qualified key, getDependencies reports it as a members-injection dependency, and
 * injectMembers copies its current value onto the view's field. attach must run before
 * injectMembers, because the binding field stays null until then.
 */
package com.alvavia.unifivideo.view;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Member injection binding for {@link ZoomableTextureViewGroup}.
 */
public final class ZoomableTextureViewGroup$$InjectAdapter extends Binding<ZoomableTextureViewGroup> {
  private Binding<Boolean> mUseSamsungWorkaround;

  public ZoomableTextureViewGroup$$InjectAdapter() {
    // A null provide key makes this binding inject members into an existing instance rather than
    // create one.
    super(null, "members/com.alvavia.unifivideo.view.ZoomableTextureViewGroup", false, ZoomableTextureViewGroup.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    mUseSamsungWorkaround = (Binding<Boolean>)linker.requestBinding("@javax.inject.Named(value=USE_SAMSUNG_WORKAROUND)/java.lang.Boolean", ZoomableTextureViewGroup.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mUseSamsungWorkaround);
  }

  @Override
  public void injectMembers(ZoomableTextureViewGroup object) {
    object.mUseSamsungWorkaround = mUseSamsungWorkaround.get();
  }
}
