/*
 * Lets the user view and edit the field values of the current feature survey. onCreate binds
 * twenty fixed label buttons and editors from the layout. populateFields then picks one of three
 * layouts: table rows built at runtime from the feature store's FieldConfig list, the fixed table
 * labelled with stored photo names and icons, or the fixed table filled from the survey's photo
 * names. The back key and the cancel menu item beep and ask for confirmation through
 * FieldsYesListener or FieldsNoListener. finishWithResult(true) writes the edits back, either into
 * each FieldConfig's default value or into the survey's photo names, before finishing with
 * RESULT_OK. The ToneGenerator built in onCreate is released in onDestroy.
 */
package com.tormevik.villagegis;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.util.ArrayList;
import java.util.HashMap;

public class VGISFieldsActivity extends AppActivity {
       /**
        * Set in onCreate to the application's feature store itself, so the fixed-table paths read
        * and write that store's photo names by index 0 to 19.
        */
       private VGISFeature survey = null;
       /**
        * Slot i holds et_field(i+1). The fixed paths index it from 0 to 19, so it must be filled
        * before populateFields runs.
        */
       private EditText[] fieldEditors;
       /**
        * Slot i holds btn_field(i+1), paired with fieldEditors[i] as the label of the same row.
        */
       private Button[] fieldButtons;
	   /**
	    * After populateFields exactly one of these two tables is visible: the fixed one or the
	    * runtime-built one.
	    */
	   private TableLayout fixedFieldsTable;
	   private TableLayout udFieldsTable;
       
	   /**
	    * True only after the user-defined branch of populateFields runs. saveFieldValues uses it
	    * to choose between writing FieldConfig defaults and writing photo names.
	    */
	   private boolean hasUserDefinedFields;
	   /**
	    * Rows in the order of the store's field list; saveFieldValues walks them in that order.
	    * Null unless the user-defined branch ran.
	    */
	   private ArrayList userDefinedRows;
	   /**
	    * Maps each runtime-built TableRow to the FieldConfig it edits, so a row can be written
	    * back to its own config.
	    */
	   private HashMap rowFieldMap;
       
       private Button saveButton;
       
	   ToneGenerator tone;
       
