/*
 * Keeps a Scope's centre, box edges, longitude half-span (mRDegree) and distances in step,
 * whichever way the scope is set: by corner coordinates, by centre and distance, by centre and
 * degree, by slider progress or by map zoom. Each setter checks its input ranges into mEnabled and
 * clears mAddress when the centre moves. Most setters then go through changeScopeByDegree, which
 * derives west and east longitudes, then north and south latitudes on a 256-pixel Mercator world,
 * then distances through calcDistance. Getters turn that state back into metres, progress, zoom or
 * display text, and report a disabled scope as -1 or a no-setting message.
 */
package com.minenia.picturebbs.android;

import android.content.Context;
import android.location.Location;

import com.evrofen.lib.base.Log;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class ScopeHelper {

	/**
	 * Selectors for getDistance: the mean of both distances, north-south only, or east-west only.
	 */
	static final int MODE_AVE = 0,
						MODE_LATITUDE = 1,
						MODE_LONGITUDE = 2;
	
	/**
	 * Equatorial radius in metres and squared eccentricity, used by the ellipsoid formulas in
	 * setCenterDistance and dLngToMeter.
	 */
	static final double Rx = 6378137.0,
							E2 = 0.00669437999019758;

	/**
	 * Latitude limits of the square Mercator world; setLngToLat uses plain degree offsets instead
	 * of the projection beyond them.
	 */
	static final double NLat = 85.0511287798066,
						SLat = -85.0511287798066;
	
	private ScopeHelper(){}
	
	/**
	 * 
	 * @param cLat ( optional, if NULL, calculates the average value of South and North Lat. )
	 * @param cLng ( optional, if NULL, calculates the average value of West and East Lng. )
	 */
	public static boolean setSWNE( Scope hScope,
									Double cLat,
									Double cLng,
									double sLat,
									double wLng,
									double nLat,
									double eLng){
		boolean b;
		
		// Only range checks happen here; the stored flag can still turn false after calcDistance.
		b = hScope.mEnabled = (sLat >= -90.0) && (sLat <= 90.0)
				&& (nLat >= -90.0) && (nLat <= 90.0)
				&& (wLng >= -180.0) && (wLng <= 180.0)
				&& (eLng >= -180.0) && (eLng <= 180.0);
		
		if(b){
			
			double nCLat, nCLng, offLng;
			hScope.mSouthLat = sLat;
			hScope.mNorthLat = nLat;
			hScope.mWestLng = wLng;
			hScope.mEastLng = eLng;
				
			nCLat = (cLat == null) ? (hScope.mSouthLat + hScope.mNorthLat)/2: cLat;
			nCLng = (cLng == null) ? (hScope.mWestLng + hScope.mEastLng)/2: cLng;

			// The cached address belongs to the old centre, so it is cleared only when the centre
			// really moves.
			if( (hScope.mCenterLat != nCLat)
				|| (hScope.mCenterLng != nCLng)
			) {
				hScope.mAddress = "";
				hScope.mCenterLat = nCLat;
				hScope.mCenterLng = nCLng;
			}
			
			// west degree and east degree are not equal.
			offLng = hScope.mEastLng - hScope.mCenterLng;
			if(offLng < 0.0) offLng += 360.0;
			
			if((hScope.mCenterLng - hScope.mWestLng) < 0.0) 
				offLng = Math.max( offLng,  hScope.mCenterLng - hScope.mWestLng + 360.0 );
			else 
				offLng = Math.max( offLng, hScope.mCenterLng - hScope.mWestLng );
			
			hScope.mRDegree = (offLng > 180.0) ? 180.0: offLng;
			
			// calculate distance, and check for enabled.
			b = hScope.mEnabled = calcDistance( hScope );
		}

		return b;
	}

	/**
	 * 
	 * @param cLat ( optional, if NULL, do not change center Latitude )
	 * @param cLng ( optional, if NULL, do not change center Longitude )
	 * @param distance ( if 0 or > equatorial , calculates full scope. )
	 */
	public static boolean setCenterDistance( Scope hScope,
								Double cLat,
								Double cLng,
								float distance){
		boolean b;
		b = false;
		// change center first.
		if( cLat != null ) if( hScope.mCenterLat != cLat.doubleValue() ){ hScope.mCenterLat = cLat; b = true; }
		if( cLng != null ) if( hScope.mCenterLng != cLng.doubleValue() ){ hScope.mCenterLng = cLng; b = true; }
		if(b) hScope.mAddress = "";

		hScope.mEnabled = (hScope.mCenterLat >= -90.0)
				&& (hScope.mCenterLat <= 90.0)
				&& (hScope.mCenterLng >= -180.0)
				&& (hScope.mCenterLng <= 180.0)
				&& (distance >= 0.0f);

		if(hScope.mEnabled){
			double LAT, dgr;
			// Zero or at least 40,000 km counts as the whole world, so the half-span becomes 180
			// degrees.
			if( (distance == 0.0) || ( distance >= 40000000.0) ){
				hScope.mEnabled = changeScopeByDegree( hScope, 180.0 );
			}
			else{ // calculates degree with distance Rx
				LAT = hScope.mCenterLat * Math.PI/180.0;
				// Turns the east-west width in metres into a half-span in degrees. This is the
				// inverse of dLngToMeter, with an extra factor of 2 because distance covers both
				// sides. Example: at the equator 222,639 m gives 1 degree, so the box runs from
				// centre-1 to centre+1.
				dgr = distance * Math.sqrt( 1.0 - E2 * Math.pow( Math.sin( LAT ), 2.0 ) );
				dgr *= 180.0/(2.0 * Rx * Math.PI * Math.cos( LAT ));
				hScope.mEnabled = changeScopeByDegree( hScope, dgr );
				
				// force to assign distance, avoid inaccurate input distance. 
				hScope.mDistanceEW = distance;
			}
		}
		
		return hScope.mEnabled;
	}

	/**
	 * 
	 * @param cLat ( must input )
	 * @param cLng ( must input )
	 * @param degree ( must input )
	 */
	public static boolean setCenterDegree( Scope hScope,
								double cLat,
								double cLng,
								double degree){
		hScope.mEnabled = (cLat >= -90.0)
				&& (cLat <= 90.0)
				&& (cLng >= -180.0)
				&& (cLng <= 180.0)
				&& (degree >= 0.0)
				&& (degree <= 180.0);
		
		if(hScope.mEnabled){
			if( (hScope.mCenterLat != cLat)
				|| (hScope.mCenterLng != cLng)
			){
				hScope.mCenterLat = cLat;
				hScope.mCenterLng = cLng;
				hScope.mAddress = "";
			}
			
			hScope.mEnabled = changeScopeByDegree( hScope, degree );
		}
		return hScope.mEnabled;
	}
	
	/**
	 * 
	 * @param progress ( 0 - 10000 )
	 */
	public static boolean changeScopeByProgress( Scope hScope, int progress ){
		// Maps the logarithmic slider value to a degree first; see getProgressToDegree.
		return changeScopeByDegree( hScope, getProgressToDegree( progress ) );
	}

	/**
	 * 
	 * @param degree ( must be 0 - 180 )
	 */
	public static boolean changeScopeByDegree( Scope hScope, double degree ) {
		hScope.mRDegree = degree;
		
		// Out-of-range input is clamped, not rejected: above 180 becomes 180, and below
		// CruiseConfig.SCOPE_DEGREE_MIN is raised to that minimum.
		if(hScope.mRDegree > 180.0) hScope.mRDegree = 180.0;
		else if(hScope.mRDegree < CruiseConfig.SCOPE_DEGREE_MIN) hScope.mRDegree = CruiseConfig.SCOPE_DEGREE_MIN;
		
		// Edges wrap to stay within -180 to 180. Example: centre 170 with 20 degrees gives west
		// 150 and east 190, which wraps to -170.
		hScope.mWestLng = hScope.mCenterLng - hScope.mRDegree;
		if(hScope.mWestLng < -180.0) hScope.mWestLng += 360.0;

		hScope.mEastLng = hScope.mCenterLng + hScope.mRDegree;
		if(hScope.mEastLng > 180.0) hScope.mEastLng -= 360.0;
		
		setLngToLat(hScope);
		
		// check scope by distance calculation.
		hScope.mEnabled = calcDistance( hScope );
		
		return hScope.mEnabled;
	}

	/**
	 * 
	 * @param cLat ( must input )
	 * @param cLng ( must input )
	 * @param zoom ( must be >= 0 )
	 * @param mapViewWidth ( must input )
	 */
	public static boolean setCenterZoom( Scope hScope,
								double cLat,
								double cLng,
								float zoom,
								int mapViewWidth){
		double degree, dGws;
		hScope.mEnabled = (cLat >= -90.0)
				&& (cLat <= 90.0)
				&& (cLng >= -180.0)
				&& (cLng <= 180.0)
				&& (zoom >= 0.0f)
				&& (mapViewWidth > 0);
		
		if(hScope.mEnabled){
			if( (hScope.mCenterLat != cLat)
				|| (hScope.mCenterLng != cLng)
			){
				hScope.mCenterLat = cLat;
				hScope.mCenterLng = cLng;
				hScope.mAddress = "";
			}

			// 360 degrees of longitude span 256*2^zoom pixels, so half the view width covers
			// 180*width/(256*2^zoom) degrees. Example: width 512 at zoom 2 gives 90 degrees.
			dGws = mapViewWidth/Math.pow( 2.0, zoom );
			degree = 180.0*dGws/256.0;
			hScope.mEnabled = changeScopeByDegree( hScope, degree );
		}
		return hScope.mEnabled;
	}
	
	/**
	 * Calculate North and South Latitude by Scope
	 */
	private static void setLngToLat( Scope hScope ){
		double rLat, dGws, cGws;
		// Full east-west width (2*mRDegree) in 256-pixel world units.
		dGws = hScope.mRDegree*256.0/180.0;
		rLat = hScope.mCenterLat*Math.PI/180.0; // radian
		
		hScope.mNorthLat = hScope.mCenterLat + hScope.mRDegree;
		// Past the projection limit the edge stays at centre plus degrees, capped at the pole.
		if( hScope.mNorthLat >= NLat ){ // outside top of Mercator
			if( hScope.mNorthLat > 90.0 ) hScope.mNorthLat = 90.0;
		}
		else{
			// Mercator y of the centre, with 0 at the top, 128 at the equator and 256 at the
			// bottom. The edge lies half the width above it, and atan(sinh(...)) turns y back into
			// latitude. Example: centre 0 with 90 degrees gives y 64 and north near 66.5.
			cGws = 128.0 - 64.0 * Math.log( (1.0 + Math.sin(rLat)) / (1.0 - Math.sin(rLat)) )/Math.PI;
			hScope.mNorthLat = (1.0 - (cGws - dGws/2.0)/128.0)*Math.PI;
			hScope.mNorthLat = 180.0 * Math.atan( Math.sinh(hScope.mNorthLat) )/Math.PI;
		}
		
		hScope.mSouthLat = hScope.mCenterLat - hScope.mRDegree;
		if( hScope.mSouthLat <= SLat ){ // outside bottom of Mercator
			if( hScope.mSouthLat < -90.0 ) hScope.mSouthLat = -90.0;
		}
		else{
			cGws = 128.0 - 64.0 * Math.log( (1.0 + Math.sin(rLat)) / (1.0 - Math.sin(rLat)) )/Math.PI;
			hScope.mSouthLat = (1.0 - (cGws + dGws/2.0)/128.0)*Math.PI;
			hScope.mSouthLat = 180.0 * Math.atan( Math.sinh(hScope.mSouthLat) )/Math.PI;
		}
	}
	
	/**
	 * Measures north-south along the centre meridian with the platform's geodesic calculation, and
	 * east-west with dLngToMeter at the centre latitude. Only the first can make the result false.
	 */
	private static boolean calcDistance( Scope hScope ){
		boolean b;
		float[] distance = new float[]{ 0.0f, 0.0f, 0.0f };

		b = true;
		try{
			Location.distanceBetween(hScope.mSouthLat, hScope.mCenterLng, hScope.mNorthLat, hScope.mCenterLng, distance );
			hScope.mDistanceNS = distance[0];
		}
		catch(IllegalArgumentException tr){
			b = false;
			hScope.mDistanceNS = 0.0f;
		}

		hScope.mDistanceEW = dLngToMeter( hScope.mEastLng, hScope.mWestLng, hScope.mCenterLat );
		
		return b;
	}
	
	public static float dLngToMeter( double eLng, double wLng, double cLat ){
		double dgr, dEW, LAT;
		dgr = eLng - wLng;
		// An east edge at or west of the west edge means the span wraps or is the whole circle.
		// Example: east -170 and west 170 give 20 degrees, while equal edges give 360.
		if( dgr <= 0 ) dgr += 360.0;
		
		dEW = Math.PI * dgr/180.0; // radian
		LAT = Math.PI * cLat/180.0; // radian
			
		// Length of a parallel arc on the ellipsoid: radius times angle times cos(lat) divided by
		// sqrt(1-E2*sin^2(lat)).
		return (float)( Rx * dEW * Math.cos( LAT )
			/Math.sqrt( 1.0 - E2 * Math.pow( Math.sin( LAT ), 2.0 ) ) );
	}
	
	/**
	 * Logarithmic inverse of getProgressToDegree, truncated to int. Example: 0.18 degrees gives
	 * log10(1000) = 3, so progress is 5000.
	 */
	public static int getDegreeToProgress( double degree ) {
		return (int)( (degree <= 0.0) ? 0 :
				( (degree >= 180.0) ? 10000 : (Math.log10( (degree/180.0*999999.0 + 1) ) * 10000/6.0) ) );
	}
	
	public static double getProgressToDegree( int progress ){
		// Maps 0 to 10000 onto 0 to 180 degrees on a six-decade log scale, giving fine control at
		// small scopes. Example: 5000 gives 180*(1000-1)/999999, about 0.18 degrees.
		return (progress <= 0) ? 0.0 :
			((progress < 10000) ? 180.0*(Math.pow(10.0, (progress*6.0/10000)) - 1)/999999.0 : 180.0);
	}
	
	/**
	 * 
	 * @param mode ( see constant MODE_ )
	 * @return ( unit is meter )
	 */
	public static float getDistance( Scope hScope, int mode ) {
		float v;
		v = 0.0f;
		
		// A mode other than the three constants returns 0; a disabled scope returns -1.
		if( hScope.mEnabled ) switch(mode){
			case MODE_LATITUDE:
				v = hScope.mDistanceNS;
				break;
			case MODE_LONGITUDE:
				v = hScope.mDistanceEW;
				break;
			case MODE_AVE:
				v = (hScope.mDistanceEW + hScope.mDistanceNS)/2.0f;
				break;
		}
		else v = -1;
		
		return v;
	}

	public static int getProgress( Scope hScope ) {
		return getDegreeToProgress( hScope.mRDegree );
	}
	
	/**
	 * 
	 * @param hScope ( must the same screen of input )
	 * @param viewWidth ( must the same screen of input, unit is pixel )  
	 */
	public static float getZoom( Scope hScope, int viewWidth ) {
		double dLng, dE, dW, dGws;
		float zoom;
		Log.d("ScopeHelper getZoom", "viewWidth:" + viewWidth);
		zoom = 0.0f;
		if( hScope.mEnabled ){
			if(viewWidth <= 0 ) return zoom;
			
			// Each side is measured eastward from the centre and wrapped by 360 when it crosses
			// the antimeridian. The sum is then used as the full width.
			dE = (hScope.mEastLng > hScope.mCenterLng) ?
					(hScope.mEastLng - hScope.mCenterLng) :
					(hScope.mEastLng + 360.0 - hScope.mCenterLng);
			
			dW = (hScope.mCenterLng > hScope.mWestLng) ? 
					(hScope.mCenterLng - hScope.mWestLng):
					(hScope.mCenterLng + 360.0 - hScope.mWestLng);
					
			dLng = dE + dW;
			if(dLng < 0.0) dLng = 0.0;
			else if(dLng > 360.0) dLng = 360.0;
			
			dGws = 128.0*dLng/180.0;
			// Inverse of setCenterZoom. Example: 180 degrees in a 512 px view gives dGws 128 and
			// zoom log2(4) = 2.
			zoom = (float)(Math.log(viewWidth/dGws)/Math.log(2.0));
		}
		return zoom;
	}

	public static String getDistanceToString( Context context, Scope hScope, int mode ) {
		// The distance is always read as east-west and truncated to whole metres; -1 marks a
		// disabled scope.
		int dv = (int)getDistance( hScope, MODE_LONGITUDE );
		String s;
		if(context == null) s = "";
		else if(dv == -1) s = context.getString(R.string.value_no_setting);
		else if(hScope.mRDegree == 180.0) s = context.getString(R.string.value_scope_full);
		else if(dv < 1000) s = String.valueOf(dv) + "m";
		else s = String.valueOf(dv/1000) + "km";
		return s;
	}
	
	public static String getLatLngToString( Context context, Scope hScope ){
		String s = "";
		String sLat;
		String sLng;
		BigDecimal bLat;
		BigDecimal bLng;
		
		if(context == null) s = "";
		else if( hScope.mEnabled ){
			// new BigDecimal(double) keeps the exact binary value. HALF_UP rounding to four places
			// and toPlainString then give text such as 35.6812 without exponent notation.
			bLat = new BigDecimal( hScope.mCenterLat );
			bLng = new BigDecimal( hScope.mCenterLng );
			sLat = bLat.setScale(4, RoundingMode.HALF_UP).toPlainString();
			sLng = bLng.setScale(4, RoundingMode.HALF_UP).toPlainString();
			
			s = context.getString(R.string.value_lat_lng, sLat, sLng);
		}
		else s = context.getString(R.string.msg_no_lat_lng_scope);
		
		return s;
	}

	public static String getLatLngDistToString( Context context, Scope hScope ){
		String s = "";
		String sLat;
		String sLng;
		String sDist;
		BigDecimal bLat;
		BigDecimal bLng;
		
		if(context == null) s = "";
		else if( hScope.mEnabled ){
			bLat = new BigDecimal( hScope.mCenterLat );
			bLng = new BigDecimal( hScope.mCenterLng );
			sLat = bLat.setScale(4, RoundingMode.HALF_UP).toPlainString();
			sLng = bLng.setScale(4, RoundingMode.HALF_UP).toPlainString();
			sDist = getDistanceToString( context, hScope, MODE_LONGITUDE );
			s = context.getString(R.string.value_lat_lng_scope, sLat, sLng, sDist);
		}
		else s = context.getString(R.string.msg_no_lat_lng_scope);
		
		return s;
	}
	
	/**
	 * 
	 * @return ( placemark and unit will be displayed )
	 */
	public static String toString( Context context, Scope hScope ){
		String s = "";

		if(context == null) s = "";
		else if( hScope.mEnabled )
			s = hScope.mAddress + getLatLngDistToString( context, hScope );
		else s = context.getString(R.string.msg_no_lat_lng_scope);

		return s;
	}
}
