/*
 * Adapts a list of recording entries to list rows that show each file's name and a human-readable
 * size, reusing convertView when the list supplies one.
 */
package com.melsatia.audiorecorder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.melsatia.androidlib.JPathHelper;

import java.util.List;

public final class JHistoryArrayAdapter extends ArrayAdapter<JHistoryData> {

	public JHistoryArrayAdapter(Context context, List<JHistoryData> objects) {
		super(context, 0, objects);
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) { 
        View view;
        if (convertView != null) {
            view = convertView; 
        } 
        else
            view = LayoutInflater.from(getContext()).inflate(R.layout.history, null); 

        TextView nameView = (TextView)view.findViewById(R.id.name);       
        nameView.setText(JPathHelper.getFileName(getItem(position).getFile()));
        TextView sizeView = (TextView)view.findViewById(R.id.size); 
        // The size view is optional, so a row layout without it shows only the name.
        if(sizeView != null)
	    {
        	long size = getItem(position).getSize();
        	// A zero may mean the file was empty when the entry was built, so its length is read
        	// again.
        	if(size == 0) {
        		size = getItem(position).updateFileSize();
        	}
			sizeView.setText(getFileSizeString(size));
	    }
        return view; 
    }	
    
    /**
     * Uses 1024-based units with integer division, so 1536 bytes shows as 1 plus the kilobyte
     * text; sizes of 1024 TB and above give an empty string.
     */
    private String getFileSizeString(long size)
    {
        if (size < 1024) {
            return String.format("%d %s", size,getContext().getString(R.string.bytetext)); 
        }
        else if (size < 1048576) {
            return String.format("%d %s",  (size / 1024),getContext().getString(R.string.kbytetext)); 
        }
        else if (size < 1073741824) {
            return String.format("%d %s",  (size / 1048576),getContext().getString(R.string.mbytetext));
        }
        else if (size < 1099511627776L) {
            return String.format("%d %s",  (size / 1073741824),getContext().getString(R.string.gbytetext));
        }
        else if (size < 1125899906842624L) {
            return String.format("%d %s",  (size / 1099511627776L),getContext().getString(R.string.tbytetext));

        }
        return "";
    }
}
