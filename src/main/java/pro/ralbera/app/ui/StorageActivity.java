/*
 * Runs the storage-cache screen: it starts and binds StorageService, receives scan progress and
 * results through ProcessEventListener callbacks, and turns the flat result list into CacheGroup
 * rows for StorageAdapter. Selection lives in selectedIds, keyed by item hashCode, with
 * selectedSize as its running total; isSelected reads it and setSelected changes it. The floating
 * button checks storage permissions, possibly through dialogs, then hands the selected items to
 * the service and opens ClearingStorageActivity. A successful result from that screen is forwarded
 * to ResultActivity. The service listener is registered in onStart or on connection and removed in
 * onStop.
 */
package pro.ralbera.app.ui;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.Formatter;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pro.ralbera.app.R;
import pro.ralbera.app.model.CacheGroup;
import pro.ralbera.app.model.CacheInfo;
import pro.ralbera.app.image.AppUtils;
import pro.ralbera.app.listener.Filter;
import pro.ralbera.app.listener.ProcessEventListener;
import pro.ralbera.app.listener.ProcessManager;
import pro.ralbera.app.service.StorageService;
import pro.ralbera.app.ui.adapter.StorageAdapter;
import pro.ralbera.app.ui.dialog.AppDialogFragment;
import pro.ralbera.app.ui.view.EmptyRecyclerView;
import pro.ralbera.app.ui.view.ListDividerDecoration;

public class StorageActivity extends BaseActivity implements ProcessEventListener, Filter<CacheInfo> {
	private static void log( String text ) {
	}

	/**
	 * Bound StorageService instance. It is null until onServiceConnected and again after
	 * onServiceDisconnected, so uses outside the connection path check it first.
	 */
	private ProcessManager presenter;

	private ServiceConnection serviceConnection;
	/**
	 * Result of bindService; onDestroy unbinds only when binding succeeded.
	 */
	private boolean bound;

	private FloatingActionButton actionButton;
	private ProgressBar progressBar;
	private TextView messageView;
	private TextView resultView;
	private TextView detailView;

	/**
	 * Sum of the sizes of the selected items, in CacheInfo.size units. setSelected,
	 * computeSelectedSize and the first buildGroupedItems pass keep it in step with selectedIds.
	 */
	private long selectedSize;
	private String scanningText;
	private String selectedLabel;
	private int highlightColor;

  /**
   * Backing list shared with StorageAdapter. onScanResult replaces its contents in place and then
   * refreshes the adapter, so the list object itself is never reassigned.
   */
  private List<CacheGroup> items = new ArrayList<>();
	/**
	 * Selected items keyed by hashCode; two items with equal hashCodes share one entry and one
	 * selection state.
	 */
	private Set<Integer> selectedIds = new HashSet<>();

	/**
	 * True until the first non-null result list has been grouped; that pass selects every
	 * clearable item. It is saved and restored, so a recreated activity does not reselect
	 * everything.
	 */
	private boolean firstGenerate = true;

	private StorageAdapter adapter;

	/**
	 * Re-selects an item only if its id was selected before the recomputation, adding its size
	 * back to the total.
	 */
	private void addSelectedItem( Set<Integer> checkedIds, CacheInfo item ) {
		final int itemId = item.hashCode();
		if( checkedIds.contains( itemId ) ) {
			selectedSize += item.size;

			selectedIds.add( itemId );
		}
	}

	private void updateSizeText( long totalSize ) {
		String packedSize[] = AppUtils.formatSizeParts( totalSize );
		resultView.setText( packedSize[0] );
		detailView.setText( packedSize[1] );
	}

