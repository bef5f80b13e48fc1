/*
 * Browses the app's file folder as a list, in one of two modes set by the launching intent. By
 * default it starts at the root folder under internal or external storage, and tapping a file
 * offers to delete it. With isFromSendFile it starts at the external directory, lists directories
 * first, and returns the tapped file's path as its result. refreshList re-reads currentDir through
 * the optional extension filter and updates fileArray and files together, which the adapter and
 * the click listener both index by position. The back and home buttons never go above the starting
 * folder.
 */
package com.brinetia.mobileclient.screens;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.appmain.MCActivity;

import app.drawing.FileStore;
import app.language.LanguageManager;
import app.result.ActivityRequest;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import session.ClientSession;

import androidx.core.content.ContextCompat;

import util.ServiceRegistry;
import util.StringUtils;

public class FileManager extends MCActivity {

	FileManager.FileAdapter adapter;
	List<File> files;
	/**
	 * fileArray feeds the adapter while files backs item clicks; both come from the same listing,
	 * so a row position picks the same file in each.
	 */
	File[] fileArray;
	ListView folderList;
	File currentDir;
	File homeDir;
	Context context;
	ClientSession appSession;
	 
	AppCompatImageView backButton;
	AppCompatImageView homeButton;
	TextView folderPathView;
	/**
	 * Absolute path of the starting folder; refreshList swaps it for the home label in the shown
	 * path.
	 */
	String rootPath;
	String displayPath = new String();
	/**
	 * Intent extra "filter", e.g. ".pdf;.txt"; when empty, every entry is listed.
	 */
	private String extensionFilter = "";
	private boolean isFromSendFile = false;
	
	/**
     * Creates a filter for the file list from the ';'-separated extension filter
     * @return the filter, or null when no extension filter is set
     */
	 private FilenameFilter createFilenameFilter()
	 {
	    // Without a filter, listFiles gets null, and java.io.File then returns every entry.
	    if(StringUtils.isEmpty(extensionFilter))
	    {
	        return null;
	    }
	     String FilterString=this.extensionFilter;
	     if(FilterString.contains(";"))
	    {
	    	 // With ".pdf; .txt" the parts are ".pdf" and " .txt"; spaces are removed before
	    	 // matching, so both work. Names are lowercased before the check, so "Report.PDF"
	    	 // passes ".pdf".
	    	 String[] Filters=FilterString.split(";");

	    	 return new FilenameFilter() 
	    	 {        
	             public boolean accept(File dir, String name) 
	             { 
	            	  for (String filter :Filters) {
	    	            	 String temp=filter;	    	            	
		    	            	 if(temp.contains(" "))
		    	            	 {
		    	            		 temp=temp.replace(" ", "");
		    	            	 }
	    	            	 // Folders pass whatever the filter, so the user can still open them.
	    	            	 if(new File(dir, name).isDirectory() || name.toLowerCase(Locale.US).endsWith(temp)) //directories always pass the filter
		 	  	                	{      	
		    	            		 return true;
		 	  	                    }		    	            	 
	    	            }
	    	            return false;

	             } 
	    	 };

	    }
	    else
	    {
	    	
	    	 String rem=this.extensionFilter;
	    	 if(this.extensionFilter.contains(" "))
	    	 {
	    		 rem=this.extensionFilter.replace(" ", "");
	    	 }
	    	 final String  extension=rem;
		      return new FilenameFilter() 
		     { 
		      @Override
		      public boolean accept(File dir, String filename) 
		      	{  
		    	  if(new File(dir, filename).isDirectory() || filename.toLowerCase(Locale.US).endsWith(extension)) //directories always pass the filter
		          {    

		              return  true;
		          }

		        return  false;
		       } 
		     };
	    }
	  }
	
