/*
 * Declares an empty activity subclass whose behaviour comes entirely from
 * AbsWXPayCallbackActivity.
 */
package dao.dao.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {

}
