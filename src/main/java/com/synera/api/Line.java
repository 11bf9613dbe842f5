/*
 * Polyline marker that turns map locations into a float vertex buffer and tracks two bounding
 * boxes, one in longitude/latitude and one in translated map coordinates. setLine converts each
 * location with Map.mapLocationToTranslate, negates x and y, and writes one pair of endpoints per
 * segment. Color, width, weight and tag are kept alongside and serialized to JSON. A weight change
 * marks Map's line ordering invalid and asks any attached renderer to redraw.
 */
package com.synera.api;

import android.graphics.PointF;
import android.graphics.RectF;

import com.synera.api.type.MapLocation;
import com.synera.api.type.RectD;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Line implements IMarker {
	protected int weight=0;
	/**
	 * RGBA components in the order red, green, blue, alpha, as the JSON output shows.
	 */
	public float color[] = { 0, 0, 0, 1 };
	private int width;
	private String tag = "";
	public FloatBuffer floatBuffer;
	/**
	 * Number of x,y,z vertices in floatBuffer, two per segment.
	 */
	public int vertextCount;

	private MapLocation[] locations;

	private IRequestRender requestRender;
	private ILineListener listener;
	/**
	 * Left/right hold the min/max longitude and top/bottom the min/max latitude; translateBound
	 * holds the min/max of the translated x and y.
	 */
	private RectD bound;
	private RectF translateBound;
	private boolean drawBound;

	public Line() {
		bound = new RectD();
		translateBound =new RectF();
	}
	
	public Line(MapLocation[] lines) {
		this();
		setLine(lines);
	}

	

	public MapLocation[] getLocations() {
		return locations;
	}

	public void setLine(MapLocation[] lines) {
		this.locations = lines;
		// Each of the n-1 segments gets two vertices of three floats, so three locations need 12
		// floats; at least two locations are required.
		float tmpf[] = new float[(lines.length - 1) * 2 * 3];
		int tmpi = 0;
		// Both boxes start collapsed on the first point and widen as each later point is compared.
		PointF pointTmp=Map.mapLocationToTranslate(lines[0]);
		translateBound.left=translateBound.right=pointTmp.x;
		translateBound.top=translateBound.bottom=pointTmp.y;
		bound.left=bound.right=lines[0].lon;
		bound.top=bound.bottom=lines[0].lat;
		for (int i = 0; i < lines.length; i++) {
			PointF p =Map.mapLocationToTranslate(lines[i]);
			//x
			tmpf[tmpi++] = -p.x;
			//y
			tmpf[tmpi++] = -p.y;
			//z
			tmpf[tmpi++] = 0;
			
			// inner points are also the start vertex of the next segment
			if (i!=0 && i!=lines.length-1) {
				// Inner points are written twice: with three points, point 1 fills floats 3..5 as
				// the end of segment 0 and 6..8 as the start of segment 1, giving p0,p1,p1,p2.
				tmpi = i*6;
				tmpf[tmpi++] = -p.x;
				tmpf[tmpi++] = -p.y;
				tmpf[tmpi++] = 0;
			}
			
			if(lines[i].lon>bound.right){
				bound.right=lines[i].lon;
			}
			if(lines[i].lon<bound.left){
				bound.left=lines[i].lon;
			}
			if(lines[i].lat>bound.bottom){
				bound.bottom=lines[i].lat;
			}
			if(lines[i].lat<bound.top){
				bound.top=lines[i].lat;
			}
			if(p.x>translateBound.right){
				translateBound.right=p.x;
			}
			if(p.x<translateBound.left){
				translateBound.left=p.x;
			}
			if(p.y>translateBound.bottom){
				translateBound.bottom=p.y;
			}
			if(p.y<translateBound.top){
				translateBound.top=p.y;
			}
		}
		setLine(tmpf);
	}

	@Override
	public MapLocation[] getBound() {
		MapLocation[] ml = new MapLocation[4];
		//left top
		ml[0]=new MapLocation(bound.left, bound.top);
		//right top
		ml[1]=new MapLocation(bound.right, bound.top);
		//right bottom
		ml[2]=new MapLocation(bound.right, bound.bottom);
		//left bottom
		ml[3]=new MapLocation(bound.left, bound.bottom);
		return ml;
	}
	
	public Line getLineBound(){
		Line l=new Line();
		// Five corners, the last repeating the first, so the returned Line has four segments that
		// close the rectangle.
		MapLocation[] ml = new MapLocation[5];
		//left top
		ml[0]=new MapLocation(bound.left, bound.top);
		//right top
		ml[1]=new MapLocation(bound.right, bound.top);
		//right bottom
		ml[2]=new MapLocation(bound.right, bound.bottom);
		//left bottom
		ml[3]=new MapLocation(bound.left, bound.bottom);
		//left top
		ml[4]=new MapLocation(bound.left, bound.top);
		l.setLine(ml);
		return l;
	}

	public RectF getTranslatedBound() {
		return translateBound;
	}

	public void setDrawBound(boolean drawBound) {
		this.drawBound = drawBound;
	}
	
	public boolean isDrawBound() {
		return drawBound;
	}

	private void setLine(float[] lines) {
		this.vertextCount = lines.length / 3;
		// Four bytes per float in a direct buffer in native byte order; the position is reset to 0
		// so readers start at the first vertex.
		this.floatBuffer = ByteBuffer.allocateDirect(lines.length * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		this.floatBuffer.put(lines).position(0);
	}

	@Override
	public String toString() {
		JSONObject jObj = new JSONObject();
		JSONArray jary = new JSONArray();
		// A point whose JSON put throws is logged and left out; the remaining points still
		// serialize.
		for(MapLocation location:locations){
			try {
				jary.put(new JSONObject().put("lon", location.lon).put("lat", location.lat));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		try {
			jObj.put("locations", jary);
			jObj.put("width", width);
			jObj.put("weight", weight);
			jObj.put("tag" , tag);
			jObj.put("red", color[0]);
			jObj.put("green", color[1]);
			jObj.put("blue", color[2]);
			jObj.put("alpha", color[3]);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jObj.toString();
	}
	
	public JSONObject toJSONObject(){
		JSONObject jObj = new JSONObject();
		JSONArray jary = new JSONArray();
		for(MapLocation location:locations){
			try {
				jary.put(new JSONObject().put("lon", location.lon).put("lat", location.lat));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		try {
			jObj.put("locations", jary);
			jObj.put("width", width);
			jObj.put("weight", weight);
			jObj.put("tag" , tag);
			jObj.put("red", color[0]);
			jObj.put("green", color[1]);
			jObj.put("blue", color[2]);
			jObj.put("alpha", color[3]);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jObj;
	}

	/**
	 * Only four-element arrays are accepted, and the array itself is stored, so later changes by
	 * the caller show through.
	 */
	public boolean setColor(float[] color) {
		if (color.length != 4) {
			return false;
		} else {
			this.color = color;
			return true;
		}
	}

	public float[] getColor() {
		return color;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getWidth() {
		return width;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}
	
	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		// Clears Map's static line-order flag before updating, then redraws only when a renderer
		// was attached through setRequestRender.
		Map.VALID_LINE_WEIGHT_ORDER=false;
		this.weight = weight;
		if(requestRender!=null){
			requestRender.requestRender();
		}
	}

	public ILineListener getListener() {
		return listener;
	}

	public void setListener(ILineListener listener) {
		this.listener = listener;
	}

	protected IRequestRender getRequestRender() {
		return requestRender;
	}

	protected void setRequestRender(IRequestRender requestRender) {
		this.requestRender = requestRender;
	}
	
	
}
