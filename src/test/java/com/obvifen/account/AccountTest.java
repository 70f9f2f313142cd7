/*
 * Drives the account screens end to end against the test server that JobRun provides, by typing
 * into fields, tapping views and waiting for asynchronous replies. fillSignUp and agree are shared
 * steps. The first goes from login to a filled sign-up form, using the captcha and SMS code the
 * server recorded. The second accepts the agreement screen that a sign-up tap opens for a result,
 * and hands that result back. Each test then checks which screen was started and the stored state:
 * the server's account record, the session token and the logged-in flag.
 */
package com.obvifen.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.widget.EditText;

import com.obvifen.JobRun;
import com.obvifen.R;
import com.obvifen.ui.activity.AppStartActivity;
import com.obvifen.ui.activity.ForgetPasswordActivity;
import com.obvifen.ui.activity.LoginActivity;
import com.obvifen.ui.activity.MainActivity;
import com.obvifen.ui.activity.RegisterActivity;
import com.obvifen.ui.activity.UserAgreemetActivity;
import com.obvifen.ui.activity.UserMessageActivity;
import com.obvifen.utils.DeviceUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Register, log in, reset the password, delete the account, sign out. */
public class AccountTest extends JobRun {
    private static final String PHONE = "13900000001";

    /** Fills the sign-up form as a person does: reads the captcha, asks for the SMS code, types it. */
    private RegisterActivity fillSignUp(String phone, String pwd) {
        // The sign-up screen is reached through the login screen's link, so the RegisterActivity
        // that tap started is followed rather than launched on its own.
        tap(launch(LoginActivity.class), R.id.register_account_txt);
        RegisterActivity reg = follow(RegisterActivity.class);
        // The captcha must be recorded on the server before its value can be typed; polling avoids
        // racing the request that fetches the image.
        waitUntil("the captcha image", () -> server.lastCaptcha() != null);
        type(reg, R.id.et_login_user, phone);
        type(reg, R.id.picture_code, server.lastCaptcha());
        tap(reg, R.id.tv_getcode);
        // The SMS code only exists after the get-code tap reaches the server, so this wait sits
        // between that tap and typing the code.
        waitUntil("the SMS code", () -> server.lastSmsCode(phone) != null);
        type(reg, R.id.et_verification_code, server.lastSmsCode(phone));
        type(reg, R.id.et_login_pwd, pwd);
        return reg;
    }

    /** Agrees on the agreement screen that this one opened for a result, and hands the result back. */
    private void agree(Activity caller) {
        // Nothing launches the agreement by itself here, so the intent the caller started is taken
        // and launched by hand, with its extras.
        Intent request = startedIntent(UserAgreemetActivity.class);
        UserAgreemetActivity agreement = launch(UserAgreemetActivity.class, request);
        tap(agreement, R.id.bt_agree);
        assertTrue(agreement.isFinishing());
        // The result carries only a code and null data. Without this call the caller never learns
        // that the agreement was accepted.
        shadowOf(caller).receiveResult(request, shadowOf(agreement).getResultCode(), null);
    }

    /**
     * Returns whichever dialog was shown last, so call it only after the step that opens the
     * wanted dialog.
     */
    private Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void signUpSignsInAndOpensTheProfileToComplete() {
        RegisterActivity reg = fillSignUp(PHONE, "abc12345");
        // The get-code button turning unclickable marks the start of its countdown.
        waitUntil("the countdown", () -> !reg.findViewById(R.id.tv_getcode).isClickable());
        idle(2000);
        // After 2000 ms the label shows a two-digit count starting with 5, anything from 50 to 59,
        // followed by the again-time text.
        assertTrue(text(reg, R.id.tv_getcode).matches("5\\d" + reg.getString(R.string.getverficode_again_time)));
        assertFalse(reg.findViewById(R.id.tv_getcode).isClickable());
        // Another 60000 ms outlasts whatever count is left, so the label resets and the button
        // becomes clickable again.
        idle(60000);
        assertEquals(reg.getString(R.string.getverficode_again), text(reg, R.id.tv_getcode));
        assertTrue(reg.findViewById(R.id.tv_getcode).isClickable());
        // The first register tap opens the agreement instead of registering. The second tap, after
        // agree, performs the sign-up.
        tap(reg, R.id.bt_register);
        agree(reg);
        tap(reg, R.id.bt_register);

        Intent profile = startedIntent(UserMessageActivity.class);
        // A userFlag of "2" opens the profile in its completion mode.
        assertEquals("2", profile.getStringExtra("userFlag"));
        assertEquals(PHONE, server.account(PHONE).get("phone").getAsString());
        assertTrue(DeviceUtils.isLoggedIn(reg));
        assertEquals(server.account(PHONE).get("id").getAsString(), DeviceUtils.getAccountId(reg));
        assertTrue(reg.isFinishing());
    }

