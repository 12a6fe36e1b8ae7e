/*
 * Builds BaseActivity objects and fills their four injected fields, Session, UIBus, Tracker and
 * the WebRTC connection factory. attach asks the Linker for each dependency's binding by its key
 * string, getDependencies reports those bindings to the graph, and injectMembers copies each
 * binding's value into the matching field. attach must run before get or injectMembers, since the
 * binding fields stay null until then.
 */
package com.alvavia.unifivideo.activity;

import com.google.android.gms.analytics.Tracker;
import com.alvavia.unifivideo.net.UBNTWebRTCConnectionFactory;
import com.alvavia.unifivideo.otto.UIBus;
import com.alvavia.unifivideo.util.Session;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class BaseActivity$$InjectAdapter extends Binding<BaseActivity> {
    private Binding<Session> mSession;
    private Binding<UIBus> mUIBus;
    private Binding<Tracker> mTracker;
    private Binding<UBNTWebRTCConnectionFactory> mWebRTCConnectionFactory;

    public BaseActivity$$InjectAdapter() {
        // The false flag marks this binding as not a singleton, so each get() call builds a new
        // activity.
        super("com.alvavia.unifivideo.activity.BaseActivity", "members/com.alvavia.unifivideo.activity.BaseActivity", false,
                BaseActivity.class);
    }

    @Override
    public void attach(Linker linker) {
        mSession = (Binding<Session>) linker.requestBinding("com.alvavia.unifivideo.util.Session", BaseActivity.class,
                getClass().getClassLoader());
        mUIBus = (Binding<UIBus>) linker.requestBinding("com.alvavia.unifivideo.otto.UIBus", BaseActivity.class,
                getClass().getClassLoader());
        mTracker = (Binding<Tracker>) linker.requestBinding("com.google.android.gms.analytics.Tracker", BaseActivity.class,
                getClass().getClassLoader());
        mWebRTCConnectionFactory = (Binding<UBNTWebRTCConnectionFactory>) linker.requestBinding("com.alvavia.unifivideo.net.UBNTWebRTCConnectionFactory",
                BaseActivity.class,
                getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All four go in the members-injection set because they fill fields, not constructor
        // arguments.
        injectMembersBindings.add(mSession);
        injectMembersBindings.add(mUIBus);
        injectMembersBindings.add(mTracker);
        injectMembersBindings.add(mWebRTCConnectionFactory);
    }

    @Override
    public BaseActivity get() {
        BaseActivity result = new BaseActivity();
        // Fields are set only after the no-argument constructor returns, so the constructor never
        // sees them.
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(BaseActivity object) {
        object.mSession = mSession.get();
        object.mUIBus = mUIBus.get();
        object.mTracker = mTracker.get();
        object.mWebRTCConnectionFactory = mWebRTCConnectionFactory.get();
    }
}
