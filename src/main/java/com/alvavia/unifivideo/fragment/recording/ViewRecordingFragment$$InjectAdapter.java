package com.alvavia.unifivideo.fragment.recording;

import com.alvavia.unifivideo.fragment.PlayerFragment;
import com.alvavia.unifivideo.util.CameraManager;
import com.alvavia.unifivideo.util.nvr.NVRManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import org.joda.time.format.DateTimeFormatter;

/**
 * A binding for {@link com.alvavia.unifivideo.fragment.recording.ViewRecordingFragment}'s constructor,
 * fields and methods.
 */
public final class ViewRecordingFragment$$InjectAdapter extends Binding<ViewRecordingFragment> {
    private Binding<CameraManager> mCameraManager;
    private Binding<NVRManager> mNvrManager;
    private Binding<DateTimeFormatter> mDateTimeFormatter;
    private Binding<PlayerFragment> supertype;

    /**
     * The first key provides instances and the second injects members. The false flag marks the
     * binding as not a singleton.
     */
    public ViewRecordingFragment$$InjectAdapter() {
        super("com.alvavia.unifivideo.fragment.recording.ViewRecordingFragment", "members/com.alvavia.unifivideo.fragment.recording.ViewRecordingFragment", false, com.alvavia.unifivideo.fragment.recording.ViewRecordingFragment.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @Override
    public void attach(Linker linker) {
        mCameraManager = (Binding<CameraManager>) linker.requestBinding("com.alvavia.unifivideo.util.CameraManager", ViewRecordingFragment.class, getClass().getClassLoader());
        mNvrManager = (Binding<NVRManager>) linker.requestBinding("com.alvavia.unifivideo.util.nvr.NVRManager", ViewRecordingFragment.class, getClass().getClassLoader());
        // The key must carry the same @Named value, "DateTimeFormat", as the field, or the lookup
        // fails.
        mDateTimeFormatter = (Binding<DateTimeFormatter>) linker.requestBinding("@javax.inject.Named(value=DateTimeFormat)/org.joda.time.format.DateTimeFormatter", ViewRecordingFragment.class, getClass().getClassLoader());
        // Requests only member injection for PlayerFragment, so its inherited fields are filled as
        // well.
        supertype = (Binding<PlayerFragment>) linker.requestBinding("members/com.alvavia.unifivideo.fragment.PlayerFragment", ViewRecordingFragment.class, getClass().getClassLoader(), false, true);
    }

    /**
     * Used internally obtain dependency information, such as for cyclical
     * graph detection.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(mCameraManager);
        injectMembersBindings.add(mNvrManager);
        injectMembersBindings.add(mDateTimeFormatter);
        injectMembersBindings.add(supertype);
    }

    /**
     * Returns the fully provisioned instance satisfying the contract for
     * {@code Provider<ViewRecordingFragment>}.
     */
    @Override
    public ViewRecordingFragment get() {
        // Uses the no-argument constructor, so no arguments are set, unlike newInstance.
        ViewRecordingFragment result = new ViewRecordingFragment();
        injectMembers(result);
        return result;
    }

    /**
     * Injects any {@code @Inject} annotated fields in the given instance,
     * satisfying the contract for {@code Provider<ViewRecordingFragment>}.
     */
    @Override
    public void injectMembers(ViewRecordingFragment object) {
        object.mCameraManager = mCameraManager.get();
        object.mNvrManager = mNvrManager.get();
        object.mDateTimeFormatter = mDateTimeFormatter.get();
        // Own fields are set first, then the superclass's injected fields.
        supertype.injectMembers(object);
    }

}
