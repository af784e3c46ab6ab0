/*
 * Enumerates six field kinds: text, integer, double, list, radio button and check box.
 */
package com.tormevik.villagegis;

enum FieldType {

    FIELD_TEXT,
    FIELD_INT,
    FIELD_DOUBLE,
    FIELD_LIST,
    FIELD_RADIO_BUTTON,
    FIELD_CHECK_BOX
}
