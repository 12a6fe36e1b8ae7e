/*
 * Supplies SetupDeviceSelectCameraFragment instances to Dagger's object graph. attach resolves a
 * CameraService binding and BaseFragment's members binding, and getDependencies reports both as
 * member-injection dependencies. get builds a fragment with the no-argument constructor, then
 * fills it through injectMembers. attach must run before get or injectMembers, since both bindings
 * are null until then.
 */
package com.alvavia.unifivideo.fragment.setupDevice;

import com.alvavia.unifivideo.fragment.BaseFragment;
import com.alvavia.unifivideo.net.service.CameraService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger binding that injects the members of
 * SetupDeviceSelectCameraFragment.
 */
public final class SetupDeviceSelectCameraFragment$$InjectAdapter extends Binding<SetupDeviceSelectCameraFragment> {
    private Binding<com.alvavia.unifivideo.net.service.CameraService> mCameraService;
    private Binding<com.alvavia.unifivideo.fragment.BaseFragment> supertype;

    public SetupDeviceSelectCameraFragment$$InjectAdapter() {
        super("com.alvavia.unifivideo.fragment.setupDevice.SetupDeviceSelectCameraFragment", "members/com.alvavia.unifivideo.fragment.setupDevice.SetupDeviceSelectCameraFragment", false, SetupDeviceSelectCameraFragment.class);
    }

    @Override
    public void attach(Linker linker) {
        mCameraService = (Binding<CameraService>) linker.requestBinding("com.alvavia.unifivideo.net.service.CameraService", SetupDeviceSelectCameraFragment.class, getClass().getClassLoader());
        // Uses the members key, so this binding fills only the fields BaseFragment declares rather
        // than constructing a BaseFragment.
        supertype = (Binding<BaseFragment>) linker.requestBinding("members/com.alvavia.unifivideo.fragment.BaseFragment", SetupDeviceSelectCameraFragment.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(mCameraService);
        injectMembersBindings.add(supertype);
    }

    @Override
    public SetupDeviceSelectCameraFragment get() {
        // Each call creates a new fragment; nothing is cached here.
        SetupDeviceSelectCameraFragment result = new SetupDeviceSelectCameraFragment();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(SetupDeviceSelectCameraFragment object) {
        object.mCameraService = mCameraService.get();
        // The fragment's own field is set first, then the supertype binding fills the inherited
        // fields on the same object.
        supertype.injectMembers(object);
    }
}
