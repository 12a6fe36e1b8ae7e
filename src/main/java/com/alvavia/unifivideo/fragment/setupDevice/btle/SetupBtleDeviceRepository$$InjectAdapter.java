/*
 * Dagger binding that builds SetupBtleDeviceRepository and fills its two injected fields. attach
 * asks the Linker for the NVRManager and UniFiDatabaseHelper bindings, getDependencies reports
 * both as members-injection dependencies, and get constructs the object and passes it to
 * injectMembers, which copies each binding's get() result into the matching field. attach must run
 * before get or injectMembers, because both binding fields stay null until then.
 */
package com.alvavia.unifivideo.fragment.setupDevice.btle;

import com.alvavia.unifivideo.db.UniFiDatabaseHelper;
import com.alvavia.unifivideo.util.nvr.NVRManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class SetupBtleDeviceRepository$$InjectAdapter extends Binding<SetupBtleDeviceRepository> {
  private Binding<NVRManager> mNVRManager;
  private Binding<UniFiDatabaseHelper> mDbHelper;

  public SetupBtleDeviceRepository$$InjectAdapter() {
    // Passes a provide key and a members key naming the repository; false marks the binding as not
    // a singleton, so each get() builds a new instance.
    super("com.alvavia.unifivideo.fragment.setupDevice.btle.SetupBtleDeviceRepository", "members/com.alvavia.unifivideo.fragment.setupDevice.btle.SetupBtleDeviceRepository", false, SetupBtleDeviceRepository.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    mNVRManager = (Binding<NVRManager>) linker.requestBinding("com.alvavia.unifivideo.util.nvr.NVRManager", SetupBtleDeviceRepository.class, getClass().getClassLoader());
    mDbHelper = (Binding<UniFiDatabaseHelper>) linker.requestBinding("com.alvavia.unifivideo.db.UniFiDatabaseHelper", SetupBtleDeviceRepository.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both go into the members set because the repository receives them through field injection
    // rather than through its constructor.
    injectMembersBindings.add(mNVRManager);
    injectMembersBindings.add(mDbHelper);
  }

  @Override
  public SetupBtleDeviceRepository get() {
    SetupBtleDeviceRepository result = new SetupBtleDeviceRepository();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SetupBtleDeviceRepository object) {
    object.mNVRManager = mNVRManager.get();
    object.mDbHelper = mDbHelper.get();
  }
}
