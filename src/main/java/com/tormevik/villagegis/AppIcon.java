/*
 * Keys for app icons; the main screen fetches APP_ICON_COUNT.
 */
package com.tormevik.villagegis;

enum AppIcon {
	APP_ICON_COUNT, APP_ICON_NAME, APP_ICON_LOC, APP_ICON_PHOTO, APP_ICON_AUDIO, APP_ICON_SAVE, APP_ICON_FIELDS, APP_ICON_CANCEL
}
