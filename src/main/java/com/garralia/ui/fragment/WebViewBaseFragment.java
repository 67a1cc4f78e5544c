package com.garralia.ui.fragment;

import android.app.Fragment;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.garralia.manager.BrowserSession;
import com.garralia.ui.controller.BrowserController;

/**
 * Shows the current tab's WebView in containerView; the browser activity makes and sets up the
 * WebView when the tab loads its first page.
 */
public abstract class WebViewBaseFragment extends Fragment
{
	protected ViewGroup containerView;

	/**
	 * Moves the current tab's WebView into containerView, taking it out of any view that held it.
	 */
	protected void setupWebView()
	{
		BrowserController controller = BrowserSession.getInstance().getController();
		if (controller == null || controller.getCurrentTab() == null)
			return;

		WebView webView = controller.getCurrentTab().getWebView();
		if (webView == null)
			return;

		if (webView.getParent() != null)
			((ViewGroup) webView.getParent()).removeView(webView);

		containerView.removeAllViews();
		containerView.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}
}
