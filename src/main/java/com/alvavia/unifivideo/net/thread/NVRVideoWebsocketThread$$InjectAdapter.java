/*
 * Dagger 1 members-injection binding for NVRVideoWebsocketThread. attach looks up the Session and
 * SSLContext bindings by fully qualified key strings, and getDependencies reports them so the
 * linker resolves them. injectMembers then copies their values into the target's package-visible
 * fields. The keys must match the bound types' names exactly, because a mismatch only surfaces at
 * runtime.
 */
package com.alvavia.unifivideo.net.thread;

import com.alvavia.unifivideo.util.Session;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.net.ssl.SSLContext;

/**
 * Dagger member injector for NVRVideoWebsocketThread.
 */
public final class NVRVideoWebsocketThread$$InjectAdapter extends Binding<NVRVideoWebsocketThread> {
    private Binding<Session> mSession;
    private Binding<SSLContext> mSslContext;

    public NVRVideoWebsocketThread$$InjectAdapter() {
        // A null provide key plus the members/ key means this binding only fills fields of an
        // existing instance and never constructs one; false marks it as not a singleton.
        super(null, "members/com.alvavia.unifivideo.net.thread.NVRVideoWebsocketThread", false, NVRVideoWebsocketThread.class);
    }

    @Override
    public void attach(Linker linker) {
        mSession = (Binding<Session>) linker.requestBinding("com.alvavia.unifivideo.util.Session", NVRVideoWebsocketThread.class,
                getClass().getClassLoader());
        mSslContext = (Binding<SSLContext>) linker.requestBinding("javax.net.ssl.SSLContext", NVRVideoWebsocketThread.class,
                getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(mSession);
        injectMembersBindings.add(mSslContext);
    }

    @Override
    public void injectMembers(NVRVideoWebsocketThread object) {
        object.mSession = mSession.get();
        object.mSslContext = mSslContext.get();
    }
}
