/*
 * Lets the Dagger runtime inject BaseDialogFragment's UIBus field. attach looks up the UIBus
 * binding by its key through the linker. getDependencies reports it as a members-injection
 * dependency, and injectMembers copies the bound instance into the fragment. get builds a new
 * fragment with the no-argument constructor and injects it.
 */
package com.alvavia.unifivideo.dialog;

import com.alvavia.unifivideo.otto.UIBus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Injection adapter for Dagger to help inject members for Dialog fragments
 */
public final class BaseDialogFragment$$InjectAdapter extends Binding<BaseDialogFragment> {
  private Binding<UIBus> mUIBus;

  public BaseDialogFragment$$InjectAdapter() {
    super("com.alvavia.unifivideo.dialog.BaseDialogFragment", "members/com.alvavia.unifivideo.dialog.BaseDialogFragment", false, BaseDialogFragment.class);
  }

  @Override public void attach(Linker linker) {
    mUIBus = (Binding<UIBus>) linker.requestBinding("com.alvavia.unifivideo.otto.UIBus", BaseDialogFragment.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mUIBus);
  }

  @Override public BaseDialogFragment get() {
    BaseDialogFragment result = new BaseDialogFragment();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(BaseDialogFragment object) {
    object.mUIBus = mUIBus.get();
  }
}
