/*
 * Fills the emoticon grid: each cell inflates row_expression once, reusing a recycled view when
 * given, and shows the drawable whose resource name is the item string, looked up in the app's
 * package at draw time.
 */
package cn.elrotia.gaoshou.modules.chat.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import cn.elrotia.gaoshou.R;

import java.util.List;

/**
 * Emoticon panel cells. Each item is a drawable name (ee_1..ee_35 or delete_expression), shown as
 * that drawable.
 */
public class ExpressionAdapter extends ArrayAdapter<String> {

    public ExpressionAdapter(Context context, int textViewResourceId, List<String> objects) {
        super(context, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.row_expression, null);
        }
        ImageView imageView = (ImageView) convertView.findViewById(R.id.iv_expression);
        // The lookup is by name at run time, so each item must match a drawable's file name
        // exactly.
        int resId = getContext().getResources().getIdentifier(getItem(position), "drawable",
                getContext().getPackageName());
        imageView.setImageResource(resId);
        return convertView;
    }
}
