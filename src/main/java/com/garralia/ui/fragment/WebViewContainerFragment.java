/*
 * Keeps the inflated container in the inherited containerView so it is built once, and calls
 * setupWebView on every onCreateView, including when the existing container is returned.
 */
package com.garralia.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belnorex.privacyvault.R;

public class WebViewContainerFragment extends WebViewBaseFragment
{	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if (containerView == null)
		{
			containerView = (ViewGroup) inflater.inflate(R.layout.c_webview_container_fragment, container, false);
		}

		setupWebView();
		return containerView;
	}
}
