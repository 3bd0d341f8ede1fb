/*
 * Launches Dashboard_000 as the app's launcher activity under Robolectric, with native graphics so
 * Glide can decode real card images. The tests check the card grid, card clicks, the share menu
 * item and how ColumnGridLayoutManager picks its column count. launch() waits until the second
 * card's placeholder ColorDrawable is replaced. card() reaches a card's views through the
 * DashboardItemBinding held by its view holder.
 */
package com.ElriBex.Redvelvet;

import android.app.Application;
import android.content.Intent;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.FrameLayout;

import com.ElriBex.Redvelvet.databinding.DashboardItemBinding;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DashboardTest {
	final Application app = RuntimeEnvironment.getApplication();

	/** The launcher screen, once Glide has loaded its card images. */
	Dashboard_000 launch() throws Exception {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class, launcher).setup().get();
		// Polls at most 100 times, with 50 ms of real sleep and 50 ms of looper time each, about
		// five seconds. The wait is needed because Glide decodes off the main thread and posts its
		// result back.
		for (int i = 0; i < 100 && card(dashboard, 1).image.getDrawable() instanceof ColorDrawable; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		return dashboard;
	}

	DashboardItemBinding card(Dashboard_000 dashboard, int position) {
		// findViewHolderForAdapterPosition returns null for a card that is not laid out, and
		// reading binding from it then throws a NullPointerException.
		return (DashboardItemBinding) ((DashboardViewHolder) dashboard.recyclerView.findViewHolderForAdapterPosition(position)).binding;
	}

	@Test
	public void launcherShowsOneCardPerPlayer() throws Exception {
		assertEquals(Dashboard_000.class.getName(), app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
		Dashboard_000 dashboard = launch();
		assertEquals("Redvelvet", dashboard.toolbar.getTitle().toString());
		assertTrue(dashboard.recyclerView instanceof DetachingRecyclerView);
		assertTrue(dashboard.recyclerView.getLayoutManager() instanceof ColumnGridLayoutManager);
		assertEquals(4, ((ColumnGridLayoutManager) dashboard.recyclerView.getLayoutManager()).getSpanCount());
		assertEquals(2, dashboard.recyclerView.getAdapter().getItemCount());
		assertEquals("Soundboard", card(dashboard, 0).title.getText().toString());
		assertEquals("Radio", card(dashboard, 1).title.getText().toString());
		// Glide loaded the target's manifest icon, configured by the module the manifest names.
		assertTrue(new ManifestParser(app).parse().get(0) instanceof GlideConfiguration);
		Drawable drawable = card(dashboard, 1).image.getDrawable();
		// Glide may show the image through a cross-fade TransitionDrawable, whose layer 1 is the
		// loaded image.
		if (drawable instanceof TransitionDrawable) drawable = ((TransitionDrawable) drawable).getDrawable(1);
		Bitmap image = ((GlideBitmapDrawable) drawable).getBitmap();
		assertEquals(0xFF1E4E9C, image.getPixel(1, 1));
		assertFalse(dashboard.isParentReachable());
	}

	@Test
	public void cardClickStartsItsPlayer() throws Exception {
		Dashboard_000 dashboard = launch();
		// List state is set to pending at position 3 before the click; opening a player resets it
		// to not pending at position 0.
		ListState.pending = true;
		ListState.position = 3;
		DashboardViewHolder holder = (DashboardViewHolder) dashboard.recyclerView.findViewHolderForAdapterPosition(1);
		holder.itemView.performClick();
		ShadowActivity.IntentForResult launched = shadowOf(dashboard).getNextStartedActivityForResult();
		Intent started = launched.intent;
		assertEquals("com.ElriBex.Redvelvet.Audioplayer_1607001217_d5121e45e2", started.getComponent().getClassName());
		// The card's views go over as shared elements.
		assertTrue(launched.options.toString(), launched.options.containsKey("android:activity.sceneTransitionInfo"));
		assertFalse(ListState.pending);
		assertEquals(0, ListState.position);
		assertEquals(R.layout.standard_app_bar_no_image, ActivityResolver.resolveAttribute(
				ActivityResolver.resolveActivity(dashboard, started.getComponent().getClassName()), R.attr.app_bar_layout));
		// Position 2 is past the two cards, and NO_POSITION is not a card at all, so neither
		// starts an activity.
		dashboard.onItemClick(holder.itemView, 2, 2, holder.binding);
		dashboard.onItemClick(holder.itemView, RecyclerView.NO_POSITION, RecyclerView.NO_ID, holder.binding);
		assertNull(shadowOf(dashboard).getNextStartedActivityForResult());
	}

	@Test
	public void shareSendsTheAppName() throws Exception {
		Dashboard_000 dashboard = launch();
		Menu menu = shadowOf(dashboard).getOptionsMenu();
		assertTrue(dashboard.onOptionsItemSelected(menu.findItem(R.id.share)));
		Intent sent = shadowOf(dashboard).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Redvelvet", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp")
	public void gridColumnsFollowTheWidthWhenAdaptive() {
		// A bare activity hosts the list, so the count depends only on ColumnGridLayoutManager,
		// asked for 3 columns.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
		RecyclerView list = new RecyclerView(activity);
		list.setLayoutManager(manager);
		FrameLayout parent = new FrameLayout(activity);
		// Three columns want cells of a third of the display's shorter side, 800 dp; a list 1280 dp
		// wide comes closest to that with five.
		parent.addView(list, new FrameLayout.LayoutParams(1280, 400));
		activity.setContentView(parent);
		// Attached but not laid out yet: the count waits for the first layout.
		assertEquals(3, manager.getSpanCount());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// 1280 / 5 = 256 is within 11 of 800 / 3 ≈ 267, while four columns give 320 and six give
		// about 213.
		assertEquals(5, manager.getSpanCount());
		// Attached again at the same width, the count stays; at a narrower one, it drops.
		parent.removeView(list);
		parent.addView(list, new FrameLayout.LayoutParams(1280, 400));
		assertEquals(5, manager.getSpanCount());
		// The narrower width is laid out while the list is attached; the list is then detached and
		// attached again, and the count is read after that.
		list.setLayoutParams(new FrameLayout.LayoutParams(600, 400));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		parent.removeView(list);
		parent.addView(list, new FrameLayout.LayoutParams(600, 400));
		// At 600 wide, two columns give 300 and three give 200, so two comes closer to about 267.
		assertEquals(2, manager.getSpanCount());
	}
}
