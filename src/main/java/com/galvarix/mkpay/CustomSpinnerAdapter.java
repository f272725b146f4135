/*
 * Supplies the views for a spinner over a list of strings, inflating R.layout.cspinner both for
 * the closed spinner and for each drop-down row. getView and getDropDownView both hand off to
 * getCustomView, and the two cases differ only in padding and text colour: drop-down rows get
 * 48/24 padding with black text, and the closed view gets no padding with white text.
 */
package com.galvarix.mkpay;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomSpinnerAdapter extends ArrayAdapter {
    private Context ctx;
    private ArrayList <String> TEXT;
    /**
     * The list is kept in TEXT as well as handed to the superclass, so getCustomView can read
     * labels directly.
     */
    public CustomSpinnerAdapter (Context context, int textViewResourceId, ArrayList<String> objects) {
        super(context, textViewResourceId, objects);
        TEXT = objects;
        ctx = context;
    }
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return  getCustomView(position, convertView, parent, true);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent, false);
    }

    public View getCustomView(int position, View convertView,ViewGroup parent, Boolean isdropdown) {
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout  = inflater.inflate(R.layout.cspinner, parent, false);
        if(isdropdown){
            layout.setPadding(48,24,48,24);
        }else{
            layout.setPadding(0,0,0,0);
        }
        TextView label = (TextView) layout.findViewById(R.id.spinner_label);
        // position indexes TEXT directly, so a position outside the list throws
        // IndexOutOfBoundsException.
        label.setText(TEXT.get(position));
        if(isdropdown) {
            label.setTextColor(Color.BLACK);
        }else{
            label.setTextColor(Color.WHITE);
        }
        return layout;
    }
}
