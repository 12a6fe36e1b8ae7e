/*
 * Lets Dagger build and fill UpdateRecordingResponseHandler instances. attach resolves the UI bus,
 * database helper and parent-class bindings through the Linker, getDependencies reports them for
 * linking, and get and injectMembers read them to fill a new or existing handler. attach must run
 * first, or the binding fields are still null when get or injectMembers reads them.
 */
package com.alvavia.unifivideo.util.nvr;

import com.alvavia.unifivideo.db.UniFiDatabaseHelper;
import com.alvavia.unifivideo.otto.UIBus;
import com.alvavia.unifivideo.util.JsonResponseHandler;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for injecting {@link UpdateRecordingResponseHandler}
 */
public final class UpdateRecordingResponseHandler$$InjectAdapter extends Binding<UpdateRecordingResponseHandler> {

    private Binding<UIBus> mUIBus;
    private Binding<UniFiDatabaseHelper> mDbHelper;
    private Binding<JsonResponseHandler> supertype;

    public UpdateRecordingResponseHandler$$InjectAdapter() {
        // false makes the binding non-singleton, so every get call returns a new handler.
        super("com.alvavia.unifivideo.util.nvr.UpdateRecordingResponseHandler", "members/com.alvavia.unifivideo.util.nvr.UpdateRecordingResponseHandler", false, UpdateRecordingResponseHandler.class);
    }

    @Override
    public void attach(Linker linker) {
        mUIBus = (Binding<UIBus>) linker.requestBinding("com.alvavia.unifivideo.otto.UIBus", UpdateRecordingResponseHandler.class, getClass().getClassLoader());
        mDbHelper = (Binding<UniFiDatabaseHelper>) linker.requestBinding("com.alvavia.unifivideo.db.UniFiDatabaseHelper", UpdateRecordingResponseHandler.class, getClass().getClassLoader());
        // Requests only the JsonResponseHandler parent's field injection; false allows that parent
        // to have no injected fields.
        supertype = (Binding<JsonResponseHandler>) linker.requestBinding("members/com.alvavia.unifivideo.util.JsonResponseHandler", UpdateRecordingResponseHandler.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Only the members set is filled, since the handler needs no constructor arguments.
        injectMembersBindings.add(mUIBus);
        injectMembersBindings.add(mDbHelper);
        injectMembersBindings.add(supertype);
    }

    @Override
    public UpdateRecordingResponseHandler get() {
        UpdateRecordingResponseHandler result = new UpdateRecordingResponseHandler();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(UpdateRecordingResponseHandler object) {
        object.mUIBus = mUIBus.get();
        object.mDbHelper = mDbHelper.get();
        // Runs after the two own fields are set, so the parent's injected fields are filled last.
        supertype.injectMembers(object);
    }

}
