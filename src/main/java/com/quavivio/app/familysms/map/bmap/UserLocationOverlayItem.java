/*
 * One family member on the map: the User it stands for gives the marker's title and snippet, and
 * getUser hands it back when the popup is tapped.
 */
package com.quavivio.app.familysms.map.bmap;

import com.baidu.mapapi.map.OverlayItem;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.quavivio.app.familysms.bean.User;

/**
 * 地图上的一个家庭成员：标记点带着它所代表的User，点击时弹出框据此显示地址和时间
 */
public class UserLocationOverlayItem extends OverlayItem {
	private User user;

	public UserLocationOverlayItem(GeoPoint point, User user) {
		super(point, user.userName, user.address);
		this.user = user;
	}

	public User getUser() {
		return user;
	}
}