	private void refreshList() {
		// For example, a root of "/x/Root" and a current folder of "/x/Root/docs" show as the home
		// label followed by "/docs".
		displayPath = currentDir.getAbsolutePath().replace(rootPath, this.getString(R.string.fileman_home));
		folderPathView.setText(displayPath);
		
		fileArray = currentDir.listFiles(createFilenameFilter());
		// listFiles returns null when the folder cannot be read or is not a directory; an empty
		// array keeps the adapter working.
		if (fileArray == null) {
			fileArray = new File[0];
		}
		
		if (isFromSendFile && fileArray.length != 0) {
			fileArray = sortFiles(fileArray);
		}
			// files is a fixed-size list view over fileArray, so it is rebuilt here each time
			// fileArray changes.
			files = Arrays.asList(fileArray);
        
		// Makes the list re-query the adapter, which reads fileArray.
		adapter.notifyDataSetChanged();
		
	}

	/* Directories first, then files, each group sorted */
	public File[] sortFiles(File[] files) {
		// Collects the directories; plain files gather in the second list and are appended after.
		// For example, b/, a.txt, a/ come out as a/, b/, a.txt.
		List<File> fileList 	= new ArrayList<File>();
		List<File>  plainFileList  	= new ArrayList<File>();

		for (File fileItem : files) {
			if (fileItem.isDirectory()) {
				fileList.add(fileItem);
			} else {
				plainFileList.add(fileItem);
			}
		}
		// File's natural order compares full paths, which for entries of one folder means ordering
		// by name.
		Collections.sort(fileList);
		Collections.sort(plainFileList);
	    
		fileList.addAll(plainFileList);
		
		files = fileList.toArray(File.listRoots());

		return files;
	}

	@Override
	public void onBackPressed() {
		
		// Only the send-file mode reports a cancelled result to its caller.
		if (isFromSendFile) {
			/* Back button pressed from browse, so user has selected no file */
			setResult(Activity.RESULT_CANCELED);
		}
		finish();
		super.onBackPressed();
	}
	
