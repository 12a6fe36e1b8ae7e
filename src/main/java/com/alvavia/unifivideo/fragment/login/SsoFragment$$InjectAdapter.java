/*
 * Provides Dagger members injection for SsoFragment. attach asks the linker for one binding per
 * injected field, using the same keys the fragment's @Inject fields declare, plus a members
 * binding for BaseFragment. getDependencies reports all of them so the graph can check they
 * resolve before use. get builds a fragment with its no-argument constructor and runs
 * injectMembers. injectMembers copies each binding's current value into the matching field and
 * then lets the superclass binding fill BaseFragment's own fields. attach must run before get or
 * injectMembers, because every binding field is null until then.
 */
package com.alvavia.unifivideo.fragment.login;

import com.alvavia.ssolib.SsoApi;
import com.alvavia.ssolib.net.UbiquitiCookieStore;
import com.alvavia.unifivideo.UnifiVideoApplication;
import com.alvavia.unifivideo.fragment.BaseFragment;
import com.alvavia.unifivideo.net.UBNTWebRTCConnectionFactory;
import com.alvavia.unifivideo.net.service.DeviceService;
import com.alvavia.unifivideo.util.NotificationManager;
import com.alvavia.unifivideo.util.nvr.NVRManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A Dagger adapter for {@link SsoFragment}.
 */
public final class SsoFragment$$InjectAdapter extends Binding<SsoFragment> {
    /**
     * Each field holds the binding for the SsoFragment field of the same name and stays null until
     * attach assigns it.
     */
    private Binding<SsoApi> mSsoApi;
    private Binding<UbiquitiCookieStore> mCookieStore;
    private Binding<Boolean> mIsProduction;
    private Binding<UnifiVideoApplication> mAPP;
    private Binding<DeviceService> mDeviceService;
    private Binding<UBNTWebRTCConnectionFactory> mWebRtcConnectionFactory;
    private Binding<NVRManager> mNvrManager;
    private Binding<NotificationManager> mNotificationManager;
    /**
     * Injects the fields that BaseFragment declares, so injection continues up the class
     * hierarchy.
     */
    private Binding<BaseFragment> supertype;

    public SsoFragment$$InjectAdapter() {
        // The first key is used when the fragment itself is provided and the second for
        // members-only injection; false marks the binding as not a singleton, so each get builds a
        // new fragment.
        super("com.alvavia.unifivideo.fragment.login.SsoFragment", "members/com.alvavia.unifivideo.fragment.login.SsoFragment", false, SsoFragment.class);
    }

    @Override public void attach(Linker linker) {
        mSsoApi = (Binding<SsoApi>) linker.requestBinding("com.alvavia.ssolib.SsoApi", SsoFragment.class, getClass().getClassLoader());
        mCookieStore = (Binding<UbiquitiCookieStore>) linker.requestBinding("com.alvavia.ssolib.net.UbiquitiCookieStore", SsoFragment.class, getClass().getClassLoader());
        // The key includes the @Named qualifier, so it matches only the boolean field annotated
        // IS_WEB_PRODUCTION and not a plain Boolean binding.
        mIsProduction = (Binding<Boolean>) linker.requestBinding("@javax.inject.Named(value=IS_WEB_PRODUCTION)/java.lang.Boolean", SsoFragment.class, getClass().getClassLoader());
        mAPP = (Binding<UnifiVideoApplication>) linker.requestBinding("com.alvavia.unifivideo.UnifiVideoApplication", SsoFragment.class, getClass().getClassLoader());
        mDeviceService = (Binding<DeviceService>) linker.requestBinding("com.alvavia.unifivideo.net.service.DeviceService", SsoFragment.class, getClass().getClassLoader());
        mWebRtcConnectionFactory = (Binding<UBNTWebRTCConnectionFactory>) linker.requestBinding("com.alvavia.unifivideo.net.UBNTWebRTCConnectionFactory", SsoFragment.class, getClass().getClassLoader());
        mNvrManager = (Binding<NVRManager>) linker.requestBinding("com.alvavia.unifivideo.util.nvr.NVRManager", SsoFragment.class, getClass().getClassLoader());
        mNotificationManager = (Binding<NotificationManager>) linker.requestBinding("com.alvavia.unifivideo.util.NotificationManager", SsoFragment.class, getClass().getClassLoader());
        // Passing false for the first flag lets BaseFragment have no injected fields of its own
        // without failing the request.
        supertype = (Binding<BaseFragment>) linker.requestBinding("members/com.alvavia.unifivideo.fragment.BaseFragment", SsoFragment.class, getClass().getClassLoader(), false, true);
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All nine go into the members set and none into the get set, because the fragment's
        // constructor takes no injected arguments.
        injectMembersBindings.add(mSsoApi);
        injectMembersBindings.add(mCookieStore);
        injectMembersBindings.add(mIsProduction);
        injectMembersBindings.add(mAPP);
        injectMembersBindings.add(mDeviceService);
        injectMembersBindings.add(mWebRtcConnectionFactory);
        injectMembersBindings.add(mNvrManager);
        injectMembersBindings.add(mNotificationManager);
        injectMembersBindings.add(supertype);
    }

    @Override public SsoFragment get() {
        SsoFragment result = new SsoFragment();
        injectMembers(result);
        return result;
    }

    @Override public void injectMembers(SsoFragment object) {
        object.mSsoApi = mSsoApi.get();
        object.mCookieStore = mCookieStore.get();
        object.mIsProduction = mIsProduction.get();
        object.mAPP = mAPP.get();
        object.mDeviceService = mDeviceService.get();
        object.mWebRtcConnectionFactory = mWebRtcConnectionFactory.get();
        object.mNvrManager = mNvrManager.get();
        object.mNotificationManager = mNotificationManager.get();
        // Superclass fields are filled after the subclass fields.
        supertype.injectMembers(object);
    }

}
