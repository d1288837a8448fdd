/*
 * Draws the map's alert markers, both single items and grouped clusters, as text bitmaps built by
 * three IconGenerator instances, and shows a dialog that lists a cluster's members. Each item is
 * either a CSA record (MapAlert) or a mark (AlertMarker). The clustering library calls the
 * overridden render hooks, which pick a background colour and text style from the item's flags or
 * type code and compose the label. Cluster icons summarise counts per category, nearer clusters
 * get a higher z-index, and raised or highlighted items are lifted further. The generators are
 * shared state that every icon build reconfigures, with each background cached by the last
 * drawable id applied.
 */
package com.obrivex.jbv1;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.google.maps.android.SphericalUtil;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.ui.IconGenerator;

public class WazeClusterRenderer extends DefaultClusterRenderer<MapMarkerItem> {
	/**
	 * Builds cluster bitmaps. Its text style is set on every createClusterIcon call, while its
	 * background changes only when the chosen drawable differs from lastClusterIconRes.
	 */
	private final IconGenerator clusterIconGenerator;
	private final IconGenerator csaIconGenerator;
	private final IconGenerator markIconGenerator;
	private V1Screen screen;
	Context context;
	/**
	 * Drawable ids last applied to each generator's background. 0 means none yet, so the first
	 * icon always sets one. They let the create methods skip reloading the drawable and style when
	 * consecutive icons use the same colour.
	 */
	int lastClusterIconRes = 0;
	int lastCsaIconRes = 0;
	int lastMarkIconRes = 0;
	/**
	 * Style resource ids filled by loadTextSizePrefs. The plain variants go on red and blue
	 * backgrounds, the Black variants on orange and green ones.
	 */
	int clusterTextStyle;
	int csaTextStyle;
	int csaTextStyleBlack;
	int markTextStyle;
	int markTextStyleBlack;
	int clusterTextStyleBlack;
	/**
	 * When false, refreshItemMarker shows the item's fixed drawable icon instead of building a
	 * text bitmap.
	 */
	boolean markMapText;
	boolean csaMapText;

	public WazeClusterRenderer(V1Screen screen, GoogleMap map,
			ClusterManager<MapMarkerItem> clusterManager) {
		super(screen.getApplicationContext(), map, clusterManager);
		this.context = screen.getApplicationContext();
		this.screen = screen;

		// Must run before the generators are built, since they read clusterTextStyle, csaTextStyle
		// and markTextStyle, which are 0 until this fills them.
		loadTextSizePrefs();

		this.clusterIconGenerator = new IconGenerator(
				context.getApplicationContext());
		// Cluster labels are drawn upright. The CSA and mark generators below get opposite
		// rotations, though refreshItemMarker resets both to a bubble rotation of -90 and a
		// content rotation of 90 before each item icon.
		this.clusterIconGenerator.setContentRotation(0);
		this.clusterIconGenerator.setRotation(0);
		// 16 dp of horizontal padding on each side, converted to pixels, with 1 px at the top and
		// 4 px at the bottom.
		clusterIconGenerator.setContentPadding(AlertFormat.dpToPx(16),1,AlertFormat.dpToPx(16),4);
		this.clusterIconGenerator.setTextAppearance(clusterTextStyle);

		this.csaIconGenerator = new IconGenerator(
				context.getApplicationContext());
		this.csaIconGenerator.setContentRotation(-90);
		this.csaIconGenerator.setRotation(90);
		this.csaIconGenerator.setContentPadding(AlertFormat.dpToPx(16), 1, AlertFormat.dpToPx(16), 4);
		this.csaIconGenerator.setTextAppearance(csaTextStyle);

		this.markIconGenerator = new IconGenerator(
				context.getApplicationContext());
		this.markIconGenerator.setContentRotation(90);
		this.markIconGenerator.setRotation(-90);
		this.markIconGenerator.setContentPadding(AlertFormat.dpToPx(16), 1, AlertFormat.dpToPx(16), 4);
		this.markIconGenerator.setTextAppearance(markTextStyle);
		// Two or more items form a cluster, the same threshold shouldRenderAsCluster uses.
		// Animation is off, so markers switch without transitions.
		setMinClusterSize(2);
		setAnimation(false);
	}

	/**
	 * Great-circle distance in meters between the app's current user position and pos.
	 */
	private double distanceFromUser(LatLng pos) {
		LatLng llUser = JBV1App.getLatLng();
		return SphericalUtil.computeDistanceBetween(llUser, pos);
	}

