/*
 * Shows the About page by loading Constant.ABOUT into a JavaScript-enabled WebView under an "About
 * Us" title. Every link click is intercepted, and the user must confirm in a dialog before the
 * system browser opens it. On Back it pops the hosting AboutGroup's stack and requests an
 * interstitial ad.
 */
package com.renmetec.bendy.universe.complete;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

public class AboutUS extends Activity
{  
	@Override
 	protected void onCreate(Bundle savedInstanceState)
 	{ 
 	    super.onCreate(savedInstanceState);
 	   
 	    setContentView(R.layout.aboutus);
 	    
 	    TextView txtTitle=(TextView)findViewById(R.id.title);
 	    txtTitle.setText("About Us");
 	    
 	  
 	    
 	    WebView webview = (WebView) findViewById(R.id.webview);
 	    webview.getSettings().setJavaScriptEnabled(true);
 	   // Returning true keeps the WebView from following the link itself, so OpenWith decides what
 	   // happens instead.
 	   webview.setWebViewClient(new WebViewClient() {
 		   @Override
 	    public boolean shouldOverrideUrlLoading(WebView view, String url)    {
 			   OpenWith(url);
 	        return true;
 	        
 	       }
 	   });
 	    webview.getSettings().setJavaScriptEnabled(true);
 	    webview.loadUrl(Constant.ABOUT);
 	   
 	    
 	    
 	  
 	}

	
	 void OpenWith(String url)
     {
		 Log.d("url",url);
		 String url_sub=url.startsWith("file:///android_asset/") ? url.substring(22) : url;
		 Log.d("url substr",url_sub);
         final String furl;
         if(url_sub.startsWith("http"))
         	furl=url_sub;
         else {
         	 furl="http://"+url_sub;
         	 Log.d("url after",furl);
         }
         // The browser opens only after Allow; No just dismisses the dialog.
         new AlertDialog.Builder(this)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle("Open Link")
        .setMessage("Do you want to allow Browser to open the link ?")
        .setPositiveButton("Allow", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            	 // furl is final so that this click listener can capture it.
            	 Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(furl));
         		 startActivity(browserIntent);
              

            }

        })
        .setNegativeButton("No", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

            }

        })
        .show();
     }
	
	
	  
	  @Override
	  public void onBackPressed() {
		  // Pops AboutGroup's history and requests an ad before the default Back handling runs.
		  AboutGroup.group.back();
		  AdmobInterstital mInterstital=new AdmobInterstital();
    		mInterstital.showInterstital(AboutUS.this);
	   
		  super.onBackPressed();
	  }
}
