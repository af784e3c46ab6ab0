/*
 * Feeds an adapter view with image cells, taken either from a supplied list of bitmaps or from a
 * fixed set of nine drawable icons, depending on which constructor built it. getCount and getView
 * both branch on useBitmaps, so the number of cells and their images come from the same source.
 * Item lookups return null and every item id is 0.
 */
package com.tormevik.villagegis;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

public class FeatureImageAdapter extends BaseAdapter {

  private Context context;
  private ArrayList bitmaps;
  /**
   * Set only by the constructors. When it is true, bitmaps must be non-null because getCount and
   * getView read it directly.
   */
  private boolean useBitmaps;

  public Integer[] iconIds = { R.drawable.l1_road_network, R.drawable.l2_settlements,
                                 R.drawable.l3_households, R.drawable.l4_drainage_lines,
                                 R.drawable.l5_water_bodies, R.drawable.l6_structures,
                                 R.drawable.l7_wells, R.drawable.l8_farms,
                                 R.drawable.l9_commons };

  public FeatureImageAdapter(Context context) {
    this.context = context;
    this.useBitmaps = false;
  }

  public FeatureImageAdapter(Context context, ArrayList bitmaps) {
    this.context = context;
    this.bitmaps = bitmaps;
    this.useBitmaps = true;
  }

  @Override
  public int getCount() {
    // For example, three bitmaps give three cells, and without bitmaps the nine icons give nine
    // cells.
    return useBitmaps ? bitmaps.size() : iconIds.length;
  }

  @Override
  public Object getItem(int i) {
    return null;
  }

  @Override
  public long getItemId(int i) {
    return 0;
  }

  @Override
  public View getView(int i, View view, ViewGroup viewGroup) {
    // A view is inflated only once; a recycled view gets the image of its new position.
    if (view == null) {
      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      view = inflater.inflate(R.layout.featureimageicon, null);
    }
    ImageView imageView = (ImageView) view.findViewById(R.id.iv_imageicon);
    // Padding is reapplied on every call, so recycled views get it too.
    imageView.setPadding(4, 4, 4, 4);
    // Each list entry is cast to Bitmap, so the list must hold only bitmaps.
    if (useBitmaps)
      imageView.setImageBitmap((Bitmap) bitmaps.get(i));
    else
      imageView.setImageResource(iconIds[i]);
    return view;
  }
}
