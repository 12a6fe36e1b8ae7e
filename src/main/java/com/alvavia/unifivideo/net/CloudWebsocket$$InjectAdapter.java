package com.alvavia.unifivideo.net;

import com.alvavia.unifivideo.util.Session;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger member injector for CloudWebsocket. Written out because Dagger's reflective binding
 * would key the @Named field by the running JVM's annotation text, which differs from the module's
 * key on Java 9 and later.
 */
public final class CloudWebsocket$$InjectAdapter extends Binding<CloudWebsocket> {
    private Binding<Session> mSession;
    private Binding<String> mDevicesEndpoint;

    public CloudWebsocket$$InjectAdapter() {
        super(null, "members/com.alvavia.unifivideo.net.CloudWebsocket", false, CloudWebsocket.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        mSession = (Binding<Session>) linker.requestBinding("com.alvavia.unifivideo.util.Session", CloudWebsocket.class,
                getClass().getClassLoader());
        mDevicesEndpoint = (Binding<String>) linker.requestBinding("@javax.inject.Named(value=DEVICE_SERVICE_URL)/java.lang.String", CloudWebsocket.class,
                getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(mSession);
        injectMembersBindings.add(mDevicesEndpoint);
    }

    @Override
    public void injectMembers(CloudWebsocket object) {
        object.mSession = mSession.get();
        object.mDevicesEndpoint = mDevicesEndpoint.get();
    }
}
