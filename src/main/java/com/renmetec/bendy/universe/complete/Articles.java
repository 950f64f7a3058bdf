/*
 * Shows one guide article named by the "url" and "title" intent extras: a PDF viewer handles urls
 * ending in pdf and a WebView handles the rest. The asset's plain text is kept for sharing. A
 * share button opens a three-item menu, and a bookmark button toggles the url in bookmark.json, a
 * JSON object mapping url to title that Bookmark also reads. Two AsyncTasks load and save that
 * file through the shared jObject and the static isBookmarked.
 */
package com.renmetec.bendy.universe.complete;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.viewer.QPDFViewerView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.NoSuchElementException;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public  class Articles extends Activity {

	String url;
	ImageView imgbookmark,share;
	ProgressBar loading;
	/**
	 * Static, so the encoded share values persist across Articles instances; each one is replaced
	 * only when its source field is non-empty.
	 */
	public static String url_share="";
	public static  String img_share="";
	public static String title_share="";
	public static String body_share="";
	String body_shr,img_shr="",url_shr="",title_shr;
	JSONObject jObject=null;
	/**
	 * 1 when the current url is a key in bookmark.json, else 0; passed to toggleBookmark to choose
	 * between adding and removing.
	 */
	static int isBookmarked;
	static String[] titleArray;
	static int[] urlArray;
	String[] Carticle = Constant.ARTICLE_URLS;
	AdView adView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.article);
		
		// Shows an ad when the counter reaches the threshold, then resets it to 0, and the
		// increment below makes it 1. With a threshold of 3, the ad would show again on the third
		// opening after this one.
		if(admob.mCount==admob.nbShowInterstitial)
		{
			AdmobInterstital mInterstital=new AdmobInterstital();
			mInterstital.showInterstital(Articles.this);
			admob.mCount=0;
		}
		
		admob.mCount++;
		
		adView = (AdView)findViewById(R.id.adView);
		adView.loadAd(new AdRequest.Builder().build());
		
		imgbookmark=(ImageView)findViewById(R.id.imgbookmark);
		share=(ImageView)findViewById(R.id.share);
		
		loading =(ProgressBar)findViewById(R.id.loading);
		

		Bundle extras = getIntent().getExtras();
		// Callers must supply both the "url" and "title" extras; Bookmark passes the stored url
		// and title.
		url = extras.getString("url");
		
		TextView txtTitle=(TextView)findViewById(R.id.title);
		txtTitle.setText(getIntent().getExtras().getString("title"));
		
		
		try {
			InputStream is = Articles.this.getAssets().open(url.replace("file:///android_asset/", ""));

			// The buffer is sized from available() and filled by a single read, then decoded with
			// the platform default charset; an IOException aborts creation.
			byte[] buffer = new byte[is.available()];
			is.read(buffer);
			is.close();
			String text = new String(buffer);
			body_shr=text;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		// Converts the HTML into plain text, used as the share summary and the SMS body.
		body_shr= Html.fromHtml(body_shr).toString();
		
		if(url.endsWith("pdf")){
			// The viewer replaces the inflated layout as the content view, and the document is
			// read from the same asset path.
			QPDFViewerView view = new QPDFViewerView(this);
	        view.setActivity(this);
	        setContentView(view);
	        
	        try {
	        
	        	InputStream in = getResources().getAssets().open(url.replace("file:///android_asset/", ""));
	        	view.setDocument(new PDFDocument(in,null));
	        } catch (PDFException e) {
	        	e.printStackTrace();
	        } catch (IOException e) {
	        	e.printStackTrace();
	        }

		}else{
		
			WebView webview = (WebView) findViewById(R.id.webview);
			webview.getSettings().setJavaScriptEnabled(true);
			webview.getSettings().setDefaultTextEncodingName("utf-8");
			// Returning true stops the WebView from following links itself and sends each one to
			// the OpenWith confirmation.
			webview.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url)    {
					OpenWith(url);
					return true;
				}
			});

			webview.getSettings().setJavaScriptEnabled(true);
			webview.loadUrl(url);
		
		}
		title_shr=getIntent().getExtras().getString("title");
		try {
			
			// URL-encodes each non-empty field so it can go into a query string; any failure is
			// ignored and leaves the statics as they were.
			if(!body_shr.equals(""))
			body_share = URLEncoder.encode(body_shr,"UTF-8");
			
			if(!title_shr.equals(""))
			title_share = URLEncoder.encode(title_shr,"UTF-8");
			
			if(!url_shr.equals(""))
			url_share = URLEncoder.encode(url_shr,"UTF-8");
			
			if(!img_shr.equals(""))
			img_share = URLEncoder.encode(img_shr,"UTF-8");
			
		} catch (Exception e) {}
		
		// The ids 1, 2 and 3 are the values onItemClick compares actionId against.
		final ActionItem fb	= new ActionItem(1,"Share via Facebook");
		final ActionItem tw = new ActionItem(2, "Share via Twitter");
		final ActionItem sms = new ActionItem(3, "Share via SMS");
		final QuickAction quickAction = new QuickAction(this,1);
		
		//add action items into QuickAction
		quickAction.addActionItem(fb);
		quickAction.addActionItem(tw);
		quickAction.addActionItem(sms);
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
		@Override
		public void onItemClick(QuickAction source, int pos,
		int actionId) {
		//here we can filter which action item was clicked with pos or actionId parameter
			if (actionId == 1) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW);
				browserIntent.setData(Uri.parse("https://www.facebook.com/sharer/sharer.php?s=100&p%5Btitle%5D="+title_share+"&p%5Bsummary%5D="+body_share+"&p%5Burl%5D="+url_share+"&p%5Bimages%5D%5B0%5D="+img_share+"&"));
				startActivity(browserIntent);
				}
				else if (actionId == 2) {
 				Intent browserIntent = new Intent(Intent.ACTION_VIEW);
				browserIntent.setData(Uri.parse("https://twitter.com/intent/tweet?url="+""+"&text="+body_share));
				startActivity(browserIntent);
				}
				else if (actionId == 3) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
				// The SMS body takes the raw plain text, not the URL-encoded copy.
				intent.putExtra("sms_body", body_shr);
				intent.setType("vnd.android-dir/mms-sms");
				startActivity(intent);
				}
			}
		});
		quickAction.setOnDismissListener(new QuickAction.OnDismissListener() {
		@Override
		public void onDismiss() {
	
			}
		});
		share.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			quickAction.show(v);
		}
		});


		// Loads bookmark.json in the background and sets the icon and isBookmarked from it.
		new checkBookmark().execute();

		imgbookmark.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Passes the current state; the task adds the url when it is 0 and removes it
				// otherwise.
				new toggleBookmark().execute(isBookmarked);
			}
		});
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
          new AlertDialog.Builder(this)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle("Open Link")
        .setMessage("Do you want to allow Browser to open the link ?")
        .setPositiveButton("Allow", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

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

    // function to get string from inputstream
    String convertStreamToString(InputStream is) {
        try {
            // The \\A delimiter matches only at the start of input, so next() returns the whole
            // stream as one token; an empty stream throws NoSuchElementException, which becomes an
            // empty string.
            return new Scanner(is).useDelimiter("\\A").next();
        } catch (NoSuchElementException e) {
            return "";
        }
    }
    
	public class checkBookmark extends AsyncTask<Void, Void, Void>{
		
		

		@Override
		protected void onPreExecute() {
			// Swaps the bookmark icon for the spinner unless the spinner is already showing.
			if(!loading.isShown())
			{
				loading.setVisibility(View.VISIBLE);
				imgbookmark.setVisibility(View.GONE);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {

			try {
				File f = new File(getFilesDir().getPath() + "/bookmark.json");
				FileInputStream stream = new FileInputStream(f);
				String jsonStr = null;
				try {
					FileChannel fc = stream.getChannel();
					// Maps the whole file read-only and decodes it with the default charset; a
					// missing or unparsable file leaves jObject null, which counts as no
					// bookmarks.
					MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
					jsonStr = Charset.defaultCharset().decode(bb).toString();
				}
				finally {
					stream.close();
				}

				// put response to json object
				jObject = new JSONObject(jsonStr);
			}

			catch (Exception e) {
				jObject=null;
			}

			return null;
		}
		protected void onPostExecute(Void result) {

			imgbookmark.setImageResource(R.drawable.fav);
			isBookmarked=0;
			try
			{
				// getString throws when jObject is null or has no key for this url, and the empty
				// catch then keeps the unbookmarked icon and 0.
				if(jObject.getString(url) != null){
						imgbookmark.setImageResource(R.drawable.faved);
						isBookmarked=1;
					}
			}catch(Exception e){}

			loading.setVisibility(View.GONE);
			imgbookmark.setVisibility(View.VISIBLE);
		}
	}

	public class toggleBookmark extends AsyncTask<Integer, Void, Void>{

		protected void onPreExecute() {
			if(!loading.isShown())
			{
				loading.setVisibility(View.VISIBLE);
				imgbookmark.setVisibility(View.GONE);
			}
		}

		@Override
		protected Void doInBackground(Integer... isBkMarked) {
			
			// Adding creates the object on first use and maps url to title; removing deletes the
			// key.
			if(isBkMarked[0]==0){
				try {
					if(jObject==null)
						jObject=new JSONObject();
					jObject.put(url,title_shr);
					isBookmarked=1;
				} catch (JSONException e) {}
			}
			else{
				jObject.remove(url);
				isBookmarked=0;
			}
			try {
				// Rewrites the whole file from the current object; write errors are ignored, and
				// the icon still follows isBookmarked.
				FileWriter file = new FileWriter(getFilesDir().getPath() + "/bookmark.json");
				file.write(jObject.toString());
				file.flush();
				file.close();
			} catch (IOException e) {}

			return null;
		}
		protected void onPostExecute(Void result) {

			imgbookmark.setImageResource(R.drawable.fav);
			if(isBookmarked==1)
				imgbookmark.setImageResource(R.drawable.faved);

			loading.setVisibility(View.GONE);
			imgbookmark.setVisibility(View.VISIBLE);
		}

	}


	@Override
	protected void onDestroy() {
		
		// Releases the banner ad when the activity is destroyed.
		if (adView != null) {
		      adView.destroy();
		    }
		
		super.onDestroy();
	}
	
}
