/*
 * Lists the article titles. A tap starts Articles inside ArticleGroup's local activity manager,
 * passing that title and its URL, and swaps the group's view to the new activity's window.
 */
package com.renmetec.bendy.universe.complete;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Lists the articles; a tap opens that article inside ArticleGroup.
 */
public class Titles extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);

		TextView txtTitle=(TextView)findViewById(R.id.title);
		txtTitle.setText("Articles");

		ListView listview = (ListView) findViewById(R.id.mylist);
		listview.setAdapter(new ArrayAdapter<String>(this, R.layout.row, R.id.name, Constant.ARTICLE_TITLES));
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent(Titles.this, Articles.class);
				// Both arrays are indexed by the list position, so they must keep the same length
				// and order.
				i.putExtra("title", Constant.ARTICLE_TITLES[position]);
				i.putExtra("url", Constant.ARTICLE_URLS[position]);
				// Each tap starts under the one id "Articles" with CLEAR_TOP, so the manager
				// reuses that slot rather than keeping a new entry for each tap.
				View v = ArticleGroup.group.getLocalActivityManager().startActivity("Articles",
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
				ArticleGroup.group.replaceView(v, "Articles");
			}
		});
	}
}