       /**
        * The dialog cannot be dismissed by back or an outside touch, so the user has to pick one
        * of the two buttons. Each listener gets this activity and its button text.
        */
       private void showConfirmDialog(String mesg, String posStg, String negStg)
       {
       	AlertDialog.Builder abuilder = new AlertDialog.Builder(this);
       	abuilder.setMessage(mesg);
       	abuilder.setCancelable(false);
       	
       	abuilder.setPositiveButton(posStg, new FieldsYesListener(this, posStg));
       	abuilder.setNegativeButton(negStg, new FieldsNoListener(this, negStg));
       	abuilder.create();
       	abuilder.show();
       }
       
       
       /**
        * Chooses the layout by what the feature store has loaded. User-defined fields win when
        * loaded and non-empty; otherwise loaded icons; otherwise the plain photo-name table.
        */
       private void populateFields()
       {
    	   Button btn;
    	   EditText et;
    	   Spinner spinner;
    	   TableRow.LayoutParams lp;
    	   TableRow row;
    	   // The save button is wired on every call, whichever branch follows.
    	   saveButton = (Button) findViewById(R.id.btn_save_fields);
           saveButton.setOnClickListener(new FieldsToneListener(this)); 

    	   if (getVgisApplication().getFeatureStore().getFieldsLoaded() && !getVgisApplication().getFeatureStore().getFields().isEmpty())
    	   {
    		   /*  User Defined Config processing section  */
        	   fixedFieldsTable.setVisibility(View.GONE);
        	   udFieldsTable.setVisibility(View.VISIBLE);
        	   hasUserDefinedFields = true;
        	   userDefinedRows = new ArrayList();
        	   rowFieldMap = new HashMap();
        	   // Each FieldConfig yields one row: the label button in column 0 and, for the four
        	   // handled types, an editor in column 1. saveFieldValues reads the editor back with
        	   // getChildAt(1).
        	   for (FieldConfig field : getVgisApplication().getFeatureStore().getFields())
        	   {
        		   row = new TableRow(this);
        		   lp = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        		   lp.setMargins(0, 0, 0, 0);
        		   row.setLayoutParams(lp);

        		   btn = new Button(this);
        		   // When the config carries a bitmap, it replaces the text label.
        		   if (field.getBitmap() != null)
        		   {
        			   btn.setBackgroundDrawable(new BitmapDrawable(getResources(), field.getBitmap()));
        			   btn.setText("");
        		   }
        		   else
        		   {
        			   btn.setText(field.getFieldName());
        		   }
        		   lp = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        		   lp.setMargins(2, 5, 0, 0);
        		   // The 0.4 weight here and the 0.6 weight on the editor split the row's extra
        		   // width 40 to 60.
        		   lp.weight = 0.4f;
        		   btn.setLayoutParams(lp);
        		   // The label is display-only, so taps on it do nothing.
        		   btn.setClickable(false);
        		   btn.setTextSize(25);
           	       row.addView(btn);

        		   // The type chooses the editor. There is no default case, so any other type gets
        		   // no column-1 view, and saveFieldValues skips that row because getChildAt(1) is
        		   // null.
        		   switch (field.getFieldType())
        		   {
	        		   case FIELD_TEXT :
	        		   case FIELD_INT :
	        		   case FIELD_DOUBLE :
	        	           et = new EditText(this);
	        	           // The editor gets its own LayoutParams, so the button keeps weight 0.4.
	        	           lp = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        	           lp.setMargins(2, 5, 2, 0);
	        	           lp.weight = 0.6f;
	        	           et.setLayoutParams(lp);
	        	           // Sets the editor's width to about 10 ems.
	        	           et.setEms(10);
	        	           switch (field.getFieldType())
	        	           {
	        	           		   // Text fields take free text, and integer fields get the number
	        	           		   // keyboard. In every case the value is saved back as the raw
	        	           		   // string.
	        	           		   case FIELD_TEXT   : et.setInputType(InputType.TYPE_CLASS_TEXT); break;
		        	           	   case FIELD_INT    : et.setInputType(InputType.TYPE_CLASS_NUMBER); break;
		        	           	   case FIELD_DOUBLE :
		        	           	                       et.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
		        	           	    		           InputFilter[] fa = new InputFilter[1];
		        	           	    		           fa[0] = new DecimalInputFilter(15,2);
		        	           	    		           // Number class plus the decimal flag gives a numeric
		        	           	    		           // keyboard that allows a decimal point.
		        	           	    		           et.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
		        	           	    		           // setFilters replaces the editor's filter set, so
		        	           	    		           // DecimalInputFilter becomes its only input filter.
		        	           	    		           et.setFilters(fa);
		        	           	                       break;
	        	           }
	        	           row.addView(et);
	        	           break;
	        		   
		        	   case FIELD_LIST : 
		        		   spinner = new Spinner(this);
		        		   // The config's list values back the spinner adapter directly, in their
		        		   // stored order.
		        		   ArrayList list = field.getListValues();
		        		   // An empty list gives a spinner with no selection, which
		        		   // saveFieldValues saves as an empty value.
		        		   ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, list);
	      		           // Separate layouts are used for the closed spinner and for its dropdown
	      		           // entries.
	      		           adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		        		   spinner.setPrompt("Select an Item");
		        		   spinner.setAdapter(adapter);
		        		   spinner.setOnItemSelectedListener(new FieldsItemSelectedListener(this));
	        	           lp = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        	           lp.setMargins(2, 5, 2, 0);
	        	           lp.weight = 0.6f;
	        	           spinner.setLayoutParams(lp);
		        		   row.addView(spinner);
		        		   break;
        		   }
				   
        		   // The row spans the full table width and grows to fit its tallest child.
        		   udFieldsTable.addView(row, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	  			   // Both records are needed by saveFieldValues: the list keeps the row order and
	  			   // the map gives each row's config.
	  			   rowFieldMap.put(row, field);
        		   userDefinedRows.add(row);
        	   }
    	   }
    	   else if (getVgisApplication().getFeatureStore().getIconsLoaded())
    	   {
        	   /*  Image Icon Config processing section  */
        	   fixedFieldsTable.setVisibility(View.VISIBLE);
        	   udFieldsTable.setVisibility(View.GONE);
        	   // Names and icons are read at the same index. icons.get(i) runs for every i below
        	   // photoNames.size(), so the icon list must have at least as many entries as the
        	   // name list.
        	   ArrayList photoNames = getVgisApplication().getFeatureStore().getPhotoNames();
        	   ArrayList icons = getVgisApplication().getFeatureStore().getPhotoBitmaps();
        	   // The twenty fixed slots are fitted to the name count. With 3 names, slots 0 to 2
        	   // show a name and its icon, and slots 3 to 19 are hidden. Names after the twentieth
        	   // are never shown.
        	   for (int i = 0; i < 20; i++) {
        		   if (i < photoNames.size())
        		   {
        			   fieldEditors[i].setText((CharSequence) photoNames.get(i));
        			   fieldButtons[i].setText("");
        			   BitmapDrawable bmd = new BitmapDrawable(this.getResources(), (Bitmap) icons.get(i));
         			   fieldButtons[i].setBackgroundDrawable(bmd);
        		   }
        		   else
        		   {
        			   fieldEditors[i].setVisibility(View.GONE);
        			   fieldButtons[i].setVisibility(View.GONE);
        		   }
        	   }
        	   fieldEditors[0].requestFocus();
    	   }
    	   else
    	   {
        	   /*  Default Processing section  */
        	   fixedFieldsTable.setVisibility(View.VISIBLE);
        	   udFieldsTable.setVisibility(View.GONE);
        	   for (int i = 0; i < 20; i++) {
        		   // The plain path fills all twenty editors from the survey's photo names by
        		   // index.
        		   fieldEditors[i].setText(survey.getPhotoName(i));
        	   }
        	   fieldEditors[0].requestFocus();
    	   }

       }
       
       
       protected void onFieldIndexChanged(int fieldIndex)
       {
       }

       
       /**
        * The condition is the negation of the user-defined test in populateFields, so this runs
        * after both fixed-table branches. In the icon branch it overwrites the editor text taken
        * from getPhotoNames with getPhotoName(i), hidden slots included.
        */
       private void fillFieldValues()
       {
    	   if (!getVgisApplication().getFeatureStore().getFieldsLoaded() || getVgisApplication().getFeatureStore().getFields().isEmpty())
    	   {
        	   /*  Default Processing section  */
    		   for (int i = 0; i < 20; i++) {
    			   fieldEditors[i].setText(survey.getPhotoName(i));
    		   }
    		   fieldEditors[0].requestFocus();
    	   }
       }
       
       
       /**
        * Writes the screen's values back to where populateFields read them from. Called only from
        * finishWithResult(true).
        */
       private void saveFieldValues()
       {
    	   if (hasUserDefinedFields)
    	   {
    		   FieldConfig field;
    		   TableRow row;
    		   View vi;
    		   // Walks the rows in creation order and skips any row with no mapped config.
    		   for (int i = 0; i < userDefinedRows.size(); i++)
    		   {
    			   row = (TableRow) userDefinedRows.get(i);
    			   field = (FieldConfig) rowFieldMap.get(row);
    			   if (field != null)
    			   {
    				   // Column 1 is the editor added by populateFields. It is null for a row
    				   // whose type got no editor.
    				   vi = row.getChildAt(1);
    				   if (vi != null)
    				   {
    					   switch (field.getFieldType())
    					   {
    				   		   case FIELD_TEXT :
    				   		   case FIELD_INT :
    				   		   case FIELD_DOUBLE :
		    					   // The text is stored unparsed, so integer and decimal fields
		    					   // keep the string exactly as typed.
		    					   field.setDefaultValue(((EditText)vi).getText().toString());
    				   			   break;
    				   		   case FIELD_LIST :
		    					   // A spinner with an empty list has no selected item and saves "".
		    					   Object item = ((Spinner)vi).getSelectedItem();
		    					   field.setDefaultValue(item != null ? item.toString() : "");
    				   			   break;
    				   		   default :
		    					   field.setDefaultValue("");
    					   }
    				   }
    			   }
    		   }
    	   }
    	   else
    	   {
    		   // The fixed path writes all twenty editors back, hidden ones too. A hidden slot
    		   // therefore keeps the value that fillFieldValues put in its editor.
    		   for (int i = 0; i < 20; i++) {
    			   survey.setPhotoName(i, fieldEditors[i].getText().toString());
    		   }
    	   }
       }
       
       
       /**
        * Only a save result runs saveFieldValues; both paths close the activity through finish.
        */
       protected void finishWithResult(boolean save)
       {
    	   if (save)
    	   {
    		   saveFieldValues();
       		   // The result is set before finish so that the calling activity receives it.
       		   setResult(RESULT_OK);
    	   }
       	   else
       		   setResult(RESULT_CANCELED);
   		   finish();
       }
       
