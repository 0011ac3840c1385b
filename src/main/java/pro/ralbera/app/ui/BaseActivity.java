/*
 * Shared base for the app's screens: it installs the layout's toolbar as the action bar, styles
 * the title, wires up-navigation and keeps a resumed flag. That flag is set in onPostResume and
 * cleared in onPause and onStop. It also holds the storage-permission flow: a check over a
 * permission set, a rationale dialog with request code 0, and a system request with code 10.
 * Answering or dismissing that dialog records the storage_explain_shown preference and then issues
 * the system request, whose result subclasses receive in onRequestPermissionsResult.
 */
package pro.ralbera.app.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.util.TypedValue;
import android.view.View;

import pro.ralbera.app.R;
import pro.ralbera.app.ui.dialog.AppDialogFragment;

public abstract class BaseActivity extends AppCompatActivity implements AppDialogFragment.DialogListener {
	private Toolbar toolbar;
	private boolean resumed = false;

	/**
	 * Returns true when the storage permissions are already granted. Otherwise it returns false
	 * and either shows the rationale dialog (only when request is true and the system advises one)
	 * or asks the system directly with request code 10.
	 */
	protected boolean requestStoragePermission( boolean request ) {

		String[] permissions;
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
			permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE };
		} else {
			permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
		}

		if( !hasPermissions( permissions ) ) {
			if( request && ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
				showStorageRationale();
			} else {
				ActivityCompat.requestPermissions( this, permissions, 10 );
			}
			return false;
		} else {
			return true;
		}
	}

	/**
	 * True only when every listed permission is granted; an empty array yields true.
	 */
	public final boolean hasPermissions( @NonNull String[] permissions ) {
		for( String permission : permissions ) {
			if( ContextCompat.checkSelfPermission( this, permission ) != PackageManager.PERMISSION_GRANTED ) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void onDialogPositive( int requestCode ) {
		switch( requestCode ) {
			case 0: {
				PreferenceManager.getDefaultSharedPreferences( this ).edit().putBoolean( "pro.ralbera.app.storage_explain_shown", true ).apply();

				// Passing false skips the rationale check, so the dialog cannot reopen itself and
				// the system request is made.
				requestStoragePermission( false );
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Shows the rationale dialog with request code 0 unless one with the same tag is already
	 * present. An exception from show is swallowed, and then no dialog appears.
	 */
	protected void showStorageRationale() {
		final FragmentManager fm = getSupportFragmentManager();
		if( fm.findFragmentByTag( "external_storage_dialog" ) == null ) {
			final DialogFragment fragment = AppDialogFragment.newMessageDialog( 0,
					getString( R.string.storage_permission_explain_message ),
					getString( R.string.action_ok ) );
			try {
				fragment.show( fm, "external_storage_dialog" );
			}
			catch( Exception ignored ) {
			}
		}
	}

	@Override
	public void onDialogNegative( int requestCode ) {
	}

	@Override
	public void onDialogNeutral( int requestCode ) {
	}

	/**
	 * Dismissing the rationale dialog has the same effect as confirming it.
	 */
	@Override
	public void onDialogCancel( int requestCode ) {
		switch( requestCode ) {
			case 0: {
				PreferenceManager.getDefaultSharedPreferences( this ).edit().putBoolean( "pro.ralbera.app.storage_explain_shown", true ).apply();

				requestStoragePermission( false );
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Set in onPostResume and cleared in onPause and onStop; guards navigation and menu clicks.
	 */
	protected boolean canNavigateUp() {
		return resumed;
	}

	/**
	 * Applies the theme's homeAsUpIndicator as the navigation icon when it resolves. It does
	 * nothing when the layout has no toolbar.
	 */
	protected void setupToolbar() {
		if( getToolbar() != null ) {
			final Resources.Theme theme = getTheme();
			final TypedValue outValue = new TypedValue();
			if( theme != null && theme.resolveAttribute( R.attr.homeAsUpIndicator, outValue, true ) ) {
				getToolbar().setNavigationIcon( outValue.resourceId );
			}
			getToolbar().setNavigationOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
					// Clicks are ignored while the activity is not resumed or is finishing.
					if( !isFinishing() && canNavigateUp() ) {
						final Intent upIntent = NavUtils.getParentActivityIntent( BaseActivity.this );
						if( NavUtils.shouldUpRecreateTask( BaseActivity.this, upIntent ) ) {
							// This activity is NOT part of this app's task, so create a new task
							// when navigating up, with a synthesized back stack.
							TaskStackBuilder.create( BaseActivity.this )
									// Add all of this activity's parents to the back stack
									.addNextIntentWithParentStack( upIntent )
									// Navigate up to the closest parent
									.startActivities();
						} else {
							// This activity is part of this app's task, so simply
							// navigate up to the logical parent activity.
							onBackPressed();
						}
					}
				}
			} );
		}
	}

	/**
	 * Styles the app name around the first "Master": the part before it gets sans-serif-medium
	 * (bold before Lollipop) and the rest plain sans-serif. For a title "AbcMaster" the index is
	 * 3, so "Abc" is emphasized. Without "Master" the title is set unstyled.
	 */
	protected void setActivityTitle() {
		final String title = getString( R.string.app_name );
		final SpannableString spanString = new SpannableString( title );

		final int index = title.indexOf( "Master" );
		if( index >= 0 ) {
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
				spanString.setSpan( new TypefaceSpan( "sans-serif-medium" ), 0, index, Spannable.SPAN_INCLUSIVE_INCLUSIVE );
			} else {
				spanString.setSpan( new StyleSpan( Typeface.BOLD ), 0, index, Spannable.SPAN_INCLUSIVE_INCLUSIVE );
			}

			spanString.setSpan( new TypefaceSpan( "sans-serif" ), index, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE );
		}

		setTitle( spanString );
	}

	/**
	 * Looks the toolbar up once and installs it as the support action bar. Later calls reuse the
	 * cached view, and null is returned while the layout has none.
	 */
	protected Toolbar getToolbar() {
		if( toolbar == null ) {
			toolbar = (Toolbar)findViewById( R.id.toolbar );
			if( toolbar != null ) {
				setSupportActionBar( toolbar );
			}
		}
		return toolbar;
	}

	@Override
	public void onBackPressed() {
		try {
			// Exceptions from the default back handling are swallowed.
			super.onBackPressed();
		} catch (Exception ignore) {
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		resumed = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		resumed = false;
	}

	@Override
	public void setContentView( int layoutResID ) {
		super.setContentView( layoutResID );
		// Calling getToolbar right after inflation makes the toolbar the action bar before
		// subclasses set the title or navigation.
		getToolbar();
	}

}
