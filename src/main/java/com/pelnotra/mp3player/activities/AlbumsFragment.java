/*
 * Shows each album the media store reports as a list, lets the user narrow it with a name search,
 * and opens an album when a row is tapped. onCreateView fills albumList through listAllAlbums and
 * gives that list to the adapter. The search dialog then removes non-matching entries from
 * albumList in place and only notifies the adapter. The show-all button stays hidden until a
 * search has run; tapping it calls reset, which re-reads the album-art preference, reloads the
 * list and attaches a new adapter. Menu clicks first run the BaseFragment handler, which stores
 * preferences, and then ask the hosting Mp3PlayerActivity to act.
 */
package com.pelnotra.mp3player.activities;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnotra.mp3player.R;
import com.pelnotra.mp3player.adapters.AlbumListAdapter;
import com.pelnotra.mp3player.helper.Utilities;
import com.pelnotra.mp3player.models.Album;

import java.util.ArrayList;

public class AlbumsFragment extends BaseFragment implements View.OnClickListener,
		AdapterView.OnItemClickListener{

	private ListView albumListView;
	private AlbumListAdapter listAdapter;
	private ArrayList<Album> albumList;
	private ImageButton btnShowAllAlbums;
	/**
	 * This field is declared here as well as in BaseFragment, so it hides the inherited one and
	 * has to be loaded again in onCreate; reset reads it.
	 */
	private SharedPreferences sp;
	/**
	 * Decides whether rows get an album art URI. It is read from preferences in onCreate and again
	 * in reset, and defaults to true when unset.
	 */
	private boolean showAlbumArt = false;
	private LinearLayout layout;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		sp = getActivity().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		showAlbumArt = sp.getBoolean("com.pelnotra.mp3player.album_art", true);
	}
	
	/*************** Load layout for this fragment. ************/
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View v = inflater.inflate(R.layout.fragment_albums, container, false);

		layout  = (LinearLayout)v.findViewById(R.id.main_layout);

		albumListView = (ListView) v.findViewById(R.id.list_albums);
		albumListView.setOnItemClickListener(this);
		
		/************** Fetch albums ********************/
		albumList = new ArrayList<Album>();
		// listAllAlbums appends to the albumList field and returns it, so the field must hold an
		// empty list before this call.
		albumList = listAllAlbums();
		
		/*********** Initialize adapter **************/
		listAdapter = new AlbumListAdapter(getActivity(), albumList, showAlbumArt);
		
        albumListView.setAdapter(listAdapter);
        
        btnShowAllAlbums = (ImageButton) v.findViewById(R.id.btnShowAllAlbums);
        btnShowAllAlbums.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reset();
			}
		});
        
        // Hidden until a search has filtered the list; the OK handler shows it and reset hides it
        // again.
        btnShowAllAlbums.setVisibility(View.GONE);

		setTheme();

		return v;
	}
	
	@Override
	public void onClick(View v){
		
	}
	
	/********** Set the current theme of user **********************/
	public void setTheme(){
		SharedPreferences sp = getActivity().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		// The stored body color must be a string that Color.parseColor accepts, or the calls below
		// throw IllegalArgumentException.
		String bodyColor = sp.getString("com.pelnotra.mp3player.theme_color_body", getResources().getString(R.string.default_body_color));
		
		Boolean enableGradientEffect = sp.getBoolean("com.pelnotra.mp3player.theme_color_enable_gradient_effect", true);
		
		if(enableGradientEffect){
			// Top-to-bottom gradient with four stops: the body color, the Utilities.getBrightness
			// results for factors 1.4 and then 1.1, and the body color again, so both ends match
			// the plain color.
			GradientDrawable gradient = new GradientDrawable(
					   GradientDrawable.Orientation.TOP_BOTTOM,
					   new int[] {Color.parseColor(bodyColor),Utilities.getBrightness(bodyColor, 1.4), Utilities.getBrightness(bodyColor, 1.1), Color.parseColor(bodyColor)});
			
			// setBackground exists only from API 16 (Jelly Bean), so older devices use
			// setBackgroundDrawable.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
				layout.setBackgroundDrawable(gradient);
			}else{
				layout.setBackground(gradient);
			}
		}else{
			layout.setBackgroundColor(Color.parseColor(bodyColor));
		}
	}
	
	/********************* Get list of all available albums ***********************/
	private ArrayList<Album> listAllAlbums(){			
		ContentResolver contentResolver = getActivity().getContentResolver();
		
		String[] projection = {MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ALBUM_ART, MediaStore.Audio.Albums.NUMBER_OF_SONGS}; 
		String selection = null;
		String[] selectionArgs = null;
		String sortOrder = MediaStore.Audio.Albums.ALBUM + " ASC";
		
		// Rows come back ordered by album name, ascending. A null cursor leaves albumList
		// untouched, so the method then returns it as it was.
		Cursor cursor = contentResolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, sortOrder);
		
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do{
					Album audioModel = new Album();
					// getColumnIndexOrThrow throws IllegalArgumentException for a column that is
					// not in the projection, so each read must name a column listed above.
					long albumID = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums._ID));
					audioModel.setAlbumID(albumID);
					audioModel.setAlbumName(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM)));
					
					// With art turned off, the image is an empty string rather than null.
					if(showAlbumArt)
						audioModel.setAlbumImage(getAlbumArt(albumID,getActivity()));
					else
						audioModel.setAlbumImage("");
					
					audioModel.setNumberOfSongs(cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.NUMBER_OF_SONGS)));
					// Adds to the field, not to a local list, so calling this twice without
					// clearing albumList lists every album twice.
					albumList.add(audioModel);
				} while (cursor.moveToNext());
			}//if
			
			cursor.close();
		} 
		
		return albumList;
	}
	
	/********* Get the album art of arg album ID and corresponding contexct*********/
	public String getAlbumArt(Long albumID, Context context){
		//Initialize return image
		String image = "";
		
		// A null albumID fails on unboxing inside the try, and the method then returns the empty
		// string.
		try{
			// The album id becomes the last path segment of this base URI; for example, id 42
			// gives the base followed by /42. The URI is only built, never opened, so an album
			// without artwork still gets a string.
			final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
	        Uri uri = ContentUris.withAppendedId(sArtworkUri, albumID);
	        image=uri.toString();
		}catch(Exception e){}
        
        return image;
	}

	/********* open new fragment according to the album click ************/
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id){
		((Mp3PlayerActivity)getActivity()).changeToAlbum(albumList.get(position).getAlbumName());
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu,inflater);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// BaseFragment's handler runs first and commits any album-art toggle or sort choice. Its
		// return value is ignored, and the branches below pass the same click on to the activity.
		super.onOptionsItemSelected(item);

        int id = item.getItemId();
        
        //************ When show/hide album art option is clicked ******
        if (id == R.id.action_album) {
            ((Mp3PlayerActivity)getActivity()).showHideAlbumArt();
            return true;
        }
		
		//********* When setting option is selected **************/
		if (id == R.id.action_settings) {
			((Mp3PlayerActivity)getActivity()).startSettingsWithResult();
			return true;
        }
		
		//********* When equalizer is selected ****************/
		if(id == R.id.action_equalizer){
			((Mp3PlayerActivity)getActivity()).startEqualizer();
			return true;
		}
		
		//*********** Search Button Clicked ************
		if (id == R.id.action_search) {
            // Inflated with a null parent because the dialog supplies the container for the
            // prompt.
            View promptView = LayoutInflater.from(getActivity()).inflate(R.layout.prompts, null);
            
            TextView txtTitle = (TextView) promptView.findViewById(R.id.textView);
            txtTitle.setText("Search Albums");
            
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
            		getActivity());
 
			// set prompts.xml to alertdialog builder
			alertDialogBuilder.setView(promptView);
			// Its contents are read when OK is pressed. The dialog can only be closed with OK or
			// Cancel.
			final EditText input = (EditText) promptView.findViewById(R.id.userInput);
 
			// set dialog message
			alertDialogBuilder
				.setCancelable(false)
				.setPositiveButton("OK",
				  new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog,int id) {
				    	// Walks backwards so that removing index i does not shift the entries
				    	// still to be checked. The match is a case-insensitive substring test:
				    	// with Abbey, Blue and Rumours and the query "b", Rumours is removed and
				    	// the other two stay.
				    	for(int i = albumList.size()-1 ; i >= 0; i--){
				    		// An empty query matches every name, so nothing is removed, and
				    		// entries with a null name are always kept. Each search narrows the
				    		// list left by the previous one until reset reloads it.
				    		if(albumList.get(i) != null && albumList.get(i).getAlbumName() != null && input.getText() != null && !albumList.get(i).getAlbumName().toLowerCase().contains(String.valueOf(input.getText()).toLowerCase())){
				    			albumList.remove(i);
				    		}
				    	}
				    	listAdapter.notifyDataSetChanged();
				    	// Lets the user get the full list back through reset.
				    	btnShowAllAlbums.setVisibility(View.VISIBLE);
				    }
				  })
				.setNegativeButton("Cancel",
				  new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog,int id) {
					dialog.cancel();
				    }
				  });
 
				// create alert dialog
				AlertDialog alertD = alertDialogBuilder.create();
 
				// show it
				alertD.show();
			
	        // Returns as soon as the dialog is shown; the filtering runs later, inside the OK
	        // listener.
	        return true;
			
        }
		
		/************ Sort pane clicked *********/
		if(id== R.id.sortTitle){
			((Mp3PlayerActivity)getActivity()).sortSongs();
			return true;
		}else if(id == R.id.sortArtist){
			((Mp3PlayerActivity)getActivity()).sortSongs();
			return true;
		}else if(id == R.id.sortAlbum){
			((Mp3PlayerActivity)getActivity()).sortSongs();
			return true;
		}else if(id == R.id.sortYear){
			((Mp3PlayerActivity)getActivity()).sortSongs();
			return true;
		}else if(id == R.id.sortDateAdded){
			((Mp3PlayerActivity)getActivity()).sortSongs();
			return true;
		}else if(id == R.id.sortDuration){
			((Mp3PlayerActivity)getActivity()).sortSongs();
			return true;
		}
		
		
        // Ids not matched above pass through the base handler a second time, and that handler
        // changes no preference for them.
        return super.onOptionsItemSelected(item);
    }
	
	/*************** Reset ****************/
	public void reset(){
        // Re-read because the album-art preference may have been toggled from the menu since
        // onCreate; the new adapter below gets the fresh value.
        showAlbumArt = sp.getBoolean("com.pelnotra.mp3player.album_art", true);
		btnShowAllAlbums.setVisibility(View.GONE);
		
		// A new empty list is needed because listAllAlbums appends; keeping the filtered list
		// would stack the full set on top of it.
		albumList = new ArrayList<Album>();
		albumList = listAllAlbums();
		listAdapter = new AlbumListAdapter(getActivity(), albumList, showAlbumArt);
		
        albumListView.setAdapter(listAdapter);
        
    	listAdapter.notifyDataSetChanged();
    }
}
