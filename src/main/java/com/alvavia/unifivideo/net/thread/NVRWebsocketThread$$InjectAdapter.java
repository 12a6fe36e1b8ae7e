/*
 * Dagger 1 members-injection binding for NVRWebsocketThread, shaped like the video thread's
 * adapter but with one more dependency. attach resolves Session, SSLContext and
 * NvrUpdateResponseHandler by their fully qualified key strings. getDependencies hands all three
 * to the linker, and injectMembers assigns their values to the thread's package-visible fields.
 */
package com.alvavia.unifivideo.net.thread;

import com.alvavia.unifivideo.util.Session;
import com.alvavia.unifivideo.util.nvr.NvrUpdateResponseHandler;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.net.ssl.SSLContext;

/**
 * Dagger member injector for NVRWebsocketThread.
 */
public final class NVRWebsocketThread$$InjectAdapter extends Binding<NVRWebsocketThread> {
    private Binding<NvrUpdateResponseHandler> mNvrUpdateResponseHandler;
    private Binding<Session> mSession;
    private Binding<SSLContext> mSslContext;

    public NVRWebsocketThread$$InjectAdapter() {
        // A members-only key with no provide key means the binding fills fields of an instance
        // built elsewhere, here by the thread's own constructor through inject(this).
        super(null, "members/com.alvavia.unifivideo.net.thread.NVRWebsocketThread", false, NVRWebsocketThread.class);
    }

    @Override
    public void attach(Linker linker) {
        mSession = (Binding<Session>) linker.requestBinding("com.alvavia.unifivideo.util.Session", NVRWebsocketThread.class,
                getClass().getClassLoader());
        mSslContext = (Binding<SSLContext>) linker.requestBinding("javax.net.ssl.SSLContext", NVRWebsocketThread.class,
                getClass().getClassLoader());
        mNvrUpdateResponseHandler = (Binding<NvrUpdateResponseHandler>) linker.requestBinding("com.alvavia.unifivideo.util.nvr.NvrUpdateResponseHandler", NVRWebsocketThread.class,
                getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(mSession);
        injectMembersBindings.add(mSslContext);
        injectMembersBindings.add(mNvrUpdateResponseHandler);
    }

    @Override
    public void injectMembers(NVRWebsocketThread object) {
        object.mSession = mSession.get();
        object.mSslContext = mSslContext.get();
        // These fields are assigned directly, so they must stay non-private and in this package.
        object.mNvrUpdateResponseHandler = mNvrUpdateResponseHandler.get();
    }
}
