package com.alvavia.unifivideo.dialog;

import com.alvavia.unifivideo.util.nvr.NVRManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for members of {@link RecordResolutionFragment}.
 *
 * <p>This class is an implementation detail of the Dagger framework and
 * is not intended for direct use by applications.
 */
public final class RecordResolutionFragment$$InjectAdapter extends Binding<RecordResolutionFragment> {
  private Binding<NVRManager> mNvrManager;
  private Binding<BaseDialogFragment> supertype;

  /**
   * Creates a new instance of this injections adapter.
   */
  public RecordResolutionFragment$$InjectAdapter() {
    // Keys must equal the fully qualified class name; false marks the binding as not a singleton.
    super("com.alvavia.unifivideo.dialog.RecordResolutionFragment", "members/com.alvavia.unifivideo.dialog.RecordResolutionFragment", false, com.alvavia.unifivideo.dialog.RecordResolutionFragment.class);
  }

  /**
   * Links all dependent bindings.
   *
   * @param linker provided by Dagger, linker is used to request all dependent bindings.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    mNvrManager = (Binding<NVRManager>) linker.requestBinding("com.alvavia.unifivideo.util.nvr.NVRManager", RecordResolutionFragment.class, getClass().getClassLoader());
    // Requesting the supertype lets BaseDialogFragment's own injected fields be filled through its
    // binding.
    supertype = (Binding<BaseDialogFragment>) linker.requestBinding("members/com.alvavia.unifivideo.dialog.BaseDialogFragment", RecordResolutionFragment.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Returns this binding's dependencies.
   *
   * @param getBindings the set of all dependent bindings of the 'get'
   * method of this binding.
   * @param injectMembersBindings the set of all dependent bindings of the
   * 'inject members' method of this binding.
   *
   * @see dagger.internal.Binding#getDependencies
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both are needed only for member injection, so getBindings stays empty.
    injectMembersBindings.add(mNvrManager);
    injectMembersBindings.add(supertype);
  }

  /**
   * This binding is a members injector binding that returns a new instance.
   */
  @Override
  public RecordResolutionFragment get() {
    // Every call builds a fresh fragment and injects it before returning.
    RecordResolutionFragment result = new RecordResolutionFragment();
    injectMembers(result);
    return result;
  }

  /**
   * @param object an object that is already instantiated, but whose fields are to be
   * injected.
   */
  @Override
  public void injectMembers(RecordResolutionFragment object) {
    // The own field is set first, then the superclass members.
    object.mNvrManager = mNvrManager.get();
    supertype.injectMembers(object);
  }

}
