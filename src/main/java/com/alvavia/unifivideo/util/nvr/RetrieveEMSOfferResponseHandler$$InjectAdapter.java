/*
 * Creates RetrieveEMSOfferResponseHandler objects and injects their peer connection observer. It
 * then hands the same object to the JsonResponseHandler members binding so superclass fields are
 * filled too. attach has to run first because get and injectMembers use the bindings it stores.
 */
package com.alvavia.unifivideo.util.nvr;

import com.alvavia.unifivideo.net.observer.UBNTPeerConnectionObserver;
import com.alvavia.unifivideo.util.JsonResponseHandler;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class RetrieveEMSOfferResponseHandler$$InjectAdapter extends Binding<RetrieveEMSOfferResponseHandler> {
  private Binding<UBNTPeerConnectionObserver> mEmsObserver;
  private Binding<JsonResponseHandler> supertype;

  public RetrieveEMSOfferResponseHandler$$InjectAdapter() {
    // Unscoped (false), so every get returns a fresh handler with its own SDP observer.
    super("com.alvavia.unifivideo.util.nvr.RetrieveEMSOfferResponseHandler", "members/com.alvavia.unifivideo.util.nvr.RetrieveEMSOfferResponseHandler", false, RetrieveEMSOfferResponseHandler.class);
  }
  @Override
  public void attach(Linker linker) {
    mEmsObserver = (Binding<UBNTPeerConnectionObserver>)linker.requestBinding("com.alvavia.unifivideo.net.observer.UBNTPeerConnectionObserver", RetrieveEMSOfferResponseHandler.class, getClass().getClassLoader());
    // The members/ prefix asks for the binding that injects JsonResponseHandler fields into an
    // existing instance.
    supertype = (Binding<JsonResponseHandler>)linker.requestBinding("members/com.alvavia.unifivideo.util.JsonResponseHandler", RetrieveEMSOfferResponseHandler.class, getClass().getClassLoader(), false, true);
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only members bindings are listed, because construction needs no injected arguments.
    injectMembersBindings.add(mEmsObserver);
    injectMembersBindings.add(supertype);
  }
  @Override
  public RetrieveEMSOfferResponseHandler get() {
    RetrieveEMSOfferResponseHandler result = new RetrieveEMSOfferResponseHandler();
    injectMembers(result);
    return result;
  }
  @Override
  public void injectMembers(RetrieveEMSOfferResponseHandler object) {
    object.mEmsObserver = mEmsObserver.get();
    supertype.injectMembers(object);
  }
}