    @Test
    public void logInStoresTheSessionAndOpensMainOrTheProfileWhenUnnamed() throws Exception {
        register(PHONE, "abc12345", "王五");
        long before = System.currentTimeMillis();
        MainActivity main = signIn(PHONE, "abc12345");
        assertFalse(DeviceUtils.getToken(main).isEmpty());
        // The deadline must lie more than 29 days after the time taken before sign-in.
        // 29L*24*3600*1000 is 2,505,600,000 ms, which is above the int range, so the L keeps the
        // product in long arithmetic.
        assertTrue(DeviceUtils.getTokenDeadline(main) > before + 29L * 24 * 3600 * 1000);
        assertEquals(server.account(PHONE).get("id").getAsString(), DeviceUtils.getAccountId(main));

        // A second account, registered with an empty name, must be sent to profile completion
        // rather than to Main.
        register("13900000002", "abc12345", "");
        LoginActivity login = launch(LoginActivity.class);
        type(login, R.id.et_login_user, "13900000002");
        type(login, R.id.et_login_pwd, "abc12345");
        tap(login, R.id.bt_login);
        assertEquals("2", startedIntent(UserMessageActivity.class).getStringExtra("userFlag"));

        // No phone is typed this time, so the wrong-password refusal relies on the phone field as
        // the login screen opens it.
        login = launch(LoginActivity.class);
        type(login, R.id.et_login_pwd, "wrong123");
        tap(login, R.id.bt_login);
        waitUntil("the refusal", () -> lastToast() != null && lastToast().contains("密码错误"));
        assertFalse(wasStarted(MainActivity.class));
    }

    @Test
    public void aResetPasswordReplacesTheOldOne() throws Exception {
        register(PHONE, "abc12345", "王五");
        // The reset screen is reached from the login link; unlike sign-up, it asks for no captcha
        // before the SMS code.
        tap(launch(LoginActivity.class), R.id.forget_password_txt);
        ForgetPasswordActivity forget = follow(ForgetPasswordActivity.class);
        type(forget, R.id.et_login_user, PHONE);
        tap(forget, R.id.tv_getcode);
        waitUntil("the SMS code", () -> server.lastSmsCode(PHONE) != null);
        type(forget, R.id.et_verification_code, server.lastSmsCode(PHONE));
        type(forget, R.id.et_login_pwd, "new12345");
        tap(forget, R.id.tv_sure_change);
        // The reset screen closing is the signal of success that the test waits for.
        waitUntil("the change", forget::isFinishing);

        LoginActivity login = launch(LoginActivity.class);
        type(login, R.id.et_login_user, PHONE);
        type(login, R.id.et_login_pwd, "abc12345");
        tap(login, R.id.bt_login);
        // The old password must now be refused, and the new one must sign in.
        waitUntil("the refusal", () -> lastToast() != null && lastToast().contains("密码错误"));
        signIn(PHONE, "new12345");
    }

    @Test
    public void signOutOpensLoginAndTheNextStartStaysThere() throws Exception {
        // The first-launch agreement is accepted up front, so the app start at the end only has to
        // choose between login and Main.
        agreeOnFirstLaunch();
        register(PHONE, "abc12345", "王五");
        MainActivity main = signIn(PHONE, "abc12345");
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_mine);
        // The Mine tab gets 500 ms to show its content before its logout button is tapped.
        idle(500);
        tap(main, R.id.logout_btn);
        dialog().findViewById(R.id.dialog_confirm_btn).performClick();
        // idle(0) runs the work the confirm click posted, so the started login intent and the
        // finishing state are visible to the checks.
        idle(0);
        startedIntent(LoginActivity.class);
        assertTrue(main.isFinishing());
        assertFalse(DeviceUtils.isLoggedIn(main));

