/*
 * Shows the privacy policy in a WebView. It loads the hosted page when NetworkChecker reports the
 * device online, and otherwise loads the copy bundled in the app's assets and asks the user to
 * connect. A cancelable loading dialog is shown before either load. It is dismissed in
 * onPageFinished, or in the catch if loadUrl throws. Load errors appear as a toast with the
 * WebView's description.
 */
package com.belnorex.privacyvault;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import com.belnorex.privacyvault.network.NetworkChecker;

public class CPrivacyPolicyActivity extends Activity
{

    ProgressDialog loadingDialog;
    WebView webView;
    ImageView backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.c_activity_privacy_policy);
        // Cancelable and dismissed on an outside touch, so the user can close it if the page never
        // finishes.
        loadingDialog = new ProgressDialog(this, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
        loadingDialog.setMessage("Please wait...");
        loadingDialog.setCancelable(true);
        loadingDialog.setCanceledOnTouchOutside(true);
        backButton = findViewById(R.id.fback);
        webView = findViewById(R.id.webView1);
        backButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // The on-screen back button behaves the same as the system back key.
                onBackPressed();
            }
        });

        // The policy is a static page, so JavaScript stays off for the hosted and the bundled copy.
        webView.getSettings().setJavaScriptEnabled(false);
        final Activity activity = this;

        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                // Only the toast is shown here. The loading dialog is left for onPageFinished to
                // dismiss.
                Toast.makeText(activity, description, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                loadingDialog.dismiss();
                super.onPageFinished(view, url);
            }
        });
        // Online: hosted policy page; offline: bundled copy
        if (NetworkChecker.getInstance(getApplicationContext()).isOnline(getApplicationContext()))
        {
            loadingDialog.show();
            try
            {
                webView.loadUrl("https://policy-host.example/2018/07/privacy-policy.html");
            } catch (Exception e)
            {
                loadingDialog.dismiss();
            }

        } else
        {
            loadingDialog.show();
            try
            {
                // This URL form reads Privacypolicy.html from the app's assets folder.
                webView.loadUrl("file:///android_asset/Privacypolicy.html");
            } catch (Exception e)
            {
                loadingDialog.dismiss();
            }
            Toast.makeText(getApplicationContext(), "Please connect to internet! ", Toast.LENGTH_LONG).show();
        }


    }
}