	/**
	 * Builds one item's text bitmap. The chosen colour decides both the background and the text
	 * style. The text is the title or display name, with optional elapsed-time and distance lines.
	 */
	private Bitmap createItemIcon(MapMarkerItem item) {
		int styleRes = markTextStyleBlack;
		int iconRes = R.drawable.cluster_item_green_bg;
		
		// CSA items start orange with the Black style. Police, severe or critical records switch
		// to the plain style and to red or blue.
		if (item.isCsa()) {
			// CSA
			String pu = "";
			if (JBV1App.isTranslucent()) {
				iconRes = R.drawable.cluster_item_orange_alpha_bg;
			} else {
				iconRes = R.drawable.cluster_item_orange_bg;
			}

			MapAlert hit = item.getRecord();
			
			if (hit.isPolice || hit.severe || hit.critical) {
				styleRes = csaTextStyle;
				// Red when the record is severe, critical, or has a confirmTime above zero. A
				// police record with confirmTime 0 that is neither severe nor critical stays blue.
				if (hit.confirmTime > 0 || hit.severe || hit.critical) {
					if (JBV1App.isTranslucent()) {
						iconRes = R.drawable.cluster_item_red_alpha_bg;
					} else {
						iconRes = R.drawable.cluster_item_red_bg;
					}
				} else {
					if (JBV1App.isTranslucent()) {
						iconRes = R.drawable.cluster_item_blue_alpha_bg;
					} else {
						iconRes = R.drawable.cluster_item_blue_bg;
					}
				}
			} else {
				styleRes = csaTextStyleBlack;
			}

			try {
				// Camera labels are the title plus an optional distance line, with no elapsed
				// time. For example, title X at 2500 m with distance on and metric units gives
				// "X\n2.5 km".
				if (hit.camera) {
					// cam
					if (JBV1App.csaMapDistanceEnabled) {
						pu = pu + "\n" + formatDistance(item.getPosition());
					}
					pu = hit.title + pu;
				} else {

					pu = hit.title + "\n" + formatElapsed(hit.getTime());
					// Confirmed records append a glyph and the typeCode, the same value
					// createClusterIcon sums per category.
					if (hit.confirmTime > 0) {
						pu = pu + " \uD83D\uDC4D" + hit.typeCode;
					}
					if (JBV1App.csaMapDistanceEnabled) {
						pu = pu + "\n" + formatDistance(item.getPosition());
					}
				}
			} catch (Exception ex) {
				// Any failure while building the label, such as a null record or title, falls back
				// to the fixed text "CSA", so an icon is still produced.
				Log.e("ClusterRenderer", "error",ex);
				pu = "CSA";
			}
			// Each CSA background maps to exactly one style: orange to the Black style, red and
			// blue to the plain one. Reapplying the style only when the background id changes
			// therefore keeps the two matched.
			if ( iconRes != lastCsaIconRes) {
				this.csaIconGenerator.setBackground(ContextCompat.getDrawable(context,iconRes));
				this.csaIconGenerator.setTextAppearance(styleRes);
				lastCsaIconRes = iconRes;
			}
			return this.csaIconGenerator.makeIcon(pu);

		} else {
			String pu = "";
			AlertMarker sr = item.getAircraft();
			// Type codes 2, 3, 5, 22, 23, 24 and 40 are drawn red with the plain style, 6 is drawn
			// orange, and every other code green with the Black style.
			switch (sr.typeCode){
			case 2:
			case 3:
			case 5:
			case 22:
			case 23:
			case 24:
			case 40:
			{
				styleRes = markTextStyle;
				if (JBV1App.isTranslucent()) {
					iconRes = R.drawable.cluster_item_red_alpha_bg;
				} else {
					iconRes = R.drawable.cluster_item_red_bg;
				}
			
			}
				break;
			case 6:
				styleRes = markTextStyleBlack;
				if (JBV1App.isTranslucent()) {
					iconRes = R.drawable.cluster_item_orange_alpha_bg;
				} else {
					iconRes = R.drawable.cluster_item_orange_bg;
				}

				break;
			default:
				styleRes = markTextStyleBlack;
				if (JBV1App.isTranslucent()) {
					iconRes = R.drawable.cluster_item_green_alpha_bg;
				} else {
					iconRes = R.drawable.cluster_item_green_bg;
				}

			}
			
			try {
				// String.valueOf turns a null display name into "null" rather than throwing. Other
				// failures fall back to "Mark".
				pu = String.valueOf(sr.getDisplayName());
				if (JBV1App.markMapDistanceEnabled) {
					pu = pu + "\n" + formatDistance(item.getPosition());
				}
			} catch (Exception ex) {
				Log.e("ClusterRenderer", "error",ex);
				pu = "Mark";
			}
			
			// Same caching as for CSA: red pairs with markTextStyle, while orange and green both
			// pair with markTextStyleBlack.
			if ( iconRes != lastMarkIconRes) {
				this.markIconGenerator.setBackground(ContextCompat.getDrawable(context,iconRes));
				this.markIconGenerator.setTextAppearance(styleRes);
				lastMarkIconRes = iconRes;
			}
			return this.markIconGenerator.makeIcon(pu);
		}
		
	}

