/*
 * Draws one polyline on a Baidu map view, using an opaque blue stroke of width 6 that the
 * constructor sets up once. Each setLines call copies the points into an array, clears the
 * overlay, and rebuilds the line graphic from the shared geometry and symbol.
 */
package com.quavivio.app.familysms.activity;

import com.baidu.mapapi.map.Geometry;
import com.baidu.mapapi.map.Graphic;
import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Symbol;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;

class PathGraphicOverLay extends GraphicsOverlay {

    Geometry lineGeometry = new Geometry();
    private GeoPoint[] arrays;
    Symbol lineSymbol = new Symbol();
    Symbol.Color lineColor = lineSymbol.new Color();
    Graphic lineGraphic;

    public PathGraphicOverLay(MapView arg0) {
        super(arg0);
        lineColor.red = 0;
        lineColor.green = 153;
        lineColor.blue = 204;
        lineColor.alpha = 255;
        lineSymbol.setLineSymbol(lineColor, 6);
    }

    public void setLines(ArrayList<GeoPoint> list) {
        arrays = null;
        arrays = new GeoPoint[list.size()];
        list.toArray(arrays);
        removeAll();
        // With zero or one point, the overlay stays empty after removeAll.
        if (arrays.length > 1) {
            lineGeometry.setPolyLine(arrays);
            lineGraphic = new Graphic(lineGeometry, lineSymbol);
            setData(lineGraphic);
        }

    }
}
