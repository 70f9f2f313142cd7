package com.obvifen.member;

import com.obvifen.JobRun;
import com.obvifen.R;
import com.obvifen.ui.activity.ActivateResultActivity;
import com.obvifen.ui.activity.InputActivateCodeActivity;
import com.obvifen.ui.activity.MainActivity;
import com.obvifen.ui.component.BaseApplication;

/** A signed-in account that activates an auth code the staff issued, as a user types it in. */
public abstract class MemberRun extends JobRun {

    /** Signs up and in, activates the code and goes on from the result screen to Main. */
    protected MainActivity member(String phone, String code) throws Exception {
        register(phone, "abc12345", "会员" + phone.substring(7));
        signIn(phone, "abc12345").finish();
        InputActivateCodeActivity input = launch(InputActivateCodeActivity.class);
        type(input, R.id.et_code, code);
        tap(input, R.id.bt_ok);
        ActivateResultActivity result = follow(ActivateResultActivity.class);
        waitUntil("the profile after activation", () -> BaseApplication.getInstance().mUserModel.expirationTime != null);
        tap(result, R.id.bt_to_measure);
        return follow(MainActivity.class);
    }
}
