package com.alvavia.unifivideo.player.exoplayer;

import com.alvavia.unifivideo.otto.UIBus;
import com.alvavia.unifivideo.player.UnifiPlayer;
import com.alvavia.unifivideo.util.Session;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Members-injection binding for {@link UnifiExoPlayer}.
 */
public final class UnifiExoPlayer$$InjectAdapter extends Binding<UnifiExoPlayer> {
    private Binding<UIBus> mUIBus;
    private Binding<Session> mSession;
    private Binding<UnifiPlayer> supertype;

    public UnifiExoPlayer$$InjectAdapter() {
        super(null, "members/com.alvavia.unifivideo.player.exoplayer.UnifiExoPlayer", false,
                UnifiExoPlayer.class);
    }

    /**
     * Requests the bindings for the injected fields and the supertype.
     *
     * @param linker used to create and retrieve Bindings.
     */
    @Override
    public void attach(Linker linker) {
        mUIBus = (Binding<UIBus>) linker.requestBinding("com.alvavia.unifivideo.otto.UIBus", UnifiExoPlayer.class,
                getClass().getClassLoader());
        mSession = (Binding<Session>) linker.requestBinding("com.alvavia.unifivideo.util.Session", UnifiExoPlayer.class,
                getClass().getClassLoader());
        supertype = (Binding<UnifiPlayer>) linker.requestBinding("members/com.alvavia.unifivideo.player.UnifiPlayer",
                UnifiExoPlayer.class, getClass().getClassLoader(), false, true);
    }

    /**
     * Adds the bindings used for members injection.
     *
     * @param getBindings bindings needed by the constructor (none here).
     * @param injectMembersBindings a set to add all bindings that perform members injection.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(mUIBus);
        injectMembersBindings.add(mSession);
        injectMembersBindings.add(supertype);
    }

    /**
     * Injects this object's annotated fields, then the supertype's members.
     *
     * @param object the object whose members will be injected.
     */
    @Override
    public void injectMembers(UnifiExoPlayer object) {
        object.mUIBus = mUIBus.get();
        object.mSession = mSession.get();
        supertype.injectMembers(object);
    }
}
