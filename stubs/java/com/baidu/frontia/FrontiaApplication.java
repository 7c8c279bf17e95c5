// Stand-in for Baidu Frontia's FrontiaApplication: the Application base the Baidu cloud services expect.
// Its one service used here, push, is served by com.baidu.android.pushservice.PushManager, so this base
// adds nothing to android.app.Application.
package com.baidu.frontia;

import android.app.Application;

public class FrontiaApplication extends Application {
}
