/*
 * Lets the user paste a page address, downloads the video or picture that the page advertises,
 * adds it to the device gallery and offers to share it. The Download button starts a page task
 * with one string. On a background thread, GetDirecteLink parses the page, picks the media
 * address, sets ShareFileName and ShareFileTybe, and starts a second task with two strings. That
 * task calls OpenConnection, which writes the file under external storage and registers it with
 * MediaStore. The download task's onPostExecute then reveals the Share button, which reads the
 * same two fields. An interstitial ad is shown once it loads, and analytics tracks activity start
 * and stop.
 */
package com.evnono.instadown;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.InterstitialAd;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.htmlcleaner.XPatherException;

public class Home extends Activity implements AdListener{
	Button MyDownloadButton ; 
	Button MyShareButton ; 
	Button MyAboutButton ; 
	Button MyExampleButton ; 
	TextView MyLoading ; 
	EditText MyDownloadUrl ; 
	/**
	 * Holds the page task from the latest click, so GetDirecteLink can cancel it on failure and
	 * trigger onCancelled's error message.
	 */
	HttpAsyncTask MyHttpConnection ; 
	/**
	 * These two fields are written by GetDirecteLink before the download task starts. They are
	 * read afterwards by saveFileToGallery and the Share button, so they always describe the most
	 * recently found media.
	 */
	String ShareFileName ;
	String ShareFileTybe; 
	String DownloadErrors ;
	 /**
	  * Loaded in onCreate and shown from onReceiveAd once the ad arrives.
	  */
	 private InterstitialAd interstitial;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);

        //Create the interstitial
        interstitial = new InterstitialAd(this, "YOUR_AD_UNIT_ID");

        //Create ad request
        AdRequest adRequest = new AdRequest();

        //Begin loading your interstitial
        interstitial.loadAd(adRequest);

        //Set the adListener
        interstitial.setAdListener(this);
        
		MyLoading = findViewById(R.id.Loading_Textview);
		MyDownloadUrl = findViewById(R.id.EditText_Url) ; 
		MyShareButton = findViewById(R.id.ShareButton);
		
		MyDownloadButton = findViewById(R.id.DownloadButton);
		MyDownloadButton.setOnClickListener(DownloadBAction );
        
		MyLoading.setText(" ");
		// Stays hidden until a download succeeds, because ShareFileName is still unset before
		// then.
		MyShareButton.setVisibility(View.INVISIBLE);
		MyShareButton.setOnClickListener(ShareBAction);
		
		LinearLayout mainview = findViewById(R.id.LinearLayout1);
		
		// A tap on the background layout closes the soft keyboard opened by the URL field.
		mainview.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)getSystemService(
					      INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(MyDownloadUrl.getWindowToken(), 0);
			}
		});
		
		MyAboutButton = findViewById(R.id.AboutButton);
		MyAboutButton.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent OpenAbout = new Intent(Home.this, About.class);
				
				startActivity(OpenAbout);
			}
		});
		
		MyExampleButton = findViewById(R.id.ExampleButton);
		MyExampleButton.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent OpenExample = new Intent(Home.this, Example.class);
				
				startActivity(OpenExample);
			}
		});
 	
    }
	@Override
	public void onStart() {
	  super.onStart();
	  // Paired with activityStop in onStop, so analytics counts the time this screen is visible.
	  EasyTracker.getInstance(this).activityStart(this);
	}


	@Override
	public void onStop() {
	  super.onStop();
	  EasyTracker.getInstance(this).activityStop(this);
	}
    View.OnClickListener ShareBAction = new View.OnClickListener() {
		
		public void onClick(View v) {

            // Must match the folder OpenConnection writes to, or the shared URI points at no file.
            File storagePath = new File(Environment.getExternalStorageDirectory() + "/com.evnono.instadown/instadown/");
            File file = new File(storagePath,ShareFileName);
            
            Intent share = new Intent();  
            share.setAction(Intent.ACTION_SEND);  
            share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));  
            share.setType(ShareFileTybe);  
            startActivity(Intent.createChooser(share, "Share via"));
		}
	};
	
	View.OnClickListener DownloadBAction = new View.OnClickListener() {
		
		public void onClick(View v) {
			MyLoading.setText("Downloading...");
			// Hidden until this download is saved, as the file name changes while it runs.
			MyShareButton.setVisibility(View.INVISIBLE);
			DownloadErrors = null ; 
			String MYURL = MyDownloadUrl.getText().toString() ; 
			
			// Trimming drops spaces that often come with pasted text and would make the URL
			// invalid.
			MYURL = MYURL.trim() ; 
				MyHttpConnection = new HttpAsyncTask() ; 
				// A single argument sends doInBackground down the page-parsing branch.
				MyHttpConnection.execute(MYURL);

						
		}
	};
	
	// Reads the page's og:video or og:image meta tag and downloads that media under a random name
	private void GetDirecteLink(String url)
	{
		Random r = new Random();
		int Low = 100;
		int High = 1000;
		// nextInt(900) + 100 gives 100 to 999. For example, 123, 456 and 789 produce the name
		// "instadown123456789".
		int RNum1 = r.nextInt(High-Low) + Low;
		int RNum2 = r.nextInt(High-Low) + Low;
		int RNum3 = r.nextInt(High-Low) + Low;
		String RandomName = "instadown"+RNum1 + RNum2+ RNum3;
		// Entities are translated and comments are dropped, so the meta tags parse as plain nodes.
		CleanerProperties props = new CleanerProperties();
		props.setTranslateSpecialEntities(true);
		props.setTransResCharsToNCR(true);
		props.setOmitComments(true);

		try {
			// Fetches and parses the whole page here, on the task's background thread.
			TagNode tagNode = new HtmlCleaner(props).clean(
					new URL(url)
					);
			Object[] NodesVidString = tagNode.evaluateXPath("//meta[@property='og:video']") ; 
			Object[] NodesPicString = tagNode.evaluateXPath("//meta[@property='og:image']") ; 
			 
			// When a page has both tags, the video wins. Only the first matching tag's content
			// attribute is used.
			if (NodesVidString.length > 0)
			{
				ShareFileName = RandomName+".mp4"; 
				ShareFileTybe = "video/mp4";
				TagNode VidNodes = (TagNode)NodesVidString[0] ; 
				// Two arguments select the download branch. The file name is passed along so
				// doInBackground can return it to onPostExecute.
				new HttpAsyncTask().execute
				(VidNodes.getAttributeByName("content"),ShareFileName );
			}
			else if (NodesPicString.length > 0)
			{
				ShareFileName = RandomName+".jpg"; 
				ShareFileTybe = "image/jpeg";
				TagNode PicNodes = (TagNode)NodesPicString[0] ; 
				
				new HttpAsyncTask().execute(PicNodes.getAttributeByName("content"),ShareFileName );
			}
			else 
			{
				Log.v("evnono", "can't find the link " );
				// Cancelling the page task makes AsyncTask call its onCancelled, which shows
				// "Connection Error".
				MyHttpConnection.cancel(true);
			}
			
			
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
			Log.v("evnono", "Error A" +e.getLocalizedMessage());
			MyHttpConnection.cancel(true);

		} catch (IOException e) {
			e.printStackTrace();
			Log.v("evnono", "Error B" +e.getLocalizedMessage());
			MyHttpConnection.cancel(true);

		} catch (XPatherException e) {
			e.printStackTrace();
			Log.v("evnono", "Error C" +e.getLocalizedMessage());
			MyHttpConnection.cancel(true);
			
		}	

	}
	private boolean OpenConnection(String url,String filename)
	{
		
		File storagePath = new File(Environment.getExternalStorageDirectory() + "/com.evnono.instadown/instadown/");
		// Creates the whole folder tree on first use. On later runs it returns false, which is
		// harmless here.
		storagePath.mkdirs();
    	File file = new File(storagePath,filename);
		
		try {
			URL UrlToDownload = new URL(url);
			HttpURLConnection urlConnection = (HttpURLConnection) UrlToDownload.openConnection();

            urlConnection.setRequestMethod("GET");
            urlConnection.connect();

            // Both streams close before the finally block disconnects, even when a read or write
            // throws.
            try (FileOutputStream fileOutput = new FileOutputStream(file);
                    InputStream inputStream = urlConnection.getInputStream()) {
            
            byte[] buffer = new byte[1024];
            int bufferLength = 0;

            // read returns -1 at end of stream, which ends the copy. Each pass writes only the
            // bytes actually read.
            while ( (bufferLength = inputStream.read(buffer)) > 0 ) {
                fileOutput.write(buffer, 0, bufferLength);
                
             }
            } finally {
                urlConnection.disconnect();
            }

            // The file is registered only after it has been fully written and closed.
            saveFileToGallery(file);
            Log.v("evnono", "Finish Downloading") ;
            return true;
		} catch (MalformedURLException e) {
			e.printStackTrace();
			Log.v("evnono", "error MalformedURLException") ;
		} catch (IOException e) {
			e.printStackTrace();
			Log.v("evnono", "error IOException"+ e.getLocalizedMessage()) ;

		}

		// Reached only after an exception. The false result makes doInBackground cancel the
		// download task.
		return false;
		
	}
	
	
	/**
	 * One string is a page URL to parse; two strings are a media URL and the file name to save it
	 * under. Only the download task reports "File saved", and a failed download cancels it. Other
	 * counts do nothing and report nothing.
	 */
	private class HttpAsyncTask extends AsyncTask<String, Void, String> {
	    @Override
	    protected String doInBackground(String... params) {
	    	
	    	
	    	
	    	// The page branch falls through to return null, so its onPostExecute does nothing.
	    	if (params.length == 1)
	    	{
	    		GetDirecteLink(params[0]);
	    	}
	    	
	    	if (params.length ==2)
	    	{
	    		Log.v("evnono", "params.length ="+ params.length) ;
	    		// After cancel, AsyncTask calls onCancelled instead of onPostExecute, so the
	    		// returned name is ignored on failure.
	    		if (!OpenConnection(params[0], params[1])) cancel(true);
	    		return params[1];
	    	}
	      return null;
	    }
	    @Override
	    protected void onPostExecute(String result) {
	      super.onPostExecute(result);
	      // The page task's result is null: the download task it started reports instead.
	      if (result == null) return;
	      
	      // Runs on the UI thread, so the status text, Share button and toast can be updated here.
	      MyLoading.setText("File saved");
		  MyShareButton.setVisibility(View.VISIBLE);
		  Toast.makeText(getBaseContext(), "File Downloaded", Toast.LENGTH_SHORT).show();
	      
	    }
	     /**
	      * AsyncTask calls this instead of onPostExecute once the task is cancelled, which
	      * GetDirecteLink does on a parse or network error or a page without a media tag, and the
	      * download task does when its download fails.
	      */
	     protected void onCancelled() {
	         // Notify the user that the operation has been canceled
	    	 	super.onCancelled();
			      	MyLoading.setText("Connection Error");
				    Toast.makeText(getBaseContext(), "Connection Error", Toast.LENGTH_SHORT).show();
	    	 }
		
   
	  }
	
