/*
 * Hosts the article screens in one window, starting Titles under the id "Titles", and keeps a
 * stack of the shown activity ids. replaceView pushes an id, requests an interstitial and shows
 * the view. back pops the top id and restarts the new top from its stored intent, or finishes the
 * group when the stack empties.
 */
package com.renmetec.bendy.universe.complete;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

public class ArticleGroup extends ActivityGroup {

	 
	public static ArticleGroup group;
	 

	 
	private ArrayList<String> history;
	
	 AdView adView;
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  history = new  ArrayList<String>();
	  group = this;
	  View view = getLocalActivityManager().startActivity("Titles",
	    new Intent(this, Titles.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
	    .getDecorView();
	  replaceView(view,"Titles");
	 }
	  public void replaceView(View v,String str) {
	  history.add(str);
	  // Every push requests a new interstitial, including the first Titles screen pushed from
	  // onCreate.
	  AdmobInterstital mInterstital=new AdmobInterstital();
	  mInterstital.showInterstital(ArticleGroup.this);
	  setContentView(v);
	 }
	  
	  public void back() {
	   if(history.size() > 0) {
	    history.remove(history.size()-1);
	    if(history.size()>0){
	    LocalActivityManager mgr = getLocalActivityManager();
	     // Reuses the intent of the activity already registered under that id, with CLEAR_TOP
	     // added.
	     String id = history.get(history.size()-1);
	    setContentView(mgr.startActivity(id,
	      mgr.getActivity(id)
	        .getIntent()
	        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
	        .getDecorView());
	    }else
	    	finish();
	   }else
	    	finish();
	 }
	  @Override
	  public void onBackPressed() {
		  group.back();
		  AdmobInterstital mInterstital=new AdmobInterstital();
    		mInterstital.showInterstital(ArticleGroup.this);
	   
	  }
}
