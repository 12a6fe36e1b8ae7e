/*
 * Injects the database helper and UI bus into RetrieveRecordingsResponseHandler objects, then
 * delegates to the JsonResponseHandler members binding for inherited fields. The linker must call
 * attach before get or injectMembers, which read the bindings it resolved.
 */
package com.alvavia.unifivideo.util.nvr;

import com.alvavia.unifivideo.db.UniFiDatabaseHelper;
import com.alvavia.unifivideo.otto.UIBus;
import com.alvavia.unifivideo.util.JsonResponseHandler;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class RetrieveRecordingsResponseHandler$$InjectAdapter extends Binding<RetrieveRecordingsResponseHandler> {
  private Binding<UniFiDatabaseHelper> mDbHelper;
  private Binding<UIBus> mUIBus;
  private Binding<JsonResponseHandler> supertype;

  public RetrieveRecordingsResponseHandler$$InjectAdapter() {
    // Passing false keeps the binding unscoped, so get builds a new handler each time it is
    // called.
    super("com.alvavia.unifivideo.util.nvr.RetrieveRecordingsResponseHandler", "members/com.alvavia.unifivideo.util.nvr.RetrieveRecordingsResponseHandler", false, RetrieveRecordingsResponseHandler.class);
  }
  @Override
  public void attach(Linker linker) {
    mDbHelper = (Binding<UniFiDatabaseHelper>)linker.requestBinding("com.alvavia.unifivideo.db.UniFiDatabaseHelper", RetrieveRecordingsResponseHandler.class, getClass().getClassLoader());
    mUIBus = (Binding<UIBus>)linker.requestBinding("com.alvavia.unifivideo.otto.UIBus", RetrieveRecordingsResponseHandler.class, getClass().getClassLoader());
    // The members/ key refers to injection into an existing JsonResponseHandler object, not to
    // providing a new one.
    supertype = (Binding<JsonResponseHandler>)linker.requestBinding("members/com.alvavia.unifivideo.util.JsonResponseHandler", RetrieveRecordingsResponseHandler.class, getClass().getClassLoader(), false, true);
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only members dependencies are declared, because the handler is built with a no-argument
    // constructor.
    injectMembersBindings.add(mDbHelper);
    injectMembersBindings.add(mUIBus);
    injectMembersBindings.add(supertype);
  }
  @Override
  public RetrieveRecordingsResponseHandler get() {
    RetrieveRecordingsResponseHandler result = new RetrieveRecordingsResponseHandler();
    injectMembers(result);
    return result;
  }
  @Override
  public void injectMembers(RetrieveRecordingsResponseHandler object) {
    // Subclass fields are assigned first, then the superclass binding fills the inherited ones on
    // the same object.
    object.mDbHelper = mDbHelper.get();
    object.mUIBus = mUIBus.get();
    supertype.injectMembers(object);
  }
}
