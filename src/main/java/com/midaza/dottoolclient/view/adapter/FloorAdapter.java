/*
 * Turns a list of floor models into list rows that show each floor's name and highlight the row
 * whose floor id matches the current floor id. setFloorData replaces the rows in reversed order,
 * and setCurFloorId moves the highlight; both ask the list to redraw. getView reuses recycled rows
 * through a tag-held ViewHolder, and getFloorId maps a row position back to its floor id.
 */
package com.midaza.dottoolclient.view.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.midaza.dottoolclient.R;
import com.midaza.lib_mapmodule.model.IFloorModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FloorAdapter extends BaseAdapter {
    private Context                 mContext    = null;
    private List<IFloorModel>       floorData = new ArrayList<>();
    private String                  mCurFloorId = null;


    public FloorAdapter(Context context) {
        mContext = context;
    }

    public void setFloorData(List<IFloorModel> data) {
        floorData.clear();
        // Collections.reverse works in place, so the caller's list is reversed as well. For
        // example, [B1, F1, F2] is shown top to bottom as F2, F1, B1. A null list throws here
        // after the old rows have already been cleared.
        Collections.reverse(data);
        floorData.addAll(data);
        notifyDataSetChanged();
    }

    public void setCurFloorId(String floorId) {
        mCurFloorId = floorId;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return floorData.size();
    }

    @Override
    public IFloorModel getItem(int position) {
        return floorData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row position, so ids follow the current order and change after
        // setFloorData.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (null == convertView) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.itemview_floor, null);
            holder = new ViewHolder(convertView);
            // Keeping the holder in the view's tag lets recycled rows skip findViewById.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String floorName = getItem(position).getFloorName();
        // setName ignores null or empty names, which leaves the TextView's current text in place.
        holder.setName(floorName);

        // TextUtils.equals treats two nulls as equal. While mCurFloorId is still null, only a
        // floor whose id is also null gets highlighted.
        if (TextUtils.equals(mCurFloorId, getItem(position).getFloorId())) {
            convertView.setBackgroundColor(mContext.getResources().getColor(R.color.item_view_selected));
        } else {
            // Recycled rows keep their last background, so unselected rows must be reset to white
            // explicitly.
            convertView.setBackgroundColor(Color.WHITE);
        }

        return convertView;
    }

    public String getFloorId(int position) {
        // An out-of-range position, including -1 from a list callback, yields null instead of
        // throwing.
        if (position < 0 || position >= floorData.size()) {
            return null;
        }

        return floorData.get(position).getFloorId();
    }


    private static class ViewHolder {
        private TextView                tvName      = null;

        public ViewHolder(View convertView) {
            if (null != convertView) {
                tvName = (TextView) convertView.findViewById(R.id.tvName);
            }
        }

        public void setName(String name) {
            if (null != tvName && !TextUtils.isEmpty(name)) {
                tvName.setText(name);
            }
        }
    }
}
