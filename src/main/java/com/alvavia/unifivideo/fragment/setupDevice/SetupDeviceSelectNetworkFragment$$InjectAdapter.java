/*
 * Dagger 1 binding that creates SetupDeviceSelectNetworkFragment instances and fills their
 * injected fields. The linker calls attach first, which resolves the CameraService binding and the
 * BaseFragment members binding. getDependencies then reports both as members-injection
 * dependencies. get or injectMembers uses them to set mCameraService and then runs the
 * superclass's own injections on the same object.
 */
package com.alvavia.unifivideo.fragment.setupDevice;

import com.alvavia.unifivideo.fragment.BaseFragment;
import com.alvavia.unifivideo.net.service.CameraService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class SetupDeviceSelectNetworkFragment$$InjectAdapter extends Binding<SetupDeviceSelectNetworkFragment> {
  private Binding<CameraService> mCameraService;
  private Binding<BaseFragment> supertype;

  public SetupDeviceSelectNetworkFragment$$InjectAdapter() {
    // The first key is the provide key and the second is the members-injection key. false marks
    // this binding as not a singleton, so each get builds a new fragment.
    super("com.alvavia.unifivideo.fragment.setupDevice.SetupDeviceSelectNetworkFragment", "members/com.alvavia.unifivideo.fragment.setupDevice.SetupDeviceSelectNetworkFragment", false, SetupDeviceSelectNetworkFragment.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    mCameraService = (Binding<CameraService>) linker.requestBinding("com.alvavia.unifivideo.net.service.CameraService", SetupDeviceSelectNetworkFragment.class, getClass().getClassLoader());
    // The superclass is requested by its members key only, so its injections can be applied to
    // this subclass instance without constructing a BaseFragment.
    supertype = (Binding<BaseFragment>) linker.requestBinding("members/com.alvavia.unifivideo.fragment.BaseFragment", SetupDeviceSelectNetworkFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mCameraService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public SetupDeviceSelectNetworkFragment get() {
    SetupDeviceSelectNetworkFragment result = new SetupDeviceSelectNetworkFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SetupDeviceSelectNetworkFragment object) {
    object.mCameraService = mCameraService.get();
    // The fragment's own field is set first, then the superclass binding injects the inherited
    // fields into the same object.
    supertype.injectMembers(object);
  }
}
