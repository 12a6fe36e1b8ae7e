package com.alvavia.unifivideo.fragment.setupDevice;

import com.alvavia.unifivideo.fragment.BaseFragment;
import com.alvavia.unifivideo.net.service.CameraService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A Binding{@literal <}SetupDeviceUnauthorizedFragment{@literal >} implementation which injects
 * the SetupDeviceUnauthorizedFragment members marked with {@literal @}Inject annotation.
 */
public final class SetupDeviceUnauthorizedFragment$$InjectAdapter extends Binding<SetupDeviceUnauthorizedFragment> {
  private Binding<CameraService> mCameraService;
  private Binding<BaseFragment> supertype;

  /**
   * Creates a new binding to {@link SetupDeviceUnauthorizedFragment}, injecting
   * dependencies to its members.
   */
  public SetupDeviceUnauthorizedFragment$$InjectAdapter() {
    // Provide key, members-injection key, not a singleton, and the class that needs this binding.
    super("com.alvavia.unifivideo.fragment.setupDevice.SetupDeviceUnauthorizedFragment", "members/com.alvavia.unifivideo.fragment.setupDevice.SetupDeviceUnauthorizedFragment", false, SetupDeviceUnauthorizedFragment.class);
  }

  /**
   * Links the dependent bindings required by this binding.
   */
  @Override public void attach(Linker linker) {
    // CameraService is looked up by its class name. The fragment is passed as the class that
    // requires it, for error messages.
    mCameraService = (Binding<CameraService>) linker.requestBinding("com.alvavia.unifivideo.net.service.CameraService", SetupDeviceUnauthorizedFragment.class, getClass().getClassLoader());
    // The "members/" key asks for BaseFragment's field injection only, not a way to construct
    // BaseFragment.
    supertype = (Binding<BaseFragment>) linker.requestBinding("members/com.alvavia.unifivideo.fragment.BaseFragment", SetupDeviceUnauthorizedFragment.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Return the requested dependencies for each binding provided.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both are member-injection dependencies. Construction needs none, since the constructor takes
    // no arguments.
    injectMembersBindings.add(mCameraService);
    injectMembersBindings.add(supertype);
  }

  /**
   * Creates and injects an instance of SetupDeviceUnauthorizedFragment.
   */
  @Override public SetupDeviceUnauthorizedFragment get() {
    SetupDeviceUnauthorizedFragment result = new SetupDeviceUnauthorizedFragment();
    injectMembers(result);
    return result;
  }

  /**
   * Injects members on an existing instance of SetupDeviceUnauthorizedFragment.
   */
  @Override public void injectMembers(SetupDeviceUnauthorizedFragment object) {
    // The own field is set first, then the superclass fields are injected.
    object.mCameraService = mCameraService.get();
    supertype.injectMembers(object);
  }

}
