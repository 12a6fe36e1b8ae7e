/*
 * Declares how a RecordingFilterFragment gets its dependencies and gets built. attach() looks up
 * four bindings in the linker by string key: the camera manager, two date formatters told apart by
 * their @Named qualifier, and the members binding of BaseFragment. getDependencies() reports all
 * four as members-injection dependencies, because the fragment is created through its no-argument
 * constructor and has no constructor parameters to inject. get() creates the fragment and then
 * runs injectMembers(), which fills the three fields and then hands the same object to the
 * BaseFragment binding.
 */
package com.alvavia.unifivideo.fragment.recording;

import com.alvavia.unifivideo.fragment.BaseFragment;
import com.alvavia.unifivideo.util.CameraManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import org.joda.time.format.DateTimeFormatter;

public final class RecordingFilterFragment$$InjectAdapter extends Binding<RecordingFilterFragment> {
  private Binding<CameraManager> mCameraManager;
  private Binding<DateTimeFormatter> mDateTimeFormatter;
  private Binding<DateTimeFormatter> mDateFormatter;
  private Binding<BaseFragment> supertype;

  public RecordingFilterFragment$$InjectAdapter() {
    // The first key provides the fragment and the second injects its members; false marks the
    // binding as not a singleton, so each get() returns a new fragment.
    super("com.alvavia.unifivideo.fragment.recording.RecordingFilterFragment", "members/com.alvavia.unifivideo.fragment.recording.RecordingFilterFragment", false, RecordingFilterFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    mCameraManager = (Binding<CameraManager>) linker.requestBinding("com.alvavia.unifivideo.util.CameraManager", RecordingFilterFragment.class, getClass().getClassLoader());
    // Both formatters have the same type, so only the qualifier in the key tells them apart.
    // Swapping these two keys would swap the formats shown in the fragment.
    mDateTimeFormatter = (Binding<DateTimeFormatter>) linker.requestBinding("@javax.inject.Named(value=DateTimeFormat)/org.joda.time.format.DateTimeFormatter", RecordingFilterFragment.class, getClass().getClassLoader());
    mDateFormatter = (Binding<DateTimeFormatter>) linker.requestBinding("@javax.inject.Named(value=DateFormat)/org.joda.time.format.DateTimeFormatter", RecordingFilterFragment.class, getClass().getClassLoader());
    // This binding injects the fields declared on BaseFragment. Without it the superclass members
    // would stay unset.
    supertype = (Binding<BaseFragment>) linker.requestBinding("members/com.alvavia.unifivideo.fragment.BaseFragment", RecordingFilterFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mCameraManager);
    injectMembersBindings.add(mDateTimeFormatter);
    injectMembersBindings.add(mDateFormatter);
    injectMembersBindings.add(supertype);
  }

  @Override
  public RecordingFilterFragment get() {
    RecordingFilterFragment result = new RecordingFilterFragment();
    // The object is built first and its fields are filled afterwards, so the fragment constructor
    // must not rely on any injected field.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(RecordingFilterFragment object) {
    object.mCameraManager = mCameraManager.get();
    object.mDateTimeFormatter = mDateTimeFormatter.get();
    object.mDateFormatter = mDateFormatter.get();
    // The subclass fields are assigned first and the BaseFragment members are delegated last.
    supertype.injectMembers(object);
  }

}
