/*
 * Backs a list view with an in-memory list of BlueInfo entries that callers fill with insertitem
 * and empty with clearitem. getCount, getItem and getView all read that same list by position, so
 * the view shows entries in insertion order. Each row shows the entry's name, MAC and signal text.
 */
package com.smart.smartbms;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class AdapterArryItem extends BaseAdapter
{
	private ArrayList<BlueInfo> blueInfoLisd;
	private Context mContext;
	public AdapterArryItem(Context context)
	{
		mContext = context;
		blueInfoLisd = new ArrayList<BlueInfo>();
	}
	public void insertitem(BlueInfo item)
	{
		blueInfoLisd.add(item);
	}
	/**
	 * The argument is ignored; every entry is removed, whatever item is passed.
	 */
	public void clearitem(BlueInfo item)
	{
		blueInfoLisd.clear();
	}
	public BlueInfo getinfo(int index)
	{
	    return blueInfoLisd.get(index);
	}
	@Override
	public int getCount()
	{
		return blueInfoLisd.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return blueInfoLisd.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		// The id is just the position, so ids shift when the list is cleared and refilled.
		return position;
	}

	@Override
	public View getView(int position, View contentView, ViewGroup parent)
	{
		// A new row is inflated on every call and the passed-in contentView is not reused.
		contentView=LayoutInflater.from(mContext).inflate(R.layout.blueitem, null);
		TextView itemName=contentView.findViewById(R.id.itemName1);
		TextView itemMac=contentView.findViewById(R.id.itemMac1);
		TextView signal=contentView.findViewById(R.id.signal1);	
		BlueInfo blueset = blueInfoLisd.get(position);
		    itemName.setText(blueset.getblueName());
		    itemMac.setText(blueset.getMac());
		    signal.setText(blueset.getsignal());
		return contentView;
	}
}
