package com.orange.orangetpms;

import com.orange.orangep428.R;

// the tire-knowledge list: the Q&A list's screen with its own layout, items and pages
public class MoreTKListActivity extends MoreQAListActivity {

	public MoreTKListActivity() {
		mLayout = R.layout.activity_moretklist;
		mRoot = R.id.layout_MoreTKList;
		mList = R.id.moreTKList;
		mEmpty = R.id.moreTKempty;
		mItems = new int[] { R.string.MoreTKItem1, R.string.MoreTKItem2,
				R.string.MoreTKItem3, R.string.MoreTKItem4, R.string.MoreTKItem5,
				R.string.MoreTKItem6, R.string.MoreTKItem7, R.string.MoreTKItem8 };
		mPage = MoreTKActivity.class;
		mItemKey = "com.orangetmps.TKListItem";
	}
}