        // Starting the app again after sign-out must land on login, not Main, because the session
        // was cleared.
        launch(AppStartActivity.class);
        follow(LoginActivity.class);
        assertFalse(wasStarted(MainActivity.class));
    }

    @Test
    public void deletingTheAccountAsksThePasswordAndRemovesIt() throws Exception {
        register(PHONE, "abc12345", "王五");
        signIn(PHONE, "abc12345");
        // The profile is opened in edit mode, userFlag "1", and the delete row is tapped there.
        Intent edit = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), UserMessageActivity.class);
        edit.putExtra("userFlag", "1");
        UserMessageActivity profile = launch(UserMessageActivity.class, edit);
        tap(profile, R.id.tvLogOff);
        // The first dialog only confirms. Its confirm click opens a second dialog that asks for
        // the password, so dialog() is read again after idling.
        dialog().findViewById(R.id.bt_confirm).performClick();
        idle(0);
        Dialog pwd = dialog();
        pwd.findViewById(R.id.bt_confirm).performClick();
        idle(0);
        assertEquals("请输入登录密码", lastToast());
        ((EditText) pwd.findViewById(R.id.etPwd)).setText("wrong123");
        pwd.findViewById(R.id.bt_confirm).performClick();
        // A wrong password is refused, and the account must still exist on the server.
        waitUntil("the refusal", () -> lastToast().contains("密码错误"));
        assertNotNull(server.account(PHONE));
        ((EditText) pwd.findViewById(R.id.etPwd)).setText("abc12345");
        pwd.findViewById(R.id.bt_confirm).performClick();

        // Only the correct password removes the account. Afterwards login is started, the profile
        // finishes and the device is logged out.
        waitUntil("the removal", () -> "已成功注销账户".equals(lastToast()));
        assertNull(server.account(PHONE));
        assertTrue(wasStarted(LoginActivity.class));
        assertTrue(profile.isFinishing());
        assertFalse(DeviceUtils.isLoggedIn(profile));
    }

    @Test
    public void signUpChecksTheFieldsAndShowsTheServersRefusal() throws Exception {
        RegisterActivity reg = launch(RegisterActivity.class);
        // Ten digits, one short of the eleven-digit PHONE, so the get-code tap is refused with the
        // phone-number toast.
        type(reg, R.id.et_login_user, "1390000000");
        type(reg, R.id.picture_code, "1234");
        tap(reg, R.id.tv_getcode);
        assertEquals(reg.getString(R.string.input_right_phonenumber), lastToast());
        type(reg, R.id.et_login_pwd, "abc12345");
        assertFalse(reg.findViewById(R.id.bt_register).isClickable());   // no code yet
        type(reg, R.id.et_verification_code, "000000");
        tap(reg, R.id.bt_register);
        // Even with a code typed, register repeats the phone refusal, and a second later still no
        // SMS code exists for that number.
        assertEquals(reg.getString(R.string.input_right_phonenumber), lastToast());
        idle(1000);
        assertNull(server.lastSmsCode("1390000000"));

        type(reg, R.id.et_login_user, PHONE);
        // "ab1" has three characters, under the 4-to-12 range. "abc_1234" below is long enough but
        // contains an underscore, so it fails the letters-and-digits rule.
        type(reg, R.id.et_login_pwd, "ab1");
        tap(reg, R.id.bt_register);
        assertEquals(reg.getString(R.string.please_ensure_4_12_pwd), lastToast());
        type(reg, R.id.et_login_pwd, "abc_1234");
        tap(reg, R.id.bt_register);
        assertEquals(reg.getString(R.string.password_numbers_letters), lastToast());
        // Neither refused password reaches the agreement screen.
        assertFalse(wasStarted(UserAgreemetActivity.class));

        type(reg, R.id.et_login_pwd, "abc12345");
        tap(reg, R.id.bt_register);
        agree(reg);
        tap(reg, R.id.bt_register);     // no SMS code was sent: the server's 999
        // The server's refusal is shown in a toast, and no account is created.
        waitUntil("the refusal", () -> lastToast() != null && lastToast().contains("验证码"));
        assertNull(server.account(PHONE));
    }

    @Test
    public void passwordResetChecksTheFieldsAndShowsTheServersRefusal() throws Exception {
        ForgetPasswordActivity forget = launch(ForgetPasswordActivity.class);
        // Nine digits, so this is refused before any code is requested.
        type(forget, R.id.et_login_user, "139000000");
        tap(forget, R.id.tv_getcode);
        assertEquals(forget.getString(R.string.input_right_phonenumber), lastToast());
        type(forget, R.id.et_login_user, PHONE);
        type(forget, R.id.et_login_pwd, "new12345");
        tap(forget, R.id.tv_sure_change);
        // With a valid phone and password but no code, the code prompt comes first.
        assertEquals(forget.getString(R.string.register_verification_code), lastToast());
        type(forget, R.id.et_verification_code, "000000");
        // "new" has three characters, under the 4-to-12 range.
        type(forget, R.id.et_login_pwd, "new");
        tap(forget, R.id.tv_sure_change);
        assertEquals(forget.getString(R.string.input_4_12_phonenumber), lastToast());
        type(forget, R.id.et_login_pwd, "new12345");
        tap(forget, R.id.tv_sure_change);   // not registered: 1000
        waitUntil("the refusal", () -> forget.getString(R.string.number_not_register).equals(lastToast()));

        // Once the phone is registered, the same request gets 999 instead, because the typed code
        // was never sent. The screen stays open and the original password still signs in.
        register(PHONE, "abc12345", "王五");
        tap(forget, R.id.tv_sure_change);   // no code was sent: 999
        waitUntil("the refusal", () -> forget.getString(R.string.verification_code_error).equals(lastToast()));
        assertFalse(forget.isFinishing());
        signIn(PHONE, "abc12345");
    }
}
