/*
 * Dagger binding that creates and injects MagicZoomDialogFragment. attach asks the linker for the
 * NVRManager binding and for the members-only binding of BaseDialogFragment, and getDependencies
 * reports both as member-injection dependencies. injectMembers sets mNVRManager first and then
 * passes the object to the superclass binding so inherited fields are filled too. get builds a
 * fragment with the no-argument constructor and injects it, so attach must have run before get or
 * injectMembers.
 */
package com.alvavia.unifivideo.dialog;

import com.alvavia.unifivideo.util.nvr.NVRManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@link Binding} for {@link MagicZoomDialogFragment}.
 */
public final class MagicZoomDialogFragment$$InjectAdapter
    extends Binding<MagicZoomDialogFragment> {

  private Binding<NVRManager> mNVRManager;
  private Binding<BaseDialogFragment> supertype;

  public MagicZoomDialogFragment$$InjectAdapter() {
    // The first key is used for providing instances and the "members/" key for injecting existing
    // ones; false means no shared single instance.
    super("com.alvavia.unifivideo.dialog.MagicZoomDialogFragment", "members/com.alvavia.unifivideo.dialog.MagicZoomDialogFragment", false, MagicZoomDialogFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    mNVRManager = (Binding<NVRManager>) linker.requestBinding("com.alvavia.unifivideo.util.nvr.NVRManager", MagicZoomDialogFragment.class, getClass().getClassLoader());
    supertype = (Binding<BaseDialogFragment>) linker.requestBinding("members/com.alvavia.unifivideo.dialog.BaseDialogFragment", MagicZoomDialogFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mNVRManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public MagicZoomDialogFragment get() {
    MagicZoomDialogFragment result = new MagicZoomDialogFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(MagicZoomDialogFragment object) {
    object.mNVRManager = mNVRManager.get();
    supertype.injectMembers(object);
  }

}
