/*
 * Downloads a provider zip from a URL into a _temp folder under the app's data directory and hands
 * it to ProviderUnpackAsyncTask for installation. The constructor starts the task only when a
 * context is given. doInBackground returns null on success or an error text on failure.
 * onPostExecute uses that result either to delete the downloaded file and toast the error, or to
 * start the unpack, which deletes the zip afterwards.
 */
package com.rentero.balance;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProvidersCatalogActivityDownloadFileAsynkTask {

	Context context;
	boolean InstallInBackground = false;
	
	public ProvidersCatalogActivityDownloadFileAsynkTask(Context context, String url, boolean InstallInBackground) {
		this.context = context;
		this.InstallInBackground = InstallInBackground;
		if(context != null)
			new DownloadFile().execute(url);
	}

    class DownloadFile extends AsyncTask<String, Integer, String> { 
        
    	ProgressDialog mProgressDialog; 
    	
        /**
         * The path ends in a slash so that file names can be appended directly.
         */
        String ProviderPath = context.getApplicationInfo().dataDir + "/_temp/";
        /**
         * Fallback file name, used when the URL does not match the name pattern.
         */
        String provider = "err";
        
        @Override
        protected String doInBackground(String... sUrl) { 
        	 InputStream input = null;
        	 OutputStream output = null;
        	 try{
                 URL url = new URL(sUrl[0]);
                 URLConnection connection = url.openConnection();
                 connection.connect();
                 // Used only to scale the progress value; the bytes are read through a second
                 // stream opened by openStream.
                 int fileLength = connection.getContentLength();

                 input = new BufferedInputStream(url.openStream());  

                 File f = new File(ProviderPath);
             	 // Creates the temp folder when it cannot be read, which covers the case where it
             	 // does not exist yet.
             	 if(!f.canRead()) f.mkdirs();  
                 
                 Matcher m = Pattern.compile("s/([\\s\\S]*?)_\\d+.zip").matcher(sUrl[0]);
                 if(m.find())
                	 provider = m.group( 1 );

                 output = new FileOutputStream(ProviderPath + provider + ".zip");

                 byte data[] = new byte[1024];
                 long total = 0; 
                 int count;
                 while ((count = input.read(data)) != -1) {
                     total += count; 
                     // Percent done; for example, 512 of 2048 bytes gives 25.
                     publishProgress((int) (total * 100 / fileLength)); 
                     output.write(data, 0, count);
                 }
                 
                 output.flush();
        	 }catch(Exception ex){
        		 ex.printStackTrace(); 
        		 // String.valueOf turns a null message into the text null, so any failure still
        		 // returns a non-null value and cannot be mistaken for success.
        		 return String.valueOf(ex.getMessage());
        	 }finally{
        		 try{
        			 if(output != null) output.close();
        			 if(input != null) input.close();
        		 }catch(Exception ex){
        			 ex.printStackTrace();
        		 }
        	 }
             
             return null;
        }
        
        @Override
        protected void onPreExecute() {
               try{
            	   mProgressDialog = new ProgressDialog(context); 	
            	   mProgressDialog.setCancelable(false);
            	   mProgressDialog.setMessage(context.getString(R.string.dialog_please_wait));
            	   mProgressDialog.show(); 
               }catch(Exception ex){
            	   ex.printStackTrace(); 
               }
        } 
        
        @Override
        protected void onPostExecute(String result) {
        	try{
        		if(mProgressDialog != null) 
        			mProgressDialog.dismiss();
        		
        		// result: the download's error; a missing or partial zip is not unpacked
        		if(result != null){
        			new File(ProviderPath + provider + ".zip").delete();
        			Toast.makeText(context, context.getString(R.string.toast_provider_dont_installed) + result, Toast.LENGTH_SHORT).show();
        		}else
        			new ProviderUnpackAsyncTask(context, ProviderPath + provider + ".zip", true, true, InstallInBackground);
        		
        	}catch(Exception ex){
        		ex.printStackTrace();
        	}
        }
    }
}
