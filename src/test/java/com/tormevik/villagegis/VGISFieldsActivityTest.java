/*
 * Tests the fields screen that the creation screen opens for the road network type. The screen
 * shows either user-defined field rows, built from a FieldsConfig file named by the type prefix in
 * the property icons folder, or photo name editors, and each test checks that the other table is
 * hidden. Saving returns a result to the creation screen, after which the fields appear as extra
 * CSV columns separated by a comma and a space.
 */
package com.tormevik.villagegis;

import static com.tormevik.villagegis.VGISFeatureCreationTest.answerDialog;
import static com.tormevik.villagegis.VGISFeatureCreationTest.click;
import static com.tormevik.villagegis.VGISFeatureCreationTest.pick;
import static com.tormevik.villagegis.VGISFeatureCreationTest.saveAndReadCsv;
import static com.tormevik.villagegis.VGISFeatureCreationTest.write;
import static com.tormevik.villagegis.VGISFeatureCreationTest.writePng;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.io.File;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VGISFieldsActivityTest {
	private VGISApplication app;
	private File propIcons;
	private VGISFeatureCreation creation;
	private Intent started;

	@Before
	public void setUp() {
		app = (VGISApplication) RuntimeEnvironment.getApplication();
		propIcons = new File(Environment.getExternalStorageDirectory(), VGISApplication.propIconsDir);
		// The folder may not exist on a fresh external storage, so it is made before tests write
		// config or icons into it.
		propIcons.mkdirs();
	}

	/** Picks the road network type (prefix l1_) and opens its fields screen. */
	private VGISFieldsActivity openFields() {
		creation = pick(Robolectric.setupActivity(VGISMainActivity.class), 0);
		// The fields button starts the fields screen for a result, and its intent is kept in
		// started for saveFields.
		click(creation, R.id.btn_fields);
		started = shadowOf(creation).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(VGISFieldsActivity.class, started).setup().get();
	}

	private String saveFields(VGISFieldsActivity fields) throws IOException {
		click(fields, R.id.btn_save_fields);
		assertTrue(fields.isFinishing());
		// Delivering the result turns on Save on the creation screen, which then zips the feature
		// and gives back its CSV.
		shadowOf(creation).receiveResult(started, shadowOf(fields).getResultCode(), null);
		assertTrue(creation.findViewById(R.id.btn_save).isEnabled());
		return saveAndReadCsv(app, creation);
	}

	private static EditText editor(Activity activity, int index) {
		// Each row of tl_fields holds a label and then an editor, so child 1 is that row's editor.
		return (EditText) ((TableRow) ((TableLayout) activity.findViewById(R.id.tl_fields)).getChildAt(index)).getChildAt(1);
	}

	@Test
	public void userDefinedFieldsBecomeCsvColumns() throws IOException {
		// Four fields, of text, integer, decimal and list type, each with a default value; the
		// list offers good and poor.
		write(new File(propIcons, "l1_FieldsConfig.xml"), "<VGISFeature><Feature typename=\"l1_road_network\">"
				+ "<FeatureName>Road</FeatureName>"
				+ "<Field><FName>Surface</FName><FType>FIELD_TEXT</FType><FDefVal>mud</FDefVal></Field>"
				+ "<Field><FName>Lanes</FName><FType>FIELD_INT</FType><FDefVal>1</FDefVal></Field>"
				+ "<Field><FName>Width</FName><FType>FIELD_DOUBLE</FType><FDefVal>0</FDefVal></Field>"
				+ "<Field><FName>Condition</FName><FType>FIELD_LIST</FType><FDefVal>good</FDefVal>"
				+ "<FListValues><Item>good</Item><Item>poor</Item></FListValues></Field></Feature></VGISFeature>");
		VGISFieldsActivity fields = openFields();
		// With a config, the photo-name table is hidden, and the user-defined table holds one row
		// per field.
		assertEquals(View.GONE, fields.findViewById(R.id.tl_fields).getVisibility());
		TableLayout table = (TableLayout) fields.findViewById(R.id.tl_udfields);
		assertEquals(4, table.getChildCount());

		((EditText) ((TableRow) table.getChildAt(0)).getChildAt(1)).setText("tar");
		((EditText) ((TableRow) table.getChildAt(1)).getChildAt(1)).setText("2");
		EditText width = (EditText) ((TableRow) table.getChildAt(2)).getChildAt(1);
		// The width editor keeps at most two decimals: from 3.2, appending 51 would give 3.251 and
		// is refused, appending 5 gives 3.25, and the trailing 1 is refused again.
		width.setText("3.2");
		width.append("51");
		width.append("5");
		width.append("1");
		assertEquals("3.25", width.getText().toString());
		((Spinner) ((TableRow) table.getChildAt(3)).getChildAt(1)).setSelection(1);

		String[] csv = saveFields(fields).split("\n");
		// Field names follow the No Locations column; the row gives 0 locations and then the
		// entered values, with spinner index 1 written as poor.
		assertTrue(csv[0], csv[0].endsWith("No Locations, Surface, Lanes, Width, Condition"));
		assertTrue(csv[1], csv[1].endsWith(",0, tar, 2, 3.25, poor"));
	}

	@Test
	public void photoIconsLabelTheNameEditors() throws IOException {
		// Two photo icons for the l1_ prefix give two name editors, labelled by their icons rather
		// than by button text.
		writePng(new File(propIcons, "l1_p1_gate.png"));
		writePng(new File(propIcons, "l1_p10_well.png"));
		VGISFieldsActivity fields = openFields();
		assertEquals(View.GONE, fields.findViewById(R.id.tl_udfields).getVisibility());
		assertEquals("", ((Button) fields.findViewById(R.id.btn_field1)).getText().toString());
		assertEquals(View.VISIBLE, editor(fields, 1).getVisibility());
		// Editors beyond the number of icons are hidden.
		assertEquals(View.GONE, editor(fields, 2).getVisibility());

		editor(fields, 0).setText("Gate");
		editor(fields, 1).setText("Well");
		String[] csv = saveFields(fields).split("\n");
		// The two editors give the columns P1 and P2, in editor order.
		assertTrue(csv[0], csv[0].endsWith("No Locations, P1, P2"));
		assertTrue(csv[1], csv[1].endsWith(", Gate, Well"));
	}

	@Test
	public void withoutConfigTwentyPhotoNamesAreSaved() throws IOException {
		VGISFieldsActivity fields = openFields();
		// Without a config or icons, all twenty editors show.
		assertEquals(View.VISIBLE, editor(fields, 19).getVisibility());
		editor(fields, 0).setText("North gate");
		editor(fields, 19).setText("Pond");

		String[] csv = saveFields(fields).split("\n");
		assertTrue(csv[0], csv[0].endsWith(", P1, P2, P3, P4, P5, P6, P7, P8, P9, P10, P11, P12, P13, P14, P15, P16, P17, P18, P19, P20"));
		// Empty editors still keep their columns, so P2 to P19 are written as blank values between
		// the two entries.
		assertTrue(csv[1], csv[1].endsWith(", North gate, , , , , , , , , , , , , , , , , , , Pond"));
	}

	@Test
	public void backOrMenuCancelAsksAndYesLeavesWithoutSaving() {
		VGISFieldsActivity fields = openFields();
		editor(fields, 0).setText("Unsaved");

		shadowOf(fields).clickMenuItem(R.id.omi_cancel_feature);
		// No on the cancel question keeps the screen open with its edits.
		answerDialog(fields.getString(R.string.alert_cancel_fields), DialogInterface.BUTTON_NEGATIVE);
		assertFalse(fields.isFinishing());

		fields.onBackPressed();
		answerDialog(fields.getString(R.string.alert_cancel_fields), DialogInterface.BUTTON_POSITIVE);
		assertTrue(fields.isFinishing());
		// Yes finishes with RESULT_CANCELED, and the typed name never reaches the store, whose
		// first photo name stays empty.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(fields).getResultCode());
		assertEquals("", app.getFeatureStore().getPhotoName(0));
	}
}
