/*
 * Dagger binding that builds SetupDeviceConfigureNetworkFragment with its no-argument constructor,
 * fills its NetworkManager field and then passes the object to the BaseFragment members binding.
 * The linker must call attach before get or injectMembers, because both of those read the bindings
 * that attach resolves.
 */
package com.alvavia.unifivideo.fragment.setupDevice;

import com.alvavia.unifivideo.fragment.BaseFragment;
import com.alvavia.unifivideo.util.NetworkManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<SetupDeviceConfigureNetworkFragment>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the constructor (default constructor)</li>
 * <li>Injecting fields marked {@code @Inject}.</li>
 * <li>Traversing the superclass.</li>
 * </ul>
 */
public final class SetupDeviceConfigureNetworkFragment$$InjectAdapter extends Binding<SetupDeviceConfigureNetworkFragment> {
    private Binding<NetworkManager> networkManager;
    private Binding<BaseFragment> supertype;

    public SetupDeviceConfigureNetworkFragment$$InjectAdapter() {
        // The first key is the type this binding provides and the second is its members-injection
        // key. false marks the binding as not a singleton, so each get returns a new fragment.
        super("com.alvavia.unifivideo.fragment.setupDevice.SetupDeviceConfigureNetworkFragment", "members/com.alvavia.unifivideo.fragment.setupDevice.SetupDeviceConfigureNetworkFragment", false, SetupDeviceConfigureNetworkFragment.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        networkManager = (Binding<NetworkManager>) linker.requestBinding("com.alvavia.unifivideo.util.NetworkManager", SetupDeviceConfigureNetworkFragment.class, getClass().getClassLoader());
        // The trailing flags ask for BaseFragment's members binding without requiring it to
        // declare injectable fields of its own.
        supertype = (Binding<BaseFragment>) linker.requestBinding("members/com.alvavia.unifivideo.fragment.BaseFragment", SetupDeviceConfigureNetworkFragment.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Both go in the members set and none in the get set, because the constructor takes no
        // injected arguments.
        injectMembersBindings.add(networkManager);
        injectMembersBindings.add(supertype);
    }

    @Override
    public SetupDeviceConfigureNetworkFragment get() {
        SetupDeviceConfigureNetworkFragment result = new SetupDeviceConfigureNetworkFragment();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(SetupDeviceConfigureNetworkFragment object) {
        object.networkManager = networkManager.get();
        // The superclass fields are filled after this class's own field.
        supertype.injectMembers(object);
    }
}
