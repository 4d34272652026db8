/*
 * Drives the screen where a single pile is measured, linking a static Pile chosen beforehand, a
 * PileView that draws it, the PET data source and a GPS helper. setPile must run before the
 * activity starts, because onCreate finishes at once when no pile is set. create() binds the
 * views, registers this activity for pile and data-source events, and wires every button to change
 * the pile and then refresh the caption or visibility of the affected control. Device events move
 * the start/stop icon and status line, start or stop drawing and GPS, and pass impacts to the
 * pile. Back, save, abort, undo and the long-pressed abort button each stop sampling and finish,
 * with RESULT_OK or RESULT_CANCELED as the outcome.
 */
package quarorex.PET;

import android.Manifest;
import android.app.ActionBar;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * Receives both device events (IPETInterfaceEvents) and pile events (IPileEvents); create()
 * registers this activity for each of them.
 */
public class PileUI
	extends ActivityWithStandardMenu
	implements IPETInterface.IPETInterfaceEvents,
				Pile.IPileEvents
{
	private static final int MENU_UNDO = 2;
	private static final String TAG = "Quarorex";
	/**
	 * Static, so the pile, sub-site list and project folder outlive the activity instance and
	 * carry over a configuration change; set only through setPile.
	 */
	private static Pile mPile;
	private static String[] mSubSiteNames;
	private static File mProjectPath;

	private NumberSelector mFilterBtn;
	private NumberSelector mVelocityBtn;
	private NumberSelector mSharpBtn;
	private Button mDelImpactBtn;
	private Button mUnDelImpactBtn;
	private FloatingActionButton mStartStopFAB;
	private PileView mPileView;
	private ImageButton mLocationBtn;
	private TextView mStatusLine;
	/**
	 * Built once by setGPSHandler, started when the device is armed and stopped when it is
	 * disarmed.
	 */
	private GPS mGPS;

	/**
	 * The previous pile, if any, is handed to the new pile's UsePropertiesOf before being
	 * replaced, so the first call has nothing to copy.
	 */
	public static void setPile( Pile pile, String[] subSiteNames, File projectPath ) {
		if ( mPile != null )				// a pile was set before
			pile.UsePropertiesOf( mPile );	// keep the properties of the previous pile

		mPile = pile;
		mSubSiteNames = subSiteNames;
		mProjectPath = projectPath;
	}

	public static Pile getPile() {
		return mPile;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// When no pile is set the activity is finished, but onCreate still calls super.onCreate
		// and create(); create() then returns without touching any view.
		if ( mPile==null	) {
			Log.e( TAG, "PileUI - NO PILE! must call setPile() first" );
			setResult( RESULT_CANCELED );
			finish();
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.pile);

		ActionBar actionBar = getActionBar();
		if(actionBar!=null) {
			actionBar.hide();
			actionBar.setDisplayShowTitleEnabled(false);
		}

		create();

		// A pending prompt from the pile replaces the title set by create() and is shown with
		// error colours.
		if ( mPile != null && mPile.getPrompt() != null )
			setStatusLine( mPile.getPrompt(), Severity.ERROR );
	}

	@Override
	public void onResume() {
		super.onResume();
		// The device state may have changed while the screen was hidden, so the start icon is read
		// again from the current data source.
		setStartBtnIconByState();
	}

	public void create() {

		if (mPile==null) {
			finish();
			return;
		}

		// The status line is bound first because every later setStatusLine call writes to it.
		mStatusLine = findViewById(R.id.StatusLine);
		setStatusLine("");

		mPile.setPileEventsHandler( this );

		/* Init drawing surface */
		mPileView = findViewById(R.id.pileView);
		// The view and the activity must share the same static pile so that drawing and editing
		// act on the same data.
		mPileView.setPile(mPile);

		/* Register handler for PET device events */
		DataSourceFactory.setEventsHandler(this);

		/* controls */
		setStartBtnHandler();
		setSaveBtnHandler();
		setResetBtnHandler();
		setFilterBtnHandler();
		setVelocityBtnHandler();
		setSharpBtnHandler();
		setDeleteImpactBtnHandler();
		setUndeleteImpactBtnHandler();
		setNameBtnHandler();
		setSubsiteBtnHandler();
		setNotesBtnHandler();
		setCameraBtnHandler();
		setMenuBtnHandler();
		setAbortBtnHandler();
		setGPSHandler();
		setLocationBtnHandler();

		/* display fields */
		setPileFields();

		/* update title */
		setStatusLine( String.format(getString(R.string.pileScreenTitle), mPile.getPileName() ) );
	}

	/**
	 * Tapping the location button opens a map app on the pile's coordinates; the button is visible
	 * only while the pile has a known location (see setPileFields).
	 */
	private void setLocationBtnHandler() {

		mLocationBtn = findViewById( R.id.locationButton );
		mLocationBtn.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Locale.US keeps a dot as the decimal mark in the geo URI whatever the device
				// language; %8.6f writes six decimals, so a latitude of 32.1 becomes 32.100000.
				Tracker.reportFeatureUsed( "clickLocationBtn" );
				// show the location in a map app
				Uri geoLocation = Uri.parse( String.format(
								Locale.US,
								"geo:0,0?q=%8.6f,%8.6f(%s)?z=20",
								mPile.getLocation().getLatitude(),
								mPile.getLocation().getLongitude(),
								mPile.getPileName() ) );
				Intent intent = new Intent( Intent.ACTION_VIEW, geoLocation );
				startActivity( intent );
			}
		} );
	}

	private void setGPSHandler() {
		// Made once: create() runs again on a configuration change, while this GPS may be running.
		if (mGPS != null) return;
		mGPS = new GPS( new GPS.OnBetterLocation() {
			@Override
			public void onLocation(Location location) {
				// A fix can arrive at any time, so it is dropped when no pile is set; otherwise it
				// is stored as a LOCATION_GLOBAL position.
				if ( mPile==null ) return;
				mPile.setLocation( location, Pile.LOCATION_GLOBAL );
			}
		} );
	}

	/**
	 * A short press only shows a hint; the long press actually abandons the pile.
	 */
	private void setAbortBtnHandler() {
		final Button abortBtn = findViewById( R.id.abort_btn );
		abortBtn.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Tracker.reportFeatureUsed( "short click on abort" );
				setStatusLine( getString( R.string.longClickToAbort ), Severity.WARNING );
			}
		} );
		abortBtn.setOnLongClickListener( new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Abort reports RESULT_CANCELED, unlike save(), which reports RESULT_OK; sampling
				// is stopped before the activity closes.
				setResult( RESULT_CANCELED );
				mPile.StopSampling();
				Tracker.reportFeatureUsed( "pile.abort (long press)" );
				finish();
				return true;
			}
		} );
	}

	private void setMenuBtnHandler() {
		final Button menuBtn = findViewById( R.id.menu_btn );
		menuBtn.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Tracker.reportFeatureUsed( "menu - from pile" );
				Intent intent = new Intent( PileUI.this, PreferencesUI.class );
				// REQUEST_MENU_OPTIONS is not declared here and comes from the superclass.
				startActivityForResult( intent, REQUEST_MENU_OPTIONS );
			}
		} );
	}

	/**
	 * Re-run after every change that can alter the captions, the delete and undelete buttons, or
	 * whether a location is known.
	 */
	private void setPileFields() {
		setFilterBtnText();
		setVelocityBtnText();
		setSharpBtnText();
		// Delete and undelete are removed from the layout (GONE) rather than disabled, so only the
		// actions the pile currently allows are shown.
		mDelImpactBtn.setVisibility( mPile.canDeleteCurrentImpact() ? View.VISIBLE : View.GONE );
		mUnDelImpactBtn.setVisibility( mPile.canUnDeleteImpact() ? View.VISIBLE : View.GONE );
		mLocationBtn.setVisibility( mPile.getCoordsStatus() == Pile.LOCATION_UNKNOWN ? View.GONE : View.VISIBLE );
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event is consumed and turned into a save; repeated events from a
		// held key fall through to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// back button - save instead of just dropping the activity
			save();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void save() {
		try {
			// The result is set before sampling stops, so the caller sees RESULT_OK once the
			// finish() below runs. If StopSampling throws, finish is skipped and the activity
			// stays open with the exception shown.
			setResult(RESULT_OK);
			mPile.StopSampling();
			finish();
		} catch ( Exception e ) {
			Dialogs.showException( this, e );
		}
	}

	private void setResetBtnHandler() {
		final Button btn = findViewById( R.id.reset_btn );
		btn.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// guard for accidental click
				setStatusLine( getString( R.string.longClickToReset ), Severity.WARNING );
			}
		} );
		// Resetting the pile needs a long press; afterwards the fields are refreshed, since the
		// number values and impact buttons may change.
		btn.setOnLongClickListener( new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				mPile.Reset();
				setPileFields();
				Tracker.reportFeatureUsed( "resetPile" );
				return true;
			}
		} );
	}

	private void setSaveBtnHandler() {
		final View btn = findViewById( R.id.save_btn );
		btn.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		} );
	}

	private void setNameBtnHandler() {
		final Button btn = findViewById( R.id.name_btn );
		btn.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				Dialogs.showInput( PileUI.this, getResources().getString( R.string.name ), "", mPile.getPileName(),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface v, int buttonId) {
							Tracker.reportFeatureUsed( "set pile name" );
							// Dialogs.getText() is read inside the OK callback, so it holds what
							// was typed in this dialog.
							mPile.setPileName( Dialogs.getText() );
						}
					}
				);
			}
		} );
	}

	private void setSubsiteBtnHandler() {
		final Button btn = findViewById( R.id.subsite_btn );
		btn.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {

				// A fresh dialog is built on each tap, so the text field and spinner always start
				// from the pile's current sub-site name.
				final Dialog dialog = new Utils.ThemedDialog( PileUI.this );
				dialog.setContentView( R.layout.sub_site_combo );
				dialog.setTitle( R.string.edit_sub_site );
				dialog.setCancelable( true );

				/* handle OK button */
				final EditText edit = dialog.findViewById( R.id.edit_sub_site );
				edit.setText( mPile.getSubSiteName() );

				Button btn = dialog.findViewById( R.id.okBtn );
				btn.setOnClickListener( new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Tracker.reportFeatureUsed( "set subsite name" );
						mPile.setSubSiteName( edit.getText().toString() );
						dialog.dismiss();
					}

				} );

				/* Handle spinner change */
				Spinner sitesSpinner = dialog.findViewById( R.id.sub_sites_spinner );
				// The spinner lists the sub-site names passed to setPile; picking one only fills
				// the text field, and the pile changes only when OK is pressed.
				ArrayAdapter<String> dataAdapter =
						new ArrayAdapter<>( PileUI.this,
								android.R.layout.simple_spinner_dropdown_item, mSubSiteNames );
				dataAdapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
				sitesSpinner.setAdapter( dataAdapter );

				// Selects the first list entry equal to the pile's sub-site name, compared exactly
				// with compareTo; if none matches, the spinner keeps its default position.
				if (getPile().getSubSiteName()!=null)
					for (int i=0; i<mSubSiteNames.length; i++) {
						if (mSubSiteNames[i].compareTo( getPile().getSubSiteName() ) == 0) {
							sitesSpinner.setSelection( i );
							break;
						}
					}

				sitesSpinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
					// The spinner first reports the entry it opened with, which is no choice of
					// the user and must not replace a name that is not in the list.
					private int mOpenedWith = sitesSpinner.getSelectedItemPosition();
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						boolean opened = position == mOpenedWith;
						// The guard is cleared after the first callback, so the opening position
						// is skipped only once. For example, opened at entry 2: the first report
						// of 2 is ignored, but a later choice of 2 by the user fills the field.
						mOpenedWith = AdapterView.INVALID_POSITION;
						if (opened) return;
						Tracker.reportFeatureUsed( "use spinner to set subsite name" );
						String name = mSubSiteNames[position];
						edit.setText( name );
					}
					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				} );

				dialog.show();
			}
		} );
	}

	private void setNotesBtnHandler() {
		final Button btn = findViewById(R.id.notes_btn);
		btn.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				Dialogs.showInput( PileUI.this, getResources().getString( R.string.notes ), "", mPile.getRemarks(),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface v, int buttonId) {
							Tracker.reportFeatureUsed( "set pile remarks" );
							mPile.setRemarks( Dialogs.getText() );
						}
					}
				);
			}
		} );
	}

	/* check if specific intent activity id available */
	private boolean is_IMAGE_CAPTURE_IntentAvailable() {
		// MATCH_DEFAULT_ONLY limits the query to activities that accept the default category,
		// which are the ones startActivity can reach with this intent.
		PackageManager packageManager = getPackageManager();
		Intent intent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );
		List<ResolveInfo> activities =
				packageManager.queryIntentActivities( intent, PackageManager.MATCH_DEFAULT_ONLY );
		return activities.size()>0;
	}

	private void setCameraBtnHandler() {
		ImageButton btn = findViewById( R.id.camera_btn );

		/* switch off if no camera */
		if (   !getPackageManager().hasSystemFeature( PackageManager.FEATURE_CAMERA_ANY )
			| !is_IMAGE_CAPTURE_IntentAvailable()
			| !PermissionManager.granted( Manifest.permission.CAMERA ) ) {
			// The camera button is hidden, and gets no listener, unless the device has a camera,
			// an image-capture activity exists and camera permission is already granted.
			btn.setVisibility( View.GONE );
		}
		else {
			btn.setOnClickListener( new View.OnClickListener() {
				public void onClick( View v ) {
					TakePhotoActivity.show( PileUI.this, mPile, mProjectPath );
		}
	} );
		}
	}

	private void setFilterBtnHandler() {
		mFilterBtn = findViewById( R.id.filter_btn );
		mFilterBtn.setListener(new NumberSelector.INumberSelectorListener() {
			@Override
			public void onChange( int delta ) {
				Tracker.reportFeatureUsed( "set filter" );
				// The selector delta is added to the current pass count and the sum is passed to
				// Utils.ensureRange with Globals.MinFilter and MaxFilter; with 3 passes and a
				// delta of -1 the value handed on is 2.
				mPile.setFilterPasses( Utils.ensureRange( mPile.getFilterPasses() + delta, Globals.MinFilter, Globals.MaxFilter ) );
				setFilterBtnText();
			}
		} );

	}

	private void setFilterBtnText() {
		mFilterBtn.setText( String.format(
				getString( R.string.filterBtnCaption),
				mPile.getFilterPasses() ) );
	}

	private void setVelocityBtnHandler() {
		mVelocityBtn = findViewById( R.id.velocity_btn );
		mVelocityBtn.setListener(new NumberSelector.INumberSelectorListener() {
			@Override
			public void onChange( int delta ) {
				Tracker.reportFeatureUsed( "set wave speed" );
				// Each selector step changes the speed by 50 m/s, so 3800 with a delta of +1 gives
				// 3850 before Utils.ensureRange with the velocity bounds and the cast to short.
				mPile.setVelocity_mps( (short) Utils.ensureRange(
						mPile.getVelocity_mps() + delta * 50, Globals.MinVelocity_mps, Globals.MaxVelocity_mps ) );
				setVelocityBtnText();
			}
		} );

		ImageButton calcBtn = findViewById( R.id.waveSpeedCalcBtn );
		calcBtn.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WaveSpeedCalculator spd = new WaveSpeedCalculator();
				spd.show( PileUI.this, new WaveSpeedCalculator.OnResult() {
					@Override
					public void onOK(float result_mps) {
						Tracker.reportFeatureUsed( "set wave speed from calculator" );
						// The calculator's float result goes through the same range and short cast
						// as the step buttons, so both paths store the speed the same way.
						mPile.setVelocity_mps( (short)Utils.ensureRange( result_mps, Globals.MinVelocity_mps, Globals.MaxVelocity_mps ) );
						setVelocityBtnText();
					}
				} );
			}
		} );
	}

	/**
	 * The caption shows the speed through UnitsHelper.velocityString, not as raw m/s.
	 */
	private void setVelocityBtnText() {
		String s = String.format(
				getString( R.string.waveSpeedBtnCaption ),
				UnitsHelper.velocityString( mPile.getVelocity_mps() ) );
		mVelocityBtn.setText(s);
	}

	private void setSharpBtnHandler() {
		mSharpBtn = findViewById(R.id.sharp_btn);

		mSharpBtn.setListener(new NumberSelector.INumberSelectorListener() {
			@Override
			public void onChange( int delta ) {
				Tracker.reportFeatureUsed( "set sharp" );
				// Sharpening moves one unit per selector step, within Globals.MinSharp and
				// MaxSharp.
				mPile.setSharpening( Utils.ensureRange( mPile.getSharpening() + delta, Globals.MinSharp, Globals.MaxSharp ) );
				setSharpBtnText();
			}
		} );
	}

	protected void setSharpBtnText() {
		mSharpBtn.setText( String.format(
				getString( R.string.sharpBtnCaption ),
				mPile.getSharpening() ) );
	}

	private void setDeleteImpactBtnHandler() {
		mDelImpactBtn = findViewById(R.id.delImpact_btn);
		mDelImpactBtn.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View view ) {
				Tracker.reportFeatureUsed( "delete impact" );
				// After a delete the pile may allow an undelete, so both buttons are refreshed
				// through setPileFields.
				mPile.deleteCurrentImpact();
				setPileFields();
			}
		} );

	}

	private void setUndeleteImpactBtnHandler() {
		mUnDelImpactBtn = findViewById(R.id.undeleteImpact_btn);
		mUnDelImpactBtn.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View view ) {
				Tracker.reportFeatureUsed( "un-delete impact" );
				mPile.unDeleteImpact();
				setPileFields();
			}
		} );
	}

	private void setStartBtnHandler() {
		mStartStopFAB = findViewById(R.id.startStopFab);
		mStartStopFAB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( View view ) {
				try {
					Tracker.reportFeatureUsed( "start/stop smapling" );
					// One button both starts and stops; its icon follows the device state events,
					// not this click.
					mPile.StartStopSampling();
				} catch ( Pile.PileException e ) {
					Dialogs.showException( PileUI.this, e );
				}
			}
		} );
    }
	
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		// create() below binds the views again and registers this activity again as the pile and
		// data-source handler.
		mPileView.requestLayout();

		// re-bind the views and handlers after the configuration change
		super.onConfigurationChanged( newConfig );
		create();
	}

	/**
	 * The ordinal order matters only through the index that setStatusLine picks: NORMAL 0, WARNING
	 * 1, ERROR 2.
	 */
	private enum Severity { NORMAL, WARNING, ERROR }

	private void setStatusLine( final String msg, final Severity severity ) {
		// Posted to the UI thread so the device and pile callbacks can report status from any
		// thread.
		runOnUiThread( new Runnable() {
			@Override
			public void run() {
				final int bgColor[] = {
						Color.WHITE,
						Color.rgb(255-8, 255-54, 255-134),
						Color.rgb(255-23, 255-144, 255-144) };

				final int color[] = {
						Color.BLACK,
						Color.rgb(0, 97, 124),
						Color.rgb(0, 49, 73)
				};

				// The severity picks matching entries from the background and text colour arrays,
				// so both arrays must stay the same length and order.
				int i = ( severity==Severity.ERROR ) ? 2 : ( severity==Severity.WARNING ? 1 : 0 );
				mStatusLine.setBackgroundColor( bgColor[i] );
				mStatusLine.setTextColor( color[i] );
				mStatusLine.setText( msg );
			}
		} );
	}

	private void setStatusLine(final String msg) {
		setStatusLine( msg, Severity.NORMAL );
	}

	/**
	 * Does nothing while there is no current data source, leaving the icon as it was.
	 */
	public void setStartBtnIconByState() {
		IPETInterface pet = DataSourceFactory.Current();
		if (pet==null) return;
		int icon = 0;
		switch ( pet.getState() ) {
			case armed:
				icon = R.drawable.stop4;
				break;
			case arming:
			case disarming:
			case connecting:
				icon = R.drawable.hourglass;
				break;
			case connected:
			case disconnected:
				icon = R.drawable.play;
				break;
			// Any other state sets icon 0, which setStartIcon describes as "Cancel".
			default:
				icon = 0;
				break;
		}
		setStartIcon( icon );
	}

	private void setStartIcon( final int icon ) {
		runOnUiThread( new RunnableWithValue<Integer>( icon ) {
			public void run( Integer icon ) {
				mStartStopFAB.setImageResource( icon );
				// The accessibility description follows the icon: stop4 gives "Stop", play gives
				// "Start", and hourglass or 0 give "Cancel".
				final String contentDescription =
						icon== R.drawable.stop4 ? "Stop" :
							icon== R.drawable.play ? "Start" :
								"Cancel";
				mStartStopFAB.setContentDescription( contentDescription );
			}
		} );
	}

	/**
	 *  PET Interface Events
	 */
	@Override
	public void onPETImpact( Impact impact ) {
		// The pile decides whether the impact is kept; a rejection comes back through
		// onPileRejectedImpact.
		Assert.assertNotNull( mPile );
		mPile.checkImpactAndAddIfGood( impact );
		// refresh the fields on the UI thread
		runOnUiThread( new Runnable() {
			public void run() {
				setPileFields();
			}
		} );
	}

	@Override
	public void onPETBattery( int level ) {
		// The level is scaled by 0.001 for display, so a reported 3700 is formatted as 3.7.
		setStatusLine( String.format( getString( R.string.batteryLevel ), level * 0.001f ) );
		mPile.setBatteryLevel( level );
	}

	@Override
	public void onPETConnected() {
		setStartBtnIconByState();
		setStatusLine( getString( R.string.petConnected ) );
	}

	@Override
	public void onPETDisconnected() {
		setStartBtnIconByState();
		// Losing the link also gives the stop-sampling feedback, and the status is shown as a
		// warning.
		Feedback.stop_sampling();
		setStatusLine( getString( R.string.petDisconnected ), Severity.WARNING );
	}

	@Override
	public void onPETArmed() {
		setStartBtnIconByState();
		Feedback.sensor_connected();
		setStatusLine( getString( R.string.petReady ) );
		// Drawing and GPS are touched only on the UI thread; the GPS runs only while armed.
		PileUI.this.runOnUiThread( new Runnable() {
			public void run() {
				mPileView.StartDrawing();
				mGPS.start();
			}
		} );
	}

	@Override
	public void onPETDisarmed() {
		setStartBtnIconByState();
		setStatusLine( getString( R.string.petConnectedPressStart ) );
		PileUI.this.runOnUiThread(new Runnable() {
			public void run() {
				mPileView.StartDrawing();
				// Stopping the GPS here pairs with mGPS.start() in onPETArmed, so no position is
				// taken while disarmed.
				mGPS.stop();
			}
		});
	}

	@Override
	public void onPETError( int error ) {
		// The three codes are checked separately; any other code leaves the status line as it is,
		// but the start icon is still refreshed.
		if ( error == BT_SPP_provider.ERROR_NOT_FOUND ) {
			setStatusLine( getString( R.string.petNotFound ) );
		}
		if ( error == BT_SPP_provider.ERROR_CONNECTION_FAILED ) {
			setStatusLine( getString( R.string.petConnectionFailed ) );
		}
		if ( error == BT_SPP_provider.ERROR_CONNECTION_LOST ) {
			setStatusLine( getString( R.string.petConnectionLost ) );
		}
		setStartBtnIconByState();
	}

	@Override
	public void onPETMessage(String message ) {
		// Device messages appear as a modal info dialog, while hints only replace the status line.
		Dialogs.show( PileUI.this, R.string.app_name, message, Dialogs.DialogType.DIALOG_TYPE_INFO );
	}

	@Override
	public void onPETHint( String hint ) {
		setStatusLine( hint );
	}

	@Override
	public void onPETArming() {
		setStartBtnIconByState();
	}

	@Override
	public void onPETDisrming() {
		setStartBtnIconByState();
	}

	@Override
	public void onPETConnecting() {
		setStartBtnIconByState();
	}

	@Override
	public void onPileChanged() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Any pile change just asks the view to redraw, on the UI thread.
				mPileView.StartDrawing();
			}
		});
	}

	@Override
	public void onPileHint( String hint ) {
		setStatusLine( hint );
	}

	@Override
	public void onPileRejectedImpact( Pile.ImpactRejectionCode reason ) {
		// Rejection codes other than these three give no feedback and no message.
		switch (reason) {

			case AUTO_SORTED:
				Feedback.rejected_impact();
				setStatusLine( getResources().getString( R.string.rejectedByAutoSort ) );
				break;

			case TOO_STRONG:
				Feedback.bad_impact();
				// A too-strong hit is the only rejection shown with error colours; the others use
				// normal colours.
				setStatusLine( getResources().getString( R.string.tooStrong ), Severity.ERROR );
				break;

			case SMART_TRIGGER:
				Feedback.bad_impact();
				setStatusLine( getResources().getString( R.string.rejectedBySmartTrigger ) );
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		// Returns true without adding items, so the menu only holds what the superclass's
		// onOptionsItemSelected handles plus MENU_UNDO.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// if standard menu item was selected
		if ( super.onOptionsItemSelected( item ) ) return true;

		int id = item.getItemId();

		// Undo behaves like the long-pressed abort button: RESULT_CANCELED, sampling stopped,
		// activity finished.
		if ( MENU_UNDO==id ) {
			setResult( RESULT_CANCELED );
			mPile.StopSampling();
			finish();
			return true;
		}

		return false;
	}
}
