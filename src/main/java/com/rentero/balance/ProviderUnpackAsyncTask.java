/*
 * Installs a provider package from a local zip on a background thread. The constructor immediately
 * starts an AsyncTask that parses the package through AnyBalanceProvider. If the package yields a
 * non-empty name, the task extracts the archive into a per-provider folder under the providers
 * directory. A non-cancelable progress dialog covers the work; afterwards the lists and widgets
 * are refreshed, the source zip is optionally deleted, and a toast reports success or the stored
 * error. The outer fields mState and ErrorMessage are written by the background step and read by
 * the UI step.
 */
package com.rentero.balance;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.rentero.balance.anybalance.AnyBalanceProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ProviderUnpackAsyncTask {

	/**
	 * Outcome flag, set true just before unzipping and cleared by any failure in doInBackground or
	 * unzip; onPostExecute chooses the toast from it.
	 */
	boolean mState;
	Context mContext ;
	boolean SetAdapter = false;
	boolean deleteSource = false;
	String name;
	/**
	 * Message of the last caught exception, appended to the failure toast.
	 */
	String ErrorMessage;
	boolean inBackground;
	
	public ProviderUnpackAsyncTask(Context context, String name, boolean SetAdapter, boolean deleteSource, boolean inBackground) {
		mContext = context;
		this.deleteSource = deleteSource;
		this.name = name;
		this.SetAdapter = SetAdapter;
		this.inBackground = inBackground;
		// The task starts as soon as the object is built, so every field must be assigned before
		// this line.
		new UnpackProvidersTask().execute(name); 
	}

	public class UnpackProvidersTask extends AsyncTask<String, Integer, Void>{
		ProgressDialog mProgressDialog ;
		/**
		 * Kept as a field so onPostExecute can show the parsed name and version.
		 */
		AnyBalanceProvider provider = null;

		@Override
		protected Void doInBackground(String... file){
	    	try {
	    		File f = new File(file[0]);
	    		provider = new AnyBalanceProvider(f.toString());
	    		
	    		if(!TextUtils.isEmpty(provider.m_name)){
	    			// Set before unzip runs so that a failed extraction can still override it with
	    			// false.
	    			mState = true;
	    			// The target is the providers directory plus the package's m_textid and a
	    			// trailing slash, so a textid of abc gives the folder abc/ under that
	    			// directory.
	    			unzip(UpdateService.getProvidersDir(mContext) + provider.m_textid + "/", file[0]);
	    		}else{
	    			mState = false;
	    		}
	    		
	    	} catch(Exception e) {
	    		e.printStackTrace();
	    		mState = false;
	    		ErrorMessage = e.getMessage();
	    	} 
			return null;
		}

		@Override
		protected void onPreExecute() { 
			try{
				mProgressDialog = new ProgressDialog(mContext); 	
				mProgressDialog.setCancelable(false);
				mProgressDialog.setMessage(mContext.getString(R.string.dialog_please_wait));
				mProgressDialog.show(); 
			}catch(Exception ex){
				ex.printStackTrace(); 
			}
		}

		@Override
		protected void onPostExecute(Void result) {

			try{
				mProgressDialog.dismiss();
				
				if(SetAdapter){
					MainActivityAccountsListFragment.SetAdapter();
					MainActivityProvidersListFragment.SetAdapter();
				}

				UpdateService.updateListAndWidgets();
				UpdateService.updateInstalledProvidersList();
				
				// The source path is deleted whether or not installation succeeded.
				if(deleteSource){
					File f = new File(name);
					f.delete();
				}
				
				if(mState){
	Toast.makeText(mContext, provider.m_name + " v" + provider.getFullVersion() + "\n" + mContext.getString(R.string.toast_provider_installed), Toast.LENGTH_SHORT).show();
				}else
					Toast.makeText(mContext, mContext.getString(R.string.toast_provider_dont_installed) + ErrorMessage, Toast.LENGTH_SHORT).show();

			}catch(Exception ex){
				ex.printStackTrace();
			}
		}

		/**
		 * Extracts entries under location and creates directories as needed. Failures, including a
		 * refused entry, are caught at the end of this method and recorded in mState and
		 * ErrorMessage instead of reaching the caller. The loop stops at the first failure.
		 */
		public void unzip(String location, String zipFile) throws IOException {
		    try { 
		        File f = new File(location);
		        if(!f.isDirectory()) {
		            f.mkdirs();
		        }
		        String INTERNAL_FILE = "";
		        
		        ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile));
		        ZipEntry ze = null;

		        try {
		            while ((ze = zin.getNextEntry()) != null) {
		                INTERNAL_FILE = location + ze.getName();

		                // reject entries that would be written outside the target directory
		                if(!new File(INTERNAL_FILE).getCanonicalPath().startsWith(f.getCanonicalPath() + File.separator)) {
		                    // For example, with location /p/abc/, an entry ../x resolves to /p/x,
		                    // which lacks the prefix /p/abc/ and is refused. Appending the
		                    // separator also refuses a sibling path such as /p/abcd.
		                    throw new IOException("Bad zip entry: " + ze.getName());
		                }
		              
		                if(ze.isDirectory()) {
		                    File unzipFile = new File(INTERNAL_FILE);
		                    if(!unzipFile.isDirectory()) { 
		                        unzipFile.mkdirs();
		                    }
		                }else {
		                    FileOutputStream fout = new FileOutputStream(INTERNAL_FILE, false);
		                 
		                    try { 
		                    	// read() returns -1 at the end of the current entry, so this loop
		                    	// copies exactly one entry, one byte per call.
		                    	for(int c = zin.read(); c != -1; c = zin.read())
		                    		fout.write(c);

		                    	zin.closeEntry();
		                    }finally{ 
		                        // Closes the output file even when the copy throws.
		                        fout.close();
		                    }
		                }
		            }
		        }finally{
		            zin.close();
		        }
		    }catch(Exception e) {
		        e.printStackTrace();
	    		mState = false;
	    		ErrorMessage = e.getMessage();
		    } 
		} 
	};
}
