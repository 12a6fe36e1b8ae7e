/*
 * Supplies a Dagger 1 binding that creates and fills a ViewCameraFragment. attach has to run
 * first: it asks the Linker for the bindings of the four injected fields and for PlayerFragment's
 * members binding. getDependencies reports those bindings for graph checks. get and injectMembers
 * then read them, so both rely on attach having set every field.
 */
package com.alvavia.unifivideo.fragment.camera;

import com.alvavia.unifivideo.fragment.PlayerFragment;
import com.alvavia.unifivideo.net.service.NVRService;
import com.alvavia.unifivideo.util.CameraManager;
import com.alvavia.unifivideo.util.nvr.NVRManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ViewCameraFragment$$InjectAdapter extends Binding<ViewCameraFragment> {
  private Binding<CameraManager> mCameraManager;
  private Binding<NVRService> mNvrService;
  private Binding<NVRManager> mNVRManager;
  private Binding<Boolean> mShouldDecompress;
  private Binding<PlayerFragment> supertype;

  public ViewCameraFragment$$InjectAdapter() {
    // The provide key is the class name and the members key adds the members/ prefix. false marks
    // the binding as not a singleton, so each get call builds a new fragment.
    super("com.alvavia.unifivideo.fragment.camera.ViewCameraFragment",
        "members/com.alvavia.unifivideo.fragment.camera.ViewCameraFragment", false,
        ViewCameraFragment.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    mCameraManager = (Binding<CameraManager>) linker.requestBinding(
        "com.alvavia.unifivideo.util.CameraManager", ViewCameraFragment.class, getClass().getClassLoader());
    mNvrService = (Binding<NVRService>) linker.requestBinding(
        "com.alvavia.unifivideo.net.service.NVRService", ViewCameraFragment.class, getClass().getClassLoader());
    mNVRManager = (Binding<NVRManager>) linker.requestBinding(
        "com.alvavia.unifivideo.util.nvr.NVRManager", ViewCameraFragment.class, getClass().getClassLoader());
    // The key pairs the @Named qualifier with the boxed Boolean type, matching the fragment's
    // named primitive boolean field.
    mShouldDecompress = (Binding<Boolean>) linker.requestBinding(
        "@javax.inject.Named(value=SHOULD_DECOMPRESS_RESPONSE)/java.lang.Boolean", ViewCameraFragment.class, getClass().getClassLoader());
    supertype = (Binding<PlayerFragment>) linker.requestBinding(
        "members/com.alvavia.unifivideo.fragment.PlayerFragment", ViewCameraFragment.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every dependency is field or superclass member injection, so all of them go into the members
    // set and none into the get set.
    injectMembersBindings.add(mCameraManager);
    injectMembersBindings.add(mNvrService);
    injectMembersBindings.add(mNVRManager);
    injectMembersBindings.add(mShouldDecompress);
    injectMembersBindings.add(supertype);
  }

  @Override
  public ViewCameraFragment get() {
    ViewCameraFragment result = new ViewCameraFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ViewCameraFragment object) {
    object.mCameraManager = mCameraManager.get();
    object.mNvrService = mNvrService.get();
    object.mNVRManager = mNVRManager.get();
    object.mShouldDecompress = mShouldDecompress.get();
    // Superclass fields are filled after this class's own fields, by delegating to
    // PlayerFragment's members binding.
    supertype.injectMembers(object);
  }

}
