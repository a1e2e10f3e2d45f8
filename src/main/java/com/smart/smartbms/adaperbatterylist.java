/*
 * Feeds a RecyclerView a fixed list of 24 BatteryInfo rows. Each row is inflated from the
 * battery_item layout and shows getid and getblueName in two TextViews.
 */
package com.smart.smartbms;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class  adaperbatterylist extends RecyclerView.Adapter<adaperbatterylist.mViewHolder> {

    private LayoutInflater mLayoutInflater;
    private ArrayList<BatteryInfo> mData;
    private  Context mcontext;

    public adaperbatterylist(Context context) {
        mcontext=context;
        mLayoutInflater = LayoutInflater.from(context);
        mData = new ArrayList<>();

        // Prefills rows numbered 1 to 24. The private list is never added to or removed from
        // afterwards, so getItemCount always returns 24.
        for (int i=0;i<24;i++){
            mData.add(new BatteryInfo(String.valueOf(i+1),"0V","a"));
        }
    }

    /**
     * Returns the stored element itself, not a copy, and an index outside 0 to 23 throws
     * IndexOutOfBoundsException. Changes to the element appear only after the adapter is notified
     * and rebinds the row.
     */
    public BatteryInfo getinfo(int index) {
        return mData.get(index);
    }

    class mViewHolder extends RecyclerView.ViewHolder {

        TextView mTextView1;
        TextView mTextView2;
        mViewHolder(View itemView) {
            super(itemView);
            mTextView1 = itemView.findViewById(R.id.batteryid);
            mTextView2 = itemView.findViewById(R.id.batteryVoltage);

        }
    }

    @Override
    public mViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new mViewHolder(mLayoutInflater
                .inflate(R.layout.battery_item, parent, false));
    }

    @Override
    public void onBindViewHolder(mViewHolder holder, int position) {
        holder.mTextView1.setText(mData.get(position).getid());
        holder.mTextView2.setText(mData.get(position).getblueName());
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }
}
