/*
 * Holds one configured data field of a feature: its name, type, default value, optional list of
 * choices and optional bitmap. Only the default value can change after construction. VGISFeature
 * builds these from the XML fields configuration and writes each default value into its CSV row.
 */
package com.tormevik.villagegis;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class FieldConfig {
	private String fieldName;
	private FieldType fieldType;
	private String defaultValue;
	private ArrayList listValues;
	private Bitmap bitmap;
	
	public FieldConfig(String fieldName, FieldType fieldType, String defaultValue, ArrayList listValues, Bitmap bitmap) {
		super();
		this.fieldName = fieldName;
		this.fieldType = fieldType;
		this.defaultValue = defaultValue;
		this.listValues = listValues;
		this.bitmap = bitmap;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public FieldType getFieldType() {
		return fieldType;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public ArrayList getListValues() {
		return listValues;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}
}
