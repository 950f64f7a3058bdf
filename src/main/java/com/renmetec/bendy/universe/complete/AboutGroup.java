/*
 * Hosts child activities in one window through LocalActivityManager and keeps a stack of their ids
 * so Back can return to the previous screen. onCreate starts AboutUS under the id "About" and
 * pushes that id. replaceView pushes an id and shows a view. back pops the top id and restarts the
 * new top, or finishes the group when the stack is empty; with only "About" on the stack, one Back
 * empties it and finishes.
 */
package com.renmetec.bendy.universe.complete;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;

public class AboutGroup extends ActivityGroup {

	 
	/**
	 * Set in onCreate so child activities can reach the most recently created host.
	 */
	public static AboutGroup group;
	 

	 
	private ArrayList<String> history;
	
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  history = new  ArrayList<String>();
	  group = this;
	  View view = getLocalActivityManager().startActivity("About",
	    new Intent(this, AboutUS.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
	    .getDecorView();
	  replaceView(view,"About");
	 }
	 
	 
	  public void replaceView(View v,String str) {
	  history.add(str);
	  setContentView(v);
	 }
	  
	  public void back() {
	   if(history.size() > 0) {
	    history.remove(history.size()-1);
	    if(history.size()>0){
	    LocalActivityManager mgr = getLocalActivityManager();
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
	   
	  }
}
