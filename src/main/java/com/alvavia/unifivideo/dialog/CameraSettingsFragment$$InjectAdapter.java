/*
 * Injects CameraSettingsFragment's NVRManager and Session fields, then the inherited UIBus field
 * through a members-only binding for BaseDialogFragment. attach resolves the three bindings, and
 * getDependencies lists all of them as members-injection dependencies. injectMembers assigns the
 * two own fields before handing off to the supertype binding. get creates a fresh fragment and
 * injects it.
 */
package com.alvavia.unifivideo.dialog;

import com.alvavia.unifivideo.util.Session;
import com.alvavia.unifivideo.util.nvr.NVRManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Injection adapter for Dagger to help inject members for Dialog fragments
 */
public final class CameraSettingsFragment$$InjectAdapter extends Binding<CameraSettingsFragment> {
  private Binding<NVRManager> mNVRManager;
  private Binding<Session> mSession;
  private Binding<BaseDialogFragment> supertype;

  public CameraSettingsFragment$$InjectAdapter() {
    super("com.alvavia.unifivideo.dialog.CameraSettingsFragment", "members/com.alvavia.unifivideo.dialog.CameraSettingsFragment", false, CameraSettingsFragment.class);
  }

  @Override public void attach(Linker linker) {
    mNVRManager = (Binding<NVRManager>) linker.requestBinding("com.alvavia.unifivideo.util.nvr.NVRManager", CameraSettingsFragment.class, getClass().getClassLoader());
    mSession = (Binding<Session>) linker.requestBinding("com.alvavia.unifivideo.util.Session", CameraSettingsFragment.class, getClass().getClassLoader());
    // The members/ key asks only for field injection of the superclass, not for a way to construct
    // it, so BaseDialogFragment's own adapter fills the fields declared there.
    supertype = (Binding<BaseDialogFragment>) linker.requestBinding("members/com.alvavia.unifivideo.dialog.BaseDialogFragment", CameraSettingsFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mNVRManager);
    injectMembersBindings.add(mSession);
    injectMembersBindings.add(supertype);
  }

  @Override public CameraSettingsFragment get() {
    CameraSettingsFragment result = new CameraSettingsFragment();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(CameraSettingsFragment object) {
    object.mNVRManager = mNVRManager.get();
    object.mSession = mSession.get();
    supertype.injectMembers(object);
  }
}
