/*
 * Dagger member-injection binding for JsonResponseHandler. attach resolves the named Boolean and
 * the superclass members binding through the Linker, getDependencies reports both, and
 * injectMembers uses them. attach must run before injectMembers, since that is where both fields
 * are set.
 */
package com.alvavia.unifivideo.util;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class JsonResponseHandler$$InjectAdapter extends Binding<JsonResponseHandler> {
  private Binding<Boolean> mShouldDecompress;
  private Binding<BaseResponseHandlerV2> supertype;

  public JsonResponseHandler$$InjectAdapter() {
    super(null, "members/com.alvavia.unifivideo.util.JsonResponseHandler", false, JsonResponseHandler.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // The key pairs the @Named qualifier with Boolean and must match the key the providing module
    // declares.
    mShouldDecompress = (Binding<Boolean>) linker.requestBinding("@javax.inject.Named(value=SHOULD_DECOMPRESS_RESPONSE)/java.lang.Boolean", JsonResponseHandler.class, getClass().getClassLoader());
    supertype = (Binding<BaseResponseHandlerV2>) linker.requestBinding("members/com.alvavia.unifivideo.util.BaseResponseHandlerV2", JsonResponseHandler.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mShouldDecompress);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(JsonResponseHandler object) {
    // Unboxes the provided Boolean into the primitive field, replacing its false initializer, then
    // lets the superclass binding inject the inherited members.
    object.mShouldDecompress = mShouldDecompress.get();
    supertype.injectMembers(object);
  }

}
