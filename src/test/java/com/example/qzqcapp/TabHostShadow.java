package com.example.qzqcapp;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

/**
 * Robolectric's TabHost keeps the tab indicators out of the TabWidget and calls the tab listener
 * even when the tab stays the same; Android puts each indicator in the TabWidget and calls the
 * listener only on a change. This shadow does as Android does, so the tab bars work as on a device
 * (a tap on an indicator selects its tab in the activity's TabHost).
 */
@Implements(TabHost.class)
public class TabHostShadow extends ShadowTabHost {

	/**
	 * Tags in the order the tabs were added; a tag's index is its tab index.
	 */
	private final List<String> tags = new ArrayList<String>();

	@RealObject
	private TabHost realTabHost;

	@Override
	@Implementation
	protected void addTab(TabHost.TabSpec spec) {
		super.addTab(spec);
		tags.add(spec.getTag());
		View indicator = ((ShadowTabSpec) Shadow.extract(spec)).getIndicatorAsView();
		if (indicator != null) {
			((ViewGroup) indicator.getParent()).removeView(indicator);
			// Zero width with weight 1 shares the bar evenly among the indicators.
			indicator.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
			getTabWidget().addView(indicator);
			final int index = tags.size() - 1;
			// Goes through the real TabHost, so the shadowed setCurrentTab below handles the tap.
			indicator.setOnClickListener(v -> realTabHost.setCurrentTab(index));
			// Keeps the bar's selection in step with the current tab as indicators are added.
			getTabWidget().setCurrentTab(getCurrentTab());
		}
	}

	@Override
	@Implementation
	protected void setCurrentTab(int index) {
		// The bar is always updated, but the tab is switched only on a change, so the tab listener
		// fires only then.
		getTabWidget().setCurrentTab(index);
		if (index != getCurrentTab()) {
			super.setCurrentTab(index);
		}
	}

	@Override
	@Implementation
	protected void setCurrentTabByTag(String tag) {
		// An unknown tag leaves the current tab unchanged.
		if (tags.contains(tag)) {
			setCurrentTab(tags.indexOf(tag));
		}
	}
}
