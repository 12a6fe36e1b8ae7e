package com.alvavia.unifivideo.util;

import android.content.Context;

import com.alvavia.unifivideo.net.service.DeviceService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<NotificationManager>} implementation which satisfies
 * Dagger's internal requirements.
 */
public final class NotificationManager$$InjectAdapter extends Binding<NotificationManager> {
    private Binding<Context> context;
    private Binding<DeviceService> deviceService;
    private Binding<Session> session;

    /**
     * Creates a binding for {@link NotificationManager}.
     */
    public NotificationManager$$InjectAdapter() {
        // The key strings must match the class's full name. With singleton false, each get()
        // builds a new NotificationManager.
        super("com.alvavia.unifivideo.util.NotificationManager", "members/com.alvavia.unifivideo.util.NotificationManager", false, NotificationManager.class);
    }

    /**
     * Links to the dependent bindings to satisfy the {@code @Inject}-annotated
     * constructor.
     *
     * @param linker The linker the dependent bindings are requested from.
     */
    @Override
    public void attach(Linker linker) {
        // Keys are full type names and must match bindings in the graph; NotificationManager is
        // named as the requester.
        context = (Binding<Context>) linker.requestBinding("android.content.Context", NotificationManager.class, getClass().getClassLoader());
        deviceService = (Binding<DeviceService>) linker.requestBinding("com.alvavia.unifivideo.net.service.DeviceService", NotificationManager.class, getClass().getClassLoader());
        session = (Binding<Session>) linker.requestBinding("com.alvavia.unifivideo.util.Session", NotificationManager.class, getClass().getClassLoader());
    }

    /**
     * Adds this binding's dependencies to the injectables.
     *
     * @param injectables The constructor's injectable dependencies.
     * @param dependencies The class' member dependencies.
     */
    @Override
    public void getDependencies(Set<Binding<?>> injectables, Set<Binding<?>> dependencies) {
        injectables.add(context);
        injectables.add(deviceService);
        injectables.add(session);
    }

    /**
     * Provides the injectable instance.
     *
     * @return The injectable instance.
     */
    @Override
    public NotificationManager get() {
        // Needs attach() to have run first, or the bindings are null.
        return new NotificationManager(context.get(), deviceService.get(), session.get());
    }
}
