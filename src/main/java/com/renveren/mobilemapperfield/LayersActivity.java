package com.renveren.mobilemapperfield;

import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.core.app.NavUtils;

import com.renveren.mobilemapperfield.Gis.DataUtils;

/**
 * Lists the job's layers. Tapping a row opens its property editor. A long press starts an action
 * mode that moves or deletes one layer at a time.
 */
public class LayersActivity extends LayerListActivity
		implements NewLayerDialog.Listener
{
	// Dialog listener
	@Override
	public void onNewLayer( DialogFragment dlg )
	{
		NewLayerDialog dialog = (NewLayerDialog) dlg;
		String layerName = dialog.getLayerName();
		int geomType = dialog.getGeometryType();
		// The name rules are checked before uniqueness. Either failure asks the user for another
		// name and starts nothing.
		if ( isValidLayerName( layerName ) )
		{
			// The check ignores case, so "Roads" clashes with an existing "roads".
			if ( layerExists( layerName ) )
			{
				MessageBoxDialog.show( R.string.layer_already_exists, R.string.enter_another_name, this );
			}
			else
			{
				// Create new layer
				Intent intent = new Intent( this, LayerAttributesActivity.class );
				intent.putExtra( "com.renveren.mobilemapperfield.JOB_NAME", mJobName );
				intent.putExtra( "com.renveren.mobilemapperfield.LAYER_NAME", layerName );
				intent.putExtra( "com.renveren.mobilemapperfield.GEOMETRY_TYPE", geomType );
				startActivity( intent );
			}
		}
		else
		{
			MessageBoxDialog.show( R.string.invalid_layer_name, R.string.enter_another_name, this );
		}
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		switch ( item.getItemId() )
		{
		case R.id.action_new:
			// Show new layer dialog
			DialogFragment dialog = new NewLayerDialog();
			dialog.show( getFragmentManager(), "NewLayerDialog" );
			return true;

		case R.id.action_import:
			// Start the ImportLayersActivity with the current job
			Intent intent = new Intent( this, ImportLayersActivity.class );
			intent.putExtra( "com.renveren.mobilemapperfield.JOB_PATH", DataUtils.getJobPath( mJobName, this ) );
			intent.putExtra( "com.renveren.mobilemapperfield.cs", AppSettings.getWkt( this ) );
			startActivity( intent );
			return true;

		case android.R.id.home:
			// Navigate up to the parent activity
			NavUtils.navigateUpFromSameTask( this );
			return true;
		}
		return super.onOptionsItemSelected( item );
	}

	// Callback initialization
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		mPrefs = new LayerPreference( this, true );

		final ListView listView = getListView();
		listView.setChoiceMode( ListView.CHOICE_MODE_MULTIPLE_MODAL );
		listView.setMultiChoiceModeListener( new AbsListView.MultiChoiceModeListener()
		{
			@Override
			public boolean onPrepareActionMode( ActionMode mode, Menu menu )
			{
				// We can only move item up if this is not the first item on the list.
				// We can only move it down if this is not the last item on the list.
				MenuItem item = menu.findItem( R.id.action_move_up );
				// A dimmed icon (alpha 0x82 instead of 0xFF) marks a move that would leave the
				// list bounds.
				boolean checkBool = mLayerIndex != 0;
				item.setEnabled( checkBool );
				Drawable icon = item.getIcon();
				icon.setAlpha( checkBool ? 0xFF : 0x82 );
				item = menu.findItem( R.id.action_move_down );
				checkBool = mLayerIndex != mData.getLayerCount() - 1;
				item.setEnabled( checkBool );
				icon = item.getIcon();
				icon.setAlpha( checkBool ? 0xFF : 0x82 );
				return false;
			}

			@Override
			public void onItemCheckedStateChanged( ActionMode mode, int position, long id, boolean checked )
			{
				// Unchecks are ignored; only checks drive the selection.
				if ( checked )
				{
					// mLayerIndex is -1 only right after the mode was created, so this branch runs
					// once per mode.
					if ( mLayerIndex < 0 )
					{
						// First selection
						mLayerIndex = position;
						mode.setTitle( mData.getLayer( position ).getName() );
						mode.invalidate();
					}
					else
					{
						if ( mKeepItemChecked )
						{
							// The item was re-checked after a move: just
							// track its new position.
							mLayerIndex = position;
							mode.invalidate();
						}
						else
						{
							// Second selection: close the action mode.
							mode.finish();
						}
					}
				}
			}

			@Override
			public boolean onCreateActionMode( ActionMode mode, Menu menu )
			{
				// Inflate the menu for the CAB
				MenuInflater inflater = mode.getMenuInflater();
				inflater.inflate( R.menu.layers_context, menu );
				// Reset so that the next check counts as the first selection.
				mLayerIndex = -1;
				return true;
			}

			@Override
			public void onDestroyActionMode( ActionMode mode )
			{
				mLayerIndex = -1;
			}

			@Override
			public boolean onActionItemClicked( ActionMode mode, MenuItem item )
			{
				switch ( item.getItemId() )
				{
				case R.id.action_move_up:
					// Move up the selected layer.
					mData.moveLayerZIndexUp( mLayerIndex );
					updateLayerList( false );
					// The index is copied first because re-checking the moved row rewrites
					// mLayerIndex through the listener. Move up is enabled only when the index is
					// not 0, so selectedItem - 1 is at least 0.
					int selectedItem = mLayerIndex;
					// While this is set, the re-check below only updates mLayerIndex. Otherwise it
					// would count as a second selection and finish the mode.
					mKeepItemChecked = true;
					// Deselect the current item.
					listView.setItemChecked( selectedItem, false );
					// Select the moved item at its new position.
					listView.setItemChecked( selectedItem - 1, true );
					mKeepItemChecked = false;
					return false;

				case R.id.action_move_down:
					// Move down the selected layer.
					mData.moveLayerZIndexDown( mLayerIndex );
					updateLayerList( false );
					selectedItem = mLayerIndex;
					// Same steps as move up. Move down is enabled only above the last row, so
					// selectedItem + 1 stays in range.
					mKeepItemChecked = true;
					// Deselect the current item.
					listView.setItemChecked( selectedItem, false );
					// Select the moved item at its new position.
					listView.setItemChecked( selectedItem + 1, true );
					mKeepItemChecked = false;
					return false;

				case R.id.action_delete:
					mData.deleteLayer( mLayerIndex );
					updateLayerList( false );
					mode.finish();
					return true;

				default:
					return false;
				}
			}
		});
	}

	// Handle results of calling other activities
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		if ( requestCode == SELECT_COLOR_REQUEST && resultCode == RESULT_OK )
		{
			// mLayerIndex still holds the row tapped in onListItemClick, which started this
			// request.
			GisData.GisLayer layer = mData.getLayer( mLayerIndex );
			mPrefs.storeResult( data, layer );
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Reloads each time the activity becomes visible, so layers added in
		// LayerAttributesActivity or ImportLayersActivity appear on return.
		updateLayerList( false );
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate( R.menu.layers, menu );
		return true;
	}

	@Override
	public void onListItemClick( ListView list, View view, int position, long id )
	{
		mLayerIndex = position;
		Intent intent = LayerPreference.getLayerPropsQuery( this, mData.getLayer( mLayerIndex ), mPrefs );
		// With a null intent nothing is started, so no SELECT_COLOR_REQUEST result arrives.
		if ( intent != null )
		{
			intent.putExtra( "com.renveren.mobilemapperfield.JOB_NAME", mJobName );
			intent.putExtra( "com.renveren.mobilemapperfield.LAYER_INDEX", mLayerIndex );
			startActivityForResult( intent, SELECT_COLOR_REQUEST );
		}
	}

	private LayerPreference mPrefs;
	private boolean mKeepItemChecked = false;
	private int mLayerIndex;

	private static final int SELECT_COLOR_REQUEST = 1;

	private boolean isValidLayerName( String name )
	{
		// Allows letters, digits, Unicode space characters and '_', and rejects an empty name.
		// "Road_1 A" passes; "a-b" fails.
		int len = name.length();
		if ( len == 0 )
		{
			return false;
		}
		for ( int i = 0; i < len; i++ )
		{
			char c = name.charAt( i );
			if ( !Character.isLetter( c ) && !Character.isDigit( c ) && !Character.isSpaceChar( c ) && c != '_' )
			{
				return false;
			}
		}
		return true;
	}

	private boolean layerExists( String name )
	{
		int count = mData.getLayerCount();
		for ( int i = 0; i < count; i++ )
		{
			// Linear scan with a case-insensitive match, the same rule that onNewLayer reports as
			// a duplicate.
			if ( mData.getLayer( i ).getName().compareToIgnoreCase( name ) == 0 )
			{
				return true;
			}
		}
		return false;
	}
}
