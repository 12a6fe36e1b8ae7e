package com.alvavia.unifivideo.fragment;

import com.alvavia.unifivideo.util.CameraManager;
import com.alvavia.unifivideo.util.nvr.NVRManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@link Binding} implementation for {@link com.alvavia.unifivideo.fragment.UrlSchemeRetrievalFragment}
 * which injects dependencies and performs member injection.
 */
public final class UrlSchemeRetrievalFragment$$InjectAdapter extends Binding<UrlSchemeRetrievalFragment>
{
	private Binding<CameraManager> mCameraManager;
	private Binding<NVRManager> mNvrManager;
	private Binding<BaseFragment> supertype;

	public UrlSchemeRetrievalFragment$$InjectAdapter()
	{
		// The binding is not a singleton, so each get() builds a new fragment.
		super("com.alvavia.unifivideo.fragment.UrlSchemeRetrievalFragment", "members/com.alvavia.unifivideo.fragment.UrlSchemeRetrievalFragment",
			false, UrlSchemeRetrievalFragment.class);
	}

/**
 * Used internally to link bindings/providers together at run time
 * according to their dependency graph.
 *
 * @param linker used to create and link bindings
 */
	@Override
	public void attach(Linker linker)
	{
		// These bindings stay null until attach has run, and injectMembers dereferences them.
		mCameraManager = (Binding<CameraManager>) linker.requestBinding("com.alvavia.unifivideo.util.CameraManager", UrlSchemeRetrievalFragment.class, getClass().getClassLoader());
		mNvrManager = (Binding<NVRManager>) linker.requestBinding("com.alvavia.unifivideo.util.nvr.NVRManager", UrlSchemeRetrievalFragment.class, getClass().getClassLoader());
		// mustHaveInjections is false, so BaseFragment need not declare any @Inject fields for
		// this request to resolve.
		supertype = (Binding<BaseFragment>) linker.requestBinding("members/com.alvavia.unifivideo.fragment.BaseFragment",
			UrlSchemeRetrievalFragment.class, getClass().getClassLoader(), false, true);
	}

/**
 * List the direct dependencies of this Binding.
 *
 * @param getBindings collection to which to add this {@code Binding}'s
 * dependencies
 * @param injectMembersBindings collection to which to add this {@code Binding}'s
 * members' bindings
 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
	{
		// All dependencies are field injections, so everything goes into injectMembersBindings and
		// getBindings is left untouched.
		injectMembersBindings.add(mCameraManager);
		injectMembersBindings.add(mNvrManager);
		injectMembersBindings.add(supertype);
	}

/**
 * Creates a new fragment instance and injects its members.
 */
	@Override
	public UrlSchemeRetrievalFragment get()
	{
		UrlSchemeRetrievalFragment result = new UrlSchemeRetrievalFragment();
		injectMembers(result);
		return result;
	}

/**
 * Injects any {@code @Inject} annotated fields in the given instance,
 * then injects the members of its superclass.
 *
 * @param object  to have its fields injected
 */
	@Override
	public void injectMembers(UrlSchemeRetrievalFragment object)
	{
		object.mCameraManager = mCameraManager.get();
		object.mNvrManager = mNvrManager.get();
		supertype.injectMembers(object);
	}
}
