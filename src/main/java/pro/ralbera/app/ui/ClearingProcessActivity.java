/*
 * Plays a short cleanup animation that flies the icon of each listed package across the screen
 * while a ring and two texts count up, then closes itself. The package names come from the
 * launching intent, or from saved state after recreation, and the free-memory value from the
 * intent is set as the result up front so every way out returns it. Once the first layout gives
 * the root width, startAnimation drives a ValueAnimator from zero to the package count; each frame
 * updates the ring and texts, and each time the value passes the next whole number, showNextIcon
 * consumes the next package name. The animation's end finishes the activity; back is ignored,
 * leaving the close action and the toolbar icon as the other exits.
 */
package pro.ralbera.app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.animation.FastOutLinearInInterpolator;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import pro.ralbera.app.R;
import pro.ralbera.app.image.IconLoader;
import pro.ralbera.app.ui.drawable.RingProgressDrawable;

public class ClearingProcessActivity extends BaseActivity {
    private ViewGroup rootView;
    private TextView percentText;
    private TextView messageText;
    private RingProgressDrawable progressDrawable;

    /**
     * Package names still to show; showNextIcon removes them from the front, so after recreation
     * only the ones not yet shown are saved and replayed.
     */
    private ArrayList<String> pendingApps;
    /**
     * Two views alternate so a new icon can start while the previous one is still moving.
     */
    private ImageView iconFirst;
    private ImageView iconSecond;
    private IconLoader iconLoader;
    /**
     * Root width in pixels, the end point of each icon's horizontal move; set on the first layout,
     * before the animation starts.
     */
    private int rootWidth;
    /**
     * Kept so onDestroy can stop the running animation.
     */
    private ValueAnimator animator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clearing_process);
        setupToolbar();

        // The result is set before anything runs, copying the caller's free-memory extra (0 if
        // absent), so finishing at any point returns RESULT_OK with that value.
        final Intent result = new Intent();
        result.putExtra("extra_free_memory", getIntent().getLongExtra("extra_free_memory", 0));
        setResult(Activity.RESULT_OK, result);

        // Saved state takes precedence over the intent, because it holds only the names left after
        // some were shown.
        if (savedInstanceState != null) {
            pendingApps = savedInstanceState.getStringArrayList("extra_applications");
        } else {
            pendingApps = getIntent().getStringArrayListExtra("extra_applications");
        }

        iconLoader = new IconLoader(this);
        iconLoader.initCache(this);

        rootView = (ViewGroup) findViewById(android.R.id.content);
        percentText = (TextView) findViewById(R.id.text_result);
        messageText = (TextView) findViewById(R.id.text_message);

        iconFirst = (ImageView) findViewById(R.id.icon);
        iconSecond = (ImageView) findViewById(R.id.icon2);

        final ImageView image = (ImageView) findViewById(R.id.image);

        progressDrawable = new RingProgressDrawable(this, image);
        progressDrawable.setStrokeWidth(4);
        progressDrawable.setGradientColors(
                ContextCompat.getColor(this, R.color.colorGradient1),
                ContextCompat.getColor(this, R.color.colorGradient2),
                ContextCompat.getColor(this, R.color.colorGradient3),
                ContextCompat.getColor(this, R.color.colorGradient4),
                ContextCompat.getColor(this, R.color.colorGradient6));
        progressDrawable.setBackgroundColor(Color.BLACK);
        progressDrawable.setAlpha(204);
        progressDrawable.setDrawBackground(true);
        progressDrawable.setTrackColor(ContextCompat.getColor(this, R.color.colorButton2));
        progressDrawable.setSizeRatio(0.75f);

        image.setImageDrawable(progressDrawable);

        ViewTreeObserver vto = rootView.getViewTreeObserver();
        // The animation waits for the first global layout, since rootWidth is 0 until the root
        // view has been measured.
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    final ViewTreeObserver vto = rootView.getViewTreeObserver();
                    if (vto.isAlive()) {
                        // The listener removes itself on its first call so the animation starts
                        // only once; removeOnGlobalLayoutListener exists from API 16, and older
                        // releases use the deprecated name.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            vto.removeOnGlobalLayoutListener(this);
                        } else {
                            vto.removeGlobalOnLayoutListener(this);
                        }
                    }
                    rootWidth = rootView.getWidth();
                    startAnimation();
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_clearing, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        log("onDestroy");
        super.onDestroy();
        // The animation is dropped with its listeners, so it neither updates nor finishes a
        // destroyed screen; a recreated one starts its own.
        if (animator != null) {
            animator.removeAllListeners();
            animator.cancel();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        // The close action finishes at once, ending the screen before the animation does; the
        // result set in onCreate is returned.
        switch (item.getItemId()) {
            case R.id.action_close:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        log("onResume");
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A null or empty list is not written, so a recreated screen reads null and startAnimation
        // finishes straight away.
        if (pendingApps != null && !pendingApps.isEmpty()) {
            outState.putStringArrayList("extra_applications", pendingApps);
        }
    }

    @Override
    protected void onStart() {
        log("onStart");
        super.onStart();
    }

    @Override
    protected void onStop() {
        log("onStop");
        super.onStop();
    }

    /**
     * Every exit goes through here, so the transition animation applies to each of them.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
    }

    @Override
    protected void setupToolbar() {
        final Toolbar toolbar = getToolbar();
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.ic_close);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The isFinishing check keeps a click during closing from finishing or
                    // navigating a second time.
                    if (!isFinishing() && canNavigateUp()) {
                        final Intent upIntent = NavUtils.getParentActivityIntent(ClearingProcessActivity.this);
                        if (NavUtils.shouldUpRecreateTask(ClearingProcessActivity.this, upIntent)) {
                            // This activity is NOT part of this app's task, so create a new task
                            // when navigating up, with a synthesized back stack.
                            TaskStackBuilder.create(ClearingProcessActivity.this)
                                    // Add all of this activity's parents to the back stack
                                    .addNextIntentWithParentStack(upIntent)
                                    // Navigate up to the closest parent
                                    .startActivities();
                        } else {
                            ClearingProcessActivity.this.finish();
                        }
                    }
                }
            });
        }
    }

    /**
     * Back does nothing at any point, not only while the animation runs.
     */
    @Override
    public void onBackPressed() {
        // blocked by animation
    }

    private void startAnimation() {
        log("startAnimation");
        if (pendingApps != null && !pendingApps.isEmpty()) {
            final int size = pendingApps.size();
            // The animated value runs from 0 to the package count, so its whole part tells how
            // many icons are due; at 400 ms per package, 5 packages give a 2000 ms run.
            final ValueAnimator va = ValueAnimator.ofFloat(0, size);
            animator = va;
            final long duration = size * 400;
            log("startAnimation: size=" + size);

            va.setDuration(duration);
            va.setInterpolator(new FastOutLinearInInterpolator());
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                // Number of icons launched so far; only this listener reads and writes it.
                private int count = 0;

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    final float percent = (float) animation.getAnimatedValue();
                    // p is the fraction done: with 5 packages a value of 2.5 gives 0.5, drawing
                    // half the ring and the text "50%".
                    final float p = percent / size;
                    final float time = animation.getCurrentPlayTime();

                    progressDrawable.setProgressRange(0, p);

                    final String percentString = String.format(Locale.US,
                            "%d%%", (int) (p * 100));
                    percentText.setText(percentString);

                    // The message gets the whole count reached so far and the total, for example 2
                    // and 5 at a value of 2.5.
                    final String messageString = ClearingProcessActivity.this.getString(R.string.clearing_process_message, (int) percent, size);
                    messageText.setText(messageString);

                    // At most one icon is launched per frame, once the value has passed the number
                    // already launched; count is below size here, so the divisor below is at least
                    // 1.
                    if (count < percent) {
                        // The remaining play time is split evenly over the icons not yet launched:
                        // with 2000 ms in total, 16 ms played and 5 icons left, the flight gets
                        // 1984 / 5 = 396 ms.
                        final int duration = (int) (va.getDuration() - time);
                        final int dur = duration / (size - count);
                        count++;
                        // Odd counts use iconSecond and even ones iconFirst, so the first icon
                        // goes to iconSecond.
                        final int pos = count % 2;
                        log("onAnimationUpdate: launch icon, count=" + count + ", duration=" + dur);
                        showNextIcon(pos == 0 ? iconFirst : iconSecond, dur);
                    }
                }
            });
            va.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Reaching the end closes the screen; onDestroy removes this listener before
                    // cancelling, so a cancel there does not trigger it.
                    ClearingProcessActivity.this.finish();
                }
            });
            va.start();
        } else {
            // Nothing is left to show, for example after a rotation once the last icon was shown.
            finish();
        }
    }

    /**
     * Consumes the next package name and plays its flight; does nothing once the list is empty.
     */
    private void showNextIcon(final ImageView icon, long duration) {
        if (pendingApps != null && !pendingApps.isEmpty()) {
            final String packageName = pendingApps.remove(0);
            iconLoader.loadImage(packageName, icon);
            // Each flight starts with the icon shifted left by its own width and fully opaque, so
            // a reused view starts over; it ends at the root width, faded to 0.4 alpha.
            icon.setTranslationX(-icon.getWidth());
            icon.setAlpha(1f);
            ViewCompat.animate(icon)
                    .setInterpolator(new FastOutLinearInInterpolator())
                    .setDuration(duration)
                    .translationX(rootWidth)
                    .alpha(0.4f)
                    .start();
        }
    }

    private static void log(String message) {
        // Debug logging is disabled.
    }
}