//___________________Saving _all ___________________________ 
	  private void saveFileToGallery(File fileToSave)
		{
			// Only the video MIME type set by GetDirecteLink goes to the video table. Every other
			// case is added as a picture.
			if (ShareFileTybe == "video/mp4" ) 
			{
				addVideo(fileToSave) ; 
			}
			else
			{
				addPic(fileToSave);
			}
		}
		 /**
		  * Inserts a row whose DATA column points at the saved file, so gallery apps list it. The
		  * returned row URI is not used by saveFileToGallery.
		  */
		 public Uri addVideo(File videoFile) {
		    ContentValues values = new ContentValues(3);
		    values.put(MediaStore.Video.Media.TITLE, "My video title");
		    values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
		    values.put(MediaStore.Video.Media.DATA, videoFile.getAbsolutePath());
		    return (getContentResolver()
		            .insert(
		                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values));
		}
		 public Uri addPic(File PicFile) {
			    ContentValues values = new ContentValues(3);
			    // Pictures get the same fixed title text as videos.
			    values.put(MediaStore.Images.Media.TITLE, "My video title");
			    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			    values.put(MediaStore.Images.Media.DATA, PicFile.getAbsolutePath());
			    return (getContentResolver()
			            .insert(
			                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));
			}

	/**
	 * AdListener requires all five callbacks. Only onReceiveAd acts.
	 */
	@Override
	public void onDismissScreen(Ad ad) {
		
	}
	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error) {
		
	}
	@Override
	public void onLeaveApplication(Ad ad) {
		
	}
	@Override
	public void onPresentScreen(Ad ad) {
		
	}
	@Override
	public void onReceiveAd(Ad ad) {
		Log.d("OK", "Received ad");
		 // Only the interstitial created in onCreate is shown.
		 if (ad == interstitial) {
		        interstitial.show();
		    }
	}
	
	
}
