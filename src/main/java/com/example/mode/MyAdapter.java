/*
 * Backs a Spinner or list with a list of MyListItem, showing each item's name in the textView1
 * view of the mode_item layout.
 */
package com.example.mode;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.qzqcapp.R;

import java.util.List;

/**
 * Spinner的适配器：每行显示MyListItem的name
 */
public class MyAdapter extends BaseAdapter {

	private Context context;
	private List<MyListItem> myList;

	public MyAdapter(Context context, List<MyListItem> myList) {
		this.context = context;
		this.myList = myList;
	}

	@Override
	public int getCount() {
		return myList.size();
	}

	@Override
	public Object getItem(int position) {
		return myList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the row id, because the items carry no id of their own.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View myView = convertView;
		if (myView == null) {
			// Passing parent with attachToRoot false gives the row layout params from the parent
			// without adding it to the parent; the AdapterView adds it itself.
			myView = LayoutInflater.from(context).inflate(R.layout.mode_item, parent, false);
		}
		// A recycled convertView is reused as it is, so the text must be set on every call;
		// otherwise a reused row would show the text of its old item.
		TextView textView = (TextView) myView.findViewById(R.id.textView1);
		textView.setText(myList.get(position).getName());
		return myView;
	}
}
