package com.quavivio.app.familysms.activity;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.quavivio.app.familysms.R;
import com.quavivio.app.familysms.bean.User;
import com.quavivio.app.familysms.util.MyLog;
import com.quavivio.app.familysms.util.MyUtil;
import com.quavivio.app.familysms.util.SharedPrefer;
import com.quavivio.app.familysms.util.net.HttpAsyncTask;
import com.quavivio.app.familysms.view.MyProgressDialog;
import com.quavivio.app.familysms.view.MyToast;
import com.quavivio.app.familysms.widget.ClearEditView;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class AddFmailyMemberActivity extends BaseActivity implements View.OnClickListener, HttpAsyncTask.ResultCallback {

    private static final String TAG = "AddFmailyMemberActivity";
    private Button back, rightBtn;
    private ClearEditView inputPhone, nickName;
    private Button ok;
    private User me;
    private MyProgressDialog mPd;
    private String addMobile;
    private TelephonyManager tm;
    private boolean addSuccess = false;
    private TextView imeiAddFamilyTv;
    private String uname;

    public static final String MYACTION_SMS_SENT = "myaction_send_sms";
    private String finalTelphone;

    private BroadcastReceiver pushMsgReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String msg = intent.getStringExtra("msg");
            MyToast.showDebugToast(context, getString(R.string.toast_msg) + msg);
            // The push message is comma-separated: action, status, then data. The success branch
            // reads fields up to index 6, and the failure branch reads field 2 as the text to
            // show.
            String[] data = msg.split("\\,");
            if (data[0].equals("ADD")) {//动作
                mPd.dismiss();
                if (data[1].equals("0")) { //成功
                    MyToast.showDebugToast(context, getString(R.string.toast_msg_ok));
                    String account = data[2];
                    String status = data[3];
                    String address = data[4];
                    String time = data[5];
                    String lastGPSTime = data[6];

                    AddFmailyMemberActivity.this.setResult(GoogleMainActivity.MYRESULT_ADD_SUCCESS);
                    finish();
                } else if (data[1].equals("1")) {//失败
                    MyToast.showLongToast(context, data[2]);
                    AddFmailyMemberActivity.this.setResult(GoogleMainActivity.MYRESULT_ADD_FAILED);
                    finish();
                }
            }
        }
    };

    /**
     * Formats the number as 3-4-4 groups, so an 11-digit number plus two spaces is 13 characters,
     * within maxLen 14.
     */
    private TextWatcher inputPhoneTextWatch = new TextWatcher() {
        final int maxLen = 14;

        @Override
        public void afterTextChanged(Editable s) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Editable editable = inputPhone.getText();
            int len = editable.length();
            if (len <= maxLen) {
                // A single typed character that brings the length to 3 or 8 gets a trailing space,
                // with the cursor placed after it. For example, "138" becomes "138 " with the
                // cursor at 4.
                if (count == 1) {  //增加字符
                    if (s.length() == 3) {
                        // setText re-enters this watcher with count equal to the whole new length,
                        // so neither the count 1 nor the count 0 branch fires again.
                        inputPhone.setText(s + " ");
                        inputPhone.setSelection(4);
                    }
                    if (s.length() == 8) {
                        inputPhone.setText(s + " ");
                        inputPhone.setSelection(9);
                    }
                    if (s.length() == 11) {
                        inputPhone.setText(s + " ");
                        inputPhone.setSelection(11);
                    }
                } else if (count == 0) { //删除字符
                    if (s.length() == 4) {
                        inputPhone.setText(s.subSequence(0, s.length() - 1));
                        inputPhone.setSelection(3);
                    }
                    if (s.length() == 9) {
                        inputPhone.setText(s.subSequence(0, s.length() - 1));
                        inputPhone.setSelection(8);
                    }
                    if (s.length() == 11) {
                        inputPhone.setText(s.subSequence(0, s.length() - 1));
                        inputPhone.setSelection(10);
                    }
                }
            } else {
                // Input longer than 14 characters, for example a pasted number, is cut to its
                // first 14, and the old cursor is clamped to the new end.
                int selEndIndex = Selection.getSelectionEnd(editable);
                String str = editable.toString();
                //截取新字符串
                String newStr = str.substring(0, maxLen);
                inputPhone.setText(newStr);
                editable = inputPhone.getText();

                //新字符串的长度
                int newLen = editable.length();
                //旧光标位置超过字符串长度
                if (selEndIndex > newLen) {
                    selEndIndex = editable.length();
                }
                //设置新光标所在的位置
                Selection.setSelection(editable, selEndIndex);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_family_member);
        initView();

        pm = (PowerManager) getSystemService(POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "MyTag");
    }

    PowerManager pm;
    PowerManager.WakeLock wl;

    private void initView() {
        cr = getContentResolver();
        mPd = MyProgressDialog.createDialog(this);
        mPd.setCancelable(true);
        mPd.setMessage("正在发送请求");
        back = (Button) findViewById(R.id.backBtn);
        back.setOnClickListener(this);
        rightBtn = (Button) findViewById(R.id.rightBtn);
        rightBtn.setOnClickListener(this);
        imeiAddFamilyTv = (TextView) findViewById(R.id.user_imei_addTV);
        imeiAddFamilyTv.setOnClickListener(this);
        imeiAddFamilyTv.setText(Html.fromHtml("<u>" + getString(R.string.imei_add) + "</u>"));
        ok = (Button) findViewById(R.id.ok);
        ok.setOnClickListener(this);
        inputPhone = (ClearEditView) findViewById(R.id.edt_mobile);
        inputPhone.requestFocus();
        inputPhone.addTextChangedListener(inputPhoneTextWatch);
        nickName = (ClearEditView) findViewById(R.id.edt_nickname);

        tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        me = SharedPrefer.getUser(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Showing the keyboard is delayed 300 ms so the field has window focus by the time the
        // request is made.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // 自动弹出输入法
                InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                im.showSoftInput(inputPhone, InputMethodManager.SHOW_FORCED);
            }
        }, 300);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backBtn:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.rightBtn:
                //扫描二维码
                startActivityForResult(new Intent(this, CaptureActivity.class), 0);
                break;
            case R.id.ok:
                InputMethodManager im2 = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                im2.hideSoftInputFromWindow(inputPhone.getWindowToken(), 0);
                // Spaces added by the formatter are stripped before checking for exactly 11
                // digits.
                addMobile = inputPhone.getText().toString().replace(" ", "");
                if (addMobile.length() != 11) {
                    MyToast.showLongToast(this, R.string.mobile_length_error);
                } else if(addMobile.equals(me.account)){
                    MyToast.showLongToast(this, getString(R.string.input_old_machine));
                } else {
                    LinkedList<User> users = MainActivity.familyList;
                    // The user's own account is skipped in this list, because it was already
                    // rejected above.
                    for (User u : users) {
                        if(!u.account.equals(me.account) && u.account.equals(addMobile)) {
                            MyToast.showLongToast(this, getString(R.string.haved_add));
                            return;
                        }
                    }
                    // The nickname is kept for the SMS route, where doAddFmailyMemberBySms sends
                    // it again.
                    uname = nickName.getText().toString();
                    doAddFmailyMember(addMobile, nickName.getText().toString());
                }
                break;
            case R.id.user_imei_addTV:
                InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                im.hideSoftInputFromWindow(inputPhone.getWindowToken(), 0);
                startActivityForResult(new Intent(this, ImeiAddActivity.class), 0);
                finish();
                break;
        }
    }

    private void doAddFmailyMember(String addMobile, String nickname) {
        if (MyUtil.isNetAvailableWithToast(this)) {
            final HttpAsyncTask ht = new HttpAsyncTask(this);
            final JSONObject data = new JSONObject();
            try {
                data.put("phone_num", addMobile);
                data.put("uname", nickname);
                finalTelphone = addMobile;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ht.execute(7, data);
            mPd.show();
            mPd.setMessage("正在等待响应");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 扫描到的号码填入号码框，由用户点确定
        if (resultCode == RESULT_OK && data != null) inputPhone.setText(data.getStringExtra("result"));
    }

    @Override
    public void resultCallback(int taskId, String result, Object extra) {
        if (result != null) { // has result
            // HttpAsyncTask reports a failed request as this literal string, and a null result is
            // treated the same way.
            if (result.equals("http_exception")) {
                mPd.dismiss();
                MyToast.showLongToast(this, R.string.net_error);
            } else {
                try {
                    // Any reply that isn't JSON with a boolean "success" lands in the catch below
                    // and is shown as a network error.
                    JSONObject obj = new JSONObject(result);
                    boolean success = obj.getBoolean("success");
                    if (success) { // http ok
                        switch (taskId) {
                            case 7://直接成功!
                                mPd.dismiss();
                                Intent intent = new Intent();
                                intent.putExtra("finalTelphone",finalTelphone);
                                setResult(GoogleMainActivity.MYRESULT_ADD_SUCCESS,intent);
                                finish();
                                break;
                            case 12: // 短信成功
                                mPd.dismiss();
                                addSuccess = true;
                                Intent intent2 = new Intent();
                                intent2.putExtra("finalTelphone",finalTelphone);
                                setResult(GoogleMainActivity.MYRESULT_ADD_SUCCESS,intent2);
                                finish();
                                break;
                        }
                    } else {
                        String errcode = obj.getString("errcode");
                        switch (taskId) {
                            case 7://直接失败
                                // The server error code 10001 on the direct add switches to the
                                // SMS route. The progress dialog stays up, because sendSMS or its
                                // timeout dismisses it.
                                if (errcode.equals("10001")) {
                                    //发短信
                                    sendSMS();
                                } else {
                                    mPd.dismiss();
                                    MyToast.showLongToast(this, obj.getString("msg"));
                                    setResult(GoogleMainActivity.MYRESULT_ADD_FAILED);
                                    finish();
                                }
                                break;
                            case 12://短信失败
                                mPd.dismiss();
                                MyToast.showLongToast(this, obj.getString("msg"));
                                setResult(GoogleMainActivity.MYRESULT_ADD_FAILED);
                                finish();
                                break;
                            default:
                                mPd.dismiss();
                                MyToast.showLongToast(this, obj.getString("msg"));
                                break;
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mPd.dismiss();
                    MyToast.showLongToast(this, R.string.net_error);
                }
            }
        } else {
            mPd.dismiss();
            MyToast.showLongToast(this, R.string.net_error);
        }
    }

    private void sendSMS() {
        // The SMS is sent only when the SIM is ready. Otherwise the user is asked to insert one
        // and the dialog closes without a result.
        switch (tm.getSimState()) {
            case TelephonyManager.SIM_STATE_READY:
                // 发送短信请求
                SmsManager sms = SmsManager.getDefault();
                String message = "APP_DW#";
                // The sent-status broadcast goes to mSmsSendActionReceiver, which starts the inbox
                // polling only once the send succeeded.
                PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent(MYACTION_SMS_SENT), 0);
                sms.sendTextMessage(addMobile, null, message, pi, null);
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // Fails the add if a minute passes with neither a server success nor a
                        // reply SMS. Setting findNeedSMS here also ends the polling thread.
                        if (!addSuccess) {
                            if (!findNeedSMS) {
                                findNeedSMS = true;
                                mPd.dismiss();
                                MyToast.showLongToast(AddFmailyMemberActivity.this, getString(R.string.wait_error));
                                setResult(GoogleMainActivity.MYRESULT_ADD_FAILED);
                                finish();
                            }
                        }
                    }
                }, 60000); //发短信后，一分钟没有收到短信提示超时
                break;
            default:
                // 提示使用用户插入SIM卡
                MyToast.showLongToast(this, getString(R.string.check_sim));
                mPd.dismiss();
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter mFilter = new IntentFilter("myaction_baidu_push_msg_send");
        registerReceiver(pushMsgReceiver, mFilter);
        IntentFilter mFilter2 = new IntentFilter(AddFmailyMemberActivity.MYACTION_SMS_SENT);
        registerReceiver(mSmsSendActionReceiver, mFilter2);

        IntentFilter ifMsm = new IntentFilter();
        // The high priority puts this receiver early in the ordered SMS_RECEIVED broadcast, so
        // abortBroadcast can keep the matched reply from other receivers.
        ifMsm.setPriority(1000);
        ifMsm.addAction("android.provider.Telephony.SMS_RECEIVED");
        registerReceiver(mSmsComingReceiver, ifMsm); //注册短信接收receiver

        // The wake lock is acquired here and released in onStop, so the screen stays on while
        // waiting for a reply. The two calls must stay paired.
        wl.acquire();
    }

    @Override
    protected void onPause() {
        super.onPause();
        InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        im.hideSoftInputFromWindow(inputPhone.getWindowToken(), 0);

    }

    @Override
    protected void onStop() {
        super.onStop();
        // These must unregister exactly the receivers registered in onStart, one for one.
        unregisterReceiver(pushMsgReceiver);
        unregisterReceiver(mSmsSendActionReceiver);
        unregisterReceiver(mSmsComingReceiver);
        wl.release();
    }

    private final int FIND_NEED_SMS = 0;
    private final int NOT_SUPPORT = 1;
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case FIND_NEED_SMS:
                    String sms = (String) msg.obj;
                    // Messages here come from the polling thread, which must not touch the UI
                    // itself.
                    doAddFmailyMemberBySms(sms);
                    break;
                case NOT_SUPPORT:
                    MyToast.showLongToast(AddFmailyMemberActivity.this, getString(R.string.toast_not_find));
                    mPd.dismiss();
                    setResult(GoogleMainActivity.MYRESULT_ADD_FAILED);
                    finish();
                    break;
            }
        }
    };

    private BroadcastReceiver mSmsSendActionReceiver = new BroadcastReceiver() {
        // 短信发送结果receiver
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean smsSendSuccess = false;
            switch (getResultCode()) {
                case RESULT_OK:
                    smsSendSuccess = true;
                    MyToast.showDebugToast(AddFmailyMemberActivity.this, getString(R.string.toast_send_ok));
                    long sendDate = System.currentTimeMillis();
                    //开始监听
                    checkReceivedSMS(sendDate);
                    mPd.setMessage(getString(R.string.wait_ing));
                    break;
                default:
                    MyToast.showLongToast(AddFmailyMemberActivity.this, getString(R.string.send_sms_failed) + getResultCode());
                    break;
            }
            if (!smsSendSuccess) {
                mPd.dismiss();
            }
        }
    };
    /**
     * Shared between the polling thread, the SMS receiver and the main-thread timeout. Whichever
     * sets it first claims the reply.
     */
    private volatile boolean findNeedSMS = false;

    private ContentResolver cr = null;
    private final Uri SMS_INBOX = Uri.parse("content://sms/inbox");

    /**
     * An SMS_RECEIVED broadcast as {sender, body}: the parts' bodies joined, the sender of the last part.
     */
    static String[] readSms(Intent intent) {
        // A long SMS arrives as several PDUs. Their bodies are joined in order, and the sender is
        // taken from the last one.
        Object[] pdus = (Object[]) intent.getExtras().get("pdus");
        String address = "";
        String sms = "";
        for (int i = 0; i < pdus.length; i++) {
            SmsMessage message = SmsMessage.createFromPdu((byte[]) pdus[i]);
            sms = sms + message.getMessageBody();
            address = message.getOriginatingAddress();
        }
        return new String[] { address, sms };
    }

    private BroadcastReceiver mSmsComingReceiver = new BroadcastReceiver() {
        // 短信接收receiver
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String[] received = readSms(intent);
                // The sender only has to contain the number, so a sender written with a leading
                // country code still matches the 11-digit number. A matching reply sets
                // findNeedSMS first, which stops the inbox poller and the one-minute timeout from
                // handling it again. abortBroadcast works because the filter priority makes this
                // an early receiver of the ordered broadcast.
                String address = received[0];
                String sms = received[1];
                MyToast.showDebugToast(AddFmailyMemberActivity.this, "有新的短信:" + sms);
                if (address.contains(addMobile) && sms.contains("GPS")
                        && sms.contains("LBS") && sms.contains("IMEI")) {
                    findNeedSMS = true;
                    MyToast.showDebugToast(context, "拦截到目标短信:" + sms);
                    doAddFmailyMemberBySms(sms);
                    abortBroadcast();
                } else if (address.contains(addMobile) && sms.contains(getString(R.string.command_error))) {
                    findNeedSMS = true;
                    MyToast.showDebugToast(context, "拦截到目标短信:" + sms);
                    mHandler.sendEmptyMessage(NOT_SUPPORT);
                    abortBroadcast();
                }
            } catch (Exception e) {
                MyToast.showDebugToast(AddFmailyMemberActivity.this, "onReceive error:" + e.getLocalizedMessage());
            }
        }
    };

    protected void checkReceivedSMS(final long sendDate) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                long timestamp = sendDate;
                // Polls the inbox every 5 s until findNeedSMS is set. The one-minute timeout in
                // sendSMS also sets it, so this thread ends at the latest then.
                while (!findNeedSMS) {
                    Cursor cusor = cr.query(SMS_INBOX, new String[]{"_id", "address", "body", "date"}, " date>"
                            + timestamp, null, "date desc");
                    MyLog.logDebug("查询时间戳为：" + timestamp);
                    if (cusor != null) {
                        int count = cusor.getCount();
                        if (count != 0) {
                            MyLog.logDebug("检测到新短信: " + "共有 " + count + " 条 ");
                            cusor.moveToFirst();
                            do {
                                long smsId = cusor.getLong(0);
                                MyLog.logDebug(" id " + smsId + " ");
                                String address = cusor.getString(1);
                                MyLog.logDebug(" 发件人 " + address + " ");
                                String smsbody = cusor.getString(2);
                                MyLog.logDebug(" 短信内容 " + smsbody + " ");
                                long smsdate = cusor.getLong(3);
                                MyLog.logDebug(" 时间 " + smsdate);
                                //短信内容需包含GPS,LBS,IMEI
                                if (address.contains(addMobile) && smsbody.contains("GPS")
                                        && smsbody.contains("LBS") && smsbody.contains("IMEI")) {
                                    findNeedSMS = true;
                                    MyLog.logDebug(" 检测到目标短信 " + smsbody + " ");
                                    //删除该短信
                                    Uri uriSms = Uri.parse("content://sms");
                                    // The matched reply is removed from the inbox, so this add
                                    // flow consumes it.
                                    cr.delete(uriSms, "_id= " + smsId, null);
                                    // Closing and nulling before the break keeps the close after
                                    // the loop from running on a closed cursor.
                                    cusor.close();
                                    cusor = null;
                                    Message m = new Message();
                                    m.what = FIND_NEED_SMS;
                                    m.obj = smsbody;
                                    // The body is handed to the main thread because
                                    // doAddFmailyMemberBySms shows a dialog, toasts and finishes
                                    // the activity.
                                    mHandler.sendMessage(m);
                                    break;
                                } else if (address.contains(addMobile) && smsbody.contains(getString(R.string.command_error))) { //指令错误的回复
                                    findNeedSMS = true;
                                    MyLog.logDebug(" 检测到目标短信 " + smsbody + " ");
                                    //删除该短信
                                    Uri uriSms = Uri.parse("content://sms");
                                    cr.delete(uriSms, "_id= " + smsId, null);
                                    cusor.close();
                                    cusor = null;
                                    Message m = new Message();
                                    m.what = NOT_SUPPORT;
                                    m.obj = smsbody;
                                    mHandler.sendMessage(m);
                                    break;
                                }
                                // Rows come newest first, so the query start moves to each checked
                                // row's date while nothing has matched.
                                if (!findNeedSMS) {
                                    timestamp = smsdate;
                                }
                            } while (cusor.moveToNext());
                        }
                    }
                    if (cusor != null) {
                        cusor.close();
                    }
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * 增加机器
     */
    protected void doAddFmailyMemberBySms(String sms) {
        String[] rows = sms.split("\n");
        String gps, lbs, battery, imei, type;
        try {
            // A reply must have at least five newline-separated rows. Fixed-length prefixes are
            // cut off: 4 characters from rows 0 and 1, 8 from row 2, and 5 from rows 3 and 4. For
            // example, a battery row ending in "80%" gives "80".
            gps = rows[0].substring(4);
            lbs = rows[1].substring(4);
            battery = rows[2].substring(8).replace("%", "");
            imei = rows[3].substring(5);
            type = rows[4].substring(5);
        } catch (IndexOutOfBoundsException e) {
            // A reply without its five rows can't be read: the add ends as a failed one.
            mPd.dismiss();
            MyToast.showLongToast(this, getString(R.string.read_ing_error));
            setResult(GoogleMainActivity.MYRESULT_ADD_FAILED);
            finish();
            return;
        }
        if (MyUtil.isNetAvailableWithToast(this)) {
            final HttpAsyncTask ht = new HttpAsyncTask(this);
            final JSONObject data = new JSONObject();
            try {
                data.put("phone_num", addMobile);
                data.put("uname", uname);
                data.put("imei", imei);
                data.put("gps", gps);
                data.put("lbs", lbs);
                data.put("utype", type);
                data.put("battery", battery);
                finalTelphone=addMobile;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ht.execute(12, data);
            // This can run after a timeout or failure has already called finish(), and the dialog
            // is shown only while the activity is still live.
            if (!isFinishing()) {
                mPd.show();
                mPd.setMessage("正在等待请求");
            }
        }
    }

}
