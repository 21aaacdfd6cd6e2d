/*
 * Adapts a list of PublicListItem records to rows of a list view, each row showing the item's name
 * and pcode, an icon chosen from its image kind and a status marker. The list is held by
 * reference, so callers change the rows by editing it. getItemNameAtPosition and
 * getItemMsgidAtPosition let click handlers map a row position back to its item.
 */
package com.example.mode;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.qzqcapp.R;

import java.util.List;

public class PublicAdapter extends BaseAdapter {

	private Context context;
	private List<PublicListItem> myList;

	public PublicAdapter(Context context, List<PublicListItem> myList) {
		this.context = context;
		this.myList = myList;
	}

	// 获取数据集中的元素的总数

	@Override
	public int getCount() {
		return myList.size();
	}

	// 获取数据集中与指定索引对应的数据项

	@Override
	public Object getItem(int position) {
		return myList.get(position);
	}

	// 获取指定行对应的ID

	@Override
	public long getItemId(int position) {
		// The position doubles as the ID, so IDs run from 0 to getCount()-1 and follow the list
		// order rather than the items.
		return position;
	}

	// 获取每一个项目视图的显示效果

	@Override
	@SuppressLint({"ViewHolder", "InflateParams"})
	public android.view.View getView(int position, android.view.View convertView, ViewGroup parent) {
		PublicListItem myListItem = myList.get(position);
		// A new row is inflated on every call; convertView is not reused.
		View myView = LayoutInflater.from(context).inflate(R.layout.pubilc_item, null);
		if (myView != null) {
			ImageView imageHead = (ImageView) myView.findViewById(R.id.image_head);
			ImageView imageState = (ImageView) myView.findViewById(R.id.image_state);
			TextView mText = (TextView) myView.findViewById(R.id.mText);
			TextView mText1 = (TextView) myView.findViewById(R.id.mText1);
			mText.setText(myList.get(position).getName());
			mText1.setText(myList.get(position).getPcode());
			// Status "0" shows the state marker and any other value hides it; status and image
			// must be non-null because equals is called on them.
			if (myList.get(position).getStatus().equals("0")) {
				imageState.setVisibility(ImageView.VISIBLE);
			} else {
				imageState.setVisibility(ImageView.GONE);
			}

			// Image "video" and image "notice" each choose a drawable; any other value leaves the
			// layout's default image in place.
			if (myList.get(position).getImage().equals("video")) {
				imageHead.setImageResource(R.drawable.video_history);
			} else if (myList.get(position).getImage().equals("notice")) {
				imageHead.setImageResource(R.drawable.laba);
			}
		}
		return myView;
	}

	// 根据位置获取项目名字

	public String getItemNameAtPosition(int position) {
		PublicListItem myListItem = myList.get(position);
		return myListItem.getName();

	}

	// 根据位置获取项目消息id

	public String getItemMsgidAtPosition(int position) {
		PublicListItem myListItem = myList.get(position);
		return myListItem.getMsgid();

	}
}
