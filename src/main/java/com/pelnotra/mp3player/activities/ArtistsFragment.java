/*
 * Lists each artist the media store reports, with its track count, lets the user narrow the list
 * with a name search, and opens an artist on tap. onCreateView fills artistList through
 * listAllArtists and gives it to the adapter. The search dialog then removes non-matching entries
 * from that list and notifies the adapter. The show-all button appears after a search, and its
 * reset call reloads the list and builds a new adapter. Menu clicks go first to BaseFragment,
 * which saves preferences, and then to the hosting Mp3PlayerActivity.
 */
package com.pelnotra.mp3player.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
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
import com.pelnotra.mp3player.adapters.ArtistListAdapter;
import com.pelnotra.mp3player.helper.Utilities;
import com.pelnotra.mp3player.models.Artist;

import java.util.ArrayList;

public class ArtistsFragment extends BaseFragment implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private ListView artistListView;
	private ArtistListAdapter listAdapter;
	private ArrayList<Artist> artistList;
	private ImageButton btnShowAllArtists;
	private LinearLayout layout;
	
	/*************** Load layout for this fragment. ************/
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View v = inflater.inflate(R.layout.fragment_artists, container, false);

		layout  = (LinearLayout)v.findViewById(R.id.main_layout);
		
		artistListView = (ListView) v.findViewById(R.id.list_artists);
		artistListView.setOnItemClickListener(this);
		
		/************** Fetch artists ********************/
		artistList = new ArrayList<Artist>();
		// listAllArtists appends into the artistList field, so the field must already hold an
		// empty list here.
		artistList = listAllArtists();
		
		/*********** Initialize adapter **************/
		listAdapter = new ArtistListAdapter(getActivity(), artistList);
		
        artistListView.setAdapter(listAdapter);
        
        btnShowAllArtists = (ImageButton) v.findViewById(R.id.btnShowAllArtists);
        btnShowAllArtists.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reset();
			}
		});
        
        // Hidden until a search runs; the OK handler shows it and reset hides it again.
        btnShowAllArtists.setVisibility(View.GONE);

		setTheme();
		
		return v;
	}
	
	@Override
	public void onClick(View v){
		
	}
	
	/********** Set the current theme of user **********************/
	public void setTheme(){
		SharedPreferences sp = getActivity().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		String bodyColor = sp.getString("com.pelnotra.mp3player.theme_color_body", getResources().getString(R.string.default_body_color));
		
		Boolean enableGradientEffect = sp.getBoolean("com.pelnotra.mp3player.theme_color_enable_gradient_effect", true);
		
		if(enableGradientEffect){
			// The same four-stop gradient as the albums screen: the body color, the
			// Utilities.getBrightness results for factors 1.4 and then 1.1, and the body color
			// again.
			GradientDrawable gradient = new GradientDrawable(
					   GradientDrawable.Orientation.TOP_BOTTOM,
					   new int[] {Color.parseColor(bodyColor),Utilities.getBrightness(bodyColor, 1.4), Utilities.getBrightness(bodyColor, 1.1), Color.parseColor(bodyColor)});
			
			// setBackground exists only from API 16 (Jelly Bean), so older devices fall back to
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
	
	/********************* Get list of all available artists ***********************/
	private ArrayList<Artist> listAllArtists(){			
		ContentResolver contentResolver = getActivity().getContentResolver();
		
		// Only the name and track count are read, so those are the only values set on each Artist.
		String[] projection = {MediaStore.Audio.Artists.ARTIST, MediaStore.Audio.Artists.NUMBER_OF_TRACKS}; 
		String selection = null;
		String[] selectionArgs = null;
		String sortOrder = "";
		
		// A null cursor leaves artistList as it was, and the method returns it unchanged.
		Cursor cursor = contentResolver.query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, sortOrder);
		
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do{
					Artist audioModel = new Artist();
					audioModel.setName(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Artists.ARTIST)));
					audioModel.setNumberOfSongs(cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Artists.NUMBER_OF_TRACKS)));
					// Adds to the field, not to a local list, so a second call without resetting
					// artistList lists every artist twice.
					artistList.add(audioModel);
				} while (cursor.moveToNext());
			}//if
			
			cursor.close();
		} 
		
		return artistList;
	}
	
	/********* open new fragment according to the artist click ************/
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id){
		((Mp3PlayerActivity)getActivity()).changeToArtist(artistList.get(position).getName());
	}
	
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu,inflater);  
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// BaseFragment's handler runs first and commits any album-art or sorting change. Its
		// result is ignored, and matching ids are then forwarded to the activity.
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
            View promptView = LayoutInflater.from(getActivity()).inflate(R.layout.prompts, null);
            
            TextView txtTitle = (TextView) promptView.findViewById(R.id.textView);
            txtTitle.setText("Search Artists");
            
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
            		getActivity());
 
			// set prompts.xml to alertdialog builder
			alertDialogBuilder.setView(promptView);
			// Read when OK is pressed. The dialog closes only through OK or Cancel.
			final EditText input = (EditText) promptView.findViewById(R.id.userInput);
 
			// set dialog message
			alertDialogBuilder
				.setCancelable(false)
				.setPositiveButton("OK",
				  new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog,int id) {
				    	// The backward loop means each removal leaves the indices still to visit
				    	// unchanged. A name stays if it contains the query, ignoring case; an
				    	// empty query keeps all names, and a null name is never removed.
				    	for(int i = artistList.size()-1 ; i >= 0; i--){
				    		if(artistList.get(i) != null && artistList.get(i).getName() != null && input.getText() != null && !artistList.get(i).getName().toLowerCase().contains(String.valueOf(input.getText()).toLowerCase())){
				    			artistList.remove(i);
				    		}
				    	}
				    	listAdapter.notifyDataSetChanged();
				    	// Lets the user restore the full list through reset.
				    	btnShowAllArtists.setVisibility(View.VISIBLE);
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
			
	        // Returns once the dialog is shown; the filtering runs later in the OK listener.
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
		
        // Ids not matched above pass through the base handler a second time, and it changes no
        // preference for them.
        return super.onOptionsItemSelected(item);
    }
	

	public void reset(){
        // Unlike the albums screen, reset re-reads no preference here; the adapter takes only the
        // list.
        btnShowAllArtists.setVisibility(View.GONE);

        // Must start empty because listAllArtists appends; reusing the filtered list would stack
        // the full set on top of it.
        artistList = new ArrayList<Artist>();
        artistList = listAllArtists();
		listAdapter = new ArtistListAdapter(getActivity(), artistList);
		
        artistListView.setAdapter(listAdapter);

    	listAdapter.notifyDataSetChanged();
    }
}