	/**
	 * Rebuilds selectedIds and selectedSize from a fresh result list, dropping ids that were
	 * selected before but are no longer present. Clearable groups are checked item by item;
	 * non-clearable groups and loose items count as one unit each. For example, with previous ids
	 * {a, b} and a list holding only a (size 100), the result is {a} and 100. A null list leaves
	 * the selection empty and the total at 0.
	 */
	private void computeSelectedSize( List<CacheInfo> cacheInfos ) {
		final Set<Integer> checkedIds = new HashSet<>( selectedIds );
		selectedSize = 0L;
		selectedIds.clear();

		if( cacheInfos != null ) {
			for( CacheInfo cacheInfo : cacheInfos ) {
				if( cacheInfo instanceof CacheGroup ) {
					final CacheGroup cacheGroup = (CacheGroup)cacheInfo;
					if( cacheGroup.isClearable() ) {
						for( CacheInfo subItem : cacheGroup.getItems() ) {
							addSelectedItem( checkedIds, subItem );
						}
					}
					else {
						addSelectedItem( checkedIds, cacheGroup );
					}
				}
				else {
					addSelectedItem( checkedIds, cacheInfo );
				}
			}
		}
	}

	/**
	 * Turns the flat result list into the groups the adapter shows. CacheGroup entries keep their
	 * order, and loose CacheInfo entries are gathered into one trailing "/others" group. On the
	 * first call, every sub-item of a clearable group and every loose item is selected, while
	 * non-clearable groups start unselected. For input [x, G(s1, s2), y] with G clearable, the
	 * output is [G, others(x, y)], and the first pass selects s1, s2, x and y. A null list returns
	 * an empty list and leaves firstGenerate unchanged.
	 */
	@NonNull
	private List<CacheGroup> buildGroupedItems( @Nullable List<CacheInfo> cacheInfos ) {
		final List<CacheGroup> groups = new ArrayList<>();

		if( cacheInfos != null ) {
			if( firstGenerate ) {
				selectedSize = 0L;

				selectedIds.clear();
			}

			final List<CacheInfo> independentList = new ArrayList<>();
			for( CacheInfo cacheInfo : cacheInfos ) {
				if( cacheInfo instanceof CacheGroup ) {
					final CacheGroup cacheGroup = (CacheGroup)cacheInfo;

					if( cacheGroup.isClearable() ) {
						// Clearable groups are always shown expanded, so their selectable
						// sub-items are visible.
						cacheGroup.setExpanded( true );
						if( firstGenerate ) {
							for( CacheInfo subItem : cacheGroup.getItems() ) {
								selectedIds.add( subItem.hashCode() );
								selectedSize += subItem.size;
							}
						}
					}
					else {
						// Groups that can't be cleared automatically get an explanatory header row
						final List<CacheInfo> subItems = cacheGroup.getItems();
						if( !subItems.isEmpty() ) {
							final CacheInfo firstItem = subItems.get( 0 );
							// The header goes into the group's own item list, which persists
							// between rebuilds. Checking the first path keeps repeated results
							// from stacking several headers.
							if( !"header".equalsIgnoreCase( firstItem.path ) ) {
								final CacheInfo headerItem = new CacheInfo( "header" );
								if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
									headerItem.label = getString( R.string.storage_restriction );
								}
								else {
									headerItem.label = getString( R.string.storage_manually );
								}
								cacheGroup.getItems().add( 0, headerItem );
							}
						}
					}

					groups.add( cacheGroup );
				}
				else {
					independentList.add( cacheInfo );

					if( firstGenerate ) {
						selectedIds.add( cacheInfo.hashCode() );
						selectedSize += cacheInfo.size;
					}
				}
			}

			if( !independentList.isEmpty() ) {
				// Loose items form a synthetic group with path "/others", expanded like the
				// clearable ones.
				final CacheGroup cacheGroup = new CacheGroup( "/others", independentList );
				cacheGroup.label = getString( R.string.storage_group_others );
				cacheGroup.setExpanded( true );

				groups.add( cacheGroup );
			}

			// Flipped only after a non-null list was processed, so the initial selection total is
			// displayed exactly once here.
			if( firstGenerate ) {
				firstGenerate = false;

				showSelectedSize( selectedSize );
			}
		}

