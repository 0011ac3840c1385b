/*
 * Shows the outcome of a boost or cache-clearing run. The launching intent carries either
 * "extra_free_memory" or "extra_free_storage"; that choice sets the title, message and artwork,
 * and supplies the released amount shown in two text views. Below that, it fills a vertical
 * RecyclerView with an AdAdapter, spaced by the card_space dimension. The lifecycle overrides only
 * pass a label to a logging hook and then defer to the superclass.
 */
package pro.ralbera.app.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

import pro.ralbera.app.R;
import pro.ralbera.app.image.AppUtils;
import pro.ralbera.app.ui.adapter.AdAdapter;
import pro.ralbera.app.ui.view.SpaceItemDecoration;

public class ResultActivity extends BaseActivity {
  /**
   * Logging hook called from the lifecycle methods; its body is empty, so the labels go nowhere.
   */
  private static void log( String text ) {
  }

  static HashMap<Integer, Bitmap> thumbnails = new HashMap<>();

  String descriptions[] = {
      "This picture was taken while sunbathing in a natural hot spring, which was unfortunately filled with acid, " +
          "which is a lasting memory from that trip, whenever I I look at my own skin.",

      "I took this shot with a pinhole camera mounted on a tripod constructed out of soda straws. " +
          "I felt that that combination best captured the beauty of the landscape in juxtaposition " +
          "with the detritus of mankind.",

      "I don't remember where or when I took this picture. All I know is that I was really drunk at the time, " +
          "and I woke up without my left sock.",

      "Right before I took this picture, there was a busload of school children right in my way. " +
          "I knew the perfect shot was coming, so I quickly yelled 'Free candy!!!' and they scattered."
  };

  int imageIds[] = {
      R.drawable.p1,
      R.drawable.p2,
      R.drawable.p3,
      R.drawable.p4
  };

  @Override
  protected void onCreate( Bundle savedInstanceState ) {
    super.onCreate( savedInstanceState );
    setContentView( R.layout.activity_result );
    setupToolbar();
    setActivityTitle();

    TextView titleView = (TextView)findViewById( R.id.text2 );
    TextView messageContentView = (TextView)findViewById( R.id.text_message );
    ImageView imageView = (ImageView)findViewById( R.id.image );

    // Stays 0 when the intent has neither extra. In that case the layout's own texts and image
    // remain, and the size readout shows zero.
    long releasedMemory = 0L;
    final Intent intent = getIntent();
    // The memory extra is checked first, so an intent carrying both keys is shown as a memory
    // result.
    if( intent.hasExtra( "extra_free_memory" ) ) {
      releasedMemory = intent.getLongExtra( "extra_free_memory", 0L );

      titleView.setText( R.string.result_process_title );
      messageContentView.setText( R.string.result_process_message );
      imageView.setImageResource( R.drawable.img_boost_done );
    }
    else if( intent.hasExtra( "extra_free_storage" ) ) {
      releasedMemory = intent.getLongExtra( "extra_free_storage", 0L );

      titleView.setText( R.string.result_cache_title );
      messageContentView.setText( R.string.result_cache_message );
      imageView.setImageResource( R.drawable.img_clear_cache_done );
    }

    // AppUtils.formatSizeParts returns the size split into display parts. Element 0 goes to
    // text_result and element 1 to text, so it must yield at least two.
    String packedSize[] = AppUtils.formatSizeParts( releasedMemory );
    ( (TextView)findViewById( R.id.text_result ) ).setText( packedSize[0] );
    ( (TextView)findViewById( R.id.text ) ).setText( packedSize[1] );

    final AdAdapter adapter = new AdAdapter();

    // Vertical, non-reversed list for the ad cards.
    LinearLayoutManager layoutManager = new LinearLayoutManager( this, LinearLayoutManager.VERTICAL, false );
    layoutManager.setSmoothScrollbarEnabled( true );

    int cardSpace = getResources().getDimensionPixelSize( R.dimen.card_space );

    SpaceItemDecoration decoration = new SpaceItemDecoration( cardSpace );

    RecyclerView recyclerView = (RecyclerView)findViewById( R.id.recycler );
    recyclerView.setLayoutManager( layoutManager );
    // Fixed size lets the RecyclerView skip re-measuring itself when the adapter's contents
    // change.
    recyclerView.setHasFixedSize( true );
    recyclerView.addItemDecoration( decoration );
    recyclerView.setAdapter( adapter );

  }

  /**
   * Each lifecycle override below logs its name and defers to the superclass; onSaveInstanceState
   * stores nothing of its own.
   */
  @Override
  protected void onDestroy() {
    log( "onDestroy" );
    super.onDestroy();
  }

  @Override
  protected void onResume() {
    log( "onResume" );
    super.onResume();
  }

  @Override
  protected void onSaveInstanceState( Bundle outState ) {
    super.onSaveInstanceState( outState );
  }

  @Override
  protected void onStart() {
    log( "onStart" );
    super.onStart();
  }

  @Override
  protected void onStop() {
    log( "onStop" );
    super.onStop();
  }

}
