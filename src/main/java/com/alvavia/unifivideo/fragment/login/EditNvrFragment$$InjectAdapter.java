package com.alvavia.unifivideo.fragment.login;

import com.alvavia.unifivideo.db.UniFiDatabaseHelper;
import com.alvavia.unifivideo.fragment.BaseFragment;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code dagger.internal.Binding} implementation, which is used by Dagger to dynamically supply instances of {@code com.alvavia.unifivideo.fragment.login.EditNvrFragment}.
 */
public final class EditNvrFragment$$InjectAdapter
        extends Binding<EditNvrFragment> {
    private Binding<UniFiDatabaseHelper> mDbHelper;
    private Binding<BaseFragment> supertype;

    public EditNvrFragment$$InjectAdapter() {
        super("com.alvavia.unifivideo.fragment.login.EditNvrFragment", "members/com.alvavia.unifivideo.fragment.login.EditNvrFragment", false,
                EditNvrFragment.class);
    }

    /**
     * {@inheritDoc}
     * @throws java.lang.IllegalStateException if the linker was unable to resolve a binding.
     * @see java.lang.IllegalStateException
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        mDbHelper = (Binding<UniFiDatabaseHelper>) linker.requestBinding("com.alvavia.unifivideo.db.UniFiDatabaseHelper",
                EditNvrFragment.class, getClass().getClassLoader());
        supertype = (Binding<BaseFragment>) linker.requestBinding("members/com.alvavia.unifivideo.fragment.BaseFragment", EditNvrFragment.class,
                getClass().getClassLoader(), false, true);
    }

    /**
     * {@inheritDoc}
     * @see java.util.Set
     * @see dagger.ObjectGraph#injectStatics
     * @see dagger.ObjectGraph#inject
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(mDbHelper);
        injectMembersBindings.add(supertype);
    }

    /**
     * Returns a fully injected instance of {@code com.alvavia.unifivideo.fragment.login.EditNvrFragment}.
     *
     * @see dagger.ObjectGraph#inject
     */
    @Override
    public EditNvrFragment get() {
        EditNvrFragment result = new EditNvrFragment();
        injectMembers(result);
        return result;
    }

    /**
     * Injects dependencies into the fields of {@code fragment} and then into the super type's members.
     *
     * @param fragment the {@code com.alvavia.unifivideo.fragment.login.EditNvrFragment} instance to be injected.
     */
    @Override
    public void injectMembers(EditNvrFragment fragment) {
        fragment.mDbHelper = mDbHelper.get();
        supertype.injectMembers(fragment);
    }
}
