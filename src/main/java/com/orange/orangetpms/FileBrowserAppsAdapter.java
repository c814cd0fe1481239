/*
 * Supplies the names in the string array dfu_app_file_browser as list rows, one per name in array
 * order, with the position doubling as the item id. Each row inflates app_file_browser_item, whose
 * root must be a TextView because getView casts it directly. A recycled row is reused and only its
 * text is replaced.
 */
package com.orange.orangetpms;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.orange.orangep428.R;

// The file-browser apps offered when no app answers ACTION_GET_CONTENT;
// the store link of each is in dfu_app_file_browser_action, read by the dialog's caller
public class FileBrowserAppsAdapter extends BaseAdapter {
	private final LayoutInflater mInflater;
	private final String[] mAppNames;

	public FileBrowserAppsAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		mAppNames = context.getResources().getStringArray(R.array.dfu_app_file_browser);
	}

	@Override
	public int getCount() {
		return mAppNames.length;
	}

	@Override
	public Object getItem(int position) {
		return mAppNames[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = mInflater.inflate(R.layout.app_file_browser_item, parent, false);
		}
		((TextView) view).setText(mAppNames[position]);
		return view;
	}
}
