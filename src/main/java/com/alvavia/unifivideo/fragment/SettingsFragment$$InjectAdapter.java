package com.alvavia.unifivideo.fragment;

import com.alvavia.unifivideo.net.UBNTWebRTCConnectionFactory;
import com.alvavia.unifivideo.net.service.NVRService;
import com.alvavia.unifivideo.util.NotificationManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Injects members for {@link SettingsFragment}
 *
 * Takes all of the @Inject members from the class
 */
public final class SettingsFragment$$InjectAdapter extends Binding<SettingsFragment> {

    // Binding for NotificationManager
    private Binding<NotificationManager> mNotificationManager;
    // Binding for NVRService
    private Binding<NVRService> mNvrService;
    // Binding for UBNTWebRTCConnectionFactory
    private Binding<UBNTWebRTCConnectionFactory> mWebRTCConnectionFactory;
    // Binding for BaseFragment (the supertype of this in Java)
    private Binding<BaseFragment> supertype;

    /**
     * Constructs a new instance and populates the {@code key} and
     * {@code members} fields for use with {@link Linker#requestBinding}
     */
    public SettingsFragment$$InjectAdapter() {
        // Binding key, members-injection key, a not-singleton flag and the injected class. Field
        // injection is looked up under the "members/" key.
        super("com.alvavia.unifivideo.fragment.SettingsFragment", "members/com.alvavia.unifivideo.fragment.SettingsFragment", false, SettingsFragment.class);
    }

    /**
     * Requests the bindings this class depends on.
     *
     * This method is called by Dagger for you - there's no need to call
     * it yourself.
     */
    @Override
    public void attach(final Linker linker) {
        // Each dependency is looked up by its fully qualified type name, which must match the key
        // its provider is registered under.
        mNotificationManager = (Binding<NotificationManager>) linker.requestBinding("com.alvavia.unifivideo.util.NotificationManager", SettingsFragment.class, getClass().getClassLoader());
        mNvrService = (Binding<NVRService>) linker.requestBinding("com.alvavia.unifivideo.net.service.NVRService", SettingsFragment.class, getClass().getClassLoader());
        mWebRTCConnectionFactory = (Binding<UBNTWebRTCConnectionFactory>) linker.requestBinding("com.alvavia.unifivideo.net.UBNTWebRTCConnectionFactory", SettingsFragment.class, getClass().getClassLoader());
        // The superclass is requested as a members binding so BaseFragment's own @Inject fields
        // are filled too. The two booleans mark that it may have no injections and may come from a
        // library module.
        supertype = (Binding<BaseFragment>) linker.requestBinding("members/com.alvavia.unifivideo.fragment.BaseFragment", SettingsFragment.class, getClass().getClassLoader(), false, true);
    }

    /**
     * Add our dependencies to the Set if they are not already there.
     *
     * This method is called by Dagger for you - there's no need to call
     * it yourself.
     *
     * @param getBindings
     *      Set of bindings to inject.
     * @param injectMembersBindings
     *      Set of members injection bindings.
     */
    @Override
    public void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings) {
        // All dependencies are field injections and there are no constructor parameters, so only
        // injectMembersBindings is filled.
        injectMembersBindings.add(mNotificationManager);
        injectMembersBindings.add(mNvrService);
        injectMembersBindings.add(mWebRTCConnectionFactory);
        injectMembersBindings.add(supertype);
    }

    /**
     * Creates a new instance and injects its members.
     */
    @Override
    public SettingsFragment get() {
        final SettingsFragment result = new SettingsFragment();
        injectMembers(result);
        return result;
    }

    /**
     * Injects the {@code @Inject}-annotated fields of {@code fragment}.
     */
    @Override
    public void injectMembers(final SettingsFragment fragment) {
        // This class's fields are set first, then the superclass fields through the supertype
        // binding.
        fragment.mNotificationManager = mNotificationManager.get();
        fragment.mNvrService = mNvrService.get();
        fragment.mWebRTCConnectionFactory = mWebRTCConnectionFactory.get();
        supertype.injectMembers(fragment);
    }
}
