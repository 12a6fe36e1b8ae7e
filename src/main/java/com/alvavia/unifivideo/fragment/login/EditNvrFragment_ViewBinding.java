/*
 * Binds the nine views of the sign-in layout to the fragment's fields by id, and clears them again
 * on unbind. Each lookup is required and typed, and the field name given with it is used in the
 * error message when a view is missing or has the wrong type.
 */
package com.alvavia.unifivideo.fragment.login;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alvavia.unifivideo.R;

public class EditNvrFragment_ViewBinding implements Unbinder {
    private EditNvrFragment target;

    /**
     * Fields are assigned in one pass; the fragment's setup methods need all of them set.
     */
    public EditNvrFragment_ViewBinding(EditNvrFragment target, View source) {
        this.target = target;

        target.domainText = Utils.findRequiredViewAsType(source, R.id.login_domain_text, "field 'domainText'", EditText.class);
        target.usernameView = Utils.findRequiredViewAsType(source, R.id.login_user_text, "field 'usernameView'", EditText.class);
        target.passwordView = Utils.findRequiredViewAsType(source, R.id.login_password_text, "field 'passwordView'", EditText.class);
        target.mSignInButton = Utils.findRequiredViewAsType(source, R.id.sign_in_button, "field 'mSignInButton'", ViewGroup.class);
        target.mSignInImage = Utils.findRequiredViewAsType(source, R.id.sign_in_image, "field 'mSignInImage'", ImageView.class);
        target.mSignInText = Utils.findRequiredViewAsType(source, R.id.sign_in_text, "field 'mSignInText'", TextView.class);
        target.mSignInSpinner = Utils.findRequiredViewAsType(source, R.id.progress_login, "field 'mSignInSpinner'", ProgressBar.class);
        target.mCancelLogin = Utils.findRequiredViewAsType(source, R.id.login_cancel_image, "field 'mCancelLogin'", ImageView.class);
        target.nvrName = Utils.findRequiredViewAsType(source, R.id.nvr_name_text, "field 'nvrName'", TextView.class);
    }

    @Override
    public void unbind() {
        EditNvrFragment target = this.target;
        // A second unbind throws, because the target reference is cleared on the first one.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.domainText = null;
        target.usernameView = null;
        target.passwordView = null;
        target.mSignInButton = null;
        target.mSignInImage = null;
        target.mSignInText = null;
        target.mSignInSpinner = null;
        target.mCancelLogin = null;
        target.nvrName = null;
    }
}
