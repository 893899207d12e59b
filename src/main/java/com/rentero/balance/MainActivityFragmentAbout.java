/*
 * Shows an about screen built in code. GetHistory picks a history text asset by device language:
 * "history.txt" for Russian and "en_history.txt" otherwise. onCreateView may prefix a thanks line
 * and renders the text as HTML with clickable links in a TextView wrapped in a ScrollView.
 * mContent holds the loaded text and is saved with the state, but every onCreateView reloads it
 * from the asset.
 */
package com.rentero.balance;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.Locale;

public final class MainActivityFragmentAbout extends Fragment {

	private static final String KEY_CONTENT = "MainActivityFragmentAbout:Content";
	
	/**
	 * Static, so it is shared by every instance of this fragment.
	 */
	private static String mContent = "???";

	public static MainActivityFragmentAbout newInstance(String content) {
		MainActivityFragmentAbout fragment = new MainActivityFragmentAbout();
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT)) {
            mContent = savedInstanceState.getString(KEY_CONTENT);
        }
	}
	
	//History text
	String GetHistory()
	{
		InputStream is;
		Locale current = java.util.Locale.getDefault();
		// The prefix is dropped only for Russian, so "ru" reads history.txt and any other language
		// reads en_history.txt.
		String lang = "en_";
		if (current.getLanguage().equalsIgnoreCase("ru"))
		{
			lang = "";
		}
		// If the asset cannot be read, the literal text "null" is what gets displayed.
		String fileText = "null";
		
		try {
			is = getActivity().getAssets().open(lang+"history.txt");
			// The buffer is sized from available() and filled with a single read call.
			int size = is.available();

			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();

			// Bytes are decoded with the platform default charset.
			fileText = new String(buffer);
		} catch (Exception e) {
		    e.printStackTrace();
		}
		return fileText;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context cnt = getActivity();  
		
		mContent = GetHistory();
		
		
		LinearLayout m_LinLayout;
	    LinearLayout.LayoutParams StdParams;
	    LinearLayout.LayoutParams FillParentParams;
	    ScrollView m_Scroll;
	    
	    m_LinLayout = new LinearLayout(cnt);
	        
	    m_LinLayout.setOrientation(LinearLayout.VERTICAL);
	    // Padding values are in raw pixels.
	    m_LinLayout.setPadding(6, 5, 6, 2);
	    
	    StdParams = new LinearLayout.LayoutParams(
	    		LinearLayout.LayoutParams.FILL_PARENT,
	                LinearLayout.LayoutParams.WRAP_CONTENT);

	     FillParentParams = new LinearLayout.LayoutParams(
	            LinearLayout.LayoutParams.FILL_PARENT,
	            LinearLayout.LayoutParams.FILL_PARENT
	    );
	     
	String mThanks = "";
	// The thanks line appears when either activity's IsKeyExist flag is set.
	if ((AccountConfigureActivity.IsKeyExist) || (MainActivity.IsKeyExist))
		mThanks = getString(R.string.main_activity_about_thanks) + "\n\n";
	
		
	     
		//=================================HISTORY TEXTVIEW=========================================//
	     TextView HistoryTextView = new TextView(cnt);
	     HistoryTextView.setTextColor(Color.WHITE);
    	 HistoryTextView.setGravity(Gravity.FILL);
    	 // Lets links in the rendered HTML respond to taps.
    	 HistoryTextView.setMovementMethod(new LinkMovementMethod());
    	 HistoryTextView.setText(Html.fromHtml(mThanks+mContent));
	     m_LinLayout.addView(HistoryTextView, StdParams);
		//================================HISTORY TEXTVIEW END=======================================//
	     
	    m_Scroll = new ScrollView(cnt);
	    m_Scroll.setLayoutParams(FillParentParams);
	    // Wrapping in a ScrollView lets long history text scroll.
	    m_Scroll.addView(m_LinLayout,FillParentParams);
	    
	    return m_Scroll;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    
	    outState.putString(KEY_CONTENT, mContent);
	}
}
