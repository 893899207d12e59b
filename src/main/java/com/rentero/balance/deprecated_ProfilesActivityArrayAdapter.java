/*
 * Renders each provider row of the picker: its label, the provider's system name, its icon and an
 * info button. Rows are looked up by label in the picker activity's static ProvidersMap, so that
 * map must already hold every label in values. Recycled row views keep their child references in a
 * ViewHolder tag. The info button opens a dialog built from the provider's author, e-mail,
 * description and version history.
 */
package com.rentero.balance;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class deprecated_ProfilesActivityArrayAdapter extends ArrayAdapter<String> {
	
	/**
	 * Cached child views of one inflated row, stored as the row's tag to avoid repeated
	 * findViewById calls.
	 */
	static class ViewHolder {
    	TextView LabelTextView;
    	TextView SystemNameTextView;
    	ImageView LogoImageView;
    	Button InfoButton;
	}
	
	private final Context context;
	private final ArrayList<String> values;
    HashMap<String,Drawable> images;
    Resources res;
    LayoutInflater inflater;
    Drawable DefaultDrawable;

    
	/**
	 * The inflater, resources and default icon are fetched once here and reused for every row.
	 */
	public deprecated_ProfilesActivityArrayAdapter(Context context, ArrayList<String> values) {
		super(context, R.layout.rowlayout, values);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		this.values = values;
		this.images = new HashMap<String,Drawable>();
		res = context.getResources();
		DefaultDrawable = res.getDrawable(R.drawable.icon);
	}
	
	 
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// holder pattern
		ViewHolder holder = null;
		String Label = values.get(position).toString(); 
		 
		try{
		   if (convertView == null) {
			   convertView = inflater.inflate(R.layout.rowlayout, parent,false);
			   holder = new ViewHolder();
			   holder.LabelTextView = (TextView) convertView.findViewById(R.id.label);
			   holder.SystemNameTextView = (TextView) convertView.findViewById(R.id.SystemName); 
			   holder.LogoImageView = (ImageView) convertView.findViewById(R.id.icon);
			   holder.InfoButton = (Button) convertView.findViewById(R.id.InfoButton);
			   convertView.setTag(holder);
		   } else {
			   holder = (ViewHolder) convertView.getTag();
		   }
		    // A label missing from the map gives null here; the resulting exception is logged, and
		    // the row is returned with whatever text it already had.
		    final deprecated_JSProvidersAPI prov = deprecated_ProfilesActivity.ProvidersMap.get(Label);
			holder.LabelTextView.setText(Label);
			holder.SystemNameTextView.setText(prov.getProviderName());
				    
			holder.LogoImageView.setImageDrawable(prov.getProviderIcon(prov.getProviderName()));
				
			// The listener reads the provider back from the button's tag, so a recycled row's
			// button acts on the provider last bound to it.
			holder.InfoButton.setTag(prov);
			holder.InfoButton.setOnClickListener(new View.OnClickListener() {
				    	  
			public void onClick(View v) {
				try{
				   deprecated_JSProvidersAPI prov = (deprecated_JSProvidersAPI)v.getTag();
					    		   
				   String message = "Автор: "+prov.getProviderAuthor()+"\nE-mail: "+prov.getProviderAuthorMail();
				   message = message+"\n\n"+prov.getProviderDescription();
					    	  
				   message = message+"\n\nИстория версий:\n"+prov.getProviderHistory();
					    		   
				   // The dialog is built on the activity's static context rather than this
				   // adapter's context, which the activity passes as a base context; an
				   // AlertDialog needs an activity window to show.
				   AlertDialog.Builder InfoDialog = new AlertDialog.Builder(deprecated_ProfilesActivity.mContext)
				   		.setIcon(prov.getProviderIcon(prov.getProviderName()))
						.setMessage(message)
						.setPositiveButton("Закрыть",null)
						.setTitle(prov.getProviderFriendlyName()+" "+prov.getProviderVersion()); 
					    	  
					    InfoDialog.show();
					   } catch(Exception e){
						   e.printStackTrace();
					   }
					   }}); 
				   
		} catch(Exception e){
			e.printStackTrace();
		}
		 
		return convertView;
	}
}
