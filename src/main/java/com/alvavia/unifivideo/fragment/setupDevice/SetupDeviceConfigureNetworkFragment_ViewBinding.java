/*
 * Connects the network-configuration fragment to the views of its inflated layout, and later
 * detaches them. The constructor looks up each view under source by id, casts it to the field's
 * declared type and stores it in the matching field of target. Only the top-bar next view also
 * gets a click listener, and that listener calls the fragment's onCancel. unbind undoes both steps
 * and can run only once per binding, because it clears its reference to the fragment and rejects a
 * second call.
 */
package com.alvavia.unifivideo.fragment.setupDevice;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvavia.unifivideo.R;

public class SetupDeviceConfigureNetworkFragment_ViewBinding implements Unbinder {
  /**
   * The fragment whose fields are filled in; it is set in the constructor and cleared by unbind,
   * so null here means the binding has already been released.
   */
  private SetupDeviceConfigureNetworkFragment target;

  /**
   * Keeps the next view that got a click listener so unbind can remove it; the listener captures
   * target, so leaving it attached would keep the fragment reachable from the view.
   */
  private View view2131231107;

  /**
   * Every lookup is required: if source lacks one of these ids or the view has another type, the
   * library throws, and the quoted description names the field in the error. The layout and this
   * list must therefore change together.
   */
  public SetupDeviceConfigureNetworkFragment_ViewBinding(
      final SetupDeviceConfigureNetworkFragment target, View source) {
    this.target = target;

    View view;
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
    // The view is looked up untyped first because it is both the mNext field and the click target;
    // the cast on the next line checks that it is a TextView.
    view = Utils.findRequiredView(source, R.id.next, "field 'mNext' and method 'onCancel'");
    target.mNext = Utils.castView(view, R.id.next, "field 'mNext'", TextView.class);
    view2131231107 = view;
    // The debouncing listener drops clicks that follow too closely on an accepted one, so a fast
    // double tap calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // The next view is wired to the fragment's onCancel, and the handler ignores the clicked
        // view and passes no argument.
        target.onCancel();
      }
    });
    // Input views are typed EditText and labels TextView; declaring a field with a widget type
    // that differs from the layout makes the cast fail at bind time.
    target.mNetworkName = Utils.findRequiredViewAsType(source, R.id.network_name, "field 'mNetworkName'", EditText.class);
    target.tittleText = Utils.findRequiredViewAsType(source, R.id.setup_device_network_title, "field 'tittleText'", TextView.class);
    target.subTittleText = Utils.findRequiredViewAsType(source, R.id.setup_device_network_subtitle, "field 'subTittleText'", TextView.class);
    target.securityLayout = Utils.findRequiredViewAsType(source, R.id.setup_device_network_selection_security, "field 'securityLayout'", LinearLayout.class);
    target.securityText = Utils.findRequiredViewAsType(source, R.id.setup_device_network_security_text, "field 'securityText'", TextView.class);
    target.securitySelectionText = Utils.findRequiredViewAsType(source, R.id.setup_device_network_security_selection_text, "field 'securitySelectionText'", TextView.class);
    target.passwordLayout = Utils.findRequiredViewAsType(source, R.id.setup_device_network_password_layout, "field 'passwordLayout'", LinearLayout.class);
    target.passwordEditText = Utils.findRequiredViewAsType(source, R.id.setup_device_network_password_edit_text, "field 'passwordEditText'", EditText.class);
    target.passwordSeparator = Utils.findRequiredViewAsType(source, R.id.separetor_password_layout, "field 'passwordSeparator'", LinearLayout.class);
    target.advancedText = Utils.findRequiredViewAsType(source, R.id.setup_device_network_advanced_text, "field 'advancedText'", TextView.class);
    target.advancedLayout = Utils.findRequiredViewAsType(source, R.id.advanced_layout, "field 'advancedLayout'", LinearLayout.class);
    target.staticLayout = Utils.findRequiredViewAsType(source, R.id.setup_device_network_static_layout, "field 'staticLayout'", LinearLayout.class);
    target.staticPointText = Utils.findRequiredViewAsType(source, R.id.setup_device_network_static_point_text, "field 'staticPointText'", TextView.class);
    target.staticText = Utils.findRequiredViewAsType(source, R.id.setup_device_network_static_text, "field 'staticText'", TextView.class);
    // Each address (static, subnet, gateway, primary DNS and secondary DNS) binds a TextView label
    // plus four separate EditText fields numbered 1 to 4. Adding an address means adding five
    // lookups here and five nulls in unbind.
    target.staticIP1Text = Utils.findRequiredViewAsType(source, R.id.setup_device_network_static_ip1_text, "field 'staticIP1Text'", EditText.class);
    target.staticIP2Text = Utils.findRequiredViewAsType(source, R.id.setup_device_network_static_ip2_text, "field 'staticIP2Text'", EditText.class);
    target.staticIP3Text = Utils.findRequiredViewAsType(source, R.id.setup_device_network_static_ip3_text, "field 'staticIP3Text'", EditText.class);
    target.staticIP4Text = Utils.findRequiredViewAsType(source, R.id.setup_device_network_static_ip4_text, "field 'staticIP4Text'", EditText.class);
    target.subnetText = Utils.findRequiredViewAsType(source, R.id.setup_device_network_subnet_text, "field 'subnetText'", TextView.class);
    target.subnetIP1Text = Utils.findRequiredViewAsType(source, R.id.setup_device_network_subnet_ip1_text, "field 'subnetIP1Text'", EditText.class);
    target.subnetIP2Text = Utils.findRequiredViewAsType(source, R.id.setup_device_network_subnet_ip2_text, "field 'subnetIP2Text'", EditText.class);
    target.subnetIP3Text = Utils.findRequiredViewAsType(source, R.id.setup_device_network_subnet_ip3_text, "field 'subnetIP3Text'", EditText.class);
    target.subnetIP4Text = Utils.findRequiredViewAsType(source, R.id.setup_device_network_subnet_ip4_text, "field 'subnetIP4Text'", EditText.class);
    target.gatewayText = Utils.findRequiredViewAsType(source, R.id.setup_device_network_gateway_text, "field 'gatewayText'", TextView.class);
    target.gatewayIP1Text = Utils.findRequiredViewAsType(source, R.id.setup_device_network_gateway_ip1_text, "field 'gatewayIP1Text'", EditText.class);
    target.gatewayIP2Text = Utils.findRequiredViewAsType(source, R.id.setup_device_network_gateway_ip2_text, "field 'gatewayIP2Text'", EditText.class);
    target.gatewayIP3Text = Utils.findRequiredViewAsType(source, R.id.setup_device_network_gateway_ip3_text, "field 'gatewayIP3Text'", EditText.class);
    target.gatewayIP4Text = Utils.findRequiredViewAsType(source, R.id.setup_device_network_gateway_ip4_text, "field 'gatewayIP4Text'", EditText.class);
    target.primaryDNSText = Utils.findRequiredViewAsType(source, R.id.setup_device_network_primary_dns_text, "field 'primaryDNSText'", TextView.class);
    target.primaryDNSIP1Text = Utils.findRequiredViewAsType(source, R.id.setup_device_network_primary_dns_ip1_text, "field 'primaryDNSIP1Text'", EditText.class);
    target.primaryDNSIP2Text = Utils.findRequiredViewAsType(source, R.id.setup_device_network_primary_dns_ip2_text, "field 'primaryDNSIP2Text'", EditText.class);
    target.primaryDNSIP3Text = Utils.findRequiredViewAsType(source, R.id.setup_device_network_primary_dns_ip3_text, "field 'primaryDNSIP3Text'", EditText.class);
    target.primaryDNSIP4Text = Utils.findRequiredViewAsType(source, R.id.setup_device_network_primary_dns_ip4_text, "field 'primaryDNSIP4Text'", EditText.class);
    target.secondaryDNSText = Utils.findRequiredViewAsType(source, R.id.setup_device_network_secondary_dns_text, "field 'secondaryDNSText'", TextView.class);
    target.secondaryDNSIP1Text = Utils.findRequiredViewAsType(source, R.id.setup_device_network_secondary_dns_ip1_text, "field 'secondaryDNSIP1Text'", EditText.class);
    target.secondaryDNSIP2Text = Utils.findRequiredViewAsType(source, R.id.setup_device_network_secondary_dns_ip2_text, "field 'secondaryDNSIP2Text'", EditText.class);
    target.secondaryDNSIP3Text = Utils.findRequiredViewAsType(source, R.id.setup_device_network_secondary_dns_ip3_text, "field 'secondaryDNSIP3Text'", EditText.class);
    target.secondaryDNSIP4Text = Utils.findRequiredViewAsType(source, R.id.setup_device_network_secondary_dns_ip4_text, "field 'secondaryDNSIP4Text'", EditText.class);
    target.basicText = Utils.findRequiredViewAsType(source, R.id.setup_device_network_basic, "field 'basicText'", TextView.class);
    // The continue button is bound only as a field and gets no click listener here, so any
    // handling for it must be set up by the fragment itself.
    target.continueButton = Utils.findRequiredViewAsType(source, R.id.setup_device_network_continue_button, "field 'continueButton'", Button.class);
  }

  @Override
  public void unbind() {
    // The local copy lets this.target be cleared first while the fragment's view fields are still
    // reachable for nulling.
    SetupDeviceConfigureNetworkFragment target = this.target;
    // A second call fails here instead of nulling the fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling each view field drops the fragment's references to the old view tree, so those views
    // can be collected even while the fragment instance lives on.
    target.mTitle = null;
    target.mNext = null;
    target.mNetworkName = null;
    target.tittleText = null;
    target.subTittleText = null;
    target.securityLayout = null;
    target.securityText = null;
    target.securitySelectionText = null;
    target.passwordLayout = null;
    target.passwordEditText = null;
    target.passwordSeparator = null;
    target.advancedText = null;
    target.advancedLayout = null;
    target.staticLayout = null;
    target.staticPointText = null;
    target.staticText = null;
    target.staticIP1Text = null;
    target.staticIP2Text = null;
    target.staticIP3Text = null;
    target.staticIP4Text = null;
    target.subnetText = null;
    target.subnetIP1Text = null;
    target.subnetIP2Text = null;
    target.subnetIP3Text = null;
    target.subnetIP4Text = null;
    target.gatewayText = null;
    target.gatewayIP1Text = null;
    target.gatewayIP2Text = null;
    target.gatewayIP3Text = null;
    target.gatewayIP4Text = null;
    target.primaryDNSText = null;
    target.primaryDNSIP1Text = null;
    target.primaryDNSIP2Text = null;
    target.primaryDNSIP3Text = null;
    target.primaryDNSIP4Text = null;
    target.secondaryDNSText = null;
    target.secondaryDNSIP1Text = null;
    target.secondaryDNSIP2Text = null;
    target.secondaryDNSIP3Text = null;
    target.secondaryDNSIP4Text = null;
    target.basicText = null;
    target.continueButton = null;

    // Removing the listener breaks the path from the view back to the fragment, and dropping the
    // stored view means this binding holds no views either.
    view2131231107.setOnClickListener(null);
    view2131231107 = null;
  }
}