	/**
	 * One pass over the items counts them per category and keeps each category's earliest
	 * timestamp and summed typeCode. The background is then chosen by priority, and one text line
	 * is appended per non-empty category in a fixed order.
	 */
	private Bitmap createClusterIcon(Cluster<MapMarkerItem> cluster) {

		String clusterText = "";
		
		// Distinct mark display names and distinct hazard titles. Only the key count is used, to
		// replace the generic word when all marks or all hazards share one name.
		Map<String, Integer> sigs = new HashMap<String, Integer>();
		Map<String, Integer> sigsH = new HashMap<String, Integer>();
		Iterator<MapMarkerItem> it = cluster.getItems().iterator();
		int pc = 0;
		int kc = 0;
		int lc = 0;
		int mc = 0;
		int xc = 0;
		int sc = 0;
		int kuc = 0;
		int warnc = 0;
		int hbc = 0;
		int cc = 0;
		int pcThumbs = 0;
		int hbcThumbs = 0;
		int jcThumbs = 0;
		int acThumbs = 0;
		// -1 means no timestamp has been seen yet. The first item in a category always replaces it
		// and later ones only if smaller, so each ends as the category's minimum time.
		long hbcTime = -1;
		long pcTime = -1;
		long jcTime = -1;
		long acTime = -1;
		long ccTime = -1;
		int tbc = 0;
		long tbcTime = -1;

		int jc = 0;
		int ac = 0;
		MapMarkerItem item;
		while (it.hasNext()) {
			item = it.next();
			// Kind 0 is a CSA record. Each record lands in the first matching category, in the
			// order police, hazard, jam, accident, camera, tailback. A record matching none, or a
			// null record, is not counted.
			if (item.getKind() == 0) {
				// CSA
				MapAlert hit = item.getRecord();
				if (hit != null) {
					if (hit.isPolice) {
						pc++;
						pcThumbs = pcThumbs + hit.typeCode;
						if (hit.getTime() < pcTime || pcTime == -1) {
							pcTime = hit.getTime();
						}
					} else if (hit.hazard) {
						sigsH.put(hit.title, 0);
						hbc++;
						hbcThumbs = hbcThumbs + hit.typeCode;
						if (hit.getTime() < hbcTime || hbcTime == -1) {
							hbcTime = hit.getTime();
						}
					} else if (hit.jam) {
						jc++;
						jcThumbs = jcThumbs + hit.typeCode;
						if (hit.getTime() < jcTime || jcTime == -1) {
							jcTime = hit.getTime();
						}
					} else if (hit.isAccident) {
						ac++;
						acThumbs = acThumbs + hit.typeCode;
						if (hit.getTime() < acTime || acTime == -1) {
							acTime = hit.getTime();
						}
					} else if (hit.camera) {
						cc++;
						if (hit.getTime() < ccTime || ccTime == -1) {
							ccTime = hit.getTime();
						}
					} else if (hit.tailback) {
						tbc++;
						if (hit.getTime() < tbcTime || tbcTime == -1) {
							tbcTime = hit.getTime();
						}
					}

				}
			} else {

				// Every mark adds to mc. Known type codes also add to one subcount, while unknown
				// codes count only in mc.
				AlertMarker sr = item.getAircraft();
				mc++;
				sigs.put(sr.getDisplayName(), 0);
				switch (sr.typeCode) {
				case 2:
				case 22:
					lc++;
					break;
				case 3:
				case 23:
					kc++;
					break;
				case 5:
					xc++;
					break;
				case 6:
					kuc++;
					break;
				case 24:
				    sc++;
					break;
				case 40:
				    warnc++;
					break;
				default:
					break;

				}
			}
		}
		
		String clusterText1 = "";
		int resId = R.drawable.cluster_green_bg;
		// Red if any police thumbs sum is nonzero, or there is any camera, or any mark of type 3,
		// 23, 24, 5 or 40. Otherwise blue if there is any police record. Otherwise orange for
		// hazards, jams, accidents, tailbacks or mark types 2, 22 or 6, else green. For example,
		// one police record with typeCode 0 plus one jam gives blue.
		if (pcThumbs + kc + sc + xc + warnc + cc > 0) {
			if (JBV1App.isTranslucent()) {
				resId = R.drawable.cluster_red_alpha_bg;
			} else {
			    resId = R.drawable.cluster_red_bg;
			}
			clusterIconGenerator.setTextAppearance(clusterTextStyle);
		} else
		if (pc > 0) {
			if (JBV1App.isTranslucent()) {
				resId = R.drawable.cluster_blue_alpha_bg;
			} else {
				resId = R.drawable.cluster_blue_bg;
			}
			clusterIconGenerator.setTextAppearance(clusterTextStyle);
		} else if (hbc + jc + ac + kuc + tbc + lc > 0) {
			if (JBV1App.isTranslucent()) {
				resId = R.drawable.cluster_orange_alpha_bg;
			} else {
				resId = R.drawable.cluster_orange_bg;
			}
			clusterIconGenerator.setTextAppearance(clusterTextStyleBlack);
		} else {
			if (JBV1App.isTranslucent()) {
				resId = R.drawable.cluster_green_alpha_bg;
			} else {
				resId = R.drawable.cluster_green_bg;
			}
			clusterIconGenerator.setTextAppearance(clusterTextStyleBlack);
		}
		// Each line starts with a newline. A category uses its short label and short elapsed
		// format when another category is present. Otherwise it uses the full label with the
		// elapsed time on its own line. For example, 2 police and 1 jam read "2 POL t\n1 Jam t",
		// with t the short elapsed text and the thumbs suffix added only when a sum is above zero.
		if (pc > 0) {
			if (ac + hbc + jc + mc + cc + tbc > 0) {
				clusterText1 = "";
				clusterText1 = clusterText1 + "\n" + pc + " POL "
						+ formatElapsedShort(pcTime)
						+ ((pcThumbs > 0) ? " \uD83D\uDC4D" + pcThumbs : "");
			} else {
				clusterText1 = "";
				clusterText1 = clusterText1 + "\n" + pc + " POLICE "
						+ "\n" + formatElapsed(pcTime)
						+ ((pcThumbs > 0) ? " \uD83D\uDC4D" + pcThumbs : "");
			}
		}
		if (ac > 0) {
			// clusterText holds the text built so far, and clusterText1 receives it plus the new
			// line. The same pattern repeats for each category below.
			clusterText = clusterText1;
			if (pc + hbc + jc + mc + cc + tbc > 0) {
				clusterText1 = "";
				clusterText1 = clusterText1 + clusterText + "\n" + ac
						+ " Acc " + formatElapsedShort(acTime)
						+ ((acThumbs > 0) ? " \uD83D\uDC4D" + acThumbs : "");
			} else {
				clusterText1 = "";
				clusterText1 = clusterText1 + clusterText + "\n" + ac
						+ " Accident " + "\n" + formatElapsed(acTime)
						+ ((acThumbs > 0) ? " \uD83D\uDC4D" + acThumbs : "");
			}
		}
		if (jc > 0) {
			clusterText = clusterText1;
			if (pc + ac + hbc + mc + cc + tbc > 0) {
				clusterText1 = "";
				clusterText1 = clusterText1 + clusterText + "\n" + jc + " Jam "
						+ formatElapsedShort(jcTime)
						+ ((jcThumbs > 0) ? " \uD83D\uDC4D" + jcThumbs : "");
			} else {
				clusterText1 = "";
				clusterText1 = clusterText1 + clusterText + "\n" + jc + " Jam "
						+ "\n" + formatElapsed(jcTime)
						+ ((jcThumbs > 0) ? " \uD83D\uDC4D" + jcThumbs : "");
			}
		}
		if (hbc > 0) {
			clusterText = clusterText1;
			if (pc + ac + jc + mc + cc + tbc > 0) {
				clusterText1 = "";
				clusterText1 = clusterText1 + clusterText + "\n" + hbc
						+ " Haz " + formatElapsedShort(hbcTime)
						+ ((hbcThumbs > 0) ? " \uD83D\uDC4D" + hbcThumbs : "");
			} else {
				// When hazards are the only category, a single distinct title replaces the word
				// Hazard. For example, 3 hazards all titled T read "3 T " followed by the elapsed
				// line.
				String z = "Hazard ";
				try {
					if (sigsH.keySet().size() == 1) {
						Map.Entry<String, Integer> entry = sigsH
								.entrySet().iterator().next();
						z = "" + entry.getKey() + " ";
					} else {
						z = "Hazard ";
					}
				} catch (Exception ex) {

				}
				clusterText1 = "";
				clusterText1 = clusterText1 + clusterText + "\n" + hbc + " "
						+ z + "\n" + formatElapsed(hbcTime)
						+ ((hbcThumbs > 0) ? " \uD83D\uDC4D" + hbcThumbs : "");
			}

		}

		// Marks show only a count and no time. When marks are the only category and all share one
		// display name, that name replaces "Mark ".
		if (mc > 0) {
			clusterText = clusterText1;
			if (pc + ac + jc + hbc + cc + tbc > 0) {
				clusterText1 = clusterText + "\n" + mc + " Mrk ";
			} else {
				String z = "Mark ";
				try {
					if (sigs.keySet().size() == 1) {
						Map.Entry<String, Integer> entry = sigs
								.entrySet().iterator().next();
						z = "" + entry.getKey();
					} else {
						z = "Mark ";
					}
				} catch (Exception ex) {

				}
				clusterText1 = clusterText + "\n" + mc + " " + z;
			}
		}
		if (cc > 0) {
			clusterText = clusterText1;
			if (pc + ac + jc + hbc + mc + tbc > 0) {
				clusterText1 = clusterText + "\n" + cc + " Cam ";
			} else {
				clusterText1 = clusterText + "\n" + cc + " SpeedCam ";
			}
		}
		if (tbc > 0) {
			clusterText = clusterText1;
			if (pc + ac + jc + hbc + mc + cc > 0) {
				clusterText1 = clusterText + "\n" + tbc + " EoT ";
			} else {
				clusterText1 = clusterText + "\n" + tbc + " Tailback ";
			}
		}
		clusterText = clusterText1;
		if ( resId != lastClusterIconRes) {
			this.clusterIconGenerator.setBackground(ContextCompat.getDrawable(context,resId));
			lastClusterIconRes = resId;
		}

		// substring(1) drops the leading newline of the first line, so it needs at least one line
		// to have been appended. A cluster whose items match no category leaves an empty string,
		// and substring(1) then throws. onBeforeClusterRendered and onClusterUpdated catch that
		// and hand the marker to the base renderer.
		return this.clusterIconGenerator.makeIcon(clusterText.substring(1));
	}

