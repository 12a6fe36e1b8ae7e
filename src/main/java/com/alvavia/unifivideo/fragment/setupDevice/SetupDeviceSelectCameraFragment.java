package com.alvavia.unifivideo.fragment.setupDevice;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alvavia.unifivideo.R;
import com.alvavia.unifivideo.activity.BaseActivity;
import com.alvavia.unifivideo.entity.CameraSetupInfo;
import com.alvavia.unifivideo.exception.UnauthorizedException;
import com.alvavia.unifivideo.fragment.BaseFragment;
import com.alvavia.unifivideo.net.service.CameraService;
import com.alvavia.unifivideo.otto.event.ShowFragmentEvent;
import com.alvavia.unifivideo.otto.event.ShowToastEvent;
import com.alvavia.unifivideo.util.AlertUtils;
import com.alvavia.unifivideo.util.FontManager;
import com.alvavia.unifivideo.util.JSONUtils;
import com.alvavia.unifivideo.util.NetworkUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import org.json.JSONObject;

import retrofit.client.Response;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Setup step where the user picks a "Setup UVC Micro" hotspot. The phone then joins it, reads the
 * camera's API version, logs in, and hands the filled CameraSetupInfo to SetupDeviceNameFragment.
 * On failure it returns to the network that was active when Next was tapped.
 */
public class SetupDeviceSelectCameraFragment extends BaseFragment {
	
	@Inject CameraService mCameraService;
	
    private List<String> mSSIDs;

    private CameraSetupInfo mCameraSetupInfo;
	private WifiManager mWifiManager;
	private List<ScanResult> wifiScanList;
    private AlertDialog mProgressDialog;
    private NetworkArrayAdapter mNetworkAdapter;
    
    @Bind(R.id.fragment_setup_device_select_camera_title_text)
    TextView mTitleText;
    
    @Bind(R.id.fragment_setup_device_select_camera_sub_title_text)
    TextView mSubTitleText;
    
    @Bind(R.id.fragment_setup_device_select_camera_image_text)
    TextView mImageText;
    
    @Bind(R.id.fragment_setup_device_select_camera_title)
	TextView mTitle;
    
    @Bind(R.id.fragment_setup_device_select_camera_next)
    TextView mNext;
    
    @Bind(R.id.swipe_container)
    SwipeRefreshLayout mSwipeLayout;
    
    @Bind(R.id.fragment_setup_device_select_camera_list)
    ListView mNetworkList;
    
    @Bind(R.id.fragment_setup_device_select_camera_searching)
    TextView mSearchingText;

    public static SetupDeviceSelectCameraFragment newInstance(Bundle bundle) {
        SetupDeviceSelectCameraFragment fragment = new SetupDeviceSelectCameraFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // A restored bundle wins; otherwise, or if it held no setup info, start with an empty
        // CameraSetupInfo so later code never sees null.
        if(null != savedInstanceState) {
            mCameraSetupInfo = (CameraSetupInfo) savedInstanceState.getParcelable("CAMERA_SETUP_INFO");
        }

        if(null == mCameraSetupInfo) {
        	mCameraSetupInfo = new CameraSetupInfo();
        }

    	// Taken from the application context so the WifiManager is not tied to this activity
    	// instance.
    	mWifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mSSIDs = new ArrayList<String>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setup_device_select_camera, container, false);
        ButterKnife.bind(this, view);
        
        mSwipeLayout.setOnRefreshListener(swipeRefreshListener);
        mSwipeLayout.setColorSchemeResources(
            android.R.color.holo_blue_bright, 
            android.R.color.holo_green_light, 
            android.R.color.holo_orange_light, 
            android.R.color.holo_red_light);
        	
        setVisibility();

        loadData();

        return view;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // Check for any results that we should be catching from fragments that were pushed onto the stack.
        Bundle results = ((BaseActivity)getActivity()).getFragmentResult(SetupDeviceSelectCameraFragment.class.getSimpleName());
        // Filled when SetupDeviceUnauthorizedFragment returns. loginErrorHandler pushes it with
        // this class's simple name as the result key.
        if(null != results && null != results.getParcelable("CAMERA_SETUP_INFO")){
        	// Take over the camera setup info handed back by the fragment we're returning from.
        	mCameraSetupInfo = (CameraSetupInfo) results.getParcelable("CAMERA_SETUP_INFO");
        }
        
