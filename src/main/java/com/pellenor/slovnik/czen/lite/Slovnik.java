package com.pellenor.slovnik.czen.lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.zip.ZipInputStream;

public class Slovnik extends Activity {
	/** UI */
	private Spinner langList;
	private EditText search;
	private TextView translate;
	private SharedPreferences settings;
	private DatabaseHelper dbHelper;
	private SQLiteDatabase database;
	private static final String KEY_V1 = "ajflk3@899d";
	private static final String KEY_V2 = "noca&Yawijcadsv5";
	
	private String marketUrl = "market://details?id=YOUR_APP_ID";
	private String translateDirection = "CZ-EN";
	private ProgressDialog mProgressDialog;
	private DownloadTask downloadTask;
	private UnzipTask unzipTask;
	
	/** Dialog IDs */
	static final int DIALOG_PROGRESSDOWNLOAD = 1;
	static final int DIALOG_PROGRESSEXTRACT = 2;
	static final int DIALOG_DBNOTFOUND = 3;
	static final int DIALOG_DBFAIL = 4;
	static final int DIALOG_DBPROMTDOWNLOAD = 5;
	private int failErrorCode = 0;
	private int dbVersion = 1;
	
	/** Switches the translation direction when a language pair is selected.
	 * @see android.widget.AdapterView.OnItemSelectedListener */
	private AdapterView.OnItemSelectedListener langSelectListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			String langDirection = parent.getSelectedItem().toString();
			String lastDirection = translateDirection;
			if (langDirection.compareTo("EN >> CZ") == 0) translateDirection = "EN-CZ";
			else if (langDirection.compareTo("CZ >> EN") == 0) translateDirection = "CZ-EN";
			// clear the search text when the direction changes, which also resets the previous results
			if (!translateDirection.equals(lastDirection)) search.setText("");
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};
	
	private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (event!=null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
				InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				in.hideSoftInputFromWindow(search.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				return true;
			}
			return false;
		}			
	};
	
	private TextWatcher watcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
		@Override
		public void afterTextChanged(Editable s) {
			setProgressBarIndeterminateVisibility(true);
			new SearchTask().execute(search.getText().toString());
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
	};
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.main);
        
        // prepare language drop down list for language selection
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
        		this, R.array.languages, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        langList = (Spinner) findViewById(R.id.langList);
        langList.setAdapter(adapter);
        
        search = (EditText) findViewById(R.id.search);  
        translate = (TextView) findViewById(R.id.translate);
        settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
        
        dbHelper = new DatabaseHelper(getApplicationContext());
        
        // Start application
        init();
	}
    
    protected void onDestroy() {
    	super.onDestroy();
    	if (database != null) database.close();
    }
    
    /** 
     Opens the database from external storage. If it is missing, the user<br />
     is asked to download it; otherwise the UI is enabled, the last searched<br />
     word is restored and the database encryption version is detected.
     */
    private void init(){
    	database = dbHelper.GetDatabase();
        if (database == null)
        {
        	search.setEnabled(false);
        	langList.setEnabled(false);
        	showDialog(DIALOG_DBNOTFOUND);
        }
        else
        {
        	search.setEnabled(true);
        	langList.setEnabled(true);
        	search.setText(settings.getString("word", ""));
            // Preparing events and database, only when DB exists
            search.addTextChangedListener(watcher);
            search.setOnEditorActionListener(editorActionListener);
            langList.setOnItemSelectedListener(langSelectListener);
            String sql = "SELECT en, cz FROM encz LIMIT 1";
            Cursor result = database.rawQuery(sql, null);
			result.moveToFirst();
			// if the old key fails, the database uses the second encryption version
			try
			{
				Crypto.decrypt(Slovnik.KEY_V1, result.getString(1));
			}
			catch (Exception e)
			{
				dbVersion = 2;
			}
			result.close();
			// search the restored word once the encryption version is known
			new SearchTask().execute(search.getText().toString());
        }
    }
    
    /** @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration) */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }
	
    /**
     Our dialogs are created here.
     <ul>
    	<li>DIALOG_PROGRESSDOWNLOAD progress dialog for the download</li>
		<li>DIALOG_PROGRESSEXTRACT progress dialog while extracting the db.zip</li>
		<li>DIALOG_DBNOTFOUND prompt to download the missing database</li>
		<li>DIALOG_DBFAIL alert dialog with title, message and a close button</li>
	</ul> 
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	switch (id)
    	{
    	case DIALOG_PROGRESSDOWNLOAD:
    		return this.CreateProgressDialog(DIALOG_PROGRESSDOWNLOAD);
    	case DIALOG_PROGRESSEXTRACT:
    		return this.CreateProgressDialog(DIALOG_PROGRESSEXTRACT);
    	case DIALOG_DBNOTFOUND:
    		return this.CreateAlertDialog(DIALOG_DBNOTFOUND);
    	case DIALOG_DBFAIL:
    		return this.CreateAlertDialog(DIALOG_DBFAIL);
    	}
        return null;
    }

    /**
     @param type DIALOG_PROGRESSDOWNLOAD for the download dialog (with percentage progress and cancel button),
     	DIALOG_PROGRESSEXTRACT for the extraction dialog
     @return <code>Dialog</code> the progress dialog, or <code>null</code> for other values
     */
    public Dialog CreateProgressDialog(int type) {
        switch(type) {
        case DIALOG_PROGRESSDOWNLOAD:
        	mProgressDialog = new ProgressDialog(this);
        	mProgressDialog.setTitle(getResources().getText(R.string.db_save));
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setMax(100); // percentage
            mProgressDialog.setButton(getResources().getText(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					downloadTask.cancel(true);
				}
            });
            return mProgressDialog;
        case DIALOG_PROGRESSEXTRACT:
        	mProgressDialog = new ProgressDialog(this);
        	mProgressDialog.setMessage(getResources().getText(R.string.db_prepare));
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setCancelable(false);
            return mProgressDialog;
        }
        return null;
    }
    
    /**
     @param type DIALOG_DBNOTFOUND when the database is not found, DIALOG_DBFAIL for failure
     @return <code>Dialog</code> the alert dialog, or <code>null</code> for other values
     */
    private Dialog CreateAlertDialog(int type) {
        switch(type) {
        case DIALOG_DBNOTFOUND:
        	return new AlertDialog.Builder(Slovnik.this).setIcon(
        			R.drawable.alert_dialog_icon).setTitle(getResources().getText(R.string.db)).setMessage(
        			getResources().getText(R.string.db_download)).setPositiveButton(
        			getResources().getText(R.string.yes), new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int whichButton) {
    						PrepareDatabaseStage1();
    					}
        			}).setNegativeButton(getResources().getText(R.string.no), null).create();
        case DIALOG_DBFAIL: // with error code in the title
            return new AlertDialog.Builder(Slovnik.this).setIcon(
             		R.drawable.alert_dialog_icon).setTitle(getResources().getText(R.string.error)+" ("+failErrorCode+")").setMessage(
        			getResources().getText(R.string.db_error)).setNeutralButton(
        			getResources().getText(R.string.close), null).create();
        }
        return null;
    }
    /**
    Our activity menu. Supported items: menu_exit and menu_gomarket.
    @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }
    /** Handling our menu.
    @param item {@link android.view.MenuItem} 
    @return boolean <code>true</code> if some event was handled
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = false;
    	switch (item.getItemId()) {
	    	case R.id.menu_gomarket:{ // open the market page
	    		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
	    		startActivity(intent);
	    		handled = true;
	    		break;
	    	}
	    	case R.id.menu_exit: // close application
	    		finish();
	            handled = true;
	            break;
	        default:
	        	handled = super.onContextItemSelected(item); // if nothing was handled, call the default onContextItemSelected()
    	}
    	return handled;
    }
    
    /** Stage1 prepares the download info and the target directory, then starts<br />
     downloading the remote db.
     @see DatabaseInfo
     */
    private void PrepareDatabaseStage1()
    {
    	try
    	{
	    	DatabaseInfo dbInfo = new DatabaseInfo();
	    	dbInfo.GetInfo();
	    	if (dbInfo.CheckDirectory())
	    	{
	    		showDialog(DIALOG_PROGRESSDOWNLOAD);
	    		downloadTask = new DownloadTask();
	    		downloadTask.execute(dbInfo);
	    	}
	    	else
	    	{
	    		// Directory is not found and we cant create it
	    		failErrorCode = 1;
	    		showDialog(DIALOG_DBFAIL);
	    	}
    	}
    	catch (Exception e)
    	{
    		// Error preparing the directory
    		failErrorCode = 1;
    		showDialog(DIALOG_DBFAIL);
    	}
    }
    
    private void PrepareDatabaseStage2(boolean downloadStatus) {
    	if (downloadStatus)
    	{
    		// We've downloaded the ZIP and we can extract it now
    		showDialog(DIALOG_PROGRESSEXTRACT);
    		unzipTask = new UnzipTask();
    		unzipTask.execute();
    	}
    	else
    	{
    		// Download failed
    		failErrorCode = 2;
    		showDialog(DIALOG_DBFAIL);
    	}
    }
    
    private void PrepareDatabaseStage3(boolean extractStatus) {
    	// if extract was successful, prepare database again
    	if (extractStatus) init();
    	else
    	{
	    	//error extracting the ZIP
			failErrorCode = 3;
			showDialog(DIALOG_DBFAIL);
    	}
    }
	
	/**
     Stores the last searched word in the "settings" preferences so it is<br />
     restored on the next start.
     
     @see android.app.Activity#onPause() */
	protected void onPause() {
		super.onPause();
		
		SharedPreferences.Editor ed = settings.edit();
		ed.putString("word", search.getText().toString());
		
		ed.commit();
	}
	
	/** Downloads the db zip in the background.
	 * @return <code>Integer</code> number of downloaded bytes, on fail <code>0</code>
	 * @see <a href="http://developer.android.com/reference/android/os/AsyncTask.html">AsyncTask</a>
	 */
	private class DownloadTask extends AsyncTask<DatabaseInfo, Integer, Integer> {
		private DatabaseInfo info;
		@Override
		protected Integer doInBackground(DatabaseInfo... dbInfo) {
			int downloaded, count;
			InputStream input = null;
			OutputStream output = null;
			info = dbInfo[0];
			try
			{
				downloaded = 0;
				URL url = new URL(dbInfo[0].dbPath);
				input = new BufferedInputStream(url.openStream());
				output = new BufferedOutputStream(new FileOutputStream(
						DatabaseHelper.DATABASE_PATH + DatabaseHelper.DATABASE_ZIP));
				int x=0; byte data[] = new byte[8192];
				while ((count = input.read(data)) != -1) {
					output.write(data, 0, count);
					downloaded += count;
					x++;
					// report progress only every 100 reads
					if (x%100 == 0) publishProgress(downloaded);
					
					// stop reading when the download was canceled
					if (this.isCancelled()) break;
				}
				output.flush();
				output.close();
				input.close();
				if (this.isCancelled())
				{
					File f = new File(DatabaseHelper.DATABASE_PATH + DatabaseHelper.DATABASE_ZIP);
					if (f.exists()) f.delete();
				}
			}
			catch (Exception e)
			{
				// return error in the thread, closing the streams that were opened
				downloaded = 0;
				try
				{
					if (input != null) input.close();
					if (output != null) output.close();
				}
				catch (Exception ce) {}
			}
			return downloaded;
		}
		@Override
		protected void onProgressUpdate(Integer... count) {
			int perc = (int)((count[0] / (float)info.dbZipSize) * 100);
			mProgressDialog.setProgress(perc);
		}
		@Override
		protected void onPostExecute(Integer downloaded) {
			dismissDialog(DIALOG_PROGRESSDOWNLOAD);
			boolean status = true;
			// check db size
			if (downloaded != info.dbZipSize) status = false;
			// Download is canceled or terminated, remove the file
			if (!status)
			{
				File f = new File(DatabaseHelper.DATABASE_PATH + DatabaseHelper.DATABASE_ZIP);
				if (f.exists()) f.delete();
			}
			// continue in the operation
			PrepareDatabaseStage2(status);
		}
	}
	
	/** Runs the dictionary query off the UI thread.
	@return <code>String</code> search request result (HTML formatted)
	 * @see <a href="http://developer.android.com/reference/android/os/AsyncTask.html">AsyncTask</a>
	*/
	private class SearchTask extends AsyncTask<String, Void, String>{
		@Override
		protected String doInBackground(String... data) {
			String text;
			if (data[0].length() == 0) text = Slovnik.this.getResources().getText(R.string.search_prompt).toString(); 
			else
			{
				// load search results
				String sql;
				if (translateDirection == "CZ-EN")
				{
					sql = "SELECT cz, en FROM czen WHERE czen >= ? LIMIT 30";
				}
				else
				{
					sql = "SELECT en, cz FROM encz WHERE en >= ? LIMIT 30";
				}
				Cursor result = null;
				try
				{
					result = database.rawQuery(sql, new String[]{data[0]});
				}
				catch (SQLiteException sqle){ return Slovnik.this.getText(R.string.db_access_error).toString(); }
				if (result != null && result.getCount() != 0)
				{
					int x=0;
					text = "";
					result.moveToFirst();
					while (!result.isAfterLast()) {
						if (x>0) text += "<br />";
						text += "<b>" + result.getString(0) + "</b>" + " - ";
						try {
							if (dbVersion == 1)
							{
								text += Crypto.decrypt(Slovnik.KEY_V1, result.getString(1));
							}
							else
							{
								text += Crypto2.decrypt(Slovnik.KEY_V2, result.getString(1));
							}
						}
						catch (Exception e) {
							text += Slovnik.this.getText(R.string.db_access_error).toString();
						}
						result.moveToNext();
						x++;
					}
					result.close();
				}
				else text = Slovnik.this.getText(R.string.search_prompt).toString(); // no result, show the search prompt
			}
			return text;
		}
		@Override
		protected void onPostExecute(String text) {
			translate.setText(Html.fromHtml(text));
			setProgressBarIndeterminateVisibility(false);
		}
	}
	
	/**
	Extracts the downloaded db.zip into the database file and deletes the zip afterwards.
	Every entry is written to the database file.
	@return false on error and true on success
	 */
	private class UnzipTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... data) {
			ZipInputStream zInput = null;
			BufferedOutputStream dest = null;
			try
			{
				File zipFile = new File(DatabaseHelper.DATABASE_PATH + DatabaseHelper.DATABASE_ZIP);
				InputStream input = new FileInputStream(zipFile);
				zInput = new ZipInputStream(new BufferedInputStream(input, 8192));
				while (zInput.getNextEntry() != null)
				{
					FileOutputStream fos = new FileOutputStream(DatabaseHelper.DATABASE_PATH + DatabaseHelper.DATABASE_NAME);
					dest = new BufferedOutputStream(fos, 8192);
					int count; byte unzipData[] = new byte[8192];
					while ((count = zInput.read(unzipData, 0, 8192)) != -1)
					{
						dest.write(unzipData, 0, count);
					}
					dest.flush();
					dest.close();
				}
				zInput.close();
				// Remove the zip db
				zipFile.delete();
			}
			catch (Exception e)
			{
				// error in extracting, close the streams and return
				try
				{
					if (zInput != null) zInput.close();
					if (dest != null) dest.close();
				}
				catch (Exception ce) {}
				return false;
			}
			return true;
		}

		@Override
		protected void onProgressUpdate(Void... progress) {

		}

		@Override
		protected void onPostExecute(Boolean result) {
			dismissDialog(DIALOG_PROGRESSEXTRACT);
			PrepareDatabaseStage3(result);
		}
	}
}
