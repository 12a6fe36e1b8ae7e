/*
 * Dagger 1 binding that fills the presenter's injected UIBus field and never constructs the
 * presenter itself. attach resolves the UIBus binding through the linker, getDependencies reports
 * it as a member-injection dependency, and injectMembers copies the bus into the presenter. attach
 * must run before injectMembers, or mUIBus is still null.
 */
package com.alvavia.unifivideo.fragment.setupDevice.btle;

import com.alvavia.unifivideo.otto.UIBus;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class SetupBtleDevicePresenter$$InjectAdapter extends Binding<SetupBtleDevicePresenter> {
    private Binding<UIBus> mUIBus;

    public SetupBtleDevicePresenter$$InjectAdapter() {
        super(null, "members/com.alvavia.unifivideo.fragment.setupDevice.btle.SetupBtleDevicePresenter", false, SetupBtleDevicePresenter.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        mUIBus = (Binding<UIBus>) linker.requestBinding("com.alvavia.unifivideo.otto.UIBus", SetupBtleDevicePresenter.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(mUIBus);
    }

    @Override
    public void injectMembers(SetupBtleDevicePresenter object) {
        object.mUIBus = mUIBus.get();
    }
}