       @Override
       protected void onDestroy()
       {
       	// Released whether the screen finished or was destroyed to be recreated.
       	tone.release();
       	super.onDestroy();
       }
       
       
       @Override
       public void onBackPressed()
       {
       	// super.onBackPressed is never called, so the back key only opens the confirmation dialog
       	// and never closes the screen by itself.
       	tone.startTone(ToneGenerator.TONE_PROP_BEEP);
       	showConfirmDialog(getString(R.string.alert_cancel_fields), getString(R.string.yes), getString(R.string.no));
       }
       
       @Override
   	   protected void onCreate(Bundle savedInstanceState) {

       	// The layout must be set before any findViewById below. survey must be assigned before
       	// populateFields, because the plain path reads it.
       	super.onCreate(savedInstanceState);
           setContentView(R.layout.vgis_fields_new);
           survey = getVgisApplication().getFeatureStore();
           setTitle(getVgisApplication().getAppTitle());
           // Used for key beeps, at full volume.
           tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
           
           fixedFieldsTable = (TableLayout) findViewById(R.id.tl_fields);
           udFieldsTable = (TableLayout) findViewById(R.id.tl_udfields);
           // Clears the user-defined state. Only populateFields sets it, and only in its first
           // branch.
           hasUserDefinedFields = false;
           userDefinedRows = null;
           rowFieldMap = null;
                      
           fieldButtons = new Button[20];
           fieldButtons[0] = (Button) findViewById(R.id.btn_field1);
           fieldButtons[1] = (Button) findViewById(R.id.btn_field2);
           fieldButtons[2] = (Button) findViewById(R.id.btn_field3);
           fieldButtons[3] = (Button) findViewById(R.id.btn_field4);
           fieldButtons[4] = (Button) findViewById(R.id.btn_field5);
           fieldButtons[5] = (Button) findViewById(R.id.btn_field6);
           fieldButtons[6] = (Button) findViewById(R.id.btn_field7);
           fieldButtons[7] = (Button) findViewById(R.id.btn_field8);
           fieldButtons[8] = (Button) findViewById(R.id.btn_field9);
           fieldButtons[9] = (Button) findViewById(R.id.btn_field10);
           fieldButtons[10] = (Button) findViewById(R.id.btn_field11);
           fieldButtons[11] = (Button) findViewById(R.id.btn_field12);
           fieldButtons[12] = (Button) findViewById(R.id.btn_field13);
           fieldButtons[13] = (Button) findViewById(R.id.btn_field14);
           fieldButtons[14] = (Button) findViewById(R.id.btn_field15);
           fieldButtons[15] = (Button) findViewById(R.id.btn_field16);
           fieldButtons[16] = (Button) findViewById(R.id.btn_field17);
           fieldButtons[17] = (Button) findViewById(R.id.btn_field18);
           fieldButtons[18] = (Button) findViewById(R.id.btn_field19);
           fieldButtons[19] = (Button) findViewById(R.id.btn_field20);
           
           fieldEditors = new EditText[20];
           fieldEditors[0] = (EditText) findViewById(R.id.et_field1);
           fieldEditors[1] = (EditText) findViewById(R.id.et_field2);
           fieldEditors[2] = (EditText) findViewById(R.id.et_field3);
           fieldEditors[3] = (EditText) findViewById(R.id.et_field4);
           fieldEditors[4] = (EditText) findViewById(R.id.et_field5);
           fieldEditors[5] = (EditText) findViewById(R.id.et_field6);
           fieldEditors[6] = (EditText) findViewById(R.id.et_field7);
           fieldEditors[7] = (EditText) findViewById(R.id.et_field8);
           fieldEditors[8] = (EditText) findViewById(R.id.et_field9);
           fieldEditors[9] = (EditText) findViewById(R.id.et_field10);
           fieldEditors[10] = (EditText) findViewById(R.id.et_field11);
           fieldEditors[11] = (EditText) findViewById(R.id.et_field12);
           fieldEditors[12] = (EditText) findViewById(R.id.et_field13);
           fieldEditors[13] = (EditText) findViewById(R.id.et_field14);
           fieldEditors[14] = (EditText) findViewById(R.id.et_field15);
           fieldEditors[15] = (EditText) findViewById(R.id.et_field16);
           fieldEditors[16] = (EditText) findViewById(R.id.et_field17);
           fieldEditors[17] = (EditText) findViewById(R.id.et_field18);
           fieldEditors[18] = (EditText) findViewById(R.id.et_field19);
           fieldEditors[19] = (EditText) findViewById(R.id.et_field20);
           
           // The order matters: populateFields chooses the layout and fills the editors first, and
           // fillFieldValues then refills them for the fixed-table paths.
           populateFields();
           fillFieldValues();
       }
       
       
       @Override
       public boolean onOptionsItemSelected(MenuItem item) {
       	// Every menu selection beeps, even one with no handler. Returning true consumes all of
       	// them.
       	tone.startTone(ToneGenerator.TONE_PROP_BEEP);
       	switch (item.getItemId()) {
       		case R.id.omi_cancel_feature :
       					showConfirmDialog(getString(R.string.alert_cancel_fields), getString(R.string.yes), getString(R.string.no)); 
       					break;
       				
       		default :
       			break;
       	}
       	return true;
       }
       
       
       @Override
       public boolean onPrepareOptionsMenu(Menu menu) {
       	// The menu is cleared and inflated again each time it is prepared, so its items never pile
       	// up across openings.
       	menu.clear();
       	MenuInflater inflater = getMenuInflater();
   	    inflater.inflate(R.menu.vgis_fc_menu, menu);
       	menu.close();
       	return true;
       }
}
