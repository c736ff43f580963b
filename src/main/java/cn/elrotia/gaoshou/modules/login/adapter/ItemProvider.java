/*
 * Abstract contract for supplying a list's row count, row views, items and ids, matching the four
 * BaseAdapter callbacks.
 */
package cn.elrotia.gaoshou.modules.login.adapter;

import android.view.View;
import android.view.ViewGroup;

public abstract class ItemProvider {
    public abstract int count();
    public abstract View createView(int position, View convertView,ViewGroup parent);
    public abstract Object getItem(int position);
    public abstract long getItemId(int position);
}
