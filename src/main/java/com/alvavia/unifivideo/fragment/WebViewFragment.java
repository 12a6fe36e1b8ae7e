package com.alvavia.unifivideo.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a web page inside the app. Arguments: "URL" (the page) and "TITLE" (the toolbar title).
 */
public class WebViewFragment extends BaseFragment {

    public static BaseFragment newInstance(Bundle args) {
        BaseFragment fragment = new WebViewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        // Links open in this view rather than in the browser.
        webView.setWebViewClient(new WebViewClient());
        if (getArguments() != null && getArguments().getString("URL") != null) {
            webView.loadUrl(getArguments().getString("URL"));
        }
        return webView;
    }

    @Override
    public CharSequence getTitle() {
        return getArguments() != null ? getArguments().getString("TITLE") : null;
    }
}
