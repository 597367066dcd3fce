/*
 * Feeds a list view of friends, each row showing a name and a rounded picture loaded with Picasso.
 * Whenever the list is empty, a nameless Friend is added as a single row, and getView returns the
 * caller's emptyView for that row instead of a cell. isEmpty treats that lone nameless row as
 * empty. Cells are inflated once and reused through a ViewHolder kept in the view's tag.
 */
package com.allevan.android.goevent.modules.googlemap.friends.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.gcframework.util.GCViewUtils;
import com.allevan.android.goevent.gcframework.util.RoundedImageTransformation;
import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.goframework.model.Friend;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class FriendsFinderListAdapter extends BaseAdapter{
	
	private List<Friend> friends;
	private Friend placeholder;
	private View emptyView;
	
	private Context context;
	
	public FriendsFinderListAdapter(Context context, List<Friend> friends, View emptyView){
		this.context = context;
		if(friends != null){
			// The caller's list is kept as is, so ensurePlaceholder may add the placeholder into
			// that same list.
			this.friends= friends;
		} else {
			this.friends = new ArrayList<Friend>();
		}
		placeholder = new Friend();
		this.emptyView = emptyView;
		ensurePlaceholder();
	}
	
	// A nameless placeholder friend keeps one row so the empty view is shown
	private void ensurePlaceholder(){
		if(friends.size() == 0){
			friends.add(placeholder);
		}
	}
	
	public boolean isEmpty(){
		// After cleanData, getCount is 1 because of the placeholder, yet this still returns true
		// since that row's name is null.
		return friends.size() == 0 || (friends.size() == 1 && friends.get(0).getName() == null);
	}
	
	public void cleanData(){
		this.friends= new ArrayList<Friend>();
		ensurePlaceholder();
		notifyDataSetChanged();
	}
	
	public void setFriends(List<Friend> friends){
		if(friends != null){
			this.friends= friends;
		} else {
			this.friends = new ArrayList<Friend>();
		}
		ensurePlaceholder();
		notifyDataSetChanged();
	}
	

	@Override
	public int getCount() {
		return friends.size();
	}

	@Override
	public Object getItem(int position) {
		return friends.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(friends.get(position).getName() == null){
			//Empty View
			return emptyView;
		} else {
			//Cell view
			TextView name;
			ImageView my_image;
			
			// A recycled emptyView carries no ViewHolder tag, so it cannot be reused as a cell and
			// a new cell is inflated instead.
			if(convertView == null || convertView == emptyView){
				LayoutInflater layoutInflater=LayoutInflater.from(context);
				convertView=layoutInflater.inflate(R.layout.friends_finder_friend_cell, parent, false);
				GCViewUtils.setBackground(convertView,GOColorManager.from(context).getStateListColorDrawable("transparent", "list_cell_pressed"));
				name = (TextView)convertView.findViewById(R.id.ff_cell_name);
				name.setTextColor(GOColorManager.from(context).getColor("text"));
				my_image = (ImageView)convertView.findViewById(R.id.ff_cell_picture);
				convertView.setTag(new ViewHolder(name, my_image));
			}else{
				name = ((ViewHolder)convertView.getTag()).name;
				my_image = ((ViewHolder)convertView.getTag()).picture;
			}
			
			name.setText(friends.get(position).getName());
			// The default drawable shows until Picasso finishes loading, and the picture is then
			// drawn rounded.
			Picasso.with(context).load(friends.get(position).getPicture()).transform(new RoundedImageTransformation()).placeholder(R.drawable.facebook_friend_default).into(my_image);
			
			return convertView;
		}
	}
	
/**
 * Holds the two child views so findViewById runs only when a cell is first inflated.
 */
private class ViewHolder{
		
		public TextView name;
		public ImageView picture;

		public ViewHolder(TextView name, ImageView picture) {
			this.name = name;
			this.picture = picture;
		}
	}
	

}
