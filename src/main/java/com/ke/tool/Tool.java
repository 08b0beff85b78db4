/*
 * Downloads a text description from a remote address on a background thread, then, on the UI
 * thread, decides whether to show install prompts. CheckAppStatus starts MyTask, and
 * doInBackground returns the response body. onPostExecute splits the body into an update section
 * and a recommendation section, uses checkApkExist to check each named package, and calls
 * appDownloadDialog to offer a market link. The recommendation prompt is limited to once per
 * calendar day by a date stored in shared preferences.
 */
package com.ke.tool;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Tool{
	private Context mContext;
	private static final String TAG = "ASYNC_TASK";	
	/**
	 * The default is replaced by the downloaded text in onPostExecute; sections are separated by
	 * '#' and fields by ':'.
	 */
	private String mHtml = "a:b:c#b:c"; 
	private MyTask mTask;
	/**
	 * Holds the stored date of the last recommendation check, read in onPostExecute.
	 */
	private String tDateTime ="";
	
	public Tool(Context context){
		this.mContext = context;
	}

	/**
	 * A new MyTask is created on every call because an AsyncTask instance can only be executed
	 * once.
	 */
	public void CheckAppStatus(){
		mTask = new MyTask();
		mTask.execute("http://appinfo.example/more/UpdateAndRecommend.html"); 
	}
	
	private class MyTask  extends AsyncTask<String, Integer, String>{//params, progresses, result
		// execute()에서 호출되면 호출된다. 반드시 UI Thread 에서 호출된다.
		@Override
		protected void onPreExecute() {
			Log.i(TAG, TAG+"onPreExecute() called");
		}
		// 백그라운드 쓰레드로 실행된다. 
		// AsyncTask의 대부분의 연산은 이 메서드 안에서 이루어져야 한다.
		// 구현은 필수이다.
		@Override
		protected String doInBackground(String... params) {
			Log.i(TAG, TAG+"doInBackground(Params... params) called");
			HttpClient client = new DefaultHttpClient(); 
			try {   
				HttpGet get = new HttpGet(params[0]);
				HttpResponse response = client.execute(get);
				// Only a 200 status produces text; any other status or any exception reaches the
				// final return null, which onPostExecute treats as nothing to do.
				if(response.getStatusLine().getStatusCode()==200){
					HttpEntity entity = response.getEntity(); 
					InputStream is = entity.getContent();
					long total = entity.getContentLength();
					ByteArrayOutputStream baos = new ByteArrayOutputStream();					
					byte[] buf = new byte[1024];
					int read = 0;
					int count = 0;
					while((read = is.read(buf)) != -1){
						baos.write(buf, 0, read);
						count += read;
						// The percentage is bytes read over the declared length, e.g. 512 of 2048
						// bytes gives 25.
						publishProgress((int)((count / (float)total) * 100));//onProgressUpdate(Progress... values)를 호출
	
						Thread.sleep(500);	
					}
					return new String(baos.toByteArray(), "utf-8");
				}					
			}catch (Exception e) {
				Log.e(TAG, TAG+e.getMessage());
			}finally {
				// Running in finally releases the client on every path, including the early return
				// of the decoded body.
				client.getConnectionManager().shutdown();
			}
	
			return null;
		}
		
		// onPreExecute() 메서드 다음에 실행되며 doInBackground()에서 
		// publishProgress()를 호출하면 실행된다. initation 객체도 포함할 수 있다. UI Thread에 표시된다.
		@Override
		protected void onProgressUpdate(Integer... progresses) {
			Log.i(TAG, TAG+"onProgressUpdate(Progress... progresses) called");
		}
			
		// doInBackground()에서 모든 작업이 완료될 경우 실행. doInBackground() 
		// 메서드의 return 값을 파라미터로 받아, 그 결과를 화면에 보여주게 된다.
		@Override
		protected void onPostExecute(String result) {
			Log.i(TAG, TAG+"onPostExecute(Result result) called");
			Log.i(TAG, TAG+result);
			if(result!=null){
				mHtml = result;
				// With the default text "a:b:c#b:c", splitString is ["a:b:c", "b:c"], app_msg is
				// [a, b, c] and recommend is [b, c]; the limit of -1 keeps trailing empty
				// sections.
				String [] splitString = mHtml.split("#", -1);
				String [] app_msg = splitString[0].split(":");
				String [] recommend = splitString.length > 1 ? splitString[1].split(":") : new String[0];		
				// app_msg[0] must contain this app's package name, app_msg[1] is the dialog
				// message and app_msg[2] is the package whose absence triggers the prompt.
				if(app_msg.length > 2 && !checkApkExist(mContext.getApplicationContext(), app_msg[2])){
					if(app_msg[0].indexOf(mContext.getPackageName()) != -1){
						Log.i(TAG, TAG+"update[2]"+app_msg[2]);
						appDownloadDialog(app_msg[1], "market://details?id=" + app_msg[2]);		
					}
				}
				
				// recommend[0] both marks the section, since it must contain "Recommend App", and
				// serves as the dialog message; recommend[1] is the package checked.
				if(recommend.length > 1 && !checkApkExist(mContext.getApplicationContext(), recommend[1])){
					if(recommend[0].contains("Recommend App")){	
						SharedPreferences settings = mContext.getSharedPreferences("preferences", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();        	
						// The default date differs from any current date, so the prompt is allowed
						// on the first run.
						tDateTime = settings.getString("tDateTime", "2008-05-22");	
						Log.d("", "tDateTime:"+tDateTime);  	    	
						Date date = new Date();				    
						SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
						String tDateTime1 = formatter .format(date);
						Log.d("", "tDateTime1:"+tDateTime1); 					    
						// Dates are compared as yyyy-MM-dd strings, so the prompt appears at most
						// once per calendar day; today's date is saved whether or not the dialog
						// was shown.
						if(!tDateTime.equals(tDateTime1)){
							Log.i(TAG, TAG+"recommend[1]"+recommend[1]);
							appDownloadDialog(recommend[0], "market://details?id=" + recommend[1]);					        	    			
						}
						editor.putString("tDateTime", tDateTime1);
						editor.commit();
					}
				}
			}
		}
	
		// 백그라운드 작업이 취소되었을 경우 호출되며 UI Thread 에서 실행된다.
		@Override
		protected void onCancelled() {
			Log.i(TAG, TAG+"onCancelled() called");
		}
	}
	
	/**
	 * A null or empty name returns false without querying; the GET_UNINSTALLED_PACKAGES flag also
	 * matches packages that were uninstalled but kept their data.
	 */
	public boolean checkApkExist(Context context, String packageName) {   
		if (packageName == null || "".equals(packageName))   
			return false;   
		try {   
			context.getPackageManager().getApplicationInfo(packageName,PackageManager.GET_UNINSTALLED_PACKAGES);   
			return true;   
		} catch (PackageManager.NameNotFoundException e) {   
			return false;   
		}   
	}
	
	public void appDownloadDialog(String msg, String uri) {	
		AlertDialog.Builder alert = new AlertDialog.Builder(mContext);	
		final String Down_Uri = uri;
		alert.setMessage(msg);	
		alert.setTitle("Tip");
		
		alert.setPositiveButton("install", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) { 
				dialog.dismiss();
				// The market URI is opened with ACTION_VIEW and handled by whichever app registers
				// that scheme.
				Uri uri = Uri.parse(Down_Uri);
			    Intent it = new Intent(Intent.ACTION_VIEW, uri);
			  	mContext.startActivity(it);
	        }
	    });
	  
		alert.setNegativeButton("no", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();	
	        }
	    });
		alert.create().show();		
	}
}
