/*
 * Dagger binding that creates and injects RecordModeFragment. attach requests the NVRManager
 * binding and the members binding of BaseDialogFragment, and getDependencies lists both as
 * member-injection dependencies. injectMembers assigns mNvrManager and then lets the superclass
 * binding fill the inherited fields. get builds the fragment with its empty constructor and
 * injects it, so attach must have run first.
 */
package com.alvavia.unifivideo.dialog;

import com.alvavia.unifivideo.util.nvr.NVRManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@link Binding} for {@link RecordModeFragment}.
 */
public final class RecordModeFragment$$InjectAdapter
    extends Binding<RecordModeFragment> {

  private Binding<NVRManager> mNvrManager;
  private Binding<BaseDialogFragment> supertype;

  public RecordModeFragment$$InjectAdapter() {
    // One key for providing the fragment and one "members/" key for injecting an existing one; not
    // a singleton.
    super("com.alvavia.unifivideo.dialog.RecordModeFragment", "members/com.alvavia.unifivideo.dialog.RecordModeFragment", false, RecordModeFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    mNvrManager = (Binding<NVRManager>) linker.requestBinding("com.alvavia.unifivideo.util.nvr.NVRManager", RecordModeFragment.class, getClass().getClassLoader());
    supertype = (Binding<BaseDialogFragment>) linker.requestBinding("members/com.alvavia.unifivideo.dialog.BaseDialogFragment", RecordModeFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mNvrManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public RecordModeFragment get() {
    RecordModeFragment result = new RecordModeFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(RecordModeFragment object) {
    object.mNvrManager = mNvrManager.get();
    supertype.injectMembers(object);
  }

}