	// format as miles or kilometers as per user settings
	private String formatDistance(LatLng pos) {
		// Miles use 0.000621371 per meter, so 1609 m gives "1.0 mi"; otherwise 2500 m gives "2.5
		// km". Locale.US keeps a period as the decimal separator.
		LatLng llUser = JBV1App.getLatLng();
		double distMeters = SphericalUtil.computeDistanceBetween(llUser, pos);
		if (JBV1App.isUseEnglish()) {
			return String.format(Locale.US, "%.1f mi", 0.000621371 * distMeters);
		}
		return String.format(Locale.US, "%.1f km", 0.001 * distMeters);
	}

	/**
	 * Both wrap AlertFormat.formatElapsed and differ only in the second argument: 3 for the
	 * compact multi-category lines, 0 for the full ones.
	 */
	private String formatElapsedShort(long timeStamp) {
		return AlertFormat.formatElapsed(timeStamp, 3);
	}

	private String formatElapsed(long timeStamp) {
		return AlertFormat.formatElapsed(timeStamp, 0);
	}

	/**
	 * True if any item, CSA or mark, has a nonzero highlight. Any exception while reading the
	 * items, such as a null record, also yields true, so the cluster is then drawn fully opaque.
	 */
	private boolean hasFlaggedItem(Cluster<MapMarkerItem> cluster) {
		try {
			MapMarkerItem item;
			Iterator<MapMarkerItem> it = cluster.getItems().iterator();
			while (it.hasNext()) {
				item = it.next();
				if (item.getKind() == 0) {
					if (item.getRecord().highlight != 0) {
						return true;
					}
				} else {
					if (item.getAircraft().highlight != 0) {
						return true;
					}
				}
			}
			return false;
		} catch (Exception x) {
			return true;
		}
	}

