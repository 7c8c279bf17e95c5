// Stand-in for the Baidu map SDK's MKTransitRouteResult. Callers only name it in MKSearchListener's methods; this
// stand-in's search serves driving routes only, so none is ever made and it carries no data.
package com.baidu.mapapi.search;

public class MKTransitRouteResult {
}