		return groups;
	}

	/**
	 * Shows the selected label followed by the formatted size, styling only the label span. If the
	 * platform Formatter throws, AppUtils.formatSize supplies the text instead.
	 */
	private void showSelectedSize( long totalSize ) {
		String sizeText = null;
		try {
			sizeText = Formatter.formatShortFileSize( this, totalSize );
		}
		catch( Exception e ) {
			sizeText = AppUtils.formatSize( totalSize );
		}

		final SpannableString spannable = new SpannableString( selectedLabel + " " + sizeText );
		spannable.setSpan( new ForegroundColorSpan( highlightColor ), 0, selectedLabel.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE );
		spannable.setSpan( new TypefaceSpan( "sans-serif-medium" ), 0, selectedLabel.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE );
		messageView.setText( spannable );
	}

	/**
	 * Registers for service events and brings the screen up to date. The selection is first
	 * reconciled with the presenter's current list; then either the finished results are replayed
	 * or the scanning state is shown until callbacks arrive.
	 */
	private void setupData() {
		presenter.addListener( this );

		computeSelectedSize( presenter.getCacheInfos() );

		if( !presenter.isLoading() ) {
			log( "setupPresenterData: scanning finished" );

			// onDone runs before onScanResult: the bar reaches 100 and the stored total is shown,
			// then the list is rebuilt and the total refreshed.
			onDone();

			onScanResult( presenter.getCacheInfos() );
		}
		else {
			log( "setupPresenterData: scanning NOT finished" );

			onStarted();
		}
	}

	/**
	 * Collects what will be cleared from the displayed groups: the selected sub-items of clearable
	 * groups, and each selected non-clearable group as a whole. Their sizes are summed into the
	 * amount reported to the clearing screen.
	 */
	private void startClearing() {
    final List< CacheInfo > subItems = new ArrayList<>();

		long releaseSize = 0L;
    for( CacheGroup group : adapter.getItems() ) {
			if( group.isClearable() ) {
				for( CacheInfo subItem : group.getItems() ) {
					final int itemId = subItem.hashCode();

					if( selectedIds.contains( itemId ) ) {
						subItems.add( subItem );

						releaseSize += subItem.size;
					}
				}
			}
			else {
				final int itemId = group.hashCode();
				if( selectedIds.contains( itemId ) ) {
					subItems.add( group );

					releaseSize += group.size;
				}
			}
		}

		// The service receives the chosen list before ClearingStorageActivity is started.
		presenter.cleanCache( subItems );

		final Intent intent = new Intent( this, ClearingStorageActivity.class );
		// Passed in kilobytes
		intent.putExtra( "extra_free_storage", releaseSize / 1024L );
		// Request code 3002 is matched in onActivityResult.
		startActivityForResult( intent, 3002 );
		overridePendingTransition( R.anim.slide_in_bottom, R.anim.slide_out_top );
	}

	/**
	 * Shows the dialog with request code 1. Its positive button opens this app's settings, and its
	 * negative button or a cancel continues to clearing. The tag lookup keeps a second copy from
	 * being stacked, and a failing show is ignored.
	 */
	private void showPermissionExplain() {
		final FragmentManager fm = getSupportFragmentManager();
		if( fm.findFragmentByTag( "external_storage_extended_dialog" ) == null ) {
			final DialogFragment fragment = AppDialogFragment.newDialog( 1, null,
					getString( R.string.storage_permission_explain_message ),
					getString( R.string.action_app_settings ),
					getString( R.string.action_cancel ), null );
			try {
				fragment.show( fm, "external_storage_extended_dialog" );
			}
			catch( Exception ignored ) {
			}
		}
	}

	@Override
	public void onStarted() {
		// The bar stays indeterminate until the first onScanProgress callback gives a percentage.
		progressBar.setIndeterminate( true );

		final SpannableString spannable = new SpannableString( scanningText );
		spannable.setSpan( new ForegroundColorSpan( highlightColor ), 0, scanningText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE );
		messageView.setText( spannable );
	}

	@Override
	public void onCleanProgress( int progress ) {
	}

	/**
	 * Per-item scan progress: the bar switches to the given percentage. The message shows the
	 * highlighted scanning label, two spaces and the package name if there is one, and cacheSize
	 * fills the large size readout.
	 */
	@Override
	public void onScanProgress( int progress, String packageName, long cacheSize, CacheInfo cacheInfo ) {
		log( "updateScanProgress: progress=" + progress + ", packageName=" + packageName + ", cacheSize=" + cacheSize + ", item=" + cacheInfo );

		progressBar.setIndeterminate( false );
		progressBar.setProgress( progress );

		final StringBuilder builder = new StringBuilder();
		builder.append( scanningText ).append( "  " );
		if( packageName != null ) {
			builder.append( packageName );
		}

		final SpannableString spannable = new SpannableString( builder.toString() );

		spannable.setSpan( new ForegroundColorSpan( highlightColor ), 0, scanningText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE );
		spannable.setSpan( new TypefaceSpan( "sans-serif-medium" ), 0, scanningText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE );

		messageView.setText( spannable );

		updateSizeText( cacheSize );
	}

	@Override
	public void onCleanResult( long freedSize ) {
	}

	@Override
	public void onScanResult( List<CacheInfo> cacheInfos ) {
		log( "setStorageItems: size = " + ( cacheInfos != null ? cacheInfos.size() : 0 ) );

		// On the first result selectedIds is still empty, so reconciliation is skipped and
		// buildGroupedItems makes the initial selection. Later results keep only the ids that
		// still exist.
		if( !selectedIds.isEmpty() ) {
			computeSelectedSize( cacheInfos );

			showSelectedSize( selectedSize );
		}

    items.clear();
    items.addAll( buildGroupedItems( cacheInfos ) );

    adapter.refresh( true );

		// The clear button is offered only while something is selected.
		if( selectedIds.isEmpty() ) {
			actionButton.hide();
		}
		else {
			actionButton.show();
		}
	}

	/**
	 * Applies one selection change. Set.add and Set.remove report whether anything changed, so
	 * repeated selects or deselects of the same item leave selectedSize alone. For example,
	 * selecting an item of size 4096 twice adds 4096 once. Null items are ignored.
	 */
	@Override
	public void setSelected( CacheInfo cacheInfo, boolean isSelected ) {
		log( "setSelected: item=" + cacheInfo + ", isSelected=" + isSelected );

		boolean processed = false;
		if( cacheInfo != null ) {
			if( isSelected ) {
				if( selectedIds.add( cacheInfo.hashCode() ) ) {
					selectedSize += cacheInfo.size;

					processed = true;
				}
			}
			else {
				if( selectedIds.remove( cacheInfo.hashCode() ) ) {
					selectedSize -= cacheInfo.size;

					processed = true;
				}
			}

			if( processed ) {
				showSelectedSize( selectedSize );

				if( selectedIds.isEmpty() ) {
					actionButton.hide();
				}
				else {
					actionButton.show();
				}
			}
		}
	}

	@Override
	public boolean isSelected( CacheInfo cacheInfo ) {
		if( cacheInfo != null ) {
			return selectedIds.contains( cacheInfo.hashCode() );
		}

		return false;
	}

	@Override
	public void onDone() {
		progressBar.setIndeterminate( false );
		progressBar.setProgress( 100 );

		showSelectedSize( selectedSize );
	}

	@Override
	public void onDialogPositive( int requestCode ) {
		super.onDialogPositive( requestCode );
		switch( requestCode ) {
			case 1: {
				final Intent intent = new Intent( Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse( "package:" + getPackageName() ) );
				if( AppUtils.canResolveIntent( this, intent ) ) {
					startActivity( intent );
				}
				else {
					Toast.makeText( this, R.string.toast_app_not_found, Toast.LENGTH_SHORT ).show();
				}
			}
			break;
		}
	}

	@Override
	public void onDialogNegative( int requestCode ) {
		super.onDialogNegative( requestCode );
		// Declining the settings dialog still proceeds to clearing with the current permissions.
		switch( requestCode ) {
			case 1:
				startClearing();
				break;
		}
	}

	@Override
	public void onDialogCancel( int requestCode ) {
		super.onDialogCancel( requestCode );
		switch( requestCode ) {
			case 1:
				// Dismissing the settings dialog behaves like declining it.
				startClearing();
				break;
		}
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		log( "onActivityResult" );

		super.onActivityResult( requestCode, resultCode, data );

		// Only a successful return from the clearing screen is handled. The freed size it reports
		// (0 if there is none) is passed to ResultActivity under the same extra key, and this
		// screen then finishes, so back does not return to it.
		switch( requestCode ) {
			case 3002:
				if( resultCode == Activity.RESULT_OK ) {
					// Re-registers for service events, since onStop may have removed the listener
					// while the clearing screen was in front.
					if( presenter != null ) {
						presenter.addListener( this );
					}

					long totalFreeSize = 0;
					if( data != null ) {
						totalFreeSize = data.getLongExtra( "extra_free_storage", 0 );
					}

					final Intent intent = new Intent( this, ResultActivity.class );
					intent.putExtra( "extra_free_storage", totalFreeSize );
					startActivity( intent );

					finish();
				}
				break;
		}
	}

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		log( "onCreate" );
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_storage );
		setupToolbar();
		setActivityTitle();

		// A recreated activity restores firstGenerate and the selection and does not start a new
		// scan; only a fresh launch sends the scan action to StorageService.
		if( savedInstanceState != null ) {
			firstGenerate = savedInstanceState.getBoolean( "state_first_generate", true );

			if( savedInstanceState.containsKey( "state_selected_ids" ) ) {
				final ArrayList<Integer> selection = savedInstanceState.getIntegerArrayList( "state_selected_ids" );
				if( selection != null ) {
					selectedIds.addAll( selection );
				}
			}
		}
		else {
			final Intent service = new Intent( this, StorageService.class );
			service.setAction( "com.duspeedbooster.cache.SCAN" );
			startService( service );
		}

		actionButton = (FloatingActionButton)findViewById( R.id.fab );
		progressBar = (ProgressBar)findViewById( R.id.progressBar );
		messageView = (TextView)findViewById( R.id.text_message );
		resultView = (TextView)findViewById( R.id.text_result );
		detailView = (TextView)findViewById( R.id.text );

		final EmptyRecyclerView recyclerView = (EmptyRecyclerView)findViewById( R.id.recycler );
		final View emptyView = findViewById( android.R.id.empty );

		scanningText = getString( R.string.storage_scanning );
		selectedLabel = getString( R.string.storage_selected );
		highlightColor = AppUtils.getThemeColor( this, android.R.attr.textColorPrimaryInverse );

		// The adapter is given the shared items list and this activity.
		adapter = new StorageAdapter( items, this );

		final LinearLayoutManager layoutManager = new LinearLayoutManager( this );
		layoutManager.setSmoothScrollbarEnabled( true );

		recyclerView.setEmptyView( emptyView );
		recyclerView.setLayoutManager( layoutManager );
		recyclerView.addItemDecoration( new ListDividerDecoration( this ) );
		recyclerView.setHasFixedSize( true );
		recyclerView.setAdapter( adapter );

		// Hidden until onScanResult or setSelected finds a selection.
		actionButton.hide();
		actionButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				// Ignored while finishing or before the service is bound, because startClearing
				// needs presenter.
				if( !isFinishing() && presenter != null ) {

					final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( StorageActivity.this );

					String permissions[];
					// READ_EXTERNAL_STORAGE exists from Jelly Bean on, so older versions check
					// only the write permission.
					if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
						permissions = new String[]{
								Manifest.permission.WRITE_EXTERNAL_STORAGE,
								Manifest.permission.READ_EXTERNAL_STORAGE};
					}
					else {
						permissions = new String[]{
								Manifest.permission.WRITE_EXTERNAL_STORAGE};
					}

					if( hasPermissions( permissions ) ) {
						startClearing();
					}
					else {
						// Without the permissions: if the system advises a rationale,
						// BaseActivity's dialog leads on to the permission request. Otherwise the
						// settings explanation appears once the storage_explain_shown preference
						// records that the rationale dialog was answered; on a first use the
						// system is asked directly.
						if( ActivityCompat.shouldShowRequestPermissionRationale( StorageActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
							showStorageRationale();
						}
						else if( preferences.getBoolean( "pro.ralbera.app.storage_explain_shown", false ) ) {
							showPermissionExplain();
						}
						else {
							requestStoragePermission( false );
						}
					}
				}
			}
		} );

		// On connection, the binder yields the service and setupData registers and syncs. On
		// disconnection, the listener is removed and presenter cleared, so later code treats the
		// service as gone.
		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected( ComponentName name, IBinder service ) {
				log( "onServiceConnected: " );

				final StorageService.StorageServiceBinder binder = (StorageService.StorageServiceBinder)service;
				presenter = binder.getService();

				setupData();
			}

			@Override
			public void onServiceDisconnected( ComponentName name ) {
				log( "onServiceDisconnected: " );

				presenter.removeListener( StorageActivity.this );
				presenter = null;
			}
		};

		final Intent intent = new Intent( this, StorageService.class );
		// BIND_AUTO_CREATE creates the service if needed; the returned flag decides unbinding in
		// onDestroy.
		bound = bindService( intent, serviceConnection, Context.BIND_AUTO_CREATE );
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		super.onCreateOptionsMenu( menu );

		getMenuInflater().inflate( R.menu.menu_cache, menu );

		final MenuItem item = menu.findItem( R.id.action_scan );
		if( item != null ) {
			// The scan action from the menu resource is hidden on this screen.
			item.setVisible( false );
		}

		return true;
	}

	@Override
	protected void onDestroy() {
		log( "onDestroy" );
		super.onDestroy();

		if( bound ) {
			log( "onDestroy: unbindService" );

			unbindService( serviceConnection );
		}
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		boolean result = false;

		// Menu actions are handled only while BaseActivity's resumed flag is set and the activity
		// is not finishing; otherwise false is returned.
		if( !isFinishing() ) {
			if( canNavigateUp() ) {
				switch( item.getItemId() ) {
					case R.id.action_scan:
						if( presenter != null ) {
							presenter.scanCache();
						}
						result = true;
						break;

					default:
						result = super.onOptionsItemSelected( item );
						break;
				}
			}
		}

		return result;
	}

	@Override
	protected void onPause() {
		log( "onPause" );
		super.onPause();
	}

	@Override
	protected void onPostResume() {
		log( "onPostResume" );
		super.onPostResume();
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults ) {
		switch( requestCode ) {
			// 10 is the request code that BaseActivity.requestStoragePermission uses; once that
			// prompt returns, clearing starts.
			case 10:
				startClearing();
				break;

			default:
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
		}
	}

	@Override
	protected void onResume() {
		log( "onResume" );
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState( @NonNull Bundle outState ) {
		super.onSaveInstanceState( outState );

		outState.putBoolean( "state_first_generate", firstGenerate );

		// The selection is saved only when non-empty; a missing key restores an empty set.
		if( selectedIds.size() > 0 ) {
			outState.putIntegerArrayList( "state_selected_ids", new ArrayList<>( selectedIds ) );
		}
	}

	@Override
	protected void onStart() {
		log( "onStart" );
		super.onStart();

		// After a return from the background with the service still bound, the listener is
		// re-registered and resynced. Before the first connection, a zero size and the scanning
		// message are shown until onServiceConnected calls setupData.
		if( presenter != null ) {
			log( "onStart: setupPresenterData" );

			setupData();
		}
		else {
			log( "onStart: wait connection" );

			updateSizeText( 0 );

			onStarted();
		}
	}

	@Override
	public void onStop() {
		log( "onStop" );
		super.onStop();

		// Stops receiving service callbacks while invisible; onStart or setupData registers again.
		if( presenter != null ) {
			presenter.removeListener( this );
		}
	}
}
