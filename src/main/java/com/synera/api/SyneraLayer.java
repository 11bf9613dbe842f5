/*
 * Tile layer that passes mode, weight and zoom range to Layer with a fixed image server, then adds
 * the GET parameters c, proj=epsg3857 and mode, plus HD=1 when the screen density exceeds
 * DENSITY_TO_USE_HD.
 */
package com.synera.api;

import android.content.Context;

import java.util.Hashtable;

public class SyneraLayer extends Layer {
	public SyneraLayer(Context context, String mode, int weight, int minLevel,
			int maxLevel) {
		super(context, mode, LAYER_TYPE_SYNERA, weight, "http://ms.synera.com/mmmap/img.php", minLevel,
				maxLevel);
		Hashtable<String, String> ex = new Hashtable<String, String>();
		ex.put("c", "1");
		ex.put("proj", "epsg3857");
		ex.put("mode", mode);
		if (density > DENSITY_TO_USE_HD) {
			ex.put("HD", "1");
		}
		this.setGETExtraParams(ex);
	}

}
