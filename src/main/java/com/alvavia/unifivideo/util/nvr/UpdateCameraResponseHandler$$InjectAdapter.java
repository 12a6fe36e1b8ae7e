/*
 * Lets Dagger build and fill UpdateCameraResponseHandler instances. attach looks up the three
 * bindings through the Linker, getDependencies reports them so the graph can link them, and get or
 * injectMembers then reads them. attach must run before get or injectMembers; until then the
 * binding fields are null.
 */
package com.alvavia.unifivideo.util.nvr;

import com.alvavia.unifivideo.db.UniFiDatabaseHelper;
import com.alvavia.unifivideo.otto.UIBus;
import com.alvavia.unifivideo.util.JsonResponseHandler;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for injecting {@link UpdateCameraResponseHandler}
 */
public final class UpdateCameraResponseHandler$$InjectAdapter extends Binding<UpdateCameraResponseHandler> {

    private Binding<UIBus> mUIBus;
    private Binding<UniFiDatabaseHelper> mDbHelper;
    private Binding<JsonResponseHandler> supertype;

    public UpdateCameraResponseHandler$$InjectAdapter() {
        // Registers both the plain key and the members/ key; false marks the binding as not a
        // singleton, so each get call builds a new handler.
        super("com.alvavia.unifivideo.util.nvr.UpdateCameraResponseHandler", "members/com.alvavia.unifivideo.util.nvr.UpdateCameraResponseHandler", false, UpdateCameraResponseHandler.class);
    }

    @Override
    public void attach(Linker linker) {
        mUIBus = (Binding<UIBus>) linker.requestBinding("com.alvavia.unifivideo.otto.UIBus", UpdateCameraResponseHandler.class, getClass().getClassLoader());
        mDbHelper = (Binding<UniFiDatabaseHelper>) linker.requestBinding("com.alvavia.unifivideo.db.UniFiDatabaseHelper", UpdateCameraResponseHandler.class, getClass().getClassLoader());
        // The members/ key asks only for field injection into the JsonResponseHandler parent; the
        // false flag lets that parent have no injected fields of its own.
        supertype = (Binding<JsonResponseHandler>) linker.requestBinding("members/com.alvavia.unifivideo.util.JsonResponseHandler", UpdateCameraResponseHandler.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All three go into the members set and none into getBindings, because the handler is
        // built with a no-argument constructor and only its fields are injected.
        injectMembersBindings.add(mUIBus);
        injectMembersBindings.add(mDbHelper);
        injectMembersBindings.add(supertype);
    }

    @Override
    public UpdateCameraResponseHandler get() {
        UpdateCameraResponseHandler result = new UpdateCameraResponseHandler();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(UpdateCameraResponseHandler object) {
        object.mUIBus = mUIBus.get();
        object.mDbHelper = mDbHelper.get();
        // The parent's fields are filled after this class's own two fields.
        supertype.injectMembers(object);
    }

}
