package com.tormevik.villagegis;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VGISMainActivityTest {

	@Test
	public void startShowsTitleBuiltInTypesAndNoCreatedFeatures() {
		VGISMainActivity main = Robolectric.setupActivity(VGISMainActivity.class);

		assertEquals("VillageGIS - Version: 1.4", main.getTitle().toString());
		assertEquals(9, main.featureGrid.getAdapter().getCount());
		assertEquals("0", ((TextView) main.findViewById(R.id.tv_createdfeat)).getText().toString());
	}
}
