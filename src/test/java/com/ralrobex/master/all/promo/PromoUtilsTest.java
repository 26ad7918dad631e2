/*
 * Checks how the promo card list is built and how a card is opened, using Robolectric's
 * application context and the real AppPrefs. cards() reduces buildPromoList's items to their types
 * so each assertion can compare whole ordered lists. The first test moves from the full list, to
 * lists that drop the caller's own tool, to a list trimmed by prefs that mark tools as just used.
 * The second test opens every tool card from a bare Activity. Opening a tool stamps its use, so
 * the list check after the loop depends on the loop having run first.
 */
package com.ralrobex.master.all.promo;

import static com.ralrobex.master.all.promo.PromoItem.PromoType.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.ralrobex.master.all.AppPrefs;
import com.ralrobex.master.all.R;
import com.ralrobex.master.all.appsmgr.AppsMgrActivity;
import com.ralrobex.master.all.bigfilescleaner.BigFilesCleanActivity;
import com.ralrobex.master.all.blurimagescleaner.BlurImagesCleanActivity;
import com.ralrobex.master.all.duplicatedfilescleaner.DuplicatedFilesCleanActivity;
import com.ralrobex.master.all.junkcleaner.JunkCleanActivity;
import com.ralrobex.master.all.similarimagescleaner.SimilarImagesCleanActivity;
import com.ralrobex.master.all.taskkiller.TaskKillerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class PromoUtilsTest
{
	/**
	 * These are the seven tool cards in the order buildPromoList gives them after the rate and ad
	 * cards. The second test pairs each index with the activity class at the same index in tools.
	 */
	private static final PromoItem.PromoType[] FEATURES = {PROMO_JUNK_CLEAN, PROMO_BOOST, PROMO_APPS_ANALYZE
			, PROMO_SIMILAR_IMAGES_CLEAN, PROMO_BIG_FILES_CLEAN, PROMO_DUPLICATED_CLEAN, PROMO_BLURRY_IMAGES_CLEAN};
	/**
	 * Prefs written through this context are what buildPromoList later reads, as the last block of
	 * the first test shows.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Keeps the cards' order, so equals on the result checks both membership and ordering.
	 */
	private List<PromoItem.PromoType> cards(PromoItem.PromoType own, boolean showRateUs)
	{
		List<PromoItem.PromoType> types = new ArrayList<>();
		for(PromoItem item : PromoUtils.buildPromoList(context, own, showRateUs))
		{
			types.add(item.type);
		}
		return types;
	}

	@Test
	public void buildPromoListGivesTheAllowedCardsButNeverTheCallersOwn()
	{
		// With no own tool and the rate card allowed, the expected list is rate, ad, then all
		// seven tools, nine cards in all.
		List<PromoItem.PromoType> all = new ArrayList<>(Arrays.asList(PROMO_RATE_5_STARS, PROMO_AD));
		all.addAll(Arrays.asList(FEATURES));
		assertEquals(all, cards(PROMO_NONE, true));
		// Only two things are checked for each own tool with showRateUs false: the own card is
		// absent, and exactly seven cards remain.
		for(PromoItem.PromoType own : FEATURES)
		{
			List<PromoItem.PromoType> types = cards(own, false);
			assertFalse(types.contains(own));
			assertEquals(7, types.size());
		}

		// Each card binds its title, icon and action text into the views its holders find.
		LinearLayout row = new LinearLayout(context);
		// Builds one row that holds a view for every id the holders look up. Only promo_icon is an
		// image view; the rest are TextViews, so each holder's casts succeed.
		for(int id : new int[]{R.id.promo_icon, R.id.promo_icon_title, R.id.promo_action, R.id.promo_title, R.id.promo_subtitle})
		{
			View view = id == R.id.promo_icon ? new AppCompatImageView(context) : new TextView(context);
			view.setId(id);
			row.addView(view);
		}
		IconTextHolder icon = new IconTextHolder(row);
		TextHolder text = new TextHolder(row);
		// The result is not kept; constructing it only shows that it accepts the same row.
		new PlaceholderHolder(row);
		for(PromoItem item : PromoUtils.buildPromoList(context, PROMO_NONE, true))
		{
			icon.icon.setImageResource(item.iconRes);
			icon.title.setText(item.titleRes);
			text.title.setText(item.titleRes);
			text.action.setText(item.buttonRes);
			// The icon resource must resolve to a drawable. Both holders must also find the same
			// action view in the shared row.
			assertNotNull(icon.icon.getDrawable());
			assertEquals(text.action, icon.action);
		}

		// The rate card can be turned off for good; a feature used lately has no card until its time is up.
		long now = System.currentTimeMillis();
		AppPrefs.setNeverPromptRate(context, true);
		AppPrefs.setLastJunkCleanTime(context, now);
		AppPrefs.setLastBoostTime(context, now);
		AppPrefs.setLastAppsAnalyzeTime(context, now);
		AppPrefs.setLastSimilarImagesCleanTime(context, now);
		AppPrefs.setLastBigFilesCleanTime(context, now);
		AppPrefs.setLastDuplicatedFilesCleanTime(context, now);
		// This is 8 × 3 600 000 = 28 800 000 ms ago, old enough that blurry images is the only
		// tool card left. The other six were stamped at now and still wait.
		AppPrefs.setLastBlurryImagesCleanTime(context, now - 8 * 3600_000L);
		assertEquals(Collections.singletonList(PROMO_BLURRY_IMAGES_CLEAN), cards(PROMO_NONE, false));
	}

	@Test
	public void openPromoOpensTheCardsToolAndFinishesTheCaller()
	{
		// Indexed like FEATURES, so tools[i] is the activity that FEATURES[i] must start.
		Class<?>[] tools = {JunkCleanActivity.class, TaskKillerActivity.class, AppsMgrActivity.class
				, SimilarImagesCleanActivity.class, BigFilesCleanActivity.class, DuplicatedFilesCleanActivity.class
				, BlurImagesCleanActivity.class};
		for(int i = 0; i < FEATURES.length; i++)
		{
			// Each pass needs a fresh caller, because the previous one is left finishing.
			Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
			PromoUtils.openPromo(caller, FEATURES[i]);
			// getNextStartedActivity consumes the intent the caller started. Each caller is new,
			// so it holds only this card's intent.
			assertEquals(tools[i].getName(), shadowOf(caller).getNextStartedActivity().getComponent().getClassName());
			assertTrue(caller.isFinishing());
		}
		// Opening a tool counts as its use: the apps, images and files cards then wait their time.
		assertEquals(Arrays.asList(PROMO_RATE_5_STARS, PROMO_JUNK_CLEAN, PROMO_BOOST), cards(PROMO_NONE, false));

		// A caller that opens the rate card starts nothing and stays open.
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		PromoUtils.openPromo(caller, PROMO_RATE_5_STARS);
		assertNull(shadowOf(caller).getNextStartedActivity());
		assertFalse(caller.isFinishing());
	}
}
