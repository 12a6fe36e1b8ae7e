/*
 * Wires a SetupDeviceProvisioningFragment into the dependency graph. attach asks the linker for
 * bindings of the camera service, the NVR service, the network manager and BaseFragment's members
 * binding. getDependencies reports those four as member-injection dependencies, and get builds a
 * fresh fragment and fills it through injectMembers. attach has to run before get or
 * injectMembers, because both read the binding fields it assigns.
 */
package com.alvavia.unifivideo.fragment.setupDevice;

import com.alvavia.unifivideo.fragment.BaseFragment;
import com.alvavia.unifivideo.net.service.CameraService;
import com.alvavia.unifivideo.net.service.NVRService;
import com.alvavia.unifivideo.util.NetworkManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Type-Binding for dependency injection.
 */
public final class SetupDeviceProvisioningFragment$$InjectAdapter extends Binding<SetupDeviceProvisioningFragment> {

  private Binding<CameraService> mCameraService;
  private Binding<NVRService> mNvrService;
  private Binding<NetworkManager> mNetworkManager;
  private Binding<BaseFragment> supertype;

  public SetupDeviceProvisioningFragment$$InjectAdapter() {
    // Registers under the provider key (the class name) and under the members key (the same name
    // with a "members/" prefix). It is marked NOT_SINGLETON, so each get call builds a new
    // fragment.
    super("com.alvavia.unifivideo.fragment.setupDevice.SetupDeviceProvisioningFragment", "members/com.alvavia.unifivideo.fragment.setupDevice.SetupDeviceProvisioningFragment", NOT_SINGLETON, SetupDeviceProvisioningFragment.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    mCameraService = (Binding<CameraService>) linker.requestBinding("com.alvavia.unifivideo.net.service.CameraService", SetupDeviceProvisioningFragment.class, getClass().getClassLoader());
    mNvrService = (Binding<NVRService>) linker.requestBinding("com.alvavia.unifivideo.net.service.NVRService", SetupDeviceProvisioningFragment.class, getClass().getClassLoader());
    mNetworkManager = (Binding<NetworkManager>) linker.requestBinding("com.alvavia.unifivideo.util.NetworkManager", SetupDeviceProvisioningFragment.class, getClass().getClassLoader());
    // Requested with the members/ key, so this binding injects BaseFragment's own fields rather
    // than providing a BaseFragment. Only this request passes the extra false and true arguments.
    supertype = (Binding<BaseFragment>) linker.requestBinding("members/com.alvavia.unifivideo.fragment.BaseFragment", SetupDeviceProvisioningFragment.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to gather all dependencies of the given {@code Binding}.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mCameraService);
    injectMembersBindings.add(mNvrService);
    injectMembersBindings.add(mNetworkManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public SetupDeviceProvisioningFragment get() {
    SetupDeviceProvisioningFragment result = new SetupDeviceProvisioningFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SetupDeviceProvisioningFragment object) {
    object.mCameraService = mCameraService.get();
    object.mNvrService = mNvrService.get();
    object.mNetworkManager = mNetworkManager.get();
    // Runs after this class's three fields are set and delegates to BaseFragment's members
    // binding, so fields declared in the superclass are filled as well.
    supertype.injectMembers(object);
  }

}
