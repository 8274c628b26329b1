/*
 * Base for the album and artist list fragments. It loads the app preferences, adds the main menu
 * and turns menu choices into stored settings. onCreate must run before onOptionsItemSelected
 * because that handler reads sp. Album-art toggles and sort choices are written with commit, so a
 * subclass that calls this handler first and then its activity sees the new values. While the
 * fragment is resumed, Back sends the whole task to the background.
 */
package com.pelnotra.mp3player.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.pelnotra.mp3player.R;

public abstract class BaseFragment extends Fragment{
	
	protected SharedPreferences sp;
	
	@Override
	public void onResume()
	{
	  super.onResume();
	  // Subclasses must return a view from onCreateView, because getView() is used here.
	  // Focusable-in-touch-mode lets the root view receive key events, so the listener below can
	  // fire.
	  getView().setFocusableInTouchMode(true);
	  getView().setOnKeyListener(new View.OnKeyListener()
	  {
	    @Override
	    public boolean onKey(View v, int keyCode, KeyEvent event)
	    {
	      // Only the key-up of Back is handled, so one press acts once; returning true consumes
	      // it.
	      if( event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK )
	      {
	    	  // Moves the whole task to the background, so the activity is kept rather than
	    	  // finished.
	    	  getActivity().moveTaskToBack(true);
	    	  return true;
	      }
	      return false;
	    }
	  });
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Required before onCreateOptionsMenu and onOptionsItemSelected are called for this
		// fragment.
		setHasOptionsMenu(true);
		
		sp = getActivity().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
	}
	
	@Override
	 public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    inflater.inflate(R.menu.menu_main, menu);
	    menu.findItem(R.id.action_include_subfolder).setVisible(false);
	 	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        
        // Falls back to title for the field and to a resource value for the order when nothing has
        // been saved yet.
        String prevSortingOption = sp.getString("com.pelnotra.mp3player.sorting_option", "title");
		String prevSortingOrder = sp.getString("com.pelnotra.mp3player.sorting_order", getResources().getString(R.string.default_sorting_order));
		
		boolean showAlbumArt = sp.getBoolean("com.pelnotra.mp3player.album_art", true);

        //Show or hide album art
        if (id == R.id.action_album) {
        			
			// Flips the stored flag. An unset flag counts as true, so the first toggle turns art
			// off.
			if(showAlbumArt) showAlbumArt = false;
			else showAlbumArt = true;
			
			Editor editor = sp.edit();
			
			editor.putBoolean("com.pelnotra.mp3player.album_art", showAlbumArt);
			
	        // commit writes synchronously, so code that reads the flag right after this returns
	        // sees the new value.
	        editor.commit();
        	return true;
        }
		
		/*
		 *********************  Sort by Title  *************************
		 */
		if(id== R.id.sortTitle){
			
			String sortingOption = "title";
			String sortingOrder = getSortingOrder(prevSortingOption, sortingOption, prevSortingOrder);
			
			saveSortingOptions(sortingOption, sortingOrder);
			return true;
		}
		
		/*
		 *********************  Sort by Artist  ***********************
		 */
		else if(id == R.id.sortArtist){
			
			String sortingOption = "artist";
			String sortingOrder = getSortingOrder(prevSortingOption, sortingOption, prevSortingOrder);
			
			saveSortingOptions(sortingOption, sortingOrder);
			return true;
		}
		
		/*
		 *********************  Sort by Album  ************************
		 */
		else if(id == R.id.sortAlbum){
			
			String sortingOption = "album";
			String sortingOrder = getSortingOrder(prevSortingOption, sortingOption, prevSortingOrder);
			
			saveSortingOptions(sortingOption, sortingOrder);
			return true;
		}
		
		/*
		 *********************  Sort by Year  *************************
		 */
		else if(id == R.id.sortYear){
			
			String sortingOption = "year";
			String sortingOrder = getSortingOrder(prevSortingOption, sortingOption, prevSortingOrder);
			
			saveSortingOptions(sortingOption, sortingOrder);
			return true;
		}
		
		/*
		 *********************  Sort by Date Added  **********************
		 */
		else if(id == R.id.sortDateAdded){
			
			String sortingOption = "date_added";
			String sortingOrder = getSortingOrder(prevSortingOption, sortingOption, prevSortingOrder);
			
			saveSortingOptions(sortingOption, sortingOrder);
			return true;
		}
		
		/*
		 *********************  Sort by Duration  *************************
		 */
		else if(id == R.id.sortDuration){
			
			String sortingOption = "duration";
			String sortingOrder = getSortingOrder(prevSortingOption, sortingOption, prevSortingOrder);
			
			saveSortingOptions(sortingOption, sortingOrder);
			return true;
		}
		
        // Any other id falls through to the platform default.
        return super.onOptionsItemSelected(item);
    }
	
	
	/**
	 * Repeating the previous field flips the order, while a new field starts at ASC. For example,
	 * with title/ASC stored, tapping Title gives DESC, tapping it again gives ASC, and tapping
	 * Artist then gives ASC. Any stored order other than ASC, in any letter case, flips to ASC.
	 */
	private String getSortingOrder(String prevSortingOption, String sortingOption, String prevSortingOrder){

		String sortingOrder = "ASC";
		if(sortingOption.equalsIgnoreCase(prevSortingOption)){
			if(prevSortingOrder.equalsIgnoreCase("ASC"))
				sortingOrder = "DESC";
			else
				sortingOrder = "ASC";
		}

    	return sortingOrder;

	}
	
	/**
	 * Both keys go into one editor and one commit, so the option and the order are stored
	 * together.
	 */
	private void saveSortingOptions(String sortingOption, String sortingOrder){

		Editor editor = sp.edit();
		
		editor.putString("com.pelnotra.mp3player.sorting_option", sortingOption);
		editor.putString("com.pelnotra.mp3player.sorting_order", sortingOrder);
		
        editor.commit();
    }
}