	@Override 
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filemanager);
		this.appSession = ServiceRegistry.logger.getClientSession();
		files = new ArrayList<File>();
		
		backButton = (AppCompatImageView)findViewById(R.id.filemanager_image_back);
		homeButton = (AppCompatImageView)findViewById(R.id.filemanager_image_home);
		
		 extensionFilter = getIntent().getStringExtra("filter");
		 isFromSendFile= getIntent().getBooleanExtra("isFromSendFile",false);
		
		
		folderPathView = (TextView)findViewById(R.id.filemanager_folder_path);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Climbing stops at homeDir, so the user cannot browse above the starting folder.
				if(!currentDir.equals(homeDir)) {
					currentDir = currentDir.getParentFile();
					refreshList();
				}
				else Toast.makeText(context, "Cannot move up", Toast.LENGTH_SHORT).show();
			}
		});
		
		homeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!currentDir.equals(homeDir)) {
					currentDir = homeDir;
					refreshList();
				}
				else Toast.makeText(context, "You are already at Home directory", Toast.LENGTH_SHORT).show();
			}
		});
		
		
		// context is set after the listeners are attached but before any click can reach them.
		context = this;
		adapter = new FileManager.FileAdapter(this, android.R.layout.simple_spinner_item, files);
		
		String basepath = AppMain.appContext.getFilesDir().getAbsolutePath();
		// The default base is the app's internal files folder; when the device handler reports no
		// in-memory storage, the external path is used.
		if (!AppMain.controller.deviceHandler.isInMemStorage()) {
			basepath = FileStore.getExternalPath();
		}
        
		if (isFromSendFile) {
			/* This is an attempt to send a file, so restrict the browser to the FileStore's External Directory */
			currentDir = FileStore.getExternalDir();
		}
		else currentDir = new File(StringUtils.joinPaths(basepath, FileStore.ROOT_FOLDER));
		
		rootPath = currentDir.getAbsolutePath();
		
		// homeDir is fixed here; it is the limit for the back button and the target of the home
		// button.
		homeDir = currentDir;
		
		
        // refreshList repeats this listing at the end of onCreate and also sets files from it.
        fileArray = currentDir.listFiles(createFilenameFilter());
        if (fileArray == null) {
        	fileArray = new File[0];
        }
        
        if (isFromSendFile && fileArray.length != 0) {
			fileArray = sortFiles(fileArray);
		}
        
		folderList = (ListView)findViewById(R.id.filemanager_folderlist);
		folderList.setAdapter(adapter);
		folderList.setOnItemClickListener(itemClickListener);
		
		refreshList();
	} 

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapter, View view, final int position, long id) 
		{
			
			
			// A directory tap moves into that folder; a file tap either returns its path or asks
			// whether to delete it.
			final File selected = files.get(position);
			if (selected.isDirectory()) {
				currentDir = selected;
				refreshList();
			}
			else { 
				if (isFromSendFile) {
					/* User has selected a file, so pass that file name to 'Send File' */
					final Intent i = new Intent();
					i.putExtra("path", selected.getAbsolutePath()); 
					// The result code is BrowseFile's code rather than RESULT_OK, so the caller
					// has to check for that code.
					setResult(ActivityRequest.BrowseFile.getCode(), i);
					finish();
				}
				else {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);	
				builder.setTitle("Delete Selected File?");
				builder.setCancelable(true
						).setPositiveButton(LanguageManager.getString(0, "Yes"), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								try {
									// When delete returns false, no message is shown and the list
									// stays as it was.
									final boolean deleted = selected.delete();
									if(deleted)
									{
										Toast.makeText(context, "file deleted", Toast.LENGTH_SHORT).show();
										refreshList();
									}
								}
								catch (Exception ex) {
									Toast.makeText(context, "exception, file not deleted", Toast.LENGTH_SHORT).show();
								}
								dialog.cancel();
							}
						})
						 .setNegativeButton(LanguageManager.getString(0, "No"), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {	
								dialog.cancel();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
		   }
		}
	}};
	
	@Override
	public void onResume() { 
		super.onResume();
		super.requestFinishIfNeeded();
	}

	@Override
	public void onUserInteraction() {
		// Reports each interaction to the app-wide inactivity timer before normal handling.
		AppMain.inactivityTimer.touch();
		super.onUserInteraction();
	}
	
	class FileAdapter extends BaseAdapter {
		
		Context context;
		FileViewHolder holder;
		
		public FileAdapter(Context context, int resource, List<File> objects) {
			this.context = context;
		};


		
		public int getCount() {					
			
			// Counts come from the outer fileArray, so notifyDataSetChanged reflects whatever
			// refreshList last stored.
			return fileArray == null ? 0 : fileArray.length;			
		}

		public Object getItem(int position) {

			return fileArray == null ? null : fileArray[position];			
		}

		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("ViewHolder") public View getView(int position, View view, ViewGroup parent) {
			
			// Recycled rows keep their FileViewHolder as the view tag, so the view lookups by id
			// happen only when a row is first inflated.
			if (view == null) 
			{
				holder = new FileViewHolder();
				LayoutInflater layoutInflater = getLayoutInflater();
				view = layoutInflater.inflate(R.layout.filerows, null,true);
				holder.nameText = (TextView) view.findViewById(R.id.textViewFileManagerFileName);
				holder.sizeText = (TextView) view.findViewById(R.id.textViewFileManagerFileSize);
				holder.imageIcon = (ImageView) view.findViewById(R.id.imageViewFileManagerFolderIcon);
			
				view.setTag(holder);
				
			} 
			else holder = (FileViewHolder)view.getTag();
			
			holder.nameText.setText(fileArray[position].getName()); 
			long size = fileArray[position].length();
			// Size is shown in whole KB, rounded down: 1500 bytes shows "1 KB " and 500 bytes
			// shows "0 KB ".
			if(size != 0)
		    	size = (size)/1024;
			
			if(!fileArray[position].isDirectory()) 
			{			
				holder.sizeText.setVisibility(View.VISIBLE);
				holder.sizeText.setText(String.valueOf(size) + " KB ");
				holder.imageIcon.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.insert_drive_file));
				
			} 	
			else
			{
				// Folders hide the size field, since a recycled row may have shown one.
				holder.sizeText.setVisibility(View.GONE);
				holder.imageIcon.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.folder_icon));
			
			}
			
			
			return view;
		};
	}	

	static class FileViewHolder {
		public ImageView imageIcon;
		public TextView nameText, sizeText;
	}
	

}