        // refreshNetworks reposts itself every 10 s, so onPause must remove it or scanning
        // continues in the background.
        mUIHandler.post(refreshNetworks);	// Start refreshing the list of SSIDs.
    }
    
    @Override 
    public void onPause() {
        super.onPause(); 
        
        mUIHandler.removeCallbacks(refreshNetworks);
        
        // Make sure we unregistered the wifi event receiver.
        try {
        	// The receiver is registered only in connectToDeviceNetwork, so on most pauses it was
        	// never registered.
        	getActivity().unregisterReceiver(wifiChangeReceiver);
        } catch(IllegalArgumentException e) {
        	// The 'unregisterReceiver' can throw this exception if it's not already registered.
        	// Just catch this so we don't get an error dialog popping up.
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Save the camera setup info we've got so far in the bundle.
        outState.putParcelable("CAMERA_SETUP_INFO", mCameraSetupInfo);
    }

    @Override
    public String getTitle() {
        return getString(R.string.setup_device_select_camera_title);
    }

    @OnClick(R.id.fragment_setup_device_select_camera_next)
    public void onNext(View view) {
    	Timber.d("done button clicked.");

        // Disabled so a second tap can't start another connection. Every failure path and the
        // dialog's Cancel re-enable it.
        mUIHandler.post(disableDoneButton);
    	
    	WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		Timber.d("wifiInfo", wifiInfo.toString());
		Timber.d("SSID", wifiInfo.getSSID());
		mSession.setOriginalNetworkSSID(wifiInfo.getSSID());	// Remember the current network so we can reconnect after setting up the camera.
    	
		// Connect to the setup network of the selected device.
		connectToDeviceNetwork();
    }

    @Override
    protected void setFonts() {
        fontManager.setTypefaceForView(FontManager.FontName.FONT_LATO_REGULAR, mTitleText, mSubTitleText, mImageText, mTitle, mNext);
    }
    
    protected void loadData() {
        // The adapter holds mSSIDs itself, not a copy. refreshNetworks therefore edits the list in
        // place and then notifies the adapter.
        mNetworkAdapter = new NetworkArrayAdapter(getActivity(), mSSIDs);
        mNetworkList.setAdapter(mNetworkAdapter);
    }

    protected void setVisibility() {
        Drawable d = getResources().getDrawable(R.drawable.btn_small_rect_to_grey);
        d.setColorFilter(getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP);
    }
    
    /**
     * Unregister first. Otherwise leaving the camera network fires a disconnect event, and the
     * receiver re-enables the camera network.
     */
    protected void restoreOriginalNetworkConnection() {
    	try {
			getActivity().unregisterReceiver(wifiChangeReceiver);	// Make sure we unregister this so we don't get weird alerts.
		} catch(Exception ee) { }

    	String previousNetworkSSID = mSession.getOriginalNetworkSSID();
    	NetworkUtils.connectToWifiNetwork(getActivity(), previousNetworkSSID);
    }

    /**
     * Runs on the UI handler. startScan only requests a scan, so getScanResults returns the latest
     * finished scan, possibly the previous one. Example: results "Setup UVC Micro A" twice plus
     * "Home" leave the list as just "Setup UVC Micro A".
     */
    protected Runnable refreshNetworks = new Runnable() {
    	public void run() {
    		// Ensure we start the refresh animation.
    		if(mSSIDs.size() == 0) { mUIHandler.post(startRefreshAnimation); }
    		
    		// Stop the refresh animation shortly after, even if the scan didn't find anything.
    		mUIHandler.postDelayed(stopRefreshAnimation, 750);
    		mUIHandler.post(updateUI);	// Post an event to update the list of SSIDs.
    		
    		mWifiManager.startScan();
    		wifiScanList = mWifiManager.getScanResults();
    		
    		Set<String> ubiquitiNetworks = new HashSet<String>();	// De-dupe the list of SSIDs.
    		for(ScanResult result : wifiScanList) {
    			// A null SSID becomes "" and can never match the prefix. Quotes are stripped so
    			// names compare unquoted.
    			String ssid = result.SSID == null ? "" : result.SSID.replace("\"", "");
    			if(ssid.startsWith("Setup UVC Micro")) {
    				ubiquitiNetworks.add(ssid);
    			}
    		}
    		mSSIDs.clear();
    		mSSIDs.addAll(ubiquitiNetworks); 
    		// Sorted because HashSet order is unspecified; without it rows could reorder on every
    		// scan.
    		Collections.sort(mSSIDs);

    		// Post an event to update the list of SSIDs and schedule the next scan.
    		mUIHandler.post(updateUI);
    		// Only one chain should exist. Anything that posts refreshNetworks outside this loop
    		// first removes pending callbacks.
    		mUIHandler.postDelayed(refreshNetworks, 10000);
    	}
    };

    protected Runnable startRefreshAnimation = new Runnable() {
    	public void run() {
    		// Start the refresh animation.
    		mSwipeLayout.setRefreshing(true);
    	}
    };

    protected Runnable stopRefreshAnimation = new Runnable() {
    	public void run() {
    		mSwipeLayout.setRefreshing(false);
    	}
    };
    
    protected Runnable updateUI = new Runnable() {
    	public void run() {
            // The Next button is enabled exactly when a camera SSID is selected.
            mNetworkAdapter.notifyDataSetChanged();
            if(mNetworkAdapter.getCount() == 0) {
            	mSearchingText.setVisibility(View.VISIBLE);
            } else {
            	mSearchingText.setVisibility(View.GONE);
            }

            // Handle the done button 'state'.
            if(mCameraSetupInfo.getCameraSSID() != null) {
        		// Called directly, not posted, because this already runs on the UI handler.
        		enableDoneButton.run();
        	} else {
        		disableDoneButton.run();
        	}
    	}
    };
    
    /**
     * Pull-down refresh listener.
     */
    protected SwipeRefreshLayout.OnRefreshListener swipeRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
		public void onRefresh() {
			// Removing the scheduled run first keeps a single 10 s loop. Without it a pull would
			// start a second loop in parallel.
			mUIHandler.removeCallbacks(refreshNetworks);				// Stop the regular wifi refresh.
			mUIHandler.post(startRefreshAnimation); 	// Start the animation.
			mUIHandler.post(refreshNetworks);				// Force a refresh of the SSIDs and restart the scan.
		}
	};
	
	/**
	 * Only registered while joining the camera network. It retries the camera network on any other
	 * or lost connection until the SSID matches or the 20 s failsafe fires.
	 */
	protected BroadcastReceiver wifiChangeReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				NetworkInfo networkInfo = null;
				// From API 17 the intent's network type is checked, and the current wifi
				// NetworkInfo comes from ConnectivityManager. Older versions read the NetworkInfo
				// carried in the intent.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					// Look up the NetworkInfo through the ConnectivityManager, for wifi events only.
					int networkType = intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, -1);
					
					if(networkType == ConnectivityManager.TYPE_WIFI) {
						ConnectivityManager connectivityManager = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
						networkInfo = connectivityManager.getNetworkInfo(networkType);
					} else {
						Timber.d("Ignoring non-WIFI connectivity event.");
					}
				} else {
					Timber.d("SDK is <= JELLY_BEAN_MR1");
					networkInfo = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				}
				
				if (networkInfo != null) {
					Timber.d(networkInfo.toString());

					if (networkInfo.isConnected() && networkInfo.getExtraInfo() != null) {
						// The extra info carries the SSID in quotes. They are removed to match the
						// unquoted name in CameraSetupInfo.
						String ssid = networkInfo.getExtraInfo().replace("\"", "");
						if(ssid.equals(mCameraSetupInfo.getCameraSSID())) {
							Timber.i("Connected to correct SSID: "+mCameraSetupInfo.getCameraSSID());
							
							// Unregister the receiver
							try {
								getActivity().unregisterReceiver(wifiChangeReceiver);
							} catch(Exception ee) { }	// Catch the exception that's thrown if the receiver was already unregistered.
							
							// Clear the failsafe timer since we're connected.
							handler.removeCallbacks(cancelConnectionAttemptAndReconnect);
							
							// Invoke the logic for checking the API version of the device.
							retrieveCameraApiVersion();
						} else {
							// Connected to the wrong SSID; attempt to reconnect to the camera's SSID.
							Timber.i("Connected to incorrect SSID: "+ssid);
							
							// enableNetwork with true also disables other configured networks,
							// steering the phone back to the camera's network id.
							mWifiManager.enableNetwork(mCameraSetupInfo.getWifiNetworkId(), true);
							mWifiManager.reconnect();
						}
					} else {
						Timber.d("wifi is disconnected.");
						
						// Attempt to reconnect to the camera's SSID.
						mWifiManager.enableNetwork(mCameraSetupInfo.getWifiNetworkId(), true);
						mWifiManager.reconnect();
					}
				} else {
					Timber.d("networkInfo is null.");
				}
			}
		}
	};
    
    /**
     * Row view holder, stored as the row's tag so recycled rows skip findViewById.
     */
    class NetworkHolder {
    	public TextView networkName;
        public ImageView checkbox;
    }
    
    public class NetworkArrayAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private List<String> SSIDs;

        public NetworkArrayAdapter(Context context, List<String> SSIDs) {
            this.inflater = LayoutInflater.from(context);
            if(null != SSIDs){
                this.SSIDs = SSIDs;
            } else {
                // Handle an empty network list.
                this.SSIDs = new ArrayList<String>();
            }
        }

        @Override
        public int getCount() {
            return SSIDs.size();
        }

        public void setItems(List<String> SSIDs) {
            this.SSIDs = SSIDs;
        }

        @Override
        public String getItem(int position) {
            return SSIDs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	final String networkName = getItem(position);
        	if(null != networkName) {
	        	if(convertView == null) {
	        		// Populate the ListView row.
		            convertView = inflater.inflate(R.layout.list_item_setup_device_network, parent, false);
		            
		            NetworkHolder holder = new NetworkHolder();
		            holder.networkName = (TextView) convertView.findViewById(R.id.setup_device_network_name);
					holder.checkbox = (ImageView) convertView.findViewById(R.id.setup_device_network_name_checkbox);
					convertView.setTag(holder);
					
					fontManager.setTypefaceForView(FontManager.FontName.FONT_LATO_REGULAR, holder.networkName);
	        	}
	        	
	        	final NetworkHolder holder = (NetworkHolder) convertView.getTag();
	        	
	        	// The listener is replaced on every bind because recycled rows move between
	        	// positions. It must capture this row's networkName.
	        	convertView.setOnClickListener(new View.OnClickListener() { 
	        	    @Override
	        	    public void onClick(View v) {
        	        	// Toggle the selection of this network.
        	        	mCameraSetupInfo.setCameraSSID((networkName.equals(mCameraSetupInfo.getCameraSSID())) ? null : networkName);
        	        	mNetworkAdapter.notifyDataSetChanged();

        	        	// updateUI re-evaluates the Next button for the new selection.
        	        	mUIHandler.post(updateUI);
	        	    }
	        	});

	        	holder.networkName.setText(networkName);
				if(networkName.equals(mCameraSetupInfo.getCameraSSID())){
					holder.checkbox.setImageDrawable(getResources().getDrawable(R.drawable.control_selectcheck));
	        	} else {
	        		holder.checkbox.setImageDrawable(getResources().getDrawable(R.drawable.control_selectunchecked));
	        	}
        	} else {
        		Timber.e("Cannot populate network row because Network Name is null.");
        	}

            return convertView;
        }
        
    };
    
    /**
     * Only cancelConnectionAttemptAndReconnect is ever posted here, so removeCallbacks on it
     * cancels just the failsafe.
     */
    Handler handler = new Handler();
    
    /**
     * Touches views, so it must run on the main thread. It is either posted to mUIHandler or run
     * from code already there.
     */
    Runnable disableDoneButton = new Runnable() {
    	public void run() {
    		mNext.setTextColor(getResources().getColor(R.color.gray));
    		mNext.setClickable(false);
    	}
    };

    Runnable enableDoneButton = new Runnable() {
    	public void run() {
    		mNext.setTextColor(getResources().getColor(R.color.light_blue));
    		mNext.setClickable(true);
    	}
    };
    
    protected DialogInterface.OnClickListener successDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("CAMERA_SETUP_INFO", mCameraSetupInfo);
            mUIBus.post(new ShowFragmentEvent(SetupDeviceNameFragment.newInstance(bundle)));
        }
    };

	/**
	 * Cancel in the connecting dialog: stop the failsafe and remove the camera network
	 * configuration.
	 */
	protected DialogInterface.OnClickListener progressDialogListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int id) {
			// Cancel the failsafe connection retry timer.
			Timber.d("progressDialogListener called.");
			mUIHandler.post(enableDoneButton);
			handler.removeCallbacks(cancelConnectionAttemptAndReconnect);
			restoreOriginalNetworkConnection();
			NetworkUtils.removeWifiNetwork(getActivity(), mCameraSetupInfo.getCameraSSID());
		}
	};
	
	/**
	 * Fires 20 000 ms after connectToDeviceNetwork if nothing cleared it. That happens when the
	 * SSID was never reached or login never finished.
	 */
	Runnable cancelConnectionAttemptAndReconnect = new Runnable() {
		public void run() {
            Timber.d("Running cancelConnectionAttemptAndReconnect");
            mUIHandler.post(enableDoneButton);	// Enable the 'done' button.
			connectToDeviceNetworkFailed();
			restoreOriginalNetworkConnection();
			NetworkUtils.removeWifiNetwork(getActivity(), mCameraSetupInfo.getCameraSSID());
		}
	};
	
	// Get the API version of the camera, then log into it.
	protected void retrieveCameraApiVersion() {
		mCameraService.version()
			.compose(bindToLifecycle())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribeOn(Schedulers.io())
			.subscribe(new Action1<Response>() {
				@Override
				public void call(Response response) {
					try {
						JSONObject responseJson = NetworkUtils.getResponseBodyAsJSONObject(response, true);
						String camVersion = JSONUtils.getJSONString(responseJson, "version");
						// Only the exact string "0.1" selects API 0. A missing or different
						// version, including null, falls to API 1.
						if("0.1".equals(camVersion)) {
							mCameraSetupInfo.setCameraApiVersion(CameraSetupInfo.CAMERA_API_0_1);
						} else {
							// Default to 1.0 API
							mCameraSetupInfo.setCameraApiVersion(CameraSetupInfo.CAMERA_API_1_0);
						}
					} catch(Exception ex) {
						Timber.w(ex, "Unable to process retrieve API version response.");
						
						mProgressDialog.dismiss();			// Dismiss dialog
                        mUIHandler.post(enableDoneButton);	// Enable done button
						mUIBus.post(new ShowToastEvent(ShowToastEvent.TOAST_TYPE.ALERT, getString(R.string.setup_device_select_camera_unable_to_login), ex.getMessage(), 0));
                        restoreOriginalNetworkConnection();			// Reconnect to the original network we were connected to.
						NetworkUtils.removeWifiNetwork(getActivity(), mCameraSetupInfo.getCameraSSID());	// Remove the connection and delete from wifi settings.
						return;
					}

					// Continue on to logging into the camera. 
					connectToCamera();
				}
			}, loginErrorHandler);
    }
	
	/**
	 * Logs into the camera over its setup network using the API version that was detected.
	 */
	protected void connectToCamera() {
		// Sends the stored user name and password. API version 0 uses login0_1; every other value
		// uses login1_0.
		try {
			JSONObject json = new JSONObject();
			json.put("username", mCameraSetupInfo.getCameraUserName());
        	json.put("password", mCameraSetupInfo.getCameraPassword());

			if(mCameraSetupInfo.getCameraApiVersion() == CameraSetupInfo.CAMERA_API_0_1) {
				Timber.d("Sending 0.1 API login request.");
				mCameraService.login0_1(JSONUtils.convertToTypedInput(json))
				 	.compose(bindToLifecycle())
	        		.observeOn(AndroidSchedulers.mainThread())
	        		.subscribeOn(Schedulers.io())
	                .subscribe(loginActionHandler, loginErrorHandler);
			} else {
				Timber.d("Sending 1.0 API login request.");
				mCameraService.login1_0(JSONUtils.convertToTypedInput(json))
				 	.compose(bindToLifecycle())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribeOn(Schedulers.io())
					.subscribe(loginActionHandler, loginErrorHandler);
			}
		} catch (Exception ex) {
			Timber.e(ex, null);

            mUIHandler.post(enableDoneButton);
		}
	}
	
	/**
	 * This method connects to the hotspot of the device.
	 */
	protected void connectToDeviceNetwork() {
		// Without a selected SSID there is nothing to join. A warning is shown and nothing is
		// changed.
		if(mCameraSetupInfo.getCameraSSID() == null) {
            AlertUtils.showToast(getActivity(), AlertUtils.ALERT_TYPE.WARNING, getString(R.string.validation_error), getString(R.string.setup_device_select_camera_network));
            Timber.w("No Setup UVC Micro network was selected.");
			return;
		}

		mWifiManager.disconnect();	// Disconnect from current network.

        WifiConfiguration wifiConfig = new WifiConfiguration();
        // WifiConfiguration expects an ASCII SSID wrapped in quotes, e.g. Setup UVC Micro X
        // becomes "Setup UVC Micro X" with the quotes.
        wifiConfig.SSID = String.format("\"%s\"", mCameraSetupInfo.getCameraSSID());
        // The setup hotspot is treated as an open network with no key management.
        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        int netId = mWifiManager.addNetwork(wifiConfig);

        // The receiver uses this id to re-enable the camera network after a wrong or lost
        // connection.
        mCameraSetupInfo.setWifiNetworkId(netId);			// Set the networkId so we can use it later when connecting.
		// Started before the dialog and receiver, so every path below is covered by the 20 s
		// timeout.
		handler.postDelayed(cancelConnectionAttemptAndReconnect, 20000);	// Start the failsafe timer in case the camera network isn't connected in time.
		
        // Build a dialog letting the user know we're away from the normal network and trying to log into the setup hotspot.
        // The user can cancel the attempt from the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.setup_device_select_camera_connecting_to_camera)
               .setNegativeButton(R.string.cancel, progressDialogListener)
               .setCancelable(false);
        mProgressDialog = builder.create();
        mProgressDialog.show();

        // Register the wifi state change BroadcastReceiver.
        getActivity().registerReceiver(wifiChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}
	
	/**
	 * Called when connecting to the camera's setup network didn't succeed in time.
	 */
	protected void connectToDeviceNetworkFailed() {
		Timber.w("connect to device network failed!");
		
		mProgressDialog.dismiss();												// Dismiss the progress dialog.
        mUIHandler.post(enableDoneButton);	// Enable done button
		// Harmless when called from the failsafe itself. It is needed when this runs on any other
		// path.
		handler.removeCallbacks(cancelConnectionAttemptAndReconnect);			// Ensure the failsafe timer is stopped.
		AlertUtils.showToast(getActivity(), AlertUtils.ALERT_TYPE.ALERT,
                getString(R.string.setup_device_select_camera_connection_error),
                getString(R.string.setup_device_select_camera_failed_to_connect));
	}

    /**
     * Login success. Lines are joined without separators, which is enough for a JSON body.
     */
    protected Action1<Response> loginActionHandler = new Action1<Response>() {
    	public void call(Response response) {
    		try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getBody().in()));
			    StringBuilder stringBuilder = new StringBuilder();
			    String line = null;
	
			    while ((line = reader.readLine()) != null) {
			        stringBuilder.append(line);
			    }
	
			    String jsonResults = stringBuilder.toString();
			    
				JSONObject camInfo = new JSONObject(jsonResults);
				
				// Attempt to parse the camera information.
				try {
					// A missing fwver, mac or model field is stored as null instead of failing.
					mCameraSetupInfo.setFirmwareVersion(camInfo.has("fwver") ? camInfo.getString("fwver") : null);
					mCameraSetupInfo.setMacAddress(camInfo.has("mac") ? camInfo.getString("mac") : null);
					mCameraSetupInfo.setModel(camInfo.has("model") ? camInfo.getString("model") : null);
					mCameraSetupInfo.setCameraName("UVC Micro");
					
				} catch(Exception ex) {
					Timber.e(ex, null);

					// Revert the button back to enabled.
					mUIHandler.post(enableDoneButton);

                    restoreOriginalNetworkConnection();
					AlertUtils.showToast(getActivity(), AlertUtils.ALERT_TYPE.ALERT, getString(R.string.application_error), ex.getMessage());
					return;
				}
				
    			// Only a fully parsed response reaches this point. The dialog and failsafe end
    			// here before moving to the naming step.
    			mProgressDialog.dismiss();
				
    			// Clear the failsafe timer since we're connected to the camera.
				handler.removeCallbacks(cancelConnectionAttemptAndReconnect);

                // Continue on to the next step in the setup process: naming the device.
                Bundle bundle = new Bundle();
                bundle.putParcelable("CAMERA_SETUP_INFO", mCameraSetupInfo);
                mUIBus.post(new ShowFragmentEvent(SetupDeviceNameFragment.newInstance(bundle)));
            } catch(Exception ex) {
			    Timber.e(ex, "error logging into camera. message: " + ex.getMessage());

                mProgressDialog.dismiss();
				
				// Revert the button back to enabled.
	            mUIHandler.post(enableDoneButton);
	            
	            mUIBus.post(new ShowToastEvent(ShowToastEvent.TOAST_TYPE.ALERT, getString(R.string.error_network_error), getString(R.string.error_error_communicating_with_camera), 0));
                restoreOriginalNetworkConnection();
				NetworkUtils.removeWifiNetwork(getActivity(), mCameraSetupInfo.getCameraSSID());	// Remove the connection and delete from wifi settings.
    		}
    	}
    };
    
    /**
     * Any login or version request error. Unauthorized keeps the phone on the camera network and
     * opens an explanation screen. All other errors restore the original network and remove the
     * camera network.
     */
    protected Action1<Throwable> loginErrorHandler = new Action1<Throwable>() {
		public void call(Throwable throwable) {
			mProgressDialog.dismiss();	// Dismiss progress dialog.
            mUIHandler.post(enableDoneButton);	// Enable done button
            
            if(throwable instanceof UnauthorizedException){
            	// Show the screen explaining why you can't access the camera.
            	Bundle bundle = new Bundle();
                bundle.putParcelable("CAMERA_SETUP_INFO", mCameraSetupInfo);
                // This key makes the pushed fragment return its result to this class's name.
                // onResume reads it under that name.
                bundle.putString("FRAGMENT_FOR_RESULT", SetupDeviceSelectCameraFragment.class.getSimpleName());
                mUIBus.post(new ShowFragmentEvent(SetupDeviceUnauthorizedFragment.newInstance(bundle)));
            } else {
                Timber.w(throwable, "error logging into camera. message: " + throwable.getMessage());

				AlertUtils.showToast(getActivity(), AlertUtils.ALERT_TYPE.ALERT, getString(R.string.setup_device_select_camera_unable_to_login), throwable.getMessage());

                restoreOriginalNetworkConnection();			// Reconnect to the original network we were connected to.
				NetworkUtils.removeWifiNetwork(getActivity(), mCameraSetupInfo.getCameraSSID());	// Remove the connection and delete from wifi settings.
            }
		}
	}; 
}
