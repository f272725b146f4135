/*
 * Builds the rows of a list from ListViewModel items: each row is inflated from R.layout.list_item
 * and filled with the model's icon, title and counter, with the counter shown only when the model
 * asks for it.
 */
package com.galvarix.mkpay;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ListViewAdapter extends ArrayAdapter<ListViewModel> {
    private Context ctx;

    public ListViewAdapter(Context context, ArrayList<ListViewModel> models) {
        super(context, R.layout.list_item, models);
        ctx = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is not reused, so every call inflates a fresh row; passing false leaves the
        // row detached so the list attaches it itself.
        View row = inflater.inflate(R.layout.list_item, parent, false);
        ListViewModel model = getItem(position);
        ((ImageView) row.findViewById(R.id.item_icon)).setImageResource(model.getIcon());
        ((TextView) row.findViewById(R.id.item_title)).setText(model.getTitle());
        TextView counter = (TextView) row.findViewById(R.id.item_counter);
        counter.setText(model.getCounter());
        // GONE rather than INVISIBLE also frees the counter's space in the row when isShowCounter
        // is false.
        counter.setVisibility(model.isShowCounter() ? View.VISIBLE : View.GONE);
        return row;
    }
}
