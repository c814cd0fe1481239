/*
 * Opens the More screen after the main activity has been set up, then taps a menu button and
 * follows each started screen with TestApp.next. The same walk is done for the Q&A list and for
 * tire knowledge. The arrays are indexed together: item i's title and answer must appear on page
 * i. Each list entry opens its page, and the last page opened is then driven with next and prev to
 * check that both wrap around.
 */
package com.orange.orangetpms;

import static com.orange.orangetpms.TestApp.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.orange.orangep428.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** More: the Q&A and tire-knowledge lists, each item's page, and prev/next through all 8 pages. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MoreListsTest {
	private static final int[] QA_ITEMS = { R.string.MoreQAItem1, R.string.MoreQAItem2, R.string.MoreQAItem3,
			R.string.MoreQAItem4, R.string.MoreQAItem5, R.string.MoreQAItem6, R.string.MoreQAItem7, R.string.MoreQAItem8 };
	private static final int[] QA_ANS = { R.string.MoreQAAns1, R.string.MoreQAAns2, R.string.MoreQAAns3,
			R.string.MoreQAAns4, R.string.MoreQAAns5, R.string.MoreQAAns6, R.string.MoreQAAns7, R.string.MoreQAAns8 };
	private static final int[] TK_ITEMS = { R.string.MoreTKItem1, R.string.MoreTKItem2, R.string.MoreTKItem3,
			R.string.MoreTKItem4, R.string.MoreTKItem5, R.string.MoreTKItem6, R.string.MoreTKItem7, R.string.MoreTKItem8 };
	private static final int[] TK_ANS = { R.string.MoreTKAns1, R.string.MoreTKAns2, R.string.MoreTKAns3,
			R.string.MoreTKAns4, R.string.MoreTKAns5, R.string.MoreTKAns6, R.string.MoreTKAns7, R.string.MoreTKAns8 };

	private Activity more;

	@Before
	public void openMore() throws Exception {
		TestApp.reset();
		Robolectric.buildActivity(TPMSMainActivity.class).setup();
		more = Robolectric.buildActivity(MoreActivity.class).setup().get();
	}

	@Test
	public void qaListOpensEachPageAndPrevNextCycle() {
		checkListAndPages(R.id.btn_MoreQA, R.id.moreQAList, R.id.QATitle, R.id.QAAns, QA_ITEMS, QA_ANS);
	}

	@Test
	public void tireKnowledgeListOpensEachPageAndPrevNextCycle() {
		checkListAndPages(R.id.btn_MoreTireKnow, R.id.moreTKList, R.id.TKTitle, R.id.TKAns, TK_ITEMS, TK_ANS);
	}

	private void checkListAndPages(int menuButton, int listId, int titleId, int ansId, int[] items, int[] ans) {
		tap(more.findViewById(menuButton));
		Activity listScreen = TestApp.next(more);
		ListView list = listScreen.findViewById(listId);
		// Each list holds exactly the eight items.
		assertEquals(8, list.getAdapter().getCount());
		Activity page = null;
		for (int i = 0; i < 8; i++) {
			assertEquals(listScreen.getString(items[i]), list.getAdapter().getItem(i));
			shadowOf(list).performItemClick(i);
			// Each click starts a new page; page ends up holding the one opened from the last
			// item, index 7.
			page = TestApp.next(listScreen);
			assertPage(page, titleId, ansId, items[i], ans[i]);
		}
		// the last page: next wraps to the first, prev walks back through all 8
		for (int i = 0; i < 8; i++) {
			// From page 7 the first next wraps to page 0, and eight taps go 0..7, back to the last
			// page.
			tap(page.findViewById(R.id.btn_next));
			assertPage(page, titleId, ansId, items[i], ans[i]);
		}
		// From page 7, prev walks 6 down to 0, and the last step, i = -1, gives (-1 + 8) % 8 = 7,
		// so prev wraps from the first page to the last.
		for (int i = 6; i >= -1; i--) {
			tap(page.findViewById(R.id.btn_pre));
			assertPage(page, titleId, ansId, items[(i + 8) % 8], ans[(i + 8) % 8]);
		}
		// Back closes the page screen itself.
		tap(page.findViewById(R.id.btn_back));
		assertTrue(page.isFinishing());
	}

	private static void assertPage(Activity page, int titleId, int ansId, int item, int ans) {
		assertEquals(page.getString(item), ((TextView) page.findViewById(titleId)).getText().toString());
		assertEquals(page.getString(ans), ((TextView) page.findViewById(ansId)).getText().toString());
	}
}