	/**
	 * Sets a row's thumbs views from the record. The count text shows typeCode. When
	 * screen.canVote returns false, the up image gets a fixed colour filter, the down image is
	 * hidden and both click listeners are removed. It runs once when a row is built and again on
	 * each location fix. Null views are skipped, and errors are only logged.
	 */
	private void bindThumbButtons(final MapAlert hit, ImageView up,
			ImageView dn, TextView tv) {
		try {
			boolean canThumbs = screen.canVote(hit, false);
			if (tv != null) {
				tv.setText(hit.typeCode + "");
			}
			if (up != null && dn != null) {
				if (!canThumbs) {
					up.setColorFilter(0xffc0c0c0);
					dn.setVisibility(View.INVISIBLE);
					up.setOnClickListener(null);
					dn.setOnClickListener(null);
				} else {
					up.clearColorFilter();
					dn.setVisibility(View.VISIBLE);
					up.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							screen.voteUp(hit);
						}
					});
					dn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							screen.voteDown(hit);
						}
					});
				}
			}
		} catch (Exception ex) {
			Log.e("ClusterRenderer", ex.getMessage());
		}
	}

	/**
	 * Fits the camera to all item positions, sets screen.mapHoldUntil to 15000 past
	 * AlertFormat.now(), marks the map as moved and shows the map controls when enabled. If
	 * building or fitting the bounds fails, it centres on the cluster one whole zoom level closer,
	 * so zoom 14.6 becomes floor(15.6) = 15.
	 */
	private void zoomToCluster(Cluster<MapMarkerItem> cluster) {
		try {
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			Iterator<MapMarkerItem> it = cluster.getItems().iterator();
			int k = 0;
			while (it.hasNext()) {
				MapMarkerItem item = it.next();
				builder.include(item.getPosition());
				k++;
			}
			// LatLngBounds.Builder.build throws when no point was included, so the count guards an
			// empty cluster.
			if (k> 0) {
				try {
					LatLngBounds bounds = builder.build();
					screen.mapHoldUntil = AlertFormat.now()+15000;
					CameraUtil.fitBounds(context, screen.googleMap, bounds);
					screen.setMapMoved(true);

					if (screen.mapControlsEnabled) {
						RelativeLayout controls = screen.mapControlsLayout;
						if (controls != null)
							controls.setVisibility(View.VISIBLE);
					}
				} catch (Exception eee) {
					screen.googleMap
							.moveCamera(CameraUpdateFactory.newLatLngZoom(
									cluster.getPosition(),
									(float) Math.floor(screen.googleMap.getCameraPosition().zoom + 1)));
				}
			}
		} catch (Exception t) {

		}
	}
	
	
	@Override
	protected void onBeforeClusterRendered(Cluster<MapMarkerItem> cluster,
			MarkerOptions markerOptions) {
		 // The distance is in meters, as returned by distanceFromUser.
		 float distMi = (float) distanceFromUser(markerOptions.getPosition());

		 float zIndexBase = 1000000;
		 
		 try {
			 
			 // Nearer clusters get a higher z-index and draw on top. A cluster 250 m away gets
			 // 1,000,000 − 250 = 999,750, far above the 300–500 used for text item markers.
			 float zIndex = zIndexBase - distMi;
			 
			 Bitmap icon = createClusterIcon(cluster); 
			 
			 try {
				 boolean anyRaised = false;
				 boolean anyHighlighted = false;
				 MapMarkerItem item; 
				 Iterator<MapMarkerItem> it = cluster.getItems().iterator();
	              
				 while (it.hasNext()) {
					 item = it.next();
					 if (item.isHighlighted()) {
						 anyHighlighted = true;
					 }
					 if (item.isRaised()) {
						 anyRaised = true;
					 }
					 if (anyRaised && anyHighlighted)
						 break;
				 }
				 // A raised item adds 1000, or a full 1,000,000 when any item is also highlighted.
				 // That keeps the cluster above every unraised cluster as long as it is within
				 // 1,000 km of the user. The loop stops early once both flags are known.
				 if (anyRaised) { 
					 zIndex = zIndex + (anyHighlighted ? zIndexBase : 1000);
				 }
				
				 // Highlighted clusters are fully opaque; all others use the shared
				 // JBV1App.mapAlpha.
				 markerOptions.alpha(anyHighlighted ? 1f : JBV1App.mapAlpha);
				 // A horizontal anchor of 1.0 puts the icon's right edge on the position, while
				 // the vertical anchor keeps whatever the options already hold.
				 markerOptions.anchor(1.0f,markerOptions.getAnchorV());
				 markerOptions.zIndex(zIndex);
			 } catch (Exception e) {
				 Log.e("ClusterRenderer", "onBeforeClusterRendered 1",e);
			 }
		     // Set outside the inner try, so a failure in the z-index or alpha step still leaves
		     // the generated icon in place.
		     markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon));
		 } catch (Exception e) {
			 Log.e("ClusterRenderer", "onBeforeClusterRendered 2",e);
			 try {
				 // Reached when the icon itself could not be built; the base class then draws its
				 // default cluster icon.
				 super.onBeforeClusterRendered(cluster, markerOptions);
			 } catch (Exception e2) {
				 Log.e("ClusterRenderer", "onBeforeClusterRendered 3",e2);
			 }
		 }
		 
	}

	/**
	 * Left empty: item markers start with default options and get their real icon, anchor and
	 * z-index from refreshItemMarker in onClusterItemRendered.
	 */
	@Override
	protected void onBeforeClusterItemRendered(MapMarkerItem item,
			MarkerOptions markerOptions) {
		
	}

	@Override
	protected void onClusterRendered(final Cluster<MapMarkerItem> cluster,
			final Marker marker) {
		try {
			// Cluster markers carry the cluster as their tag. Item markers are tagged with their
			// record or mark instead, in onClusterItemRendered.
			marker.setTag(cluster);
		} catch (Exception e) {
			Log.e("ClusterRenderer", "onClusterRendered",e);
		}
	}
	
	@Override
	protected void onClusterItemUpdated(MapMarkerItem item,
			Marker marker) {
	}
	
	
	@Override
	protected void onClusterUpdated(Cluster<MapMarkerItem> cluster, Marker marker) {
		try {
			// Rebuilds only the summary icon for a marker whose cluster contents changed. Alpha
			// and z-index set earlier are left as they are.
			marker.setIcon(BitmapDescriptorFactory.fromBitmap(createClusterIcon(cluster)));
		} catch (Exception e) {
			Log.e("ClusterRenderer", "onClusterUpdate 1",e);
			try {
				super.onClusterUpdated(cluster, marker);
			} catch (Exception e2) {
				Log.e("ClusterRenderer", "onClusterUpdate 2", e2);
			}
		}
	}

	@Override
	protected boolean shouldRenderAsCluster(Cluster<MapMarkerItem> cluster) {
		// Two or more items render as a cluster, matching setMinClusterSize(2).
		return cluster.getSize() > 1;
	}

	/**
	 * Fills the supplied dialog with one row per visible cluster item, nearest first. Direction
	 * arrows, distances and thumbs buttons stay current through a location listener that is
	 * registered after show and removed on dismiss. A null dialog does nothing.
	 */
	public void showClusterDialog(final Dialog dialog,
			final Cluster<MapMarkerItem> cluster) {
		if (dialog != null) {

			try {

				// These maps let the fix listener find each row's views by item. They are filled
				// while rows are built, and only CSA items enter the three thumbs maps.
				final java.util.HashMap<MapMarkerItem, ImageView> mapArrows = new java.util.HashMap<MapMarkerItem, ImageView>();
				final java.util.HashMap<MapMarkerItem, TextView> mapDistances = new java.util.HashMap<MapMarkerItem, TextView>();

				final java.util.HashMap<MapMarkerItem, ImageView> mapTupArrows = new java.util.HashMap<MapMarkerItem, ImageView>();
				final java.util.HashMap<MapMarkerItem, ImageView> mapTdnArrows = new java.util.HashMap<MapMarkerItem, ImageView>();
				final java.util.HashMap<MapMarkerItem, TextView> mapTvArrows = new java.util.HashMap<MapMarkerItem, TextView>();

				// On each fix, every arrow rotates by the item's bearing minus screen.heading; for
				// example, bearing 90 with heading 30 turns it 60 degrees. Distance texts and
				// thumbs buttons are refreshed as well.
				final LocationTracker.FixListener lc = new LocationTracker.FixListener() {

					@Override
					public void onFix(LocationTracker src, Location loc, int gpsStatus, boolean gpsActive) {

						MapMarkerItem item;
						for (java.util.Map.Entry<MapMarkerItem, ImageView> entryArrow : mapArrows
								.entrySet()) {
							item = entryArrow.getKey();
							entryArrow.getValue().setRotation(
									item.getBearing() - screen.heading);
						}
						for (java.util.Map.Entry<MapMarkerItem, TextView> entryDistance : mapDistances
								.entrySet()) {
							item = entryDistance.getKey();
							entryDistance.getValue().setText(formatDistance(item.getPosition()));
						}
						// thumbs
						for (java.util.Map.Entry<MapMarkerItem, ImageView> entryTupArrow : mapTupArrows
								.entrySet()) {
							// thumbs up
							item = entryTupArrow.getKey();
							ImageView iup = entryTupArrow.getValue();
							// thumbs down
							ImageView idn = mapTdnArrows.get(item);
							TextView itv = mapTvArrows.get(item);
							bindThumbButtons(item.getRecord(), iup, idn, itv);
						}

					}

				};
				// Set before the listener is added, so dismissal by any route, including the Zoom
				// and Close buttons, unregisters it.
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						LocationTracker.removeListener(lc);
					}

				});
				DialogUtil.prepare(dialog);
				// Must precede setContentView; Android rejects window features requested after
				// content is set.
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.cluster_dialog);
				TableLayout tbl = (TableLayout) dialog
						.findViewById(R.id.tlCluster);
				Button btn = (Button) dialog.findViewById(R.id.btZoom);

				// zoomToCluster swallows its own errors, so the dismiss that follows still runs.
				btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						try {
							zoomToCluster(cluster);
							dialog.dismiss();
						} catch (Exception ex) {
						}
					}
				});

				btn = (Button) dialog.findViewById(R.id.btClose);

				btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						try {
							dialog.dismiss();
						} catch (Exception ex) {
						}
					}
				});

				try {
					// A sorted copy with the closest items first, ordered by distance from the user.
					List<MapMarkerItem> sortedItems = new ArrayList<MapMarkerItem>(cluster.getItems());
					// The user position is read once, so every comparison uses the same point and
					// the comparator stays consistent even if the location updates during the
					// sort.
					final LatLng llSortUser = JBV1App.getLatLng();
					Collections.sort(sortedItems, new Comparator<MapMarkerItem>() {
					    @Override
					    public int compare(MapMarkerItem i1, MapMarkerItem i2) {
					        return Double.compare(SphericalUtil.computeDistanceBetween(llSortUser, i1.getPosition()),
					                SphericalUtil.computeDistanceBetween(llSortUser, i2.getPosition()));
					    }
					});
					
					Iterator<MapMarkerItem> it = sortedItems.iterator();
					while (it.hasNext()) {
						
						final MapMarkerItem item = it.next();
						// Hidden items get no row and never enter the listener maps.
						if ( item.isHidden()) {
							continue;
						}
						
						try {
							// Rows are inflated with attachToRoot false so they can be configured
							// before tbl.addView. A failure in any one row is logged and only that
							// row is skipped.
							TableRow row;

							// dynamically create the table row views
							row = (TableRow) screen.getLayoutInflater().inflate(
									R.layout.cluster_dialog_item_row, tbl, false);

							TextView tvName = (TextView) row
									.findViewById(R.id.tvName);
							ImageView ivArrow = (ImageView) row
									.findViewById(R.id.ivDirection);
							TextView tvDistance = (TextView) row
									.findViewById(R.id.tvDist);
							RelativeLayout rlThumbs = (RelativeLayout) row
									.findViewById(R.id.rlThumbs);

							mapArrows.put(item, ivArrow);
							mapDistances.put(item, tvDistance);

							if (item.isCsa()) {
								final MapAlert hit = item.getRecord();

								// CSA
								screen.canVote(hit, false);
								ImageView imgThumbsUp = (ImageView) row
										.findViewById(R.id.ivThumbsUp);
								TextView tvThumbsUp = (TextView) row
										.findViewById(R.id.tvThumbsUp);
								ImageView imgThumbsDown = (ImageView) row
										.findViewById(R.id.ivThumbsDown);

								mapTupArrows.put(item, imgThumbsUp);
								mapTvArrows.put(item, tvThumbsUp);
								mapTdnArrows.put(item, imgThumbsDown);
								bindThumbButtons(hit, imgThumbsUp,
										imgThumbsDown, tvThumbsUp);
							} else {
								// INVISIBLE rather than GONE keeps the thumbs area's space in the
								// row layout.
								rlThumbs.setVisibility(View.INVISIBLE);
							}

							tvName.setText(item.getTitle());
							ivArrow.setRotation(item.getBearing() - screen.heading);
							
							tvDistance.setText(formatDistance(item.getPosition()));
							// CSA rows go to ListenerUtil.csaClickListener. Mark rows go to
							// markClickListener with a label: the screen's labelType4, labelType7
							// or labelType8 for type codes 4, 7 and 8, otherwise the display name.
							row.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {

									try {
										if (item.isCsa()) {
											ListenerUtil.csaClickListener(item.getRecord(),
													screen).onClick(null);
										} else {
											AlertMarker sr = item.getAircraft();
											String z;
											if (sr.typeCode == 4) {
												z = screen.labelType4;
											} else
												if (sr.typeCode == 7) {
													z = screen.labelType7;
												} else
													if (sr.typeCode == 8) {
														z = screen.labelType8;
													} else {
														z = sr.getDisplayName();
													}

											ListenerUtil.markClickListener(item.getAircraft(),
													z,
													screen).onClick(null);
										}
									} catch (Exception e) {
										Log.e("ClusterRenderer","error",e);
									}
								}
							});
							tbl.addView(row);
						} catch (Exception ex) {
							Log.e("ClusterRenderer","error inflating or adding cluster row",ex);
						}

					}
					try {
						dialog.show();
					} catch (Exception ex) {
						Log.e("ClusterRenderer","error showing dialog",ex);
					}
					// Start listening for events.
					LocationTracker.addListener(lc);
				} catch (Exception ex) {
					Log.e("clusterDialog", ex.getMessage());
				}
			} catch (Exception ex) {
				Log.e("clusterDialog", ex.getMessage());
			}

		}
	}

	@Override
	protected void onClusterItemRendered(MapMarkerItem item, final Marker marker) {
		try {
			// The item keeps its marker and the marker's tag holds the MapAlert or AlertMarker
			// before refreshItemMarker draws the icon. An item that is neither CSA nor mark gets
			// no tag.
			item.setMarker(marker);
			if (item.isCsa()) {
				marker.setTag(item.getRecord());
			} else
				if (item.isMark()) {
					marker.setTag(item.getAircraft());
				}
			refreshItemMarker(item);
		} catch (Exception e) {
			Log.e("ClusterRenderer", "onClusterItemRendered",e);
		}
	}
	
	/**
	 * Flagged clusters become fully opaque with their z-index untouched. Others get mapAlpha and
	 * z-index 0, which puts them below every item marker, since those use at least 1.0. The icon
	 * is then rebuilt.
	 */
	public void updateClusterMarker(Cluster<MapMarkerItem> cluster, Marker marker ) {
		try {
			if (hasFlaggedItem(cluster)) {
				marker.setAlpha(1.0f);

			} else {
				marker.setAlpha(JBV1App.mapAlpha);
				marker.setZIndex(0);
			}
			marker.setIcon(BitmapDescriptorFactory.fromBitmap(createClusterIcon(cluster)));
		} catch (Exception ex) {
			Log.e("ClusterRenderer", "updateClusterMarker", ex);
		}
	}
	
	/**
	 * Redraws one item's marker from its current flags and the map-text preferences, then stamps
	 * the item's last-seen time. With no marker found, the item's marker link is cleared. An
	 * invisible marker is left alone, without a last-seen update.
	 */
	public void refreshItemMarker(MapMarkerItem item) {
		Marker m = getMarker(item);
		if (m == null) {
			item.setMarker(null);
			return;
		}
		if (!m.isVisible()) {
			// avoid creating a bitmap unless necessary
			return;
		}
		// Plain icons anchor at (1,1), the bottom-right corner. CSA z-index is 2.0 or 1.5 when
		// raised, depending on emphasis, and 1.25 or 1.0 when not raised.
		if (item.isCsa() && !csaMapText) {
			// simple icon, no text for CSA map items
			if (item.isRaised()) {
				m.setAnchor(1,1);
				m.setZIndex(item.isEmphasized() ? 2.0f : 1.5f);
			} else {
				m.setZIndex(item.isEmphasized() ? 1.25f : 1.0f);
				m.setAnchor(1, 1);
			}
			m.setIcon(BitmapDescriptorFactory.fromResource(item.getRecord().getIconRes()));
			
		} else if (item.isMark() && !markMapText) {
				// simple icon, no text for mark map items
				if (item.isRaised()) {
					// Mark plain icons sit at 1.4 when raised and 1.3 otherwise, between unraised
					// and raised CSA icons.
					m.setZIndex(1.4f);
					m.setAnchor(1, 1);
				} else {
					m.setZIndex(1.3f);
					m.setAnchor(1, 1);
				}
				m.setIcon(BitmapDescriptorFactory.fromResource(item.getAircraft().getIconRes()));
		} else {
			// Add text, have to create bitmap
			if (!item.isHighlighted()) {
				float alpha = JBV1App.mapAlpha;
			}
			// Text markers use 300, 400 when raised, and 500 when raised and emphasized, well
			// above the plain icons' 1.0–2.0.
			float zIndex = item.isRaised() ? (item.isEmphasized() ? 500 : 400) : 300;
			// The generator for this item's kind is set to bubble rotation -90 and content
			// rotation 90 before each build, overriding the constructor's values.
			if (item.isCsa()) {
				csaIconGenerator.setRotation(-90);
				csaIconGenerator.setContentRotation(90);
			} else {
				markIconGenerator.setRotation(-90);
				markIconGenerator.setContentRotation(90);
			}
			m.setZIndex(zIndex);
			// Right edge on the position, vertically centred.
			m.setAnchor(1.0f, 0.5f);
			
			try {
				m.setIcon(BitmapDescriptorFactory.fromBitmap(createItemIcon(item)));
				// A failure building the bitmap keeps the old icon and clears the item's marker
				// link, but last-seen is still stamped below.
				item.setMarker(m);
				
			} catch (Exception ex) {
				Log.e("ClusterRenderer", ex.getMessage());
				item.setMarker(null);
			}
			
		}
		
		
		item.setLastSeen(AlertFormat.now());
	}
	
	/**
	 * Reads the two map-text switches, both defaulting to true, and three size preferences stored
	 * as strings. Each string is parsed into the style field and then replaced by a style id: 0
	 * smaller, 2 medium, 3 large, 4 larger, and 1 or any other number small, each with a matching
	 * Black variant. A stored value that is not an integer makes parseInt throw, and nothing here
	 * catches it.
	 */
	public void loadTextSizePrefs() {
		SharedPreferences prefs = JBV1App.defaultPrefs;
		this.csaMapText = prefs.getBoolean("csaMapText", true);
		this.markMapText = prefs.getBoolean("markMapText", true);
		
		// For example, "3" yields AlertTextLargeMono and AlertTextLargeMonoBlack, while "7" falls
		// to the small default. On a later call, the cluster generator picks up the new style on
		// its next icon, but the CSA and mark generators only when their background next changes.
		this.clusterTextStyle = Integer.parseInt(prefs.getString("clusterMarkerTextSize", "1"));
		switch ( clusterTextStyle ) {
		case 0:
			this.clusterTextStyle = R.style.AlertTextSmallerMono;
			clusterTextStyleBlack = R.style.AlertTextSmallerMonoBlack;
			break;
		case 2:
			this.clusterTextStyle = R.style.AlertTextMediumMono;
			clusterTextStyleBlack = R.style.AlertTextMediumMonoBlack;
			break;
		case 3:
			this.clusterTextStyle = R.style.AlertTextLargeMono;
			clusterTextStyleBlack = R.style.AlertTextLargeMonoBlack;
			break;
		case 4:
			this.clusterTextStyle = R.style.AlertTextLargerMono;
			clusterTextStyleBlack = R.style.AlertTextLargerMonoBlack;
			break;
		default:
			this.clusterTextStyle = R.style.AlertTextSmallMono;
			clusterTextStyleBlack = R.style.AlertTextSmallMonoBlack;
		}
		this.markTextStyle= Integer.parseInt(prefs.getString("markMarkerTextSize", "1"));
		switch ( markTextStyle ) {
		case 0:
			this.markTextStyle = R.style.AlertTextSmallerMono;
			markTextStyleBlack = R.style.AlertTextSmallerMonoBlack;
			break;
		case 2:
			this.markTextStyle = R.style.AlertTextMediumMono;
			markTextStyleBlack = R.style.AlertTextMediumMonoBlack;
			break;
		case 3:
			this.markTextStyle = R.style.AlertTextLargeMono;
			markTextStyleBlack = R.style.AlertTextLargeMonoBlack;
			break;
		case 4:
			this.markTextStyle = R.style.AlertTextLargerMono;
			markTextStyleBlack = R.style.AlertTextLargerMonoBlack;
			break;
		default:
			this.markTextStyle = R.style.AlertTextSmallMono;
			markTextStyleBlack = R.style.AlertTextSmallMonoBlack;
		}
		
		this.csaTextStyle = Integer.parseInt(prefs.getString("csaMarkerTextSize", "1"));
		switch ( csaTextStyle ) {
		case 0:
			this.csaTextStyle = R.style.AlertTextSmallerMono;
			csaTextStyleBlack = R.style.AlertTextSmallerMonoBlack;
			break;
		case 2:
			this.csaTextStyle = R.style.AlertTextMediumMono;
			csaTextStyleBlack = R.style.AlertTextMediumMonoBlack;
			break;
		case 3:
			this.csaTextStyle = R.style.AlertTextLargeMono;
			csaTextStyleBlack = R.style.AlertTextLargeMonoBlack;
			break;
		case 4:
			this.csaTextStyle = R.style.AlertTextLargerMono;
			csaTextStyleBlack = R.style.AlertTextLargerMonoBlack;
			break;
		default:
			this.csaTextStyle = R.style.AlertTextSmallMono;
			csaTextStyleBlack = R.style.AlertTextSmallMonoBlack;
		}
		
	}


}
