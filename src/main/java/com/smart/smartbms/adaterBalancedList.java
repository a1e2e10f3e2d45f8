/*
 * Supplies a RecyclerView with 24 text rows from the balanceditem layout, one TextView each. The
 * rows are backed by a list of strings that callers replace through setitem.
 */
package com.smart.smartbms;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class adaterBalancedList  extends RecyclerView.Adapter<adaterBalancedList.mViewHolder> {

    private LayoutInflater mLayoutInflater;
    private ArrayList<String> mData;
    private  Context mcontext;

    public adaterBalancedList(Context context) {
        mcontext=context;
        mLayoutInflater = LayoutInflater.from(context);
        mData = new ArrayList<>();

        // Each row starts as its 1-based number followed by 关闭; for example, index 2 holds "3关闭".
        for (int i=0;i<24;i++){
            mData.add(String.valueOf(i+1)+"关闭");
        }
    }

    /**
     * Replaces the string in place without calling any notify method, so the caller must notify
     * the adapter for the change to appear. index must be 0 to 23.
     */
    public void setitem(int index, String item) {
        mData.set(index, item);
    }

    class mViewHolder extends RecyclerView.ViewHolder {

        TextView mTextView1;

        mViewHolder(View itemView) {
            super(itemView);
            mTextView1 = itemView.findViewById(R.id.balancedid);
        }
    }

    @Override
    public mViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new mViewHolder(mLayoutInflater
                .inflate(R.layout.balanceditem, parent, false));
    }

    @Override
    public void onBindViewHolder(mViewHolder holder, int position) {
        holder.mTextView1.setText(mData.get(position));

    }

    @Override
    public int getItemCount() {
        return mData.size();
    }
}
