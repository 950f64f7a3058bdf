/*
 * Lists bookmarked articles. It reads bookmark.json from the app files dir, a JSON object whose
 * keys are article urls and whose values are titles, into the parallel lists listarticle and
 * listheads. It shows the titles and, on a tap, opens Articles with the matching url and title. A
 * missing or unreadable file gives an empty list. Back requests an interstitial before leaving.
 */
package com.renmetec.bendy.universe.complete;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Bookmark extends Activity {

	String[] heads, article;
	/**
	 * Static and cleared at each onCreate, so they hold only the latest load.
	 */
	static List<String> listarticle = new ArrayList<String>();
	static List<String> listheads = new ArrayList<String>();
	JSONObject jObject;
	TextView txtTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);

		txtTitle=(TextView)findViewById(R.id.title);
		txtTitle.setText("Bookmark");
		
		try {
			File f = new File(getFilesDir().getPath() + "/bookmark.json");
			FileInputStream stream = new FileInputStream(f);
			String jsonStr = null;
			try {
				FileChannel fc = stream.getChannel();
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

		// no bookmark file yet: show an empty list
		if(jObject == null)
			jObject = new JSONObject();

		// Each key and its value are added in the same step, so heads[i] is the title for
		// article[i].
		Iterator<?> temp=jObject.keys();
        article = null;
        heads = null;
        listarticle.clear();
        listheads.clear();

        while(temp.hasNext()){
            String key= (String )temp.next();
            listarticle.add(key.toString());
            try{
                Object value=jObject.get(key);
                listheads.add(value.toString());
            }
            catch(JSONException jse){}
        }
        // The arrays back both the adapter and the click handler, which indexes them by position.
        article = listarticle.toArray(new String[listarticle.size()]);
        heads = listheads.toArray(new String[listheads.size()]);


        ListView listview = (ListView) findViewById(R.id.mylist);

		if(heads != null)
			listview.setAdapter(new CAdapter(Bookmark.this, R.layout.row, heads));

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent(Bookmark.this, Articles.class);
				i.putExtra("title", heads[position]);
				i.putExtra("url", article[position]);
				startActivity(i);
			}
		});
	}

	public class CAdapter extends ArrayAdapter<String> {
		Context c;

		/**
		 * Binds R.layout.row to the outer heads array, whatever resource and array are passed in.
		 */
		public CAdapter(Context context, int resource, String[] objects) {
			super(context, R.layout.row, heads);
			this.c = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a fresh row on every call and sets its title.
			LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View row = inflater.inflate(R.layout.row, parent, false);
			TextView name = (TextView) row.findViewById(R.id.name);

			//setting Textview for title
			name.setText(heads[position]);

			LinearLayout ll=(LinearLayout)row.findViewById(R.id.ll);

			// Rounds the top of the first row and the bottom of the last; a single row matches
			// position 0 first, so it gets only the top style.
			if(position==0)
				ll.setBackgroundResource(R.drawable.ic_graphic_round_top);
			else if(position==heads.length-1)
				ll.setBackgroundResource(R.drawable.ic_graphic_round_bottom);
			return row;
		}
	}
	
	  @Override
	  public void onBackPressed() {
		  
		  // The ad request is made before the default Back handling finishes the activity.
		  AdmobInterstital mInterstital=new AdmobInterstital();
	    	mInterstital.showInterstital(Bookmark.this);
	      super.onBackPressed();
	  }
}
