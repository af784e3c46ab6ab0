package com.tormevik.villagegis;

/**
 * Used to represent feature: Point, MultiPoint, Line or Polygon.
 */
enum FeatureType { 
	/**
	 * Order matters if ordinals are stored or compared elsewhere.
	 */
	FEATURE_POINT, FEATURE_MULTI_POINT,  FEATURE_LINE, FEATURE_POLYGON
}
